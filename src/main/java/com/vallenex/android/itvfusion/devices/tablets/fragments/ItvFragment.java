/*
 * Base fragment that hosts AbsContent screens in two stacked FrameLayouts, one for content views
 * and one for title views, plus a controller bar. presentContent puts the default content type at
 * index 0 and drops everything above it. Any other content is layered on top, after earlier extra
 * layers are removed and the base layer is hidden; removePresentedContent undoes this, and back
 * presses go through it. The options menu adds a SearchView when the search manager finds
 * something searchable in rootList, and a submitted query runs the Search task, which then
 * presents a SearchContent. Host calls go through getMainActivity, which throws
 * FragmentDetachedException once the fragment has no activity.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.datamanagers.SearchDataManager;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.dataobjects.ItvList;
import com.vallenex.android.dataobjects.ItvRootObject;
import com.vallenex.android.devicemanagers.ItvEdgeManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.tablets.MainActivity;
import com.vallenex.android.itvfusion.devices.tablets.SizeChangedListener;
import com.vallenex.android.itvfusion.devices.tablets.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.tablets.views.FragmentLayout;
import com.vallenex.android.utils.ItvLog;

import java.util.Stack;

/**
 * Abstract, base fragment class for fused itv representation
 *
 */
public abstract class ItvFragment extends Fragment {

    private final static String TAG = ItvFragment.class.getSimpleName();

    /**
     * Saved view of this fragment
     */
    private FragmentLayout savedView;

    /**
     * Main {root} data element for current view
     */
    private ItvList<ItvRootObject> rootList;

    /**
     * Contents stored for back navigation
     */

    private Stack<AbsContent<?, ?, ?>> backNavigationStack = new Stack<AbsContent<?, ?, ?>>();

    /**
     * Set only when the search item is inflated in onCreateOptionsMenu; until then it stays null.
     */
    private SearchView searchView;
    /**
     * Class of the last content passed to presentContent; notifyBackPressed compares its simple
     * name with SearchContent to decide whether to collapse the search field.
     */
    private Class<?> currentlyPresentedContent;

    /**
     * Adds new root to this structure
     *
     * @param root
     */
    public final ItvFragment setRoot(ItvRootObject root) {
        // Builds a fresh one-element list each time, so a call here replaces any earlier roots
        // instead of adding to them.
        rootList = new ItvList<ItvRootObject>();
        rootList.add(root);
        return this;
    }

    /**
     * Set full root list into this instance
     *
     * @param root
     */
    public ItvFragment setRoot(ItvList<ItvRootObject> root) {
        // Keeps the caller's list reference, so later changes the caller makes to that list are
        // seen by this fragment.
        this.rootList = root;
        return this;
    }

    /**
     * @return complete root-list used during this fragment lifecycle
     */
    public ItvList<ItvRootObject> getRootList() {
        return rootList;
    }

    /**
     * Tries to initiate playback of passed itvObject on this device
     *
     * @param itvObject
     * @throws FragmentDetachedException
     */
    public void startPlaybackOf(ItvCommonObject itvObject) throws FragmentDetachedException {
        // The screen device is set to null before each start, and the second argument to the
        // activity is always false here.
        getMainActivity().setItvScreenDevice(null);
        getMainActivity().startPlaybackOf(itvObject, false);
    }

    /**
     * Tries to initiate playback of passed itvObject on this device
     *
     * @param itvObject
     * @param forcePlayback
     * @throws FragmentDetachedException
     */
    public void startPlaybackOf(ItvCommonObject itvObject, boolean forcePlayback)
            throws FragmentDetachedException {
        getMainActivity().setItvScreenDevice(null);
        // forcePlayback is passed as the third argument while the second stays false, as in the
        // one-argument overload.
        getMainActivity().startPlaybackOf(itvObject, false, forcePlayback);
    }

    /**
     * Notifies the itv screen that some playback has been started
     *
     * @param object
     */
    public void notifyPlaybackChanged(ItvCommonObject object) {

    }

