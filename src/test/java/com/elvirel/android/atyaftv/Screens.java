package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.dataobjects.ItvPlayableObject;
import com.vallenex.android.itvfusion.devices.shared.players.voplayer.HlsPlayer;
import com.vallenex.android.itvfusion.devices.tablets.views.HorizontalGallery;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Follows the app from one screen to the next, as a person would see it. */
public final class Screens {

    /**
     * Weak keys let SurfaceViews of closed activities be collected. The set holds the views that
     * got surfaceCreated, so the callbacks run once per show or hide, not once per step.
     */
    private static final Set<SurfaceView> SURFACES = Collections.newSetFromMap(new WeakHashMap<SurfaceView, Boolean>());

    /**
     * One pixel is enough: frames are drawn for what views do in onDraw, not for pixels.
     */
    private static final Canvas CANVAS = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

    private Screens() {
    }

    /** Starts the launcher the way the system does, and returns the screen it hands on to. */
    public static Activity launch(Intent launchIntent) {
        Activity initializer = Robolectric.buildActivity(Initializer.class, launchIntent).setup().get();
        return next(initializer);
    }

    /**
     * Opens the activity the given one started last. Background tasks it starts meanwhile run once
     * it is on screen, as on a device, where the first frame (and the options menu) comes long
     * before a network task ends; Robolectric's paused clock draws no frame until it is run.
     */
    @SuppressWarnings("unchecked")
    public static Activity next(Activity from) {
        Intent started = shadowOf(from).getNextStartedActivity();
        // A screen started through the application context shows up on the application's shadow,
        // not the activity's.
        if (started == null) {
            started = Shadows.shadowOf(from.getApplication()).getNextStartedActivity();
        }
        try {
            // The class is loaded from the intent's component, so the real activity is built.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, started);
            return firstFrameFirst(controller).get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets the activity up and lets it draw its first frame (which creates the options menu)
     * before the AsyncTasks it started get to work: a device draws long before their network
     * answers come, while Robolectric's frozen clock would let them win.
     */
    private static ActivityController<? extends Activity> firstFrameFirst(ActivityController<? extends Activity> controller) {
        final List<Runnable> held = new ArrayList<Runnable>();
        // While the executor is overridden, new AsyncTasks are only queued in held; none runs.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            controller.setup();
            // 100 ms of looper time lets the first frame and the options menu come.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        } finally {
            // Restored in a finally, so a failing setup does not leave later tasks held.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // The held tasks go to the serial executor in the order the app started them.
        for (Runnable task : held) {
            AsyncTask.SERIAL_EXECUTOR.execute(task);
        }
        return controller;
    }

    /** Runs the main looper, with its clock, until the condition holds or the time is up. */
    public static void waitUntil(String what, long millis, BooleanSupplier condition) {
        // The deadline is in real time, while each step runs 100 ms of looper time and sleeps 20
        // ms: 20000 ms gives at most 1000 steps, that is up to 100 s of looper time.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Steps before checking, so even a condition that already holds costs one step.
            step();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so the last step's result still counts.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                // The real sleep gives background threads time to work between steps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets the app work for a while, the main looper and its clock running. */
    public static void settle(long millis) {
        // settle(300) runs at most 15 steps, so up to 1.5 s of looper time.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * 100 ms of the main looper and its clock; then the system's part: shown SurfaceViews get their
     * surface, hidden ones lose it, and laid-out windows are drawn (some views fill up in onDraw).
     */
    private static void step() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // Every window, dialogs too, not only the activity's.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            createSurfaces(root);
            // A window waiting for layout is left undrawn; a later step draws it once the layout
            // is done.
            if (!root.isLayoutRequested()) {
                root.draw(CANVAS);
            }
        }
    }

    /**
     * What the system does for SurfaceViews and Robolectric leaves out: a shown one gets its
     * surface (the player waits for it on the AsyncTask queue), a hidden one loses it.
     */
    public static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            // add is true only for a newly shown view and remove only for one that was shown, so
            // the callbacks run on a change only.
            if (view.isShown() ? SURFACES.add((SurfaceView) view) : SURFACES.remove(view)) {
                // Goes over a copy, since a callback may add or remove callbacks on the holder.
                for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
                    if (view.isShown()) {
                        callback.surfaceCreated(holder);
                        // The surface gets the view's own size.
                        callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
                    } else {
                        callback.surfaceDestroyed(holder);
                    }
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Waits until the given activity starts another, and opens it. */
    public static Activity waitForNext(final Activity from, long millis) {
        // peek leaves the intent in place for next to take.
        waitUntil("the next screen", millis, () -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from);
    }

    /** A finger's tap at (x, y) of the view. */
    public static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both events share one down time; the up comes 50 ms later, well before a long press
        // would begin.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A quick vertical swipe (a fling) across the middle of the view, dy pixels down (up when negative). */
    public static void swipe(View view, float dy) {
        // 10 ms a move: the whole gesture lasts 60 ms, quick enough to be taken for a fling.
        move(view, dy, 10, 0);
    }

    /** A slow vertical drag across the middle of the view that comes to rest before the finger lifts. */
    public static void drag(View view, float dy) {
        // 100 ms a move, and 300 ms at rest before the finger lifts, so the speed at the lift is
        // close to zero.
        move(view, dy, 100, 300);
    }

    private static void move(View view, float dy, long step, long rest) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // Starts dy/2 from the middle, so the path is centred: with a height of 400 and dy of -200
        // it goes from y 300 to y 100.
        float y = view.getHeight() / 2f - dy / 2;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            // Five equal moves: with dy of -200 each one adds -40.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * step, MotionEvent.ACTION_MOVE, x, y + dy * i / 5, 0));
        }
        // A last move on the final point after the rest; with a rest of 0 it repeats the fifth
        // move's time.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 5 * step + rest, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 6 * step + rest, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** The texts a view that draws itself (such as the EPG grid) puts on screen, in drawing order. */
    public static List<String> drawnTexts(View view) {
        final List<String> texts = new ArrayList<String>();
        // At least 1 px, since createBitmap refuses zero sizes; a view not yet laid out still
        // draws.
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }
        });
        return texts;
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        // performClick is false for a view without a listener, which fails the test.
        assertTrue(activity.findViewById(id).performClick());
    }

    /** Waits until the view is shown and takes clicks, then clicks it. */
    public static void clickWhenReady(final Activity activity, final int id) {
        waitUntil(activity.getResources().getResourceEntryName(id), 20000,
                () -> activity.findViewById(id) != null && activity.findViewById(id).isShown() && activity.findViewById(id).hasOnClickListeners());
        click(activity, id);
    }

    /** Types the server address and the account on the Login screen and presses Log in. */
    public static void logIn(Activity login, String server, String user, String password) {
        type(login, R.id.login_server, server);
        type(login, R.id.login_user, user);
        type(login, R.id.login_pass, password);
        click(login, R.id.login_button);
    }

    /** Logs john in on the Login screen and waits for its remote-scheduler page. */
    public static Activity logInToScheduler() throws Exception {
        Servers.rs();
        final Activity login = launch(new Intent(Intent.ACTION_MAIN));
        logIn(login, Servers.edge().url(), "john", "1234");
        waitUntil("the scheduler page", 20000, () -> login.findViewById(R.id.login_rs_okbutton).isShown());
        return login;
    }

    /** Logs john in, then the remote scheduler with its password, and returns the main screen. */
    public static Activity logInWithRecordings() throws Exception {
        Activity login = logInToScheduler();
        type(login, R.id.login_rs_pass, "rs1234");
        click(login, R.id.login_rs_okbutton);
        return waitForMain(login);
    }

    /**
     * Opens the main screen the Login screen starts, once its player surface exists (the system
     * creates it on a device; the player waits for it).
     */
    public static Activity waitForMain(Activity login) {
        final Activity main = waitForNext(login, 20000);
        // Waits for the view, then makes the surface at once rather than on the next step.
        waitUntil("the player surface", 20000, () -> main.findViewById(R.id.von_player_surface) != null);
        createSurfaces(main);
        return main;
    }

    /** The titles of the items of every shown gallery (null for a restricted one), loaded or not, in layout order. */
    public static List<List<String>> galleries(Activity activity) {
        List<List<String>> galleries = new ArrayList<List<String>>();
        find(activity.getWindow().getDecorView(), HorizontalGallery.class, gallery -> {
            List<String> titles = new ArrayList<String>();
            // A gallery without an adapter gives an empty list.
            for (int i = 0; gallery.getAdapter() != null && i < gallery.getAdapter().getCount(); i++) {
                titles.add(((ItvCommonObject) gallery.getAdapter().getItem(i)).getTitle());
            }
            // add returns true, so the predicate always answers false and find goes on through
            // every gallery instead of stopping at the first.
            return !galleries.add(titles);
        });
        return galleries;
    }

    /** Starts the app, logs in to the Edge stand-in with the account and returns the main screen once it shows. */
    public static Activity mainScreen(String user, String password) throws Exception {
        Activity login = launch(new Intent(Intent.ACTION_MAIN));
        logIn(login, Servers.edge().url(), user, password);
        Activity main = waitForNext(login, 20000);
        // The main screen counts as shown once its fragment holder has a fragment.
        waitUntil("the main screen", 20000, () -> main.getFragmentManager().findFragmentById(R.id.main_fragment_holder) != null);
        return main;
    }

    /** Taps the tablet's action-bar tab with the text. */
    public static void openTab(Activity main, int text) {
        for (int i = 0; i < main.getActionBar().getTabCount(); i++) {
            if (main.getString(text).equals(main.getActionBar().getTabAt(i).getText())) {
                main.getActionBar().selectTab(main.getActionBar().getTabAt(i));
                return;
            }
        }
        throw new AssertionError("no tab " + main.getString(text));
    }

    /** What the player plays now, with its position, or null. */
    public static ItvPlayableObject playing() {
        try {
            // Only an existing player is asked; otherwise the answer is null.
            return HlsPlayer.isInstantiated() ? HlsPlayer.getInstance().pullPlayable() : null;
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the player plays the item with the title, at the position (seconds) or later. */
    public static boolean plays(String title, int from) {
        // from is a lower bound: a player already past it still counts.
        return playing() != null && title.equals(playing().getTitle()) && playing().getPosition() >= from;
    }

    /** The titles of the items of the shown list (null for a restricted one), loaded or not. */
    public static List<String> rows(Activity activity) {
        List<String> titles = new ArrayList<String>();
        // Empty lists are passed over; the first shown list with items is taken.
        ListView list = find(activity.getWindow().getDecorView(), ListView.class, l -> l.getCount() > 0);
        for (int i = 0; list != null && i < list.getCount(); i++) {
            titles.add(((ItvCommonObject) list.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    /** The texts a person sees: every shown TextView's text and hint, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /** As visibleTexts(activity), of a dialog's or any window's view. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<String>();
        collect(root, texts);
        return texts;
    }

    /** The texts of the dialog shown last while it is up, as visibleTexts gives them. */
    public static List<String> dialogTexts() {
        List<String> texts = new ArrayList<String>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /** The first shown view of the type under root that matches, or null. */
    public static <T extends View> T find(View root, Class<T> type, Predicate<T> matches) {
        if (!root.isShown()) {
            return null;
        }
        if (type.isInstance(root) && matches.test(type.cast(root))) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, matches);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Scrolls a shown list to the row of the item with the title and taps it. */
    public static void clickRow(Activity activity, String title) {
        // The list taken is the one that holds the title, so other lists on screen do not get in
        // the way.
        ListView list = find(activity.getWindow().getDecorView(), ListView.class, l -> row(l, title) >= 0);
        assertTrue("no row " + title, list != null);
        int position = row(list, title);
        list.setSelection(position);
        // One step, so the layout after setSelection has run before the row's view is read.
        step();
        // The child index is the position less the first visible one; the position also goes in as
        // the id.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
    }

    /** Taps the rows one after the other, each once the list before has shown it. */
    public static void openRows(Activity activity, String... titles) {
        for (String title : titles) {
            // Each title is awaited, since the previous tap may open a new list.
            waitUntil(title, 10000, () -> rows(activity).contains(title));
            clickRow(activity, title);
        }
    }

    private static int row(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            // The instanceof skips rows that are not items, such as headers.
            if (list.getItemAtPosition(i) instanceof ItvCommonObject && title.equals(((ItvCommonObject) list.getItemAtPosition(i)).getTitle())) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the shown view that stands for the item with the title: a gallery tile, or any other view. */
    public static void tap(Activity activity, String title) {
        View root = activity.getWindow().getDecorView();
        Predicate<View> shows = v -> v.getTag() instanceof ItvCommonObject && title.equals(((ItvCommonObject) v.getTag()).getTitle());
        // Waits until the layout is done and the view is laid out, so the position used for the
        // tap is real.
        waitUntil(title, 10000, () -> !root.isLayoutRequested() && find(root, View.class, shows) != null && find(root, View.class, shows).isLaidOut());
        View item = find(root, View.class, shows);
        // A tile sits two levels below its gallery and gets a touch on the gallery, with x in the
        // gallery's frame: a left of 600, a width of 200 and a scroll of 400 give x = 300.
        if (item.getParent().getParent() instanceof HorizontalGallery) {
            HorizontalGallery gallery = (HorizontalGallery) item.getParent().getParent();
            tap(gallery, item.getLeft() + item.getWidth() / 2f - gallery.getScrollX(), item.getHeight() / 2f);
        } else {
            assertTrue(item.performClick());
        }
    }


    /** Types into the text field of the dialog shown last and presses its OK button. */
    public static AlertDialog answerDialog(String text) {
        waitUntil("a dialog", 10000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first EditText in the dialog gets the text.
        find(dialog.getWindow().getDecorView(), EditText.class, e -> true).setText(text);
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        return dialog;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text shows its hint, as on screen.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                texts.add(shown.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The shown views of a class in the activity's window, in layout order. */
    public static <T extends View> List<T> views(Activity activity, Class<T> cls) {
        List<T> found = new ArrayList<T>();
        collect(activity.getWindow().getDecorView(), cls, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> cls, List<T> found) {
        // A hidden view's subtree is skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (cls.isInstance(view)) {
            found.add(cls.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), cls, found);
            }
        }
    }

    /** What the system does for a shown player and Robolectric leaves out: makes its surface. */
    public static void createSurfaces(Activity activity) {
        createSurfaces(activity.getWindow().getDecorView());
    }

    /** Draws a frame of the window, as the screen would; some views build their children then. */
    public static void drawFrame(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The folder is made if missing; if it cannot be, the FileOutputStream fails.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality of 100 does not change it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
