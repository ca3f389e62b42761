/*
 * Builds a tablet VOD browsing screen made of a title bar and a vertical stack of horizontal
 * galleries. For the content, the chosen category is loaded in the background, then one gallery of
 * its own playables is added at index 0, and LoadSubCategories appends one gallery per loaded sub
 * category at indexes 1 and up. Each gallery with a paging listener fetches more items through
 * LoadMoreAssets when scrolled near its end. The title is either a scrollable selector of
 * top-level categories with arrows, or a breadcrumb path for nested categories. The
 * loadingNextPage flags, the uiInvalidated gate and two scroll offsets are shared between UI
 * callbacks and background tasks, and the offsets are carried into saved state or into new
 * instances opened by clicks.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.datamanagers.BrandingDataManager;
import com.vallenex.android.datamanagers.RecommendationsDataManager;
import com.vallenex.android.datamanagers.VodDataManager;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.dataobjects.ItvList;
import com.vallenex.android.dataobjects.ItvPlayableObject;
import com.vallenex.android.interfaces.LoadableCategory;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.tablets.adapters.VodAssetsAdapter;
import com.vallenex.android.itvfusion.devices.tablets.views.ExtendedHorizontalScrollView;
import com.vallenex.android.itvfusion.devices.tablets.views.ExtendedScrollView;
import com.vallenex.android.itvfusion.devices.tablets.views.HorizontalGallery;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.util.List;
import java.util.Stack;

public class VodContent extends AbsContent<VodDataManager, ItvCommonObject, Integer> {

    private static final String TAG = VodContent.class.getSimpleName();

    /**
     * Per-gallery paging flags, indexed by each gallery's R.id.index tag: slot 0 is the main
     * playables gallery and slots 1..n are sub category galleries. A true slot blocks further page
     * requests, either because a load is in flight or because the category end was already
     * reached. The array is replaced whenever content is rebuilt.
     */
    private boolean[] loadingNextPage;
    /**
     * Horizontal offset of the top-level category selector. It is seeded from the Integer title
     * root in getTitleView, updated by the scroll listener, and returned by getTitleRoot, so a
     * VodContent opened from a click restores the same selector offset.
     */
    private int titleScrollPosition;
    /**
     * Vertical offset of the galleries' ExtendedScrollView. It is read from the saved Bundle key
     * "SCROLL_POSITION", applied each time a sub category gallery is added, and written back under
     * the same key by saveState.
     */
    private int contentScrollPosition;
    /**
     * Width of the selector scroll view, measured just before the breadcrumb replaces it; it is
     * written to the debug log.
     */
    private int scrollViewWidth;
    /**
     * Set when addContentForCategory rebuilds the galleries and cleared in
     * LoadSubCategories.onPostExecute. While it is true, the visible-items listener starts no page
     * loads, so paging cannot touch flags or galleries from an earlier build.
     */
    private boolean uiInvalidated;

    /**
    *
     * Initializer
     * @param context Context that this Fragment will operate in
     * @param manager DataManager that will provide the content
     * @param savedState Saved state of this Fragment, if any
     * @param root Root top node in the hierarchy tree (the grid, list or other container)
     * @param titleRoot Root title node (the top title part)
     * @return Current instance
    */
    @Override
    public VodContent initialize(Context context, VodDataManager manager, Bundle savedState, ItvCommonObject root, Integer titleRoot) {
        // All stored state lives in AbsContent. Returning this with the narrower VodContent type
        // lets the click listeners chain initialize straight into presentContent.
        super.initialize(context, manager, savedState, root, titleRoot);
        return this;
    }

    /**
    *
     * Creates and returns the View representing the container (grid, list or other layout) of this Fragment content
     * @param contentRoot Root top node in the hierarchy tree
     * @return Content view
    */
    @Override
    public View getContentView(ItvCommonObject contentRoot) throws InstantiationException {

        View vodContent;

        // A saved view is returned as it is, with no reload, so galleries, adapters and already
        // loaded pages survive a fragment re-display.
        if (getSavedContentView() != null) {
            vodContent = getSavedContentView();

        } else {
            // The superclass call runs first, and only on this first build.
            super.getContentView(contentRoot);

            // Initialize per-gallery "loading next page" flags
            loadingNextPage = new boolean[VodDataManager.getInstance().getAllCategories().length];

            // Retrieve scroll position
            contentScrollPosition = getSavedState().getInt("SCROLL_POSITION", 0);

            // The layout is inflated without a parent, so it is not attached until the caller
            // places the returned view.
            vodContent = getInflater().inflate(R.layout.vod_content, null);

            try {
                if (BrandingDataManager.isInstantiated()) {
                    // Branding is keyed by the top-level category, so nested categories share
                    // their root's background. When no root is found, the content root's own
                    // branding is tried instead.
                    ItvCommonObject rootCategory = VodDataManager.getInstance().getRootForCategory(contentRoot);
                    if (rootCategory == null) {
                        rootCategory = contentRoot;
                    }
                    if (rootCategory != null) {
                        BrandingDataManager.VodCategoryBranding categoryBranding = BrandingDataManager.getInstance().getBrandingForCategory(rootCategory);
                        if (categoryBranding != null && categoryBranding.hasBackgroundColor()) {
                            vodContent.setBackgroundColor(categoryBranding.getBackgroundColor());
                        }
                    }
                }
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }

            // The view is stored before the asynchronous load starts, so a later call reuses it
            // even while galleries are still being filled in.
            setContentView(vodContent);

            displayContent(vodContent, contentRoot);
        }

        return vodContent;
    }

    /**
    *
     * Fetches the needed data to display the current content
     * @param vodContent The parent container's View where the sub categories will be inserted
     * @param category The current category to display. This category will be broken down to its sub categories and each
     *                 one of those will be displayed under the passed in category
    */
    private void displayContent(final View vodContent, ItvCommonObject category) {
        // Network loading runs off the UI thread. The sub category load must finish before
        // onPostExecute builds galleries from the data manager's cached results.
        new AsyncTask<ItvCommonObject, Void, ItvCommonObject>() {

            @Override
            protected ItvCommonObject doInBackground(ItvCommonObject... param) {
                try {
                    ItvLog.d(TAG, "Displaying content for " + param[0].getType());
                    ((LoadableCategory) param[0].getType().getDefaultDataManager()).loadSubCategory(param[0]);
                } catch (EdgeCommException e) {
                    // Cancelling means AsyncTask calls onCancelled instead of onPostExecute. A
                    // communication or manager failure then reports onCommError and builds no
                    // galleries.
                    cancel(true);
                } catch (InstantiationException e) {
                    cancel(true);
                }
                // The same category object is passed through so onPostExecute knows what to
                // render. A cancelled task never delivers this value to onPostExecute.
                return param[0];
            }

            @Override
            protected void onPostExecute(ItvCommonObject param) {
                if (vodContent != null) {
                    try {
                        // The galleries go into the vod_expanded_galleries LinearLayout, whose
                        // parent is expected to be the ExtendedScrollView that LoadSubCategories
                        // later scrolls.
                        addContentForCategory((LinearLayout) vodContent.findViewById(R.id.vod_expanded_galleries), param);
                    } catch (InstantiationException e) {
                        ItvLog.w(TAG, e.toString());
                    }
                }
            }

            @Override
            protected void onCancelled(ItvCommonObject param) {
                onCommError();
            }
        }.execute(category);


    }

    /**
    *
     * Queries and displays the sub categories of the given category. For each sub category of type 'Category' another separate
     * category-specific query will be issued
     * @param categoriesView The parent container's View where the categories will be inserted
     * @param categoryRoot The current category to display. This category will be broken down to its sub categories and each
     *                 one of those will be displayed under the passed in category
     * @throws InstantiationException If the Data Manager for the current category type cannot be instantiated
    */
    private void addContentForCategory(final LinearLayout categoriesView, final ItvCommonObject categoryRoot) throws InstantiationException {
        // Clearing first makes a rebuild start from an empty container, so the main gallery always
        // ends up as the first child.
        categoriesView.removeAllViews();

        // Paging stays blocked from here until LoadSubCategories.onPostExecute, because the flag
        // array is about to be replaced and the sub category galleries do not exist yet.
        uiInvalidated = true;

        final LoadableCategory dataManager = (LoadableCategory) categoryRoot.getType().getDefaultDataManager();

        // The flag array gets one slot per sub category plus slot 0 for the main gallery. For
        // example, 3 sub categories give a length of 4, with indexes 0 to 3.
        int subCatCount = dataManager.getAllSubCategories(categoryRoot).size();
        // Initialize per-gallery "loading next page" flags
        loadingNextPage = new boolean[subCatCount + 1];

        loadingNextPage[0] = false;

        // First add all the playables, then if needed the horizontal galleries under them
        RelativeLayout mainCategoryContent = (RelativeLayout)
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.vod_single_category, null);
        // INVISIBLE rather than GONE keeps the title row's space, so the main gallery lines up
        // with the titled sub category galleries below it.
        mainCategoryContent.findViewById(R.id.vod_expanded_single_gallery_title).setVisibility(View.INVISIBLE);
        HorizontalGallery gallery = (HorizontalGallery) mainCategoryContent.findViewById(R.id.vod_expanded_single_gallery_gallery);
        // Only galleries of CATEGORY type get the paging listener; other types show their first
        // page only.
        if (categoryRoot.getType() == ItvObjectType.CATEGORY) {
            gallery.setOnVisibleItemsChangeListener(onItemSelectedListener);
        }
        gallery.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The vod_category tag marks this as the main gallery. The listener and LoadMoreAssets
        // check for this tag to choose the category's own data manager instead of VodDataManager.
        gallery.setTag(R.id.vod_category, categoryRoot);
        gallery.setTag(R.id.index, 0);
        gallery.setFocusableInTouchMode(true);

        gallery.setAdapter(new VodAssetsAdapter<ItvCommonObject>(getContext(), R.layout.vod_assets_item, (List<ItvCommonObject>) dataManager.getCategoryPlayables(categoryRoot, true)));
        gallery.setOnChildClickListener(onItemClickListener);

        // With no playables the whole row is collapsed, and only the sub category galleries
        // appear.
        if (dataManager.getCategoryPlayables(categoryRoot, true).isEmpty()) {
            mainCategoryContent.setVisibility(View.GONE);
        }

        categoriesView.addView(mainCategoryContent);

        // Sub category galleries are loaded and appended after the main row is in place, so they
        // appear beneath it in the container.
        new LoadSubCategories().execute(categoriesView);
    }

    /**
     * Triggers lazy paging as a gallery scrolls. The index tag selects the flag slot and the
     * category tag selects which data to request.
     */
    private HorizontalGallery.OnVisibleItemsChangeListener onItemSelectedListener = new HorizontalGallery.OnVisibleItemsChangeListener() {

        @Override
        public void onVisibleItemsChange(HorizontalGallery horizontalGallery, int firstVisibleIndex, int lastVisibleIndex, int totalItems) {

            int index = (Integer) horizontalGallery.getTag(R.id.index);

            ItvCommonObject root;

            // The tag may and will be one of two depending if we're loading a category above sub categories or
            // handling items from the sub categories
            if (horizontalGallery.getTag(R.id.vod_category) != null) {
                root = (ItvCommonObject) horizontalGallery.getTag(R.id.vod_category);
            } else {
                root = (ItvCommonObject) horizontalGallery.getTag(R.id.vod_subcategory);
            }

            try {
                // Load some more if we're not loading the next page already and the last visible item
                // is within 25 items of the end of this gallery's data.
                if (!uiInvalidated && index < loadingNextPage.length && lastVisibleIndex > totalItems - 25 && !loadingNextPage[index] && !VodDataManager.getInstance().isEndOfCategoryReached(root)) {
                    // The flag is set before the task starts, so the many scroll callbacks that
                    // follow cannot launch duplicate requests for the same gallery.
                    // LoadMoreAssets.onPostExecute clears it.
                    loadingNextPage[index] = true;
                    new LoadMoreAssets().execute(horizontalGallery);

                }
            } catch (InstantiationException e) {
                // Ignore the error
            }
        }

        @Override
        public void onScroll(int x) {

        }
    };

    /**
     * Dispatches a gallery item tap by the tagged object's type. Any type without a case here is
     * ignored.
     */
    private HorizontalGallery.OnChildClickListener onItemClickListener = new HorizontalGallery.OnChildClickListener() {
        @Override
        public void onChildClick(HorizontalGallery horizontalGallery, final View child) {
            ItvLog.d(TAG, "" + child.getTag(R.id.index));
            ItvCommonObject object = (ItvCommonObject) child.getTag();
            switch (object.getType()) {
                case ASSET:
                    // The item is activated for feedback, preview is called, and a posted runnable
                    // deactivates the item 200 ms later on the UI thread.
                    child.setActivated(true);
                    preview(object);
                    // Keep the item activated briefly so the user can see some feedback
                    child.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            child.setActivated(false);
                        }
                    }, 200);
                    break;
                case CATEGORY:
                    try {
                        // Drilling into a sub category opens a new VodContent with an empty
                        // Bundle, so its vertical scroll starts at 0. The current selector offset
                        // is passed as its title root.
                        getFragment().presentContent(new VodContent().initialize(getContext(), VodDataManager.getInstance(), new Bundle(), object, getTitleRoot()));
                    } catch (InstantiationException e) {
                        ItvLog.w(TAG, e.toString());
                    }
                    break;
                case BUNDLE:
                    child.setActivated(true);
                    preview(object);
                    // Keep the item activated briefly so the user can see some feedback
                    child.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            child.setActivated(false);
                        }
                    }, 200);
                    break;
            }
        }
    };

    /**
    *
     * Retrieves more Assets for a given category. Call only if currently visible items are near the end of a category content.
     * New items are appended after the existing ones.
    */
    private class LoadMoreAssets extends AsyncTask<HorizontalGallery, Void, HorizontalGallery> {
        private ItvList<ItvCommonObject> nextPage;
        private ItvCommonObject root = null;

        @Override
        protected HorizontalGallery doInBackground(HorizontalGallery... param) {
            try {
                // If its one of the categories above sub categories
                if (param[0].getTag(R.id.vod_category) != null) {
                    root = (ItvCommonObject) param[0].getTag(R.id.vod_category);
                    ItvLog.d(TAG, " Requesting more for " + root.getTitle());
                    nextPage = ((LoadableCategory) root.getType().getDefaultDataManager()).getNextPage(root);
                    ItvLog.d(TAG, "Got " + nextPage.size() + " for " + root.getTitle());
                } else {
                    // Else its one of the sub categories
                    root = (ItvCommonObject) param[0].getTag(R.id.vod_subcategory);
                    ItvLog.d(TAG, " Requesting more for " + root.getTitle());
                    nextPage = VodDataManager.getInstance().getNextPage(root);
                    ItvLog.d(TAG, "Got " + nextPage.size() + " for " + root.getTitle());
                }
            } catch (EdgeCommException e) {
                // On either failure the task is cancelled, so onPostExecute does not append
                // anything.
                cancel(true);
            } catch (InstantiationException e) {
                cancel(true);
            }

            return param[0];
        }

        @Override
        protected void onPostExecute(HorizontalGallery param) {
            ((VodAssetsAdapter) param.getAdapter()).addAll(nextPage);
            param.notifyDataSetChanged();
            loadingNextPage[(Integer) param.getTag(R.id.index)] = false;
        }

        /**
         * Nothing is reset here, so this gallery's loadingNextPage slot stays true and its
         * listener requests no further pages.
         */
        @Override
        protected void onCancelled(HorizontalGallery param) {

        }
    }

    /**
    *
     * Access the data managers and populates the horizontal galleries into the parent Fragment
    */
    private class LoadSubCategories extends AsyncTask<LinearLayout, Void, LinearLayout> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected LinearLayout doInBackground(final LinearLayout... param) {
            try {
                int loaded = 0;

                // Recommendations are based on the currently playing asset
                if (getContentRoot().getType() == ItvObjectType.RECOMMENDATION) {
                    ItvPlayableObject currentAsset = getFragment().getMainActivity().getCurrentAssetPlayable();
                    if (currentAsset != null) {
                        RecommendationsDataManager.getInstance().setLastSeenAsset(currentAsset);

                        loadingNextPage = new boolean[RecommendationsDataManager.getInstance().getAllSubCategories(null).size() + 1];
                    }
                }

                // The list is fetched from the content root's own manager, which may be the
                // recommendations manager rather than VodDataManager.
                ItvList<ItvCommonObject> subcategories = ((LoadableCategory) getContentRoot().getType().getDefaultDataManager()).getAllSubCategories(getContentRoot());

                for (final ItvCommonObject subCategory : subcategories) {
                    try {
                        ((LoadableCategory) subCategory.getType().getDefaultDataManager()).loadSubCategory(subCategory);
                    } catch (EdgeCommException e) {
                        // The sub category is skipped and the remaining ones still load.
                        ItvLog.w(TAG, e.toString());
                        continue;
                    } catch (InstantiationException e) {
                        // A manager that cannot be created stops the whole task, unlike a
                        // communication error, which skips only one sub category.
                        cancel(true);
                        return null;
                    }
                    // Only successfully loaded sub categories are counted, so gallery indexes stay
                    // contiguous. For example, with sub categories A, B and C where B fails, A
                    // gets index 1 and C gets index 2.
                    loaded++;
                    // A final copy is taken because the runnable runs later on the UI thread,
                    // after loaded has moved on.
                    final int index = loaded;
                    param[0].post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ItvLog.d(TAG, subCategory.toString());
                                // The slot starts as true when the category has already been fully
                                // loaded, so the listener never requests a page it knows is empty.
                                loadingNextPage[index] = VodDataManager.getInstance().isEndOfCategoryReached(subCategory);
                                RelativeLayout category = (RelativeLayout) ((LayoutInflater) param[0].getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.vod_single_category, null);
                                // The up button is hidden on sub category rows only; the main row
                                // built in addContentForCategory keeps its own.
                                category.findViewById(R.id.vod_expanded_single_gallery_upbtn).setVisibility(View.GONE);
                                ((TextView) category.findViewById(R.id.vod_expanded_single_gallery_title)).setText(subCategory.getTitle());
                                HorizontalGallery gallery = (HorizontalGallery) category.findViewById(R.id.vod_expanded_single_gallery_gallery);
                                if (subCategory.getType() == ItvObjectType.CATEGORY) {
                                    gallery.setOnVisibleItemsChangeListener(onItemSelectedListener);
                                }
                                // The vod_subcategory tag (rather than vod_category) sends paging
                                // for this gallery through VodDataManager in LoadMoreAssets.
                                gallery.setTag(R.id.vod_subcategory, subCategory);
                                gallery.setTag(R.id.index, index);
                                gallery.setInitialPosition(100);

                                List<ItvCommonObject> subCatContent = (List<ItvCommonObject>) ((LoadableCategory) subCategory.getType().getDefaultDataManager()).getCategory(subCategory, true);
                                gallery.setAdapter(new VodAssetsAdapter<ItvCommonObject>(param[0].getContext(), R.layout.vod_assets_item, subCatContent));

                                // The emptiness check uses the manager matching the sub category
                                // type. An empty row is still added, but as GONE, so it keeps its
                                // index while taking no space.
                                if (subCategory.getType() == ItvObjectType.RECOMMENDATION) {
                                    if (RecommendationsDataManager.getInstance().getCategoryPlayables(subCategory, true).isEmpty()) {
                                        category.setVisibility(View.GONE);
                                    }
                                } else {
                                    if (VodDataManager.getInstance().getCategory(subCategory, true).isEmpty()) {
                                        category.setVisibility(View.GONE);
                                    }
                                }

                                gallery.setOnChildClickListener(onItemClickListener);

                                ((ExtendedScrollView) param[0].getParent()).setScrollPosition(contentScrollPosition);

                                param[0].addView(category);
                            } catch (InstantiationException e) {
                                ItvLog.w(TAG, e.toString());
                            }

                        }
                    });
                }
            } catch (InstantiationException e) {
                cancel(true);
                return null;
            } catch (FragmentDetachedException e) {
                // A detached fragment stops the task before any further rows are queued.
                cancel(true);
                return null;
            }

            // Returning the container lets onPostExecute run. A cancelled or failed run returns
            // null and leaves uiInvalidated set.
            return param[0];
        }

        @Override
        public void onPostExecute(LinearLayout item) {
            // Paging is re-enabled only after the background loop has finished.
            uiInvalidated = false;
        }

        @Override
        public void onCancelled(LinearLayout item) {

        }
    }

    /**
     *
     * Sets the currently selected category in the category selector container
     * @param categoriesSelector Parent categories root View
     */
    private void setSelectedCategory(LinearLayout categoriesSelector) {
        for (int i = 0; i < categoriesSelector.getChildCount(); i++) {
            if (getContentRoot() != null && ((ItvCommonObject) categoriesSelector.getChildAt(i).getTag()).equals(getContentRoot())) {
                categoriesSelector.getChildAt(i).setEnabled(false);
                categoriesSelector.getChildAt(i).setSelected(true);
            } else {
                categoriesSelector.getChildAt(i).setEnabled(true);
                categoriesSelector.getChildAt(i).setSelected(false);
            }
        }
    }

    /**
     *
     * Populates the parent categories of the current category (if existent). This will build the category hierarchy for the current content
     * @param categoriesSelector Parent categories selector View
     * @param currentCategory Current rendered category
     * @throws InstantiationException If DataManager fails to be instantiated when trying to access one of the parent categories in the chain
     */
    private void populateRootCategories(LinearLayout categoriesSelector, ItvCommonObject currentCategory) throws InstantiationException {
        // A root category gets the full top-level selector with itself highlighted. Any deeper
        // category gets a breadcrumb instead.
        if (((LoadableCategory) currentCategory.getType().getDefaultDataManager()).isRootCategory(currentCategory)) {
            populateRootCategories(categoriesSelector);
            setSelectedCategory(categoriesSelector);
        } else {
            ItvCommonObject category = currentCategory;
            Stack<ItvCommonObject> categoryPath = new Stack<ItvCommonObject>();
            do {
                // Each category is inserted at the bottom of the stack, so the current category
                // stays on top. For current C with parent P and root R, the stack becomes [R, P,
                // C], and C is popped first.
                categoryPath.insertElementAt(category, 0);
                category = VodDataManager.getInstance().getParentForCategory(category);
            } while (!VodDataManager.getInstance().isRootCategory(category));
            // The root that ended the loop is added last, at the bottom, so the path always starts
            // at a root category.
            categoryPath.insertElementAt(category, 0);
            ItvLog.d(TAG, "Category path length: " + categoryPath.size());
            populateRootCategories(categoriesSelector, categoryPath);
        }
    }

    @SuppressLint("NewApi")
    private void populateRootCategories(final LinearLayout categoriesSelector) throws InstantiationException {
        // Every entry has the fixed day_width, which the arrow scroll calculations rely on to step
        // by whole entries.
        ViewGroup.LayoutParams categoryParams = new ViewGroup.LayoutParams((int) getContext().getResources().getDimension(R.dimen.day_width), ViewGroup.LayoutParams.MATCH_PARENT);
        categoriesSelector.removeAllViews();
        ItvList<ItvCommonObject> rootCategories = new ItvList<ItvCommonObject>();
        // The recommendations entry comes first, and only when its manager exists; the VOD
        // top-level categories follow in their manager's order.
        if (RecommendationsDataManager.isInstantiated()) {
            rootCategories.add(RecommendationsDataManager.getInstance().getVodRecommendationsRoot());
        }
        rootCategories.addAll(new ItvList<ItvCommonObject>(VodDataManager.getInstance().getAllCategories()));
        for (final ItvCommonObject category : rootCategories) {
            LinearLayout categoryView = (LinearLayout) getInflater().inflate(R.layout.vod_category, null);
            TextView categoryTitle = (TextView) categoryView.findViewById(R.id.vod_category_title);
            categoryView.setLayoutParams(categoryParams);
            ImageView categoryIcon = (ImageView) categoryView.findViewById(R.id.vod_category_icon);
            categoryTitle.setText(category.getTitle());

            // Apply the category branding (background color and icon), if any
            if (BrandingDataManager.isInstantiated()) {
                ItvCommonObject rootCategory = category;
                if (rootCategory != null) {
                    try {
                        BrandingDataManager.VodCategoryBranding categoryBranding = BrandingDataManager.getInstance().getBrandingForCategory(rootCategory);
                        if (categoryBranding != null && categoryBranding.hasBackgroundColor()) {
                            // The gradient runs from the brand colour down to a fixed dark colour.
                            // Its centre at 80% of the height keeps the brand colour over most of
                            // the entry.
                            GradientDrawable brandedBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{categoryBranding.getBackgroundColor(), categoryBranding.getBackgroundColor(), 0xE1191919});
                            brandedBackground.setGradientCenter(0f, 0.8f);
                            Drawable currentBackground = categoryView.getBackground();
                            // The branded gradient is layer 0, so it is drawn beneath the layout's
                            // existing background drawable.
                            Drawable[] layers = new Drawable[2];
                            layers[0] = brandedBackground;
                            layers[1] = currentBackground;
                            LayerDrawable categoryBackgroundDrawable = new LayerDrawable(layers);
                            // setBackground only exists from API 16, so older devices use the
                            // deprecated setBackgroundDrawable.
                            if (Build.VERSION.SDK_INT < 16) {
                                categoryView.setBackgroundDrawable(categoryBackgroundDrawable);
                            } else {
                                categoryView.setBackground(categoryBackgroundDrawable);
                            }
                        }
                        if (categoryBranding != null && categoryBranding.hasIcon()) {
                            categoryIcon.setImageBitmap(categoryBranding.getIcon());
                        }
                    } catch (InstantiationException e) {
                        ItvLog.w(TAG, e.toString());
                    }
                }
            }

            // The tag carries the category for categoryClickListener and for the equality check in
            // setSelectedCategory.
            categoryView.setTag(category);
            categoryView.setOnClickListener(categoryClickListener);
            categoriesSelector.addView(categoryView);
        }

        // This runs after layout, when widths are known, so showArrows can compare them and the
        // saved offset can be applied.
        categoriesSelector.post(new Runnable() {
            @Override
            public void run() {
                // Always check for horizontal scroll arrows
                showArrows((ExtendedHorizontalScrollView) categoriesSelector.getParent());
                ((ExtendedHorizontalScrollView) categoriesSelector.getParent()).scrollTo(titleScrollPosition, 0);
            }
        });

        ((ExtendedHorizontalScrollView) categoriesSelector.getParent()).setScrollStateListener(new ExtendedHorizontalScrollView.IScrollStateListener() {

            @Override
            public void onScrollMostRight(View horizontalScrollView) {
                ((View) horizontalScrollView.getParent()).findViewById(R.id.vod_arrow_right).setVisibility(View.INVISIBLE);
            }

            @Override
            public void onScrollMostLeft(View horizontalScrollView) {
                ((View) horizontalScrollView.getParent()).findViewById(R.id.vod_arrow_left).setVisibility(View.INVISIBLE);
            }

            @Override
            public void onScrollFromMostLeft(View horizontalScrollView) {
                ((View) horizontalScrollView.getParent()).findViewById(R.id.vod_arrow_left).setVisibility(View.VISIBLE);
            }

            @Override
            public void onScrollFromMostRight(View horizontalScrollView) {
                ((View) horizontalScrollView.getParent()).findViewById(R.id.vod_arrow_right).setVisibility(View.VISIBLE);
            }

            @Override
            public void onScrollChanged(int x) {
                titleScrollPosition = x;
            }
        });
    }

    /**
     * Shows the left arrow when scrolled past 0, and the right arrow while content remains to the
     * right. For example, with 1500 px of entries in a 900 px viewport, the right arrow shows
     * while scrollX is below 600.
     */
    private void showArrows(ExtendedHorizontalScrollView categoriesSelector) {
        ItvLog.d(TAG, "Currently scrolled position: " + categoriesSelector.getScrollX());
        if (categoriesSelector.getScrollX() > 0) {
            ((View) categoriesSelector.getParent()).findViewById(R.id.vod_arrow_left).setVisibility(View.VISIBLE);
        } else {
            ((View) categoriesSelector.getParent()).findViewById(R.id.vod_arrow_left).setVisibility(View.INVISIBLE);
        }

        if (categoriesSelector.getScrollX() < categoriesSelector.getChildAt(0).getWidth() - categoriesSelector.getWidth()) {
            ((View) categoriesSelector.getParent()).findViewById(R.id.vod_arrow_right).setVisibility(View.VISIBLE);
        } else {
            ((View) categoriesSelector.getParent()).findViewById(R.id.vod_arrow_right).setVisibility(View.INVISIBLE);
        }

        ((View) categoriesSelector.getParent()).findViewById(R.id.vod_arrow_left).setOnClickListener(leftArrowListener);
        ((View) categoriesSelector.getParent()).findViewById(R.id.vod_arrow_right).setOnClickListener(rightArrowListener);
    }

    /**
     * Replaces the whole title bar, including the selector scroll view, with a single breadcrumb
     * text. Each pop prepends a title, and " > " is added while more items remain. For example,
     * [R, P, C] gives "R > P > C".
     */
    private void populateRootCategories(LinearLayout categoriesSelector, Stack<ItvCommonObject> path) {
        RelativeLayout titleBar = ((RelativeLayout) categoriesSelector.getParent().getParent());
        titleBar.removeAllViews();
        scrollViewWidth = ((ExtendedHorizontalScrollView) (categoriesSelector.getParent())).getWidth();
        ItvLog.d(TAG, "ScrollView width: " + scrollViewWidth);
        ViewGroup.LayoutParams categoryParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        String categoryPath = "";
        while (!path.isEmpty()) {
            ItvCommonObject category = path.pop();
            categoryPath = category.getTitle() + categoryPath;

            if (path.size() != 0) {
                categoryPath = " > " + categoryPath;
            }
        }

        ItvLog.d(TAG, categoryPath);

        TextView categoryPathView = (TextView) getInflater().inflate(R.layout.epg_day, null);
        categoryPathView.setLayoutParams(categoryParams);
        categoryPathView.setSingleLine();
        // Ellipsizing at the start trims the root end first, so the current category stays
        // readable on narrow bars.
        categoryPathView.setEllipsize(TextUtils.TruncateAt.START);
        categoryPathView.setText(categoryPath);
        categoryPathView.setFocusable(false);
        categoryPathView.setBackgroundResource(R.drawable.day_selector_doublesided);
        titleBar.addView(categoryPathView);
    }

    /**
     * Computes a scroll target one viewport of whole entries to the right. For example, with
     * day_width 200, width 900 and scrollX 450: 4 visible entries, the floor puts the first entry
     * at 2, and the target is (2+4)*200 = 1200.
     */
    private int getScrollDistanceRight(ExtendedHorizontalScrollView scrollView) {
        int currentPosition = scrollView.getScrollX();
        int width = scrollView.getWidth();
        int dayWidth = (int) getContext().getResources().getDimension(R.dimen.day_width);

        int visibleDays = width / dayWidth;

        int currentlyVisibleView = (int) Math.floor((double) currentPosition / dayWidth);

        return (currentlyVisibleView + visibleDays) * dayWidth;
    }

    /**
     * Mirrors the right step, but rounds up so a partly shown entry counts as passed. For example,
     * with day_width 200, width 900 and scrollX 1000: the ceiling gives 5, and the target is
     * (5-4)*200 = 800.
     */
    private int getScrollDistanceLeft(ExtendedHorizontalScrollView scrollView) {
        int currentPosition = scrollView.getScrollX();
        int width = scrollView.getWidth();
        int dayWidth = (int) getContext().getResources().getDimension(R.dimen.day_width);

        int visibleDays = width / dayWidth;

        int currentlyVisibleView = (int) Math.ceil((double) currentPosition / dayWidth);

        return (currentlyVisibleView - visibleDays) * dayWidth;
    }

    private View.OnClickListener categoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens the tapped top-level category as new content with an empty Bundle, passing the
            // current selector offset as its title root.
            final ItvCommonObject category = (ItvCommonObject) view.getTag();
            try {
                getFragment().presentContent(new VodContent().
                        initialize(getContext(), VodDataManager.getInstance(), new Bundle(), category, getTitleRoot()));
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
    };

    private View.OnClickListener leftArrowListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The arrow's parent is expected to hold the selector scroll view as its first child;
            // that child sets the distance and the smooth scroll is applied to
            // vod_categories_selector.
            int width = getScrollDistanceLeft((ExtendedHorizontalScrollView) (((ViewGroup) v.getParent()).getChildAt(0)));
            ((ExtendedHorizontalScrollView) (((View) v.getParent()).findViewById(R.id.vod_categories_selector))).smoothScrollTo(width, 0);
        }
    };

    private View.OnClickListener rightArrowListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int width = getScrollDistanceRight((ExtendedHorizontalScrollView) (((ViewGroup) v.getParent()).getChildAt(0)));
            ((ExtendedHorizontalScrollView) (((View) v.getParent()).findViewById(R.id.vod_categories_selector))).smoothScrollTo(width, 0);
        }
    };

    @Override
    public View getTitleView(Integer contentTitle, ViewGroup rootView) throws InstantiationException {
        ItvLog.d(TAG, "Getting title view for " + getContentRoot().getTitle());
        View vodTitle;

        // A saved title view is reused, so the selector keeps its views and scroll listener
        // without a rebuild.
        if (getSavedTitleView() != null) {
            vodTitle = getSavedTitleView();
        } else {
            super.getTitleView(contentTitle, rootView);
            // The Integer title root is the selector offset handed over by the previous content.
            // It is stored before the selector is built so the posted scrollTo can restore it.
            titleScrollPosition = (int) contentTitle;
            vodTitle = getInflater().inflate(R.layout.vod_title, null);
            try {
                // Failures inside the selector or breadcrumb build are only logged; the inflated
                // title view is still stored and returned.
                populateRootCategories((LinearLayout) vodTitle.findViewById(R.id.vod_categories_holder), getContentRoot());
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
            setTitleView(vodTitle);
        }

        return vodTitle;
    }

    @Override
    public Integer getTitleRoot() {
        return titleScrollPosition;
    }

    @Override
    public Bundle saveState() {
        // Only the vertical content offset is stored. The selector offset is carried separately
        // through getTitleRoot.
        Bundle state = new Bundle();
        state.putInt("SCROLL_POSITION", contentScrollPosition);
        setSavedState(state);
        return state;
    }
}
