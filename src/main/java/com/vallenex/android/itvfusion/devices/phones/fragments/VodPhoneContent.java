/*
 * Builds the phone VOD list screen: getContentView inflates a ListView and fills it in one of two
 * ways. For the VOD root it lists the top-level categories at once; for any other root it first
 * loads that category on a background task, then installs an adapter. Tapping a row opens a
 * DetailsFragment for assets and bundles, or a nested VodPhoneFragment for categories and
 * recommendations. For ordinary categories a scroll listener pages in more items through
 * LoadMoreAssets, guarded by the loadingMore and endOfCategoryReached flags, which are updated on
 * the UI thread. detachFromFragment cancels any pending page load.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.datamanagers.BrandingDataManager;
import com.vallenex.android.datamanagers.ParentalControlManager;
import com.vallenex.android.datamanagers.RecommendationsDataManager;
import com.vallenex.android.datamanagers.VodDataManager;
import com.vallenex.android.dataobjects.FollowUpData;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.dataobjects.ItvList;
import com.vallenex.android.dataobjects.ItvPlayableObject;
import com.vallenex.android.devicemanagers.ItvEdgeManager;
import com.vallenex.android.interfaces.LoadableCategory;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.adapters.VodListAdapter;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

public class VodPhoneContent extends AbsContent<VodDataManager, ItvCommonObject, Void> {
    private static String TAG = VodPhoneContent.class.getSimpleName();
    /**
     * The adapter now attached to the list; it is replaced each time a list is built and is
     * refreshed when the parental lock changes.
     */
    private VodListAdapter<? extends ItvCommonObject> mAdapter;
    /**
     * Kept so detachFromFragment can cancel it; LoadMoreAssets clears it when its page has been
     * appended.
     */
    private AsyncTask<ListAdapter, Void, ListAdapter> loadingTask;
    /**
     * True from the start of a page request until its onPostExecute runs, so onScroll never starts
     * a second request while one is pending.
     */
    private boolean loadingMore;
    /**
     * Read from VodDataManager after each load; once true, onScroll stops requesting pages.
     */
    private boolean endOfCategoryReached;

    private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                int position, long id) {
            // The tapped object is read from the row view's tag, not looked up by position.
            ItvCommonObject itvObject = (ItvCommonObject)view.getTag();
            switch(itvObject.getType()) {
            case ASSET:
                break;
            case BUNDLE:
                break;
            case CATEGORY:
                break;
            case RECOMMENDATION:
                break;
            case VOD:
                break;
            }
            return true;
        }
    };

    private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ItvCommonObject itvObject = (ItvCommonObject)view.getTag();
            try {
                // Only these four types open a new screen; CATEGORY and RECOMMENDATION fall
                // through to default, which just breaks, and VOD does nothing.
                switch (itvObject.getType()) {
                case ASSET:
                case BUNDLE:
                    // Assets and bundles open a details screen rooted at the VOD root, with the
                    // tapped object as content root and its title in the action bar.
                    getFragment().getMainActivity().presentNewFragment(
                            new DetailsFragment()
                            .setRoot(ItvEdgeManager.getInstance().getRootVodObject())
                            .setDefaultContentRoot(itvObject)
                            .setActionBarTitle(itvObject.getTitle()));
                    break;
                case CATEGORY:
                case RECOMMENDATION:
                    // Categories and recommendations open another VOD fragment scoped to the
                    // tapped object, so drilling down stacks fragments.
                    getFragment().getMainActivity().presentNewFragment(
                            new VodPhoneFragment()
                            .setRoot(ItvEdgeManager.getInstance().getRootVodObject())
                            .setDefaultContentRoot(itvObject)
                            .setActionBarTitle(itvObject.getTitle()));

                default:
                    break;
                }
            } catch (FragmentDetachedException e) {
                ItvLog.e(TAG, e.getMessage());
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
    };

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view,
                int scrollState) {
        }

        // Paging starts about 25 rows before the end: with 40 items loaded and 10 visible from row
        // 6, 6 + 10 = 16 > 40 - 25 = 15, so a page is requested.
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            //if we're near the bottom
            if(!endOfCategoryReached && !loadingMore && firstVisibleItem + visibleItemCount > totalItemCount - 25){
                //lets load more stuff
                loadingMore = true;
                // The list's adapter passes through the task so the page is appended to the
                // adapter on screen; the content root is captured when the task is created.
                loadingTask = new LoadMoreAssets(getContentRoot()).execute(view.getAdapter());
            }
        }
    };



    @Override
    public View getContentView(ItvCommonObject rootObject) throws InstantiationException {
        super.getContentView(rootObject);
        View resultList = getInflater().inflate(R.layout.vod_content_phone, null);
        // Branding applies only if its manager already exists; the colour comes from the
        // category's root, or from the object itself when no root category is found.
        if(BrandingDataManager.isInstantiated()) {
            ItvCommonObject rootCategory = VodDataManager.getInstance().getRootForCategory(rootObject);
            if (rootCategory== null)
                rootCategory = rootObject;

            if (rootCategory != null) {
                BrandingDataManager.VodCategoryBranding categoryBranding = BrandingDataManager.getInstance().getBrandingForCategory(rootCategory);
                if (categoryBranding != null) {
                    if(categoryBranding.hasBackgroundColor()) {
                        resultList.setBackgroundColor(categoryBranding.getBackgroundColor());
                    }
                }
            }
        }
        // On the recommendations screen, the asset now playing, if any, is handed to the
        // recommendations manager as the last seen asset.
        if(getContentRoot().getType() == ItvObjectType.RECOMMENDATION) {
            try {
                ItvPlayableObject currentAsset = getFragment().getMainActivity().getCurrentAssetPlayable();
                if(currentAsset != null)
                    RecommendationsDataManager.getInstance().setLastSeenAsset(currentAsset);
            } catch (FragmentDetachedException e) {
                ItvLog.e(TAG, e.toString());
            }
        }
        // The VOD root is listed synchronously; any other root first loads its sub-category off
        // the UI thread through the default data manager of its type.
        if(rootObject.getType() == ItvObjectType.VOD) {
            listRootCategories((ListView)resultList);
        } else {
            new AsyncTask<ListView, Void, ListView>() {
                @Override
                protected ListView doInBackground(ListView... params) {
                    // A communication or instantiation failure cancels the task, so AsyncTask
                    // calls onCancelled, which reports onCommError instead of listing results.
                    try {
                        ((LoadableCategory)(getContentRoot().getType().getDefaultDataManager()))
                        .loadSubCategory(getContentRoot());
                    } catch (EdgeCommException e) {
                        cancel(true);
                    } catch (InstantiationException e) {
                        cancel(true);
                    }

                    return params[0];
                }

                protected void onPostExecute(ListView param) {
                    // Resets the paging guard and reads whether this first load already reached
                    // the end, before the list and its scroll listener are installed.
                    loadingMore = false;
                    try {
                        endOfCategoryReached = VodDataManager.getInstance().isEndOfCategoryReached(getContentRoot());
                        listResults(param);
                    } catch (InstantiationException e) {
                    }
                }

                protected void onCancelled(ListView result) {
                    onCommError();
                }
            }.execute((ListView)resultList);
        }
        ((ListView)resultList).setOnItemClickListener(clickListener);
        ((ListView)resultList).setOnItemLongClickListener(longClickListener);
        return resultList;
    }

    private void listRootCategories(ListView list) throws InstantiationException {
        // When follow-up data has recommendations and their manager exists, the recommendations
        // root is listed first, ahead of all VOD categories.
        ItvList<ItvCommonObject> categoriesList = new ItvList<ItvCommonObject>();
        if(FollowUpData.getInstance().hasRecommendations() && RecommendationsDataManager.isInstantiated()) {
            categoriesList.add(RecommendationsDataManager.getInstance().getVodRecommendationsRoot());
        }
        categoriesList.addAll(new ItvList<ItvCommonObject>(VodDataManager.getInstance().getAllCategories()));

        mAdapter = new VodListAdapter<ItvCommonObject>(getContext(), R.layout.vod_phone_asset, categoriesList);
        list.setAdapter(mAdapter);
    }

    private void listResults(ListView list) throws InstantiationException {
        if(ParentalControlManager.getInstance().isLocked()) {
        }
        // Recommendation lists get no scroll listener and never page; ordinary categories get one
        // so LoadMoreAssets can extend them.
        if(getContentRoot().getType() == ItvObjectType.RECOMMENDATION) {
            mAdapter = new VodListAdapter<>(getContext(), R.layout.vod_phone_asset,
                    RecommendationsDataManager.getInstance().getCategory(getContentRoot(), true));
            list.setAdapter(mAdapter);
        } else {
            mAdapter = new VodListAdapter<ItvCommonObject>(getContext(), R.layout.vod_phone_asset,
                    VodDataManager.getInstance().getCategory(getContentRoot(), true));
            list.setAdapter(mAdapter);
            list.setOnScrollListener(scrollListener);
        }
    }

    @Override
    public void detachFromFragment() {
        super.detachFromFragment();
        // Cancelling keeps the pending task's onPostExecute from appending to the adapter after
        // detach.
        if(loadingTask != null)
            loadingTask.cancel(true);
    }

    @Override
    public Bundle saveState() {
        // No state is kept, so a restored screen starts from an empty bundle.
        return new Bundle();
    }

    @Override
    public View getTitleView(Void root) throws InstantiationException {
        super.getTitleView(root);
        // A blank view, so this content shows no title of its own.
        return new View(getContext());
    }

    @Override
    public void notifyParentalLockChanged() {
        // Redraws the rows so they reflect the new lock state; mAdapter is null until a list has
        // been built.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    /**
     * Fetches the next page for the root captured at construction and appends it to the adapter
     * passed to execute.
     */
    private class LoadMoreAssets extends AsyncTask<ListAdapter, Void, ListAdapter> {

        ItvList<ItvCommonObject> nextPage;
        ItvCommonObject root;

        public LoadMoreAssets(ItvCommonObject root) {
            this.root = root;
        }

        @Override
        protected ListAdapter doInBackground(ListAdapter... params) {

            try {
                // A communication failure cancels the task, so the empty onCancelled runs instead
                // of onPostExecute.
                nextPage = getManager().getNextPage(root);
            } catch (EdgeCommException e) {
                cancel(true);
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }

            return params[0];
        };


        /**
         * Runs on the UI thread: appends the page, then clears the guard and the task reference
         * and re-reads whether the category is exhausted.
         */
        @Override
        protected void onPostExecute(ListAdapter adapter) {
            ((VodListAdapter<ItvCommonObject>)adapter).addAll(nextPage);
            loadingMore = false;
            endOfCategoryReached = getManager().isEndOfCategoryReached(root);
            loadingTask = null;
        }

        @Override
        protected void onCancelled(ListAdapter result) {
        };
    }
}
