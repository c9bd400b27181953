/*
 * Robolectric tests that drive MyMainActivity through its lifecycle with AppRun's helpers. They
 * check what the start screen shows, what happens without Bluetooth, how the about icon is
 * handled, and the two answers to the back-key dialog. Each test builds its own activity. Started
 * activities and posted notifications are never really shown, so they are read back from
 * Robolectric's shadows.
 */
package com.belterio.iteadstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belterio.iteadstudio.Activity.AboutActivity;
import com.belterio.iteadstudio.Activity.MyMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/** The start, the about screen and leaving. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startListsSavedDevicesAndSwitchesBluetoothOn() throws Exception {
		// The expected number text is the key in decimal: 0x030201 is 3·65536 + 2·256 + 1 =
		// 197121. Heater's key is never checked, only its icon.
		AppRun.saveDevice("Lamp", 0x030201, false);
		AppRun.saveDevice("Heater", 0xFFFFFF, true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Starting with the adapter off lets the test see that setup switches it on, and that no
		// chat service exists after this first start.
		shadowOf(adapter).setEnabled(false);

		ActivityController<MyMainActivity> controller = AppRun.launch();
		MyMainActivity activity = controller.setup().get();

		assertTrue(adapter.isEnabled());
		assertNull(activity.mChatService);
		ListView list = activity.findViewById(R.id.devicelistView);
		assertEquals(2, list.getAdapter().getCount());
		View lamp = list.getAdapter().getView(0, null, list);
		assertEquals("Lamp", ((TextView) lamp.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("197121", ((TextView) lamp.findViewById(R.id.tv_number)).getText().toString());
		// Lamp, saved with false, is expected to show R.drawable.off, and Heater, saved with true,
		// R.drawable.socketcolse.
		assertEquals(R.drawable.off, AppRun.imageOf((ImageView) lamp.findViewById(R.id.iv_more)));
		View heater = list.getAdapter().getView(1, null, list);
		assertEquals(R.drawable.socketcolse,
				AppRun.imageOf((ImageView) heater.findViewById(R.id.iv_more)));

		// Bluetooth is on now: the next start sets the service up and the resume starts it.
		controller.pause().stop().restart().start().resume();
		// The same activity object is reused, so this reads the service created by the restart
		// cycle and expects its state to be 1.
		assertEquals(1, activity.mChatService.getState());
	}

	@Test
	public void phoneWithoutBluetoothIsToldAndTheScreenCloses() throws Exception {
		// With Bluetooth reported as unsupported, the activity is expected to show the
		// no-connection toast and finish.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);

		// Only create() runs, so both the toast and the finishing must come from onCreate.
		MyMainActivity activity = AppRun.<MyMainActivity>launch().create().get();

		assertEquals(activity.getString(R.string.No_connection_to_the_equipment),
				ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aboutIconOpensAboutScreen() throws Exception {
		MyMainActivity activity = AppRun.<MyMainActivity>launch().setup().get();

		AppRun.tap(activity.findViewById(R.id.AboutImageview));

		// The shadow records the intent instead of starting anything, so the about screen is built
		// by hand from that same intent.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
		assertNotNull(about.findViewById(R.id.textView1));
	}

	@Test
	public void backAsksThenOkFinishes() throws Exception {
		MyMainActivity activity = AppRun.<MyMainActivity>launch().setup().get();

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.Are_you_sure),
				shadowOf(dialog).getMessage().toString());
		// The back key alone only shows the dialog, and the screen must stay open until a button
		// is chosen.
		assertFalse(activity.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// AlertDialog buttons hand their click to a Handler, so the listener only runs once the
		// main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(activity.isFinishing());
	}

	@Test
	public void backstagePostsOngoingNotificationAndMovesToBack() throws Exception {
		MyMainActivity activity = AppRun.<MyMainActivity>launch().setup().get();

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The negative button is expected to post an ongoing notification under id 1 that reopens
		// MyMainActivity, and to move the task back without finishing.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(1);
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MyMainActivity.class.getName(), reopen.getComponent().getClassName());
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		assertFalse(activity.isFinishing());
	}
}
