/*
 * Sets up the MyDBHelper base with the database file name, schema version 1 and Device as the
 * single mapped entity class.
 */
package com.belterio.iteadstudio.Data;

import android.content.Context;

import com.tgb.lk.ahibernate.util.MyDBHelper;

public class DBHelper extends MyDBHelper {

	private static final String DBNAME = "decive.db";
	private static final int DBVERSION = 1;


	private static final Class<?>[] clazz = {Device.class};

	public DBHelper(Context context) {
		super(context, DBNAME, null, DBVERSION, clazz);
	}

}
