/*
 * A plain immutable value. Every field is final and set only by the constructor, whose parameters
 * follow the field order.
 */
package app.analytics;

/**
 * Device and app facts sent with every telemetry event.
 */
public final class DeviceInfo {
    public final String appVersion;
    public final String deviceModel;
    public final String deviceManufacturer;
    public final String androidVersion;
    public final String locale;
    /**
     * The numeric version code and SDK level sit beside the readable version strings above, so
     * both forms go out together.
     */
    public final int appVersionCode;
    public final int androidSdk;
    public final String networkType;

    public DeviceInfo(String appVersion, String deviceModel, String deviceManufacturer, String androidVersion,
                      String locale, int appVersionCode, int androidSdk, String networkType) {
        this.appVersion = appVersion;
        this.deviceModel = deviceModel;
        this.deviceManufacturer = deviceManufacturer;
        this.androidVersion = androidVersion;
        this.locale = locale;
        this.appVersionCode = appVersionCode;
        this.androidSdk = androidSdk;
        this.networkType = networkType;
    }
}
