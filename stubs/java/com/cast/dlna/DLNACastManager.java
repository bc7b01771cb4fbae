// Stand-in for a DLNA cast device library, which cannot be had here. Plain: no network discovery
// and no real device. search() reports one device (DEVICE_NAME) on the main thread; cast() connects
// to the given device and records the URL and title it is told to play; disconnect() drops the
// connection. The recorded values stay readable for tests (getLastCastUrl, getLastCastTitle,
// getCastCount, isConnected).
package com.cast.dlna;

import android.os.Handler;
import android.os.Looper;

public class DLNACastManager {
    public static final String DEVICE_ID = "uuid:stand-in-renderer-1";
    public static final String DEVICE_NAME = "客厅电视";

    private static DLNACastManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CastDevice connectedDevice;
    private String lastCastUrl;
    private String lastCastTitle;
    private int castCount;

    public static synchronized DLNACastManager getInstance() {
        if (instance == null) {
            instance = new DLNACastManager();
        }
        return instance;
    }

    /** Searches the network for renderers; the stand-in finds one. */
    public void search(OnDeviceListener listener) {
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onDeviceAdded(new CastDevice(DEVICE_ID, DEVICE_NAME));
            }
        });
    }

    /** Connects to the device and tells it to play the URL. */
    public void cast(CastDevice device, String url, String title) {
        connectedDevice = device;
        lastCastUrl = url;
        lastCastTitle = title;
        castCount++;
    }

    public void disconnect() {
        connectedDevice = null;
    }

    public boolean isConnected() {
        return connectedDevice != null;
    }

    public CastDevice getConnectedDevice() {
        return connectedDevice;
    }

    public String getLastCastUrl() {
        return lastCastUrl;
    }

    public String getLastCastTitle() {
        return lastCastTitle;
    }

    public int getCastCount() {
        return castCount;
    }
}
