/*
 * Robolectric tests of how the feed-update broadcast downloads a feed from a loopback HTTP server
 * and stores its items. setUp creates a wide widget and a fresh server for each test, and tearDown
 * closes that server, so no replies or ports carry over between tests. Each test saves a
 * configuration that points at a server path, then calls tick(). tick() sends the broadcast and
 * polls until the first feed's stored state leaves loading. Assertions then read the items from a
 * widget rebuilt from its id, so they check what was saved.
 */
package com.galmelin.videokioskrsswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedUpdateTest {
    private final Context context = TestSupport.app();
    private TestSupport.Server server;
    /**
     * Host-assigned id of this test's widget; configure, tick and the rebuilt widgets all look it
     * up by this id.
     */
    private int id;

    @Before
    public void setUp() throws Exception {
        server = new TestSupport.Server();
        id = TestSupport.createWidget(WidgetProviderWide.class, R.layout.videokioskrsswide_appwidget);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Builds an RSS 2.0 document whose items are numbered from 0. Each description is escaped
     * HTML, so "&lt;p&gt;Text 0&lt;/p&gt;" must come back as plain "Text 0".
     */
    private static String rss(int items) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>");
        for (int i = 0; i < items; i++) {
            xml.append("<item><title>Item ").append(i).append("</title><description>&lt;p&gt;Text ").append(i)
                    .append("&lt;/p&gt;</description><link>http://news.example/").append(i).append("</link>");
            // Only item 1 has an enclosure, and its URL is relative, so the first test expects
            // "img/one.png" to be resolved against the feed URL into server.url("/img/one.png").
            if (i == 1) xml.append("<enclosure url=\"img/one.png\" type=\"image/png\"/>");
            xml.append("</item>");
        }
        return xml.append("</channel></rss>").toString();
    }

    /** One FEEDUPDATEV3 tick, as UpdateService sends it, then waits for the feed to finish loading. */
    private VKRSSFeed tick() {
        // Sent with no component or widget ids, like the ticks in the lifecycle tests.
        context.sendBroadcast(new Intent(WidgetProvider.WIDGET_FEEDUPDATEV3_ACTION));
        // Builds a new VKRSSFeed from storage on every poll, because the receiver's own objects
        // are not shared with the test. The loop ends on idle and on error alike.
        TestSupport.waitFor(() -> new VKRSSFeed(context, new VKRSSWidget(context, id), 0).getState()
                != VKRSSFeed.state.loading.ordinal());
        // Returns feed 0 of a widget reloaded after the wait, so its item list is what was stored.
        return new VKRSSWidget(context, id).getFeeds().get(0);
    }

    /**
     * Collects titles in stored order, so one List.of comparison checks both content and order.
     */
    private static List<String> titles(VKRSSFeed feed) {
        List<String> titles = new ArrayList<>();
        for (VKRSSFeedItem item : feed.getFeedItems()) titles.add(item.getTitle());
        return titles;
    }

    @Test
    public void rssItemsAreCachedInOrderWithTheirImage() {
        server.reply("/rss", 200, rss(3));
        TestSupport.configure(id, VKRSSWidget.kind.wide, server.url("/rss"));

        VKRSSFeed feed = tick();
        assertEquals(List.of("Item 0", "Item 1", "Item 2"), titles(feed));
        assertEquals("Text 0", feed.getFeedItems().get(0).getDescription());
        assertEquals("http://news.example/0", feed.getFeedItems().get(0).getLink());
        // Item 0 has no enclosure, so its image URL stays null rather than empty.
        assertNull(feed.getFeedItems().get(0).getImgURL());
        assertEquals(server.url("/img/one.png"), feed.getFeedItems().get(1).getImgURL());
        assertEquals(VKRSSFeed.state.idle.ordinal(), feed.getState());
    }

    @Test
    public void atomEntriesAreParsed() {
        // The first entry has a summary, a link href, an updated time and a media:thumbnail. The
        // second entry has only HTML content, which must end up as the tag-free description
        // "Long".
        server.reply("/atom", 200, "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\""
                + " xmlns:media=\"http://search.yahoo.com/mrss/\"><title>Feed</title>"
                + "<entry><title>First</title><summary>Short</summary><link href=\"http://news.example/a\"/>"
                + "<updated>2026-01-01T00:00:00Z</updated><media:thumbnail url=\"http://img.example/a.png\"/></entry>"
                + "<entry><title>Second</title><content type=\"html\">&lt;b&gt;Long&lt;/b&gt;</content></entry></feed>");
        TestSupport.configure(id, VKRSSWidget.kind.wide, server.url("/atom"));

        VKRSSFeed feed = tick();
        assertEquals(List.of("First", "Second"), titles(feed));
        VKRSSFeedItem first = feed.getFeedItems().get(0);
        assertEquals("Short", first.getDescription());
        assertEquals("http://news.example/a", first.getLink());
        // The date is kept as the raw text of the updated element, with no reformatting.
        assertEquals("2026-01-01T00:00:00Z", first.getDate());
        assertEquals("http://img.example/a.png", first.getImgURL());
        assertEquals("Long", feed.getFeedItems().get(1).getDescription());
    }

    @Test
    public void failedDownloadKeepsCachedItemsElseShowsAnErrorItem() {
        server.reply("/rss", 404, "gone");
        VKRSSWidget widget = TestSupport.configure(id, VKRSSWidget.kind.wide, server.url("/rss"));
        // With zero minutes between reloads, the second and third ticks each download again
        // instead of keeping the previous result.
        widget.setNextURLMinutes(0);
        widget.saveToSharedPreferences();

        VKRSSFeed feed = tick();
        // With nothing cached, a 404 leaves exactly one error item, titled "Code" followed by the
        // status, and the feed state becomes error.
        assertEquals(List.of("Code 404"), titles(feed));
        assertTrue(feed.getFeedItems().get(0).getIsErrorItem());
        assertEquals(VKRSSFeed.state.error.ordinal(), feed.getState());

        server.reply("/rss", 200, rss(2));
        assertEquals(List.of("Item 0", "Item 1"), titles(tick()));

        // Once two items are cached, a 500 keeps them and leaves the state idle, not error.
        server.reply("/rss", 500, "down");
        feed = tick();
        assertEquals(List.of("Item 0", "Item 1"), titles(feed));
        assertEquals(VKRSSFeed.state.idle.ordinal(), feed.getState());
    }

    @Test
    public void newItemsKeepToTheLimitAndLeaveNoStaleItems() {
        server.reply("/rss", 200, rss(10));
        VKRSSWidget widget = TestSupport.configure(id, VKRSSWidget.kind.wide, server.url("/rss"));
        // Only 3 of the 10 items served are kept, taken from the start of the document.
        widget.setMaxDocumentItems(3);
        widget.setNextURLMinutes(0);
        widget.saveToSharedPreferences();

        assertEquals(List.of("Item 0", "Item 1", "Item 2"), titles(tick()));

        // A later download with a single item must replace the stored list, so the old Item 1 and
        // Item 2 disappear.
        server.reply("/rss", 200, rss(1));
        assertEquals(List.of("Item 0"), titles(tick()));
    }

    @Test
    public void anItemPastTheTenthKeepsApartFromAnotherWidgetsItem() {
        // A second widget, with id id*10 and two feeds at unreachable loopback addresses.
        VKRSSWidget other = TestSupport.configure(id * 10, VKRSSWidget.kind.wide, "http://127.0.0.1:9/a", "http://127.0.0.1:9/b");
        // The constructor alone is expected to store this item, because the test reads it back
        // later from a rebuilt widget.
        new VKRSSFeedItem(context, other.getFeeds().get(1), 0, "Other", "", "", "", null, false);
        server.reply("/rss", 200, rss(11));
        TestSupport.configure(id, VKRSSWidget.kind.wide, server.url("/rss"));

        // With 11 items, index 10 exists. Both assertions must hold together: item 10 of this
        // widget's feed 0 and item 0 of the other widget's feed 1 must not overwrite each other in
        // storage.
        assertEquals("Item 10", tick().getFeedItems().get(10).getTitle());
        assertEquals("Other", new VKRSSWidget(context, id * 10).getFeeds().get(1).getFeedItems().get(0).getTitle());
    }

    @Test
    public void aFeedSavedAsLoadingIsStillLoadingWhenRebuilt() {
        VKRSSWidget widget = TestSupport.configure(id, VKRSSWidget.kind.wide, "http://127.0.0.1:9/rss");
        // Marks the stored feed as loading, as if a download were still in progress.
        widget.getFeeds().get(0).setState(VKRSSFeed.state.loading.ordinal());

        // A feed rebuilt from storage keeps the loading state and does not report that it is time
        // to reload.
        VKRSSFeed rebuilt = new VKRSSFeed(context, new VKRSSWidget(context, id), 0);
        assertEquals(VKRSSFeed.state.loading.ordinal(), rebuilt.getState());
        assertEquals(false, rebuilt.isTimeToReloadFeed());
    }
}
