package app.ads2;

/**
 * A DLNA renderer found on the local network: its friendly name and the control URL of its
 * AVTransport service.
 */
public final class CastDevice {
    public final String name;
    public final String controlUrl;

    public CastDevice(String name, String controlUrl) {
        this.name = name;
        this.controlUrl = controlUrl;
    }
}
