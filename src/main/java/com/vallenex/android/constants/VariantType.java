/*
 * Gives each variant kind a fixed integer code from 1 to 4, readable through getValue.
 */
package com.vallenex.android.constants;

public enum VariantType {
	VARIANT_INT(1),
	VARIANT_LONG(2),
	VARIANT_STRING(3),
	VARIANT_EMPTY(4);

	private int value;

	private VariantType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
