/*
 * Tests of License.GetLicenseState, the activate button of WidgetConfigure, and AsyncHttpPost.
 * Every licence check here expects -1: with empty preferences, with values encoded for another
 * device id, with plain unencoded strings, and after an activation round trip. The activation test
 * opens the configure activity with one Google account and waits until the button is enabled again
 * after its post completes. The last test posts form parameters to a loopback server and checks
 * both the callback arguments and the body that arrived.
 */
package com.galmelin.videokioskrsswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.google.android.vending.licensing.AESObfuscator;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    private final Context context = TestSupport.app();
    private final String pkg = context.getPackageName();

    @Test
    public void freshDeviceIsUnlicensed() {
        // With no licence keys stored in RSSWIDGETFEEDS, the state is -1.
        assertEquals(-1, License.GetLicenseState(context, pkg, "device-1", null));
    }

    @Test
    public void licenceDataNotMadeForThisDeviceIsRefused() {
        // The encoder is keyed with "device-2", while the check below uses "device-1".
        AESObfuscator other = BTSObfuscator.getObfuscator(pkg, "device-2");
        // Stores kTS, and kUT as the device id followed by the kTS value. The values are encoded
        // with the device-2 key, so they must not be accepted for device-1.
        context.getSharedPreferences("RSSWIDGETFEEDS", Context.MODE_PRIVATE).edit()
                .putString(License.kTS, other.obfuscate("123", License.kTS))
                .putString(License.kUT, other.obfuscate("device-1123", License.kUT))
                .commit();
        assertEquals(-1, License.GetLicenseState(context, pkg, "device-1", null));

        // The same pair of values stored unencoded must be refused as well.
        context.getSharedPreferences("RSSWIDGETFEEDS", Context.MODE_PRIVATE).edit()
                .putString(License.kTS, "not obfuscated").putString(License.kUT, "device-1not obfuscated").commit();
        assertEquals(-1, License.GetLicenseState(context, pkg, "device-1", null));
    }

    @Test
    public void activateWithAnAccountPostsAndComesBackUnlicensed() {
        // The permission lets the activity read the account added on the next line.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(context)).addAccount(new Account("someone@example.com", "com.google"));
        int id = TestSupport.createWidget(WidgetProviderWide.class, R.layout.videokioskrsswide_appwidget);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetConfigure activity = Robolectric.buildActivity(WidgetConfigure.class, intent).setup().get();
        // The static GOOGLE_ID is filled from the only account on the device.
        assertEquals("someone@example.com", WidgetConfigure.GOOGLE_ID);

        Button activate = activity.findViewById(R.id.activate);
        assertTrue(activate.isEnabled());
        // The click disables the button while the request runs.
        activate.performClick();
        assertFalse(activate.isEnabled());

        // Waits for the button to be enabled again, which marks the end of the request.
        TestSupport.waitFor(activate::isEnabled);
        // The licence state read with the activity's own static ids is still -1 after the request.
        assertEquals(-1, License.GetLicenseState(context, WidgetConfigure.PACKAGE_NAME,
                WidgetConfigure.ANDROID_ID, WidgetConfigure.GOOGLE_ID_MD5));
    }

    @Test
    public void asyncHttpPostSendsTheParamsAndHandsBackTheReply() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            server.reply("/widget.php", 200, "refused");
            HashMap<String, String> params = new HashMap<>();
            params.put("wid", "RSS");
            params.put("rc", "5");
            params.put(Page1Fragment.kVersion, "2.1.0.200618");
            params.put("mid", "device 1");
            Object[] got = new Object[3];
            // The callback receives request code, HTTP status and body. It stores them in an array
            // because a lambda cannot assign local variables.
            new AsyncHttpPost(5, params, (requestCode, responseCode, body) -> {
                got[0] = requestCode;
                got[1] = responseCode;
                got[2] = body;
            }).execute(server.url("/widget.php"));

            // Runs the main looper until the callback has fired.
            TestSupport.waitFor(() -> got[0] != null);
            assertEquals(5, got[0]);
            assertEquals(200, got[1]);
            assertEquals("refused", got[2]);
            String sent = server.bodies.get("/widget.php");
            // "mid=device+1" shows that the body is form-encoded, with the space sent as a plus
            // sign.
            for (String pair : new String[] {"wid=RSS", "rc=5", "kVersion=2.1.0.200618", "mid=device+1"}) {
                assertTrue(sent, sent.contains(pair));
            }
        }
    }
}
