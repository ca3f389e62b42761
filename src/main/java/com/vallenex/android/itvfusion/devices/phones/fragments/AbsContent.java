package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.vallenex.android.datamanagers.AbsDataManager;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.utils.ItvLog;

import java.lang.ref.WeakReference;

/**
 * {@link AbsContent}s are visible parts of {@link ItvFragment}s, containing 
 * content data along with managers which serve the data. Content is divided in two parts:
 * the main content view and a title view, which is to be displayed as the title of the fragment.
 * This should not be construed as a strict requirement, as this depends on the flow of the desired fragment
 * display scheme.
 * 
 * Multiple contents can be added to a single fragment in a stacked approach so they may have differing
 * titles.
 *
 *
 * @param <M> The Manager to be used for accessing the data
 * @param <T> The type of the content data
 * @param <U> The type of the title data. May be different from the content data
 */
public abstract class AbsContent<M extends AbsDataManager, T, U> {

    /**
     * Log tag taken from the simple class name, so log lines name this base class rather than the
     * subclass.
     */
    private static final String TAG = AbsContent.class.getSimpleName();
    
    /**
     * Last content data given to initialize or getContentView; the no-argument getContentView
     * reuses it.
     */
    private T mContentRoot;
    private U mTitleRoot;
    private Bundle savedState;
    /**
     * Held weakly so a content outliving its fragment does not keep the fragment alive; stays null
     * until attachToFragment is called.
     */
    private WeakReference<ItvFragment> mFragment;
    /**
     * Held weakly like the fragment, so getContext and getInflater may return null once the
     * context is collected.
     */
    private WeakReference<Context> mContext;
    private M dataManager;
    
    /**
     * Attaches a {@link com.vallenex.android.datamanagers.AbsDataManager} to be used by the content. The manager governs accessing the data.
     * This method should be called upon creation of the content, before {@link #getTitleView} or {@link #getContentView} is called.
     *
     * <p> The saved state represents any settings that are stored in the content.
     *
     * @param context The context of the content
     * @param manager The manager to governing the presented data.
     * @param savedState The saved state of this content
     * @param contentRoot The content data to be displayed
     * @param titleRoot Additional title data
     * @return This content, to allow for chained calls
     */
    protected AbsContent<M, T, U> initialize(Context context, M manager, Bundle savedState, T contentRoot, U titleRoot) {
        // Must run before getContext is used; getContext dereferences this reference without a
        // null check.
        mContext = new WeakReference<Context>(context);
        this.dataManager = manager;
        this.savedState = savedState;
        this.mContentRoot = contentRoot;
        this.mTitleRoot = titleRoot;
        return this;
    }
    
    /**
     * Returns the main Content {@link View} contained in this {@link AbsContent}. The parameter data is allowed to be null,
     * in which case the the data set upon previous calls should be used. If there is no previous data, an Exception should be thrown
     *
     * This method initiates any asynchronous calls required, but never actively awaits their result, to avoid UI thread blocking.
     * 
     *
     * @param contentRoot The data to be used for the main View assembly
     * @return The View with the main content elements
     * @throws InstantiationException Is thrown if no previous data is set.
     */
    public View getContentView(T contentRoot) throws InstantiationException {
        // The base version only stores the data and returns null; subclasses build and return the
        // actual view.
        this.mContentRoot = contentRoot;
        return null;
    }
    
    /**
     * Returns the Title {@link View} contained in this {@link AbsContent}. The parameter data is allowed to be null,
     * in which case the the data set upon previous calls should be used. If there is no previous data, an Exception should be thrown
     *
     * This method initiates any asynchronous calls required, but never actively awaits their result, to avoid UI thread blocking.
     *
     * @param titleRoot
     * @return The view containing the title
     * @throws InstantiationException Is thrown if no previous data is set.
     */
    public View getTitleView(U titleRoot) throws InstantiationException {
        // The base version only stores the title data and returns null; subclasses supply the
        // view.
        this.mTitleRoot = titleRoot;
        return null;
    }
    
    public T getContentRoot() {
        return mContentRoot;
    }
    
    public U getTitleRoot() {
        return mTitleRoot;
    }
    
    /**
     * Placeholder for retrieving a previously saved content view.
     *
     * @return always null
     */
    protected final View getSavedContentView() {
        // Logs the attempt but always returns null.
        ItvLog.d(TAG, "Trying to get saved content view");
        return null;
    }
    
