package com.mivefen.juliet;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
