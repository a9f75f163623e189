/*
 * Drives WidgetConfigure and FileChooserActivity under Robolectric. The tests check what ends up
 * in the RSSWIDGETFEEDS preferences and in the saved widget. Each test binds a fresh widget to one
 * provider class, opens the configure screen for its id and works the pages through their views.
 * Results are read back through preferences, shadows and a reloaded VKRSSWidget. The helpers type
 * text as a user would, so that focus-based saving takes effect.
 */
package com.galmelin.videokioskrsswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ConfigureTest {
    private final Context context = TestSupport.app();

    /**
     * setup takes the activity through create, start and resume, so the screen is running before
     * the test touches it.
     */
    private WidgetConfigure open(int id) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        return Robolectric.buildActivity(WidgetConfigure.class, intent).setup().get();
    }

    private SharedPreferences settings() {
        return context.getSharedPreferences(WidgetProvider.RSSWIDGETFEEDS, Context.MODE_PRIVATE);
    }

    /**
     * The field is focused before typing because WidgetConfigure saves a field when it loses
     * focus, and it clears the current focus on finish.
     */
    private static void type(Activity activity, int field, String text) {
        EditText editText = activity.findViewById(field);
        editText.requestFocus();
        editText.setText(text);
    }

    /**
     * Adding goes through the page's add button, so the URL is stored the way the page itself
     * stores it.
     */
    private static void addFeed(Activity activity, String url) {
        ((EditText) activity.findViewById(R.id.newfeedurltext)).setText(url);
        activity.findViewById(R.id.addfeed).performClick();
    }

    @Test
    public void finishSavesTheWidgetAndAnnouncesIt() {
        // The widget is bound to the marquee provider, so finishing must store the marquee kind.
        int id = TestSupport.createWidget(WidgetProviderMarquee.class, R.layout.videokioskrssmarquee_appwidget);
        WidgetConfigure activity = open(id);

        addFeed(activity, "http://127.0.0.1:9/a");
        addFeed(activity, "http://127.0.0.1:9/b");
        ListView list = activity.findViewById(R.id.list);
        // Checking only the second row, b, makes the selection just that feed, so one feed is
        // saved.
        list.performItemClick(list.getChildAt(1), 1, 1);

        // A blank value is not a number, so it falls back to DEFAULTITEMSECONDS.
        type(activity, R.id.nextitemseconds, "");
        type(activity, R.id.titlefontsize, "20");

        activity.findViewById(R.id.finish).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(id, shadow.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(activity.isFinishing());

        VKRSSWidget widget = new VKRSSWidget(context, id);
        assertEquals(VKRSSWidget.state.configured.ordinal(), widget.getState());
        assertEquals(VKRSSWidget.kind.marquee.ordinal(), widget.getKind());
        assertEquals(1, widget.getFeeds().size());
        assertEquals("http://127.0.0.1:9/b", widget.getFeeds().get(0).getURL());
        assertEquals(20, widget.getTitleFontSize());
        assertEquals(WidgetConfigure.DEFAULTITEMSECONDS, widget.getNextItemSeconds());

        Intent configured = null;
        // The last configured broadcast sent from the application is the one checked.
        for (Intent sent : shadowOf(TestSupport.app()).getBroadcastIntents()) {
            if (WidgetProvider.WIDGET_CONFIGURED_ACTION.equals(sent.getAction())) configured = sent;
        }
        assertNotNull(configured);
        assertEquals(id, configured.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void withoutAnAccountActivateAsksPermissionThenOpensTheChooser() {
        WidgetConfigure activity = open(TestSupport.createWidget(WidgetProviderWide.class, R.layout.videokioskrsswide_appwidget));
        // The test environment has no Google account, so the placeholder text is shown.
        assertEquals(activity.getString(R.string.please_add_your_account), WidgetConfigure.GOOGLE_ID);
        Button activate = activity.findViewById(R.id.activate);

        // Without GET_ACCOUNTS, the first press only asks for the permission.
        activate.performClick();
        assertEquals(Manifest.permission.GET_ACCOUNTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // Once the permission is granted, the same button starts the account chooser for a result.
        activate.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNotNull(chooser);

        // Returning the chooser's result reaches onActivityResult, which passes the name on to the
        // first page.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "chosen@example.com"));
        assertEquals("chosen@example.com", ((TextView) activity.findViewById(R.id.googleid)).getText().toString());
        assertEquals(MD5Hash.md5("chosen@example.com"), WidgetConfigure.GOOGLE_ID_MD5);
    }

    @Test
    public void justificationPopupSavesTheChosenItem() {
        WidgetConfigure activity = open(TestSupport.createWidget(WidgetProviderWide.class, R.layout.videokioskrsswide_appwidget));
        Button justify = activity.findViewById(R.id.justifytitle);
        assertEquals("Left", justify.getText().toString());

        justify.performClick();
        PopupWindow popup = shadowOf(TestSupport.app()).getLatestPopupWindow();
        ListView items = findList(popup.getContentView());
        // Row 2 of the popup list is Right, and picking it updates both the button text and the
        // stored title justification.
        items.performItemClick(null, 2, 2);

        assertEquals("Right", justify.getText().toString());
        assertEquals("Right", settings().getString(WidgetProvider.ktitlejustification, null));
    }

    /**
     * Depth-first search for the first ListView under the popup's content, because the popup's
     * layout nests the list.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void feedsCanBeEditedAndRemovedOnTheFeedsPage() {
        WidgetConfigure activity = open(TestSupport.createWidget(WidgetProviderWide.class, R.layout.videokioskrsswide_appwidget));
        // The extra line is filled in after a is added, so it goes with b. A long press on row 1
        // then loads b's URL and extra line back into the editing fields.
        addFeed(activity, "http://a.example/1");
        ((EditText) activity.findViewById(R.id.feedextraline)).setText("extra");
        addFeed(activity, "http://b.example/2");
        ListView list = activity.findViewById(R.id.list);

        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        assertEquals("http://b.example/2", ((EditText) activity.findViewById(R.id.newfeedurltext)).getText().toString());
        assertEquals("extra", ((EditText) activity.findViewById(R.id.feedextraline)).getText().toString());
        ((EditText) activity.findViewById(R.id.newfeedurltext)).setText("http://c.example/3");
        // Updating replaces the edited feed's URL in the stored set.
        activity.findViewById(R.id.updatefeed).performClick();
        assertTrue(settings().getStringSet(WidgetProvider.kfeeds, null).contains("http://c.example/3"));

        // Long-pressing row 0 marks a for deletion, leaving only the edited feed.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        activity.findViewById(R.id.deleteselected).performClick();
        assertEquals(1, settings().getStringSet(WidgetProvider.kfeeds, null).size());
        assertTrue(settings().getStringSet(WidgetProvider.kfeeds, null).contains("http://c.example/3"));
    }

    @Test
    public void checksFollowTheirFeedsThroughRemoveAndEditAndNoCheckSelectsAll() {
        WidgetConfigure activity = open(TestSupport.createWidget(WidgetProviderWide.class, R.layout.videokioskrsswide_appwidget));
        for (String name : new String[] {"a", "b", "c", "d"}) addFeed(activity, "http://" + name);
        ListView list = activity.findViewById(R.id.list);
        // Rows 0, 2 and 3 check a, c and d.
        for (int row : new int[] {0, 2, 3}) list.performItemClick(null, row, row);

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // After a is deleted, the checks move up with their feeds, so b, c and d show as
        // unchecked, checked and checked.
        activity.findViewById(R.id.deleteselected).performClick();
        assertEquals(List.of(false, true, true), List.of(list.isItemChecked(0), list.isItemChecked(1), list.isItemChecked(2)));
        assertEquals(Set.of("http://c", "http://d"), settings().getStringSet(WidgetProvider.kselectedfeeds, null));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ((EditText) activity.findViewById(R.id.newfeedurltext)).setText("http://e");
        // Editing c to e keeps its check, so the selection swaps c for e.
        activity.findViewById(R.id.updatefeed).performClick();
        assertEquals(Set.of("http://e", "http://d"), settings().getStringSet(WidgetProvider.kselectedfeeds, null));

        // Rows 1 and 2 hold the two checked feeds. Unchecking both leaves none checked, and the
        // stored selection then becomes every feed.
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 2, 2);
        assertEquals(Set.of("http://b", "http://e", "http://d"), settings().getStringSet(WidgetProvider.kselectedfeeds, null));
        // With every feed selected, a newly added feed joins the selection.
        addFeed(activity, "http://f");
        assertEquals(Set.of("http://b", "http://e", "http://d", "http://f"), settings().getStringSet(WidgetProvider.kselectedfeeds, null));
    }

    @Test
    public void backgroundImageIsChosenInTheFileChooserOrRemoved() throws Exception {
        // A real file under external storage, for the chooser to list.
        File folder = new File(Environment.getExternalStorageDirectory(), "pictures");
        folder.mkdirs();
        File image = new File(folder, "background.png");
        image.createNewFile();

        WidgetConfigure activity = open(TestSupport.createWidget(WidgetProviderWide.class, R.layout.videokioskrsswide_appwidget));
        activity.findViewById(R.id.kImage1).performClick();
        // The image button opens FileChooserActivity for a result, naming kImage1 as the key to
        // fill.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FileChooserActivity.class.getName(), request.getComponent().getClassName());
        assertEquals("kImage1", request.getStringExtra("kSettingsKey"));

        // The chooser is started from the very intent the configure screen sent, so it gets the
        // same extras.
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, request).setup().get();
        // Folder rows carry a trailing slash in their text.
        click(chooser, "pictures/");
        click(chooser, "background.png");
        assertEquals(1, shadowOf(chooser).getResultCode());
        Intent chosen = shadowOf(chooser).getResultIntent();
        assertEquals(image.getAbsolutePath(), chosen.getStringExtra("kSelectedFile"));
        // Result code 1 with the path makes the configure screen store the path under the key.
        shadowOf(activity).receiveResult(request, 1, chosen);
        assertEquals(image.getAbsolutePath(), settings().getString("kImage1", null));

        activity.findViewById(R.id.kImage1).performClick();
        request = shadowOf(activity).getNextStartedActivityForResult().intent;
        chooser = Robolectric.buildActivity(FileChooserActivity.class, request).setup().get();
        // Remove returns code 2, after which the key is gone from preferences.
        chooser.findViewById(R.id.remove).performClick();
        assertEquals(2, shadowOf(chooser).getResultCode());
        shadowOf(activity).receiveResult(request, 2, shadowOf(chooser).getResultIntent());
        assertNull(settings().getString("kImage1", null));
    }

    /**
     * Clicks the row whose text equals name, and fails the test if no row has it.
     */
    private static void click(FileChooserActivity chooser, String name) {
        ListView files = chooser.findViewById(R.id.files);
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (name.equals(files.getAdapter().getItem(i))) {
                files.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no entry " + name);
    }
}
