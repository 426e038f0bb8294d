package com.welmevex.tv;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.kin4ik.tv";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "kin4ik";
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "1.0.10";
    public static final String UPDATE_MANIFEST_URL = "https://203.0.113.10/updates/kin4ik/manifest.json";
    public static final String UPDATE_MANIFEST_FALLBACK_URLS = "";
    public static final String UPDATE_MANIFEST_PUBLIC_KEY = "vqKWhKXrxRgx8wDKAn52SqZTDhB-bRekgwp4OIChuzA";
    public static final String UPDATE_CHANNEL = "kin4ik";
    public static final boolean PAYMENT_LAB_ENABLED = false;
    public static final String ACCOUNT_API_URL = "https://203.0.113.10";
    public static final String ACCOUNT_API_PROFILE = "configured";
    public static final boolean SITE_ACCESS_ENABLED = true;
}
