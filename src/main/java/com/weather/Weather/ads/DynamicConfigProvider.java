package com.weather.Weather.ads;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.weather.Weather.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * DynamicConfigProvider supplies the DynamicConfig object based on the most
 * recent dynamic config file.
 * The file name and URL come from string resources; every time it is
 * accessed, it checks if the file is stale and, if so, updates the file and
 * singleton with an out-of-band download. Since the parser handles complete
 * dynamic config objects we can use parsers from here, including a default
 * file.
 */
public class DynamicConfigProvider extends ContentProvider {
    private static final String       TAG              = "DynamicConfigProvider";

    public static final String        AUTHORITY        = "com.weather.Weather.ads.DynamicConfigProvider";
    public final static Uri           CONTENT_URI_CACHE = Uri.parse("content://" + AUTHORITY);

    /**
     * The provider exposes a single column holding the serialized config.
     */
    private static final String[]     COLUMNS           = { "blob" };

    /**
     * These are static, so all provider instances in the process share one config, file name, URL
     * and download flag.
     */
    private static DynamicConfig      _singleton        = null;
    private static String             _fileName         = null;
    private static String             _url              = null;
    /**
     * Set when a background download starts; it is reset to false when the download ends, stored
     * or failed.
     */
    private static boolean            _downloading      = false;

    /**
     * Holds the config object itself; the row added to the matrix is a null placeholder. The bytes
     * are produced by toByteArray each time getBlob is called.
     */
    static class DCCursor extends MatrixCursor {

        private DynamicConfig         mDC;

        public DCCursor() {
            super(getColumns());
        }

        /**
         * Each call replaces mDC, so every row returns the blob of the last config added.
         */
        public void addRow(DynamicConfig dc) {
            mDC = dc;
            super.addRow(new Object[1]);
        }

        @Override
        public void fillWindow(int position, CursorWindow window) {
            if (position < 0 || position > getCount()) {
                return;
            }
            window.acquireReference();
            try {
                // mPos is saved and restored so filling the window leaves the cursor position
                // unchanged.
                int oldpos = mPos;
                mPos = position - 1;
                window.clear();
                window.setStartPosition(position);
                window.setNumColumns(1);
                window.allocRow();
                // hope we don't run out of columns in a WindowedCursor
                byte[] field = getBlob(0);
                if (field != null) {
                    // If the blob does not fit, the allocated row is freed so the window never
                    // holds a half-written row.
                    if (!window.putBlob(field, 0, 0)) {
                        window.freeLastRow();
                    }
                }
                else {
                    if (!window.putNull(0, 0)) {
                        window.freeLastRow();
                    }
                }
                mPos = oldpos;
            }
            catch (IllegalStateException e) {
                // simply ignore it
            }
            finally {
                window.releaseReference();
            }
        }

        @Override
        public byte[] getBlob(int col) {
            // Ignores col and the cursor position; every request returns the whole config.
            return mDC.toByteArray();
        }
    };

    /**
     * @return String[] containing the index names of the columns returned by
     *         this provider
     */
    public static String[] getColumns() {
        return COLUMNS;
    }

    /**
     * This runs in a thread.
     * It uses the parser to download a new dynamic config file.
     */
    private static DynamicConfig downloadFile(Context context) {
        // Holds a lock of its own, not the class lock, so getDynamicConfig callers are served the
        // current config during the download. Returns the current singleton unchanged if it is no
        // longer stale. Any Throwable yields null, leaving the existing config in use.
        synchronized (BackgroundDownloadThread.class) {
            _downloading = true;
            DynamicConfig newDC = null;
            if (_singleton != null && !_singleton.isStale()) {
                _downloading = false;
                return _singleton;
            }
            try {
                DynamicConfigParser newDCP = new DynamicConfigParser(_url);
                newDC = new DynamicConfig(context);
                newDCP.parse(newDC, context);
                // The timestamp is set before store, so the saved copy carries the download time.
                newDC.setLastModifiedTime(); // use current time
                store(context, newDC);
                _downloading = false;
            }
            catch (Throwable t) { // don't crash just because there was a
                                  // network issue
                newDC = null;
                _downloading = false;
            }
            return newDC;
        }
    }

    /**
     * Starts a background download of the dynamic config file.
     */
    private static void downloadNewFileInBackground(Context context) {
        // The flag is set before the thread starts, so a query arriving before the thread takes
        // the lock does not start a second download.
        _downloading = true;
        new BackgroundDownloadThread(context).start();
    }

