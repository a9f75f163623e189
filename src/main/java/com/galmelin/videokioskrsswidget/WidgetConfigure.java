/*
 * Runs the configuration screen for one app widget id. onCreate reads the id from the launching
 * intent, fills the static account and device fields that the pages read, and sets up a three-page
 * pager. The pages keep their fields in the RSSWIDGETFEEDS preferences. The finish button reads
 * those preferences back into a new VKRSSWidget, stores it as configured, returns RESULT_OK with
 * the id to the host and broadcasts WIDGET_CONFIGURED_ACTION to WidgetProvider.
 */
package com.galmelin.videokioskrsswidget;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

/**
 * The screen the host opens when a widget is added: licence, settings and feeds pages, and a
 * button that saves the widget's configuration under its id.
 */
public class WidgetConfigure extends AppCompatActivity {
    /**
     * These fields are static so that the pages can read them, and each onCreate overwrites all
     * four. Without an account, GOOGLE_ID holds the please_add_your_account text and GOOGLE_ID_MD5
     * is null.
     */
    public static String GOOGLE_ID = null;
    public static String GOOGLE_ID_MD5 = null;
    public static String PACKAGE_NAME = null;
    public static String ANDROID_ID = null;

    public static final int DEFAULTURLMINUTES = 5;
    public static final int DEFAULTMAXDOCUMENTITEMS = WidgetProvider.DEFAULTMAXDOCUMENTITEMS;
    public static final int DEFAULTITEMSECONDS = 30;
    public static final int DEFAULTTITLEFONTSIZE = 14;
    public static final int MINTITLEFONTSIZE = 10;
    public static final String DEFAULTFONTCOLOR = "#FFFFFF";
    public static final String DEFAULTBACKGROUNDCOLOR = "#000000";
    public static final String DEFAULTHIDETEXT = "";
    public static final String DEFAULTTITLEJUSTIFICATION = "Left";
    public static final String DEFAULTDESCRIPTIONJUSTIFICATION = "Left";
    public static final String DEFAULTIMAGE1 = "";
    public static final String DEFAULTIMAGE2 = "";

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    private static final int REQUEST_ACCOUNT = 1;
    private static final int REQUEST_PERMISSION = 2;

