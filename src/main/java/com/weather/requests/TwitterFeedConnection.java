/*
 * Fetches tweet arrays for a weather location from a remote feed, caching them in memory.
 * fetchTwitterFeed checks its arguments, constructUrl builds the request URL, and the URL becomes
 * the key handed to the shared cacheWrapper through AsynchronousExecutor. On a cache miss, the
 * fetch loader issues a GET request, parses the body into Tweet[] and releases the response
 * entity. Results reach the caller's Receiver along with its userData.
 */
package com.weather.requests;

import android.util.Log;

import com.weather.dal.TwcDataServer;
import com.weather.dal.TwcLocations;
import com.weather.dal.cache.AsynchronousExecutor;
import com.weather.dal.cache.CacheWrapper;
import com.weather.dal.cache.MemCacheWrapper;
import com.weather.dal.cache.WrapperAwareLoader;
import com.weather.dal.net.NetRequest;
import com.weather.dal.net.Receiver;
import com.weather.dal.net.RequestMethod;
import com.weather.dal.net.RequestParams;

import java.io.IOException;

import junit.framework.Assert;

import org.apache.http.HttpResponse;

public class TwitterFeedConnection extends AsynchronousExecutor<String, Tweet[]> {

    /**
     * Placeholders are, in order: service name, lookup key, tweet count, an optional tweetId
     * parameter (empty or starting with &) and the API key.
     */
    private static final String URL = "http://api.forecast-feed.example/wxdata/%s/%s.js?numTweets=%d%s&key=%s";
    /**
     * One cache shared by every instance: up to 15 URLs, each entry kept about a minute.
     */
    private static final int MAXIMUM_SIZE  = 15;
    private static final int EXPIRATION_IN_MINUTES = 1;
    private static final CacheWrapper<String, Tweet[]> cacheWrapper;


    private static final WrapperAwareLoader<String, Tweet[]> fetch = new WrapperAwareLoader<String, Tweet[]>()
    {
        private static final int RETRIES = 3;
        private final RequestParams requestParams = new RequestParams(RequestMethod.GET, RETRIES);


        @Override
        public Tweet[] load(String url) throws InterruptedException {
            // A GET request that may be retried up to three times.
            HttpResponse httpResponse = new NetRequest(url,requestParams).run();

            Tweet[] response = NetRequest.fromJson(httpResponse,Tweet[].class);
            try {
                // Releases the entity after parsing; an IOException here is only printed, so the
                // parsed array is still returned.
                httpResponse.getEntity().consumeContent();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return response;

        }
    };

    static {
        // Runs after fetch is initialised, because fetch is declared above this block.
        cacheWrapper =  MemCacheWrapper.newCache(fetch, MAXIMUM_SIZE, EXPIRATION_IN_MINUTES);
    }

    private TwitterFeedConnection(String url, Receiver<Tweet[]> receiver, Object userData) {
        super(url, cacheWrapper, receiver, userData);
    }


    private static String constructUrl(int numTweets, String latestTweetId, boolean searchByDMA,
                                       TwcLocations.TwcLocation twcLocation){

        String dma       = twcLocation.getDma();
        String zipOrCid  = twcLocation.getKey();
        String zipOrCidType   = Integer.toString(twcLocation.getType().getValue());

        // Zero or negative counts fall back to 25.
        numTweets   = (numTweets <=0 ) ? 25 : numTweets;
        String service = (searchByDMA ? "tweets_dma"  : "tweets_loc");
        // A DMA search keys on the DMA alone; otherwise, a location key K with type value 4 gives
        // "K:4".
        String key = (searchByDMA ? dma  : (zipOrCid + ":" + zipOrCidType));

        // With a null or empty id, no tweetId parameter is added.
        String latestIdParam = (latestTweetId == null ||  latestTweetId.length() == 0) ? "" :
                ("&tweetId=" + latestTweetId);

        // Because the full URL is the cache key, requests that differ only in count or tweetId are
        // cached apart.
        String url  = String.format(URL,service,key,numTweets,latestIdParam,TwcDataServer.getDs2Key());
        // the API key is masked in the log output
        Log.d("DAL", "TWEEET URL:" + String.format(URL,service,key,numTweets,latestIdParam,"***"));
        return url;


    }

    public static void fetchTwitterFeed(int numTweets, String latestTweetId, boolean searchByDMA,
                                        TwcLocations.TwcLocation twcLocation, Receiver<Tweet[]> receiver,
                                        Object userData){

        // A null location or receiver makes the assertion throw AssertionFailedError before any
        // request is made.
        boolean valid = (twcLocation != null && receiver !=null);

        Assert.assertTrue("TwitterFeed request:", valid);
        new TwitterFeedConnection(constructUrl(numTweets, latestTweetId, searchByDMA, twcLocation),
                receiver,userData).execute(false);
    }
}
