package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.dataobjects.ItvList;
import com.vallenex.android.dataobjects.ItvRootObject;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.MainActivity;
import com.vallenex.android.itvfusion.devices.phones.SizeChangedListener;
import com.vallenex.android.itvfusion.devices.phones.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.phones.views.FragmentLayout;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.utils.ItvLog;

/**
 * Base Fragment class for the device. Fragments act as "screens" in the architecture
 * of the application. In order to allow for uniform navigation and lifecycle aware functions
 * (such as pausing/resuming), fragments should be considered to contain 2 parts. The actual 
 * Fragment, which is retained indefinitely once created, is to facilitate the Video Playback in order
 * to avoid recreating it. The Content, which is instantiated and destroyed on demand. It can also be displayed
 * inline the fragment, over some other content or in any other custom way so long as it doesn't prevent the 
 * Fragment from functioning properly (e.g. rendering upon onPause()). The actual view of the Fragment contains the designated 
 * Video Surface and the necessary controls to change it's size if needed. This way, only the View of the Content is re-created
 * as needed, while the surface is only toggled
 * The main functional block of this class is comprised of the methods below.
 * <ul>
 * <li> {@link #presentContent(AbsContent)} </li>
 * <li> {@link #setTitle(String)} </li>
 * <li> {@link #setRoot(ItvList)}, {@link #setRootList(ItvList)} etc. </li>
 * </ul>
 *
 */
public abstract class ItvFragment extends Fragment {
    
    /**
     * Log tag for the base fragment.
     */
    private static final String TAG = ItvFragment.class.getSimpleName();
    private AbsContent<?, ?, ?> currentlyPresentedContent;
    protected String actionBarTitle;
    protected String appTitle;
    /**
     * A value of -1 means no title resource; onResume then falls back to actionBarTitle or the app
     * name.
     */
    protected int actionBarTitleRes = -1;
    private ItvList<ItvRootObject> rootList;
    private Object defaultContentRoot;
    private FragmentLayout savedView;
    
    /**
     * Whether the fragment was fullscreen before it was paused.
     * <p> The default value is true.</p>
     */
    private boolean fullscreen = true;
    
    /**
    * Indicates if this particular fragment allows navigation event logging.
    */
    private boolean addAnalyticsNavigationEvents = false;
    
    /**
     * Same as setRootObject: wraps the single object in a new one-element list.
     */
    public ItvFragment setRoot(ItvRootObject rootObject) {
        this.rootList = new ItvList<ItvRootObject>();
        this.rootList.add(rootObject);
        return this;
    }

    public ItvFragment setRoot(ItvList<ItvRootObject> rootList) {
        this.rootList = rootList;
        return this;
    }

    /**
     * Same as setRoot(ItvList); null is accepted and means no root.
     */
    public ItvFragment setRootList(ItvList<ItvRootObject> rootList) {
        this.rootList = rootList;
        return this;
    }
    
    public ItvFragment setRootObject(ItvRootObject rootObject) {
        this.rootList = new ItvList<ItvRootObject>();
        this.rootList.add(rootObject);
        return this;
    }
    
    public ItvFragment setActionBarTitle(String title) {
        this.actionBarTitle = title;
        return this;
    }
    
    public ItvFragment setAnalyticsNavigationEnabled(boolean enabled) {
        this.addAnalyticsNavigationEvents = enabled;
        return this;
    }

    public ItvFragment setActionBarTitle(int titleRes) {
        this.actionBarTitleRes = titleRes;
        return this;
    }
    
    /**
     * Sets the default content root for the fragment, used in the instance of {@link #getDefaultContentRoot()}, thus
     * the object it accepts is dependent on the type of default content (By design)
     * 
     * @param contentRoot set the default state of the content
     * @return this fragment
     */
    public ItvFragment setDefaultContentRoot(Object contentRoot) {
        this.defaultContentRoot = contentRoot;
        return this;
    }
    
    public Object getDefaultContentRoot() {
        return defaultContentRoot;
    }
    
    public ItvList<ItvRootObject> getRootList() {
        return rootList;
    }
    
