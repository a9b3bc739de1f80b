package com.solvania.sdk.limits;

/**
 * Both limits are mutable statics, so any caller can change them for the whole process.
 */
public class SizeLimits {

    /**
     * The Small file size.
     */
    public static int smallSizeLimit = 10000;
    /**
     * The Default size.
     */
    public static int largeSizeLimit = 20000000;


}
