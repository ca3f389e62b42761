/*
 * Shows the merged search results of several search providers in a phone list and loads further
 * pages as the user nears the end of it. getContentView builds the list, asks SearchDataManager
 * for each provider's first results, merges them with ListUtils.combineLists and installs the
 * adapter and the scroll listener. The scroll listener starts a LoadMoreAssets task, which fetches
 * the next page of each provider not yet at its end, appends the merged page on the UI thread and
 * removes the footer once every provider has ended. The listener, the task and
 * isEndOfSearchReached share the loading flag, the end flags and the running task, and detaching
 * cancels any running task.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.datamanagers.SearchDataManager;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.dataobjects.ItvList;
import com.vallenex.android.dataobjects.ItvRootObject;
import com.vallenex.android.devicemanagers.ItvEdgeManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.adapters.SearchListAdapter;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.ListUtils;

public class SearchPhoneContent extends AbsContent<SearchDataManager, ItvList<ItvRootObject>, String> {
    private static final String TAG = SearchPhoneContent.class.getSimpleName();
    private SearchListAdapter mAdapter;
    private boolean loadingMore;
    private View footer;
    private boolean endOfSearchReached;
    /**
     * One flag per entry of the content root, in the same order. It is sized in getContentView and
     * refreshed by isEndOfSearchReached, and LoadMoreAssets reads it to skip providers that have
     * no more results.
     */
    private boolean[] endOfSearchProviderReached;
    /**
     * Set from the start of a load until the task finishes or is cancelled, so that
     * detachFromFragment can cancel it; null when nothing is loading.
     */
    private AsyncTask<AbsListView, Void, ListView> runningTask;

    private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
            // The clicked result comes from the row's view tag, not from the adapter position, so
            // rows without a tag are ignored.
            ItvCommonObject itvObject = (ItvCommonObject) view.getTag();
            if (itvObject == null) {
                return;
            }
            try {
                // Only schedule, asset and bundle results open a details screen rooted at the VOD
                // root; any other type does nothing on click.
                switch (itvObject.getType()) {
                case TV_SCHEDULE:
                case ASSET:
                case BUNDLE:
                    getFragment().getMainActivity().presentNewFragment(new DetailsFragment().setRoot(ItvEdgeManager.getInstance().getRootVodObject())
                            .setDefaultContentRoot(itvObject).setActionBarTitle(itvObject.getTitle()));
                    break;
                default:
                    break;
                }
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.toString());
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
    };

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Loads when the last visible row comes within 25 rows of the end: with first 70,
            // visible 10 and total 100, 80 > 75, so a load starts. loadingMore stays true until
            // the task finishes or is cancelled, so further scroll callbacks cannot start a second
            // task.
            if (!endOfSearchReached && !loadingMore && (firstVisibleItem + visibleItemCount > totalItemCount - 25)) {
                loadingMore = true;
                // The list view is passed to the task so that onPostExecute can reach its adapter.
                runningTask = new LoadMoreAssets(getContentRoot()).execute(view);
            }
        }
    };

    @Override
    public View getContentView(ItvList<ItvRootObject> root) throws InstantiationException {
        super.getContentView(root);

        View resultList = (getInflater().inflate(R.layout.vod_content_phone, null));

        // This must be allocated before isEndOfSearchReached runs, because that method writes one
        // slot for each provider.
        endOfSearchProviderReached = new boolean[root.size()];
        endOfSearchReached = isEndOfSearchReached();
        // The footer is added only while some provider still has results. Adding it before
        // setAdapter makes the list wrap its adapter in a HeaderViewListAdapter, and onPostExecute
        // unwraps that adapter.
        if (!endOfSearchReached) {
            footer = getInflater().inflate(R.layout.search_footer, null);
            ((ListView) resultList).addFooterView(footer);
        }

        listSearchResults((ListView) resultList);
        ((ListView) resultList).setOnItemClickListener(clickListener);
        return resultList;
    }

    private void listSearchResults(ListView list) throws InstantiationException {
        int searchProvidersCount = getContentRoot().size();
        // One result list per provider, in the same order as the content root.
        ItvList<ItvCommonObject>[] searchProvidersResult = new ItvList[searchProvidersCount];

        for (int i = 0; i < searchProvidersCount; i++) {
            // first search result
            searchProvidersResult[i] = SearchDataManager.getInstance().getSearchResults(getContentRoot().get(i));
        }

        // The lists of all providers are merged into the single list that backs the adapter.
        ItvList<ItvCommonObject> results = ListUtils.combineLists(2, searchProvidersResult);

        mAdapter = new SearchListAdapter(getContext(), R.layout.search_phone_asset, results);
        list.setAdapter(mAdapter);
        list.setOnScrollListener(scrollListener);
    }

    @Override
    protected void detachFromFragment() {
        // cancel(true) also interrupts the background fetch; onCancelled then resets loadingMore
        // and runningTask.
        if (runningTask != null) {
            runningTask.cancel(true);
        }
        super.detachFromFragment();
    }

    @Override
    public Bundle saveState() {
        // No state is kept, so an empty bundle is returned.
        return new Bundle();
    }

    @Override
    public View getTitleView(String title) throws InstantiationException {
        super.getTitleView(title);
        // The title is an empty placeholder view.
        return new View(getContext());
    }

    private class LoadMoreAssets extends AsyncTask<AbsListView, Void, ListView> {
        ItvList<ItvRootObject> root;
        /**
         * Each slot matches a provider in root. Providers already at their end get an empty list,
         * so the merge sees every index, and a slot whose fetch throws stays null.
         */
        ItvList<ItvCommonObject>[] nextPage;

        public LoadMoreAssets(ItvList<ItvRootObject> root) {
            this.root = root;
            this.nextPage = new ItvList[root.size()];
        }

        @Override
        protected ListView doInBackground(AbsListView... params) {
            for (int i = 0; i < root.size(); ++i) {
                try {
                    // These flags were last set on the UI thread by isEndOfSearchReached.
                    if (!endOfSearchProviderReached[i]) {
                        nextPage[i] = SearchDataManager.getInstance().getNextPage(root.get(i));
                    } else {
                        nextPage[i] = new ItvList<ItvCommonObject>();
                    }

                } catch (InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                }
            }
            return (ListView) params[0];
        }

        @Override
        protected void onPostExecute(ListView listView) {
            ItvLog.d(TAG, "Previous results count: " + listView.getCount());
            ((SearchListAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).addAll(ListUtils.combineLists(2, nextPage));
            ItvLog.d(TAG, "Results count: " + listView.getCount());
            loadingMore = false;
            try {
                endOfSearchReached = isEndOfSearchReached();
            } catch (InstantiationException e) {
                // A failed end check counts as the end, so no more loads start and the footer is
                // removed.
                endOfSearchReached = true;
            }
            if (endOfSearchReached) {
                listView.removeFooterView(footer);
            }
            runningTask = null;
        }

        @Override
        protected void onCancelled(ListView view) {
            ItvLog.d(TAG, getClass().getSimpleName() + " cancelled");
            loadingMore = false;
            runningTask = null;
        }
    }

    /**
     * Asks the data manager about each provider and stores each answer in
     * endOfSearchProviderReached. The result is true only if every provider has ended, which
     * includes an empty root, since allEnded starts true.
     */
    private boolean isEndOfSearchReached() throws InstantiationException {
        boolean allEnded = true;
        int count = getContentRoot().size();
        for (int i = 0; i < count; i++) {
            endOfSearchProviderReached[i] = SearchDataManager.getInstance().isEndOfResultsReached(getContentRoot().get(i));
            if (!endOfSearchProviderReached[i]) {
                allEnded = false;
            }
        }

        return allEnded;
    }

    @Override
    public void notifyParentalLockChanged() {
        // mAdapter stays null until getContentView has run; the notify redraws the rows with the
        // new lock state.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }
}
