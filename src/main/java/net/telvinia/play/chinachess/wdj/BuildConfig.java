package net.telvinia.play.chinachess.wdj;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "net.telvinia.play.chinachess.wdj";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 52;
    public static final String VERSION_NAME = "4.2.2";
}
