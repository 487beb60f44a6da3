package com.calroto.crm;

// Filled in by the build from pom.xml's crm.host and crm.url, as Android's build generates BuildConfig.
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.calroto.crm";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 12;
    public static final String VERSION_NAME = "1.0.11";
    public static final String CRM_HOST = "${crm.host}";
    public static final String CRM_URL = "${crm.url}";
}