    /**
     * Notifies that current fragment layout size has been changed
     *
     * @param fullscreen
     */
    public void notifyLayoutChanged(boolean fullscreen) {
        // The first child of the controller bar must be an ImageView; it shows the up icon when
        // not fullscreen and the down icon when fullscreen.
        if (!fullscreen) {
            ((ImageView) ((LinearLayout) getView()
                    .findViewById(R.id.fragment_controller)).getChildAt(0))
                    .setImageResource(R.drawable.btn_fullscreen_up);
        } else {
            ((ImageView) ((LinearLayout) getView()
                    .findViewById(R.id.fragment_controller)).getChildAt(0))
                    .setImageResource(R.drawable.btn_fullscreen_dn);
        }
    }

    public void notifyShrinkStarted() {
    }

    public void notifyExpandStarted() {
    }

    /**
     * Abstract method responsible for saving current state of this fragment
     *
     * @return saved state
     */
    public abstract Bundle saveSettings();

    /**
     * Abstract method responsible for restoring instance of this fragment
     */
    public abstract void restoreState(Bundle bundle);

    /**
     * @return current content of this fragment
     */
    public abstract AbsContent<?, ?, ?> getContent();

    /**
     * If this back is handled and consumed by us - we shall return true
     *
     * @return
     */
    public boolean notifyBackPressed() {
        // Only while search results are shown is the search field cleared and collapsed; the
        // recorded type then falls back to the default content class.
        if (currentlyPresentedContent != null && currentlyPresentedContent.getSimpleName()
                .equals(SearchContent.class.getSimpleName())) {
            ItvLog.d(TAG, "Iconifying searchView");
            // clear the query before iconifying
            searchView.setQuery("", false);
            searchView.setIconified(true);
            // Resetting it means a second back press skips the collapse and only tries to remove
            // layers.
            currentlyPresentedContent = getDefaultContent();
        }
        // True only if layers above the base were removed, which marks the back press as consumed;
        // with just the default content shown, the result is false.
        return removePresentedContent();
    }

    public boolean notifyUpPressed() {
        // Up presses are never consumed at this level unless a subclass overrides this.
        return false;
    }

    /**
     * Set size changed listener for cohesion with ActionBar
     *
     * @param sizeChangedListener
     */
    public void setSizeChangedListener(SizeChangedListener sizeChangedListener) {
        ((FragmentLayout) getView()).setSizeChangedListener(sizeChangedListener);
    }

    public void postRefresh() {
        // Posting defers the refresh to the view's message queue, so it runs after work already
        // queued on the UI thread; getView() must be non-null at the time of the call.
        getView().post(new Runnable() {
            @Override
            public void run() {
                getContent().refresh();
            }
        });
    }

    /**
     * Fragment shall tell main activity that it wants to shrink/expand
     *
     * @throws FragmentDetachedException
     */
    public void switchSize() throws FragmentDetachedException {
        getMainActivity().switchFragmentSize();
    }

    /**
     * @return unwrapped main activity reference
     */
    public MainActivity getMainActivity() throws FragmentDetachedException {
        // Every host call goes through here, so a detached fragment shows up as a checked
        // exception that the caller must handle, not as a null activity.
        if (getActivity() == null) {
            throw new FragmentDetachedException("Fragment is detached!");
        }
        // The cast requires the hosting activity to be a MainActivity.
        return (MainActivity) getActivity();
    }

    /**
     * Returns current fullscreen state
     *
     * @return
     * @throws FragmentDetachedException
     */
    public boolean isFullscreen() throws FragmentDetachedException {
        return getMainActivity().isFragmentFullscreen();
    }

    public void setNavigationUpEnabled(String title) throws FragmentDetachedException {
        getMainActivity().setNavigationUpEnabled(title);
    }

    public void setNavigationUpDisabled() throws FragmentDetachedException {
        getMainActivity().setNavigationUpDisabled();
    }

    /**
     * Asks the main activity to preview details of the passed object
     *
     * @throws FragmentDetachedException
     */
    public void previewDetails(ItvCommonObject itvObject)
            throws FragmentDetachedException {
        getMainActivity().previewDetails(itvObject);
    }

    /**
     * Presents passed content on this instance
     *
     * @param tiAbsContent
     * @param <T>
     * @throws InstantiationException
     */
    public final <T, U> void presentContent(AbsContent<?, T, U> tiAbsContent, boolean hideController) throws java.lang.InstantiationException {
        // The content is presented either way; hideController only decides whether the
        // controller is hidden too.
        presentContent(tiAbsContent);
        // Hiding happens after the content is added; removePresentedContent sets the controller
        // visible again.
        if (hideController) {
            getView().findViewById(R.id.fragment_controller).setVisibility(View.GONE);
        }
    }


