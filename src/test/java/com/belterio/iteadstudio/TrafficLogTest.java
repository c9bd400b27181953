/*
 * Typing the lower-case secret text is expected to reveal the frame log and its clear button. A
 * lamp tap then logs both the sent frame and the module's reply, and the clear button empties the
 * log. The upper-case text hides both again without renaming the stored device.
 */
package com.belterio.iteadstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.belterio.iteadstudio.Activity.MyMainActivity;
import com.belterio.iteadstudio.Data.DeviceDaoImpl;
import com.belterio.iteadstudio.util.Help;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The hidden log of the frames sent and received. */
@RunWith(RobolectricTestRunner.class)
public class TrafficLogTest {
	private static final int LAMP = 0x030201;

	@Test
	public void secretNamesShowAndHideTheFrameLog() throws Exception {
		AppRun.saveDevice("Lamp", LAMP, false);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		MyMainActivity activity = AppRun.<MyMainActivity>launch().setup().get();
		AppRun.attachModule(LAMP);
		AppRun.connect(activity);
		EditText log = activity.findViewById(R.id.TesteditTest);
		View clear = activity.findViewById(R.id.GoneButton);
		assertEquals(View.GONE, log.getVisibility());

		AppRun.edit(activity, 0, "8i8t8e");
		assertEquals(View.VISIBLE, log.getVisibility());
		assertEquals(View.VISIBLE, clear.getVisibility());
		ListView list = activity.findViewById(R.id.devicelistView);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// 0x4f is the 'O' frame, which the module answers for LAMP with 0x4B, 'K'. The wait is on
		// the reply, which can only follow the sent frame.
		String sent = Help.byteToHex(Help.IdkeysendMessage((byte) 0x4f, LAMP), 7);
		String received = Help.byteToHex(Help.IdkeysendMessage((byte) 0x4B, LAMP), 7);
		AppRun.idleUntil(3000, () -> log.getText().toString().contains(received));
		assertTrue(log.getText().toString().contains(sent));

		clear.performClick();
		assertEquals("", log.getText().toString());

		AppRun.edit(activity, 0, "8I8T8E");
		assertEquals(View.GONE, log.getVisibility());
		assertEquals(View.GONE, clear.getVisibility());
		// The secret texts are not saved as a name: the first stored device is still called Lamp.
		assertEquals("Lamp", new DeviceDaoImpl(activity).queryAllDevice().get(0).get("name"));
	}
}
