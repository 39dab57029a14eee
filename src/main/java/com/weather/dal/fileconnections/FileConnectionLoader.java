/*
 * Acts as the loader of a FileCacheWrapper. On a cache miss it runs the request with its fixed
 * params, writes the body into a fresh temporary file in the wrapper's directory, and returns that
 * file's path as the cached value. The wrapper must be a FileCacheWrapper and must be set before
 * load runs.
 */
package com.weather.dal.fileconnections;

import com.weather.dal.cache.FileCacheWrapper;
import com.weather.dal.cache.WrapperAwareLoader;
import com.weather.dal.net.NetRequest;
import com.weather.dal.net.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpResponse;

/**
 * Downloads a URL into a new file in its FileCacheWrapper's directory and returns the file's
 * path.
 */
public class FileConnectionLoader extends WrapperAwareLoader<String, String> {
    private final RequestParams params;

    public FileConnectionLoader(RequestParams params) {
        this.params = params;
    }

    @Override
    public String load(String url) throws IOException {
        // Read before the request, so a wrapper of another type fails with ClassCastException
        // before any network traffic.
        File dir = ((FileCacheWrapper<String, String>) getWrapper()).getDirectory();
        HttpResponse response = new NetRequest(url, params).run();
        File file;
        try {
            // createTempFile gives each download a unique name, so two loads of the same URL never
            // write to the same file.
            file = File.createTempFile("download", null, dir);
        } catch (IOException e) {
            // The response is released before rethrowing so its connection is not left open.
            NetRequest.consumeContent(response);
            throw e;
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                response.getEntity().writeTo(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Deletes a partly written file so no truncated download stays in the cache directory.
            file.delete();
            throw e;
        } finally {
            // Runs on success and on failure, releasing the response in both cases.
            NetRequest.consumeContent(response);
        }
        return file.getAbsolutePath();
    }
}
