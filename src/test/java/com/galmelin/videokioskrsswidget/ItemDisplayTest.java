/*
 * Tests of how the item-update broadcast draws each widget's current item into its RemoteViews,
 * read back through Robolectric's ShadowAppWidgetManager. widgetWithItems saves a configured
 * widget whose first feed is filled directly with items, so no feed download is involved. tick
 * resets the widget to its bare layout, sends the broadcast, and polls until the splash view is
 * gone, which marks the provider's redraw. Assertions then check the visibility, text and colour
 * of views in the view the host built.
 */
package com.galmelin.videokioskrsswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class ItemDisplayTest {
    private final Context context = TestSupport.app();
    /**
     * Shadow of the widget manager, used both to force fresh views on each update and to fetch the
     * inflated view for a widget id.
     */
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));

    /**
     * Each row is {title, description, image URL}. Link and date are left empty and every item is
     * a normal (non-error) item.
     */
    private VKRSSWidget widgetWithItems(int id, VKRSSWidget.kind kind, String[][] items) {
        VKRSSWidget widget = TestSupport.configure(id, kind, "http://127.0.0.1:9/rss");
        VKRSSFeed feed = widget.getFeeds().get(0);
        for (int i = 0; i < items.length; i++) {
            // Each item gets index i, so display order follows the array order.
            feed.addFeedItem(new VKRSSFeedItem(context, feed, i, items[i][0], items[i][1], "", "", items[i][2], false));
        }
        return widget;
    }

    private View view(int id, int viewId) {
        return host.getViewFor(id).findViewById(viewId);
    }

    private String text(int id, int viewId) {
        return ((TextView) view(id, viewId)).getText().toString();
    }

    /** One ITEMUPDATEV3 tick, as UpdateService sends it, then waits until the widget is drawn again. */
    private void tick(int id, int layout) {
        // Each update then builds new views instead of applying changes onto the previous ones, so
        // a view left visible by an earlier draw cannot stand in for a missing update.
        host.setAlwaysRecreateViewsDuringUpdate(true);
        // Puts the bare layout back first so the splash view must be hidden again by the provider.
        // Without this reset, the wait below would pass at once on every tick after the first.
        AppWidgetManager.getInstance(context).updateAppWidget(id, new RemoteViews(context.getPackageName(), layout));
        context.sendBroadcast(new Intent(WidgetProvider.WIDGET_ITEMUPDATEV3_ACTION));
        TestSupport.waitFor(() -> view(id, R.id.splash).getVisibility() == View.GONE);
    }

    @Test
    public void theCurrentItemIsShownAndAdvancesAfterItsInterval() {
        int id = TestSupport.createWidget(WidgetProviderWide.class, R.layout.videokioskrsswide_appwidget);
        VKRSSWidget widget = widgetWithItems(id, VKRSSWidget.kind.wide,
                new String[][] {{"One", "First text", null}, {"Two", "Second text", null}, {"Three", "Third text", null}});
        // Center justification shows titleC and hides titleL, which the next two assertions check.
        widget.setTitleJustification("Center");
        // "#FF0000" must be parsed into Color.RED, the opaque ARGB value 0xFFFF0000.
        widget.setFontColor("#FF0000");
        widget.saveToSharedPreferences();

        tick(id, R.layout.videokioskrsswide_appwidget);
        assertEquals(View.VISIBLE, view(id, R.id.titleC).getVisibility());
        assertEquals(View.GONE, view(id, R.id.titleL).getVisibility());
        assertEquals("One", text(id, R.id.titleC));
        assertEquals("First text", text(id, R.id.descriptionL));
        assertEquals(Color.RED, ((TextView) view(id, R.id.titleC)).getCurrentTextColor());
        // None of the items has an image URL, so the image wrapper is hidden.
        assertEquals(View.GONE, view(id, R.id.imagewrapper).getVisibility());

        // The second tick moves on to the next item.
        tick(id, R.layout.videokioskrsswide_appwidget);
        assertEquals("Two", text(id, R.id.titleC));
        // the item interval (30 s) has not passed, so the same item stays
        tick(id, R.layout.videokioskrsswide_appwidget);
        assertEquals("Two", text(id, R.id.titleC));
    }

    @Test
    public void marqueeJoinsTitleAndDescriptionAndHideTextHidesATitle() {
        int marquee = TestSupport.createWidget(WidgetProviderMarquee.class, R.layout.videokioskrssmarquee_appwidget);
        widgetWithItems(marquee, VKRSSWidget.kind.marquee, new String[][] {{"News", "Rain", null}});
        int wide = TestSupport.createWidget(WidgetProviderWide.class, R.layout.videokioskrsswide_appwidget);
        VKRSSWidget hiding = widgetWithItems(wide, VKRSSWidget.kind.wide, new String[][] {{"Advert", "Kept", null}});
        // The lowercase pattern "advert" still hides the title "Advert", while the description
        // "Kept" stays visible.
        hiding.setHideText("advert");
        hiding.saveToSharedPreferences();

        tick(marquee, R.layout.videokioskrssmarquee_appwidget);
        // The marquee layout joins title and description as "title: description", so "News" and
        // "Rain" give "News: Rain".
        assertEquals("News: Rain", text(marquee, R.id.marquee));

        tick(wide, R.layout.videokioskrsswide_appwidget);
        assertEquals(View.GONE, view(wide, R.id.titleL).getVisibility());
        assertEquals("Kept", text(wide, R.id.descriptionL));
    }

    @Test
    public void aLargeBackgroundImageIsScaledDown() throws Exception {
        File photo = new File(context.getFilesDir(), "photo.png");
        // Writes a 4000 by 3000 blank PNG into the app's files directory to use as the background.
        ImageIO.write(new BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB), "png", photo);
        int id = TestSupport.createWidget(WidgetProviderWide.class, R.layout.videokioskrsswide_appwidget);
        VKRSSWidget widget = widgetWithItems(id, VKRSSWidget.kind.wide, new String[][] {{"One", "Text", null}});
        widget.setImage1(photo.getPath());
        widget.saveToSharedPreferences();

        tick(id, R.layout.videokioskrsswide_appwidget);
        Bitmap background = ((BitmapDrawable) ((ImageView) view(id, R.id.wid_iv)).getDrawable()).getBitmap();
        // The drawn bitmap is 1000 pixels wide, a quarter of the source width, and its byte count
        // fits within SetImageTask.MAXIMAGESIZE.
        assertEquals(1000, background.getWidth());
        assertTrue(background.getByteCount() <= SetImageTask.MAXIMAGESIZE);
    }

    @Test
    public void anItemImageIsDownloadedOnceThenReadFromTheCache() throws Exception {
        byte[] png;
        // Reads a bundled PNG so the server can serve real image bytes, since Server.reply accepts
        // a byte[] body.
        try (InputStream in = context.getAssets().open("btslogo.png")) {
            png = in.readAllBytes();
        }
        try (TestSupport.Server server = new TestSupport.Server()) {
            server.reply("/a.png", 200, png);
            String url = server.url("/a.png");
            int id = TestSupport.createWidget(WidgetProviderWide.class, R.layout.videokioskrsswide_appwidget);
            widgetWithItems(id, VKRSSWidget.kind.wide, new String[][] {{"Pictured", "With image", url}});

            tick(id, R.layout.videokioskrsswide_appwidget);
            assertEquals(View.VISIBLE, view(id, R.id.imagewrapper).getVisibility());
            // The downloaded image is cached in the cache directory under the MD5 of its URL.
            assertTrue(new File(context.getCacheDir(), MD5Hash.md5(url)).isFile());

            tick(id, R.layout.videokioskrsswide_appwidget);
            assertEquals(View.VISIBLE, view(id, R.id.imagewrapper).getVisibility());
            // One request across two ticks shows that the second draw read the image from the
            // cache file.
            assertEquals(1, server.hits("/a.png"));
        }
    }

    @Test
    public void builtInItemImagesComeFromTheAssets() {
        int id = TestSupport.createWidget(WidgetProviderWide.class, R.layout.videokioskrsswide_appwidget);
        // "error.png" is a bare name, not a URL. The image wrapper is still expected to show, with
        // no server involved.
        widgetWithItems(id, VKRSSWidget.kind.wide, new String[][] {{"Error", "Failed", "error.png"}});

        tick(id, R.layout.videokioskrsswide_appwidget);
        assertEquals(View.VISIBLE, view(id, R.id.imagewrapper).getVisibility());
    }
}
