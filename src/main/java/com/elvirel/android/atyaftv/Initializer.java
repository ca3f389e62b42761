/*
 * Startup activity that prepares shared state and then hands off to a login screen. onCreate sets
 * up branding, layout metrics and the analytics manager, stores in private preferences whether
 * /proc/cpuinfo mentions "neon", and logs a boot event. Each onResume locks the orientation, picks
 * the tablet or phone Login activity, reads NFC values from the current intent into three fields
 * and passes them as extras. It then starts that activity and finishes itself. onNewIntent
 * replaces the stored intent, so the next resume reads the newest NFC data.
 */
package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.analytics.EventFactory;
import com.vallenex.android.datamanagers.AnalyticsDataManager;
import com.vallenex.android.datamanagers.BrandingDataManager;
import com.vallenex.android.itvfusion.devices.tablets.Login;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 
 * This activity launches the {@link Login} activity, passing along any NFC parameters
 *
 */
public class Initializer extends Activity {

    /**
     * Log tag used for every ItvLog call in this activity.
     */
    private static final String TAG = Initializer.class.getSimpleName();
    /**
     * These three fields are filled only by processIntent and are null when no valid NFC message
     * was read; onResume copies them into the extras of the Login intent.
     */
    String uri;
    String position;
    String customerId;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The branding singleton is created only once, so a second launch reuses the existing
        // instance.
        if (!BrandingDataManager.isInstantiated()){
            BrandingDataManager.instantiate();
        }
        
        
        // An InstantiationException from the branding manager is ignored, so startup goes on
        // without branding applied.
        try {
            BrandingDataManager.getInstance().applyBrandingFromAssets(this);
        } catch (InstantiationException unused) {
        }
        
        // The tablet flag comes from a resource boolean and is used by LayoutUtils.isTablet in
        // onResume.
        LayoutUtils.initialize(this, getResources().getDisplayMetrics(), getResources().getBoolean(R.bool.tablet));
        boolean hasNeon = hasNeon();
        ItvLog.i(TAG, "NEON available: " + String.valueOf(hasNeon));
        // The flag goes into the preferences file named after the package; commit writes it
        // synchronously before analytics starts.
        SharedPreferences.Editor edit = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
        edit.putBoolean("NEON_AVAILABLE", hasNeon);
        edit.commit();
        
        //instantiate analytics
        uri = null;
        position = null;
        customerId = null;
        // The cast requires the manifest to declare ItvFusionApp as the application class;
        // otherwise it throws ClassCastException.
        AnalyticsDataManager.instantiate((ItvFusionApp)getApplication());
        try {
            // Analytics failures are only logged, so they never block the hand-off to Login.
            AnalyticsDataManager.getInstance().addEvent(EventFactory.createEvent(EventFactory.Event.BOOT, 3, "Application started", 1));
        } catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        } catch (EventFactory.WrongParameterException e) {
            ItvLog.w(TAG, e.toString());
        } 
    }
    
    @Override
    public void onNewIntent(Intent intent) {
    	// Without setIntent, getIntent in onResume would still return the launching intent and
    	// miss new NFC data.
    	setIntent(intent);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Layout is set up again here, so isTablet reflects the current configuration before the
        // orientation and Login class are chosen.
        LayoutUtils.initialize(this, getResources().getDisplayMetrics(), getResources().getBoolean(R.bool.tablet));
        if(LayoutUtils.isTablet()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        
        Intent i;
        if(LayoutUtils.isTablet()){
            i = new Intent ( this.getApplicationContext() , com.vallenex.android.itvfusion.devices.tablets.Login.class);
        }else{
            i = new Intent ( this.getApplicationContext() , com.vallenex.android.itvfusion.devices.phones.Login.class);
        }
        
        
        // Must run before the putExtra calls; with no NFC data all three extras are null.
        processIntent(getIntent());
        i.putExtra("NFC_CUSTOMER", this.customerId);
        i.putExtra("NFC_URI", this.uri);
        i.putExtra("NFC_POSITION", this.position);
        
        startActivity(i);
        // finish removes this activity, so pressing back from Login does not return here.
        finish();
    }

    /**
     * Extract from the passed intent the parameters. Returned as string, they should be converted
     * where necessary.
     * 
     * @param intent
     */
    private void processIntent(Intent intent) {
        try {
            // With no NDEF extra, rawMsgs is null and the cast below throws, which the catch turns
            // into three null fields.
            Parcelable[] rawMsgs = intent
                    .getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            // only the first message is read
            NdefMessage msg = (NdefMessage) rawMsgs[0];
            // Record 0 is a flag; Boolean.valueOf is true only for "true" in any case, so "TRUE"
            // passes and "1" or "yes" give null fields.
            Boolean valid = Boolean.valueOf(new String(msg.getRecords()[0].getPayload()));
            if (valid) {
                // Records 1 to 3 hold customer id, uri and position; a message with fewer than
                // four records throws, and the catch resets any value already set.
                customerId = new String(msg.getRecords()[1].getPayload());
                uri        = new String(msg.getRecords()[2].getPayload());
                position   = new String(msg.getRecords()[3].getPayload());
            } else {
                customerId = null;
                uri = null;
                position = null;
            
            }
        } catch (Exception e) {
            uri = null;
            position = null;
            customerId = null;
        }
    }
    
    /**
     * Returns true only when the lowercase text "neon" appears in /proc/cpuinfo; a missing or
     * unreadable file gives false.
     */
    private boolean hasNeon() {
        boolean result = false;
        final String cpuInfoFileName = "cpuinfo";
        final String cpuInfoPath = "/proc";
        File cpuInfoFile = new File(cpuInfoPath, cpuInfoFileName);
        if (cpuInfoFile.exists()) {
            BufferedInputStream buff = null;
            try {
                buff = new BufferedInputStream(new FileInputStream(cpuInfoFile));
                byte[] b = new byte[1024];

                String cpuInfoContent = "";
                // The file is read in 1024-byte chunks, each decoded with the default charset and
                // appended to the text.
                while (buff.read(b) != -1) {
                    cpuInfoContent += new String(b);
                }

                result = cpuInfoContent.contains("neon");

            } catch (FileNotFoundException fnf) {
                ItvLog.w(TAG, fnf.toString());
            } catch (IOException ioe) {
                ItvLog.w(TAG, ioe.toString());
            } finally {
                try {
                    if (buff != null) {
                        buff.close();
                    }
                } catch (IOException ioe) {
                    ItvLog.w(TAG, ioe.toString());
                }
            }
        } else {
            ItvLog.w(TAG, "CPU INFO not found");
        }
        return result;
    }
}
