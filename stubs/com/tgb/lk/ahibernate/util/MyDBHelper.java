/*
 * Replaces the AHibernate library (not served by any registry here): written from this project's
 * callers. An SQLiteOpenHelper that creates the table of each entity class from its annotations.
 */
package com.tgb.lk.ahibernate.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.tgb.lk.ahibernate.annotation.Column;
import com.tgb.lk.ahibernate.annotation.Id;
import com.tgb.lk.ahibernate.annotation.Table;

import java.lang.reflect.Field;

public class MyDBHelper extends SQLiteOpenHelper {

	private final Class<?>[] modelClasses;

	public MyDBHelper(Context context, String databaseName, CursorFactory factory,
			int databaseVersion, Class<?>[] modelClasses) {
		super(context, databaseName, factory, databaseVersion);
		this.modelClasses = modelClasses;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (Class<?> clazz : modelClasses) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
					.append(clazz.getAnnotation(Table.class).name()).append(" (");
			String separator = "";
			for (Field field : clazz.getDeclaredFields()) {
				Column column = field.getAnnotation(Column.class);
				if (column == null) {
					continue;
				}
				sql.append(separator).append(column.name());
				// In this stub only an int field gets INTEGER and every other type gets TEXT,
				// unlike AHibernate, which also maps long, float, double and other types to their
				// own column types.
				sql.append(field.getType() == int.class ? " INTEGER" : " TEXT");
				if (field.isAnnotationPresent(Id.class)) {
					sql.append(" PRIMARY KEY AUTOINCREMENT");
				}
				separator = ", ";
			}
			db.execSQL(sql.append(")").toString());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (Class<?> clazz : modelClasses) {
			db.execSQL("DROP TABLE IF EXISTS " + clazz.getAnnotation(Table.class).name());
		}
		onCreate(db);
	}
}
