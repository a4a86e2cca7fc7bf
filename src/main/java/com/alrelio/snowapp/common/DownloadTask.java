/*
 * Fetches a URL into a local file on AsyncTask's background thread and reports back on the main
 * thread. doInBackground sends each non-null header, treats any status but 200 as a failure,
 * streams the body to params[1] and returns that path. Any exception is kept in mException and
 * null is returned. onPostExecute then calls onFailed when an exception was kept, and onSuccess
 * with the path otherwise.
 */
package com.alrelio.snowapp.common;

import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Downloads execute(url, destinationPath) with the given request headers (the page's cookie) into
 * the destination file, and reports the path or the failure on the main thread.
 */
public class DownloadTask extends AsyncTask<String, Void, String> {

    public interface OnTaskListener {
        void onSuccess(String result);

        void onFailed(Exception e);
    }

    private final Map<String, String> mHeaders;
    private final OnTaskListener mListener;
    /**
     * Set only by doInBackground. onPostExecute goes by whether it is non-null, not by the result.
     */
    private Exception mException;

    public DownloadTask(Map<String, String> headers, OnTaskListener listener) {
        mHeaders = headers;
        mListener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                // Null values are skipped, so a page without a cookie sends no Cookie header.
                if (header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // A 404, for example, fails here before the output file is opened, so no file is
                // created for it.
                throw new IOException("HTTP " + code + " for " + params[0]);
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(params[1])) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            return params[1];
        } catch (Exception e) {
            mException = e;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (mException != null) {
            mListener.onFailed(mException);
        } else {
            mListener.onSuccess(result);
        }
    }
}
