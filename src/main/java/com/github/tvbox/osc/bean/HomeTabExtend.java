package com.github.tvbox.osc.bean;

/**
 * An entry of the home tab extension list (/shouc/diydh.php).
 */
public class HomeTabExtend {
    public String name;
}
