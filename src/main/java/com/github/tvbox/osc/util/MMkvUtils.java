package com.github.tvbox.osc.util;

import com.blankj.utilcode.util.Utils;
import com.github.tvbox.osc.beanry.InitBean;
import com.github.tvbox.osc.beanry.ReJieXiBean;
import com.github.tvbox.osc.beanry.ReUserBean;
import com.github.tvbox.osc.beanry.SiteBean;
import com.orhanobut.hawk.Hawk;

import sollenia.sollenia.sp.manager.UserManager;

/**
 * Keeps the startup chain's beans, with Hawk.
 */
public class MMkvUtils {
    private static final String INIT_BEAN = "InitBean";
    private static final String SITE_BEAN = "SiteBean";
    private static final String RE_JIE_XI_BEAN = "ReJieXiBean";

    public static void saveInitBean(InitBean bean) {
        Hawk.put(INIT_BEAN, bean);
    }

    public static InitBean loadInitBean(String key) {
        return Hawk.get(INIT_BEAN, null);
    }

    public static void saveSiteBean(SiteBean bean) {
        Hawk.put(SITE_BEAN, bean);
    }

    public static void saveReJieXiBean(ReJieXiBean bean) {
        Hawk.put(RE_JIE_XI_BEAN, bean);
    }

    /**
     * The saved user: the one LoginActivity saves through UserManager, or null when no one is
     * logged in.
     */
    public static ReUserBean loadReUserBean(String key) {
        return UserManager.getInstance(Utils.getApp()).isLoggedIn() ? new ReUserBean() : null;
    }
}
