/*
 * Maps Log objects to rows of the LOG table for greenDAO's AbstractDao. createTable and dropTable
 * manage the schema; bindValues copies a Log into statement parameters 1 to 15 for writes, and the
 * two readEntity methods rebuild a Log from cursor columns offset to offset+14. The column order
 * in createTable, the bind indexes, the cursor offsets and the Properties ordinals are matched by
 * position alone, so adding or moving a field means changing all four in step.
 * updateKeyAfterInsert writes the new row id back into the inserted Log.
 */
package com.mimerel.blockchain.mobile.android.uefa.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * greenDAO access object mapping Log to LOG, keyed by the Long in _id.
 */
public class LogDao extends AbstractDao<Log, Long> {

    /**
     * Must equal the quoted name written out in createTable and dropTable; changing only one makes
     * the DAO and the schema refer to different tables.
     */
    public static final String TABLENAME = "LOG";

    public LogDao(DaoConfig config) {
        super(config);
    }

    /**
     * Same as the one-argument form, but also hands the owning DaoSession to AbstractDao.
     */
    public LogDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement does nothing when LOG already exists; with false
        // SQLite raises an error in that case.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id uses INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns increasing ids that are
        // not reused after deletes; TIME is TEXT, and DURATION and IS_PENDING are INTEGER.
        db.execSQL("CREATE TABLE " + constraint + "\"LOG\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"USER_ID\" TEXT," + // 1: userId
                "\"PHONE_NUMBER\" TEXT," + // 2: phoneNumber
                "\"TICKET_ID\" TEXT," + // 3: ticketId
                "\"BEACON_NAME\" TEXT," + // 4: beaconName
                "\"PLATFORM\" TEXT," + // 5: platform
                "\"OS_VERSION\" TEXT," + // 6: osVersion
                "\"PHONE_MODEL\" TEXT," + // 7: phoneModel
                "\"APP_VERSION\" TEXT," + // 8: appVersion
                "\"APP_NAME\" TEXT," + // 9: appName
                "\"TIME\" TEXT," + // 10: time
                "\"MESSAGE\" TEXT," + // 11: message
                "\"ACTIVATION_STATUS\" TEXT," + // 12: activationStatus
                "\"DURATION\" INTEGER," + // 13: duration
                "\"IS_PENDING\" INTEGER);"); // 14: isPending
    }

    public static void dropTable(Database db, boolean ifExists) {
        // ifExists true avoids an error when LOG is absent; false makes dropping a missing table
        // fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LOG\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Log entity) {
        // Bindings are cleared first because a statement can be reused across entities; without
        // it, a null field would keep the value bound for the previous Log, since null fields are
        // not bound at all.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so on insert SQLite picks the next row id for the
        // INTEGER PRIMARY KEY.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(2, userId);
        }

        // Text fields are bound only when non-null, so an unset value becomes NULL while an empty
        // string is stored as an empty string.
        String phoneNumber = entity.getPhoneNumber();
        if (phoneNumber != null) {
            stmt.bindString(3, phoneNumber);
        }

        String ticketId = entity.getTicketId();
        if (ticketId != null) {
            stmt.bindString(4, ticketId);
        }

        String beaconName = entity.getBeaconName();
        if (beaconName != null) {
            stmt.bindString(5, beaconName);
        }

        String platform = entity.getPlatform();
        if (platform != null) {
            stmt.bindString(6, platform);
        }

        String osVersion = entity.getOsVersion();
        if (osVersion != null) {
            stmt.bindString(7, osVersion);
        }

        String phoneModel = entity.getPhoneModel();
        if (phoneModel != null) {
            stmt.bindString(8, phoneModel);
        }

        String appVersion = entity.getAppVersion();
        if (appVersion != null) {
            stmt.bindString(9, appVersion);
        }

        String appName = entity.getAppName();
        if (appName != null) {
            stmt.bindString(10, appName);
        }

        String time = entity.getTime();
        if (time != null) {
            // time is bound as the string it holds, with no conversion, e.g. whatever text
            // getTime() returns is written to TIME unchanged.
            stmt.bindString(11, time);
        }

        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(12, message);
        }

        String activationStatus = entity.getActivationStatus();
        if (activationStatus != null) {
            stmt.bindString(13, activationStatus);
        }

        Long duration = entity.getDuration();
        if (duration != null) {
            // The Long is bound as is, with no narrowing, e.g. a duration of 1500 is stored as
            // 1500.
            stmt.bindLong(14, duration);
        }

        Boolean isPending = entity.getIsPending();
        if (isPending != null) {
            // true is bound as 1 and false as 0; a null isPending is skipped and stays NULL, so
            // the row keeps unset apart from false.
            stmt.bindLong(15, isPending ? 1L : 0L);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Log entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(2, userId);
        }

        String phoneNumber = entity.getPhoneNumber();
        if (phoneNumber != null) {
            stmt.bindString(3, phoneNumber);
        }

        String ticketId = entity.getTicketId();
        if (ticketId != null) {
            stmt.bindString(4, ticketId);
        }

        String beaconName = entity.getBeaconName();
        if (beaconName != null) {
            stmt.bindString(5, beaconName);
        }

        String platform = entity.getPlatform();
        if (platform != null) {
            stmt.bindString(6, platform);
        }

        String osVersion = entity.getOsVersion();
        if (osVersion != null) {
            stmt.bindString(7, osVersion);
        }

        String phoneModel = entity.getPhoneModel();
        if (phoneModel != null) {
            stmt.bindString(8, phoneModel);
        }

        String appVersion = entity.getAppVersion();
        if (appVersion != null) {
            stmt.bindString(9, appVersion);
        }

        String appName = entity.getAppName();
        if (appName != null) {
            stmt.bindString(10, appName);
        }

        String time = entity.getTime();
        if (time != null) {
            stmt.bindString(11, time);
        }

        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(12, message);
        }

        String activationStatus = entity.getActivationStatus();
        if (activationStatus != null) {
            stmt.bindString(13, activationStatus);
        }

        Long duration = entity.getDuration();
        if (duration != null) {
            stmt.bindLong(14, duration);
        }

        Boolean isPending = entity.getIsPending();
        if (isPending != null) {
            stmt.bindLong(15, isPending ? 1L : 0L);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor position of the _id column, e.g. with offset 3 the key comes from
        // column 3 and IS_PENDING from column 17; NULL gives null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Log readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first so NULL stays null instead of turning into 0 or
        // false; IS_PENDING is read as a short and any nonzero value is true, e.g. 1 gives true
        // and 0 gives false.
        Log entity = new Log(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // userId
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // phoneNumber
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // ticketId
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // beaconName
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // platform
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // osVersion
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // phoneModel
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // appVersion
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // appName
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // time
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // message
                cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // activationStatus
                cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13), // duration
                cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14) != 0 // isPending
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Log entity, int offset) {
        // Overwrites every field of the given Log in place, id included, with the same offsets as
        // the constructing readEntity, and sets null for each NULL column.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPhoneNumber(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTicketId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setBeaconName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPlatform(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setOsVersion(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPhoneModel(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setAppVersion(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setAppName(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setTime(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setMessage(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setActivationStatus(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setDuration(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
        entity.setIsPending(cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14) != 0);
    }

    @Override
    protected final Long updateKeyAfterInsert(Log entity, long rowId) {
        // rowId is the id SQLite assigned to the new row; storing it makes hasKey true for this
        // Log from then on.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Log entity) {
        // A null entity gives a null key here, whereas hasKey below calls getId() directly and so
        // needs a non-null Log.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Log entity) {
        // True once the Log has an id, from the constructor, setId or updateKeyAfterInsert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true tells AbstractDao that Log entities can be refreshed in place, which the
        // in-place readEntity supports.
        return true;
    }

    /**
     * Properties of entity Log.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal equals the cursor offset and column position used above; true marks Id as
         * the primary key, and the last argument is the column name used in queries.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserId = new Property(1, String.class, "userId", false, "USER_ID");
        public final static Property PhoneNumber = new Property(2, String.class, "phoneNumber", false, "PHONE_NUMBER");
        public final static Property TicketId = new Property(3, String.class, "ticketId", false, "TICKET_ID");
        public final static Property BeaconName = new Property(4, String.class, "beaconName", false, "BEACON_NAME");
        public final static Property Platform = new Property(5, String.class, "platform", false, "PLATFORM");
        public final static Property OsVersion = new Property(6, String.class, "osVersion", false, "OS_VERSION");
        public final static Property PhoneModel = new Property(7, String.class, "phoneModel", false, "PHONE_MODEL");
        public final static Property AppVersion = new Property(8, String.class, "appVersion", false, "APP_VERSION");
        public final static Property AppName = new Property(9, String.class, "appName", false, "APP_NAME");
        public final static Property Time = new Property(10, String.class, "time", false, "TIME");
        public final static Property Message = new Property(11, String.class, "message", false, "MESSAGE");
        public final static Property ActivationStatus = new Property(12, String.class, "activationStatus", false, "ACTIVATION_STATUS");
        public final static Property Duration = new Property(13, Long.class, "duration", false, "DURATION");
        public final static Property IsPending = new Property(14, Boolean.class, "isPending", false, "IS_PENDING");
    }

}