    /**
     * Placeholder for retrieving a previously saved title view.
     *
     * @return always null
     */
    protected final View getSavedTitleView() {
        return null;
    }
    
    /**
     * Acquires the content view of this {@link AbsContent}.
     * It uses the data previously set in {@link #initialize}.
     * If the target data is passed through this method, subclasses should use {@link #getContentView(Object)}
     * 
     * @return The view containing the content data
     * @throws InstantiationException
     */    
    public final View getContentView() throws InstantiationException {
        // Delegates with the stored root, so an overriding getContentView(T) receives the data set
        // in initialize or on the last call.
        return getContentView(mContentRoot);
    }
    
    /**
     * Acquires the title view of this {@link AbsContent}.
     * It uses the data previously set in {@link #initialize}.
     * If the target data is passed through this method, subclasses should use {@link #getTitleView(Object)}
     *
     * @return The view containing the title data
     * @throws InstantiationException
     */    
    public final View getTitleView() throws InstantiationException {
        // Delegates with the stored title root, which may be null when none was given, as
        // DetailsFragment does.
        return getTitleView(mTitleRoot);
    }
    
    /**
     * Returns the manager associated with this content
     * 
     * @return the manager used to acquire data
     */
    public M getManager() {
        return dataManager;
    }
    
    /**
     * Returns the context associated with this content
     *
     * @return the context used to retrieve resources
     */
    public Context getContext() {
        // Throws NullPointerException if initialize has not been called yet, because mContext is
        // only set there.
        return mContext.get();
    }
    
    protected LayoutInflater getInflater() {
        // Returns null rather than throwing when the context is already gone.
        return getContext() != null ? (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) : null;
    }
    
    /**
     * This method is called when the content becomes associated with a fragment.
     * 
     * @param fragment The fragment to be associated with this content.
     */
    protected void attachToFragment(ItvFragment fragment) {
        // Replaces any earlier fragment reference; only the most recent fragment receives
        // onCommError.
        mFragment = new WeakReference<ItvFragment>(fragment);
    }
    
    protected void detachFromFragment() {
        // Throws NullPointerException if attachToFragment was never called, unlike getFragment,
        // which checks for null.
        mFragment.clear();
    }
    
    protected ItvFragment getFragment() {
        // Null both before attachment and after detachment or garbage collection, so callers must
        // check the result.
        return mFragment != null ? mFragment.get() : null;
    }
    
    /**
     * Returns the current saved state. This may be null, depending on what was set in {@link #initialize}.
     * 
     * @return The saved state of this content or null if none is assigned 
     */
    protected Bundle getSavedState() {
        return savedState;
    }
    
    /**
     * Sets a saved state to the content.
     * This is usually used by content classes internally to perform various updates.
     * 
     * @param savedState The state to be stored.
     */
    protected void setSavedState(Bundle savedState) {
        this.savedState = savedState;
    }
    
    /**
     * Notifies a title change with provided data.
     * 
     * @param newTitle The new title data to be set
     */
    protected void notifyTitle(U newTitle) {
        
    }
    
    /**
     * Notifies a content change with provided data
     * 
     * @param newContent
     */
    protected void notifyContent(T newContent) {
        
    }
    
    /**
     * Notifies an external update on the current Playable.
     */
    protected void notifyPlayableUpdated() {
        
    }
    
    /**
     * No-op by default; subclasses override it to react to parental lock changes.
     */
    protected void notifyParentalLockChanged() {
        
    }
    
    /**
     * Called upon the encounter of an unrecoverable error, such as server communication failure.
     * Forwards the error to the associated fragment, if any, so that an error {@link View} can be shown.
     */
    protected void onCommError() {
        // Read once into a local, because the weak reference can be cleared between a null check
        // and the call.
        ItvFragment frag = getFragment();
        if (frag != null) {
            try {
                frag.onCommError();
            } catch (FragmentDetachedException e) {
                // A detached fragment cannot show the error view, so the failure is only logged.
                ItvLog.e(TAG, e.getMessage());
            }
        }
    }
    
    /**
     * Called by the {@link ItvFragment#onPause()} which is associated with this content.
     * Usually used to unregister delayed events.
     */
    protected void onPause() {
        
    }
    
    /**
     * Called by the {@link ItvFragment#onResume()} which is associated with this content
     * Usually used to re-register the content event reception
     */
    protected void onResume() {
        
    }

    /**
     * Saves and returns the current state of this {@link AbsContent}.
     *
     * @return The saved state bundle
     */
    public abstract Bundle saveState();
    
}
