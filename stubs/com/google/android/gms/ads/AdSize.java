// Stand-in for the ad service's client library: no ad service is reached here.
package com.google.android.gms.ads;

public final class AdSize {

    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;
    public static final AdSize FULL_BANNER = new AdSize(468, 60);

    public AdSize(int width, int height) {
    }
}
