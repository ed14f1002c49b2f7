/*
 * Wraps the Unity Ads SDK in one lazily created shared instance that serves a bottom-centre banner
 * and an interstitial placement. When the SDK reports ready, showBannerAd goes straight to
 * showBannerAdPre. Otherwise it initializes the SDK and retries after timed delays.
 * showBannerAdPre records the activity's container view and asks the SDK to load the banner. When
 * the banner arrives, bannerListener places its view as the container's only child, and the load
 * and error callbacks set the bannerLoad flag that isBannerLoad reads. The ad listener requests
 * the interstitial again whenever an ad finishes, so showInterstial can find it ready later.
 */
package com.gallarex.skinbts.UnityAds;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.gallarex.skinbts.R;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.IUnityBannerListener;
import com.unity3d.services.banners.UnityBanners;
import com.unity3d.services.banners.view.BannerPosition;

public class UnityAdManager {
    /**
     * Sent as the test flag to UnityAds.initialize; false asks the SDK for live rather than test
     * ads.
     */
    private boolean testMode = false;
    /**
     * Created by the first Instance() call and reused by every later one, so the banner view,
     * container and flag are shared by every activity that uses the manager.
     */
    private static UnityAdManager instance;
    private RelativeLayout bannerContainer;
    private Activity mContext;
    public static String TAG = "UnityTest";
    private View  bannerView;

    private UnityAdManager() {

    }
    private String unityGameId="YOUR_UNITY_GAME_ID";
    private String BannerId ="banner";
    public static String InterstitialId ="interstitial";
    /**
     * Starts true, so isBannerLoad reports true before any banner callback has run;
     * onUnityBannerLoaded sets it true and onUnityBannerError sets it false.
     */
    public boolean bannerLoad = true;

