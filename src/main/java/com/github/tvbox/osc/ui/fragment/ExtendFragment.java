package com.github.tvbox.osc.ui.fragment;

import androidx.fragment.app.Fragment;

/**
 * The extension page of the main screen; its tab title is the stored home tab extension.
 */
public class ExtendFragment extends Fragment {
}
