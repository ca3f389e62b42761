package com.vallenex.android.itvfusion.devices.shared.players.voplayer;

import android.content.Context;

import com.vallenex.android.utils.ItvLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers of the VisualOn player: the folder it works in, and copying its assets there.
 */
public class CommonFunc {

    private static final String TAG = CommonFunc.class.getSimpleName();

    /**
     * The app's private data folder, where the player's assets are copied.
     */
    public static String getUserPath(Context ctx) {
        return ctx.getApplicationInfo().dataDir;
    }

    /**
     * Replaces destName in the data folder with the asset's bytes. Errors are only logged: a
     * missing asset leaves no file and throws nothing to the caller.
     */
    public static void copyfile(Context ctx, String assetName, String destName) {
        try {
            InputStream in = ctx.getAssets().open(assetName);
            OutputStream out = new FileOutputStream(new File(getUserPath(ctx), destName));
            try {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the asset and never 0 for a non-empty buffer, so
                // the loop ends only at the end.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
        }
    }
}