    /**
     * getDynamicConfig enforces synchronization so that the background thread
     * may re-load will not collide with 2 UI threads.
     */
    private static DynamicConfig getDynamicConfig(Context context) {
        // The first call reads the copy saved in app storage. If it is missing or unreadable, the
        // bundled file is used, marked stale, which starts a download at once. May return null
        // when both fail. A stale config is still returned immediately; fresh data arrives later
        // through updateSingleton.
        synchronized (DynamicConfigProvider.class) {
            if (_singleton == null) {
                // The following synchronize performs double-checked locking.
                synchronized (DynamicConfig.class) {
                    if (_singleton == null) {
                        Log.d(TAG, "getDynamicConfig():first time invoked!");
                        try {
                            Log.d(TAG, "getDynamicConfig():pulling from file");
                            // This gets pulled from our own disk. It may be
                            // out-of-date, so we might need to pull it again.
                            FileInputStream inFileStream = context.openFileInput(_fileName);
                            try {
                                _singleton = (DynamicConfig) new ObjectInputStream(inFileStream)
                                        .readObject();
                            }
                            finally {
                                inFileStream.close();
                            }
                        }
                        catch (Throwable t) {
                            _singleton = loadDefaultFile(context);
                        }
                    }
                }
            }
            else {
                Log.d(TAG, "getDynamicConfig():using old one");
            }
            // If this dynamic config is stale, replace it.
            if ((_singleton != null) && (_singleton.isStale()) && !isDownloading()) {
                Log.d(TAG, "getDynamicConfig():stale, pulling in background");
                downloadNewFileInBackground(context);
            }

            return _singleton;
        }
    }

    /**
     * Report when a download is occurring.
     */
    private static boolean isDownloading() {
        return _downloading;
    }

    /**
     * If all else fails, load a default file out of raw storage.
     * Return null if unable.
     */
    private static DynamicConfig loadDefaultFile(Context context) {
        DynamicConfig newDC = null;
        try {
            DynamicConfigParser newDCP = new DynamicConfigParser(null); // Go to default
                                                                        // file
            newDC = new DynamicConfig(context);
            newDCP.parse(newDC, context);
            // Marking the bundled copy stale makes the next getDynamicConfig start a download.
            newDC.setStale(); // Schedule an update
        }
        catch (Throwable t) {// just return null if something goes wrong and let
                             // upper layer decide what to do
            newDC = null;
        }

        return newDC;
    }

    /**
     * Writes the dynamic config to the local file.
     */
    private static void store(Context context, DynamicConfig newDC) {
        try {
            // MODE_PRIVATE replaces any earlier file. A write failure is only printed, and the
            // downloaded config is still used in memory.
            FileOutputStream outFileStream = context.openFileOutput(_fileName, Context.MODE_PRIVATE);
            try {
                ObjectOutputStream stream = new ObjectOutputStream(outFileStream);
                stream.writeObject(newDC);
                stream.flush();
            }
            finally {
                outFileStream.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Update the singleton on this class.
     * Enforces synchronization to prevent reads and writes from colliding.
     */
    private static void updateSingleton(DynamicConfig newDC) {
        // The _singleton reference is not reassigned; the existing object receives the new data
        // through update.
        synchronized (_singleton) {
            _singleton.update(newDC);
        }
    }

    /**
     * A thread that will update the dynamic config file after a download.
     */
    static class BackgroundDownloadThread extends Thread {
        private Context _context;

        BackgroundDownloadThread(Context context) {
            _context = context;
        }

        @Override
        public void run() {
            // downloadFile may hand back the current singleton when it is not stale.
            DynamicConfig newDC = downloadFile(_context);
            if (newDC != null) {
                updateSingleton(newDC);
            }
        }
    };

    /**
     * No deletes to dyn cfg provider.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * No content type.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Inserts are not supported.
     */
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * Provider is loaded once to set fileName & URL.
     */
    @Override
    public boolean onCreate() {
        // The values are static, so they are read from resources once per process.
        if (_fileName == null) {
            _fileName = getContext().getResources().getString(R.string.DynamicConfigFile);
        }
        if (_url == null) {
            _url = getContext().getResources().getString(R.string.DynamicConfigURL);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri, projection, selection and sort order are ignored. Returns null when no config
        // could be loaded from storage or the bundled file.
        DynamicConfig dc = getDynamicConfig(getContext());
        if (dc == null) {
            return null;
        }
        DCCursor cursor = new DCCursor();
        try {
            cursor.addRow(dc);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
