/*
 * Sends a form-encoded POST on a background thread and reports back on the main thread.
 * doInBackground builds the body from mParams, writes it, reads the reply and records the status
 * in mResponseCode. onPostExecute then passes the constructor's request code, that status and the
 * body to the listener, so one listener can tell several posts apart by request code. As an
 * AsyncTask, each instance runs once, with the target URL as its first argument.
 */
package com.galmelin.videokioskrsswidget;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts its parameters form-encoded to the URL it is executed with, then hands the response code
 * and body to the listener on the main thread. A failed request gives a null body.
 */
public class AsyncHttpPost extends AsyncTask<String, Void, String> {
    private final int mRequestCode;
    private final HashMap<String, String> mParams;
    private final OnAsyncHttpPostTaskCompleted mListener;
    /**
     * Stays -1 until a status line is read, so the listener gets -1 when the request failed before
     * any response, for example on a connect timeout.
     */
    private int mResponseCode = -1;

    public AsyncHttpPost(int requestCode, HashMap<String, String> params, OnAsyncHttpPostTaskCompleted listener) {
        mRequestCode = requestCode;
        mParams = params;
        mListener = listener;
    }

    @Override
    protected String doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            // Pairs are joined with '&', and keys and values are each URL-encoded. {q: "a b", n:
            // "1"} gives q=a+b&n=1 or n=1&q=a+b, since HashMap order is not fixed. Empty params
            // give an empty body.
            for (Map.Entry<String, String> param : mParams.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            byte[] body = form.toString().getBytes("UTF-8");

            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Fixed-length mode needs the byte count, not the character count, which is why the
            // body is encoded to bytes first.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            mResponseCode = connection.getResponseCode();
            // Statuses of 400 and up carry their body on the error stream. getErrorStream can be
            // null, and then the body handed on is the empty string rather than null.
            InputStream in = mResponseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    reply.write(buffer, 0, count);
                }
                in.close();
            }
            return reply.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String body) {
        mListener.onAsyncHttpPostTaskCompleted(mRequestCode, mResponseCode, body);
    }
}
