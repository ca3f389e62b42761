/*
 * Hosts the search screen. onCreateView builds it with the branding background color and a
 * fullscreen toggle whose icon reflects the current size. onStart creates a SearchContent once,
 * with an empty title root so it opens in the "submit query" state, and presents it on every
 * start. onDefaultContentChanged can later swap in another content object. The query and selected
 * category go out through saveSettings and come back through restoreState.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vallenex.android.datamanagers.BrandingDataManager;
import com.vallenex.android.datamanagers.SearchDataManager;
import com.vallenex.android.dataobjects.ItvList;
import com.vallenex.android.dataobjects.ItvRootObject;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.tablets.constants.ItvFragmentType;
import com.vallenex.android.utils.ItvLog;

public class SearchFragment extends ItvFragment {
    private static final String                             TAG =
            SearchFragment.class.getSimpleName();
    private              String                             query;
    private              int                                selectedCategory;
    private              AbsContent<?, ItvList<ItvRootObject>, ?> content;

    @Override
    public Bundle saveSettings() {
        Bundle savedState = new Bundle();
        savedState.putString("QUERY", query);
        savedState.putInt("CATEGORY", selectedCategory);
        return savedState;
    }

    @Override
    public void restoreState(Bundle savedState) {
        // getString yields null when "QUERY" is absent, and a missing "CATEGORY" falls back to 0.
        query = savedState.getString("QUERY");
        selectedCategory = savedState.getInt("CATEGORY", 0);
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.SEARCH;
    }

    /**
     * A detached fragment cannot switch size, so the exception is only logged.
     */
    private View.OnClickListener sizeChangeListener = new View.OnClickListener() {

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
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View searchFragment = inflater.inflate(R.layout.search,
                                               null);

        try {
            // A background value of -1 is taken to mean no branding color, and the layout's own
            // background is kept.
            if (BrandingDataManager.getInstance().getBackground() != -1) {
                searchFragment.setBackgroundColor(BrandingDataManager.getInstance().getBackground());
            }
        } catch (java.lang.InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }

        searchFragment.findViewById(R.id.search_size_controller)
                      .setOnClickListener(sizeChangeListener);
        try {
            // The "dn" icon is shown while fullscreen and the "up" icon otherwise.
            if (isFullscreen()) {
                ((ImageView) searchFragment.findViewById(R.id.search_size_controller))
                        .setImageResource(R.drawable.btn_fullscreen_dn);
            } else {
                ((ImageView) searchFragment.findViewById(R.id.search_size_controller))
                        .setImageResource(R.drawable.btn_fullscreen_up);
            }
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.getMessage());
        }

        return searchFragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // The content is created only on the first start and reused afterwards, so a
            // replacement set through onDefaultContentChanged survives later restarts.
            if (content == null) {
                content = new SearchContent()
                        .initialize(getMainActivity(),
                                    SearchDataManager.getInstance(),
                                    new Bundle(),
                                    getRootList(), "");
            }
            // presentContent runs on every start, whether the content is new or reused.
            presentContent(content);
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.toString());
        } catch (java.lang.InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    @Override
    public Class<?> getDefaultContent() {
        return SearchContent.class;
    }

    @Override
    public AbsContent<?, ?, ?> getContent() {
        return content;
    }

    @Override
    public void onDefaultContentChanged(AbsContent<?, ?, ?> newContent) {
        // This is an unchecked cast, so any replacement content is assumed to take an
        // ItvList<ItvRootObject> content root.
        content = (AbsContent<?, ItvList<ItvRootObject>, ?>) newContent;
    }
}
