/*
 * Shows the account and an activate button on the widget configuration screen, and activates a
 * device license through a registration server. A click checks the accounts permission, asks for
 * an account when none usable is set, and otherwise posts an activation request with the device
 * and account identifiers held in WidgetConfigure's static fields. The reply comes back through
 * onAsyncHttpPostTaskCompleted, which accepts a single-field body only if it matches an MD5
 * computed locally from those identifiers, then stores the license via License and switches the
 * view to its active state. updateAccount writes a newly chosen account back into those shared
 * static fields.
 */
package com.galmelin.videokioskrsswidget;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.HashMap;

public class Page1Fragment extends Fragment implements OnAsyncHttpPostTaskCompleted
{
    private static final int HTTP_POST_ACTIVATE = 5;
    private static final String WID = "RSS";
    public static final String kVersion = "kVersion";

    private Button mActivateButton;
    private TextView mAccountTV;
    private TextView mYahooMessageTV;

    private WidgetConfigure mConfigureActivity;
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;


    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The host must be a WidgetConfigure, and mSharedPreferences is only set when an activity
        // is attached at this point.
        mConfigureActivity = (WidgetConfigure) getActivity();
        if (mConfigureActivity != null)
            mSharedPreferences = mConfigureActivity.getSharedPreferences("RSSWIDGETFEEDS", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView =
                inflater.inflate(R.layout.fragment_page1, container, false);

        mActivateButton = rootView.findViewById(R.id.activate);
        mActivateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View view)
            {
                // Activation needs GET_ACCOUNTS; without it this click only asks the activity to
                // request the permission.
                if (PackageManager.PERMISSION_GRANTED ==
                        ContextCompat.checkSelfPermission(mConfigureActivity, Manifest.permission.GET_ACCOUNTS))
                {
                    // An id that is null, empty or equal to the placeholder string counts as no
                    // account, so the account chooser is launched instead of activating.
                    if (WidgetConfigure.GOOGLE_ID == null || (WidgetConfigure.GOOGLE_ID != null && WidgetConfigure.GOOGLE_ID.length() < 1)
                            || WidgetConfigure.GOOGLE_ID.equalsIgnoreCase(getString(R.string.please_add_your_account)))
                        mConfigureActivity.startChooseAccountIntent();
                    else
                        HandleActivate(view);
                }
                else
                {
                    mConfigureActivity.requestPermission();           // ask for permission
                }
            }
        });

        mAccountTV = rootView.findViewById(R.id.googleid);
        mYahooMessageTV = rootView.findViewById(R.id.yahoomessage);

        // The button is only enabled here when an account id already exists.
        if (WidgetConfigure.GOOGLE_ID != null)
        {
            mAccountTV.setText(WidgetConfigure.GOOGLE_ID);
            mActivateButton.setEnabled (true);
        }

        // A stored good license (state 1) puts the view straight into its active state each time
        // it is created.
        if (1 == License.GetLicenseState(mConfigureActivity.getApplicationContext(),
                WidgetConfigure.PACKAGE_NAME, WidgetConfigure.ANDROID_ID, WidgetConfigure.GOOGLE_ID_MD5))
        {
            // license is good
            licenseIsActive ();
        }
        return rootView;
    }

    public void HandleActivate (View view)
    {
        // Disabled so the request cannot be sent twice while it runs; the callback re-enables it
        // if activation fails.
        view.setEnabled (false);

        // ask the server for a license
        postToRegistrationServer(HTTP_POST_ACTIVATE, new HashMap<String, String>());
    }


    // make a request to activate this device
    void postToRegistrationServer (int rc, HashMap<String, String> params)
    {
        // Every request carries the widget id, the request code and a version string, while mid,
        // gid and gid5 are added only when known.
        params.put ("wid", WID);
        params.put ("rc", rc + "");
        params.put (kVersion, "2.1.0.200618");

        if (WidgetConfigure.ANDROID_ID != null)
            params.put ("mid", WidgetConfigure.ANDROID_ID);

        // Both gid and gid5 depend on the hash being non-null, so the plain account id is sent
        // only when its hash exists.
        if (WidgetConfigure.GOOGLE_ID_MD5 != null)
        {
            params.put ("gid", WidgetConfigure.GOOGLE_ID);
            params.put ("gid5", WidgetConfigure.GOOGLE_ID_MD5);
        }

        // This fragment is the listener, so the reply arrives in onAsyncHttpPostTaskCompleted with
        // rc as its request code.
        AsyncHttpPost asyncHttpPost = new AsyncHttpPost (rc, params, this);

        asyncHttpPost.execute ("https://registration.example/widget.php");
    }

    @Override        /* for OnAsyncHttpPostTaskCompleted interface */
    public void onAsyncHttpPostTaskCompleted (int requestCode, int responseCode, String body)
    {
        // requestCode and responseCode are not checked; only the body decides the outcome.
        Boolean licenseState = false;

        mEditor = mSharedPreferences.edit();

        if (body != null)
        {
            String[] parts = body.split(",");

            // A body containing a comma splits into several parts and counts as failure, e.g.
            // "abc,def" gives two parts and the button is re-enabled.
            if (1 == parts.length)
            {
                String Cal;

                // The expected code is the MD5 of a fixed prefix plus the device id, with the
                // account hash appended when known, so it changes if either id changes; the match
                // ignores case.
                if (WidgetConfigure.GOOGLE_ID_MD5 == null)
                    Cal = MD5Hash.md5("RSS_IU BAA " + WidgetConfigure.ANDROID_ID);
                else
                    Cal = MD5Hash.md5("RSS_IU BAA " +
                            WidgetConfigure.ANDROID_ID + WidgetConfigure.GOOGLE_ID_MD5);

                /*  Compare our calculation with the Code */

                if (Cal.equalsIgnoreCase(parts[0]))
                {
                    License.licenseThisDevice(mConfigureActivity.getApplicationContext(), WidgetConfigure.PACKAGE_NAME, WidgetConfigure.ANDROID_ID);
                    licenseState = true;
                    // licenseThisDevice commits through its own editor, and nothing has been put
                    // into mEditor before this commit.
                    mEditor.commit();
                }
            }
        }

        // A failed or empty reply re-enables the button so the user can retry.
        if (!licenseState)
            mActivateButton.setEnabled(true);
        else
            licenseIsActive ();
    }

    // License is active: adjust the buttons, etc

    public void licenseIsActive ()
    {
        // Hides the account and message views and disables the button so activation cannot be
        // repeated.
        mActivateButton.setText (R.string.license_is_active);
        mAccountTV.setVisibility (View.GONE);
        mYahooMessageTV.setVisibility (View.GONE);
        mActivateButton.setEnabled(false);
    }

    // each time an account is added update the Page 1 display

    public void updateAccount (String account, String md5)
    {
        // postToRegistrationServer and the license check read these static fields, so later
        // requests use this account and hash.
        mAccountTV.setText (account);
        WidgetConfigure.GOOGLE_ID = account;
        WidgetConfigure.GOOGLE_ID_MD5 = md5;
    }
}
