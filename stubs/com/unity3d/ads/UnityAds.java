// Stand-in for the Unity Ads 3 SDK: no network and no real ads. Once the SDK is initialized, a
// loaded placement is ready at once, and showing it tells the listeners that it started and was
// watched to the end.
package com.unity3d.ads;

import android.app.Activity;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public final class UnityAds {

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { NOT_INITIALIZED }

    private static boolean initialized;
    private static final Set<IUnityAdsListener> listeners = new LinkedHashSet<>();
    private static final Set<String> readyPlacements = new HashSet<>();

    private UnityAds() {
    }

    public static void initialize(Activity activity, String gameId, boolean testMode) {
        // Ignores all three arguments and counts as initialized at once, where the real SDK
        // initializes in the background and can fail on a bad game ID.
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void addListener(IUnityAdsListener listener) {
        listeners.add(listener);
    }

    public static void load(String placementId) {
        if (!initialized) {
            for (IUnityAdsListener listener : listeners) listener.onUnityAdsError(UnityAdsError.NOT_INITIALIZED, placementId);
            return;
        }
        readyPlacements.add(placementId);
        for (IUnityAdsListener listener : listeners) listener.onUnityAdsReady(placementId);
    }

    /** Whether any placement is ready. */
    public static boolean isReady() {
        return !readyPlacements.isEmpty();
    }

    public static boolean isReady(String placementId) {
        return readyPlacements.contains(placementId);
    }

    public static void show(Activity activity, String placementId) {
        if (!readyPlacements.remove(placementId)) return;
        for (IUnityAdsListener listener : listeners) listener.onUnityAdsStart(placementId);
        for (IUnityAdsListener listener : listeners) listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
    }
}