    IUnityAdsListener unityAdsListener = new IUnityAdsListener() {
        @Override
        public void onUnityAdsReady(String placementId) {
            Log.d(TAG, "onUnityAdsReady: ");
        }

        @Override
        public void onUnityAdsStart(String placementId) {
            Log.d(TAG, "onUnityAdsStart: ");
        }

        @Override
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
            Log.d(TAG, "onUnityAdsFinish: ");
            // Runs for every placement that finishes, not only the interstitial, and requests a
            // fresh interstitial each time.
            loadInterstitialAd ();
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
            Log.d(TAG, "onUnityAdsError: "+s+"   "+ unityAdsError);
        }
    };
    /**
     * The listener is added after initialization starts; its callbacks only log, apart from the
     * interstitial reload when an ad finishes.
     */
    public void initializeUnityAds(Activity context){
        UnityAds.initialize(context,  unityGameId, testMode);
        UnityAds.addListener(unityAdsListener);
    }
    public static UnityAdManager Instance(){
        if(instance == null){
            instance = new UnityAdManager();
        }
        return instance;
    }
    /**
     * Looks the container up in the given activity on every call, so the banner goes into the
     * frameLayout of whichever activity called last. Both branches load the same placement; only a
     * load made while no banner view is held also sets the bottom-centre position.
     */
    public void showBannerAdPre(Activity context) {
        Log.d (TAG, "showBannerAd: outside");
       bannerContainer = context.findViewById(R.id.frameLayout);
        if (bannerView == null)
        {
            Log.d (TAG, "showBannerAd: banner is null");
            UnityBanners.setBannerPosition (BannerPosition.BOTTOM_CENTER);
            UnityBanners.loadBanner(context, BannerId);
        }
        else {
            Log.d (TAG, "showBannerAd: banner is not null");
            UnityBanners.loadBanner (context,BannerId);
        }
        // Only this listener moves the loaded view into bannerContainer; nothing else here adds
        // the banner to the layout.
        UnityBanners.setBannerListener(bannerListener);
    }
    /**
     * Shows at once if the SDK is ready. Otherwise it initializes, checks again after about 3000
     * ms, and if initialization has not finished, tries once more another 3000 ms later without
     * checking, so the last attempt comes roughly 6 seconds after the call.
     */
    public void showBannerAd(Activity context){
        if (UnityAds.isReady ())
        {
            Log.d (TAG, "onResume: Direct Banner loaded");
            showBannerAdPre (context);
        }

        else {
            Log.d (TAG, "showBannerAd: Else COnd");
            initializeUnityAds (context);
            // Give the SDK time to initialize, retrying the banner once more after another delay
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    Log.d (TAG, "run: 3000 Else handler running");
                    if (UnityAds.isInitialized ()) {
                        Log.d(TAG, "run: If Condition");
                        showBannerAdPre (context);
                    }
                    else
                    {
                        // This second attempt loads the banner whether or not initialization has
                        // finished by then.
                        new Handler ().postDelayed (new Runnable () {
                            @Override
                            public void run() {
                                Log.d (TAG, "run: Else Cond 3000 Else handler running");
                                showBannerAdPre (context);
                            }
                        },3000);
                    }
                }
            }, 3000);
        }
    }
    /**
     * Set on the SDK by showBannerAdPre; it keeps bannerView and bannerLoad in step with the SDK's
     * banner events.
     */
    IUnityBannerListener bannerListener = new IUnityBannerListener() {
        @Override
        public void onUnityBannerLoaded(String s, View view) {
            bannerLoad = true;
            Log.d(TAG, "onUnityBannerLoaded: upper "+bannerLoad);
            bannerView = view;
            // Old children are cleared first, so the container holds only the newest banner view.
            // A null bannerContainer, left by a layout without frameLayout, throws here and is
            // only logged.
            try{
                if (bannerContainer.getChildCount ()<=0){
                    Log.d (TAG, "onUnityBannerLoaded: bannerContainer.getChildCount() <= 0");
                    bannerContainer.addView(bannerView);
                }
                else {
                    bannerContainer.removeAllViews ();
                    bannerContainer.addView(bannerView);
                }

            }catch (Exception e){
                Log.d (TAG, "onUnityBannerLoaded: Exception"+e.getMessage ());
            }

        }

        @Override
        public void onUnityBannerUnloaded(String s) {
            // Dropping the view makes the next showBannerAdPre take the branch that also sets the
            // position.
            bannerView = null;
            Log.d(TAG, "onUnityBannerUnloaded: ");

        }

        @Override
        public void onUnityBannerShow(String s) {
            Log.d(TAG, "onUnityBannerShow: ");

        }

        @Override
        public void onUnityBannerClick(String s) {
            Log.d(TAG, "onUnityBannerClick: ");
        }

        @Override
        public void onUnityBannerHide(String s) {
            Log.d(TAG, "onUnityBannerHide: ");

        }

        @Override
        public void onUnityBannerError(String s) {
            Log.d(TAG, "onUnityBannerError: "+s);
            // Only an error clears the flag; a later successful load sets it back to true.
            bannerLoad = false;
        }
    };
    /**
     * Asks the SDK to remove the banner; bannerView is cleared only if the SDK then calls
     * onUnityBannerUnloaded.
     */
    public void destroyBanner(){
        Log.d(TAG, "destroyBanner: ");
        UnityBanners.destroy();
    }
    public void loadInterstitialAd(){
        Log.d (TAG, "loadInterstitialAd: in unity");
        UnityAds.load (InterstitialId);
    }
    /**
     * Does nothing when the interstitial is not ready, and mContext changes only when an ad is
     * actually shown.
     */
    public void showInterstial(Activity context){
        if(UnityAds.isReady(InterstitialId)) {
            UnityAds.show (context, InterstitialId);
            mContext = context;
        }
    }
    /**
     * Reads readiness from the SDK on each call instead of keeping a flag as the banner does.
     */
    public boolean isInterstialLoad(){
        return UnityAds.isReady (InterstitialId);
    }
    public boolean isBannerLoad(){
        return bannerLoad;
    }
}
