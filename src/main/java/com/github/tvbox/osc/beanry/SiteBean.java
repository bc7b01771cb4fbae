package com.github.tvbox.osc.beanry;

/**
 * The site list (site), saved as fetched through MMkvUtils.saveSiteBean.
 */
public class SiteBean {
}
