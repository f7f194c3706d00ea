package jp.co.calvotor.cs1.tigre;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
