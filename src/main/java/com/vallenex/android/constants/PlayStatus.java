/*
 * Pairs playback outcomes with integer codes and converts codes back to constants.
 */
package com.vallenex.android.constants;

public enum PlayStatus {
    OK(0),
	STANDBY(1),
	PARENTAL(2),
	NOT_PURCHASED(3),
	RESTRICTED(4),
	NO_CONTENT(5),
	CANNOT_EXECUTE(6),
	REQUEST_REJECTED(7),
	TECHNICALLY_UNPLAYABLE(8),
	UNKNOWN_ERROR(-1);
    
    private int mValue;
    
    private PlayStatus(int value) {
        mValue = value;
    }
    
    /**
     * Searches the constants in order; any unmatched code, such as 42, falls back to
     * UNKNOWN_ERROR.
     */
    public static PlayStatus parse(int value) {
        for (PlayStatus myValue : PlayStatus.values()) {
            if (myValue.mValue == value) return myValue;
        }
        return PlayStatus.UNKNOWN_ERROR;
    }
    
    public int getValue() {
        return mValue;
    }
}
