package kr.co.cyroza.gallery.droid;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
