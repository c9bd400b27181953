/*
 * Checks connecting through the real screens and the service's two failure paths. Each test starts
 * the main activity with an enabled shadow adapter. Results from BluetoothChatService arrive on
 * its threads, so the tests wait with idleUntil for the status lamp, the latest toast and the
 * service state. The state numbers asserted are BluetoothChatService's: 3 connected, 1 listening.
 */
package com.belterio.iteadstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belterio.iteadstudio.Activity.DeviceListActivity;
import com.belterio.iteadstudio.Activity.MyMainActivity;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Picking a module and connecting to it, and the link's failure paths. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	private MyMainActivity activity;
	private BluetoothAdapter adapter;

	@Before
	public void start() throws Exception {
		// The adapter is enabled before launch, so the activity starts as it would with Bluetooth
		// on.
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		activity = AppRun.<MyMainActivity>launch().setup().get();
	}

	private String rowText(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
	}

	private ImageView lamp() {
		return activity.findViewById(R.id.bluetoonpilotlamp);
	}

	@Test
	public void searchListsDevicesAndThePickedOneConnects() throws Exception {
		BluetoothDevice paired = adapter.getRemoteDevice(AppRun.MODULE_ADDRESS);
		shadowOf(paired).setName("Switch");
		// Only "Switch" is bonded; "Socket" is not, so ACTION_FOUND places it in the new-devices
		// list.
		shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
		BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(other).setName("Socket");

		AppRun.tap(activity.findViewById(R.id.SearchImageview));
		// The same intent is later given to receiveResult to deliver the choice.
		Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, search).setup().get();
		ListView pairedList = list.findViewById(R.id.paired_devices);
		assertEquals("Switch\n" + AppRun.MODULE_ADDRESS, rowText(pairedList, 0));
		// Scan calls doDiscovery, which starts discovery on the shadow adapter.
		list.findViewById(R.id.button_scan).performClick();
		assertTrue(adapter.isDiscovering());
		// Both broadcasts reach the receiver that DeviceListActivity registered in onCreate once
		// the looper idles.
		list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		ListView newList = list.findViewById(R.id.new_devices);
		assertEquals("Socket\n66:77:88:99:AA:BB", rowText(newList, 0));

		View row = pairedList.getAdapter().getView(0, null, pairedList);
		// Tapping "Switch\n00:11:22:33:44:55" returns the last 17 characters as the address.
		pairedList.performItemClick(row, 0, 0);
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		// Hands the list's result to the main activity's onActivityResult.
		shadowOf(activity).receiveResult(search, Activity.RESULT_OK, shadowOf(list).getResultIntent());

		// Connected shows as the lanyaa lamp and the Connected toast.
		AppRun.idleUntil(2000, () -> AppRun.imageOf(lamp()) == R.drawable.lanyaa
				&& activity.getString(R.string.Connected).equals(ShadowToast.getTextOfLatestToast()));
		// 3 is STATE_CONNECTED.
		assertEquals(3, activity.mChatService.getState());

		// An ACL_DISCONNECTED broadcast to the whole app turns the lamp back to lanya; the service
		// state is not checked here.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.lanya, AppRun.imageOf(lamp()));
	}

	@Test
	public void failedConnectionIsToldAndTheServiceListensAgain() throws Exception {
		// With the shared socket closed in advance, ConnectThread's connect fails and the service
		// goes through toastAndListen.
		AppRun.sharedSocket().close();

		Intent picked = new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, AppRun.MODULE_ADDRESS);
		activity.onActivityResult(1, Activity.RESULT_OK, picked);

		// 1 is STATE_LISTEN, which start sets after the failure toast.
		AppRun.idleUntil(2000, () -> activity.mChatService.getState() == 1
				&& activity.getString(R.string.not_connected).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.lanya, AppRun.imageOf(lamp()));
	}

	@Test
	public void lostConnectionIsToldAndTheServiceListensAgain() throws Exception {
		AppRun.connect(activity);
		AppRun.idleUntil(2000, () -> AppRun.imageOf(lamp()) == R.drawable.lanyaa);

		// Closing the feeder ends the app's input stream; readByte turns that into an IOException
		// and the connection counts as lost.
		shadowOf(AppRun.sharedSocket()).getInputStreamFeeder().close();

		AppRun.idleUntil(2000, () -> AppRun.imageOf(lamp()) == R.drawable.lanya
				&& activity.getString(R.string.not_connected).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, activity.mChatService.getState());
	}
}
