/*
 * Edits three things: the list of feed URLs kept as the "kfeeds" string set, the extra text for
 * each feed kept under the MD5 hash of its URL, and the "kselectedfeeds" subset built from the
 * list's check marks. The feeds list is the adapter's backing list, so list positions, adapter
 * items and feeds indices refer to the same entry. A long press picks a row for editing by copying
 * it into the two text fields and enabling Update and Remove; mLastLongPressPos holds that row, or
 * -1 when none is picked. Each add, update or remove rewrites the whole feed set and then calls
 * updateChecked to rebuild the selected set.
 */
package com.galmelin.videokioskrsswidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Page3Fragment extends Fragment {
    EditText mNewFeedURL;
    EditText mFeedExtraText;
    ListView listView;
    Button updateSelectedButton;
    Button removeSelectedButton;
    Button addFeedButton;
    ArrayAdapter<String> adapter = null;
    ArrayList<String> feeds = null;
    /**
     * -1 means no row is picked for editing; any other value is a feeds index.
     */
    int mLastLongPressPos = -1;

    private WidgetConfigure mConfigureActivity;
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConfigureActivity = (WidgetConfigure)getActivity();
        mSharedPreferences = mConfigureActivity.getSharedPreferences("RSSWIDGETFEEDS", Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page3, container, false);

        // The stored set is copied into a new list rather than edited in place; a missing key
        // gives an empty list.
        Set<String> set = mSharedPreferences.getStringSet("kfeeds", null);
        if (null != set) {
            feeds = new ArrayList<String>(set);
        } else {
            feeds = new ArrayList<String>();
        }

        // Sorting happens only on load: "b.com" and "A.com" show as "A.com", then "b.com". Feeds
        // added later are appended at the end until the page is rebuilt.
        Collections.sort(feeds, String.CASE_INSENSITIVE_ORDER);

        mNewFeedURL = view.findViewById(R.id.newfeedurltext);
        mFeedExtraText = view.findViewById(R.id.feedextraline);

        listView = view.findViewById(R.id.list);
        listView.setLongClickable(true);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
               // The item at the pressed position is the feed whose extra text is looked up; a
               // feed with no stored text gets an empty string.
               String rssFeedLink = adapter.getItem(position);
               String extraText = mSharedPreferences.getString(MD5Hash.md5(rssFeedLink), "");
               if (mLastLongPressPos < 0) { // no previous long press
                   mNewFeedURL.setText(rssFeedLink);
                   mFeedExtraText.setText(extraText);
                   mLastLongPressPos = position;
                   updateSelectedButton.setEnabled(true);
                   removeSelectedButton.setEnabled(true);
               } else { // was at least one long press
                   // A second long press on the same row acts as a toggle and clears the edit
                   // selection.
                   if (position == mLastLongPressPos) { // long press on same line as before
                       mNewFeedURL.setText("");
                       mFeedExtraText.setText("");
                       mLastLongPressPos = -1;
                       updateSelectedButton.setEnabled(false);
                       removeSelectedButton.setEnabled(false);
                   } else { // long press on a different line
                       mNewFeedURL.setText(rssFeedLink);
                       mFeedExtraText.setText(extraText);
                       mLastLongPressPos = position;
                       updateSelectedButton.setEnabled(true);
                       removeSelectedButton.setEnabled(true);
                   }
               }
               // Returning true consumes the long press, so it is not also handled as a click that
               // would toggle the row's check mark.
               return true;
            }
        });

        // The adapter wraps feeds itself, so adapter.add and adapter.remove change feeds and the
        // two stay aligned.
        adapter = new ArrayAdapter<String>(mConfigureActivity, android.R.layout.simple_list_item_multiple_choice, feeds);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(adapter);
        // In multiple-choice mode the list updates its check state before calling this listener,
        // so updateChecked reads the new state.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View itemView,
                                    int itemPosition, long itemId) {
                updateChecked();
            }
        });


        addFeedButton = view.findViewById(R.id.addfeed);
        addFeedButton.setOnClickListener(addNewFeedURLButtonOnClickListener);

        updateSelectedButton = view.findViewById(R.id.updatefeed);
        updateSelectedButton.setOnClickListener(updateSelectedButtonOnClickListener);
        updateSelectedButton.setEnabled(false);

        removeSelectedButton = view.findViewById(R.id.deleteselected);
        removeSelectedButton.setOnClickListener(removeSelectedButtonOnClickListener);
        removeSelectedButton.setEnabled(false);

        return view;
    }

    // stores which feeds are checked as the selected feeds
    private void updateChecked() {
        // The selected set is rebuilt from scratch on each call, so rows unchecked since the last
        // call drop out.
        Set<String> set = new HashSet<String>();
        Boolean noneChecked = false;
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        int size = checked.size(); // number of entries in SparseBooleanArray!
        // an unchecked row keeps a false entry, so the checked rows are counted instead
        if (0 == listView.getCheckedItemCount()) { // none checked so include all of them
            noneChecked = true;
            size = listView.getCount();
        }

        for (int i = 0; i < size; i++) {
            // With rows 0 and 2 checked, and row 1 checked and then unchecked, the array holds
            // {0:true, 1:false, 2:true}; keyAt yields 0, 1 and 2, and only feeds 0 and 2 are
            // added.
            int key = noneChecked ? i : checked.keyAt(i);
            boolean value = noneChecked ? true : checked.get(key);
            if (value) {
                // Check keys must stay below feeds.size(), which is why the remove listener shifts
                // the marks down.
                set.add(feeds.get(key));
            }
        }

        mEditor.putStringSet("kselectedfeeds", set);
        mEditor.commit();
    }

    private View.OnClickListener addNewFeedURLButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String val = mNewFeedURL.getText().toString();
            String extraText = mFeedExtraText.getText().toString();
            // An empty URL adds nothing, but the fields are still cleared and the edit selection
            // is dropped.
            if (val.length() > 0) {
                // A URL already in the list is appended again here; the HashSet built below
                // collapses duplicates, so the stored set still holds one copy.
                adapter.add(val);
                // Extra text is keyed by the MD5 of the URL, so adding a URL that already exists
                // overwrites its earlier text.
                mEditor.putString(MD5Hash.md5(val), extraText);
            }
            mNewFeedURL.setText("");
            mFeedExtraText.setText("");
            mLastLongPressPos = -1;
            updateSelectedButton.setEnabled(false);
            removeSelectedButton.setEnabled(false);

            Set<String> set = new HashSet<String>(feeds);
            mEditor.putStringSet("kfeeds", set);
            mEditor.commit();
            // If no row is checked, this makes the new feed part of the selected set at once.
            updateChecked();
        }
    };
    private View.OnClickListener removeSelectedButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // must first deselect the item that is selected for editing
            listView.setItemChecked(mLastLongPressPos, false);

            // now correct the state of the check marks one after the item that
            // was just deleted
            // a copy, as setItemChecked below adds entries to the list's own array
            SparseBooleanArray checked = listView.getCheckedItemPositions().clone();
            // Iterating over the copy means that entries which setItemChecked adds to the live
            // array are not visited.
            int items = checked.size();
            // Keys come in ascending order, which the shift depends on. Deleting row 1 of four,
            // with rows 2 and 3 checked, first turns row 1 on and row 2 off, then turns row 2 on
            // and row 3 off. That leaves rows 1 and 2 checked for the feeds that moved up.
            for (int i = 0; i < items; i++) {
                int key = checked.keyAt(i);
                boolean value = checked.get(key);
                if (key > mLastLongPressPos) { // change items after the deleted one
                    if (value) { // if it had been selected then update to select the item
                        // that has moved since the item that was previously selected has been deleted
                        listView.setItemChecked(key - 1, true);
                    }
                    listView.setItemChecked(key, false);
                }
            }

            // The MD5 entry is removed using the feed at the picked position, which is read before
            // the adapter removes it and the positions shift.
            String feedKey = feeds.get(mLastLongPressPos);
            mEditor.remove(MD5Hash.md5(feedKey));
            // The feed is removed by value, and through the adapter, so feeds changes with it.
            adapter.remove(feeds.get(mLastLongPressPos));
            adapter.notifyDataSetChanged();
            mLastLongPressPos = -1;
            updateSelectedButton.setEnabled(false);
            removeSelectedButton.setEnabled(false);

            Set<String> set = new HashSet<String>(feeds);
            mEditor.putStringSet("kfeeds", set);
            mEditor.commit();
            updateChecked();
        }
    };
    private View.OnClickListener updateSelectedButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String val = mNewFeedURL.getText().toString();
            String extraText = mFeedExtraText.getText().toString();
            if (val.length() > 0) {
                // Writing to feeds directly bypasses the adapter, so it must be told to redraw.
                // Check marks stay on the position, so the edited row keeps its check.
                feeds.set(mLastLongPressPos, val);
                adapter.notifyDataSetChanged();
                // The extra text is stored under the hash of the new URL; an empty URL changes
                // nothing and only drops the edit selection.
                mEditor.putString(MD5Hash.md5(val), extraText);
            }
            mLastLongPressPos = -1;
            updateSelectedButton.setEnabled(false);
            removeSelectedButton.setEnabled(false);

            Set<String> set = new HashSet<String>(feeds);
            mEditor.putStringSet("kfeeds", set);
            mEditor.commit();
            updateChecked();
        }
    };

    private void setFocusChangedListenerForView(View view, final String key) {
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) { // save the text when we lose focus
                    EditText editText = (EditText) v;
                    mEditor.putString(key, String.valueOf(editText.getText()));
                    mEditor.commit();
                }
            }
        });
    }
}
