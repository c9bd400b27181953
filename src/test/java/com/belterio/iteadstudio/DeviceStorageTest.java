/*
 * Tests DeviceDaoImpl directly on Robolectric's database, then the main list's context-menu rename
 * and delete, which must change both the rows shown and the rows stored. The assertions rely on
 * queries returning rows in insertion order.
 */
package com.belterio.iteadstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belterio.iteadstudio.Activity.MyMainActivity;
import com.belterio.iteadstudio.Data.Device;
import com.belterio.iteadstudio.Data.DeviceDao;
import com.belterio.iteadstudio.Data.DeviceDaoImpl;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The device storage, and renaming or deleting from the list. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStorageTest {

	@Test
	public void deviceDaoStoresQueriesAndDeletes() {
		DeviceDao dao = new DeviceDaoImpl(RuntimeEnvironment.getApplication());
		Device lamp = new Device();
		lamp.setName("Lamp");
		lamp.setIdKey("197121");
		// insert returns the new row's id as a long.
		int lampId = (int) dao.insert(lamp);
		Device fan = new Device();
		fan.setName("Fan");
		fan.setIdKey("16777215");
		int fanId = (int) dao.insert(fan);

		Device read = dao.get(lampId);
		read.setName("Desk lamp");
		dao.update(read);
		List<Map<String, String>> all = dao.queryAllDevice();
		assertEquals(2, all.size());
		// Query maps hold every value as text, the id included.
		assertEquals(String.valueOf(lampId), all.get(0).get("_id"));
		assertEquals("Desk lamp", all.get(0).get("name"));
		// The key is read under the lower-case map key "idkey".
		assertEquals("197121", all.get(0).get("idkey"));
		assertEquals(1, dao.queryTopN(1).size());
		// A count of -1 returns all rows, here two, while 1 returns one.
		assertEquals(2, dao.queryTopN(-1).size());
		// queryAllIdkey and queryId list rows in the same order as queryAllDevice, so index 1 is
		// the fan.
		assertEquals("16777215", dao.queryAllIdkey().get(1).get("idkey"));
		assertEquals(String.valueOf(fanId), dao.queryId().get(1).get("_id"));

		dao.delete(lampId);
		// get returns null for an id that no longer exists.
		assertNull(dao.get(lampId));
		assertEquals(1, dao.queryAllDevice().size());
		// deleteData empties the whole table.
		dao.deleteData();
		assertEquals(0, dao.queryAllDevice().size());
	}

	private static String nameAt(MyMainActivity activity, int position) {
		ListView list = activity.findViewById(R.id.devicelistView);
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.tv_name)).getText().toString();
	}

	@Test
	public void longPressEditRenamesAndDeleteRemoves() throws Exception {
		// Two switches; false leaves no socket entry in the preferences.
		AppRun.saveDevice("Lamp", 197121, false);
		AppRun.saveDevice("Fan", 42, false);
		MyMainActivity activity = AppRun.<MyMainActivity>launch().setup().get();
		ListView list = activity.findViewById(R.id.devicelistView);
		DeviceDao dao = new DeviceDaoImpl(activity);

		// Renames row 0 through the Edit dialog; both the list and the table must show the new
		// name.
		AppRun.edit(activity, 0, "Desk lamp");
		assertEquals("Desk lamp", nameAt(activity, 0));
		assertEquals("Desk lamp", dao.queryAllDevice().get(0).get("name"));

		// Item 2 deletes the row at position 1, the fan.
		AppRun.choose(activity, 1, 2);
		// The toast joins the Delete text with the deleted device's name.
		assertEquals(activity.getString(R.string.Delete) + "Fan", ShadowToast.getTextOfLatestToast());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, dao.queryAllDevice().size());
		assertEquals("Desk lamp", nameAt(activity, 0));
	}
}
