package com.lordelio.android.activity.fragment;

import android.support.v4.app.Fragment;

/**
 * An empty pane.
 */
public class BlankFragment extends Fragment {
}
