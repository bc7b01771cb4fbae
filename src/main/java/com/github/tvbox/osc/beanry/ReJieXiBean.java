package com.github.tvbox.osc.beanry;

/**
 * The parse list (exten), saved as fetched through MMkvUtils.saveReJieXiBean.
 */
public class ReJieXiBean {
}
