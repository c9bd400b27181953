/*
 * Gathers the helpers the Robolectric tests share. launch builds the activity that the manifest's
 * launcher intent names. saveDevice seeds the database and preferences, and tap, choose and edit
 * act as a user would, then drain the main looper. idleUntil waits in real time for results made
 * on the Bluetooth threads. The Bluetooth helpers rely on the shadow adapter handing out one
 * socket, so connect, sharedSocket and attachModule all reach the same streams.
 */
package com.belterio.iteadstudio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.belterio.iteadstudio.Activity.DeviceListActivity;
import com.belterio.iteadstudio.Activity.MyMainActivity;
import com.belterio.iteadstudio.Data.Device;
import com.belterio.iteadstudio.Data.DeviceDaoImpl;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import module.SwitchModule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** What the tests share: the app's start from its launcher intent, a saved device, the module. */
final class AppRun {
	/**
	 * Upper-case and colon-separated, so DeviceListActivity's checkBluetoothAddress would accept
	 * it.
	 */
	static final String MODULE_ADDRESS = "00:11:22:33:44:55";

	private AppRun() {
	}

	/** Starts the launcher activity that the manifest names, as the launcher does. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> launch() throws Exception {
		// The host's part: Robolectric has no audio codec, so the sounds get media info.
		for (int sound : new int[] { R.raw.no, R.raw.effect, R.raw.bird }) {
			// Each sound is registered by its android.resource URI with a 100 ms duration and no
			// preparation delay, so playing it does not fail.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
					+ "com.belterio.iteadstudio/" + sound), new ShadowMediaPlayer.MediaInfo(100, 0));
		}
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.belterio.iteadstudio");
		// The cast is unchecked: the caller's T must match the class the manifest names.
		Class<T> launcher = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(launcher, intent);
	}

	static void saveDevice(String name, int key, boolean socket) {
		Device device = new Device();
		device.setName(name);
		// The key is stored as decimal text, e.g. 197121 becomes "197121".
		device.setIdKey(String.valueOf(key));
		new DeviceDaoImpl(RuntimeEnvironment.getApplication()).insert(device);
		if (socket) {
			// A socket is marked by an entry in the "setting" preferences whose key and value are
			// both the module key; switches get no entry. commit writes synchronously, so a launch
			// right after sees it.
			RuntimeEnvironment.getApplication().getSharedPreferences("setting", 0).edit()
					.putString(String.valueOf(key), String.valueOf(key)).commit();
		}
	}

	/** The resource an ImageView shows. */
	static int imageOf(ImageView view) {
		// Gives the resource id the drawable was loaded from, which the tests compare against
		// R.drawable constants.
		return ((ShadowDrawable) shadowOf(view.getDrawable())).getCreatedFromResId();
	}

	/** Presses and releases a view, as a finger does. */
	static void tap(View view) {
		// A down then an up event at (0,0), so the view's touch and click handling run as for a
		// real tap.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// Runs the click and whatever it posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most the given time. */
	static void idleUntil(long millis, BooleanSupplier condition) throws InterruptedException {
		// A wall-clock deadline, because the Bluetooth threads run apart from the paused main
		// looper.
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Checked only after the condition fails, so it always gets at least one chance, even
			// with a zero time.
			assertTrue("condition not met in " + millis + " ms", System.currentTimeMillis() < end);
			// The short sleep lets the background threads make progress between drains.
			Thread.sleep(20);
		}
	}

	/** The socket that Robolectric hands out for every Bluetooth connection. */
	static BluetoothSocket sharedSocket() throws Exception {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MODULE_ADDRESS);
		// The UUID does not matter; the socket is the one that every connection shares.
		return device.createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	/** Connects the app to the device at MODULE_ADDRESS, as if picked in the device list. */
	static void connect(MyMainActivity activity) throws InterruptedException {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MODULE_ADDRESS);
		shadowOf(device).setName("Module");
		Intent result = new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, MODULE_ADDRESS);
		// Calls onActivityResult directly, skipping DeviceListActivity, with the address as that
		// screen would return it.
		activity.onActivityResult(1, Activity.RESULT_OK, result);
		// Connected is toasted only once the service reports the link, so waiting for it means the
		// link is up.
		idleUntil(2000, () -> activity.getString(R.string.Connected).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Attaches a module with the given key to the shared socket and starts it. */
	static SwitchModule attachModule(int key) throws Exception {
		BluetoothSocket socket = sharedSocket();
		// Crosswise: the module reads what the app writes from the output sink and answers through
		// the input feeder, which the app reads.
		SwitchModule module = new SwitchModule(key, shadowOf(socket).getOutputStreamSink(),
				shadowOf(socket).getInputStreamFeeder());
		module.start();
		return module;
	}

	/** Long-presses the row at the position and picks the context menu item. */
	static void choose(MyMainActivity activity, int position, int itemId) {
		ListView list = activity.findViewById(R.id.devicelistView);
		View row = list.getAdapter().getView(position, null, list);
		// Row, position and id all point at the position, so the activity finds the row the menu
		// was opened for.
		ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, position, position);
		// getMenuInfo is overridden because the activity reads the target row from the item.
		MenuItem item = new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
		// Calls the handler directly instead of opening a real context menu.
		activity.onContextItemSelected(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses the row at the position, picks Edit, types the name and presses OK. */
	static void edit(MyMainActivity activity, int position, String name) {
		// Item 1 opens the rename dialog; DeviceStorageTest uses item 2 to delete.
		choose(activity, position, 1);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.deviceupdate)).setText(name);
		// OK saves the typed name; the idle lets the list refresh.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
