package com.syrorix.xunfang.activity;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
