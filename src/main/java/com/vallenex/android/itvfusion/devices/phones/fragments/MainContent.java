/*
 * Builds the main screen content: a promo area plus tab buttons for live TV, on-demand, recordings
 * and favorites, where the first three open their fragments. getContentView either starts a
 * PromoHandler that cycles through the promoted images, or shows the branded main screen logo. It
 * hides each tab whose entitlement, root object or data manager is absent. The handler drives
 * itself through messages: a promo message asks the image manager for the picture, and a Bitmap or
 * null message shows the image or a logo and schedules the next promo. saveState stops that loop
 * and drops the handler.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.vallenex.android.datamanagers.BrandingDataManager;
import com.vallenex.android.datamanagers.EpgDataManager;
import com.vallenex.android.datamanagers.PromoDataManager;
import com.vallenex.android.datamanagers.RecordingsDataManager;
import com.vallenex.android.datamanagers.VodDataManager;
import com.vallenex.android.dataobjects.FollowUpData;
import com.vallenex.android.dataobjects.ItvList;
import com.vallenex.android.dataobjects.ItvRootObject;
import com.vallenex.android.devicemanagers.ItvEdgeManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.utils.ItvLog;

/**
 * <h1>MainContent</h1>
 *
 * The class represent the default content that is shown in the main screen of the application. if the permission/entitlement package does not support any of the tabs
 * missing tabs would not be presented.<br>
 *
 * the main content can present a promotional picture as well.
 */
public class MainContent extends AbsContent<PromoDataManager, ItvList<ItvRootObject>, Void> {

    @Override
    public Bundle saveState() {

        // Stops the promo loop so no delayed promo message is acted on once the content is saved.
        // The handler is null when getContentView showed the logo instead, or after an earlier
        // saveState.
        if (promoHandler != null) {
            promoHandler.stop();
        }

        promoHandler = null;

        // The bundle is always empty, so the promo position is not kept.
        return new Bundle();
    }

    private static final String TAG = MainContent.class.getSimpleName();
    
    /**
     * Cycles promos on the looper of the thread that creates it. Every message uses what 0, so
     * removeMessages(0) in stop clears all pending ones. mIndex is the promo being loaded or
     * shown, and mActive gates every incoming message.
     */
    private static class PromoHandler extends Handler {
        
        private ImageView mPromoView;
        private int mIndex;
        private PromoDataManager.Promoted[] mPromos;
        private boolean mActive;
        
        private PromoHandler(ImageView promoView, PromoDataManager.Promoted[] promos) {
            mPromoView = promoView;
            mPromoView.setScaleType(ImageView.ScaleType.FIT_XY);
            mPromos = promos;
            mIndex = 0;
            mActive = false;
        }
        
        private void start() {
            // With an empty array nothing is sent and mActive stays false, so the handler stays
            // idle; getContentView only builds it for a non-empty array.
            if (mPromos.length > 0) {
                mActive = true;
                Message promoMessage = obtainMessage(0, mPromos[mIndex]);
                sendMessage(promoMessage);
            }
        }
        
        private void stop() {
            ItvLog.d(TAG, "Stopping promo handler");
            mActive = false;
            removeMessages(0);
        }
        
