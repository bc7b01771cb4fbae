package com.github.tvbox.osc.ui.fragment;

import com.github.tvbox.osc.base.BaseLazyFragment;

/**
 * A grid page of the home screen.
 */
public class GridFragment extends BaseLazyFragment {

    /**
     * Whether an earlier view of the grid was restored; this grid keeps none, so it is false.
     */
    public boolean restoreView() {
        return false;
    }
}
