/*
 * Application object that stores references to the app's data managers, device managers and
 * communicators, plus one screen wake lock. Each reference starts null and is replaced only
 * through its setter, which stores the argument as given, so passing null clears it. The wake lock
 * is created in onCreate, so acquireWakeLock and releaseWakeLock must not run before it. Both
 * methods report whether they changed the lock's state.
 */
package com.vallenex.android;

import android.app.Application;
import android.os.PowerManager;

import com.vallenex.android.communicators.AnalyticsHttpCommunicator;
import com.vallenex.android.communicators.EdgeHttpCommunicator;
import com.vallenex.android.communicators.MSCSHttpCommunicator;
import com.vallenex.android.communicators.MultiScreenCommunicator;
import com.vallenex.android.communicators.RemoteSchedulerHttpCommunicator;
import com.vallenex.android.datamanagers.AnalyticsDataManager;
import com.vallenex.android.datamanagers.BrandingDataManager;
import com.vallenex.android.datamanagers.EpgDataManager;
import com.vallenex.android.datamanagers.ParentalControlManager;
import com.vallenex.android.datamanagers.PromoDataManager;
import com.vallenex.android.datamanagers.RecommendationsDataManager;
import com.vallenex.android.datamanagers.RecordingsDataManager;
import com.vallenex.android.datamanagers.SearchDataManager;
import com.vallenex.android.datamanagers.TrackingDataManager;
import com.vallenex.android.datamanagers.VodDataManager;
import com.vallenex.android.devicemanagers.ItvEdgeManager;
import com.vallenex.android.devicemanagers.StbManager;

public class ItvFusionApp extends Application {

    /**
     * Process-wide slots for shared service objects; each stays null until its setter is called.
     */
    private AnalyticsHttpCommunicator  analyticsCommunicator  = null;
    private AnalyticsDataManager       analyticsManager       = null;
    private BrandingDataManager        brandingManager        = null;
    private EdgeHttpCommunicator       edgeCommunicator       = null;
    private ItvEdgeManager             edgeManager            = null;
    private EpgDataManager             epgManager             = null;
    private MSCSHttpCommunicator       mscsCommunicator       = null;
    private MultiScreenCommunicator    multiScreenCommunicator= null;
    private RemoteSchedulerHttpCommunicator remoteCommunicator = null;
    private ParentalControlManager     parentalManager        = null;
    private PromoDataManager           promoManager           = null;
    private RecordingsDataManager      recoManager            = null;
    private RecommendationsDataManager recommendationsManager = null;
    private SearchDataManager          searchManager          = null;
    private StbManager                 stbManager             = null;
    private TrackingDataManager        trackingManager        = null;
    private VodDataManager             vodManager             = null;

    /**
     * Null until onCreate; a wake-lock call made before onCreate throws NullPointerException.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        // SCREEN_DIM_WAKE_LOCK keeps the screen on but allows dimming, and ON_AFTER_RELEASE resets
        // the activity timer on release, so the screen stays lit a little longer after
        // releaseWakeLock.
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "com.vallenex.android");
    }

    /**
     * A later call overwrites the stored reference; the other setters in this class behave the
     * same way.
     */
    public void setVodManager(final VodDataManager vodManager) {
        this.vodManager = vodManager;
    }

    public void setEpgManager(final EpgDataManager epgManager) {
        this.epgManager = epgManager;
    }

    public void setRecommendationsManager(final RecommendationsDataManager recommendationsManager) {
        this.recommendationsManager = recommendationsManager;
    }

    public void setRecoManager(final RecordingsDataManager recoManager) {
        this.recoManager = recoManager;
    }

    public void setSearchManager(final SearchDataManager searchManager) {
        this.searchManager = searchManager;
    }

    public void setBrandingManager(final BrandingDataManager brandingManager) {
        this.brandingManager = brandingManager;
    }

    public void setEdgeManager(final ItvEdgeManager edgeManager) {
        this.edgeManager = edgeManager;
    }

    public void setAnalyticsManager(final AnalyticsDataManager analyticsManager) {
        this.analyticsManager = analyticsManager;
    }

    public void setParentalManager(final ParentalControlManager parentalManager) {
        this.parentalManager = parentalManager;
    }

    public void setPromoManager(final PromoDataManager promoManager) {
        this.promoManager = promoManager;
    }

    public void setTrackingManager(final TrackingDataManager trackingManager) {
        this.trackingManager = trackingManager;
    }

    public void setStbManager(final StbManager stbManager) {
        this.stbManager = stbManager;
    }

    public void setEdgeCommunicator(final EdgeHttpCommunicator edgeCommunicator) {
        this.edgeCommunicator = edgeCommunicator;
    }

    public void setAnalyticsCommunicator(final AnalyticsHttpCommunicator analyticsCommunicator) {
        this.analyticsCommunicator = analyticsCommunicator;
    }

    public void setMscsCommunicator(final MSCSHttpCommunicator mscsCommunicator) {
        this.mscsCommunicator = mscsCommunicator;
    }

    public void setMultiScreenCommunicator(final MultiScreenCommunicator multiScreenCommunicator) {
        this.multiScreenCommunicator = multiScreenCommunicator;
    }

    public void setRemoteCommunicator(final RemoteSchedulerHttpCommunicator remoteCommunicator) {
        this.remoteCommunicator = remoteCommunicator;
    }

    /**
     * Acquires only when not already held, so repeated calls never stack acquisitions on the
     * reference-counted lock: the first call returns true, and a second returns false until a
     * release.
     */
    public boolean acquireWakeLock() {
        boolean result = false;
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
            result = true;
        }
        return result;
    }

    /**
     * Releases only while held, so an unmatched call does nothing: after one acquire, the first
     * release returns true and the next returns false.
     */
    public boolean releaseWakeLock() {
        boolean result = false;
        if (wakeLock.isHeld()) {
            wakeLock.release();
            result = true;
        }
        return result;
    }
}
