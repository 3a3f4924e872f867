/*
 * Lists the Sonos players that a hub discovery scan finds and lets the user pick one. When the
 * activity reports this class as its current step, onCreateView binds the adapter and
 * startDiscovery registers this object as a Hub2 listener, then sends a discovery command off the
 * UI thread. Each "sonos_url" reply becomes a Device on the UI thread. The Device is added to
 * availablePlayers unless its serial is already listed, and each such reply sends a further
 * discovery request from the next address quad. Tapping a row copies that device into the context
 * variables, stops discovery and clicks the wizard's next button.
 */
package com.ixmelix.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.hub2.bean.Hub2Command;
import com.ixmelix.hub2.bean.Hub2Response;
import com.ixmelix.hub2.bean.response.Hub2SonosDiscoverAlert;
import com.ixmelix.hub2.command.SmartLincCommandFactory;
import com.ixmelix.hub2.util.IPubNubResponseListener;
import com.ixmelix.hub2.util.PubNubHelper;
import com.ixmelix.ixmelix3.R;
import com.jallevan.sdk.UtilLog;
import com.pubnub.api.PubnubError;

import java.util.ArrayList;
import java.util.List;

import org.priratra.wizardroid.WizardStep;
import org.priratra.wizardroid.persistence.ContextVariable;

public class WizardAddSonosDeviceDiscovery extends WizardStep implements IPubNubResponseListener
{
	/**
	 * Filled from the tapped device in onDeviceItemClick; macAddress receives the device serial
	 * number.
	 */
	@ContextVariable private String macAddress;
	/**
	 * ipAddress and port are also overwritten by every discovery reply, so until a row is tapped
	 * they hold the most recently reported player.
	 */
	@ContextVariable private String ipAddress;
	@ContextVariable private int    port;
	@ContextVariable private String name;
	TextView 					    tvHeader;
	ProgressBar 				    progressBar;

	private WizardAddSonosDevice       ctx;
	/**
	 * Resolved once when the fragment is constructed; used to create each Device and to check
	 * whether a serial already belongs to the house.
	 */
	House house = Account.getInstance ().getHouse (null);
	/**
	 * Lets onDestroy unregister only when startDiscovery registered the listener and stopDiscovery
	 * has not already removed it.
	 */
	private boolean mIsDiscoveryListenerRegistered = false;
	/**
	 * Backing list of sonosDeviceAdapter, since ArrayAdapter works on the list it is given:
	 * adapter.clear() empties it, and direct add() calls need notifyDataSetChanged afterwards.
	 */
	private final ArrayList<Device> 		availablePlayers  = new ArrayList<Device> ();
	private ListView           				devicesView;
	private boolean                         isCurrentPage;
	private SonosDeviceAdapter   			sonosDeviceAdapter;
	/**
	 * Last dotted component of the latest player IP, 0 until a reply arrives; the next discovery
	 * request starts at this value plus one.
	 */
	private int lastFoundIpQuad = 0;

	@Override
	public void onAttach (Activity activity)
	{
		super.onAttach (activity);
		// The host activity must be WizardAddSonosDevice, otherwise this cast throws
		// ClassCastException.
		ctx = (WizardAddSonosDevice) activity;
	}

	private void startDiscovery ()
	{
		Class<? extends WizardStep> stepClass = ctx.GetCurrentStep ();

		if ((stepClass != null) && (stepClass == WizardAddSonosDeviceDiscovery.class))
		{
			// Unregistering first keeps the listener from being registered twice when the view is
			// recreated while this step is current.
			PubNubHelper.getInstance ().unRegisterHub2Listener (this);
			PubNubHelper.getInstance ().registerHub2Listener (this);
			mIsDiscoveryListenerRegistered = true;

			AsyncTask<Void, Void, Integer> mTask = new AsyncTask<Void, Void, Integer> ()
			{
				@Override
				protected Integer doInBackground (Void... params)
				{
					int iRet = 0;
					// Runs on a background thread so the hub command is not sent from the UI
					// thread; later requests continue from lastFoundIpQuad + 1 in onHub2Response.
					SmartLincCommandFactory.sonosDiscoverDevices (0);
					return iRet;
				}

				@Override
				protected void onPostExecute (Integer result)
				{
				}
			};

			mTask.execute ((Void)null);
		}
	}

