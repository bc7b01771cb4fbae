package com.github.tvbox.osc.base;

import androidx.fragment.app.Fragment;

/**
 * Base of the pages the home screen holds.
 */
public abstract class BaseLazyFragment extends Fragment {
}
