/*
 * Replaces the AHibernate library (not served by any registry here): written from this project's
 * callers. Stores the entity class named by the subclass's type argument through its annotated
 * fields, and runs the subclass's own SQL.
 */
package com.tgb.lk.ahibernate.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tgb.lk.ahibernate.annotation.Column;
import com.tgb.lk.ahibernate.annotation.Id;
import com.tgb.lk.ahibernate.annotation.Table;
import com.tgb.lk.ahibernate.dao.BaseDao;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BaseDaoImpl<T> implements BaseDao<T> {

	private final SQLiteOpenHelper dbHelper;
	private final Class<T> clazz;
	private final String tableName;
	private Field idField;
	private final List<Field> columnFields = new ArrayList<Field>();

	@SuppressWarnings("unchecked")
	public BaseDaoImpl(SQLiteOpenHelper dbHelper) {
		this.dbHelper = dbHelper;
		this.clazz = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass())
				.getActualTypeArguments()[0];
		this.tableName = clazz.getAnnotation(Table.class).name();
		for (Field field : clazz.getDeclaredFields()) {
			if (field.isAnnotationPresent(Column.class)) {
				field.setAccessible(true);
				if (field.isAnnotationPresent(Id.class)) {
					idField = field;
				} else {
					columnFields.add(field);
				}
			}
		}
	}

	private static String columnName(Field field) {
		return field.getAnnotation(Column.class).name();
	}

	private ContentValues toValues(T entity) {
		ContentValues values = new ContentValues();
		try {
			for (Field field : columnFields) {
				Object value = field.get(entity);
				values.put(columnName(field), value == null ? null : value.toString());
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return values;
	}

	@Override
	public long insert(T entity) {
		long id = dbHelper.getWritableDatabase().insert(tableName, null, toValues(entity));
		try {
			idField.setInt(entity, (int) id);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return id;
	}

	@Override
	public T get(int id) {
		Cursor cursor = dbHelper.getReadableDatabase().query(tableName, null,
				columnName(idField) + " = ?", new String[] { String.valueOf(id) }, null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			T entity = clazz.getDeclaredConstructor().newInstance();
			idField.setInt(entity, cursor.getInt(cursor.getColumnIndexOrThrow(columnName(idField))));
			for (Field field : columnFields) {
				String value = cursor.getString(cursor.getColumnIndexOrThrow(columnName(field)));
				// In this stub only int and String fields are read back: an int field is parsed
				// from the column's text and any other field gets the raw string. AHibernate also
				// converts long, float, double and other field types.
				field.set(entity, field.getType() == int.class ? Integer.valueOf(value) : value);
			}
			return entity;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		} finally {
			cursor.close();
		}
	}

	@Override
	public void update(T entity) {
		try {
			dbHelper.getWritableDatabase().update(tableName, toValues(entity),
					columnName(idField) + " = ?", new String[] { String.valueOf(idField.getInt(entity)) });
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void delete(int id) {
		dbHelper.getWritableDatabase().delete(tableName, columnName(idField) + " = ?",
				new String[] { String.valueOf(id) });
	}

	/** Each row as a map from its column name, in lower case, to its value as text. */
	public List<Map<String, String>> query2MapList(String sql, String[] selectionArgs) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, selectionArgs);
		try {
			while (cursor.moveToNext()) {
				Map<String, String> row = new HashMap<String, String>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					row.put(cursor.getColumnName(i).toLowerCase(Locale.ROOT), cursor.getString(i));
				}
				rows.add(row);
			}
		} finally {
			cursor.close();
		}
		return rows;
	}

	public void execSql(String sql, Object[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (selectionArgs == null) {
			db.execSQL(sql);
		} else {
			db.execSQL(sql, selectionArgs);
		}
	}
}
