package com.talrivel.jingshi;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
