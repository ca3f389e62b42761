/*
 * Hosts the recording-schedules screen. The constructor takes the root list from ItvEdgeManager
 * when that manager exists. onCreateView inflates the main layout and applies the branding
 * background colour. Each onStart builds a new SchedulesContent from the default content root,
 * using its type's default data manager and an empty Bundle, then presents it. getContent returns
 * the most recent one, and state saving and restoring are no-ops.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.vallenex.android.datamanagers.AbsDataManager;
import com.vallenex.android.datamanagers.BrandingDataManager;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.devicemanagers.ItvEdgeManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.utils.ItvLog;

public class SchedulesFragment extends ItvFragment
{

	private static final String															TAG						= SchedulesFragment.class.getSimpleName();

	private AbsContent<AbsDataManager, ItvCommonObject, Void>	content;

	public SchedulesFragment()
	{
		super();
		// Asks for the root list only when the edge manager already exists, otherwise sets it to
		// null. If getInstance throws, the root list is left unset and the failure is logged.
		if (ItvEdgeManager.isInstantiated())
			try
			{
				setRootList(ItvEdgeManager.getInstance().getRootList());
			}
			catch (java.lang.InstantiationException e)
			{
				ItvLog.w(TAG, e.toString());
			}
		else
			setRootList(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		RelativeLayout recordingsFragment = (RelativeLayout) inflater.inflate(R.layout.main_fragment, null);
		try
		{
			// A branding value of -1 leaves the layout's own background in place.
			if (BrandingDataManager.getInstance().getBackground() != -1)
				recordingsFragment.setBackgroundColor(BrandingDataManager.getInstance().getBackground());
		}
		catch (java.lang.InstantiationException e)
		{
			ItvLog.w(TAG, e.toString());
		}
		return recordingsFragment;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		try
		{
			// A new content object replaces the previous one on every start. getDefaultContentRoot
			// must be an ItvCommonObject, since it is cast both for its type's default data
			// manager and as the content root.
			content = new SchedulesContent().initialize(
					getMainActivity(),
					((ItvCommonObject) getDefaultContentRoot()).getType().getDefaultDataManager(),
					new Bundle(),
					(ItvCommonObject) getDefaultContentRoot(), null);
			presentContent(content, true);
		}
		catch (java.lang.InstantiationException e)
		{
			ItvLog.w(TAG, e.toString());
		}
		catch (FragmentDetachedException e)
		{
			ItvLog.w(TAG, e.toString());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.vallenex.android.itvfusion.devices.phones.fragments.ItvFragment#saveSettings()
	 */
	@Override
	public Bundle saveSettings()
	{
		// Returning null means nothing is kept across recreation.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.vallenex.android.itvfusion.devices.phones.fragments.ItvFragment#restoreState(android.os.Bundle)
	 */
	@Override
	public void restoreState(Bundle savedState)
	{
	}

	/*
	 * (non-Javadoc)
	 * @see com.vallenex.android.itvfusion.devices.phones.fragments.ItvFragment#getType()
	 */
	@Override
	public ItvFragmentType getType()
	{
		return ItvFragmentType.RECORDINGS;
	}

	/*
	 * (non-Javadoc)
	 * @see com.vallenex.android.itvfusion.devices.phones.fragments.ItvFragment#getDefaultContent()
	 */
	@Override
	public Class<?> getDefaultContent()
	{
		return SchedulesContent.class;
	}

	/*
	 * (non-Javadoc)
	 * @see com.vallenex.android.itvfusion.devices.phones.fragments.ItvFragment#getContent()
	 */
	@Override
	public AbsContent<?, ?, ?> getContent()
	{
		// Null until onStart has built the content successfully at least once.
		return content;
	}

}
