/*
 * Creates a page fragment whose layout is picked by a page number passed in its arguments, where
 * 1, 2 or 3 select the matching page layout.
 */
package com.galmelin.videokioskrsswidget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class PageFragment extends Fragment {
    public static final String ARG_PAGE = "ARG_PAGE";

    private int mPage;

    /**
     * The page number is put in the arguments bundle, which the framework keeps when it recreates
     * the fragment.
     */
    public static PageFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        PageFragment fragment = new PageFragment();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment built without newInstance has no arguments and fails here.
        mPage = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // Any page number other than 1, 2 or 3 leaves the view null, so the fragment shows no UI.
        if (1 == mPage) {
            view = inflater.inflate(R.layout.fragment_page1, container, false);
        }
        if (2 == mPage) {
            view = inflater.inflate(R.layout.fragment_page2, container, false);
        }
        if (3 == mPage) {
            view = inflater.inflate(R.layout.fragment_page3, container, false);

        }
        return view;
    }
}
