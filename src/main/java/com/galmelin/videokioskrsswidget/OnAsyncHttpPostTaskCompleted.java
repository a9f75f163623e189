/*
 * Callback for a finished HTTP POST, carrying request code, response code and body.
 */
package com.galmelin.videokioskrsswidget;

public interface OnAsyncHttpPostTaskCompleted {
    void onAsyncHttpPostTaskCompleted(int requestCode, int responseCode, String body);
}
