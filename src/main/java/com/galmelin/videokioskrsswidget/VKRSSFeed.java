/*
 * Keeps one RSS feed of a widget instance, with its URL, load state, timing marks and cached
 * items, in the shared preferences instance cache. The first constructor restores all of this from
 * stored values. The second takes a URL and loads only the cached items and the current index.
 * Items are found by probing indices from 0 through VKRSSFeedItem until a title is missing. The
 * widget calls getState and isTimeToReloadFeed to decide when to load, and bumpFeedItem to rotate
 * the displayed item. Timestamps come from System.nanoTime, so a stored value larger than now is
 * treated as stale.
 */
package com.galmelin.videokioskrsswidget;

import android.content.Context;
import android.content.SharedPreferences;

import com.galmelin.utils.VKInstanceKey;

import java.util.ArrayList;

public class VKRSSFeed {
    
    /**
     * Stored as the ordinal int, so reordering these constants changes the meaning of saved
     * states.
     */
    public enum state {
        idle,
        loading,
        error
    }

    private Context mContext;
    private VKRSSWidget mVKRSSWidget;
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;
    private ArrayList<VKRSSFeedItem> mFeedItems;
    private String mFeedURL;
    private int mState;
    private int mFeedIndex;
    private int mCurrentFeedItem;
    private long mNextFeedUpdateNanos;
    private long mLastFeedUpdateNanos;
    /**
     * Next and last item times drive rotation in bumpFeedItem; next and last feed times drive
     * reloading in isTimeToReloadFeed.
     */
    private long mNextItemUpdateNanos;
    private long mLastItemUpdateNanos;
    private long mLoadStartNanos;
    private int mMaxFeedItems;