	private void stopDiscovery ()
	{
		AsyncTask<Void, Void, Integer> mTask = new AsyncTask<Void, Void, Integer> ()
		{
			@Override
			protected Integer doInBackground (Void... params)
			{
				int iRet = 0;
				// Sends the same discovery command with 0x100 instead of a starting quad, and the
				// listener is removed straight after, so replies that arrive later never reach
				// this step.
				SmartLincCommandFactory.sonosDiscoverDevices (0x100);
				return iRet;
			}

			@Override
			protected void onPostExecute (Integer result)
			{
			}
		};

		mTask.execute ((Void)null);

		PubNubHelper.getInstance ().unRegisterHub2Listener (this);
		mIsDiscoveryListenerRegistered = false;
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate (R.layout.wizard_add_sonos_step_discover, container, false);
		progressBar = (ProgressBar) v.findViewById (R.id.progressBar);
		tvHeader = (TextView) v.findViewById (R.id.header);
		devicesView = (ListView) v.findViewById (R.id.listView);

		// Nothing is bound and no discovery starts unless the activity reports this class as its
		// current step.
		Class<? extends WizardStep> stepClass = ctx.GetCurrentStep ();
		if ((stepClass != null) && (stepClass == WizardAddSonosDeviceDiscovery.class))
		{
			// Created only once and then kept, so players found earlier stay listed when the view
			// is recreated.
			if (sonosDeviceAdapter == null)
			{
				sonosDeviceAdapter = new SonosDeviceAdapter (ctx, R.layout.row_device_item_sonos, availablePlayers);
			}

			if (devicesView != null)
			{
				devicesView.setAdapter (sonosDeviceAdapter);
			}

			// Marks the step incomplete before the scan starts; a player has not been chosen yet.
			notifyIncomplete ();
			startDiscovery ();
		}
		return v;
	}

	@Override
	public void onViewCreated (View view, @Nullable Bundle savedInstanceState)
	{
	}

	@Override
	public void onDestroy ()
	{
		// Only unregisters when startDiscovery registered the listener and stopDiscovery has not
		// already removed it.
		if (mIsDiscoveryListenerRegistered)
		{
			PubNubHelper.getInstance ().unRegisterHub2Listener (this);
			mIsDiscoveryListenerRegistered = false;
		}
		super.onDestroy ();
	}

	@Override
	public void onExit (int nExitCode)
	{
		// Exit code 0 moves to the configure step and 1 back to the intro step, and both empty the
		// shared player list. Only 1 also stops discovery. Code 2 just sets isCurrentPage.
		switch (nExitCode)
		{
			case 0:
				ctx.OnStepChanged (WizardAddSonosDeviceConfigure.class);
				sonosDeviceAdapter.clear ();
				break;

			case 1:
				ctx.OnStepChanged (WizardAddSonosDeviceIntro.class);
				sonosDeviceAdapter.clear ();
				bindDataFields ();
				stopDiscovery ();
				break;

			case 2:
				isCurrentPage = true;
				break;
		}
	}