    /**
     * Stays INVALID_APPWIDGET_ID when the intent has no extras or no id.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that leaving the screen any way other than the finish button reports a
        // cancel, and the host then does not add the widget.
        setResult(RESULT_CANCELED);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        PACKAGE_NAME = getPackageName();
        ANDROID_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String account = findGoogleAccount(this);
        GOOGLE_ID = account != null ? account : getString(R.string.please_add_your_account);
        GOOGLE_ID_MD5 = account != null ? MD5Hash.md5(account) : null;

        setContentView(R.layout.activity_widget_configure);
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                if (0 == position) return new Page1Fragment();
                if (1 == position) return new Page2Fragment();
                return new Page3Fragment();
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
        // Keeps both other pages alive, so the fields on every page stay in the view tree while
        // the user is on any one of them.
        pager.setOffscreenPageLimit(2);

        findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishConfiguration();
            }
        });
    }

    public static String findGoogleAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
        // The first Google account found is used, and having none gives null.
        return accounts.length > 0 ? accounts[0].name : null;
    }

    public void startChooseAccountIntent() {
        Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[] {GOOGLE_ACCOUNT_TYPE},
                null, null, null, null);
        startActivityForResult(intent, REQUEST_ACCOUNT);
    }

    public void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.GET_ACCOUNTS}, REQUEST_PERMISSION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an accepted chooser result that has data is used. The chosen name and its MD5 are
        // handed to every Page1Fragment currently attached.
        if (REQUEST_ACCOUNT == requestCode && RESULT_OK == resultCode && data != null) {
            String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof Page1Fragment) {
                    ((Page1Fragment) fragment).updateAccount(name, MD5Hash.md5(name));
                }
            }
        }
    }

    /**
     * Numeric settings are stored as text, so the value is trimmed and parsed. A missing, blank or
     * non-numeric value gives the default: " 20 " gives 20, and "" gives defaultValue.
     */
    private static int getIntSetting(SharedPreferences sp, String key, int defaultValue) {
        try {
            return Integer.parseInt(sp.getString(key, "").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * True when the host lists this widget id under the given provider class, which tells which
     * kind of widget was added.
     */
    private boolean isBoundTo(Class<?> provider) {
        for (int id : AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, provider))) {
            if (id == mAppWidgetId) return true;
        }
        return false;
    }

    private void finishConfiguration() {
        // a field saves its text when it loses focus, so the one still focused saves it now
        View focused = getWindow().getCurrentFocus();
        if (focused != null) focused.clearFocus();
        SharedPreferences sp = getSharedPreferences(WidgetProvider.RSSWIDGETFEEDS, Context.MODE_PRIVATE);
        VKRSSWidget widget = new VKRSSWidget(this, mAppWidgetId);

        // Each numeric setting falls back to its own default separately, so one unusable field
        // does not reset the others.
        widget.setNextURLMinutes(getIntSetting(sp, WidgetProvider.kurlminutes, DEFAULTURLMINUTES));
        widget.setMaxDocumentItems(getIntSetting(sp, WidgetProvider.kmaxdocumentitems, DEFAULTMAXDOCUMENTITEMS));
        widget.setNextItemSeconds(getIntSetting(sp, WidgetProvider.kitemseconds, DEFAULTITEMSECONDS));
        widget.setTitleFontSize(getIntSetting(sp, WidgetProvider.ktitlefontsize, DEFAULTTITLEFONTSIZE));
        // Text settings are used exactly as stored, and only a missing key gives the default.
        widget.setFontColor(sp.getString(WidgetProvider.kFontColor, DEFAULTFONTCOLOR));
        widget.setBackgroundColor(sp.getString(WidgetProvider.kBackgroundColor, DEFAULTBACKGROUNDCOLOR));
        widget.setHideText(sp.getString(WidgetProvider.khidetext, DEFAULTHIDETEXT));
        widget.setTitleJustification(sp.getString(WidgetProvider.ktitlejustification, DEFAULTTITLEJUSTIFICATION));
        widget.setDescriptionJustification(sp.getString(WidgetProvider.kdescriptionjustification, DEFAULTDESCRIPTIONJUSTIFICATION));
        widget.setImage1(sp.getString(WidgetProvider.kImage1, DEFAULTIMAGE1));
        widget.setImage2(sp.getString(WidgetProvider.kImage2, DEFAULTIMAGE2));

        // Tall and marquee are checked by their classes. Any other id, including one bound to the
        // wide provider, is treated as wide.
        if (isBoundTo(WidgetProviderTall.class)) {
            widget.setKind(VKRSSWidget.kind.tall.ordinal());
        } else if (isBoundTo(WidgetProviderMarquee.class)) {
            widget.setKind(VKRSSWidget.kind.marquee.ordinal());
        } else {
            widget.setKind(VKRSSWidget.kind.wide.ordinal());
        }

        // none checked means every feed is included, as on the feeds page
        Set<String> selected = sp.getStringSet(WidgetProvider.kselectedfeeds, null);
        if (selected == null || selected.isEmpty()) {
            selected = sp.getStringSet(WidgetProvider.kfeeds, Collections.<String>emptySet());
        }
        ArrayList<String> urls = new ArrayList<String>(selected);
        Collections.sort(urls, String.CASE_INSENSITIVE_ORDER);
        for (int index = 0; index < urls.size(); index++) {
            widget.addFeed(new VKRSSFeed(this, widget, index, urls.get(index)));
        }

        // State and flags are set before saving, so the stored record already reads as configured
        // when the broadcast arrives.
        widget.setFirstTime(true);
        widget.setState(VKRSSWidget.state.configured.ordinal());
        widget.saveToSharedPreferences();

        Intent result = new Intent();
        // The host needs the widget id in the result to accept the configuration.
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, result);

        Intent configured = new Intent(WidgetProvider.WIDGET_CONFIGURED_ACTION);
        // Addressed to the WidgetProvider class by name, whichever subclass this widget is bound
        // to.
        configured.setClass(this, WidgetProvider.class);
        configured.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        sendBroadcast(configured);
        finish();
    }
}
