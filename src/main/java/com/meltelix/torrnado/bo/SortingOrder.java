/*
 * Sort keys for the torrent list, each carrying a fixed integer.
 */
package com.meltelix.torrnado.bo;

public enum SortingOrder {
	AGE(0), NAME(1), QUEUE(2), ACTIVITY(3), ETA(4), PROGRESS(5), SIZE(6), RATIO(
			7), STATE(8);

	/**
	 * The values 0 to 8 follow declaration order, but getValue stays stable if the constants are
	 * reordered.
	 */
	private int _value;

	private SortingOrder(int value) {
		_value = value;
	}

	public int getValue() {
		return _value;
	}
}
