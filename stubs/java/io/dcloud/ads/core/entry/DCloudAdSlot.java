// Stand-in for the uni-AD SDK (io.dcloud), which cannot be had here. Plain: no network and no real
// ads; the request for an ad: its ad position id and how many ads.
package io.dcloud.ads.core.entry;

public class DCloudAdSlot {
    private final String adpid;
    private final int count;

    private DCloudAdSlot(Builder builder) {
        this.adpid = builder.adpid;
        this.count = builder.count;
    }

    public String getAdpid() {
        return adpid;
    }

    public int getCount() {
        return count;
    }

    /** True when the slot names an ad position (a load of it succeeds). */
    public boolean hasAdpid() {
        return adpid != null && !adpid.trim().isEmpty();
    }

    public static class Builder {
        private String adpid;
        private int count = 1;

        public Builder adpid(String adpid) {
            this.adpid = adpid;
            return this;
        }

        public Builder count(int count) {
            this.count = count;
            return this;
        }

        public DCloudAdSlot build() {
            return new DCloudAdSlot(this);
        }
    }
}
