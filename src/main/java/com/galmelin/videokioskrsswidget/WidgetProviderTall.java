/*
 * Tall-kind provider that WidgetConfigure checks bindings against, inheriting all behaviour.
 */
package com.galmelin.videokioskrsswidget;

public class WidgetProviderTall extends WidgetProvider {
}
