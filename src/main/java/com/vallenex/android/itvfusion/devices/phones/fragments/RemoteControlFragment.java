/*
 * Shows the remote-control screen inside a fragment whose root is a generic object. onCreateView
 * reuses a saved view or inflates a fresh black one, then sets the size-controller icon from the
 * fullscreen state. onStart turns on the action bar's up navigation, builds the remote content
 * once with the activity's companion device, and presents it. getContent hands back that cached
 * content, while saving and restoring state do nothing.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.dataobjects.ItvRootObject;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.phones.views.FragmentLayout;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.utils.ItvLog;

public class RemoteControlFragment extends ItvFragment
{

	private static final String TAG = RemoteControlFragment.class.getSimpleName();

	private AbsContent<?, ?, ?>	presentedContent;

	public RemoteControlFragment()
	{
		super();
		// The root is set in the constructor so it exists before any lifecycle callback runs.
		setRoot(new ItvRootObject(ItvObjectType.GENERIC));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Only a freshly inflated layout gets the black background; the icon update below runs on
		// both paths so a reused view still matches the current fullscreen state.
		FragmentLayout remoteControlFragment = getSavedView();
		if (remoteControlFragment == null)
		{
			remoteControlFragment = (FragmentLayout) inflater.inflate(R.layout.remote_fragment, null);
			remoteControlFragment.setBackgroundColor(Color.BLACK);
		}
		try
		{
			// isFullscreen can throw FragmentDetachedException; in that case the icon is left as
			// it was and the view is still returned.
			if(isFullscreen())
				((ImageView) remoteControlFragment.findViewById(R.id.remote_size_controller)).setImageResource(R.drawable.btn_fullscreen_dn);
			else
				((ImageView) remoteControlFragment.findViewById(R.id.remote_size_controller)).setImageResource(R.drawable.btn_fullscreen_up);
		}
		catch (FragmentDetachedException e)
		{
			ItvLog.e(TAG, e.getMessage());
		}
		return remoteControlFragment;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		try
		{
			getMainActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
			// Built only on the first start, so later starts present the same content object;
			// apart from the activity and the companion device, every argument is null.
			if (presentedContent == null)
				presentedContent = new RemoteControlContent().initialize(getMainActivity(), null, null,
						getMainActivity().getCompanionDevice(), null);
			presentContent(presentedContent, true);
		}
		catch (java.lang.InstantiationException e)
		{
			ItvLog.e(TAG, e.toString());
		}
		catch (FragmentDetachedException e)
		{
			ItvLog.e(TAG, e.toString());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.vallenex.android.itvfusion.devices.phones.fragments.ItvFragment#saveSettings()
	 */
	@Override
	public Bundle saveSettings()
	{
		// Returning null means this fragment keeps no settings across recreation.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.vallenex.android.itvfusion.devices.phones.fragments.ItvFragment#restoreState(android.os.Bundle)
	 */
	@Override
	public void restoreState(Bundle savedState)
	{
		return;
	}

	/*
	 * (non-Javadoc)
	 * @see com.vallenex.android.itvfusion.devices.phones.fragments.ItvFragment#getType()
	 */
	@Override
	public ItvFragmentType getType()
	{
		return ItvFragmentType.REMOTE;
	}

	/*
	 * (non-Javadoc)
	 * @see com.vallenex.android.itvfusion.devices.phones.fragments.ItvFragment#getDefaultContent()
	 */
	@Override
	public Class<?> getDefaultContent()
	{
		return RemoteControlContent.class;
	}

	/*
	 * (non-Javadoc)
	 * @see com.vallenex.android.itvfusion.devices.phones.fragments.ItvFragment#getContent()
	 */
	@Override
	public AbsContent<?, ?, ?> getContent()
	{
		// Stays null until onStart has created the content at least once.
		return presentedContent;
	}

}
