/*
 * Holds one item of a feed: title, description, link, date, image URL and an error flag, kept both
 * in memory and in the shared preferences instance cache. The three-argument constructor reads
 * stored values, which is how VKRSSFeed probes for items. The full constructor takes the values
 * and saves them at once. The setters change memory only, so saveToSharedPreferences must follow
 * for a change to persist.
 */
package com.galmelin.videokioskrsswidget;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds one feed item. Its values are stored under keys made of a field prefix, the app widget ID,
 * the feed index and the item index, the numbers joined by "_". For example, widget 7, feed 0 and
 * item 3 give "title7_0_3".
 */
public class VKRSSFeedItem {

    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;
    private VKRSSFeed mVKRSSFeed;
    private int mItemIndex;
    private String mTitle;
    private String mDescription;
    private String mLink;
    private String mDate;
    private String mImgURL;
    /**
     * Boxed Boolean; saving unboxes it for putBoolean, so it must not be null when saved.
     */
    private Boolean mIsErrorItem = false;

    public VKRSSFeedItem(Context context, VKRSSFeed feed, int itemIndex) {

        mContext = context;
        mSharedPreferences = context.getSharedPreferences(WidgetProvider.PREFS_NAME_INSTANCE_CACHE, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        mVKRSSFeed = feed;
        mItemIndex = itemIndex;

        // A missing title leaves mTitle null, which VKRSSFeed.buildFeedItemList reads as the end
        // of the stored items.
        mTitle = mSharedPreferences.getString(getTitleKey(), null);
        mDescription = mSharedPreferences.getString(getDescriptionKey(), null);
        mLink = mSharedPreferences.getString(getLinkKey(), null);
        mDate = mSharedPreferences.getString(getDateKey(), null);
        mImgURL =  mSharedPreferences.getString(getImgURLKey(), null);
        mIsErrorItem = mSharedPreferences.getBoolean(getIsErrorItemKey(), false);
    }

    public VKRSSFeedItem(Context context, VKRSSFeed feed, int itemIndex, String title, String description, String link, String date, String imgURL, Boolean isErrorItem) {

        mContext = context;
        mSharedPreferences = context.getSharedPreferences(WidgetProvider.PREFS_NAME_INSTANCE_CACHE, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        mVKRSSFeed = feed;
        mItemIndex = itemIndex;

        setTitle(title);
        setDescription(description);
        setLink(link);
        setDate(date);
        setImgURL(imgURL);
        setIsErrorItem(isErrorItem);
        // Saves synchronously, so a VKRSSFeed built afterwards will find this item by its index.
        saveToSharedPreferences();
    }

    public void setTitle(String title) { mTitle = title; }
    public void setDescription(String description) { mDescription = description; }
    public void setLink(String link) { mLink = link; }
    public void setDate(String date) { mDate = date; }
    public void setImgURL(String URL) { mImgURL = URL; }
    public void setIsErrorItem(Boolean isErrorItem) { mIsErrorItem = isErrorItem; }

    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
    public String getLink() { return mLink; }
    public String getDate() { return mDate; }
    public String getImgURL() { return mImgURL; }
    public Boolean getIsErrorItem() { return mIsErrorItem; }

    public void saveToSharedPreferences() {

        // putString with null removes the key. A null title therefore removes this item's title,
        // hiding it and any later items from VKRSSFeed's probe.
        mEditor.putString(getTitleKey(), getTitle());
        mEditor.putString(getDescriptionKey(), getDescription());
        mEditor.putString(getLinkKey(), getLink());
        mEditor.putString(getDateKey(), getDate());
        mEditor.putBoolean(getIsErrorItemKey(), getIsErrorItem());
        // A null image URL is removed explicitly so that a stale URL from an earlier item at this
        // index does not remain.
        if (getImgURL() != null)
            mEditor.putString(getImgURLKey(), getImgURL());
        else
            mEditor.remove(getImgURLKey());
        mEditor.commit();
    }

    public void removeFromSharedPreferences() {

        // Removes all six keys of this index in one commit; the title removal alone ends probing
        // at this index.
        mEditor.remove(getTitleKey());
        mEditor.remove(getDescriptionKey());
        mEditor.remove(getLinkKey());
        mEditor.remove(getDateKey());
        mEditor.remove(getImgURLKey());
        mEditor.remove(getIsErrorItemKey());
        mEditor.commit();
    }

    /**
     * The key depends on the feed's widget ID and feed index as well as on this item's index, so
     * each item's keys are distinct within one feed.
     */
    String getTitleKey() { return "title" + mVKRSSFeed.getAppWidgetID() + "_" + mVKRSSFeed.getFeedIndex() + "_" + mItemIndex; }
    String getDescriptionKey() { return "description" + mVKRSSFeed.getAppWidgetID() + "_" + mVKRSSFeed.getFeedIndex() + "_" + mItemIndex; }
    String getLinkKey() { return "link" + mVKRSSFeed.getAppWidgetID() + "_" + mVKRSSFeed.getFeedIndex() + "_" + mItemIndex; }
    String getDateKey() { return "date" + mVKRSSFeed.getAppWidgetID() + "_" + mVKRSSFeed.getFeedIndex() + "_" + mItemIndex; }
    String getImgURLKey() { return "imgurl" + mVKRSSFeed.getAppWidgetID() + "_" + mVKRSSFeed.getFeedIndex() + "_" + mItemIndex; }
    String getIsErrorItemKey() { return "kIsErrorItem" + mVKRSSFeed.getAppWidgetID() + "_" + mVKRSSFeed.getFeedIndex() + "_" + mItemIndex; }

    @Override
    public String toString() {

        // Prints each key next to its value; null fields print as "null".
        String result = "{ " + getTitleKey() + " = " + getTitle() + ", " + getDescriptionKey() + " = " + getDescription() + ", " + getLinkKey() + " = " + getLink();
        result += ", " + getDateKey() + " = " + getDate() + ", " + getImgURLKey() + " = " + getImgURL() + ", " + getIsErrorItemKey() + " = " + getIsErrorItem() + " }";
        return result;
    }
}