    /**
     * Presents passed Abscontent on this instance
     *
     * @param tiAbsContent
     * @param <T>
     * @throws InstantiationException
     */
    public final <T, U> void presentContent(AbsContent<?, T, U> tiAbsContent) throws java.lang.InstantiationException {
        // A null stack means no entry is pushed for back navigation.
        presentContent(tiAbsContent, null);
    }

    /**
     * Presents passed content, optionally storing current content for back navigation
     *
     * @param tiAbsContent
     * @param absContents
     * @param <T>
     * @throws InstantiationException
     */
    public final <T, U> void presentContent(AbsContent<?, T, U> tiAbsContent, Stack<AbsContent<?, ?, ?>> absContents) throws java.lang.InstantiationException {
        ItvLog.d(TAG, "Presenting new content");
        // Without a view there are no containers to add to, so the call is dropped silently and
        // currentlyPresentedContent is left unchanged.
        if (tiAbsContent == null || getView() == null) {
            return;
        }

        // store current content for back navigation
        if (absContents != null && (absContents.isEmpty() || !absContents.isEmpty() &&
                !absContents.peek().equals(getContent()))) {
            // Pushes the current content only when a stack is passed and that stack is empty or
            // its top differs from the current content; AbsContent.equals compares content roots.
            backNavigationStack.add(getContent());
        }
        // default content goes to the bottom, all other children are removed afterwards
        if (tiAbsContent.getClass().equals(getDefaultContent())) {
            // An exact class match is needed, so a subclass of the default content type takes the
            // overlay branch instead.
            onDefaultContentChanged(tiAbsContent);
            // Attached before its views are built, so getFragment already returns this fragment
            // while getContentView and getTitleView run.
            tiAbsContent.attachToFragment(this);
            ((FrameLayout) getView().findViewById(R.id.content)).addView(tiAbsContent.getContentView(), 0);
            ((FrameLayout) getView().findViewById(R.id.title)).addView(
                    tiAbsContent.getTitleView((FrameLayout) getView().findViewById(R.id.title)), 0);
            // Removal is posted, so the new base views inserted at index 0 are in place first.
            // Example: with an old base and one overlay present, content holds 3 children after
            // the insert, and indices 2 and 1 are removed, leaving only the new default.
            getView().post(new Runnable() {
                @Override
                public void run() {
                    int count = ((FrameLayout) ItvFragment.this.getView().findViewById(R.id.content)).getChildCount();
                    // Counts down to index 1, so removing a child never shifts an index still to
                    // be visited, and index 0 is kept.
                    for (int i = count - 1; i > 0; i--) {
                        ((FrameLayout) ItvFragment.this.getView().findViewById(R.id.content)).removeViewAt(i);
                    }
                    // The title container is trimmed with its own child count, separately from the
                    // content container.
                    count = ((FrameLayout) ItvFragment.this.getView().findViewById(R.id.title)).getChildCount();
                    for (int i = count - 1; i > 0; i--) {
                        ((FrameLayout) ItvFragment.this.getView().findViewById(R.id.title)).removeViewAt(i);
                    }
                    ItvLog.d(TAG, "title count "+ ((FrameLayout) ItvFragment.this.getView().findViewById(R.id.title)).getChildCount());
                    ItvLog.d(TAG, "title visibility "+ItvFragment.this.getView().findViewById(R.id.title).getVisibility() + " : "+((FrameLayout) ItvFragment.this.getView().findViewById(R.id.title)).getChildAt(0).toString());
                }
            });
        } else {
            /* Remove previously loaded child */
            removePresentedContent();
            // Hides the base layer at index 0 so only the new overlay shows;
            // removePresentedContent makes it visible again.
            setMainContentVisibility(View.INVISIBLE);
            tiAbsContent.attachToFragment(this);
            ((FrameLayout) getView().findViewById(R.id.content)).addView(tiAbsContent.getContentView());
            ((FrameLayout) getView().findViewById(R.id.title)).addView(
                    tiAbsContent.getTitleView((FrameLayout) getView().findViewById(R.id.title)));
        }
        // Recorded in both branches; notifyBackPressed reads it.
        currentlyPresentedContent = tiAbsContent.getClass();
    }

