// Stand-in for Google Mobile Ads (DFP): the size of an ad, in dp.
package com.google.android.gms.ads;

public final class AdSize {
    private final int width;
    private final int height;

    /**
     * This stub accepts any numbers. Google Mobile Ads throws on a negative width or height that
     * is not one of its special size values.
     */
    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AdSize && ((AdSize) other).width == width && ((AdSize) other).height == height;
    }

    @Override
    public int hashCode() {
        return width * 31 + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
