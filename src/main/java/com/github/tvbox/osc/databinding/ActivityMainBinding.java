/*
 * Binds the activity_main layout to typed fields: inflate builds the view tree from
 * R.layout.activity_main, and bind looks up the bottom navigation bar and the ViewPager by id and
 * keeps them with the root. BaseVbActivity reaches this class by reflection, calling the
 * one-argument inflate and then getRoot, so those two signatures must keep their names and
 * parameter types. A required view that is missing makes bind throw instead of leaving a null
 * field.
 */
package com.github.tvbox.osc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.github.tvbox.osc.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * View binding of layout activity_main, in the form the view binding generator gives. The
 * androidx.viewbinding.ViewBinding interface is not on the class path, so it is not implemented.
 */
public final class ActivityMainBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final BottomNavigationView bottomNav;

    @NonNull
    public final ViewPager vp;

    private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull BottomNavigationView bottomNav,
                                @NonNull ViewPager vp) {
        this.rootView = rootView;
        this.bottomNav = bottomNav;
        this.vp = vp;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                              boolean attachToParent) {
        // The root is inflated with attach false and added by hand afterwards, so bind always gets
        // the inflated root itself; with attachToParent true, parent must not be null or addView
        // throws.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        int id;
        // Each failed lookup breaks out of this labelled block with id still holding the id that
        // was not found, so the single error below names that exact view.
        missingId:
        {
            id = R.id.bottom_nav;
            BottomNavigationView bottomNav = rootView.findViewById(id);
            if (bottomNav == null) {
                break missingId;
            }

            id = R.id.vp;
            ViewPager vp = rootView.findViewById(id);
            if (vp == null) {
                break missingId;
            }

            // The cast requires the layout's root to be a LinearLayout; any other root type throws
            // ClassCastException here.
            return new ActivityMainBinding((LinearLayout) rootView, bottomNav, vp);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
