package com.quameto.android.hearts;

public final class BuildConfig {
    /** This is the build with ads. */
    public static final boolean IsAdware = true;
}
