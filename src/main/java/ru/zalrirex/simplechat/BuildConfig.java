package ru.zalrirex.simplechat;

public final class BuildConfig {

    public static final String APPLICATION_ID = "ru.zalrirex.simplechat";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");

    public static final String VERSION_NAME = "0.3.0-dev.116";
    public static final int VERSION_CODE = 116;
}