    /**
     * Starts playback of the given ItvObject, starting from the beginning
     * 
     * @param itvObject The object to be played
     * @throws FragmentDetachedException If the fragment isn't attached to an activity
     * @see {@link com.vallenex.android.dataobjects.ItvCommonObject}
     */
    public void startPlaybackOf(ItvCommonObject itvObject) throws FragmentDetachedException {
        // The false flag is passed through to MainActivity unchanged, along with the object.
        getMainActivity().startPlaybackOf(itvObject, false);
    }

    /**
     * Starts playback of the given ItvObject, starting from the beginning
     * 
     * @param itvObject  The object to be played
     * @param forcePlayback whether the playback should be forced
     * @throws FragmentDetachedException If the fragment isn't attached to an activity
     * @see {@link com.vallenex.android.dataobjects.ItvCommonObject}
     */
    public void startPlaybackOf(ItvCommonObject itvObject, boolean forcePlayback) throws FragmentDetachedException {
        getMainActivity().startPlaybackOf(itvObject, false, forcePlayback);
    }
    
    /**
     * Alternative method calling for {@link #startPlaybackOf(ItvCommonObject)}
     * which allows a seek position to be added in case of start over
     * 
     * @param itvObject The object to be played
     * @param secondsSinceBeginning The desired seek operation prior to starting the playback
     * @throws FragmentDetachedException if the fragment is detached from a context
     */
    public void startPlaybackOf(ItvCommonObject itvObject, int secondsSinceBeginning) throws FragmentDetachedException {
        // Passes forced playback (true) so the seek offset takes effect.
        getMainActivity().startPlaybackOf(itvObject, false, true, secondsSinceBeginning);
    }
    
    /**
     * Notifies the contents of this fragment of a playback change.
     * 
     * @param itvObject The newly played item
     */
    public void notifyPlaybackChanged(ItvCommonObject itvObject) {
        return;
    }
    
    public void setPlayableObject(ItvCommonObject itvObject) {
        return;
    }
    
    /**
     * Informs the fragment that a layout change to its' size requested by the activity has occurred.
     * By default the fullscreen toggle button image is updated to match the new size.
     * If any custom layout implementation is used, it is the developers responsibility to keep up with the changes
     * 
     * @param isFullscreen Indicates the new size of the surface. If it is <code>false</code>, a new <i>halfscreen</i> mode is requested
     */
    public void notifyLayoutChanged(boolean isFullscreen) {
        // In halfscreen the button shows the enlarge image, otherwise the reduce image. It assumes
        // the view exists and that the first child of fragment_controller is an ImageView.
        if (!isFullscreen) {
            ((ImageView) ((LinearLayout) getView().findViewById(R.id.fragment_controller)).getChildAt(0))
                                            .setImageResource(R.drawable.btn_fullscreen_up);
        } else {
            ((ImageView) ((LinearLayout) getView().findViewById(R.id.fragment_controller)).getChildAt(0))
                                            .setImageResource(R.drawable.btn_fullscreen_dn);
        }
    }
    
    /**
     * Informs the Fragment that it should prepare for a surface change
     * into a smaller size.
     */
    public void notifyShrinkStarted() {
        return;
    }
    
    /**
     * Informs the Fragment that it should prepare for a surface change
     * into a larger size.
     */
    public void notifyExpandStarted() {
        return;
    }
    
    /**
     * Notifies the fragment that a global back action has been triggered and
     * the fragment should resolve this action to the corresponding end.
     * By default, the additional {@link AbsContent} is removed from the fragment, if one is present,
     * otherwise false is returned, letting the {@link Activity} perform the actual back operation.
     * 
     * If a custom back scheme is used, it should be overridden as necessary
     * 
     * @return <code>true</code> If an action has been performed in this fragment, <code>false</code> otherwise
     */
    public boolean notifyBackPressed() {
        // Only extra content on top of the default one is removed; the default content stays, and
        // true means the back press was consumed.
        return removePresentedContent();
    }

    /**
     * Notifies the fragment that the up navigation has been triggered.
     * @return <code>true</code> if the action was handled; <code>false</code> by default
     */
    public boolean notifyUpPressed() {
        return false;
    }
    
    
    public boolean isAnalyticsNavigationEnabled() {
        return addAnalyticsNavigationEvents;
    }
    
