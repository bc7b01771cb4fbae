// Stand-in for a DLNA cast device library, which cannot be had here (see DLNACastManager).
// A device found on the network: its id and its friendly name.
package com.cast.dlna;

public class CastDevice {
    private final String id;
    private final String name;

    public CastDevice(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
