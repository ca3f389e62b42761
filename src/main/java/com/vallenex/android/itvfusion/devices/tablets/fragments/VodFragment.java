/*
 * Hosts the tablet VOD browser: it builds or reuses its layout and, on start, creates the first
 * VodContent over the recommendations root and the VOD categories. Back presses walk its own stack
 * of previously shown category roots. onDefaultContentChanged pushes each replaced root onto that
 * stack unless goBack has locked it, and clears the stack whenever a root category becomes
 * current. restoreState must run before onStart for the saved bundle to reach the first content,
 * and saveSettings delegates to the current content.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vallenex.android.datamanagers.BrandingDataManager;
import com.vallenex.android.datamanagers.RecommendationsDataManager;
import com.vallenex.android.datamanagers.VodDataManager;
import com.vallenex.android.dataobjects.FollowUpData;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.dataobjects.ItvList;
import com.vallenex.android.interfaces.LoadableCategory;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.tablets.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.tablets.views.FragmentLayout;
import com.vallenex.android.utils.ItvLog;

import java.util.Stack;

public class VodFragment extends ItvFragment {
    private static final String TAG = VodFragment.class.getSimpleName();
    private AbsContent<VodDataManager, ItvCommonObject, Integer> content;
    private boolean freshView; //Is the view new or an existing one?
    /**
     * Bundle handed over by restoreState; it is read only when onStart creates the first content,
     * so a later value does not affect content that already exists.
     */
    private Bundle savedContentState;
    
    /**
     * Category roots shown before the current one, most recent on top; goBack pops from it and
     * onDefaultContentChanged pushes onto it. It is created only when a new view is inflated.
     */
    private Stack<ItvCommonObject> backNavigationStack;
    /**
     * True only while goBack presents its target, so that onDefaultContentChanged, if called
     * meanwhile, does not push the root being left.
     */
    private boolean backNavigationStackLocked;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A saved view is reused as is: its listener, background and back stack are kept, and
        // freshView stays false so onStart does not present content again.
        FragmentLayout ret = getSavedView();
        freshView = false;
        if (ret == null) {
            ret = (FragmentLayout) inflater.inflate(R.layout.vod, null);
            try {
                // -1 means no branded background, so the layout's own background is kept.
                if (BrandingDataManager.getInstance().getBackground() != -1) {
                    ret.setBackgroundColor(BrandingDataManager.getInstance().getBackground());
                }
            } catch (java.lang.InstantiationException e1) {
                ItvLog.w(TAG, e1.toString());
            }
            View openCloseButton = ret.findViewById(R.id.vod_size_controller);
            openCloseButton.setOnClickListener(sizeChangeClickListener);
            freshView = true;
            
            backNavigationStack = new Stack<ItvCommonObject>();
            backNavigationStackLocked = false;
        }
        
        // Runs for reused views too, so the size button matches the current fullscreen state; if
        // the fragment is detached the icon is left unchanged and the view is still returned.
        try {
            if (isFullscreen()) { 
                ((ImageView) ret.findViewById(R.id.vod_size_controller)).setImageResource(R.drawable.btn_fullscreen_dn);
            } else {
                ((ImageView) ret.findViewById(R.id.vod_size_controller)).setImageResource(R.drawable.btn_fullscreen_up);
            }
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.getMessage());
        }
        return ret;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            if (freshView) {
                // Existing content is presented again rather than rebuilt.
                if (content == null) {
                    ItvList<ItvCommonObject> categoriesList = new ItvList<ItvCommonObject>();
                    // Recommendations go first when available, so index 0, the start category, is
                    // the recommendations root; otherwise it is the first VOD category.
                    if (FollowUpData.getInstance().hasRecommendations() && RecommendationsDataManager.isInstantiated()) {
                        categoriesList.add(RecommendationsDataManager.getInstance().getVodRecommendationsRoot());
                    }
                    categoriesList.addAll(new ItvList<ItvCommonObject>(
                            VodDataManager.getInstance().getAllCategories()));
                    
                    // savedContentState is null here unless restoreState was called; the title
                    // position starts at 0.
                    content = new VodContent().initialize(
                            getMainActivity(), 
                            VodDataManager.getInstance(),
                            savedContentState,
                            categoriesList.get(0),
                            Integer.valueOf(0));
                }
                this.presentContent(content);
            }
        } catch (java.lang.InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        } catch (FragmentDetachedException e) {
            ItvLog.w(TAG, e.toString());
        }
    }
    
    @Override
    public Bundle saveSettings() {
        return content.saveState();
    }

    @Override
    public void restoreState(Bundle state) {
        savedContentState = state;
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.VOD;
    }
    
    @Override
    public boolean notifyBackPressed() {
        boolean navigated = false;
        ItvLog.d(TAG, "Attempting to remove Extra content");
        // The base class handles the press first; only when it returns false does goBack navigate
        // the category history, and an exception there counts as not navigated.
        if (!super.notifyBackPressed()) {
            try {
                navigated = goBack();
            } catch (java.lang.InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            } catch (FragmentDetachedException e) {
                ItvLog.e(TAG, e.getMessage());
            }
        } else {
            navigated = true;
        }
        
        return navigated;
    }
    
    private boolean goBack() throws java.lang.InstantiationException, FragmentDetachedException {
        boolean navigated = false;
        ItvLog.d(TAG, "Attempting to go back");
        // A single entry equal to the current root would just re-present the same category, so it
        // is dropped and the tree-based path below is taken instead.
        if (backNavigationStack != null && backNavigationStack.size() == 1 &&
                backNavigationStack.peek().equals(content.getContentRoot())) {
            backNavigationStack.pop();
        }
        
        if (backNavigationStack == null || backNavigationStack.size() == 0) {
            // With no history, navigation follows the category tree; at a root category nothing
            // happens and false is returned, leaving the press to the caller.
            if (((LoadableCategory) content.getContentRoot().getType().getDefaultDataManager()).isRootCategory(content.getContentRoot())) {
                ItvLog.d(TAG, "Already on root: " + ((ItvCommonObject) getContent().getContentRoot()).getTitle());
            } else {
                backNavigationStackLocked = true;
                ItvCommonObject contentParent = VodDataManager.getInstance().getParentForCategory(content.getContentRoot());
                // A parent that is not a root category is skipped and its own parent is shown.
                // Example: with B current under R > A > B, A is not a root, so R is presented;
                // with A current, the parent R is a root and is shown itself.
                if (!VodDataManager.getInstance().isRootCategory(contentParent)) {
                    presentContent(new VodContent().initialize(
                            getMainActivity(), 
                            VodDataManager.getInstance(), 
                            new Bundle(),
                            VodDataManager.getInstance().getParentForCategory(contentParent),
                            (Integer) getContent().getTitleRoot()));
                } else {
                    presentContent(new VodContent().initialize(
                            getMainActivity(), 
                            VodDataManager.getInstance(),
                            new Bundle(),
                            contentParent, 
                            (Integer) getContent().getTitleRoot()));
                }
                backNavigationStackLocked = false;
                navigated = true;
            }
        } else {
            ItvLog.d(TAG, "Current title position: " + (Integer) getContent().getTitleRoot());
            ItvLog.d(TAG, "Going back to " + backNavigationStack.peek().getTitle());
            // Pops the most recent earlier root and presents it, keeping the current title
            // position; the lock keeps the root being left off the stack.
            backNavigationStackLocked = true;
            presentContent(new VodContent().initialize(
                    getMainActivity(), 
                    VodDataManager.getInstance(), 
                    new Bundle(),
                    backNavigationStack.pop(), 
                    (Integer) getContent().getTitleRoot()));
            backNavigationStackLocked = false;
            navigated = true;
        }
        
        return navigated;
    }

    @Override
    public Class<?> getDefaultContent() {
        return VodContent.class;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onDefaultContentChanged(AbsContent<?, ?, ?> newContent) {
        // Pushes the root being replaced, unless goBack is presenting a target or there is no
        // content yet.
        if (!backNavigationStackLocked && content != null) {
            ItvLog.d(TAG, "Adding to backstack " + content.getContentRoot().getTitle());
            backNavigationStack.add(content.getContentRoot());
        }
        
        // Reaching a root category resets the history, so a later back press takes the tree path,
        // which stops at the root.
        if (((VodDataManager) newContent.getManager()).isRootCategory(
                (ItvCommonObject) newContent.getContentRoot())) {
            backNavigationStack.clear();
        }
        
        content = (AbsContent<VodDataManager, ItvCommonObject, Integer>) newContent;
    }

    /**
     * Toggles fullscreen from the size button; a detached fragment only logs.
     */
    private View.OnClickListener sizeChangeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                switchSize();
            } catch (FragmentDetachedException e) {
                ItvLog.e(TAG, e.getMessage());
            }
        }
    };

    @Override
    public AbsContent<?, ?, ?> getContent() {
        return content;
    }
}
