/*
 * Holds the settings and rotation state of one RSS widget instance and keeps them in a private
 * SharedPreferences file, with every key made unique per instance by combining a base name with
 * the app widget ID through VKInstanceKey. The constructor reads every value, falling back to
 * WidgetConfigure defaults, and builds the feed list by probing VKRSSFeed objects by index.
 * bumpFeed and bumpBackground advance the current feed and background on timers measured with
 * System.nanoTime, and they store their timestamps so a later instance continues the same
 * schedule. Timer, feed, background and kind setters write through at once, while the display
 * settings reach storage only through saveToSharedPreferences.
 */
package com.galmelin.videokioskrsswidget;

import android.content.Context;
import android.content.SharedPreferences;

import com.galmelin.utils.VKInstanceKey;

import java.io.File;
import java.util.ArrayList;

public class VKRSSWidget {
    /**
     * Base names for per-instance keys; each is passed through VKInstanceKey with the widget ID
     * before use.
     */
    static final String kCurrentBackground = "kCurrentBackground";
    /**
     * Background rotation period; as a long, it makes the nanosecond product below long
     * arithmetic: 60 * 60 * 1000000000 = 3600000000000 ns, one hour.
     */
    static final long BACKGROUND_UPDATE_MINUTES = 60L;
    static final String kCurrentFeed = "kCurrentFeed";
    static final String kLastBackgroundBumpNanos = "kLastBackgroundBumpNanos";
    static final String kNextBackgroundBumpNanos = "kNextBackgroundBumpNanos";

    public enum state {
        configured,
        unknown
    };

    public enum kind {
        wide,
        tall,
        marquee
    };

    private int mAppWidgetID = 0;
    /**
     * State and kind are kept and persisted as enum ordinals, so reordering the constants of state
     * or kind would change the meaning of values already stored.
     */
    private int mState = state.unknown.ordinal();
    private int mKind = kind.wide.ordinal();
    private int mCurrentBackground = 0;
    private int mCurrentFeed = 0;
    private ArrayList<VKRSSFeed> mFeeds = null;
    private Boolean mFirstTime = false;
    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;

    private int mNextURLMinutes;
    private int mMaxDocumentItems;
    private int mNextItemSeconds;
    private int mTitleFontSize;
    private String mFontColor;
    private String mBackgroundColor;
    private String mHideText;
    private String mTitleJustification;
    private String mDescriptionJustification;
    private String mImage1;
    private String mImage2;
    /**
     * These four hold System.nanoTime readings, which are only comparable with each other, so the
     * bump methods treat a reading earlier than the stored one as a changed clock origin.
     */
    private long mLastFeedBumpNanos;
    private long mNextFeedBumpNanos;
    private long mLastBackgroundBumpNanos;
    private long mNextBackgroundBumpNanos;

