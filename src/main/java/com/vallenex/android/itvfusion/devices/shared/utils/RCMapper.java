/*
 * Maps each remote-control layout key to the ItvScreenRemoteKey the screen device expects, through
 * one static switch. Most keys map by name, but gestures and a few buttons are given different
 * meanings.
 */
package com.vallenex.android.itvfusion.devices.shared.utils;

import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.itvfusion.devices.shared.views.RemoteControlLayout;

public class RCMapper {

    /**
     * Returns null for any constant without a case, so callers must check for null. A null key
     * throws NullPointerException, because switching on a null enum does.
     */
    public static ItvScreenRemoteKey getKeyFor(RemoteControlLayout.RCListener.Keys key) {
        ItvScreenRemoteKey itvKey;
        switch (key) {
            case UP:
                itvKey = ItvScreenRemoteKey.THINK_KEY_UP;
                break;
            case DOWN:
                itvKey = ItvScreenRemoteKey.THINK_KEY_DOWN;
                break;
            case LEFT:
                itvKey = ItvScreenRemoteKey.THINK_KEY_LEFT;
                break;
            case RIGHT:
                itvKey = ItvScreenRemoteKey.THINK_KEY_RIGHT;
                break;

            case VOLUME_UP:
                itvKey = ItvScreenRemoteKey.THINK_KEY_VOLUME_UP;
                break;
            case VOLUME_DOWN:
                itvKey = ItvScreenRemoteKey.THINK_KEY_VOLUME_DOWN;
                break;

            // The page keys page the program guide forward and back; they do not map to channel
            // keys.
            case PG_UP:
                itvKey = ItvScreenRemoteKey.THINK_KEY_EPG_PAGE_FWD;
                break;
            case PG_DOWN:
                itvKey = ItvScreenRemoteKey.THINK_KEY_EPG_PAGE_REV;
                break;

            case GREEN:
                itvKey = ItvScreenRemoteKey.THINK_KEY_GREEN;
                break;
            case YELLOW:
                itvKey = ItvScreenRemoteKey.THINK_KEY_YELLOW;
                break;
            case RED:
                itvKey = ItvScreenRemoteKey.THINK_KEY_RED;
                break;
            case BLUE:
                itvKey = ItvScreenRemoteKey.THINK_KEY_BLUE;
                break;

            // Channel switch jumps to a channel rather than stepping through channels.
            case CH_SWITCH:
                itvKey = ItvScreenRemoteKey.THINK_KEY_CHANNEL_JUMP;
                break;
            case MUTE:
                itvKey = ItvScreenRemoteKey.THINK_KEY_VOLUME_MUTE;
                break;
            case REC:
                itvKey = ItvScreenRemoteKey.THINK_KEY_RECORD;
                break;
            case STOP:
                itvKey = ItvScreenRemoteKey.THINK_KEY_STOP;
                break;

            case MENU:
                itvKey = ItvScreenRemoteKey.THINK_KEY_MENU;
                break;
            case EPG:
                itvKey = ItvScreenRemoteKey.THINK_KEY_GUIDE;
                break;
            case EXIT:
                itvKey = ItvScreenRemoteKey.THINK_KEY_EXIT;
                break;

            // The scroll gestures drive channel and seek: up and down change channel, while left
            // rewinds and right fast-forwards.
            case SCROLL_UP:
                itvKey = ItvScreenRemoteKey.THINK_KEY_CH_UP;
                break;
            case SCROLL_DOWN:
                itvKey = ItvScreenRemoteKey.THINK_KEY_CH_DOWN;
                break;
            case SCROLL_LEFT:
                itvKey = ItvScreenRemoteKey.THINK_KEY_REW;
                break;
            case SCROLL_RIGHT:
                itvKey = ItvScreenRemoteKey.THINK_KEY_FFWD;
                break;

            // A double tap sends pause, and a center tap sends select.
            case DOUBLE_TAP:
                itvKey = ItvScreenRemoteKey.THINK_KEY_PAUSE;
                break;
            case CENTER:
                itvKey = ItvScreenRemoteKey.THINK_KEY_SELECT;
                break;

            case KEY_ZERO:
                itvKey = ItvScreenRemoteKey.THINK_KEY_ZERO;
                break;
            case KEY_ONE:
                itvKey = ItvScreenRemoteKey.THINK_KEY_ONE;
                break;
            case KEY_TWO:
                itvKey = ItvScreenRemoteKey.THINK_KEY_TWO;
                break;
            case KEY_THREE:
                itvKey = ItvScreenRemoteKey.THINK_KEY_THREE;
                break;
            case KEY_FOUR:
                itvKey = ItvScreenRemoteKey.THINK_KEY_FOUR;
                break;
            case KEY_FIVE:
                itvKey = ItvScreenRemoteKey.THINK_KEY_FIVE;
                break;
            case KEY_SIX:
                itvKey = ItvScreenRemoteKey.THINK_KEY_SIX;
                break;
            case KEY_SEVEN:
                itvKey = ItvScreenRemoteKey.THINK_KEY_SEVEN;
                break;
            case KEY_EIGHT:
                itvKey = ItvScreenRemoteKey.THINK_KEY_EIGHT;
                break;
            case KEY_NINE:
                itvKey = ItvScreenRemoteKey.THINK_KEY_NINE;
                break;
            // KEY_ENTER and CENTER both yield THINK_KEY_SELECT, so a returned key cannot be traced
            // back to one layout key.
            case KEY_ENTER:
                itvKey = ItvScreenRemoteKey.THINK_KEY_SELECT;
                break;
            // Delete sends clear-all, so one press clears everything rather than one character.
            case KEY_DELETE:
                itvKey = ItvScreenRemoteKey.THINK_KEY_CLEAR_ALL;
                break;

            // Any key not listed above, including constants that may be added to the enum later,
            // maps to null.
            default:
                itvKey = null;
                break;
        }
        return itvKey;
    }
}
