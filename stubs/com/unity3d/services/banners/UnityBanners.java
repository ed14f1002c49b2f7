// Stand-in for the Unity Ads 3 SDK's banners: no network and no real ads. A loaded banner is a
// plain placeholder view with the word "Ad", handed to the listener on the main thread.
package com.unity3d.services.banners;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.view.BannerPosition;

public final class UnityBanners {

    private static IUnityBannerListener listener;
    private static TextView banner;
    private static String bannerPlacement;

    private UnityBanners() {
    }

    /** The placeholder goes into the container that the app gives it, so the position is not used. */
    public static void setBannerPosition(BannerPosition bannerPosition) {
    }

    public static void setBannerListener(IUnityBannerListener bannerListener) {
        listener = bannerListener;
    }

    /** The listener, which may be set just after this call, hears of it on the main thread. */
    public static void loadBanner(Activity activity, String placementId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (!UnityAds.isInitialized()) {
                listener.onUnityBannerError("Unity Ads is not initialized");
                return;
            }
            banner = new TextView(activity);
            banner.setText("Ad");
            banner.setGravity(Gravity.CENTER);
            banner.setBackgroundColor(Color.rgb(255, 224, 130));
            banner.setTextColor(Color.BLACK);
            bannerPlacement = placementId;
            listener.onUnityBannerLoaded(placementId, banner);
        });
    }

    public static void destroy() {
        if (banner == null) return;
        if (banner.getParent() instanceof ViewGroup) ((ViewGroup) banner.getParent()).removeView(banner);
        banner = null;
        if (listener != null) listener.onUnityBannerUnloaded(bannerPlacement);
    }
}