        @Override
        public void handleMessage(Message msg) {
            
            // Any message handled while inactive is dropped, so a stopped handler neither touches
            // the view nor schedules another promo.
            if (mActive == false) {
                return;
            }
            
            if (msg.obj instanceof PromoDataManager.Promoted) { // This is a promo, needs to be retrieved and loaded
                
                // Builds a what-0 message with arg1 0, arg2 1 and the promo URL as obj, and passes
                // it to the image manager with the view's current pixel size. The rotation only
                // moves on when a message with a Bitmap or null obj is handled.
                Message bitmapMessage = obtainMessage(0, 0, 1, ((PromoDataManager.Promoted) msg.obj).getUrl());
                try {
                    ItvEdgeManager.getInstance().getImageManager().displayImage(mPromoView.getWidth(), mPromoView.getHeight(), bitmapMessage);
                } catch (InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                }
            } else if (msg.obj instanceof Bitmap) { // This is a retrieved promo
                
                PromoDataManager.Promoted promo;
                Message promoMessage;
                
                Bitmap promoImage = (Bitmap)msg.obj;

                // FIT_XY is set again because the null branch switches the view to CENTER for the
                // logo.
                mPromoView.setScaleType(ImageView.ScaleType.FIT_XY);

                if (promoImage != null) {
                    mPromoView.setImageBitmap(promoImage);
                }
                
                // The next promo is requested after the duration of the one just shown at mIndex;
                // after the last promo the index wraps to 0.
                promo = mPromos[mIndex];
                ++mIndex;
                if (mIndex >= mPromos.length) {
                    mIndex = 0;
                }
                promoMessage = obtainMessage(0, mPromos[mIndex]);
                // Example: with three promos and mIndex 2, the promo at index 2 stays for its
                // duration, mIndex wraps to 0, and the request for promo 0 is sent after that
                // delay.
                sendMessageDelayed(promoMessage, promo.getDuration());
            } else if (msg.obj == null) { // No promo image was retrieved, fall back to the logo
                
                Bitmap brandedLogo;
                PromoDataManager.Promoted promo;
                Message promoMessage;
                
                // Shows the branded logo centred, or the bundled logo when branding has none. The
                // failed promo's duration is still waited out before the next promo is tried.
                try {
                    brandedLogo = BrandingDataManager.getInstance().getMainScreenLogo();
                    mPromoView.setScaleType(ImageView.ScaleType.CENTER);

                    if (brandedLogo != null) {
                        mPromoView.setImageBitmap(brandedLogo);
                    } else {
                        mPromoView.setImageResource(R.drawable.mm_logo);
                    }
                } catch (InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                }
                
                // Same wrap-around step as the Bitmap branch, so a failed image does not stall the
                // rotation.
                promo = mPromos[mIndex];
                ++mIndex;
                if (mIndex >= mPromos.length) {
                    mIndex = 0;
                }
                promoMessage = obtainMessage(0, mPromos[mIndex]);
                sendMessageDelayed(promoMessage, promo.getDuration());
            }       
        }
    }

    /**
     * Set only when getContentView finds promos; null otherwise and after saveState.
     */
    private PromoHandler promoHandler;

    @Override
    public View getContentView(ItvList<ItvRootObject> root) throws InstantiationException {

        super.getContentView(root);
        View mainContentLayout;

        mainContentLayout = getInflater().inflate(R.layout.main_content, null);

        // Setup the promo screen
        if (PromoDataManager.isInstantiated() && PromoDataManager.getInstance().getPromoted().length > 0) {

            // Promos take precedence: the else branch shows the branding logo only when the promo
            // manager is absent or has no promos. When neither applies, the view keeps its layout
            // image.
            promoHandler = new PromoHandler((ImageView) mainContentLayout.findViewById(R.id.main_content_promo), PromoDataManager.getInstance().getPromoted());
            promoHandler.start();
        } else if (BrandingDataManager.isInstantiated() && BrandingDataManager.getInstance().getMainScreenLogo() != null) {
            ((ImageView) mainContentLayout.findViewById(R.id.main_content_promo)).setImageBitmap(BrandingDataManager.getInstance().getMainScreenLogo());
        }

        // Setup the tab buttons
        if (FollowUpData.getInstance().hasLiveTv() && getContentRoot().contains(ItvEdgeManager.getInstance().getRootLivetvObject()) && (EpgDataManager.isInstantiated() && EpgDataManager.getInstance().getChannelLineup().length != 0)) {
            // The live TV tab needs the entitlement, its root in the content root list and a
            // non-empty EPG channel lineup. Otherwise it is made INVISIBLE, which keeps its space
            // in the layout.
            mainContentLayout.findViewById(R.id.main_content_live_tv).setOnClickListener(clickListener);
        } else {
            mainContentLayout.findViewById(R.id.main_content_live_tv).setVisibility(View.INVISIBLE);
        }

        if (FollowUpData.getInstance().hasVod() && getContentRoot().contains(ItvEdgeManager.getInstance().getRootVodObject())) {
            mainContentLayout.findViewById(R.id.main_content_vod).setOnClickListener(clickListener);
        } else {
            mainContentLayout.findViewById(R.id.main_content_vod).setVisibility(View.INVISIBLE);
        }

        if (FollowUpData.getInstance().hasRS() && RecordingsDataManager.isInstantiated()) {
            mainContentLayout.findViewById(R.id.main_content_dvr).setOnClickListener(clickListener);
        } else {
            mainContentLayout.findViewById(R.id.main_content_dvr).setVisibility(View.INVISIBLE);
        }

        if (getContentRoot().contains(ItvEdgeManager.getInstance().getRootFavoritesObject())) {
            mainContentLayout.findViewById(R.id.main_content_favorites).setOnClickListener(clickListener);
        } else {
            // Favorites uses GONE instead, so its space collapses; it depends only on the root
            // list, with no entitlement check.
            mainContentLayout.findViewById(R.id.main_content_favorites).setVisibility(View.GONE);
        }

        return mainContentLayout;
    }

