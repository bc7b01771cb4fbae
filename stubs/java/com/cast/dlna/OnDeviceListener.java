// Stand-in for a DLNA cast device library, which cannot be had here (see DLNACastManager).
package com.cast.dlna;

public interface OnDeviceListener {
    /** A device was found by search; called on the main thread. */
    void onDeviceAdded(CastDevice device);
}