    /**
     * Sets a {@link SizeChangedListener} on this fragment view.
     * 
     * @param listener The listener to be notified
     * @see {@link FragmentLayout} 
     */
    public void setSizeChangedListener(SizeChangedListener listener) {
        ((FragmentLayout) getView()).setSizeChangedListener(listener);
    }
    
    /**
     * Call this function to switch the fragment size through the activity.
     * 
     * @throws FragmentDetachedException if the fragment is not attached to an activity, to avoid crashing
     */
    public void switchSize() throws FragmentDetachedException {
        // The activity performs the switch and later calls notifyLayoutChanged.
        getMainActivity().switchFragmentSize();
    }
    
    /**
     * Returns the containing {@link MainActivity} instance.
     * This is a trivial cast of {@link Fragment#getActivity()} with retained type.
     * 
     * @see {@link Fragment#getActivity()}
     * @return the current activity
     * @throws FragmentDetachedException if the fragment isn't attached to an activity, to avoid crashing.
     */
    public MainActivity getMainActivity() throws FragmentDetachedException {
        // Converts a missing activity into a checked exception, so callers must handle detachment
        // instead of hitting a NullPointerException.
        if (getActivity() == null) {
            throw new FragmentDetachedException("Fragment is detached!");
        } else {
            return (MainActivity) getActivity();
        }
    }
    
    /**
     * Whether the current fragment behaves in a fullscreen scheme at the
     * given moment.
     * 
     * @return <code>true</code> if the fragment is fullscreen, <code>false</code> otherwise
     */
    public boolean isFullscreen() throws FragmentDetachedException {
        return getMainActivity().isFragmentFullscreen();        
    }
    
    /**
     * Sets the back navigation up arrow in the top left corner of the screen. 
     */
    public void setNavigationUpEnabled(String title) throws FragmentDetachedException {
        getMainActivity().setNavigationUpEnabled(title);
    }
    
    /**
     * Disables the back navigation up arrow in the top left corner of the screen.
     * 
     * @throws FragmentDetachedException If the fragment isn't attached to an activity
     */
    public void setNavigationUpDisabled() throws FragmentDetachedException {
        getMainActivity().setNavigationUpDisabled();
    }
    
    /**
     * Stores the application title of this fragment.
     * 
     * @param title The String title to be set
     */
    public final void setTitle(String title) {
        appTitle = title;
    }
    
    /**
     * Similar to {@link #presentContent(AbsContent)}, but hides the fragment size controller if
     * the flag is <code>true</code>.
     *
     * @param newContent
     * @throws InstantiationException
     * @throws FragmentDetachedException
     * @see {@link #presentContent(AbsContent)}
     * @see {@link android.view.LayoutInflater}
     */
    public final <T, U> void presentContent(AbsContent<?, T, U> newContent, boolean fullscreen) throws java.lang.InstantiationException, FragmentDetachedException {
        // The content is presented either way; the flag only decides whether the controller is
        // hidden too.
        presentContent(newContent);
        if (fullscreen) {
            // Runs after presentContent, so the controller is hidden even if presentContent had
            // made it visible.
            getView().findViewById(R.id.fragment_controller).setVisibility(View.GONE);
        }
        
    }
    
