/*
 * Fills a feed's item list from a parsed RSS or Atom document. parseDocument first drops the
 * feed's old items from preferences and from memory. It then reads the document's item elements,
 * or its entry elements when there are no items, in any namespace and up to the widget's
 * getMaxDocumentItems. For each one it picks title, text, link, date and an image URL by a fixed
 * order of fallbacks, and adds a new VKRSSFeedItem at the same index.
 */
package com.galmelin.videokioskrsswidget;

import android.content.Context;
import android.text.Html;

import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Turns the RSS items or Atom entries of a document into the cached items of a feed.
 */
public class FeedParser {

    public static void parseDocument(Context context, Document document, VKRSSFeed vkrssFeed, int appWidgetId, int feedIndex, String fetchedURL) {
        // the new items replace the old ones, so none is left behind a shorter document
        for (VKRSSFeedItem oldItem : vkrssFeed.getFeedItems()) {
            oldItem.removeFromSharedPreferences();
        }
        vkrssFeed.getFeedItems().clear();

        NodeList entries = document.getElementsByTagNameNS("*", "item");
        if (0 == entries.getLength()) {
            entries = document.getElementsByTagNameNS("*", "entry");
        }

        // With 40 entries and a maximum of 10, only the first 10 in document order are read.
        int maxItems = Math.min(entries.getLength(), vkrssFeed.getVKRSSWidget().getMaxDocumentItems());
        for (int index = 0; index < maxItems; index++) {
            Element entry = (Element) entries.item(index);

            // The text falls back from description to summary to content, and the first non-empty
            // one wins before it is stripped of markup.
            String title = plainText(childText(entry, "title"));
            String description = childText(entry, "description");
            if (description.length() == 0) description = childText(entry, "summary");
            if (description.length() == 0) description = childText(entry, "content");
            description = plainText(description);

            String link = "";
            Element linkElement = child(entry, "link");
            if (linkElement != null) {
                // Atom links carry the address in href, and RSS links carry it in their text.
                link = linkElement.hasAttribute("href") ? linkElement.getAttribute("href") : linkElement.getTextContent().trim();
            }

            String date = childText(entry, "pubDate");
            if (date.length() == 0) date = childText(entry, "updated");
            if (date.length() == 0) date = childText(entry, "published");

            String imgURL = null;
            // The first non-empty url attribute wins, looking at enclosure, then content, then
            // thumbnail. These are searched among all descendants of the entry, not only its
            // children.
            for (String tag : new String[] {"enclosure", "content", "thumbnail"}) {
                NodeList candidates = entry.getElementsByTagNameNS("*", tag);
                for (int i = 0; imgURL == null && i < candidates.getLength(); i++) {
                    String url = ((Element) candidates.item(i)).getAttribute("url");
                    if (url.length() > 0) {
                        imgURL = absolute(fetchedURL, url);
                    }
                }
            }

            vkrssFeed.addFeedItem(new VKRSSFeedItem(context, vkrssFeed, index, title, description, link, date, imgURL, false));
        }
    }

    /**
     * Only direct children are examined, so a title nested in another element of the entry is not
     * taken for the entry's own title.
     */
    private static Element child(Element parent, String localName) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && localName.equals(node.getLocalName())) {
                return (Element) node;
            }
        }
        return null;
    }

    private static String childText(Element parent, String localName) {
        Element element = child(parent, localName);
        return element == null ? "" : element.getTextContent().trim();
    }

    private static String plainText(String markup) {
        // Html.fromHtml leaves U+FFFC where an img tag stood, so those characters are removed.
        return Html.fromHtml(markup).toString().replace("\uFFFC", "").trim();
    }

    private static String absolute(String base, String url) {
        try {
            return new URL(new URL(base), url).toString();
        } catch (Exception e) {
            return url;
        }
    }
}
