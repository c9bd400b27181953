/*
 * Replaces the AHibernate library (not served by any registry here): written from this project's
 * callers. The record operations of one entity class.
 */
package com.tgb.lk.ahibernate.dao;

public interface BaseDao<T> {

	public long insert(T entity);

	public T get(int id);

	public void update(T entity);

	public void delete(int id);
}
