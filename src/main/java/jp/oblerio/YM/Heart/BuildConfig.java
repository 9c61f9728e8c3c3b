package jp.oblerio.YM.Heart;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