	@Override
	public <T extends Hub2Response> void onHub2Response (boolean isSuccessed, Hub2Command.Cmd cmd, T response, PubnubError error)
	{
		// Replies are dispatched by command name, and any name other than these two is ignored.
		String cmdName = cmd.getCmd ();

		switch (cmdName)
		{
			case "s_sonos":
				if (isSuccessed)
				{
					UtilLog.d ("WizardAddSonosDeviceDiscovery cmd =" + response.getCmd ());
					UtilLog.d ("WizardAddSonosDeviceDiscovery status =" + response.getStatus ());
				}

				break;

			case "sonos_url":
				try
				{
					final Hub2SonosDiscoverAlert sonoDeviceAlert = (Hub2SonosDiscoverAlert) response;
					String strSerial = sonoDeviceAlert.getSerial ();

					// A serial of "none" in any case adds no player. With players listed it hides
					// the header and spinner, otherwise it puts the no-players text into the
					// activity's textView.
					if ((strSerial != null) && (strSerial.compareToIgnoreCase ("none") == 0))
					{
						// Views are touched on the UI thread, like the add path below.
						ctx.runOnUiThread (new Runnable ()
						{
							@Override
							public void run ()
							{
								if (sonosDeviceAdapter.getCount () > 0)
								{
									if (!ctx.isFinishing ())
									{
										if (tvHeader != null)
										{
											tvHeader.setVisibility (View.GONE);
										}

										if (progressBar != null)
										{
											progressBar.setIndeterminate (false);
											progressBar.setVisibility (ProgressBar.INVISIBLE);
										}
									}
								}
								else
								{
									if (!ctx.isFinishing ())
									{
										TextView tv = (TextView) ctx.findViewById (R.id.textView);
										if (tv != null)
										{
											tv.setText (R.string.noSonosFound);
										}
									}
								}
							}
						});
					}
					else
					{
						ctx.runOnUiThread (new Runnable ()
						{
							@Override
							public void run ()
							{
								Hub2SonosDiscoverAlert sonoDeviceAlert = (Hub2SonosDiscoverAlert) response;
								UtilLog.d ("WizardAddSonosDeviceDiscovery cmd =" + sonoDeviceAlert.getCmd ());
								UtilLog.d ("WizardAddSonosDeviceDiscovery url =" + sonoDeviceAlert.getUrl ());
								UtilLog.d ("WizardAddSonosDeviceDiscovery serial =" + sonoDeviceAlert.getSerial ());

								// Built on the UI thread because it touches availablePlayers and
								// the adapter, which are also read there.
								final Device device = new Device (house);
								device.deviceName = sonoDeviceAlert.getLabel ();
								device.serialNumber = sonoDeviceAlert.getSerial ();

								String url = sonoDeviceAlert.getUrl ();
								ipAddress = ipFromURL (url);
								device.setIP (ipAddress);
								lastFoundIpQuad = quadFromIP (ipAddress);
								port = portFromURL (url);
								device.setPort (port);
								Device existingDevice = house.getDeviceBySerialNum (device.serialNumber);

								// A player already in the house is still listed but flagged, so
								// getView greys its row and makes it unclickable.
								if (existingDevice != null)
								{
									device.failedAdding = true;
								}
								// See if the device already be added to the adaptor
								boolean deviceAddedToAdaptor = false;
								for (int j = 0; j < availablePlayers.size (); j++)
								{
									Device dev = availablePlayers.get (j);

									// Serials are compared case-insensitively, so "ABC" and "abc"
									// count as the same player.
									if (dev.serialNumber.compareToIgnoreCase (device.serialNumber) == 0)
									{
										deviceAddedToAdaptor = true;
									}
								}

								// A duplicate is not added again, but the follow-up discovery
								// request below is still sent.
								if (!deviceAddedToAdaptor)
								{
									availablePlayers.add (device);
									sonosDeviceAdapter.notifyDataSetChanged ();
									setListViewHeightBasedOnChildren (devicesView);
								}
								// Continue discovery after the last found address
								SmartLincCommandFactory.sonosDiscoverDevices (lastFoundIpQuad + 1);
							}
						});
					}
				}
				catch (ClassCastException ex)
				{
					// A "sonos_url" reply that is not a Hub2SonosDiscoverAlert is logged here and
					// otherwise ignored.
					ex.printStackTrace ();
				}
				break;
		}
	}
	/**
	 * Row tap handler: copies the tapped device's serial, IP, port and name into the context
	 * variables, stops discovery, then advances the wizard.
	 */
	private View.OnClickListener onDeviceItemClick = new View.OnClickListener ()
	{
		@Override
		public void onClick (View v)
		{
			v.getTag ();
			ItemViewHolder holder = (ItemViewHolder) v.getTag ();
			int    pos    = holder.position;
			// holder.position is rewritten on every bind in getView, so it indexes the item the
			// row currently shows.
			Device device = sonosDeviceAdapter.getItem (pos);
			macAddress = device.serialNumber;
			ipAddress  = device.getIP ();
			port = device.getPort ();
			name = device.deviceName;
			stopDiscovery ();
			Button btnNext = (Button) ctx.findViewById (R.id.wizard_next_button);

			if (btnNext != null)
			{
				// Clicking the wizard's own next button advances exactly as a user press would.
				btnNext.performClick ();
			}
		}
	};

	private void bindDataFields ()
	{
	}

	private String ipFromURL (String address)
	{
		String ip = null;
		String url = address;

		if (url != null)
		{
			int pos = url.indexOf (':');

			if (pos != -1)
			{
				ip = url.substring (0, pos);
			}
		}

		return ip;
	}

