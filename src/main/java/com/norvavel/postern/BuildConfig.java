package com.norvavel.postern;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
