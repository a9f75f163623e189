/*
 * Lets the user walk the file system from a starting folder and pick a file. It returns the file's
 * absolute path with the caller's settings key, or only the key to ask for removal. showFolder
 * fills mEntries and the adapter together, so a clicked row's position is also the index of its
 * File. Clicking a folder or the parent row redraws the list in place, while clicking a file or
 * the remove button ends the activity with a result.
 */
package com.galmelin.videokioskrsswidget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Browses folders and returns the chosen file: result 1 with kSelectedFile and kSettingsKey, or
 * result 2 with kSettingsKey when the image is to be removed.
 */
public class FileChooserActivity extends Activity {
    static final int RESULT_FILE_SELECTED = 1;
    static final int RESULT_REMOVE = 2;
    private static final String PARENT = "..";

    /**
     * Passed back unchanged in every result, so the caller knows which setting the choice is for.
     */
    private String mSettingsKey;
    private final ArrayList<File> mEntries = new ArrayList<File>();
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_chooser);

        Intent intent = getIntent();
        mSettingsKey = intent.getStringExtra("kSettingsKey");
        ((TextView) findViewById(R.id.message)).setText(intent.getStringExtra("kChooserMessage"));

        findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("kSettingsKey", mSettingsKey);
                setResult(RESULT_REMOVE, result);
                finish();
            }
        });

        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.files);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File entry = mEntries.get(position);
                if (entry.isDirectory()) {
                    showFolder(entry);
                } else {
                    Intent result = new Intent();
                    result.putExtra("kSelectedFile", entry.getAbsolutePath());
                    result.putExtra("kSettingsKey", mSettingsKey);
                    setResult(RESULT_FILE_SELECTED, result);
                    finish();
                }
            }
        });

        String startingPath = intent.getStringExtra("kStartingPath");
        // Without kStartingPath, the list opens at the external storage directory.
        showFolder(startingPath != null ? new File(startingPath) : Environment.getExternalStorageDirectory());
    }

    private void showFolder(File folder) {
        mEntries.clear();
        mAdapter.clear();
        File parent = folder.getParentFile();
        // The file system root has no parent, so it gets no '..' row.
        if (parent != null) {
            mEntries.add(parent);
            mAdapter.add(PARENT);
        }
        // listFiles is null for a folder that cannot be read or is not a folder, and then only the
        // parent row is shown.
        File[] children = folder.listFiles();
        if (children != null) {
            // Files are ordered by path name, which is case-sensitive here, so Zeta sorts before
            // alpha.
            Arrays.sort(children);
            for (File child : children) {
                mEntries.add(child);
                // Folders get a trailing slash so that they can be told from files by name alone.
                mAdapter.add(child.isDirectory() ? child.getName() + "/" : child.getName());
            }
        }
    }
}
