package com.garvitra.sqliteeditor;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
