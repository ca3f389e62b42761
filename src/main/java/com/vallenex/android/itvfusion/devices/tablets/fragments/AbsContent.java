package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallenex.android.datamanagers.AbsDataManager;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.utils.ItvLog;

import java.lang.ref.WeakReference;

/**
 * Abstract definition for what represents content inside the itvfusion fragment/screen system
 * <p/>
 * Basic abstraction/maintainance contract contains of:
 * <p/>
 * - initialize - provides context, data manager, saved state and the content and title roots
 * <p/>
 * - getContentView - this method is responsible for building and returning actual UI view representation of this content
 * - getSavedContentView - retrieves saved view of content
 * - setContentView - sets actual content view
 * - getTitleView - this method is responsible for building and returning actual UI view representation of this content's title
 * - getSavedTitleView - retrieves saved view of title
 * - setTitleView - sets actual title view
 * - notify* - called when something worth of note, or some action, must be propagated concerning some element of UI
 * <p/>
 * - saveState - provides instance of Bundle with data which can be used to reconstruct current content
 *
 * @param <M> data manager, extension of AbsDataManager
 * @param <T> Root object for current content - dynamic
 * @param <U> Root object for the title of current content
 */

public abstract class AbsContent<M extends AbsDataManager, T, U> {

    private final static String TAG = AbsContent.class.getSimpleName();

    // Weak reference to our current context, thus enabling us to instantiate view(s) when needed
    private WeakReference<Context> mContext;

    // current data maintenance instance
    private M dataManager;

    private T mContentRoot;
    private U mTitleRoot;

    // Bundle as storage for our "previous state", thus can be used in some saving logic if needed or supported
    private Bundle savedState;

    // reference to main fragment, thus enabling to auto-notification abilities from contents
    private WeakReference<ItvFragment> mFragment;

    protected AbsContent<M, T, U> initialize(Context context, M dataManager, Bundle savedState,
                                             T contentRoot, U titleRoot) {
        // The context is held weakly, so getContext and getInflater can return null once it has
        // been collected.
        mContext = new WeakReference<Context>(context);
        this.dataManager = dataManager;
        this.savedState = savedState;
        mContentRoot = contentRoot;
        mTitleRoot = titleRoot;
        return this;
    }

    /**
     * Subclasses build the view; this base version only stores the new root and returns null.
     */
    public View getContentView(T context) throws InstantiationException {
        mContentRoot = context;
        return null;
    }

    public View getTitleView(U context, ViewGroup ctrBar) throws InstantiationException {
        mTitleRoot = context;
        return null;
    }

    public void refresh() {
    }

    public T getContentRoot() {
        return mContentRoot;
    }

    public U getTitleRoot() {
        return mTitleRoot;
    }

    /**
     * Convenience method returning the content view built for the current content root
     *
     * @return content view
     * @throws InstantiationException
     */
    public final View getContentView() throws InstantiationException {
        // Runs the overridable builder on the root that is stored now, so a subclass sees the same
        // root it set before.
        return getContentView(mContentRoot);
    }

    public final View getTitleView(ViewGroup ctrBar) throws InstantiationException {
        return getTitleView(mTitleRoot, ctrBar);
    }

    /**
     * Returns this for chaining; notifyTabUnselected relies on that to clear both views in one
     * chain.
     */
    protected final AbsContent<M, T, U> setContentView(View contentView) {
        return this;
    }

    protected final AbsContent<M, T, U> setTitleView(View titleView) {
        return this;
    }

    protected final View getSavedContentView() {
        ItvLog.d(TAG, "Trying to get saved content view");
        return null;
    }

    protected final View getSavedTitleView() {
        return null;
    }

    protected void notifyTitle(U t) {

    }

    protected void notifyContent(T t) {

    }

    public abstract Bundle saveState();

    protected ItvFragment getFragment() {
        // Null when never attached or when the fragment has been collected; detachFromFragment
        // clears the reference but keeps the holder.
        return mFragment != null ? mFragment.get() : null;
    }

    public M getManager() {
        return dataManager;
    }

    protected Bundle getSavedState() {
        return savedState;
    }

    public Context getContext() {
        // Throws NullPointerException if initialize has not run yet, because mContext is only set
        // there.
        return mContext.get();
    }

    protected LayoutInflater getInflater() {
        return getContext() != null ? (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) : null;
    }

    protected void attachToFragment(ItvFragment fragment) {
        mFragment = new WeakReference<ItvFragment>(fragment);
    }

    protected void detachFromFragment() {
        // Must be called after attachToFragment; otherwise mFragment is still null and clear
        // throws.
        mFragment.clear();
    }

    protected void setSavedState(Bundle bundle) {
        savedState = bundle;
    }

    protected void preview(ItvCommonObject object) {
        if (mFragment != null && mFragment.get() != null) {
            try {
                // get is called a second time after the null check, so a fragment collected in
                // between still fails here.
                mFragment.get().previewDetails(object);
            } catch (FragmentDetachedException e) {
                ItvLog.e(TAG, e.toString());
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Compares by content root only, so two contents showing the same root count as equal; the
        // back stack uses this. It has no null check and always casts, and hashCode is not
        // overridden to match.
        return mContentRoot.equals(((AbsContent) o).mContentRoot);
    }

    protected void onCommError() {
        ItvFragment fragment = getFragment();
        if (fragment != null) {
            try {
                // A detached fragment only logs the error, so no error view appears in that case.
                fragment.onCommError();
            } catch (FragmentDetachedException e) {
                ItvLog.e(TAG, e.getMessage());
            }
        }
    }
}
