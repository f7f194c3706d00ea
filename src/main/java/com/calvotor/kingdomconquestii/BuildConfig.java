package com.calvotor.kingdomconquestii;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
