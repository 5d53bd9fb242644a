/*
 * An ORMLite-persisted connection profile for one torrent client. It holds the server host, port,
 * API path, certificate choice, credentials and client type, an eagerly loaded collection of
 * Location rows, and a serialized list of network rules.
 */
package com.meltelix.torrnado.bo;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class Account implements Serializable {
	public static final String ARG_KEY = "ARG_ACCOUNT";
	@DatabaseField(generatedId = true)
	public Integer id;
	@DatabaseField
	public String name;
	@DatabaseField
	public String server;
	@DatabaseField
	public int serverPort;
	@DatabaseField
	public String serverApiPath;
	@DatabaseField
	public Boolean allowNotTrustedCertificate;
	@DatabaseField
	public String userName;
	/**
	 * Without a DatabaseField annotation, ORMLite does not store this plain password; only
	 * encryptedPassword is persisted, as a byte array.
	 */
	public String password;
	@DatabaseField(dataType = DataType.BYTE_ARRAY)
	public byte[] encryptedPassword;
	@DatabaseField
	public ClientType clientType;
	@ForeignCollectionField(eager = true)
	public Collection<Location> downloadLocations = new ArrayList<Location>();
	/**
	 * Stored as one serialized blob, and it may be null.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	public ArrayList<AccountNetworkRule> networkRules;

	@Override
	public boolean equals(Object o) {
		// Rule lists are compared as sets, so order and duplicates don't matter and a null list
		// counts as empty; for example, [A, B] equals [B, B, A].
		Account acc = (Account) o;
		HashSet<AccountNetworkRule> thisRules = new HashSet<AccountNetworkRule>();
		if (networkRules != null) {
			thisRules.addAll(networkRules);
		}
		HashSet<AccountNetworkRule> otherRules = new HashSet<AccountNetworkRule>();
		if (acc.networkRules != null) {
			otherRules.addAll(acc.networkRules);
		}
		// The comparison leaves out name, encryptedPassword and downloadLocations, and it uses the
		// plain password field rather than the stored one.
		return (acc.id.equals(id) && acc.server.equals(server)
				&& (acc.serverPort == serverPort)
				&& acc.serverApiPath.equals(serverApiPath)
				&& (acc.allowNotTrustedCertificate
						.equals(allowNotTrustedCertificate))
				&& acc.userName.equals(userName) && acc.password
					.equals(password))
				&& acc.clientType.equals(clientType)
				&& otherRules.equals(thisRules);
	}

	@Override
	public String toString() {
		return name;
	}
}
