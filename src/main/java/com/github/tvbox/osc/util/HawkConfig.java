package com.github.tvbox.osc.util;

/**
 * Settings of the startup chain (QidongActivity).
 */
public class HawkConfig {
    /** Base address of the backend; replaced by the domain answer of CONFIG_URL. */
    public static String BASE_URL = "http://127.0.0.1:18765";
    /** Address whose answer gives the backend's base address after "url=". */
    public static String CONFIG_URL = BASE_URL + "/osc/ym.txt";
    /** This app's id at the backend. */
    public static String APP_ID = "1";
    /** Key part that the backend's jiukey1 is checked against. */
    public static int JIU_KEY_1 = 0;
}