    @Override
    public View getTitleView(Void target) throws InstantiationException {
        super.getTitleView(target);
        // An empty placeholder view, so the main screen shows no title content.
        return new View(getContext());
    }

    /**
     * Shared by all four tab buttons and dispatched on the view id. As a field initializer it is
     * already set when getContentView attaches it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            try {
                switch (v.getId()) {
                    case R.id.main_content_live_tv:
                        // Reports the tab entry to analytics, then opens the guide fragment under
                        // the LIVE_TV tag.
                        getFragment().getMainActivity().getAnalyticsListener().onTabEnter(ItvEdgeManager.getInstance().getRootLivetvObject());
                        getFragment().getMainActivity().presentNewFragment(new LiveTvFragment().setRoot(ItvEdgeManager.getInstance().getRootLivetvObject()).setActionBarTitle(R.string.guide).setAnalyticsNavigationEnabled(true), ItvFragmentType.LIVE_TV.name());
                        break;

                    case R.id.main_content_vod:
                        // The inner catch keeps an InstantiationException from the VOD case local
                        // to it, and logs it as a warning.
                        try {
                            getFragment().getMainActivity().getAnalyticsListener().onTabEnter(ItvEdgeManager.getInstance().getRootVodObject());
                            getFragment().getMainActivity().presentNewFragment(new VodPhoneFragment().setRoot(ItvEdgeManager.getInstance().getRootVodObject()).setDefaultContentRoot(VodDataManager.getInstance().getRoot()).setActionBarTitle(R.string.on_demand).setAnalyticsNavigationEnabled(true), ItvFragmentType.VOD.name());
                        } catch (InstantiationException e) {
                            ItvLog.w(TAG, e.toString());
                        }
                        break;

                    case R.id.main_content_dvr:
                        try {
                            // No analytics event is sent for recordings, and the fragment gets a
                            // null default content root.
                            getFragment().getMainActivity().presentNewFragment(new RecordingsCategoriesFragment().setRoot(RecordingsDataManager.getInstance().getRootObject()).setDefaultContentRoot(null).setActionBarTitle(R.string.recordings), ItvFragmentType.RECORDINGS.name());
                        } catch (InstantiationException e) {
                            ItvLog.w(TAG, e.toString());
                        }
                        break;

                    case R.id.main_content_favorites:
                        // The favorites button is wired to this listener, but this case takes no
                        // action.
                        break;
                }
            } catch (FragmentDetachedException e) {
                // A FragmentDetachedException from any case is logged at debug level and the click
                // has no effect.
                ItvLog.d(TAG, e.getMessage());
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
    };
}
