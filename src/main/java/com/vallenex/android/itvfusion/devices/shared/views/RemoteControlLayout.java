/*
 * A remote control screen sends each button press or touchpad gesture to one RCListener as a Keys
 * value. onFinishInflate finds the child views and wires every button to clickListener and the
 * touchpad to a GestureDetector. Before the first draw, a one-time pre-draw pass makes the
 * touchpad square and spreads the buttons in each control row across that width. The keyboard
 * button swaps the touchpad for a numeric keypad and back. setRCLister must be called before any
 * input arrives, since the handlers call the listener without checking it.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.ItvLog;

public class RemoteControlLayout extends RelativeLayout{

    private static final String TAG = RemoteControlLayout.class.getSimpleName();

    /**
     * The receiver gets one call per recognized press, tap or swipe, with the key that the input
     * maps to.
     */
    public interface RCListener {
        enum Keys {
            UP, DOWN, LEFT, RIGHT,
            VOLUME_UP, VOLUME_DOWN, PG_UP, PG_DOWN,
            GREEN, YELLOW, RED, BLUE,
            CH_SWITCH, MUTE, REC, STOP,
            MENU, EPG, EXIT, KEYBOARD,
            SCROLL_UP, SCROLL_DOWN, SCROLL_LEFT, SCROLL_RIGHT,
            LONG_PRESS, DOUBLE_TAP, PINCH_OUT, PINCH_IN, CENTER,
            KEY_ZERO, KEY_ONE, KEY_TWO, KEY_THREE, KEY_FOUR,
            KEY_FIVE, KEY_SIX, KEY_SEVEN, KEY_EIGHT, KEY_NINE,
            KEY_ENTER, KEY_DELETE
        };

        public void onRCKeyPressed(RCListener.Keys key);
    }

    private GestureDetector navigationDetector;

    private ImageView colorRed;
    private ImageView colorBlue;
    private ImageView colorGreen;
    private ImageView colorYellow;

    private View controlKeyboard;
    private View controlMenu;
    private View controlEpg;
    private View controlExit;

    private View controlSwitch;
    private View controlMute;
    private View controlRec;
    private View controlStop;

    private View interfaceControls;
    private View playbackControls;
    private View colorControls;


    private View keypad;
    private View touchpad;

    private RCListener listener;

    public RemoteControlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRemoteControlLayout(context);
    }


    private void initRemoteControlLayout(Context context) {

        navigationDetector = new GestureDetector (context, navigationListener);
        // With long press off, onLongPress is never called, and a finger held still can still turn
        // into a scroll.
        navigationDetector.setIsLongpressEnabled(false);

        // At pre-draw time layout has already run, so the touchpad's and the rows' measured sizes
        // are known and can be used to size them.
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {

                // The listener removes itself first so that the alignment runs only once; if it
                // stayed, every frame would be realigned and cancelled.
                getViewTreeObserver().removeOnPreDrawListener(this);
                alignRemoteControls();

                return false; // Always cancels the current frame.
            }
        });
    }

    private void alignRemoteControls() {
        // For a touchpad of 600x900, square is 600 and bottomMargin is (900-600)/2 = 150, so the
        // square sits centered within the space it had, above the color row.
        int w = touchpad.getWidth();
        int h = touchpad.getHeight();

        ItvLog.d(TAG, "touchpad dimensions: " + this.touchpad.getWidth() + "x" + this.touchpad.getHeight());
        ItvLog.d(TAG, "keypad dimensions: " + this.keypad.getWidth() + "x" + this.keypad.getHeight());
        int square = Math.min(w, h);
        RelativeLayout.LayoutParams squareParams = new RelativeLayout.LayoutParams(square, square);
        squareParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        squareParams.addRule(RelativeLayout.ABOVE, R.id.color_controls);

        if (h > w) {
            squareParams.bottomMargin = (h - w)/2;
        }

        touchpad.setLayoutParams(squareParams);

        setButtonLayoutParams(square, (ViewGroup) colorControls);
        setButtonLayoutParams(square, (ViewGroup) playbackControls);
        setButtonLayoutParams(square, (ViewGroup) interfaceControls);

    }

    private void setButtonLayoutParams(int width, ViewGroup parent) {
        // Buttons take the row's height and their width from the first child's drawable aspect,
        // capped so that all of them fit the given width. For example, with width 600, 4 children,
        // a row height of 100 and a 40x40 icon, desired is 100 and the cap is 150, so each is 100
        // wide and the margin is (600-400)/3 = 66.
        int colorControlsHeight = parent.getHeight();

        ImageView icon = (ImageView) parent.getChildAt(0);
        // The first child must be an ImageView with a drawable, whose intrinsic size gives the
        // aspect shared by every button in the row.
        float colorControlsAspect = (float)icon.getDrawable().getIntrinsicWidth() / (float) icon.getDrawable().getIntrinsicHeight();
        int childCount = parent.getChildCount();

        int maxColorButtonWidth = width / childCount;

        int desiredColorButtonWidth = (int)((float)colorControlsHeight * colorControlsAspect);
        int calculatedColorButtonWidth = Math.min(desiredColorButtonWidth, maxColorButtonWidth);

        // The leftover width is split evenly between the gaps, which assumes the row has at least
        // two children.
        int buttonMargin = (width - (childCount * calculatedColorButtonWidth)) / (childCount - 1);

        // Each child gets its own params object; only the last one has no right margin.
        LinearLayout.LayoutParams layout;
        for (int i = 0; i < childCount - 1; i++) {
            layout = new LinearLayout.LayoutParams(calculatedColorButtonWidth, colorControlsHeight);
            layout.rightMargin = buttonMargin;
            parent.getChildAt(i).setLayoutParams(layout);
        }

        layout = new LinearLayout.LayoutParams(calculatedColorButtonWidth, colorControlsHeight);

        parent.getChildAt(childCount - 1).setLayoutParams(layout);

    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

    	colorRed = (ImageView) findViewById(R.id.color_red);
        colorBlue = (ImageView) findViewById(R.id.color_blue);
        colorGreen = (ImageView) findViewById(R.id.color_green);
        colorYellow = (ImageView) findViewById(R.id.color_yellow);

        colorRed.setOnClickListener(clickListener);
        colorBlue.setOnClickListener(clickListener);
        colorGreen.setOnClickListener(clickListener);
        colorYellow.setOnClickListener(clickListener);

        controlMenu = findViewById(R.id.control_menu);
        controlEpg = findViewById(R.id.control_epg);
        controlExit = findViewById(R.id.control_exit);
        controlKeyboard = findViewById(R.id.control_keyboard);

        controlMenu.setOnClickListener(clickListener);
        controlEpg.setOnClickListener(clickListener);
        controlExit.setOnClickListener(clickListener);
        controlKeyboard.setOnClickListener(clickListener);

        controlSwitch = findViewById(R.id.control_channel_switch);
        controlMute = findViewById(R.id.control_mute);
        controlRec = findViewById(R.id.control_rec);
        controlStop = findViewById(R.id.control_stop);

        controlSwitch.setOnClickListener(clickListener);
        controlMute.setOnClickListener(clickListener);
        controlRec.setOnClickListener(clickListener);
        controlStop.setOnClickListener(clickListener);

        findViewById(R.id.pad_one).setOnClickListener(clickListener);
        findViewById(R.id.pad_two).setOnClickListener(clickListener);
        findViewById(R.id.pad_three).setOnClickListener(clickListener);
        findViewById(R.id.pad_four).setOnClickListener(clickListener);
        findViewById(R.id.pad_five).setOnClickListener(clickListener);
        findViewById(R.id.pad_six).setOnClickListener(clickListener);
        findViewById(R.id.pad_seven).setOnClickListener(clickListener);
        findViewById(R.id.pad_eight).setOnClickListener(clickListener);
        findViewById(R.id.pad_nine).setOnClickListener(clickListener);
        findViewById(R.id.pad_ok).setOnClickListener(clickListener);
        findViewById(R.id.pad_zero).setOnClickListener(clickListener);
        findViewById(R.id.pad_delete).setOnClickListener(clickListener);

        // The keyboard toggle starts not activated, and its activated state is flipped on each
        // click to mark which pad is showing.
        findViewById(R.id.control_keyboard).setActivated(false);
        keypad = findViewById(R.id.keyboard);
        keypad.setClickable(true);

        touchpad = findViewById(R.id.navigation);

        // The touchpad's events go to the detector, and its result for the down event decides
        // whether the touchpad keeps getting the gesture.
        touchpad.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return navigationDetector.onTouchEvent(event);
            }
        });

        colorControls = findViewById(R.id.color_controls);
        playbackControls = findViewById(R.id.playback_controls);
        interfaceControls = findViewById(R.id.interface_controls);


        // Returning true consumes touches that reach the layout itself, so taps on empty areas do
        // not pass to views below it or to its ancestors.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }


    public void setRCLister (RCListener lister) {
        this.listener = lister;
    }


    /**
     * isNewAction is set on each down event and cleared once a swipe fires, so that one drag sends
     * at most one scroll key.
     */
    private boolean isNewAction = false;

    /**
     * Button ids map one-to-one to keys, except the keyboard button, which only swaps the pads and
     * sends nothing. An id that matches no branch is ignored.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            int id = v.getId();
            if (id == R.id.color_red) {
                listener.onRCKeyPressed(RCListener.Keys.RED);
            } else if (id == R.id.color_blue) {
                listener.onRCKeyPressed(RCListener.Keys.BLUE);
            } else if (id == R.id.color_green) {
                listener.onRCKeyPressed(RCListener.Keys.GREEN);
            } else if (id == R.id.color_yellow) {
                listener.onRCKeyPressed(RCListener.Keys.YELLOW);
            } else if (id == R.id.control_channel_switch) {
                listener.onRCKeyPressed(RCListener.Keys.CH_SWITCH);
            } else if (id == R.id.control_mute) {
                listener.onRCKeyPressed(RCListener.Keys.MUTE);
            } else if (id == R.id.control_rec) {
                listener.onRCKeyPressed(RCListener.Keys.REC);
            } else if (id == R.id.control_stop) {
                listener.onRCKeyPressed(RCListener.Keys.STOP);
            } else if (id == R.id.control_menu) {
                listener.onRCKeyPressed(RCListener.Keys.MENU);
            } else if (id == R.id.control_epg) {
                listener.onRCKeyPressed(RCListener.Keys.EPG);
            } else if (id == R.id.control_exit) {
                listener.onRCKeyPressed(RCListener.Keys.EXIT);
            } else if (id == R.id.control_keyboard) {
                v.setActivated(!v.isActivated());
                showNext();
            } else if (id == R.id.pad_one) {
                listener.onRCKeyPressed(RCListener.Keys.KEY_ONE);
            } else if (id == R.id.pad_two) {
                listener.onRCKeyPressed(RCListener.Keys.KEY_TWO);
            } else if (id == R.id.pad_three) {
                listener.onRCKeyPressed(RCListener.Keys.KEY_THREE);
            } else if (id == R.id.pad_four) {
                listener.onRCKeyPressed(RCListener.Keys.KEY_FOUR);
            } else if (id == R.id.pad_five) {
                listener.onRCKeyPressed(RCListener.Keys.KEY_FIVE);
            } else if (id == R.id.pad_six) {
                listener.onRCKeyPressed(RCListener.Keys.KEY_SIX);
            } else if (id == R.id.pad_seven) {
                listener.onRCKeyPressed(RCListener.Keys.KEY_SEVEN);
            } else if (id == R.id.pad_eight) {
                listener.onRCKeyPressed(RCListener.Keys.KEY_EIGHT);
            } else if (id == R.id.pad_nine) {
                listener.onRCKeyPressed(RCListener.Keys.KEY_NINE);
            } else if (id == R.id.pad_ok) {
                listener.onRCKeyPressed(RCListener.Keys.KEY_ENTER);
            } else if (id == R.id.pad_zero) {
                listener.onRCKeyPressed(RCListener.Keys.KEY_ZERO);
            } else if (id == R.id.pad_delete) {
                listener.onRCKeyPressed(RCListener.Keys.KEY_DELETE);
            }
        }
    };

    /**
     * This gesture listener handles taps, double taps and swipes on the touchpad, and shares
     * isNewAction with the outer class.
     */
    private GestureDetector.SimpleOnGestureListener navigationListener = new GestureDetector.SimpleOnGestureListener () {

        private final static int SWIPE_MIN_X_DISTANCE = 50;
        private final static int SWIPE_MIN_Y_DISTANCE = 50;
        private final static int SWIPE_MAX_OFF_PATH = 100;

        private final static float MAX_PINCH_DISTANCE = 80.0f;

        private float startScale = 0.0f;
        private int pointerCnt = 0;


        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            int x = (int) e.getX();
            int y = (int) e.getY();

            int w = touchpad.getWidth();
            int h = touchpad.getHeight();

            int dw = w/3;
            int dh = h/3;

            int rx = x/dw;
            int ry = y/dh;

            // Zone index in a 3x3 grid, counted column by column
            int index = 3*rx+ry;

            // Down the left column the keys are VOLUME_UP, LEFT and VOLUME_DOWN; down the middle,
            // UP, CENTER and DOWN; down the right, PG_UP, RIGHT and PG_DOWN. An index with no case
            // sends nothing, but the tap is still consumed.
            switch (index) {
                case 0:
                    listener.onRCKeyPressed(RCListener.Keys.VOLUME_UP);
                    break;
                case 1:
                    listener.onRCKeyPressed(RCListener.Keys.LEFT);
                    break;
                case 2:
                    listener.onRCKeyPressed(RCListener.Keys.VOLUME_DOWN);
                    break;
                case 3:
                    listener.onRCKeyPressed(RCListener.Keys.UP);
                    break;
                case 4:
                    listener.onRCKeyPressed(RCListener.Keys.CENTER);
                    break;
                case 5:
                    listener.onRCKeyPressed(RCListener.Keys.DOWN);
                    break;
                case 6:
                    listener.onRCKeyPressed(RCListener.Keys.PG_UP);
                    break;
                case 7:
                    listener.onRCKeyPressed(RCListener.Keys.RIGHT);
                    break;
                case 8:
                    listener.onRCKeyPressed(RCListener.Keys.PG_DOWN);
                    break;
            }

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {

            boolean ret = true;

            float distX = e2.getX() - e1.getX();
            // The Y difference is start minus current, so an upward movement is positive and maps
            // to SCROLL_UP.
            float distY = e1.getY() - e2.getY();

            // A swipe needs at least 50 pixels along one axis and less than 100 across it.
            // Horizontal is tested first, so a drag of 60 right and 60 up sends SCROLL_RIGHT.
            if (Math.abs(distY) < SWIPE_MAX_OFF_PATH && Math.abs(distX) >= SWIPE_MIN_X_DISTANCE && isNewAction) {
                // Horizontal swipe
                if (distX > 0){
                    listener.onRCKeyPressed(RCListener.Keys.SCROLL_RIGHT);
                }
                else {
                    listener.onRCKeyPressed(RCListener.Keys.SCROLL_LEFT);
                }

                // Clearing the flag stops the rest of this drag from firing again until the next
                // onDown.
                isNewAction = false;

            } else if (Math.abs(distX) < SWIPE_MAX_OFF_PATH && Math.abs(distY) >= SWIPE_MIN_Y_DISTANCE && isNewAction) {
                // Vertical swipe
                if (distY > 0) {
                    listener.onRCKeyPressed(RCListener.Keys.SCROLL_UP);
                } else {
                    listener.onRCKeyPressed(RCListener.Keys.SCROLL_DOWN);
                }
                isNewAction = false;
            } else {
                // Returning false reports that this step of the drag was not used.
                ret = false;
            }

            return ret;
        }

        @Override
        public boolean onDoubleTap (MotionEvent e)
        {
            int x = (int) e.getX();
            int y = (int) e.getY();

            int w = touchpad.getWidth();
            int h = touchpad.getHeight();

            int dw = w/3;
            int dh = h/3;

            int rx = x/dw;
            int ry = y/dh;

            int index = 3*rx+ry;

            if(index == 4) {
                listener.onRCKeyPressed(RCListener.Keys.DOUBLE_TAP);
            }

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onDown(MotionEvent e) {
            isNewAction = true;
            pointerCnt = 1;

            return true;
        }

    };


    private void showNext() {

    	// The pads are swapped with INVISIBLE rather than GONE, so each keeps its layout space and
    	// the aligned controls do not move.
    	int visibility = touchpad.getVisibility();

    	if (visibility == View.VISIBLE) {
    		touchpad.setVisibility(View.INVISIBLE);
    		keypad.setVisibility(View.VISIBLE);
    	} else {
    		keypad.setVisibility(View.INVISIBLE);
    		touchpad.setVisibility(View.VISIBLE);
    	}

        ItvLog.d(TAG, "touchpad dimensions: " + this.touchpad.getWidth() + "x" + this.touchpad.getHeight());
        ItvLog.d(TAG, "keypad dimensions: " + this.keypad.getWidth() + "x" + this.keypad.getHeight());

    }
}
