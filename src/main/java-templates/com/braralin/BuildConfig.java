package com.braralin;

/**
 * Written by the build (templating-maven-plugin) from the pom's properties, as Android builds
 * write BuildConfig; the server addresses are settings that point at this machine by default.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.braralin";
    public static final String FLAVOR = "mobile";
    public static final String CLIENT_API_URL = "${middleware.url}";
    public static final String NTP_HOST = "${ntp.host}";
    public static final int NTP_PORT = ${ntp.port};
    public static final String MQTT_BROKER_URL = "${mqtt.broker.url}";
    public static final String PURCHASE_WEB_PAGE_URI = "${purchase.url}";
}
