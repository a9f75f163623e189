/*
 * Deletes the application's cache directory and everything under it on a background thread.
 * doInBackground hands getCacheDir to deleteCache, which checks that it is a directory and lets
 * deleteDir remove it depth-first.
 */
package com.galmelin.videokioskrsswidget;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

public class TrimCacheTask extends AsyncTask<Void, Void, Void> {
    Context mContext;
    WidgetProvider parent;

    public TrimCacheTask(WidgetProvider parent, Context context)
    {
        mContext = context;
        this.parent = parent;
    }

    public static void deleteCache(File dir)
    {
        // Any exception is swallowed, so a partial delete never ends the task with an error.
        try {
            if (dir != null) {
                if (dir.isDirectory()) {
                    deleteDir(dir);
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Children are removed before their parent, since a directory can only be deleted once it is
     * empty. The first child that cannot be deleted stops the walk and returns false, leaving the
     * rest in place.
     */
    public static boolean deleteDir(File dir)
    {
        boolean success = false;
        if (dir != null) {
            if (dir.isDirectory()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    if (!deleteDir(new File(dir, children[i]))) {
                        return false;
                    }
                }
            }

            // The directory is now empty or this is a file so delete it
            try {
                success = dir.delete();
            } catch (Exception e) {
            }
        }
        return success;
    }

    @Override
    protected Void doInBackground(Void... params) {
        deleteCache(mContext.getCacheDir());
        return null;
    }

}
