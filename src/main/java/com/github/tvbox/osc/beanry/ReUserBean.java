package com.github.tvbox.osc.beanry;

/**
 * The saved user, as MMkvUtils.loadReUserBean gives it; QidongActivity only checks whether there
 * is one.
 */
public class ReUserBean {
}
