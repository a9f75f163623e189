/*
 * Shows and edits widget display settings kept in the "RSSWIDGETFEEDS" preferences file.
 * onCreateView fills each text field and button from its stored value, or from a WidgetConfigure
 * default, and then attaches listeners that write changes back. Text fields save when they lose
 * focus, and the two justification buttons save the item picked from a popup menu. The two image
 * buttons open FileChooserActivity, and onActivityResult stores or removes the returned path. All
 * writes go through the one editor made in onCreate, so onCreate must run before any view or
 * listener exists, which the fragment lifecycle ensures.
 */
package com.galmelin.videokioskrsswidget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

public class Page2Fragment extends Fragment {
    EditText mNextURLMinutes;
    EditText mMaxDocumentItems;
    EditText mNextItemSeconds;
    EditText mTitleFontSize;
    Button justifyTitleButton;
    Button justifyDescriptionButton;
    EditText fontColor;
    EditText backgroundColor;
    Button chooseImageButton1;
    Button chooseImageButton2;
    EditText mHideText;

    /**
     * Request code for the file chooser; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int REQUEST_FILE = 2;
    private WidgetConfigure mConfigureActivity;
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;

    private String mPathToBackgroundFile = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host activity to be WidgetConfigure; any other host throws
        // ClassCastException here.
        mConfigureActivity = (WidgetConfigure)getActivity();
        // Page3Fragment opens the same private file, so both pages read and write one shared
        // store.
        mSharedPreferences = mConfigureActivity.getSharedPreferences("RSSWIDGETFEEDS", Context.MODE_PRIVATE);
        // One editor is kept for the fragment's life and reused by every listener; each put is
        // followed by commit, which writes synchronously.
        mEditor = mSharedPreferences.edit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page2, container, false);

        // Numeric settings are stored as strings, so the default is turned into text by
        // concatenating it with an empty string; the field shows the stored value if present, else
        // the default.
        String value = mSharedPreferences.getString("kurlminutes", ""+ WidgetConfigure.DEFAULTURLMINUTES);
        mNextURLMinutes = view.findViewById(R.id.nexturlminutes);
        mNextURLMinutes.setText(value);

        value = mSharedPreferences.getString("kmaxdocumentitems", ""+ WidgetConfigure.DEFAULTMAXDOCUMENTITEMS);
        mMaxDocumentItems = view.findViewById(R.id.maxdocumentitems);
        mMaxDocumentItems.setText(value);

        value = mSharedPreferences.getString("kitemseconds", ""+ WidgetConfigure.DEFAULTITEMSECONDS);
        mNextItemSeconds = view.findViewById(R.id.nextitemseconds);
        mNextItemSeconds.setText(value);

        value = mSharedPreferences.getString("ktitlefontsize", ""+ WidgetConfigure.DEFAULTTITLEFONTSIZE);
        mTitleFontSize = view.findViewById(R.id.titlefontsize);
        mTitleFontSize.setText(value);

        fontColor = view.findViewById(R.id.fontcolor);
        fontColor.setText(mSharedPreferences.getString("kFontColor", WidgetConfigure.DEFAULTFONTCOLOR));

        backgroundColor = view.findViewById(R.id.backgroundcolor);
        backgroundColor.setText(mSharedPreferences.getString("kBackgroundColor", WidgetConfigure.DEFAULTBACKGROUNDCOLOR));

        mHideText = view.findViewById(R.id.hidetext);
        mHideText.setText(mSharedPreferences.getString("khidetext", WidgetConfigure.DEFAULTHIDETEXT));

        chooseImageButton1 = view.findViewById(R.id.kImage1);
        // Both image buttons share one listener; which preference it fills comes from the button's
        // tag, not from which button it is.
        chooseImageButton1.setOnClickListener(chooseImageButtonOnClickListener);

        chooseImageButton2 = view.findViewById(R.id.kImage2);
        chooseImageButton2.setOnClickListener(chooseImageButtonOnClickListener);

        String titleJustification = mSharedPreferences.getString("ktitlejustification", WidgetConfigure.DEFAULTTITLEJUSTIFICATION);
        justifyTitleButton = view.findViewById(R.id.justifytitle);
        justifyTitleButton.setText(titleJustification);
        justifyTitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = v.getContext();
                final Button button = (Button)v;

                // The popup is anchored to the pressed button and is inflated from the same
                // gravity menu that the description button uses.
                PopupMenu popup = new PopupMenu(context, justifyTitleButton);
                popup.getMenuInflater().inflate(R.menu.gravity_popup, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // The item's title is both the button label and the stored value, so on
                        // the next load the saved string is shown directly as the label.
                        button.setText(item.getTitle());
                        mEditor.putString("ktitlejustification", String.valueOf(item.getTitle()));
                        mEditor.commit();
                        return true;
                    }
                });
                popup.show();
            }
        });

        String descriptionJustification = mSharedPreferences.getString("kdescriptionjustification", WidgetConfigure.DEFAULTDESCRIPTIONJUSTIFICATION);
        justifyDescriptionButton = view.findViewById(R.id.justifydescription);
        justifyDescriptionButton.setText(descriptionJustification);
        justifyDescriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = v.getContext();
                final Button button = (Button)v;

                PopupMenu popup = new PopupMenu(context, justifyDescriptionButton);
                popup.getMenuInflater().inflate(R.menu.gravity_popup, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        button.setText(item.getTitle());
                        mEditor.putString("kdescriptionjustification", String.valueOf(item.getTitle()));
                        mEditor.commit();
                        return true;
                    }
                });
                popup.show();
            }
        });

        // Each field is paired with the same key it was loaded from above, so a saved value is
        // read back into the same field.
        setFocusChangedListenerForView(mNextURLMinutes, "kurlminutes");
        setFocusChangedListenerForView(mMaxDocumentItems, "kmaxdocumentitems");
        setFocusChangedListenerForView(mNextItemSeconds, "kitemseconds");
        setFocusChangedListenerForView(mTitleFontSize, "ktitlefontsize");
        setFocusChangedListenerForView(fontColor, "kFontColor");
        setFocusChangedListenerForView(backgroundColor, "kBackgroundColor");
        setFocusChangedListenerForView(mHideText, "khidetext");

        return view;
    }

    /**
     * The key is captured by the anonymous listener, so each field keeps writing to its own
     * preference. An edit is saved only once focus leaves the field; text still being typed is not
     * stored until then.
     */
    private void setFocusChangedListenerForView(View view, final String key) {
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) { // save the text when we lose focus
                    EditText editText = (EditText) v;
                    // The raw text is stored with no parsing or range check, so an empty or
                    // non-numeric entry is saved as it is.
                    mEditor.putString(key, String.valueOf(editText.getText()));
                    mEditor.commit();
                }
            }
        });
    }

    private View.OnClickListener chooseImageButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent fileChooser = new Intent(mConfigureActivity, FileChooserActivity.class);
            // getTag().toString() requires each image button to carry a tag in the layout; that
            // tag is the preference key, sent to the chooser and read back from its result as
            // kSettingsKey.
            fileChooser.putExtra("kSettingsKey", v.getTag().toString());
            fileChooser.putExtra("kChooserMessage", "Choose background ");

            // A starting folder is passed only when a path is known; otherwise the chooser uses
            // its own default.
            if (null != mPathToBackgroundFile) {
                fileChooser.putExtra("kStartingPath", mPathToBackgroundFile);
            }

            // Starting the chooser from the fragment routes its result to this fragment's
            // onActivityResult with REQUEST_FILE.
            startActivityForResult(fileChooser, REQUEST_FILE);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (REQUEST_FILE == requestCode) {
            // A chooser that finishes without a result intent delivers null, and then no key is
            // known, so nothing is changed.
            if (null == data) return;
            String settingsKey = data.getStringExtra("kSettingsKey");
            // Any result code other than the two handled here leaves the stored value as it was.
            if (FileChooserActivity.RESULT_FILE_SELECTED == resultCode) { // an image file was selected
                String selectedFilePath = data.getStringExtra("kSelectedFile");
                mEditor.putString(settingsKey, selectedFilePath);
                mEditor.commit();
            } else if (FileChooserActivity.RESULT_REMOVE == resultCode) { // chose to remove the background image
                // Removing the key rather than storing an empty string means later reads fall back
                // to whatever default their caller supplies.
                mEditor.remove(settingsKey);
                mEditor.commit();
            }
        }
    }
}
