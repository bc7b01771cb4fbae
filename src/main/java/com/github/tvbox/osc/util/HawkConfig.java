package com.github.tvbox.osc.util;

/**
 * Settings of the startup chain (QidongActivity).
 */
public class HawkConfig {
    /** Base address of the backend; replaced by the domain answer of CONFIG_URL. */
    public static String MMM_MMM = "http://127.0.0.1:18765";
    /** Address whose answer gives the backend's base address after "url=". */
    public static String CONFIG_URL = MMM_MMM + "/osc/ym.txt";
    /** This app's id at the backend. */
    public static String APP_ID = "1";
    /** Key part that the backend's jiukey1 is checked against. */
    public static int JIU_KEY_1 = 0;
}