    public VKRSSFeed(Context context, VKRSSWidget vkrssWidget, int feedIndex) {

        mContext = context;
        mSharedPreferences = context.getSharedPreferences(WidgetProvider.PREFS_NAME_INSTANCE_CACHE, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        mVKRSSWidget = vkrssWidget;
        mFeedIndex = feedIndex;

        mFeedURL = mSharedPreferences.getString(VKInstanceKey.getKey("kFeedURL", mVKRSSWidget.getAppWidgetID(), mFeedIndex), null);
        mState = mSharedPreferences.getInt(VKInstanceKey.getKey("kFeedState", mVKRSSWidget.getAppWidgetID(), mFeedIndex), state.idle.ordinal());
        mLastFeedUpdateNanos = mSharedPreferences.getLong(getLastFeedUpdateKey(), 0);
        mNextFeedUpdateNanos = mSharedPreferences.getLong(getNextFeedUpdateKey(), 0);
        mLastItemUpdateNanos = mSharedPreferences.getLong(getLastItemUpdateKey(), 0);
        mNextItemUpdateNanos = mSharedPreferences.getLong(getNextItemUpdateKey(), 0);
        mLoadStartNanos = mSharedPreferences.getLong(getLoadStartKey(), 0);
        mFeedItems = buildFeedItemList();
        mCurrentFeedItem = mSharedPreferences.getInt(VKInstanceKey.getKey("kFeedCurrentItem", mVKRSSWidget.getAppWidgetID(), mFeedIndex), 0);
        mMaxFeedItems = mVKRSSWidget.getMaxDocumentItems();
        // A stored index past the cached items or past the widget's item limit is reset to 0 and
        // saved. For example, index 4 with 3 items gives 0.
        if (mCurrentFeedItem >= mFeedItems.size()) {
            setCurrentFeedItem(0);
        } else if (mCurrentFeedItem >= mMaxFeedItems) {
            setCurrentFeedItem(0);
        }
    }

    /**
     * Timing fields and mState keep their Java defaults of 0; a state of 0 is idle's ordinal.
     */
    public VKRSSFeed(Context context, VKRSSWidget vkrssWidget, int feedIndex, String feedURL) {

        mContext = context;
        mSharedPreferences = context.getSharedPreferences(WidgetProvider.PREFS_NAME_INSTANCE_CACHE, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        mVKRSSWidget = vkrssWidget;
        mFeedIndex = feedIndex;
        mFeedURL = feedURL;
        mFeedItems = buildFeedItemList();
        mCurrentFeedItem = mSharedPreferences.getInt(getCurrentFeedItemKey(), 0);
        mMaxFeedItems = mVKRSSWidget.getMaxDocumentItems();
        if (mCurrentFeedItem >= mFeedItems.size()) {
            setCurrentFeedItem(0);
        } else if (mCurrentFeedItem >= mMaxFeedItems) {
            setCurrentFeedItem(0);
        }
    }
    
    public void bumpFeedItem() {
        
        long nowNanos = System.nanoTime();
        // A last update later than now means the stored value came from an earlier nanoTime
        // origin, so the wait is cleared and the item advances now.
        if (nowNanos < getLastItemUpdateNanos())
            setNextItemUpdateNanos(0);
        if (nowNanos < getNextItemUpdateNanos())
            return;

        int currentFeedItem = getCurrentFeedItem();
        currentFeedItem++;
        // Wraps to 0 at whichever bound comes first: with 5 items and a limit of 3, index 2
        // becomes 3, then 0.
        if (currentFeedItem >= mFeedItems.size()) {
            currentFeedItem = 0;
        } else if (currentFeedItem >= mMaxFeedItems) {
            currentFeedItem = 0;
        }

        long nextItemUpdateSeconds = mVKRSSWidget.getNextItemSeconds();
        // Converts seconds to nanoseconds, so 30 seconds gives 30,000,000,000.
        long nextItemUpdateNanos = nextItemUpdateSeconds * 1000000000L;

        setCurrentFeedItem(currentFeedItem);
        setLastItemUpdateNanos(nowNanos);
        setNextItemUpdateNanos(nowNanos + nextItemUpdateNanos);
    }

    /**
     * Stops at the first index with no stored title, so any item after a gap is not loaded.
     */
    private ArrayList<VKRSSFeedItem> buildFeedItemList() {

        ArrayList<VKRSSFeedItem> result = new ArrayList<>();
        int count = 0;
        while (true) {
            VKRSSFeedItem testItem = new VKRSSFeedItem(mContext, this, count);
            if (testItem.getTitle() == null)
                break;
            result.add(testItem);
            count++;
        }
        return result;
    }

    /**
     * Adds to the in-memory list only; the item's values are persisted by the item itself.
     */
    public void addFeedItem(VKRSSFeedItem feedItem) {

        if (mFeedItems == null)
            mFeedItems = buildFeedItemList();
        mFeedItems.add(feedItem);
    }

    /**
     * Held in memory until saveToSharedPreferences writes it.
     */
    public void setURL(String url) {
        mFeedURL = url;
    }
    
    public void setState(int newState) {

        mState = newState;
        mEditor.putInt(getFeedStateKey(), newState);
        if (state.loading.ordinal() == newState) {
            // The load start is recorded only on entering loading; getState measures the load time
            // from it.
            mLoadStartNanos = System.nanoTime();
            mEditor.putLong(getLoadStartKey(), mLoadStartNanos);
        }
        // apply writes asynchronously, unlike the commit calls in saveToSharedPreferences and
        // removeFromSharedPreferences.
        mEditor.apply();
    }
    
    public void setNextFeedUpdateNanos(long nextUpdateNanos) {

        mNextFeedUpdateNanos = nextUpdateNanos;
        mEditor.putLong(getNextFeedUpdateKey(), nextUpdateNanos);
        mEditor.apply();
    }
    
    public void setLastFeedUpdateNanos(long lastUpdateNanos) {

        mLastFeedUpdateNanos = lastUpdateNanos;
        mEditor.putLong(getLastFeedUpdateKey(), lastUpdateNanos);
        mEditor.apply();
    }
    
    public void setNextItemUpdateNanos(long nextItemUpdateNanos) {

        mNextItemUpdateNanos = nextItemUpdateNanos;
        mEditor.putLong(getNextItemUpdateKey(), nextItemUpdateNanos);
        mEditor.apply();
    }
    
    public void setLastItemUpdateNanos(long lastUpdateNanos) {

        mLastItemUpdateNanos = lastUpdateNanos;
        mEditor.putLong(getLastItemUpdateKey(), lastUpdateNanos);
        mEditor.apply();
    }

    public void setCurrentFeedItem(int feedItemIndex) {
        
        mCurrentFeedItem = feedItemIndex;
        mEditor.putInt(getCurrentFeedItemKey(), feedItemIndex);
        mEditor.apply();
    }

    public Context getContext() {
        return mContext;
    }

    public int getAppWidgetID() { return mVKRSSWidget.getAppWidgetID(); }
    public VKRSSWidget getVKRSSWidget() { return mVKRSSWidget; }
    public String getURL() { return mFeedURL; }
    public int getFeedIndex() { return mFeedIndex; }

    /**
     * Not a plain getter: it may switch the state to error, and setState saves that change.
     */
    public int getState() {

        long nowNanos = System.nanoTime();
        // A last feed update later than now cannot be compared with this clock, so the feed is
        // marked error, which makes isTimeToReloadFeed return true.
        if (nowNanos < getLastFeedUpdateNanos()) {
            setState(state.error.ordinal());
        } else if (state.loading.ordinal() == mState) {
            // Only a feed still in loading can time out; the limit is 120,000,000,000 ns.
            long loadNanos = nowNanos - getLoadStartNanos();
            // Loading for more than two minutes counts as an error
            if (loadNanos > 120000000000L)
                setState(state.error.ordinal());
        }
        return mState;
    }

    public ArrayList<VKRSSFeedItem> getFeedItems() { return mFeedItems; }

    public String getFeedURLKey() { return VKInstanceKey.getKey("kFeedURL", mVKRSSWidget.getAppWidgetID(), mFeedIndex); }
    public String getFeedStateKey() { return VKInstanceKey.getKey("kFeedState", mVKRSSWidget.getAppWidgetID(), mFeedIndex); }
    public String getLoadStartKey() { return VKInstanceKey.getKey("kLoadStartNanos", mVKRSSWidget.getAppWidgetID(), mFeedIndex); }
    public String getLastFeedUpdateKey() { return VKInstanceKey.getKey("kLastFeedUpdateNanos", mVKRSSWidget.getAppWidgetID(), mFeedIndex); }
    public String getNextFeedUpdateKey() { return VKInstanceKey.getKey("kNextFeedUpdateNanos", mVKRSSWidget.getAppWidgetID(), mFeedIndex); }
    public String getLastItemUpdateKey() { return VKInstanceKey.getKey("kLastItemUpdateNanos", mVKRSSWidget.getAppWidgetID(), mFeedIndex); }
    public String getNextItemUpdateKey() { return VKInstanceKey.getKey("kNextItemUpdateNanos", mVKRSSWidget.getAppWidgetID(), mFeedIndex); }
    public String getCurrentFeedItemKey() { return VKInstanceKey.getKey("kFeedCurrentItem", mVKRSSWidget.getAppWidgetID(), mFeedIndex); }
    public long getNextFeedUpdateNanos() { return mNextFeedUpdateNanos; }
    public long getLastFeedUpdateNanos() { return mLastFeedUpdateNanos; }
    public long getNextItemUpdateNanos() { return mNextItemUpdateNanos; }
    public long getLastItemUpdateNanos() { return mLastItemUpdateNanos; }
    public int getCurrentFeedItem() { return mCurrentFeedItem; }
    public long getLoadStartNanos() { return mLoadStartNanos; }

    public VKRSSFeedItem getCurrentVKRSSFeedItem() {

        if (getFeedItems() == null)
            return null;
        else if (getFeedItems().size() == 0)
            return null;

        // Clamps a stale index in the same way as the constructors, and saves the reset.
        if (getCurrentFeedItem() >= getFeedItems().size()) {
            setCurrentFeedItem(0);
        } else if (getCurrentFeedItem() >= mMaxFeedItems) {
            setCurrentFeedItem(0);
        }
        return getFeedItems().get(getCurrentFeedItem());
    }
    
    public Boolean isTimeToReloadFeed() {

        // An error forces a reload; an ongoing load blocks one. Each getState call may update the
        // state itself.
        if (state.error.ordinal() == getState())
            return true;
        else if (state.loading.ordinal() == getState())
            return false;

        long nowNanos = System.nanoTime();
        // A stale last update makes the next update now, so the check below lets the reload
        // proceed.
        if (nowNanos < getLastFeedUpdateNanos())
            setNextFeedUpdateNanos(nowNanos);

        // A next update of 0, the stored default, is always earlier than now, so the reload is
        // due.
        if (nowNanos < getNextFeedUpdateNanos())
            return false;

        return true;
    }

    public void saveToSharedPreferences() {

        mEditor.putString(getFeedURLKey(), getURL());
        // getState may switch the state to error before the value is written.
        mEditor.putInt(getFeedStateKey(), getState());
        // commit writes synchronously. The feed's own keys are written first, then each item
        // writes its keys.
        mEditor.commit();

        for (VKRSSFeedItem feedItem : mFeedItems)
            feedItem.saveToSharedPreferences();
    }

    public void removeFromSharedPreferences() {
        
        // Item keys go first, then every feed key, removed in a single commit.
        for (VKRSSFeedItem feedItem : mFeedItems)
            feedItem.removeFromSharedPreferences();
        mEditor.remove(getLoadStartKey());
        mEditor.remove(getNextItemUpdateKey());
        mEditor.remove(getLastItemUpdateKey());
        mEditor.remove(getNextFeedUpdateKey());
        mEditor.remove(getLastFeedUpdateKey());
        mEditor.remove(getCurrentFeedItemKey());
        mEditor.remove(getFeedStateKey());
        mEditor.remove(getFeedURLKey());
        mEditor.commit();
    }
    
    @Override
    public String toString() {
        
        String result = "VKRSSFEED = { mAppWidgetID = " + getAppWidgetID() + ", mFeedIndex = " + mFeedIndex + ", mFeedURL = " + mFeedURL + ", mState = " + mState;
        if (getFeedItems() != null)
            result += ", mFeedItems.size() = " + mFeedItems.size();
        else
            result += ", mFeedItems = null";
        result += ", mCurrentFeedItem = " + mCurrentFeedItem;
        return result;
    }
    
}
