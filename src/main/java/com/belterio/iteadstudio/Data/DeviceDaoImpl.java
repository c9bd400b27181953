/*
 * Implements DeviceDao with hand-written SQL on t_device. Each query returns its rows as a list of
 * column-to-string maps through the base class helpers. The constructor builds its own DBHelper
 * from the context it is given.
 */
package com.belterio.iteadstudio.Data;

import android.content.Context;

import com.tgb.lk.ahibernate.dao.impl.BaseDaoImpl;

import java.util.List;
import java.util.Map;

public class DeviceDaoImpl extends BaseDaoImpl<Device> implements DeviceDao {

	public DeviceDaoImpl(Context context) {
		super(new DBHelper(context));
	}

	@Override
	public List<Map<String, String>> queryTopN(int n) {
		
		String sql = "select _id, name,Idkey from t_device limit ?";

		// n is bound as a string parameter. There is no ORDER BY, so which rows come first is left
		// to SQLite.
		return super.query2MapList(sql, new String[] { String.valueOf(n) });
	}

	@Override
	public void deleteData() {
		// Deletes every row but keeps the table.
		String sql = "delete from t_device";
		super.execSql(sql, null);

	}
	@Override
	public List<Map<String, String>> queryAllDevice() {
		String sql = "select _id, name,Idkey from t_device";

		return super.query2MapList(sql, null);
	}

   @Override
   	public List<Map<String, String>> queryAllIdkey() {
	String sql = "select Idkey from t_device";

	return super.query2MapList(sql, null);
}

   public List<Map<String, String>> queryId() {
	   String sql = "select _id from t_device";
	   return super.query2MapList(sql, null);
   }


}