    public VKRSSWidget (Context context, int appWidgetID) {
        mContext = context;
        mSharedPreferences  = mContext.getSharedPreferences(WidgetProvider.PREFS_NAME_INSTANCE_CACHE, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();

        mAppWidgetID = appWidgetID;
        mState = mSharedPreferences.getInt(getWidgetStateKey(),state.unknown.ordinal());
        // -1 marks that no kind was stored under the kWidgetKind key; the older kIsTall and
        // kIsMarquee flags then decide it, with marquee winning when both are set and wide as the
        // fallback.
        mKind = mSharedPreferences.getInt(getKindKey(), -1);
        if (-1 == mKind) {
            Boolean isTall = mSharedPreferences.getBoolean(VKInstanceKey.getKey("kIsTall", mAppWidgetID), false);
            Boolean isMarquee = mSharedPreferences.getBoolean(VKInstanceKey.getKey("kIsMarquee", mAppWidgetID), false);
            if (isMarquee) {
                mKind = kind.marquee.ordinal();
            } else if (isTall) {
                mKind = kind.tall.ordinal();
            } else {
                mKind = kind.wide.ordinal();
            }
        }
        mFirstTime = mSharedPreferences.getBoolean(getFirstTimeKey(),false);
        mNextURLMinutes = mSharedPreferences.getInt(getNextURLMinutesKey(), WidgetConfigure.DEFAULTURLMINUTES);
        mMaxDocumentItems = mSharedPreferences.getInt(getMaxDocumentItemsKey(), WidgetConfigure.DEFAULTMAXDOCUMENTITEMS);
        mNextItemSeconds = mSharedPreferences.getInt(getNextItemSecondsKey(), WidgetConfigure.DEFAULTITEMSECONDS);
        mTitleFontSize = mSharedPreferences.getInt(getTitleFontSizeKey(), WidgetConfigure.DEFAULTTITLEFONTSIZE);
        mFontColor = mSharedPreferences.getString(getFontColorKey(), WidgetConfigure.DEFAULTFONTCOLOR);
        mBackgroundColor = mSharedPreferences.getString(getBackgroundColorKey(), WidgetConfigure.DEFAULTBACKGROUNDCOLOR);
        mHideText = mSharedPreferences.getString(getHideTextKey(), WidgetConfigure.DEFAULTHIDETEXT);
        mTitleJustification = mSharedPreferences.getString(getTitleJustificationKey(),WidgetConfigure.DEFAULTTITLEJUSTIFICATION);
        mDescriptionJustification = mSharedPreferences.getString(getDescriptionJustificationKey(), WidgetConfigure.DEFAULTDESCRIPTIONJUSTIFICATION);
        mImage1 = mSharedPreferences.getString(getImage1Key(), WidgetConfigure.DEFAULTIMAGE1);
        mImage2 = mSharedPreferences.getString(getImage2Key(), WidgetConfigure.DEFAULTIMAGE2);
        mLastFeedBumpNanos = mSharedPreferences.getLong(getLastFeedBumpKey(), 0);
        mNextFeedBumpNanos = mSharedPreferences.getLong(getNextFeedBumpKey(), 0);

        // Feeds are built before the current index is read so the index can be checked against the
        // real list size.
        mFeeds = buildFeedList();

        mCurrentFeed = mSharedPreferences.getInt(getCurrentFeedKey(),0);
        // A stored index beyond the list is reset to 0 and written back; with an empty list, 0 >=
        // 0 also takes this branch, so getCurrentVKRSSFeed must still guard the empty case.
        if (mCurrentFeed >= mFeeds.size()) {
            setCurrentFeed(0);
        }

        mLastBackgroundBumpNanos = mSharedPreferences.getLong(getLastBackgroundBumpKey(), 0);
        mNextBackgroundBumpNanos = mSharedPreferences.getLong(getNextBackgroundBumpKey(), 0);
        mCurrentBackground = mSharedPreferences.getInt(getCurrentBackgroundKey(), 0);
    }
    /**
     * Advances the background index once per BACKGROUND_UPDATE_MINUTES, cycling 0, 1, 0, and so
     * on; it changes nothing until the stored next-bump time is reached.
     */
    public void bumpBackground () {
        long timeNowNanos = System.nanoTime();
        // If now is earlier than the last stored bump, the nanoTime origin has moved, so the
        // schedule restarts from now and the check below does not fire on this call.
        if (timeNowNanos < getLastBackgroundBumpNanos()) {
            setLastBackgroundBumpNanos(timeNowNanos);
            setNextBackgroundBumpNanos(timeNowNanos + BACKGROUND_UPDATE_MINUTES * 60 * 1000000000);
        }
        if (timeNowNanos >= getNextBackgroundBumpNanos()) {
            int newBackground = getCurrentBackground() + 1;
            // Only two backgrounds exist, so the index wraps at 2: from 1 it goes to 2, which is
            // reset to 0.
            if (newBackground >= 2) {
                newBackground = 0;
            }
            setCurrentBackground(newBackground);
            setLastBackgroundBumpNanos(timeNowNanos);
            setNextBackgroundBumpNanos(timeNowNanos + BACKGROUND_UPDATE_MINUTES * 60 * 1000000000);
        }
    }
    /**
     * Moves to the next feed when its interval ends, and does so at once when the current feed or
     * its current item is missing or marked as an error.
     */
    public void bumpFeed () {
        long timeNowNanos = System.nanoTime();
        // The cast to long comes before the multiplications so the product does not overflow int:
        // for 5 minutes, 5 * 60 * 1000000000 = 300000000000 ns, well above the int range.
        long nextBumpLengthNanos = (long)getNextURLMinutes() * 60 * 1000000000;

        VKRSSFeed feed = getCurrentVKRSSFeed();
        if (null == feed || VKRSSFeed.state.error.ordinal() == feed.getState()) {
            // A next-bump time of 0 is at or before any nanoTime reading that is not negative, so
            // the check further down rotates on this same call.
            setNextFeedBumpNanos(0);
        }
        VKRSSFeedItem item = null;
        if (null != feed) {
            item = feed.getCurrentVKRSSFeedItem();
        }
        if (null == item || item.getIsErrorItem()) {
            setNextFeedBumpNanos(0);
        }
        // This branch runs after the error checks, so when the clock origin has moved it replaces
        // a zero set above with a full interval and no rotation happens on this call.
        if (timeNowNanos < getLastFeedBumpNanos()) {
            setLastFeedBumpNanos(timeNowNanos);
            setNextFeedBumpNanos(timeNowNanos + nextBumpLengthNanos);
        }
        if (timeNowNanos >= getNextFeedBumpNanos()) {
            int newFeed = getCurrentFeed() + 1;
            // Wraps to the first feed; with three feeds, index 2 becomes 3, which is reset to 0,
            // and with an empty list the index stays 0.
            if (newFeed >= mFeeds.size()) {
                newFeed = 0;
            }
            setCurrentFeed(newFeed);
            setLastFeedBumpNanos(timeNowNanos);
            setNextFeedBumpNanos(timeNowNanos + nextBumpLengthNanos);
        }
    }
    /**
     * Creates feeds for indices 0, 1, 2 and onward until one reports a null URL; that probe feed
     * is dropped, so stored feeds must use consecutive indices, and a gap ends the list.
     */
    private ArrayList<VKRSSFeed> buildFeedList() {
        ArrayList<VKRSSFeed> vkFeeds = new ArrayList<>();
        boolean exiting = false;
        int localFeedID = 0;
        while (false == exiting) {
            VKRSSFeed feed = new VKRSSFeed(mContext, this, localFeedID);
            String url = feed.getURL();
            if (url == null) {
                exiting = true;
            } else {
                vkFeeds.add(feed);
            }
            localFeedID++;
        }
        return vkFeeds;
    }
    /**
     * Appends a feed to the in-memory list, first building the list from storage if it is null.
     */
    public void addFeed(VKRSSFeed vkFeed) {
        if (null == mFeeds) {
            mFeeds = buildFeedList();
        }
        mFeeds.add(vkFeed);
    }
    /**
     * Changes only the in-memory value; it is written by saveToSharedPreferences, and getState can
     * still raise it to configured from the kIsConfigured flag.
     */
    public void setState (int newState) {
        mState = newState;
    }
    public void setKind (int newKind) {
        mKind = newKind;
        mEditor.putInt(getKindKey(), mKind);
        // commit writes synchronously, so the kind is on disk before this method returns.
        mEditor.commit();
    }
    public void setCurrentFeed (int currentFeed) {
        mCurrentFeed = currentFeed;
        mEditor.putInt(getCurrentFeedKey(), mCurrentFeed);
        mEditor.commit();
    }
    public void setCurrentBackground (int currentBackground) {
        mCurrentBackground = currentBackground;
        mEditor.putInt(getCurrentBackgroundKey(), mCurrentBackground);
        // apply updates the in-memory preferences at once and writes to disk asynchronously,
        // unlike the commit used for kind and feed index.
        mEditor.apply();
    }
    /**
     * This setter and the display setters below change only memory; saveToSharedPreferences
     * persists them.
     */
    public void setFirstTime (Boolean firstTime) {
        mFirstTime = firstTime;
    }
    public void setNextURLMinutes (int newNextURLMinutes) {
        mNextURLMinutes = newNextURLMinutes;
    }
    public void setMaxDocumentItems (int newMaxDocumentItems) {
        mMaxDocumentItems = newMaxDocumentItems;
    }
    public void setNextItemSeconds (int newNextItemSeconds) {
        mNextItemSeconds = newNextItemSeconds;
    }
    public void setTitleFontSize (int newTitleFontSize) {
        mTitleFontSize = newTitleFontSize;
    }
    public void setFontColor (String newFontColor) {
        mFontColor = newFontColor;
    }
    public void setBackgroundColor (String newBackgroundColor) {
        mBackgroundColor = newBackgroundColor;
    }
    public void setHideText (String newHideText) {
        mHideText = newHideText;
    }
    public void setTitleJustification (String newTitleJustification) {
        mTitleJustification = newTitleJustification;
    }
    public void setDescriptionJustification (String newDescriptionJustification) {
        mDescriptionJustification = newDescriptionJustification;
    }
    /**
     * The value is a file path; getImage1 checks it against the file system each time it is read.
     */
    public void setImage1 (String newImage1PathAndFile) {
        mImage1 = newImage1PathAndFile;
    }
    public void setImage2 (String newImage2PathAndFile) {
        mImage2 = newImage2PathAndFile;
    }
    /**
     * These timer setters share one editor, so any puts still pending on it from other calls are
     * written together with these.
     */
    public void setLastFeedBumpNanos(long lastBumpNanoseconds) {
        mLastFeedBumpNanos = lastBumpNanoseconds;
        mEditor.putLong(getLastFeedBumpKey(), mLastFeedBumpNanos);
        mEditor.apply();
    }
    public void setNextFeedBumpNanos(long nextBumpNanoseconds) {
        mNextFeedBumpNanos = nextBumpNanoseconds;
        mEditor.putLong(getNextFeedBumpKey(), mNextFeedBumpNanos);
        mEditor.apply();
    }
    public void setLastBackgroundBumpNanos(long lastBumpNanoseconds) {
        mLastBackgroundBumpNanos = lastBumpNanoseconds;
        mEditor.putLong(getLastBackgroundBumpKey(), mLastBackgroundBumpNanos);
        mEditor.apply();
    }
    public void setNextBackgroundBumpNanos(long nextBumpNanoseconds) {
        mNextBackgroundBumpNanos = nextBumpNanoseconds;
        mEditor.putLong(getNextBackgroundBumpKey(), mNextBackgroundBumpNanos);
        mEditor.apply();
    }
    public int getAppWidgetID() {
        return mAppWidgetID;
    }
    public Context getContext () {
        return mContext;
    }
    /**
     * Reports configured whenever the kIsConfigured flag is set, and stores that in mState; a
     * cleared flag never moves the state back to unknown.
     */
    public int getState () {
        Boolean isConfigured = mSharedPreferences.getBoolean(VKInstanceKey.getKey("kIsConfigured", mAppWidgetID), false);
        if (isConfigured) {
            mState = state.configured.ordinal();
        }
        return mState;
    }
    public int getKind () {
        return mKind;
    }
    public ArrayList<VKRSSFeed> getFeeds () {
        return mFeeds;
    }
    public int getCurrentFeed () {
        return mCurrentFeed;
    }
    public int getCurrentBackground () {
        return mCurrentBackground;
    }
    /**
     * Indexes the list without the checks in getCurrentVKRSSFeed, so it needs a non-empty list and
     * a valid current index.
     */
    public String getCurrentFeedURL() { return getFeeds().get(mCurrentFeed).getURL(); }
    /**
     * Returns null for a missing or empty list; an index that is out of range is reset to 0 and
     * saved before the lookup.
     */
    public VKRSSFeed getCurrentVKRSSFeed() {
        if (null == getFeeds()) {
            return null;
        }

        if (getFeeds().size() == 0) {
            return null;
        }

        if (getCurrentFeed() >= getFeeds().size()) {
            setCurrentFeed(0);
        }

        return getFeeds().get(getCurrentFeed());
    }
    public Boolean getFirstTime () {
        return mFirstTime;
    }
    public int getNextURLMinutes () {
        return mNextURLMinutes;
    }
    public int getMaxDocumentItems () {
        return mMaxDocumentItems;
    }
    public int getNextItemSeconds () {
        return mNextItemSeconds;
    }
    public int getTitleFontSize () {
        return mTitleFontSize;
    }
    public String getFontColor () {
        return mFontColor;
    }
    public String getBackgroundColor () {
        return mBackgroundColor;
    }
    public String getHideText () {
        return mHideText;
    }
    public String getTitleJustification () {
        return mTitleJustification;
    }
    public String getDescriptionJustification () {
        return mDescriptionJustification;
    }
    /**
     * Returns the path only when it names an existing, readable regular file, and returns null
     * otherwise.
     */
    public String getImage1 () {
        File testFile = new File(mImage1);
        if (!testFile.exists() || !testFile.isFile() || !testFile.canRead()) {
            return null;
        }
        return mImage1;
    }
    public String getImage2 () {
        File testFile = new File(mImage2);
        if (!testFile.exists() || !testFile.isFile() || !testFile.canRead()) {
            return null;
        }
        return mImage2;
    }
    public long getLastFeedBumpNanos () {
        return mLastFeedBumpNanos;
    }
    public long getNextFeedBumpNanos () {
        return mNextFeedBumpNanos;
    }
    public long getLastBackgroundBumpNanos () {
        return mLastBackgroundBumpNanos;
    }
    public long getNextBackgroundBumpNanos () {
        return mNextBackgroundBumpNanos;
    }
    /**
     * Chooses the layout from the kind ordinal; any value other than tall or marquee gets the wide
     * layout.
     */
    public int getViewLayout () {
        int layout = R.layout.videokioskrsswide_appwidget;
        int kind = getKind();
        if (VKRSSWidget.kind.tall.ordinal() == kind)
            layout = R.layout.videokioskrsstall_appwidget;
        else if (VKRSSWidget.kind.marquee.ordinal() == kind)
            layout = R.layout.videokioskrssmarquee_appwidget;
        return layout;
    }
    /**
     * The key methods below build the storage names for this instance, and the constructor, savers
     * and remover must use them consistently.
     */
    public String getCurrentBackgroundKey () {
        return VKInstanceKey.getKey(kCurrentBackground, getAppWidgetID());
    }
    public String getCurrentFeedKey () {
        return VKInstanceKey.getKey(kCurrentFeed, getAppWidgetID());
    }
    public String getKindKey () {
        return VKInstanceKey.getKey("kWidgetKind", getAppWidgetID());
    }
    public String getWidgetStateKey () {
        return VKInstanceKey.getKey("kWidgetState", getAppWidgetID());
    }
    public String getFirstTimeKey () {
        return VKInstanceKey.getKey("kFirstTime", getAppWidgetID());
    }
    public String getNextURLMinutesKey () {
        return VKInstanceKey.getKey("kNextURLMinutes", getAppWidgetID());
    }
    public String getMaxDocumentItemsKey () {
        return VKInstanceKey.getKey("kMaxDocumentItems", getAppWidgetID());
    }
    public String getNextItemSecondsKey () {
        return VKInstanceKey.getKey("kNextItemSeconds", getAppWidgetID());
    }
    public String getTitleFontSizeKey () {
        return VKInstanceKey.getKey("kTitleFontSize", getAppWidgetID());
    }
    public String getFontColorKey () {
        return VKInstanceKey.getKey("kFontColor", getAppWidgetID());
    }
    public String getBackgroundColorKey () {
        return VKInstanceKey.getKey("kBackgroundColor", getAppWidgetID());
    }
    public String getHideTextKey () {
        return VKInstanceKey.getKey("kHideText", getAppWidgetID());
    }
    public String getTitleJustificationKey () {
        return VKInstanceKey.getKey("kTitleJustification", getAppWidgetID());
    }
    public String getDescriptionJustificationKey () {
        return VKInstanceKey.getKey("kDescriptionJustification", getAppWidgetID());
    }
    public String getImage1Key () {
        return VKInstanceKey.getKey("kImage1", getAppWidgetID());
    }
    public String getImage2Key () {
        return VKInstanceKey.getKey("kImage2", getAppWidgetID());
    }
    public String getLastFeedBumpKey () {
        return VKInstanceKey.getKey("kLastFeedBumpNanos", getAppWidgetID());
    }
    public String getNextFeedBumpKey () {
        return VKInstanceKey.getKey("kNextFeedBumpNanos", getAppWidgetID());
    }
    public String getLastBackgroundBumpKey () {
        return VKInstanceKey.getKey(kLastBackgroundBumpNanos, getAppWidgetID());
    }
    public String getNextBackgroundBumpKey () {
        return VKInstanceKey.getKey(kNextBackgroundBumpNanos, getAppWidgetID());
    }

    /**
     * Writes all settings in one commit and then lets each feed save itself; the background index
     * and the four timestamps are not written here because their setters already store them.
     */
    public void saveToSharedPreferences () {
        // getState reads the kIsConfigured flag, so a configured widget is saved as configured
        // even if mState had not been updated yet.
        mEditor.putInt(getWidgetStateKey(), getState());
        mEditor.putInt(getKindKey(), getKind());
        mEditor.putInt(getCurrentFeedKey(), getCurrentFeed());
        mEditor.putBoolean(getFirstTimeKey(), getFirstTime());
        mEditor.putInt(getNextURLMinutesKey(), getNextURLMinutes());
        mEditor.putInt(getMaxDocumentItemsKey(), getMaxDocumentItems());
        mEditor.putInt(getNextItemSecondsKey(), getNextItemSeconds());
        mEditor.putInt(getTitleFontSizeKey(), getTitleFontSize());
        mEditor.putString(getFontColorKey(), getFontColor());
        mEditor.putString(getBackgroundColorKey(), getBackgroundColor());
        mEditor.putString(getHideTextKey(), getHideText());
        mEditor.putString(getTitleJustificationKey(), getTitleJustification());
        mEditor.putString(getDescriptionJustificationKey(), getDescriptionJustification());
        // getImage1 and getImage2 return null for a missing or unreadable file, so such a path is
        // saved as null rather than as the raw path.
        mEditor.putString(getImage1Key(), getImage1());
        mEditor.putString(getImage2Key(), getImage2());
        mEditor.commit();
        for (VKRSSFeed vkFeed :mFeeds) {
            vkFeed.saveToSharedPreferences();
        }
    }
    /**
     * Removes the feeds' entries first, then this instance's keys, and commits them together in
     * one synchronous write.
     */
    public void removeFromSharedPreferences () {
        for (VKRSSFeed vkFeed :mFeeds) {
            vkFeed.removeFromSharedPreferences();
        }
        mEditor.remove(getWidgetStateKey());
        mEditor.remove(getKindKey());
        mEditor.remove(getCurrentFeedKey());
        mEditor.remove(getFirstTimeKey());
        mEditor.remove(getNextURLMinutesKey());
        mEditor.remove(getMaxDocumentItemsKey());
        mEditor.remove(getNextItemSecondsKey());
        mEditor.remove(getTitleFontSizeKey());
        mEditor.remove(getFontColorKey());
        mEditor.remove(getBackgroundColorKey());
        mEditor.remove(getHideTextKey());
        mEditor.remove(getTitleJustificationKey());
        mEditor.remove(getDescriptionJustificationKey());
        mEditor.remove(getImage1Key());
        mEditor.remove(getImage2Key());
        mEditor.remove(getLastFeedBumpKey());
        mEditor.remove(getNextFeedBumpKey());
        mEditor.remove(getCurrentBackgroundKey());
        mEditor.remove(getLastBackgroundBumpKey());
        mEditor.remove(getNextBackgroundBumpKey());
        mEditor.commit();
    }
    /**
     * Lists the main fields plus the current feed URL; the state comes from getState, so building
     * this string can update mState.
     */
    @Override
    public String toString() {
        String retval = "VKRSSWIDGET = { ";
        retval += "mAppWidgetID = " + mAppWidgetID;
        retval += ", mState = " + stateText(getState());
        retval += ", mCurrentFeed = " + mCurrentFeed;
        retval += ", mHideText = " + mHideText;
        retval += ", mTitleJustification = " + mTitleJustification;
        retval += ", mDescriptionJustification = " + mDescriptionJustification;
        if (null == mFeeds) {
            retval += " (null) }";
        } else if (0 == mFeeds.size()) {
            retval += " (empty) }";
        } else {
            // Uses mCurrentFeed directly, so it depends on the index having been kept within the
            // list size.
            retval += " (" + mFeeds.get(mCurrentFeed).getURL() + ")";
            retval += ", mFeeds.size() = " + mFeeds.size() + " }";
        }
        return retval;
    }
    /**
     * Maps a state ordinal to text, and any value other than configured reads as unknown.
     */
    private String stateText (int state) {
        String retval = "unknown";
        if (VKRSSWidget.state.configured.ordinal() == state)
            retval = "configured";
        return retval;
    }
}