    /**
     * Uses the new content provided as an access to data.
     * Sets the title and content views described by the content
     * Depending on the type of content provided, the view is either inflated on top of the
     * default content or in it's place (see {@link ItvFragment#getDefaultContent()} and {@link ItvFragment#getContent()}),
     * and may therefore be removed upon back pressing (see {@link ItvFragment#notifyBackPressed()}).
     * <b>The default {@link LayoutParams} are used</b>
     *
     * @param newContent the content to inflate
     * @throws InstantiationException if a content view cannot be initialized
     * @throws FragmentDetachedException if the current fragmet is not attached to an activity
     * @see {@link android.view.LayoutInflater}
     */
    public final <T, U> void presentContent(AbsContent<?, T, U> newContent) throws java.lang.InstantiationException, FragmentDetachedException {
        // Content is attached only when the fragment view exists; otherwise it is skipped silently
        // but still recorded as nothing presented.
        ItvLog.d(TAG, "Presenting new content");
        if (getView() != null) {
            // The comparison is on the exact class, so a subclass of the default content is
            // treated as extra content.
            if (newContent.getClass().equals(getDefaultContent())) {
                onDefaultContentChanged(newContent);
                // Must be attached before the views are built, so subclasses can reach the
                // fragment while building them.
                newContent.attachToFragment(this);
                ((FrameLayout) getView().findViewById(R.id.content)).addView(newContent.getContentView(), 0);
                ((FrameLayout) getView().findViewById(R.id.title)).addView(newContent.getTitleView(), 0);
                // Old views are removed on the next frame, after the new default views were
                // inserted at index 0. Removal runs from the last index down, so no child is
                // skipped. For example, with 3 children indices 2 and 1 are removed.
                getView().post(new Runnable() {
                    
                    @Override
                    public void run() {
                        // Failures during the deferred removal, such as the view being gone, are
                        // swallowed.
                        try {
                            int childs = ((FrameLayout) getView().findViewById(R.id.content)).getChildCount();
                            for (int i = childs - 1; i >= 1; i--) {
                                ((FrameLayout) getView().findViewById(R.id.content)).removeViewAt(i);
                                ((FrameLayout) getView().findViewById(R.id.title)).removeViewAt(i);
                            }
                        } catch (Exception e) {
                            
                        }
                        
                    }
                });
            } else {
                // Removes earlier extra content first, so at most one extra content sits above the
                // default one.
                removePresentedContent();
                // Hides the default content at index 0 instead of removing it, so back navigation
                // can show it again.
                setMainContentVisibility(View.INVISIBLE);
                newContent.attachToFragment(this);
                ((FrameLayout) getView().findViewById(R.id.content)).addView(newContent.getContentView());
                ((FrameLayout) getView().findViewById(R.id.title)).addView(newContent.getTitleView());
            }
            // Recorded only when the view existed.
            currentlyPresentedContent = newContent;
        }
        // getMainActivity throws rather than returning null, so a detached fragment escapes here
        // as FragmentDetachedException.
        if (getMainActivity() != null) {
            // Lets the activity pass the current playable to the newly presented content.
            getMainActivity().notifyFragmentForPlayable();
        }
    }
    
    private void setMainContentVisibility(int visibility) {
        // Assumes the content and title frames each hold at least one child; an empty frame causes
        // a NullPointerException.
        if (getView() != null) {
            ((FrameLayout) getView().findViewById(R.id.content)).getChildAt(0).setVisibility(visibility);
            ((FrameLayout) getView().findViewById(R.id.title)).getChildAt(0).setVisibility(visibility);
        }
    }
    
    /**
     * Removes the most recently attached content view from the {@link Fragment} view.
     * This is used generally in order to restore the default fragment view conditions.
     * {@link #removePresentedContent()} should not affect the default content view.
     * 
     * @return <code>true</code> If an additional content was removed, <code>false</code> otherwise 
     */
    private boolean removePresentedContent() {
        // The loop removes from the last index down, so no child is skipped.
        boolean contentRemoved = false;
        if (getView() != null) {
            int childs = ((FrameLayout) getView().findViewById(R.id.content)).getChildCount();
            for (int i = childs - 1; i >= 1; i--) {
                ((FrameLayout) getView().findViewById(R.id.content)).removeViewAt(i);
                ((FrameLayout) getView().findViewById(R.id.title)).removeViewAt(i);
                contentRemoved = true;
            }
            // Shows the size controller again, undoing presentContent(content, true).
            getView().findViewById(R.id.fragment_controller).setVisibility(View.VISIBLE);
        }
        // Called even when the view is null, but setMainContentVisibility checks for that itself.
        setMainContentVisibility(View.VISIBLE);
        ItvLog.d(TAG, "Extra content removed: " + contentRemoved);
        return contentRemoved;
    }
    
    /**
     * Notifies of any changes to the default content and
     * allows extra functionality upon such changes
     * 
     * @param newContent The new content just inflated in this fragment
     */
    public void onDefaultContentChanged(AbsContent<?, ?, ?> newContent) {
        
    }
    
