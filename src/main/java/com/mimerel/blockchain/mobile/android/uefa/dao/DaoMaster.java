/*
 * Builds and manages the greenDAO schema of four tables. The static methods create or drop each of
 * the four tables in the same order. The constructor registers the four DAO classes, whose configs
 * newSession hands to every DaoSession. OpenHelper creates the tables on a fresh database, and
 * DevOpenHelper, on a version change, drops the four tables and builds them again.
 */
package com.mimerel.blockchain.mobile.android.uefa.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of the app's greenDAO schema: creates and drops the four tables and opens sessions.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to both the base master and the open helper; raising it makes DevOpenHelper drop and
     * recreate all four tables, losing their rows.
     */
    public static final int SCHEMA_VERSION = 1;

    /**
     * With ifNotExists true only missing tables are created, so calling it on a database that
     * already has them changes nothing.
     */
    public static void createAllTables(Database db, boolean ifNotExists) {
        TicketTransferHistoryDao.createTable(db, ifNotExists);
        RegisterInfoDao.createTable(db, ifNotExists);
        DecryptedTicketBarcodeDao.createTable(db, ifNotExists);
        LogDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(Database db, boolean ifExists) {
        TicketTransferHistoryDao.dropTable(db, ifExists);
        RegisterInfoDao.dropTable(db, ifExists);
        DecryptedTicketBarcodeDao.dropTable(db, ifExists);
        LogDao.dropTable(db, ifExists);
    }

    public DaoMaster(SQLiteDatabase db) {
        // Wraps the platform database in greenDAO's Database interface before registering the
        // DAOs.
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(TicketTransferHistoryDao.class);
        registerDaoClass(RegisterInfoDao.class);
        registerDaoClass(DecryptedTicketBarcodeDao.class);
        registerDaoClass(LogDao.class);
    }

    /**
     * Session identity scope: an entity loaded twice in one session comes back as the same object.
     */
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Creates the tables on first open.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // On a fresh database none of the tables exist yet, so plain create statements are
            // used.
            createAllTables(db, false);
        }
    }

    /**
     * Drops and recreates all tables on a schema upgrade.
     */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            // Every row in the four tables is lost on upgrade; oldVersion and newVersion are not
            // consulted.
            dropAllTables(db, true);
            onCreate(db);
        }
    }
}
