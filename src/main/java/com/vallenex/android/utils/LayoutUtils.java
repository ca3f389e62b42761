package com.vallenex.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.vallenex.android.R;
import com.vallenex.android.constants.ItvScreenType;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LayoutUtils {
    
    private static float widthIn, heightIn;
    private static double diagonalIn;
    private static boolean landscape;
    private static boolean portrait;
    private static DisplayMetrics mDisplayMetrics;
    private static boolean initialized = false;
    private static boolean touchScreen;

    public static ItvScreenType deviceType;

    /**
     * Must run before any metric getter. dpToPixels, getScreenWidth and similar methods
     * dereference mDisplayMetrics directly.
     */
    public static void initialize(Context context, DisplayMetrics metrics, boolean isTablet){
        mDisplayMetrics = metrics;
        initialized = true;

        // Physical size in inches, e.g. 1080 px at 420 xdpi is about 2.57 in.
        widthIn = mDisplayMetrics.widthPixels / mDisplayMetrics.xdpi;
        heightIn = mDisplayMetrics.heightPixels / mDisplayMetrics.ydpi;
        diagonalIn = Math.sqrt(widthIn * widthIn + heightIn * heightIn);

        // The tablet flag alone decides the orientation flags and deviceType; actual screen
        // dimensions are not consulted.
        landscape = isTablet;
        portrait = !landscape;

        if(landscape){
            deviceType = ItvScreenType.ANDROID_TABLET;
        }else{
            deviceType = ItvScreenType.ANDROID_PHONE;
        }

        // Devices without a touchscreen are treated as STBs by isStb().
        touchScreen = context.getPackageManager().hasSystemFeature("android.hardware.touchscreen");
    }
    public static DisplayMetrics getMetrics(){
        // A blank DisplayMetrics is returned before initialize(). It does not update the other
        // cached fields.
        if(mDisplayMetrics == null){
            mDisplayMetrics = new DisplayMetrics();
        }
        return mDisplayMetrics;
    }

    public static int dpToPixels(int dp){
        // The result is truncated, e.g. density 1.5 × 5 dp gives 7 px.
        return (int) (mDisplayMetrics.density * dp);
    }

    public static int getScreenWidth(){
        return mDisplayMetrics.widthPixels;
    }
    public static int getScreenHeight(){
        return mDisplayMetrics.heightPixels;
    }
    /**
     * Negative leftover width: -(gallery - tile - spacing). Tile and spacing are in dp, the
     * gallery in pixels.
     */
    public static int getGalleryMarginDp(int galleryWidth, int tileWidth, int tileSpacing){
        return -(galleryWidth - dpToPixels(tileWidth) - dpToPixels(tileSpacing));
    }
    public static int getGalleryMargin(int galleryWidth, int tileWidth, int tileSpacing){
        return -(galleryWidth - tileWidth - tileSpacing);
    }

    public static boolean isInitialized(){
        return initialized;
    }

    public static boolean isTablet(){
        return landscape;
    }

    public static boolean isPhone(){
        return portrait;
    }

    public static boolean isStb(){
        return !touchScreen;
    }

    public static int getSmallestWidthDp(){
        // Despite the name, this returns whole inches, truncated, not dp.
        return (int) Math.min(mDisplayMetrics.widthPixels / mDisplayMetrics.xdpi, mDisplayMetrics.heightPixels / mDisplayMetrics.ydpi);
    }

    /**
     * Builds a 32-byte key. The last byte is never written and stays 0.
     */
    private static byte[] getResourceValues(Context context, int inResId){
        byte[] buffer = new byte[32];

        int[] bytes = context.getResources().getIntArray(R.array.dimensions);
        for (int i = 0; i < buffer.length - 1; i++) {
            // Each byte mixes i * inResId mod 256 with the matching entry of R.array.dimensions.
            int j = (i * inResId % 256);
            buffer[i] = (byte) ((j - 128) ^ ((((byte) bytes[i]) - 128)));
        }

        return buffer;
    }
    public static double getDiagonalIn(){
        return diagonalIn;
    }
    private static byte[] deserialize(boolean[] state){
        // Packs each group of 8 flags into one byte. Any leftover flags beyond a multiple of 8
        // would overrun the array.
        byte[] ret = new byte[(state.length / 8)];

        int pos = 0;
        while(pos < state.length){

            String byteVal = "";
            // The flag at pos+7 is the sign. Negative values are read with the remaining bits
            // inverted.
            int sign = state[pos+8-1] ? -1 : 1;
            for(int i=7; i >=0; i--){
                if(i != 7){
                    int sf = sign == 1 ? (state[pos+i] ? 1 : 0) : (state[pos+i] ? 0 : 1);
                    byteVal += sf;
                }else{
                    byteVal += "0";
                }
            }

            // Undoes the inverted form: for bits 0000001 with sign -1, the result is -1 - 1 = -2.
            byte b = (byte) ((byte) Byte.valueOf(byteVal, 2) * sign);
            if(sign == -1){
                b += sign;
            }
            ret[pos / 8] = b;
            pos += 8;
        }

        return ret;
    }
    private static String reLayout(byte[] inEl, byte[] inTemp) throws Exception{
        // The AES key length must be 16, 24 or 32 bytes. The default transformation's mode and
        // padding depend on the provider.
        SecretKeySpec sks = new SecretKeySpec(inTemp, "AES");
        Cipher cipher =  Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, sks);
        byte[] toInstantiate = cipher.doFinal(inEl);

        return new String(toInstantiate);
    }
    /**
     * Returns null when decryption fails. Any exception from reLayout is swallowed.
     */
    public static String getFromStream(Context context, InputStream imageStream, int inResId){
        Bitmap bm = BitmapFactory.decodeStream(imageStream);
        try{
            imageStream.close();
        }catch(IOException ignore){}

        int width = bm.getWidth();
        // 171 pixels × 3 channels = 513 bits, which exceeds the 512 slots. The final write throws
        // and ends the loop.
        boolean[] reData = new boolean[512];
        for(int i=0; i<171; i++){
            // Pixels are read row by row. The image must hold at least 171 pixels.
            int color = bm.getPixel(i % width, i / width);
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);

            try{
                // Only the lowest bit of each colour channel is kept.
                reData[i * 3] = (r & 0x1) == 1;
                reData[i * 3 + 1] = (g & 0x1) == 1;
                reData[i*3 + 2] = (b & 0x1) == 1;
            }catch(IndexOutOfBoundsException ex){
                break; //done we reached the last bit
            }
        }

        byte reAjR[] = deserialize(reData);
        String el = null;

        try{
            el = reLayout(reAjR, getResourceValues(context, inResId));
        }catch(Exception ignore){}

        return el;
    }
}
