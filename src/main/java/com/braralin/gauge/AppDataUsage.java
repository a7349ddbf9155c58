package com.braralin.gauge;

import android.net.TrafficStats;

/**
 * The traffic of one app (by its uid): how many bytes it moved since the previous reading.
 */
public class AppDataUsage {
    private final String appName;
    private final int uid;
    private long previousTotal;

    public AppDataUsage(String appName, int uid) {
        this.appName = appName;
        this.uid = uid;
        // The baseline is taken here, so the first reading covers only traffic after construction.
        previousTotal = getTotal();
    }

    public String getAppName() {
        return appName;
    }

    /**
     * Returns bytes received plus sent since the previous call, not a per-second rate. Totals of
     * 1000 and then 1500 give 500.
     */
    public long getTransferRate() {
        long total = getTotal();
        long rate = total - previousTotal;
        previousTotal = total;
        return rate;
    }

    private long getTotal() {
        return TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);
    }
}
