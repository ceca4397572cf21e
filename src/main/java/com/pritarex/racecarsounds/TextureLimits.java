package com.pritarex.racecarsounds;

/**
 * The largest bitmap a hardware-accelerated canvas takes, recorded by MaxTextureSizeLinearLayout
 * on its first draw; 0 until then.
 */
public final class TextureLimits {
    public static int maxTextureWidth;
    public static int maxTextureHeight;

    private TextureLimits() {
    }
}
