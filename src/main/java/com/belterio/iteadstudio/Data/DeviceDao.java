/*
 * Device data-access contract that adds raw map-returning queries and a bulk delete to the generic
 * BaseDao operations.
 */
package com.belterio.iteadstudio.Data;

import com.tgb.lk.ahibernate.dao.BaseDao;

import java.util.List;
import java.util.Map;

public interface DeviceDao extends BaseDao<Device> {

	public List<Map<String, String>> queryTopN(int n);

	public void deleteData();

	public List<Map<String, String>> queryAllDevice();

	public List<Map<String, String>> queryAllIdkey();

	public List<Map<String, String>> queryId();
	

}
