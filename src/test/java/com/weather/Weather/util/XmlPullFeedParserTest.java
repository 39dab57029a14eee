/*
 * Writes a small MRSS feed to a temporary file and checks that XmlPullFeedParser turns each item
 * into a VideoMessage appended to the caller's list. The two items cover a thumbnail given as a
 * url attribute and one given as element text, and a title padded with spaces.
 */
package com.weather.Weather.util;

import static org.junit.Assert.assertEquals;

import com.google.common.io.Files;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlPullFeedParserTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void mrssItemsBecomeVideoMessages() throws Exception {
        File feed = folder.newFile("MRSSmp4.xml");
        // The first item has its thumbnail in media:thumbnail's url attribute. The second has it
        // as element text and a title " Storm " that the assertions expect trimmed. The channel's
        // own title and link are not items.
        Files.asCharSink(feed, StandardCharsets.UTF_8).write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>"
                + "<title>Must-see videos</title><link>http://www.newsfeed.example/</link>"
                + "<item><title>Atlanta forecast</title><description>High 75F</description>"
                + "<link>http://video.cdn.example/v/mrss/forecasts/atlanta.mp4</link>"
                + "<media:thumbnail url=\"http://img.cdn.example/atlanta_122.jpg\"/></item>"
                + "<item><title> Storm </title><link>http://video.cdn.example/storm.mp4</link>"
                + "<media:thumbnail>http://img.cdn.example/storm_122.jpg</media:thumbnail></item>"
                + "</channel></rss>");

        List<VideoMessage> list = new ArrayList<VideoMessage>();
        // The parser takes the feed's location as a file: URI string and fills the given list
        // instead of returning one.
        new XmlPullFeedParser(feed.toURI().toString()).parse(list);

        // Only the two item elements become messages, in document order, so index 0 is Atlanta and
        // index 1 is Storm.
        assertEquals(2, list.size());
        assertEquals("Atlanta forecast", list.get(0).getTitle());
        assertEquals("http://video.cdn.example/v/mrss/forecasts/atlanta.mp4", list.get(0).getVideoLink());
        assertEquals("http://img.cdn.example/atlanta_122.jpg", list.get(0).getThumbnailLink());
        assertEquals("Storm", list.get(1).getTitle());
        assertEquals("http://img.cdn.example/storm_122.jpg", list.get(1).getThumbnailLink());
    }
}
