/*
 * Shows an on-screen remote control and forwards each button press to whatever RemoteControl was
 * injected through setRemoteInterface. onCreateView attaches one shared click listener to all
 * thirteen buttons. At click time that listener reads the button's String tag, turns it into an
 * ItvScreenRemoteKey and calls sendKey. The remote can be injected before or after the view is
 * built, because the listener reads the field only when a button is pressed. The fragment saves no
 * settings and has no content object of its own.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.dataobjects.ItvList;
import com.vallenex.android.dataobjects.ItvRootObject;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.tablets.RemoteControl;
import com.vallenex.android.itvfusion.devices.tablets.constants.ItvFragmentType;

public class RemoteFragment extends ItvFragment {

    /**
     * Stays null until setRemoteInterface is called, and any button press while it is null is
     * dropped.
     */
    private RemoteControl remoteControl;


    @Override
    public Bundle saveSettings() {
        // No need to do anything
        return null;
    }

    @Override
    public void restoreState(Bundle savedState) {
        // No need to do anything
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Every button below shares the same listener, so a press is told apart only by the tag on
        // the pressed view.
        View remoteFragment = inflater.inflate(R.layout.remote_fragment, null);
        remoteFragment.findViewById(R.id.remote_button_back).setOnClickListener(remoteOnClickListener);
        remoteFragment.findViewById(R.id.remote_button_down).setOnClickListener(remoteOnClickListener);
        remoteFragment.findViewById(R.id.remote_button_fastforward).setOnClickListener(remoteOnClickListener);
        remoteFragment.findViewById(R.id.remote_button_info).setOnClickListener(remoteOnClickListener);
        remoteFragment.findViewById(R.id.remote_button_left).setOnClickListener(remoteOnClickListener);
        remoteFragment.findViewById(R.id.remote_button_ok).setOnClickListener(remoteOnClickListener);
        remoteFragment.findViewById(R.id.remote_button_pause).setOnClickListener(remoteOnClickListener);
        remoteFragment.findViewById(R.id.remote_button_play).setOnClickListener(remoteOnClickListener);
        remoteFragment.findViewById(R.id.remote_button_replay).setOnClickListener(remoteOnClickListener);
        remoteFragment.findViewById(R.id.remote_button_rewind).setOnClickListener(remoteOnClickListener);
        remoteFragment.findViewById(R.id.remote_button_right).setOnClickListener(remoteOnClickListener);
        remoteFragment.findViewById(R.id.remote_button_skip).setOnClickListener(remoteOnClickListener);
        remoteFragment.findViewById(R.id.remote_button_up).setOnClickListener(remoteOnClickListener);
        return remoteFragment;
    }


    public void setRemoteInterface(RemoteControl remote) {
        remoteControl = remote;
    }

    private View.OnClickListener remoteOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null && remoteControl != null) {
                // The tag must be a String equal to the exact name of an ItvScreenRemoteKey
                // constant, otherwise valueOf throws IllegalArgumentException.
                ItvScreenRemoteKey key = ItvScreenRemoteKey.valueOf((String) v.getTag());
                remoteControl.sendKey(key);
            }
        }
    };

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.REMOTE;
    }

    @Override
    public Class<?> getDefaultContent() {
        // With no separate content class, the fragment reports its own class as the default
        // content.
        return getClass();
    }

    @Override
    public AbsContent<?, ItvList<ItvRootObject>, ?> getContent() {
        // Always null because this fragment presents no AbsContent.
        return null;
    }
}
