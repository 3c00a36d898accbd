package com.tortenex.sip.custom.nowresort;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
