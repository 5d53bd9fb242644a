/*
 * Pairs an ssId with an address and compares rules by value, so Account.equals can gather them
 * into HashSets.
 */
package com.meltelix.torrnado.bo;

import android.text.TextUtils;

import java.io.Serializable;

public class AccountNetworkRule implements Serializable {
	public String ssId;
	public String address;

	public AccountNetworkRule(String ssId, String address) {
		this.ssId = ssId;
		this.address = address;
	}

	@Override
	public boolean equals(Object object) {
		AccountNetworkRule other = (AccountNetworkRule) object;
		// TextUtils.equals treats two nulls as equal.
		return TextUtils.equals(other.ssId, ssId)
				&& TextUtils.equals(other.address, address);
	}

	@Override
	public int hashCode() {
		// String concatenation turns a null field into the text "null", so rules that are equal
		// always get the same hash.
		return (ssId + address).hashCode();
	}
}