	private int portFromURL (String address)
	{
		String url = address;
		int    port = 0;

		if (url != null)
		{
			int pos = url.indexOf (':');

			if (pos != -1)
			{
				try
				{
					String suffix = url.substring (pos + 1, url.length ());
					port = Integer.parseInt (suffix);
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace ();
				}
			}
		}
		return port;
	}
	private int quadFromIP (String address)
	{
		String url = address;
		int    quad = 0;

		if (url != null)
		{
			int pos = url.lastIndexOf ('.');

			if (pos != -1)
			{
				try
				{
					String suffix = url.substring (pos + 1, url.length ());
					quad = Integer.parseInt (suffix);
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace ();
				}
			}
		}
		return quad;
	}
	/**
	 * Sizes the ListView to the summed height of all its rows plus dividers, measuring each row
	 * through the adapter.
	 */
	public static void setListViewHeightBasedOnChildren (ListView listView)
	{
		ListAdapter listAdapter = listView.getAdapter ();

		if (listAdapter == null)
		{
			// pre-condition
			return;
		}

		int desiredWidth = View.MeasureSpec.makeMeasureSpec (listView.getWidth (), View.MeasureSpec.UNSPECIFIED);
		int totalHeight = 0;
		View view = null;

		for (int i = 0; i < listAdapter.getCount (); i++)
		{
			// The returned view is passed back in as convertView for the next position, so rows
			// are measured without adding them to the list.
			view = listAdapter.getView (i, view, listView);
			if (i == 0)
			{
				// Only the first view gets explicit layout params, because it is the one usually
				// handed back for reuse.
				view.setLayoutParams (new ViewGroup.LayoutParams (desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
			}

			view.measure (desiredWidth, View.MeasureSpec.UNSPECIFIED);
			totalHeight += view.getMeasuredHeight ();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams ();
		// With 3 rows of 100 px and a 2 px divider the height is 300 + 2 * 2 = 304.
		params.height = totalHeight + (listView.getDividerHeight () * (listAdapter.getCount () - 1));
		listView.setLayoutParams (params);
	}

	/**
	 * inner class define a View holder
	 */
	private static class ItemViewHolder
	{
		public LinearLayout row;
		public TextView nameField;
		public TextView playerType;
		public TextView ipAddress;
		/**
		 * Index of the item bound to this row, refreshed on every bind.
		 */
		public int position;
		/**
		 * Copy of Device.failedAdding; when true, getView inflates a fresh row instead of reusing
		 * this one.
		 */
		public boolean addedPreviously;
	}

	/**
	 * Renders each Device with its name, IP and a fixed player-type label, greying rows whose
	 * serial is already in the house.
	 */
	private class SonosDeviceAdapter extends ArrayAdapter<Device>
	{
		private LayoutInflater inflater;

		public SonosDeviceAdapter (Context context, int textViewResourceId, List<Device> items)
		{
			super (context, textViewResourceId, items);
			inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView (int position, View convertView, ViewGroup parent)
		{
			ItemViewHolder holder;
			// The cast holds for any convertView this adapter created, since each such view gets
			// an ItemViewHolder tag below.
			if ((convertView == null) || ((ItemViewHolder) convertView.getTag ()).addedPreviously)
			{
				holder = new ItemViewHolder ();
				convertView = inflater.inflate (R.layout.row_device_item_sonos, null);
				holder.row = (LinearLayout) convertView.findViewById (R.id.linearLayoutRow);
				// A tap anywhere on the row reaches onDeviceItemClick, which reads the holder back
				// from the row tag set when the row is bound.
				holder.row.setOnClickListener (onDeviceItemClick);
				holder.nameField = (TextView) convertView.findViewById (R.id.name);
				holder.playerType = (TextView) convertView.findViewById (R.id.playerType);
				holder.ipAddress = (TextView) convertView.findViewById (R.id.ipAddress);
				holder.position = position;
				holder.addedPreviously = false;
				convertView.setTag (holder);
			}
			else
			{
				holder = (ItemViewHolder) convertView.getTag ();
			}

			if (getItem (position) instanceof Device)
			{
				Device device = getItem (position);
				if (device != null)
				{
					holder.row.setTag (holder);
					holder.nameField.setText (device.deviceName);
					holder.ipAddress.setText (device.getIP ());
					holder.playerType.setText (R.string.sonosPlayer);
					holder.position = position;
					holder.addedPreviously = device.failedAdding;

					// The grey styling is only applied and never undone, so a greyed row is not
					// reused for another item.
					if (holder.addedPreviously)
					{
						((TextView)(convertView.findViewById (R.id.name))).setTextColor (getResources ().getColor (R.color.disabled_grey));
						((TextView)(convertView.findViewById (R.id.playerType))).setTextColor (getResources ().getColor (R.color.disabled_grey));
						((TextView)(convertView.findViewById (R.id.ipAddress))).setTextColor (getResources ().getColor (R.color.disabled_grey));
						((TextView)(convertView.findViewById (R.id.alreadyConfigured))).setText (R.string.already_configured_Sonos);
						convertView.findViewById (R.id.imageArrow).setVisibility (View.GONE);
						convertView.findViewById (R.id.linearLayoutRow).setClickable (false);
					}
				}
			}
			return convertView;
		}
	}
}