    /**
     * Only the child at index 0 of each container is touched, which is the default content layer.
     */
    private void setMainContentVisibility(int visibility) {
        if (getView() != null) {
            // Empty containers are skipped, as before any content has been presented.
            if (((FrameLayout) getView().findViewById(R.id.content)).getChildCount() > 0) {
                ((FrameLayout) getView().findViewById(R.id.content)).getChildAt(0).setVisibility(visibility);
            }

            if (((FrameLayout) getView().findViewById(R.id.title)).getChildCount() > 0) {
                ((FrameLayout) getView().findViewById(R.id.title)).getChildAt(0).setVisibility(visibility);
            }
        }
    }

    /**
     * Removes presented content if possible, and returns status
     */
    private boolean removePresentedContent() {
        ItvLog.d(TAG, String.valueOf(currentlyPresentedContent));
        boolean removed = false;
        // With no view, nothing is removed and the result is false.
        if (getView() != null) {
            int contentCount = ((FrameLayout) getView().findViewById(
                    R.id.content)).getChildCount();

            // Removal runs from the last index down, so no child is skipped. Content and title
            // must have the same number of children.
            for (int i = contentCount - 1; i > 0; i--) {
                ((FrameLayout) getView().findViewById(R.id.content))
                        .removeViewAt(i);
                ((FrameLayout) getView().findViewById(R.id.title))
                        .removeViewAt(i);
                // Set once per removed layer; with only the base present (contentCount 1) the loop
                // runs zero times and this stays false.
                removed = true;
            }
            // The controller bar is shown again even when nothing was removed, undoing a
            // hideController from presentContent.
            getView().findViewById(R.id.fragment_controller).setVisibility(View.VISIBLE);
        }
        setMainContentVisibility(View.VISIBLE);
        ItvLog.d(TAG, "Extra content removed: " + removed);
        return removed;
    }

    /**
     * This method will be called when default content is presented
     *
     * @param content
     */
    public void onDefaultContentChanged(AbsContent<?, ?, ?> content) {

    }

    /**
     * Notifies this fragment that it's related tab has been unselected
     */
    public void notifyTabUnselected() {
        // Pops every stored content, so the back stack is empty after the tab is left.
        while (!backNavigationStack.isEmpty()) {
            backNavigationStack.pop().setContentView(null).setTitleView(null);
        }
    }

    /**
     * This method handles itvfusion communication error
     */
    protected void onCommError() throws FragmentDetachedException {
        // Replaces every content child, base included, with the communication-error layout; the
        // title container is left unchanged.
        if (getView() != null) {
            ((FrameLayout) getView().findViewById(
                    R.id.content)).removeAllViews();
            ((FrameLayout) getView().findViewById(
                    R.id.content)).addView
                    (
                            LayoutInflater.from(getMainActivity()).inflate(R.layout.comm_error, null)
                    );
        }
    }

    /**
     * Notifies fragment that parental lock has been changed
     */
    public void notifyParentalLockChanged() {
        try {
            // Presents the current content again so its views are built anew; no stack is passed,
            // so nothing is pushed for back navigation.
            presentContent(getContent());
        } catch (java.lang.InstantiationException ignore) {
            // ignored
        }
    }

    /**
     * Saves the state of this fragment
     *
     * @return
     */
    public Bundle saveState() {
        // Delegates to the subclass's saveSettings.
        return saveSettings();
    }

    public FragmentLayout getSavedView() {
        return savedView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment, which is where the search
        // field is added.
        setHasOptionsMenu(true);
    }

