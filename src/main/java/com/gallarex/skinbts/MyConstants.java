/*
 * Holds app-wide static settings, all of them mutable, with defaults of null, false or 0 for most.
 * SkinAdapter reads TOTAL_SKIN as its row count and TAG_RENDER as the prefix of a logged drawable
 * name.
 */
package com.gallarex.skinbts;

public class MyConstants {

    public static Boolean IS_CONFIG_LOADED = false;

    public static String MORE_APP_LINK = null;
    public static String MAIL = null;
    public static String PRIVACY_POLICY = null;

    public static String INTERSTITIAL_ID_ADMOB = null;
    public static String BANNER_ID_ADMOB = null;
    public static String OPEN_ID_ADMOB = "ca-app-pub-3940256099942544/3419835294";

    public static String INTERSTITIAL_ID_UNITY = null;
    public static String BANNER_ID_UNITY = null;

    public static Boolean SHOW_BANNER = false;
    public static Boolean SHOW_INTERSTITIAL = false;

    public static int KEY_SKIN = 0;

    public static String TAG_NAME = "a";
    public static String TAG_RENDER = "b";

    /**
     * Since SkinAdapter uses this as its item count, the list stays empty until it is set above 0.
     */
    public static int TOTAL_SKIN = 0;

    public static String AD_TYPE = null;

}