    /**
     * Stores the current view, saves the state of the presented content
     * and returns the fragment settings.
     * @return The saved state of user's current view.
     */
    public Bundle saveState() {
        // Keeps the current view for getSavedView.
        savedView = (FragmentLayout) getView();
        // The content's own bundle is ignored; only saveSettings is returned. The content is
        // skipped when nothing was presented.
        if (currentlyPresentedContent != null) {
            currentlyPresentedContent.saveState();
        }
        return saveSettings();
    }
    
    /**
     * Get the any saved views
     * 
     * @return a view if there is one saved, else <code>null</code>
     */
    public FragmentLayout getSavedView() {
        return savedView;
    }

    /**
     * Saves the settings of the fragment in order
     * to re-inflate and resume its state
     * 
     * @return a {@link Bundle} with the state of the fragment
     */
    public abstract Bundle saveSettings();
    
    /**
     * Resumes the state of the fragment to where the user left of
     * @param savedInstanceState the {@link Bundle} to be used for resume
     */
    public abstract void restoreState(Bundle savedInstanceState);
    
    /**
     * The type of the fragment.
     * 
     * @return a {@link ItvFragmentType}
     */
    public abstract ItvFragmentType getType();
    
    /**
     * Resumes the content before restoring the action bar and the screen size.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (currentlyPresentedContent != null) {
            currentlyPresentedContent.onResume();
        }
        try {

            // Priority: title resource, then title string, then the app name.
            if (actionBarTitleRes != -1) {
                getMainActivity().getActionBar().setTitle(actionBarTitleRes);
            } else if (actionBarTitle != null) {
                getMainActivity().getActionBar().setTitle(actionBarTitle);
            } else {
                getMainActivity().getActionBar().setTitle(R.string.app_name);
            }
            
            // Restores the size recorded in onPause; fullscreen defaults to true, so the first
            // resume forces fullscreen.
            if (fullscreen && !isFullscreen()) {
                getMainActivity().setInstantFullscreen();
            } else if (!fullscreen && isFullscreen()) {
                getMainActivity().setInstantHalfscreen();
            }
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.getMessage());
        }
    }
    
    /**
     * Pauses the content, saves state, then records the size to restore on the next resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (currentlyPresentedContent != null) {
            currentlyPresentedContent.onPause();
        }
        // Also safe when no content was presented, because saveState checks the content.
        saveState();
        try {
            fullscreen = getMainActivity().isFragmentFullscreen(); 
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.getMessage());
        }
    }
    
    /**
     * Detaches the content first, so a late onCommError does not reach this fragment.
     */
    @Override
    public void onDestroy() {
        if (currentlyPresentedContent != null) {
            currentlyPresentedContent.detachFromFragment();
        }
        try {
            // A detached fragment cannot report its destruction; this is only logged.
            getMainActivity().notifyFragmentDestroyed(getType(), isAnalyticsNavigationEnabled());
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.getMessage());
        }
        super.onDestroy();
    }

    /**
     * Wrapper method to notify the contents for a new playable object
     */
    public void notifyPlayableUpdated() {
        // Throws NullPointerException if no content has been presented yet.
        currentlyPresentedContent.notifyPlayableUpdated();
    }
    
    public final AbsContent<?, ?, ?> getPresentedContent() {
        return currentlyPresentedContent;
    }
    
    @SuppressWarnings("unchecked")
    public void notifyParentalLockChanged() {
        try {
            // Presents the same content again to rebuild its views; failures are ignored.
            presentContent(currentlyPresentedContent);
        } catch (java.lang.InstantiationException | FragmentDetachedException e) {
        }
    }
    
    protected void onCommError () throws FragmentDetachedException {
        // Replaces every content view, default and extra, with the error layout.
        if (getView() != null) {
            ((FrameLayout) getView().findViewById(R.id.content)).removeAllViews();
            ((FrameLayout) getView().findViewById(R.id.content)).addView(LayoutInflater.from(getMainActivity()).inflate(R.layout.comm_error, null));
        }
        
    }

    /**
     * Returns the initial content that will be inserted in this fragment.
     * You can see {@link #presentContent(AbsContent)} and {@link #setDefaultContentRoot(Object)} for more information on content management
     * 
     * @return the class representation of the default content
     */
    public abstract Class<?> getDefaultContent();
    
    public abstract AbsContent<?, ?, ?> getContent();
    
}
