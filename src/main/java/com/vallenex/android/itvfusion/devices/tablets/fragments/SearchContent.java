/*
 * Builds the search results screen, with one horizontal gallery per provider root and a title line
 * that describes the query. Each gallery gets a SearchResultsAdapter over the manager's results
 * for its provider, and it is tagged with that provider and with its row index. As a gallery
 * scrolls near its end, the row's flag in loadingNextPage is set and LoadMoreFederatedAssets
 * fetches the next page off the UI thread. The new page is appended only if the query has not
 * changed, and the flag is cleared afterwards. A list-based path does the same through
 * LoadMoreAssets and flag 0. A null or empty title root means there is no query yet, so the screen
 * shows an empty view and a prompt title.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.datamanagers.SearchDataManager;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.dataobjects.ItvList;
import com.vallenex.android.dataobjects.ItvRootObject;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.tablets.adapters.SearchResultsAdapter;
import com.vallenex.android.itvfusion.devices.tablets.views.HorizontalGallery;
import com.vallenex.android.utils.ItvLog;

public class SearchContent extends AbsContent<SearchDataManager, ItvList<ItvRootObject>, String> {
    private    static final String                             TAG =
            SearchContent.class.getSimpleName();
    /**
     * This layout is cast to TextView in getTitleView, so its root view must be a TextView.
     */
    private    static final int                                TITLE_RESOURCE = R.layout.epg_day;
    private   static       int                                POSTER_WIDTH;
    /**
     * Holds one "page request in flight" flag per provider row, indexed by the R.id.index tag; the
     * list path uses slot 0. The array is replaced each time the content view is rebuilt.
     */
    private                boolean[]                          loadingNextPage;


    private HorizontalGallery.OnChildClickListener onChildClickListener =
            new HorizontalGallery.OnChildClickListener() {
                @Override
                public void onChildClick(HorizontalGallery parent, View child) {
                    // Each gallery child must carry its ItvCommonObject as its tag.
                    preview((ItvCommonObject) child.getTag());
                }
            };

    private HorizontalGallery.OnVisibleItemsChangeListener onVisibleItemChangedListener =
            new HorizontalGallery.OnVisibleItemsChangeListener() {
                @Override
                public void onVisibleItemsChange(HorizontalGallery gallery, int firstVisibleItem, int lastVisibleItem, int totalItems) {
                    // Both tags are set on the gallery in getMultipleSearchContent.
                    int                  index = (Integer) gallery.getTag(R.id.index);
                    ItvRootObject root  =
                            (ItvRootObject) gallery.getTag(R.id.vod_category);

                        // A load starts when the last visible item is within 25 of the end. For
                        // example, with 60 items, lastVisibleItem 36 triggers a load and 35 does
                        // not. It also needs this row to be idle and the manager to have more
                        // results for this provider. The length check keeps the array index in
                        // range.
                        if (index < loadingNextPage.length
                            && lastVisibleItem > totalItems - 25
                            && !loadingNextPage[index]
                            && !getManager().isEndOfResultsReached((root))) {
                            // The flag is set before the task starts, so further visibility
                            // callbacks during the fetch cannot start a duplicate request.
                            loadingNextPage[index] = true;
                            new LoadMoreFederatedAssets().execute(gallery);
                        }

                }

                @Override
                public void onScroll(int scrollPosition) {
                }
            };

    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // We don't really care
        }

        @Override
        public void onScroll(AbsListView parent, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // This uses a wider margin of 50, measured from firstVisibleItem. With 120 items, a
            // first visible item of 71 triggers a load. The list's tag must be the ItvRootObject
            // being paged.
            if (firstVisibleItem > parent.getCount() - 50
                && !loadingNextPage[0]
                && !getManager().isEndOfResultsReached((ItvRootObject) parent.getTag())) {
                ItvLog.d(TAG, "Requesting more results");
                loadingNextPage[0] = true;
                new LoadMoreAssets().execute(parent);
            }
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ItvCommonObject object = (ItvCommonObject) view.getTag();

            // Only ASSET and BUNDLE items open a preview; clicks on any other type are ignored.
            switch (object.getType()) {
                case ASSET:
                    preview(object);
                    break;
                case BUNDLE:
                    preview(object);
                    break;
            }
        }
    };

    @Override
    public SearchContent initialize(Context context, SearchDataManager manager, Bundle state, ItvList<ItvRootObject> contentRoot, String titleRoot) {
        // Returning this with the covariant SearchContent type lets the caller construct,
        // initialize and assign in one expression.
        super.initialize(context, manager, state, contentRoot, titleRoot);

        return this;
    }

    @Override
    public View getContentView(ItvList<ItvRootObject> contentRoot) throws InstantiationException {
        super.getContentView(contentRoot);

        View retval;

        ItvLog.d(TAG, "title root " + getTitleRoot());

        // A null or empty title root is treated as "no query submitted", and a plain empty View
        // stands in for results.
        if (getTitleRoot() != null && !getTitleRoot().equals("")) {
            loadingNextPage = new boolean[contentRoot.size()];
            retval = getMultipleSearchContent(contentRoot);
        } else {
            retval = new View(getContext());
        }

        return retval;
    }

    /**
     * Builds one category row per provider root, each holding a titled gallery, and stacks the
     * rows in the expanded-galleries container.
     */
    private View getMultipleSearchContent(ItvList<ItvRootObject> rootObjectList) {
        loadingNextPage = new boolean[rootObjectList.size()];

        View   searchView        = getInflater().inflate(R.layout.vod_content, null);
        LinearLayout container = (LinearLayout) searchView.findViewById(R.id.vod_expanded_galleries);

        for (ItvRootObject searchProvider : getContentRoot()) {
            RelativeLayout category = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.vod_single_category, null);
            // The up button on the category row is hidden here.
            category.findViewById(R.id.vod_expanded_single_gallery_upbtn).setVisibility(View.GONE);

            int titleResource;

            // live tv providers are titled as the guide, all others as on demand
            if (searchProvider.getType() == ItvObjectType.LIVE_TV) {
                titleResource = R.string.guide;
            } else {
                titleResource = R.string.on_demand;
            }

            ((TextView) category.findViewById(R.id.vod_expanded_single_gallery_title)).setText(titleResource);
            HorizontalGallery gallery = (HorizontalGallery) category.findViewById(R.id.vod_expanded_single_gallery_gallery);
            gallery.setOnVisibleItemsChangeListener(onVisibleItemChangedListener);
            gallery.setTag(R.id.vod_category, searchProvider);
            // indexOf returns the first match, so the row index is the provider's position in the
            // content root; it selects the row's loadingNextPage slot.
            gallery.setTag(R.id.index, getContentRoot().indexOf(searchProvider));
            gallery.setInitialPosition(100);

            int            assetsItemLayout;
            // LIVE_TV providers use the TV item layout, and every other provider uses the
            // on-demand item layout.
            if (searchProvider.getType() == ItvObjectType.LIVE_TV) {
                assetsItemLayout = R.layout.tv_assets_item;
            } else {
                assetsItemLayout = R.layout.vod_assets_item;
            }
            // The adapter starts from the results the manager already holds for this provider, and
            // later pages are appended to it.
            SearchResultsAdapter searchResults = new SearchResultsAdapter(getContext(), assetsItemLayout, getManager().getSearchResults(searchProvider));
            gallery.setAdapter(searchResults);
            gallery.setOnChildClickListener(onChildClickListener);

            container.addView(category);
        }

        return searchView;
    }

    @Override
    public View getTitleView(String contentTitle, ViewGroup root) throws InstantiationException {
        ItvLog.d(TAG, "getting title view for " + contentTitle);
        // The title has three forms. With more than one provider, e.g. the query "news", it
        // becomes the federated string with ##QUERY## replaced by "news". With one provider, the
        // no-results or results string has ##CONTENT_ROOT## replaced by the guide or on-demand
        // label and ##QUERY## replaced by the query. With no query, it shows the submit prompt.
        super.getTitleView(contentTitle, root);

        TextView title = (TextView) getInflater().inflate(TITLE_RESOURCE, null);

        if (getTitleRoot() != null && !getTitleRoot().equals("")) {
            String searchTitle;

            // account for federated search which could get results
            // for multiple provider roots
            if (getContentRoot().size() > 1) {
                searchTitle = getContext().getString(R.string.federated_search_results).replace("##QUERY##", contentTitle);
            } else {
                // The single-provider branch reads element 0, so it needs a non-empty content
                // root; an empty list would throw IndexOutOfBoundsException.
                if (getManager().isEmpty(getContentRoot().get(0))) {
                    searchTitle = getContext().getString(R.string.no_search_results);
                } else {
                    searchTitle = getContext().getString(R.string.search_results);
                }

                int contentRootResource;

                // live tv results are titled as the guide, all others as on demand
                if (getContentRoot().get(0).getType() == ItvObjectType.LIVE_TV) {
                    contentRootResource = R.string.guide;
                } else {
                    contentRootResource = R.string.on_demand;
                }

                searchTitle = searchTitle.replace("##CONTENT_ROOT##", getContext().getResources().getString(contentRootResource)).replace("##QUERY##", contentTitle);
            }

            title.setText(searchTitle);
        } else {
            title.setText(R.string.submit_query);
        }

        return title;
    }

    @Override
    public Bundle saveState() {
        // Nothing is persisted, so an empty Bundle is returned.
        return new Bundle();
    }


    /**
     * Pages an AdapterView whose tag is the ItvRootObject. doInBackground runs on a worker thread
     * and onPostExecute on the UI thread, as AsyncTask guarantees.
     */
    private class LoadMoreAssets extends AsyncTask<AdapterView<?>, Void, AdapterView<?>> {
        private String requestedQuery = "";

        private ItvList<ItvCommonObject> nextPage;

        @Override
        protected AdapterView<?> doInBackground(AdapterView<?>... params) {
            // The query is captured when the fetch starts, so onPostExecute can detect whether the
            // user searched again meanwhile.
            requestedQuery = getManager().getQuery();

            try {
                nextPage = getManager().getNextPage(requestedQuery,
                                                    (ItvRootObject) params[0].getTag());
            } catch (InstantiationException e) {
                // On failure nextPage stays null and only a warning is logged.
                ItvLog.w(TAG, e.toString());
            }
            return params[0];
        }

        @Override
        protected void onPostExecute(AdapterView<?> gallery) {
            // only append results if the query hasn't changed meanwhile
            if (requestedQuery == getManager().getQuery()) {
                ((SearchResultsAdapter) gallery.getAdapter()).addAll(nextPage);
            }
            // The flag is cleared whether or not the page was appended, so a later scroll can
            // request again.
            loadingNextPage[0] = false;
        }
    }

    /**
     * Pages one provider's gallery in federated results, using the gallery's R.id.vod_category tag
     * as the provider and its R.id.index tag as the flag slot.
     */
    private class LoadMoreFederatedAssets extends AsyncTask<HorizontalGallery, Void, HorizontalGallery> {
        /**
         * The flag array is captured at construction. If the content view is rebuilt during the
         * fetch, the clear in onPostExecute then hits the old array and leaves the new one
         * untouched.
         */
        private final boolean[] loadingFlags = loadingNextPage;

        private String requestedQuery = "";

        private ItvList<ItvCommonObject> nextPage;

        @Override
        protected HorizontalGallery doInBackground(HorizontalGallery... params) {
            requestedQuery = getManager().getQuery();

            try {
                nextPage = getManager().getNextPage(requestedQuery,
                                                    (ItvRootObject) params[0].getTag(R.id.vod_category));
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
            return params[0];
        }

        @Override
        protected void onPostExecute(HorizontalGallery gallery) {
            if (requestedQuery == getManager().getQuery()) {
                ((SearchResultsAdapter) gallery.getAdapter()).addAll(nextPage);
                // The gallery is told about the appended items explicitly so it redraws them.
                gallery.notifyDataSetChanged();
            }
            // Only this gallery's row flag is released; other rows may still be loading.
            loadingFlags[(Integer) gallery.getTag(R.id.index)] = false;
        }
    }
}
