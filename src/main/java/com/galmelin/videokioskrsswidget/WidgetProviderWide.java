/*
 * Wide-kind provider, whose behaviour is all inherited from WidgetProvider unchanged.
 */
package com.galmelin.videokioskrsswidget;

public class WidgetProviderWide extends WidgetProvider {
}
