package com.github.tvbox.osc.ui.fragment;

import androidx.fragment.app.Fragment;

/**
 * The live page of the main screen.
 */
public class LiveFragment extends Fragment {
}
