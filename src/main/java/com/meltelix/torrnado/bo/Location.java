/*
 * An ORMLite row for one download path, owned by an Account through a foreign key; equality and
 * ordering depend only on the path.
 */
package com.meltelix.torrnado.bo;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class Location implements Serializable, Comparable<Location> {
	@DatabaseField(generatedId = true)
	public Integer id;
	@DatabaseField
	public String path;
	@DatabaseField(foreign = true)
	public Account account;

	/**
	 * The no-argument constructor lets ORMLite build rows when it loads them.
	 */
	public Location() {
	}

	public Location(String path) {
		this.path = path;
	}

    @Override
	public boolean equals(Object o) {
		if (o instanceof Location) {
			return TextUtils.equals(path, ((Location) o).path);
		} else {
			return false;
		}
	}

    @Override
	public int compareTo(Location other) {
		// Uses the natural string order of paths; a null path on either side throws
		// NullPointerException.
		return path.compareTo(other.path);
	}
}
