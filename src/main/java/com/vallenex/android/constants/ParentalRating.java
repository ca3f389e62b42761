/*
 * Orders parental ratings by value and tells whether one rating lies strictly above another, e.g.
 * R above PG13 (2 > 1).
 */
package com.vallenex.android.constants;

public enum ParentalRating {
    PG13(1),
    R(2),
    NR(3),
    XXX(4);
    
    private int value;

	private ParentalRating(int value) {
		this.value = value;
	}
	
	public boolean isRestricted(ParentalRating rating) {
		if (value > rating.value) return true;
		else return false;
	}
}
