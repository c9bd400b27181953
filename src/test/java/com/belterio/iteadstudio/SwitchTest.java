/*
 * One scenario with two saved devices and a SwitchModule that answers only for LAMP's key. The
 * first lamp tap is expected to switch the module on, change the icon and play the sound, and the
 * second to switch it off. A fan tap, which nothing answers, is expected to end in the send-failed
 * dialog. The helpers read the list field, so they may only run after the test assigns it.
 */
package com.belterio.iteadstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.belterio.iteadstudio.Activity.MyMainActivity;
import com.belterio.iteadstudio.util.Help;

import java.time.Duration;

import module.SwitchModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** A tap switches a saved device on, the next one off; an unanswered command fails. */
@RunWith(RobolectricTestRunner.class)
public class SwitchTest {
	/**
	 * The module is attached for LAMP only, so commands carrying FAN's key get no reply.
	 */
	private static final int LAMP = 0x030201;
	private static final int FAN = 0x0F0F0F;

	private MyMainActivity activity;
	private ListView list;

	/**
	 * A fresh row is built and the position doubles as the item id, so the click listener receives
	 * the arguments of a real tap.
	 */
	private void tapRow(int position) {
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
	}

	private int iconOfRow(int position) {
		View row = list.getAdapter().getView(position, null, list);
		return AppRun.imageOf((ImageView) row.findViewById(R.id.iv_more));
	}

	@Test
	public void tapsSwitchOnAndOffAndAnUnansweredCommandFails() throws Exception {
		AppRun.saveDevice("Lamp", LAMP, false);
		AppRun.saveDevice("Fan", FAN, false);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		activity = AppRun.<MyMainActivity>launch().setup().get();
		list = activity.findViewById(R.id.devicelistView);
		SwitchModule module = AppRun.attachModule(LAMP);
		AppRun.connect(activity);
		// The poll timer learns the saved keys 600 ms after the connection.
		AppRun.idleUntil(2000, () -> MyMainActivity.selectEx.containsValue(LAMP));
		// mMediaPlayer is private, so it is read by reflection, and the same player is checked
		// after both taps.
		MediaPlayer sound = ReflectionHelpers.getField(activity, "mMediaPlayer");

		tapRow(0);
		AppRun.idleUntil(3000, () -> iconOfRow(0) == R.drawable.on);
		assertTrue(module.isOn());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sound).getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// One second of looper time is expected to end the sound, and the off tap below must start
		// it again.
		assertFalse(sound.isPlaying());

		tapRow(0);
		AppRun.idleUntil(3000, () -> iconOfRow(0) == R.drawable.off);
		assertFalse(module.isOn());
		assertTrue(sound.isPlaying());

		// The module does not answer for the fan's key: the command is resent, then fails.
		tapRow(1);
		AppRun.idleUntil(6000, () -> ShadowAlertDialog.getLatestDialog() != null);
		AlertDialog failed = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.Send_failed), shadowOf(failed).getMessage().toString());
		String log = ((EditText) activity.findViewById(R.id.TesteditTest)).getText().toString();
		String fanFrame = Help.byteToHex(Help.IdkeysendMessage((byte) 0x4f, FAN), 7);
		// split with limit -1 keeps trailing empty pieces, so pieces minus one counts the
		// occurrences: "aXbX" gives 3 pieces, which is 2 occurrences. Four copies of the fan's
		// switch-on frame are expected.
		assertEquals(4, log.split(fanFrame, -1).length - 1);
		assertEquals(R.drawable.off, iconOfRow(1));
	}
}
