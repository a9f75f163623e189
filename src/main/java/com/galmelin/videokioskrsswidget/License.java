package com.galmelin.videokioskrsswidget;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.ValidationException;

import java.util.ArrayList;
import java.util.Calendar;

public class License {
    public static final String kLS = "kLS";            // license state
    public static final String kTS = "kTS";            // the timestamp
    public static final String kUT = "kUT";            // the License code

    // Retrieves the current license state from Shared Preferences and returns one of these:
    //  1 = a good license exists
    // -1 = no, or bad, license

    public static int GetLicenseState(Context context, String pkg, String mid, String gid5)
    {
        ArrayList<String> banned = Banned.getBanned();
        SharedPreferences.Editor editor;
        AESObfuscator obfuscator;

        if (null == (obfuscator = BTSObfuscator.getObfuscator(pkg, mid)))
            return 1;  // no obfuscator available, so treat the device as licensed

        SharedPreferences sp = context.getSharedPreferences("RSSWIDGETFEEDS", Context.MODE_PRIVATE);
        editor = sp.edit();

        Calendar now = Calendar.getInstance();

        if (banned.contains(mid) || banned.contains(gid5))
        {
            editor.clear();       // clear the license data
            editor.commit();
            return -1;
        }
        else if ( sp.contains(kLS) )
        {
            return ( sp.getInt(kLS, 1) );
        }
        else        // the values are stored in kTS & KUT
        {
            String ts = sp.getString(kTS, null);

            if (ts != null) {
                try {
                    ts = obfuscator.unobfuscate(ts, kTS);
                } catch (ValidationException ex_ok) {
                    ts = null;
                }
            }

            String ut = sp.getString(kUT, null);
            if (ut != null) {
                try {
                    ut = obfuscator.unobfuscate(ut, kUT);
                } catch (ValidationException ex_ok) {
                    ut = null;
                }
            }

            if (ut == null || ts == null || !ut.startsWith(mid) || ! ut.endsWith(ts))
                return -1;

            return 1;
        }
    }

    // Writes license data into shared preferences as a timestamp and kUT
    public static void licenseThisDevice(Context context, String pkg, String mid)
    {
        SharedPreferences sp = context.getSharedPreferences("RSSWIDGETFEEDS", Context.MODE_PRIVATE);
        AESObfuscator obfuscator = BTSObfuscator.getObfuscator (pkg, mid);

        SharedPreferences.Editor editor = sp.edit();
        Calendar now = Calendar.getInstance();

        String ts = now.getTimeInMillis() + "";
        editor.putString(kTS, obfuscator.obfuscate(ts, kTS));
        editor.putString(kUT, obfuscator.obfuscate(mid + ts, kUT));
        editor.putInt(kLS, 1);
        editor.commit();
    }


}
