/*
 * Lets the user pick a Bluetooth device to connect to. onCreate fills the paired list at once and
 * registers one receiver for discovery broadcasts. The Scan button starts discovery; each
 * ACTION_FOUND adds an unpaired device to the second list, and ACTION_DISCOVERY_FINISHED restores
 * the title. Both lists share one click listener, which cuts the address off the tapped row, stops
 * discovery and finishes with RESULT_OK. onDestroy must undo the registration and any discovery
 * still running.
 */
package com.belterio.iteadstudio.Activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belterio.iteadstudio.R;

import java.util.Set;

/**
 * Lists the paired devices and, after Scan, the devices that discovery finds. The one tapped is
 * handed back to MyMainActivity by its address under EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
	// A row is "name\naddress"; a Bluetooth address is 17 characters long.
	private static final int ADDRESS_LENGTH = 17;

	/**
	 * Set in onCreate after the receiver is registered and used by the scan, the click listener
	 * and onDestroy.
	 */
	private BluetoothAdapter mBtAdapter;
	/**
	 * A field because the receiver and the click handling reach it after onCreate returns, unlike
	 * the paired adapter, which is filled only in onCreate.
	 */
	private ArrayAdapter<String> mNewDevicesArrayAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// Back without a choice returns RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);

		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
				// Hiding the button stops a second press; doDiscovery would restart a running scan
				// in any case.
				v.setVisibility(View.GONE);
			}
		});

		// Both adapters inflate each row from device_name, which the click listener casts straight
		// to TextView.
		ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<String>(this,
				R.layout.device_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(pairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);
		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Registered before any scan can start, so no ACTION_FOUND is missed; onDestroy
		// unregisters it.
		registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// The set holds only bonded devices, and the receiver keeps these out of the new-devices
		// list.
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		if (pairedDevices.size() > 0) {
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : pairedDevices) {
				pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
			}
		} else {
			// A placeholder row with no address; the click listener's length and address checks
			// let a tap on it do nothing.
			pairedDevicesArrayAdapter.add(getResources().getText(R.string.none_paired).toString());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a scan still running when the screen closes without a choice.
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
		}
		// Matches the registerReceiver in onCreate; leaving it registered would leak the receiver
		// past the activity.
		unregisterReceiver(mReceiver);
	}

	private void doDiscovery() {
		setTitle(R.string.scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		// A running discovery is cancelled first, so a press always starts a fresh scan.
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		mBtAdapter.startDiscovery();
	}

	private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The row text has the form "name\naddress", as built in onCreate and in the receiver.
			String info = ((TextView) v).getText().toString();
			// The none_paired and none_found rows carry no address.
			if (info.length() < ADDRESS_LENGTH) {
				return;
			}
			// The address is the last 17 characters: "Switch\n00:11:22:33:44:55" is 24 long, so
			// substring(7) yields "00:11:22:33:44:55".
			String address = info.substring(info.length() - ADDRESS_LENGTH);
			// checkBluetoothAddress accepts only upper-case hex pairs joined by colons, so a row
			// whose last 17 characters are not an address is ignored.
			if (!BluetoothAdapter.checkBluetoothAddress(address)) {
				return;
			}
			// Discovery slows the connection down.
			mBtAdapter.cancelDiscovery();
			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
			// The caller reads the address from the result intent under EXTRA_DEVICE_ADDRESS.
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// ACTION_FOUND carries the found device under EXTRA_DEVICE.
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Paired devices are listed already.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setTitle(R.string.select_device);
				// The none_found row is added only once discovery ends with an empty list, never
				// while results may still arrive.
				if (mNewDevicesArrayAdapter.getCount() == 0) {
					mNewDevicesArrayAdapter.add(getResources().getText(R.string.none_found)
							.toString());
				}
			}
		}
	};
}
