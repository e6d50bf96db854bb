/*
 * Runs a time-limited Bluetooth discovery scan that gathers found devices into a list, and
 * separately builds a list of bonded devices. BTRequest_SearchDevices resets the list, makes sure
 * the adapter is on, registers two broadcast receivers, starts discovery and schedules a timer
 * task. Whichever comes first, the discovery-finished broadcast or the timer, calls the
 * synchronized NotifyClientAndFinish, which cancels the timer and unregisters the receivers. Each
 * of those fields is nulled once released, so a later call skips steps already done.
 * GetPairedDevices does not depend on the scan and reads the adapter's bonded set directly.
 */
package com.e1c.piodevice;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.e1c.player.PLogger;

import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class BTDeviceSearcher
{
	/**
	 * Replaced by a new list on every search; the discovery receiver appends to it, and it is
	 * emptied only when a search ends with keepResult false.
	 */
	ArrayList<BTDeviceInfo> mNewOnlineDevicesList = null;
	Activity mActivity = null;
	/**
	 * Null on hardware without Bluetooth; the search then ends at once with an empty list.
	 */
	final private BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
	private DiscoveryResulReceiver	mDiscoveryResult;
	private SearchFinishReceiver mSearchFinish;
	private Timer mStopDoscovertingTimer;
	private StopDiscoveringTimerTask mStopDoscovertingTimerTask;
	// --------------------------------------------------------------
	void BTRequest_SearchDevices(Activity activity, double timeout_sec)
	{
		mNewOnlineDevicesList = new ArrayList<BTDeviceInfo>();
		
		mActivity = activity;
		if (mAdapter == null) {
			// Device does not support Bluetooth
			NotifyClientAndFinish(/*keepResult =*/false);
			return;
		}
		
		if (!mAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			mActivity.startActivityForResult(enableBtIntent, /*requestCode =*/0);
		}
		// startActivityForResult only shows the system prompt and returns immediately, so the
		// adapter is usually still off here; it is then switched on directly and the 3.6 s sleep
		// gives it time to come up before discovery starts.
		if (!mAdapter.isEnabled()){
			mAdapter.enable();
			try {
			    Thread.sleep(3600);
			} catch (Exception e) { }
		}
		mDiscoveryResult = new DiscoveryResulReceiver();
		mSearchFinish = new SearchFinishReceiver();
		// Both receivers are registered before discovery starts so that no early found or finished
		// broadcast is missed.
		mActivity.registerReceiver(mDiscoveryResult, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		mActivity.registerReceiver(mSearchFinish, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		
		// A discovery that is already running is not restarted; its remaining results still reach
		// the receiver.
		if (!mAdapter.isDiscovering())
		{
			mAdapter.startDiscovery();
		}
		mStopDoscovertingTimer = new Timer();
		mStopDoscovertingTimerTask = new StopDiscoveringTimerTask();
		// The timeout is converted to milliseconds and truncated, e.g. 2.5 s gives 2500 ms and
		// 0.0005 s gives 0.
		mStopDoscovertingTimer.schedule(mStopDoscovertingTimerTask, (long)(timeout_sec * 1000.0d));
	}
	// --------------------------------------------------------------
	private	class DiscoveryResulReceiver extends BroadcastReceiver {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            // When discovery finds a device
	            // Get the BluetoothDevice object from the Intent
	            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	            if (device != null)
	            {
	        		// The display text puts the name on one line and the bracketed address on the
	        		// next, e.g. "Scanner\n[AA:BB:CC:DD:EE:FF]", while the bare address is kept
	        		// separately.
	        		String name = device.getName() +"\n[" + device.getAddress() + "]";
	        		BTDeviceInfo deviceInfo = new BTDeviceInfo(name, device.getAddress());
	        		mNewOnlineDevicesList.add(deviceInfo);	            	
	            }
	        }
	    }
	// --------------------------------------------------------------
	private	class SearchFinishReceiver extends BroadcastReceiver  {
        @Override
        public void onReceive(Context context, Intent intent) {
        	NotifyClientAndFinish(/*keepResult = */true);
        }
    }
	// --------------------------------------------------------------
	public ArrayList<BTDeviceInfo> GetPairedDevices()
	{
		ArrayList<BTDeviceInfo> btDevices = new ArrayList<BTDeviceInfo>();
		try
		{
			// If the adapter is missing or the call throws, the exception is logged and the list
			// collected so far is returned, which may be empty.
			Set<BluetoothDevice> devicesSet = mAdapter.getBondedDevices();
		    if (devicesSet.size() > 0)
		    {
		        for (BluetoothDevice deviceItem : devicesSet)
		        {
					String name = deviceItem.getName() +"\n[" + deviceItem.getAddress() + "]";
					BTDeviceInfo deviceInfo = new BTDeviceInfo(name, deviceItem.getAddress());
					btDevices.add(deviceInfo);
		        }
		    }
		}
		catch(Exception ex)
		{
			PLogger.write("BTDeviceSearcher::GetPairedDevices:" +  ex.getMessage());
		}
		return btDevices;
	}
	// --------------------------------------------------------------
	class StopDiscoveringTimerTask extends TimerTask {
		
		@Override
		public void run()
		{
			// Discovery that is still running when the time is up is stopped.
			mAdapter.cancelDiscovery();
			// Runs on the Timer's own thread, while the receivers run on the activity's thread;
			// synchronization on NotifyClientAndFinish keeps the two finish paths from
			// interleaving.
			NotifyClientAndFinish(/*keepResult = */true);
		}
	};
	// --------------------------------------------------------------
	synchronized void NotifyClientAndFinish(boolean keepResult)
	{
		if (mStopDoscovertingTimer != null)
		{
			mStopDoscovertingTimer.cancel();
			mStopDoscovertingTimer = null;
		}
		if (mSearchFinish != null)
		{
			mActivity.unregisterReceiver(mSearchFinish);
			mSearchFinish = null;
		}
		if (mDiscoveryResult != null)
		{
			mActivity.unregisterReceiver(mDiscoveryResult);
			mDiscoveryResult = null;
		}
		// Passed as false only when there is no adapter, so that search reports no devices.
		if (keepResult == false)
			mNewOnlineDevicesList.clear();
	}
}
