package com.galmelin.utils;

/**
 * Builds the per-widget preference keys: name + "_" + appWidgetID, and for a feed the feed index
 * appended with no separator.
 */
public class VKInstanceKey {
    public static String getKey(String name, int appWidgetID) {
        return name + "_" + appWidgetID;
    }

    public static String getKey(String name, int appWidgetID, int index) {
        return name + "_" + appWidgetID + index;
    }
}
