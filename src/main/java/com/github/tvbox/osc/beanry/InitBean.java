package com.github.tvbox.osc.beanry;

/**
 * The init config (ini): code 200 on success, the config in msg.
 */
public class InitBean {
    public int code;
    public MsgBean msg;

    public static class MsgBean {
        /** Newest app version. */
        public String appBb;
        /** Update notes, lines separated by ';'. */
        public String appNshow;
        /** Download address of the newest version. */
        public String appNurl;
        /** Update mode: 2 = the update cannot be ignored. */
        public int gxqx;
        /** Backend key, checked by QidongActivity.checkJiuKey. */
        public int jiukey1;
        public String appJson;
        public String appJsonb;
        public String appJsonc;
    }
}
