/*
 * Describes one server setting through its key, value, type, name and display text. The fluent
 * setters return the same object so that construction can be chained, and identity rests on the
 * key alone.
 */
package com.meltelix.torrnado.bo;

import java.io.Serializable;

public class ServerSetting implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	public String key;
	public Object value;
	public String name;
	public String description;
	public String displayValue;
	public SettingType type;
	public boolean isEditable;
	/**
	 * An optional callback whose displayPicker receives this setting, to show a custom editor for
	 * it.
	 */
	public SettingPicker specialPicker;

	public enum SettingType {
		STRING,
		INT,
		REAL,
		BOOLEAN
	}

	public ServerSetting() {

	}

	/**
	 * Settings built with a key start out editable, while the no-argument constructor leaves
	 * isEditable false.
	 */
	public ServerSetting(String key, SettingType type) {
		this.key = key;
		this.type = type;
		isEditable = true;
	}

	public ServerSetting setValue(Object value) {
		this.value = value;
		return this;
	}

	public ServerSetting setEditable(boolean isEditable) {
		this.isEditable = isEditable;
		return this;
	}

	public interface SettingPicker {
		public void displayPicker(ServerSetting setting);
	}

	@Override
	public int hashCode() {
		return key != null ? key.hashCode() : 0;
	}

	@Override
	public boolean equals(Object o) {
		ServerSetting other = (ServerSetting) o;
		// Two settings match only when both keys are non-null and equal, so a setting with a null
		// key equals nothing, not even itself.
		return key != null && other.key != null ? key.equals(other.key) : false;
	}

	@Override
	public Object clone() {
		// Because the class implements Cloneable, super.clone succeeds and gives a shallow field
		// copy; the null result comes back only if that call throws.
		Object clone = null;
		try {
			clone = super.clone();
		} catch (CloneNotSupportedException e) {
		}
		return clone;
	}
}
