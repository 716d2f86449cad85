/*
 * Wraps any list so it can be passed where a Serializable is needed, and hands the same list back
 * unchanged.
 */
package com.lordelio.android.model;

import java.io.Serializable;
import java.util.List;

public class SerializableList implements Serializable {

	private static final long serialVersionUID = 5622512263355237110L;

	private List<?> list;

	public SerializableList(List<?> list) {
		this.list = list;
	}
	public List<?> getNonSerializableList() {
		return this.list;
	}

}
