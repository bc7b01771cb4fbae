package com.github.tvbox.osc.ad;

import com.blankj.utilcode.util.Utils;
import com.github.tvbox.osc.util.OnGetListener;

import sollenia.sollenia.sp.ad.TTAdManagerHolder;
import sollenia.sollenia.sp.manager.AdConfigManager;

/**
 * The ad setup of the startup chain, taken from the app's ad config (AdConfigManager): the SDK is
 * initialised through TTAdManagerHolder and the launch ad uses the splash ad id (联盟ID).
 */
public class AdConfig {
    private static AdConfig instance;

    private OnGetListener<Boolean> initAdListener;

    public static synchronized AdConfig getInstance() {
        if (instance == null) {
            instance = new AdConfig();
        }
        return instance;
    }

    public boolean isInitFinish() {
        return TTAdManagerHolder.isInitSuccess();
    }

    public void setInitAdListener(OnGetListener<Boolean> listener) {
        this.initAdListener = listener;
    }

    /**
     * Initialises the ad SDK with the saved app id and tells the listener whether it is ready.
     */
    public void initAd() {
        AdConfigManager manager = AdConfigManager.getInstance(Utils.getApp());
        if (manager.canInitializeAd()) {
            TTAdManagerHolder.init(Utils.getApp(), manager.getSavedAppId());
        }
        if (initAdListener == null) {
            return;
        }
        if (isInitFinish()) {
            initAdListener.onSuccess(true);
        } else {
            initAdListener.onFail("广告初始化失败");
        }
    }

    public String launcherAdId() {
        return AdConfigManager.getInstance(Utils.getApp()).getSavedLianmengId();
    }
}
