// Stand-in for the Unity Ads 3 SDK: where a banner goes.
package com.unity3d.services.banners.view;

/**
 * Only one value, where the SDK's enum has more positions.
 */
public enum BannerPosition { BOTTOM_CENTER }
