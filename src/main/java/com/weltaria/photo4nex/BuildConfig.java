package com.weltaria.photo4nex;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
