/*
 * Drives the add-device flow end to end under Robolectric. The main activity starts from its
 * launcher intent, AddDeviceActivity and ExplainActivity are built from the intents each screen
 * starts, and a simulated module answers on the shared Bluetooth socket. The one test runs its
 * checks in order: no connection, empty name, no answer, success, and a key already saved. Each
 * step depends on the state the one before left behind.
 */
package com.belterio.iteadstudio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belterio.iteadstudio.Activity.AddDeviceActivity;
import com.belterio.iteadstudio.Activity.ExplainActivity;
import com.belterio.iteadstudio.Activity.MyMainActivity;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Adding a device, from the add icon to the module's reply. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
	private ActivityController<MyMainActivity> controller;

	/** Runs the add flow: add icon, name and type, explanation, back to the main screen. */
	private AlertDialog add(String name, boolean socket) throws Exception {
		MyMainActivity activity = controller.get();
		// The earlier dialog is recorded, so the wait below ends on a new dialog rather than a
		// stale one.
		AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		AppRun.tap(activity.findViewById(R.id.AddDeviceIamgeview));
		AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		((Spinner) add.findViewById(R.id.SelectSpinner)).setSelection(socket ? 1 : 0);
		// Runs the spinner's selection callbacks; index 1 picks a socket and 0 a switch.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) add.findViewById(R.id.Device_editText)).setText(name);
		AppRun.tap(add.findViewById(R.id.AddButton));
		ExplainActivity explain = Robolectric.buildActivity(ExplainActivity.class,
				shadowOf(add).getNextStartedActivity()).setup().get();
		AppRun.tap(explain.findViewById(R.id.button_next));
		Intent back = shadowOf(explain).getNextStartedActivity();
		assertEquals(MyMainActivity.class.getName(), back.getComponent().getClassName());
		// The intent goes to the running main activity through onNewIntent, as on a return to an
		// existing screen.
		controller.newIntent(back);
		// Waits in real time for up to 6 s, because the reply comes through the Bluetooth threads
		// and a failed pairing takes about 3 s.
		AppRun.idleUntil(6000, () -> ShadowAlertDialog.getLatestDialog() != before);
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void addIconPairsAndSavesTheModule() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		controller = AppRun.launch();
		MyMainActivity activity = controller.setup().get();
		AppRun.tap(activity.findViewById(R.id.AddDeviceIamgeview));
		// Without a connection, the add icon only toasts not_Value and opens nothing.
		assertEquals(activity.getString(R.string.not_Value), ShadowToast.getTextOfLatestToast());

		// connect goes through onActivityResult and waits for the Connected toast.
		AppRun.connect(activity);
		AppRun.tap(activity.findViewById(R.id.AddDeviceIamgeview));
		AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		AppRun.tap(add.findViewById(R.id.AddButton));
		// An empty name is refused with the Cannot_Null toast.
		assertEquals(add.getString(R.string.Cannot_Null), ShadowToast.getTextOfLatestToast());

		// No module answers yet: pairing fails after about 3 s.
		AlertDialog failed = add("Heater", true);
		// The pairing failure comes as the message of a dialog.
		assertEquals(activity.getString(R.string.Pairing_failed), shadowOf(failed).getMessage().toString());
		failed.dismiss();
		// Drains the bytes the app wrote during the failed attempt, so the module attached next
		// reads only the next attempt's frames.
		InputStream unread = shadowOf(AppRun.sharedSocket()).getOutputStreamSink();
		unread.skip(unread.available());

		// The module answers with key 0x0A0B0C, which is 658188 in decimal.
		AppRun.attachModule(0x0A0B0C);
		AlertDialog added = add("Heater", true);
		assertEquals(activity.getString(R.string.add_successfully), shadowOf(added).getMessage().toString());
		ListView list = activity.findViewById(R.id.devicelistView);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Heater", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		// The row shows the key in decimal: 10·65536 + 11·256 + 12 = 658188.
		assertEquals(String.valueOf(0x0A0B0C), ((TextView) row.findViewById(R.id.tv_number)).getText().toString());
		// A device added as a socket shows the socketcolse image.
		assertEquals(R.drawable.socketcolse, AppRun.imageOf((ImageView) row.findViewById(R.id.iv_more)));
		added.dismiss();

		// The same module key again, now as a switch, gives the error dialog with Retry and
		// Cancel, and the list keeps its one row.
		AlertDialog exists = add("Heater again", false);
		assertEquals(activity.getString(R.string.Error_message), shadowOf(exists).getTitle().toString());
		assertEquals(activity.getString(R.string.PairingFailure), shadowOf(exists).getMessage().toString());
		assertEquals(activity.getString(R.string.Retry),
				exists.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(activity.getString(R.string.Cancel),
				exists.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals(1, list.getAdapter().getCount());
		// Retry opens AddDeviceActivity again.
		exists.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AddDeviceActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
