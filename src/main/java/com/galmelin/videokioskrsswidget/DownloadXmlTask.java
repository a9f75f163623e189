/*
 * Fetches a feed document in the background and reports the outcome to WidgetProvider.setDocument
 * on the main thread. Along with the document it passes the URL asked for, the URL finally
 * fetched, the status and an error message. Redirects are followed in a loop, and the body of a
 * 200 reply is parsed as a namespace-aware DOM. Any other status, or any exception, gives a null
 * document with mErrorMessage set.
 */
package com.galmelin.videokioskrsswidget;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Downloads a feed's XML off the main thread and hands the parsed document, or the reason there is
 * none, to WidgetProvider.setDocument.
 */
public class DownloadXmlTask extends AsyncTask<String, Void, Document> {
    /**
     * At most five redirects are followed, so at most six requests are made. A redirect status on
     * the sixth response ends the loop and is reported as a non-200 error.
     */
    private static final int MAX_REDIRECTS = 5;

    private final WidgetProvider mProvider;
    private final VKRSSFeed mFeed;
    private String mURL;
    private String mFetchedURL;
    /**
     * Stays 0 if the first request fails before a status is read.
     */
    private int mResponseCode = 0;
    private String mErrorMessage = null;

    public DownloadXmlTask(WidgetProvider provider, VKRSSFeed feed) {
        mProvider = provider;
        mFeed = feed;
    }

    @Override
    protected Document doInBackground(String... urls) {
        mURL = urls[0];
        mFetchedURL = mURL;
        HttpURLConnection connection = null;
        try {
            // followed by hand, since HttpURLConnection does not follow a redirect to another protocol
            for (int redirects = 0; ; redirects++) {
                connection = (HttpURLConnection) new URL(mFetchedURL).openConnection();
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setInstanceFollowRedirects(false);
                mResponseCode = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // A 3xx reply without a Location header, such as 304, also ends the loop.
                if (mResponseCode / 100 != 3 || location == null || redirects >= MAX_REDIRECTS) {
                    break;
                }
                mFetchedURL = new URL(new URL(mFetchedURL), location).toString();
                connection.disconnect();
            }
            if (HttpURLConnection.HTTP_OK != mResponseCode) {
                mErrorMessage = connection.getResponseMessage();
                return null;
            }
            InputStream in = new BufferedInputStream(connection.getInputStream());
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // FeedParser matches elements by local name through getElementsByTagNameNS and
                // getLocalName, and both need a namespace-aware parse.
                factory.setNamespaceAware(true);
                return factory.newDocumentBuilder().parse(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Some exceptions carry no message, and then the exception's own string is used
            // instead.
            mErrorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Document document) {
        mProvider.setDocument(document, mFeed.getContext(), mFeed, mFeed.getAppWidgetID(), mFeed.getFeedIndex(),
                mFetchedURL, mURL, mResponseCode, mErrorMessage);
    }
}
