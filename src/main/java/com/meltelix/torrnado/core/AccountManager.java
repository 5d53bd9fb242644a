/*
 * Loads, saves and deletes accounts and download locations through DatabaseHelper, and works out
 * which server URL to call. Passwords are encrypted before they are saved and decrypted after they
 * are loaded, both with a key from buildCryptoKey. An account's name and port when it is loaded
 * must therefore match those it had when it was saved. Deleting an account or a location also
 * updates the active account held by AppState.
 */
package com.meltelix.torrnado.core;

import okhttp3.HttpUrl;

import com.app.util.DesCipher;
import com.meltelix.torrnado.bo.Account;
import com.meltelix.torrnado.bo.AccountNetworkRule;
import com.meltelix.torrnado.bo.Location;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.util.List;

/**
 * Manages all account setup related operations
 *
 */
public class AccountManager {

    private static AccountManager instance;
    /**
     * Captured once when the singleton is built, so every call uses the same DatabaseHelper.
     */
    private DatabaseHelper database = DatabaseHelper.getInstance();

    private AccountManager() { }

    synchronized public static AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    public Account getAccount(int accountId) throws SQLException {
        Account account = database.getAccount(accountId);
        return decryptPassword(account);
    }

    public List<Account> getAccounts() throws SQLException {
        // A database failure propagates as SQLException before any decryption; otherwise each
        // returned account is decrypted in place.
        List<Account> accounts = database.getAccounts();
        for(Account account : accounts) {
            decryptPassword(account);
        }
        return accounts;
    }

    public void deleteAccount(Account account) throws SQLException {
        database.deleteAccount(account);

        AppState appState = AppState.getInstance();
        Account activeAccount = appState.getActiveAccount();
        // When the deleted account was the active one, or none was active, setActiveAccount(null)
        // falls back to the first remaining account or to none. In every other case the active
        // account stays.
        if (activeAccount == null || account.id.equals(activeAccount.id))
            appState.setActiveAccount(null);
    }

    public void saveAccount(Account account) throws SQLException {
        // encryptedPassword is rebuilt from the current password, name and port on every save, so
        // saving after a rename or a port change keeps the stored value decryptable.
        account = encryptPassword(account);
        database.saveAccount(account);
    }

    public boolean isValidUrl(String url) {
        return HttpUrl.parse(url) != null;
    }

    private Account decryptPassword(Account account) {
        // Any decryption failure leaves password as it was. Together with the null check below,
        // this means a loaded account never has a null password, at worst an empty one.
        try {
            if (account != null && account.encryptedPassword != null)
                account.password = DesCipher.decrypt(account.encryptedPassword, buildCryptoKey(account));
        }
        catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e) { }

        if (account != null && account.password == null)
            account.password = "";

        return account;
    }

    public Account encryptPassword(Account account) {
        try {
            if (account.password != null) {
                account.encryptedPassword = DesCipher.encrypt(account.password, buildCryptoKey(account));
            }
        }
        catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e) { }
        return account;
    }

    private String buildCryptoKey(Account account) {
        // The key joins the account name, fixed text, serverPort minus one and more fixed text; a
        // port of 9091, for example, contributes 9090. The name must not be null, since the
        // StringBuilder constructor needs a string.
        return new StringBuilder(account.name)
                .append("d_=")
                .append(account.serverPort-1)
                .append("168fvb")
                .toString();
    }

    public void deleteLocation(Location location) throws SQLException {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        databaseHelper.deleteLocation(location);

        // Assumes an active account exists. Only its in-memory list is changed, and remove drops
        // the entry that equals the given location.
        AppState.getInstance().getActiveAccount().downloadLocations.remove(location);
    }

    public String getServerUrl(Account account) throws MalformedURLException {
        String url = account.server;
        // Only the first network rule is consulted. Its address replaces the server when the
        // current network name matches its SSID, ignoring case.
        if (account.networkRules != null && account.networkRules.size() > 0) {
            AccountNetworkRule rule = account.networkRules.iterator().next();
            NetworkNameProvider ssidProvider = NetworkNameProvider.getInstance();
            String ssid = ssidProvider.getNetworkName();
            if (ssid != null && ssid.equalsIgnoreCase(rule.ssId)) {
                url = rule.address;
            }
        }

        HttpUrl httpUrl;
        try {
            httpUrl = HttpUrl.get(url);
        }
        catch (Exception e) {
            // HttpUrl.get throws on a URL it can't parse; the cause is dropped and callers see a
            // MalformedURLException instead.
            throw new MalformedURLException("Invalid server Url");
        }

        if (httpUrl.url().getPort() == -1) {
            url += ":" + account.serverPort + account.serverApiPath;
        }

        return url;
    }

    public boolean isValidServerUrl(Account account)  {
        boolean valid = false;
        try {
            HttpUrl url = HttpUrl.parse(account.server);
            // If the server doesn't parse, url is null and this call throws, which the catch below
            // turns into false.
            if (url.url().getPort() == -1) {
                url = HttpUrl.parse(account.server + ":" + account.serverPort + account.serverApiPath);
            }
            valid = url != null;
        }
        catch (Exception e) { }
        return valid;
    }
}
