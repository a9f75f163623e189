/*
 * Tests of how the widget providers and UpdateService react to host broadcasts and to each other.
 * hostSends addresses an intent to WidgetProviderWide, as the host would, then runs the main
 * looper once. Tests inspect the results through ShadowApplication's records of started services
 * and broadcasts, through the instance-cache preferences, and through widgets rebuilt from
 * storage. The cases cover a host update, the service's foreground notification and ticks, the
 * one-time built-in feed for an unlicensed widget, deleting one widget, and disabling the last
 * one.
 */
package com.galmelin.videokioskrsswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    private final Context context = TestSupport.app();
    private final ShadowApplication shadowApp = shadowOf(TestSupport.app());

    /**
     * The preferences file that holds the keys of every widget instance.
     */
    private SharedPreferences cache() {
        return context.getSharedPreferences(WidgetProvider.PREFS_NAME_INSTANCE_CACHE, Context.MODE_PRIVATE);
    }

    private void hostSends(String action, Integer appWidgetId) {
        Intent intent = new Intent(action).setComponent(new ComponentName(context, WidgetProviderWide.class));
        if (appWidgetId != null) intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        context.sendBroadcast(intent);
        // A condition that is always true still runs the main looper once, so the receiver has run
        // before the caller asserts.
        TestSupport.waitFor(() -> true);
    }

    @Test
    public void hostUpdateLoadsFeedsAndStartsTheUpdateService() {
        int id = TestSupport.createWidget(WidgetProviderWide.class, R.layout.videokioskrsswide_appwidget);
        TestSupport.configure(id, VKRSSWidget.kind.wide, "http://127.0.0.1:9/rss");

        hostSends(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null);

        // The host update starts UpdateService with the start-foreground action.
        Intent started = shadowApp.getNextStartedService();
        assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
        assertEquals(UpdateService.RSS_STARTFOREGROUND_ACTION, started.getAction());
        // The provider stores kBuildTimestamp, and it must equal this fixed value.
        assertEquals(1592503329815L, cache().getLong(WidgetProvider.kBuildTimestamp, 0));
        // The download from port 9 on loopback is expected to fail and leave a single error item
        // titled "Code 0".
        TestSupport.waitFor(() -> new VKRSSWidget(context, id).getFeeds().get(0).getFeedItems().size() == 1);
        assertEquals("Code 0", new VKRSSWidget(context, id).getFeeds().get(0).getFeedItems().get(0).getTitle());
    }

    @Test
    public void updateServiceNotifiesSendsTicksAndStops() {
        int id = TestSupport.createWidget(WidgetProviderTall.class, R.layout.videokioskrsstall_appwidget);
        ServiceController<UpdateService> controller = Robolectric.buildService(UpdateService.class,
                new Intent().setAction(UpdateService.RSS_STARTFOREGROUND_ACTION)).create();
        UpdateService service = controller.get();
        try {
            // Starting the service must put up a foreground notification on PRIMARY_NOTIF_CHANNEL.
            controller.startCommand(0, 1);
            Notification notification = shadowOf(service).getLastForegroundNotification();
            assertNotNull(notification);
            assertEquals(UpdateService.PRIMARY_NOTIF_CHANNEL, notification.getChannelId());
            assertEquals("RSS Update Widget", notification.extras.getString(Notification.EXTRA_TITLE_BIG));

            List<String> actions = new ArrayList<>();
            // Every broadcast the service sent must name WidgetProvider and carry the list of
            // widget ids, which here holds only the tall widget.
            for (Intent sent : shadowApp.getBroadcastIntents()) {
                actions.add(sent.getAction());
                assertEquals(List.of(id), sent.getIntegerArrayListExtra(UpdateService.kWidgetIDs));
                assertEquals(WidgetProvider.class.getName(), sent.getComponent().getClassName());
            }
            assertTrue(actions.contains(WidgetProvider.WIDGET_ITEMUPDATEV3_ACTION));
            assertTrue(actions.contains(WidgetProvider.WIDGET_FEEDUPDATEV3_ACTION));
        } finally {
            // Stopping in finally ends the scheduled ticks even when an assertion above fails.
            service.onStartCommand(new Intent().setAction(UpdateService.RSS_STOPFOREGROUND_ACTION), 0, 2);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        // a sticky service that the system restarts gets no intent
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 3));
        // Both futures are null after the stop and the restart with a null intent.
        assertEquals(null, service.mItemScheduledFuture);
        assertEquals(null, service.mFeedScheduledFuture);
    }

    @Test
    public void anUnlicensedWidgetGetsTheBuiltInFeedOnce() {
        int id = TestSupport.createWidget(WidgetProviderWide.class, R.layout.videokioskrsswide_appwidget);
        TestSupport.configure(id, VKRSSWidget.kind.wide, "http://127.0.0.1:9/rss");

        // The first feed update on an unlicensed widget appends a second feed with the built-in
        // V2FEEDINJECTION_URL.
        context.sendBroadcast(new Intent(WidgetProvider.WIDGET_FEEDUPDATEV3_ACTION));
        TestSupport.waitFor(() -> new VKRSSWidget(context, id).getFeeds().size() == 2);
        assertEquals(WidgetProvider.V2FEEDINJECTION_URL, new VKRSSWidget(context, id).getFeeds().get(1).getURL());

        // A second update fills that feed with four items but does not add a third feed.
        context.sendBroadcast(new Intent(WidgetProvider.WIDGET_FEEDUPDATEV3_ACTION));
        TestSupport.waitFor(() -> new VKRSSWidget(context, id).getFeeds().get(1).getFeedItems().size() == 4);
        VKRSSWidget widget = new VKRSSWidget(context, id);
        assertEquals(2, widget.getFeeds().size());
        assertEquals("Example Media", widget.getFeeds().get(1).getFeedItems().get(0).getTitle());
    }

    @Test
    public void deletingAWidgetRemovesOnlyItsKeys() {
        int gone = TestSupport.createWidget(WidgetProviderWide.class, R.layout.videokioskrsswide_appwidget);
        int kept = TestSupport.createWidget(WidgetProviderWide.class, R.layout.videokioskrsswide_appwidget);
        TestSupport.configure(gone, VKRSSWidget.kind.wide, "http://127.0.0.1:9/a");
        TestSupport.configure(kept, VKRSSWidget.kind.wide, "http://127.0.0.1:9/b");
        // Runs queued main-looper work before the delete is sent.
        TestSupport.waitFor(() -> true);

        hostSends(AppWidgetManager.ACTION_APPWIDGET_DELETED, gone);

        // No key left in the cache may contain "_" followed by the deleted id.
        for (String key : cache().getAll().keySet()) {
            assertFalse(key, key.contains("_" + gone));
        }
        // The other widget, rebuilt from storage, is still configured with its own URL.
        VKRSSWidget remaining = new VKRSSWidget(context, kept);
        assertEquals(VKRSSWidget.state.configured.ordinal(), remaining.getState());
        assertEquals("http://127.0.0.1:9/b", remaining.getFeeds().get(0).getURL());
    }

    @Test
    public void disablingTheLastWidgetStopsTheServiceAndClearsTheCaches() throws Exception {
        // Id 5 is saved without being bound to the host; it only puts keys into the cache.
        TestSupport.configure(5, VKRSSWidget.kind.wide, "http://127.0.0.1:9/a");
        File cached = new File(context.getCacheDir(), "image");
        assertTrue(cached.createNewFile());

        hostSends(AppWidgetManager.ACTION_APPWIDGET_DISABLED, null);

        Intent stop = shadowApp.getNextStartedService();
        assertEquals(UpdateService.RSS_STOPFOREGROUND_ACTION, stop.getAction());
        // The provider empties the instance cache while handling the broadcast.
        assertTrue(cache().getAll().isEmpty());
        // The cache file is removed later, so the test polls for it instead of checking at once.
        TestSupport.waitFor(() -> !cached.exists());
    }
}
