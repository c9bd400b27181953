/*
 * Maps one t_device row for the ORM annotations: _id as the key, the user's name, and the module
 * key kept as decimal text, as AppRun.saveDevice writes it.
 */
package com.belterio.iteadstudio.Data;

import com.tgb.lk.ahibernate.annotation.Column;
import com.tgb.lk.ahibernate.annotation.Id;
import com.tgb.lk.ahibernate.annotation.Table;

/**
 * A saved switch or socket: row of t_device with its name and its module key as text.
 */
@Table(name = "t_device")
public class Device {

	@Id
	@Column(name = "_id")
	private int id;

	@Column(name = "name")
	private String name;

	@Column(name = "Idkey")
	private String idKey;

	public void setName(String name) {
		this.name = name;
	}

	public void setIdKey(String idKey) {
		this.idKey = idKey;
	}
}
