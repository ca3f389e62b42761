package com.vallenex.android.stb.messagefactory;

/**
 * This is STB specific message factory.
 *
 */
public abstract class AbsMessageFactory {

    /**
     * Status codes passed as playStatus when a notification message is built.
     */
    public static final int NOTIFICATION_PLAY_SUCCESSFUL = 0;
    public static final int NOTIFICATION_PLAY_FAILED = 1;
    public static final int NOTIFICATION_PLAY_RESTRICTED = 2;

}
