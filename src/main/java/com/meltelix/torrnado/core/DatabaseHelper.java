/*
 * Keeps one process-wide ORMLite helper for the SQLite database that stores accounts and their
 * saved download locations. The constructor fetches both DAOs. Any SQLException from DAO lookup,
 * table creation or an upgrade step is kept in initError, and each public accessor rethrows it
 * before touching a DAO. So a single failure blocks every later read and write through this
 * instance. onCreate builds both tables in a new file, while onUpgrade applies version-dependent
 * steps to an existing one.
 */
package com.meltelix.torrnado.core;

import android.database.sqlite.SQLiteDatabase;

import com.app.log.Logger;
import com.meltelix.torrnado.AppObj;
import com.meltelix.torrnado.bo.Account;
import com.meltelix.torrnado.bo.Location;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    /**
     * Raising this number makes the open helper call onUpgrade for files stored at a lower
     * version; the steps there cover versions up to 9.
     */
    private static final int DATABASE_VERSION = 9;
    private static DatabaseHelper instance;
    /**
     * Set by any failing step below and never cleared, so it stays in effect for the life of the
     * singleton.
     */
    private SQLException initError;
    private Dao<Account, Integer> accountDao;
    private Dao<Location, Integer> locationDao;

    private DatabaseHelper() {
        super(AppObj.context, "TorrentRemote.db", null, DATABASE_VERSION);
        if (initError == null) {
            try {
                accountDao = getDao(Account.class);
                locationDao = getDao(Location.class);
            } catch (SQLException ex) {
                initError = ex;
                Logger.verbose("Failed to get database dao object", ex);
            }
        }
    }

    public static synchronized DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper();
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database,
                         ConnectionSource connectionSource) {
        createTables();
    }

    @Override
    public void onUpgrade(SQLiteDatabase database,
                          ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // The version read from the database file drives every branch below. Example: a file at
        // version 4 has its Location table dropped and rebuilt, gains the networkRules column,
        // then has its stored paths normalized; a file at 8 only has its paths normalized.
        int oldV = database.getVersion();
        // Below version 3 the Account table is dropped along with its data, and both tables are
        // created anew.
        if (oldV < 3) {
            try {
                TableUtils.dropTable(connectionSource, Account.class, true);
                createTables();
            } catch (SQLException ex) {
                initError = ex;
                Logger.info("Failed to update database", ex);
            }
        } else if (oldV <= 4) {
            try {
                // At version 3 the Location table is only created; at 4 the existing one is
                // dropped first and then rebuilt.
                if (oldV == 4) {
                    TableUtils.dropTable(connectionSource, Location.class, true);
                }
                TableUtils.createTable(connectionSource, Location.class);
            } catch (SQLException ex) {
                initError = ex;
                Logger.info("Failed to update database", ex);
            }
        }
        // The later steps are cumulative: each runs for every older version, but the column is not
        // added below 3, where the table was just created with it. A failure is recorded but does
        // not stop the steps after it.
        if (oldV >= 3 && oldV < 8) {
            try {
                getDao(Account.class).executeRaw("ALTER TABLE `Account` ADD COLUMN networkRules BLOB;");
            } catch (SQLException ex) {
                initError = ex;
                Logger.info("Failed to update database", ex);
            }
        }
        if (oldV < 9) {
            // Stored location paths are normalized the same way as paths reported by the server
            try {
                Dao<Location, Integer> locationDao = getDao(Location.class);
                TorrentUtils utils = TorrentUtils.getInstance();
                // Each stored row is rewritten in place, e.g. a path saved as "/downloads/"
                // becomes "/downloads"; the first failing update stops the loop for the remaining
                // rows.
                for (Location location : locationDao.queryForAll()) {
                    location.path = utils.normalizePath(location.path);
                    locationDao.update(location);
                }
            } catch (SQLException ex) {
                initError = ex;
                Logger.info("Failed to update database", ex);
            }
        }
    }

    /**
     * If creating Account fails, Location is not attempted; the error is only recorded and logged.
     */
    private void createTables() {
        try {
            TableUtils.createTable(connectionSource, Account.class);
            TableUtils.createTable(connectionSource, Location.class);
        } catch (SQLException ex) {
            initError = ex;
            Logger.verbose("Failed to create database tables", ex);
        }
    }

    /**
     * Like every accessor below, rethrows the same stored exception instance rather than retrying
     * the database.
     */
    public List<Account> getAccounts() throws SQLException {
        if (initError != null) {
            throw initError;
        }
        return accountDao.queryForAll();
    }

    public Account getAccount(int accountID) throws SQLException {
        if (initError != null) {
            throw initError;
        }
        // queryForId returns null when no account has that id.
        return accountDao.queryForId(accountID);
    }

    public void saveAccount(Account account) throws SQLException {
        if (initError != null) {
            throw initError;
        }
        // createOrUpdate inserts when no row has the object's id and updates the existing row
        // otherwise.
        accountDao.createOrUpdate(account);
    }

    public void deleteAccount(Account account) throws SQLException {
        if (initError != null) {
            throw initError;
        }
        accountDao.delete(account);
    }

    public void saveLocation(Location location) throws SQLException {
        if (initError != null) {
            throw initError;
        }
        locationDao.createOrUpdate(location);
    }

    public void deleteLocation(Location location) throws SQLException {
        if (initError != null) {
            throw initError;
        }
        locationDao.delete(location);
    }
}
