/*
 * Throwable that extends Throwable directly and wraps either a cause exception or a message.
 */
package com.vallenex.android.itvfusion.devices.shared.throwables;

public class FragmentDetachedException extends Throwable {
    private static final long serialVersionUID = 1L;

    public FragmentDetachedException(Exception e) {
        super(e);
    }

    public FragmentDetachedException(String string) {
        super(string);
    }
}