    @SuppressLint("InflateParams")
    @SuppressWarnings({"deprecation", "ConstantConditions"})
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Without the edge manager, both the search item and the super call are skipped.
        if (ItvEdgeManager.isInstantiated()) {
            try {
                // The shared search manager is created on first need and reused by later menu
                // builds.
                if (!SearchDataManager.isInstantiated()) {
                    SearchDataManager.instantiate((ItvFusionApp) getActivity().getApplication());
                }
                // The search item is added only if the manager reports something searchable in
                // rootList as set through setRoot.
                if (SearchDataManager
                        .getInstance()
                        .isAnySearchable(rootList)) {
                    ItvLog.d(TAG, "ADDING SEARCH MENU");
                    inflater.inflate(R.menu.search_menu_addon, menu);
                    searchView = (SearchView) menu.findItem(
                            R.id.menu_search).getActionView();
                    searchView.setIconifiedByDefault(true);
                    // Caps the expanded field width at 200 pixels.
                    searchView.setMaxWidth(200);
                    searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            ItvLog.d(TAG, "onFocusChange called, hasFocus: " + hasFocus);
                        }
                    });
                    searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                        @Override
                        public boolean onClose() {
                            ItvLog.d(TAG, "onClose called");
                            // Hides the soft keyboard when the field is closed.
                            InputMethodManager imm = (InputMethodManager) searchView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                            // when hiding keyboard from close, we don't need this generating call, thus unset it first
                            searchView.setOnCloseListener(null);
                            searchView.setIconified(true);
                            // Puts this listener back, so the next close is handled the same way.
                            searchView.setOnCloseListener(this);
                            // Returning true tells SearchView the close is already handled.
                            return true;
                        }
                    });
                    searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            ItvLog.d(TAG, "onQueryTextFocusChange called, hasFocus: " + hasFocus);
                            ItvLog.d(TAG, "currentlyPresentedContent " + currentlyPresentedContent);
                            try {
                                // Losing focus hides the keyboard; gaining focus while the field
                                // is expanded and the fragment is not fullscreen asks the activity
                                // to switch the fragment size.
                                if (!hasFocus && searchView.getContext() != null) {
                                    InputMethodManager imm = (InputMethodManager) searchView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                                } else if (!searchView.isIconified() && !isFullscreen()) {
                                    switchSize();
                                }
                            } catch (FragmentDetachedException e) {
                                ItvLog.e(TAG, e.getMessage());
                            }
                        }
                    });
                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextChange(String s) {
                            // Typing alone does nothing; a search starts only on submit.
                            return true;
                        }

                        @Override
                        public boolean onQueryTextSubmit(String s) {
                            // A new task per submit, since an AsyncTask can be executed only once;
                            // it presents the results itself when done.
                            new Search().execute(s);
                            /* with query submitted, we'll also hide software keyboard */
                            InputMethodManager imm;
                            try {
                                imm = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                                searchView.clearFocus();
                                searchView.setFocusable(false);
                            } catch (FragmentDetachedException e) {
                                ItvLog.e(TAG, e.getMessage());
                            }
                            return true;
                        }
                    });
                }
                // Reached only when the edge manager is instantiated, whether or not the search
                // item was added.
                super.onCreateOptionsMenu(menu, inflater);
            } catch (java.lang.InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
    }

    /**
     * @return default content type for this instance
     */
    public abstract Class<?> getDefaultContent();

    public abstract ItvFragmentType getType();

    /**
     * One-shot search task. onPreExecute shows a non-cancelable progress dialog and creates a new
     * search manager on the UI thread. doInBackground runs the query against getRootList(), and
     * onPostExecute dismisses the dialog and presents a SearchContent built from that manager.
     */
    public class Search extends AsyncTask<String, Void, Void> {

        ProgressDialog searching = null;

        SearchDataManager manager = null;

        @Override
        protected void onPreExecute() {
            try {
                // The last false makes the dialog non-cancelable, so it stays until onPostExecute
                // dismisses it.
                searching = ProgressDialog.show(getMainActivity().getContextWrapper(),
                        getString(R.string.search_footer), getString(R.string.purchase_dialog_message),
                        false, false);
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.toString());
            }
            try {
                // If creation fails, manager stays null and onPostExecute presents nothing.
                manager = SearchDataManager.newInstance();
            } catch (java.lang.InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // Runs on a worker thread with params[0], the submitted query, over the same root
                // list the menu check used.
                manager.search(params[0], getRootList());
            } catch (java.lang.InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog is null when the fragment was detached in onPreExecute, so there is
            // nothing to dismiss.
            if (searching != null) {
                searching.dismiss();
            }
            if (manager != null) {
                try {
                    // The content root is the root list and the title root is the manager's query
                    // string. The one-argument presentContent pushes nothing onto the back stack,
                    // and a fragment detached in the meantime only logs a warning.
                    presentContent(new SearchContent().initialize(getMainActivity(), manager, new Bundle(), getRootList(), manager.getQuery()));
                } catch (java.lang.InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                } catch (FragmentDetachedException e) {
                    ItvLog.w(TAG, e.toString());
                }
            }
        }
    }
}
