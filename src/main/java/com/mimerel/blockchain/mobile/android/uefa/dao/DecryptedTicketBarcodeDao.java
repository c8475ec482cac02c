/*
 * Maps DecryptedTicketBarcode objects to rows of the DECRYPTED_TICKET_BARCODE table for greenDAO's
 * AbstractDao. createTable and dropTable manage the schema; bindValues copies an entity into
 * statement parameters 1 to 11 for writes, and the two readEntity methods rebuild an entity from
 * cursor columns offset to offset+10. The column order in createTable, the bind indexes, the
 * cursor offsets and the Properties ordinals are matched by position, not by name, so all four
 * must change together. After an insert, updateKeyAfterInsert puts the new row id back into the
 * entity.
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
 * greenDAO access object mapping DecryptedTicketBarcode to DECRYPTED_TICKET_BARCODE, keyed by the Long in _id.
 */
public class DecryptedTicketBarcodeDao extends AbstractDao<DecryptedTicketBarcode, Long> {

    /**
     * Must equal the quoted name written out in createTable and dropTable; changing only one of
     * them makes the DAO and the schema name different tables.
     */
    public static final String TABLENAME = "DECRYPTED_TICKET_BARCODE";

    public DecryptedTicketBarcodeDao(DaoConfig config) {
        super(config);
    }

    /**
     * Same as the one-argument form, but also hands the owning DaoSession to AbstractDao.
     */
    public DecryptedTicketBarcodeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement does nothing when the table is already there; with
        // false SQLite raises an error if it exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // INTEGER PRIMARY KEY AUTOINCREMENT lets SQLite assign increasing ids that are not reused
        // after deletes; the three flags and the date use INTEGER columns, holding 1 or 0 and
        // epoch milliseconds.
        db.execSQL("CREATE TABLE " + constraint + "\"DECRYPTED_TICKET_BARCODE\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TICKET_ID\" TEXT," + // 1: ticketId
                "\"DECRYPTED_BARCODE\" TEXT," + // 2: decryptedBarcode
                "\"EVENT_ID\" INTEGER," + // 3: eventId
                "\"CHANNEL\" TEXT," + // 4: channel
                "\"GATE_NUMBER\" TEXT," + // 5: gateNumber
                "\"IS_ACTIVATED_SUCCESS\" INTEGER," + // 6: isActivatedSuccess
                "\"IS_ALREADY_ACTIVE\" INTEGER," + // 7: isAlreadyActive
                "\"IS_ACTIVATED_FAIL\" INTEGER," + // 8: isActivatedFail
                "\"USER_ID\" TEXT," + // 9: userId
                "\"DATE_OPEN\" INTEGER);"); // 10: dateOpen
    }

    public static void dropTable(Database db, boolean ifExists) {
        // ifExists true avoids an error when the table is absent; false makes dropping a missing
        // table fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DECRYPTED_TICKET_BARCODE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DecryptedTicketBarcode entity) {
        // Bindings are cleared first because a statement can be reused for several entities;
        // without this, a null field would keep the previous entity's value instead of becoming
        // NULL, since null fields are simply not bound.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so on insert SQLite picks the next row id for the
        // INTEGER PRIMARY KEY.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String ticketId = entity.getTicketId();
        if (ticketId != null) {
            stmt.bindString(2, ticketId);
        }

        String decryptedBarcode = entity.getDecryptedBarcode();
        if (decryptedBarcode != null) {
            stmt.bindString(3, decryptedBarcode);
        }

        Integer eventId = entity.getEventId();
        if (eventId != null) {
            // The Integer is widened to long for bindLong, e.g. eventId 42 is bound as 42L.
            stmt.bindLong(4, eventId);
        }

        String channel = entity.getChannel();
        if (channel != null) {
            stmt.bindString(5, channel);
        }

        String gateNumber = entity.getGateNumber();
        if (gateNumber != null) {
            stmt.bindString(6, gateNumber);
        }

        Boolean isActivatedSuccess = entity.getIsActivatedSuccess();
        if (isActivatedSuccess != null) {
            // true is bound as 1 and false as 0; a null flag is skipped and stays NULL, so the row
            // can tell unset from false.
            stmt.bindLong(7, isActivatedSuccess ? 1L : 0L);
        }

        Boolean isAlreadyActive = entity.getIsAlreadyActive();
        if (isAlreadyActive != null) {
            stmt.bindLong(8, isAlreadyActive ? 1L : 0L);
        }

        Boolean isActivatedFail = entity.getIsActivatedFail();
        if (isActivatedFail != null) {
            stmt.bindLong(9, isActivatedFail ? 1L : 0L);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(10, userId);
        }

        java.util.Date dateOpen = entity.getDateOpen();
        if (dateOpen != null) {
            // The date is bound as milliseconds since the epoch, e.g. new Date(1000) becomes 1000.
            stmt.bindLong(11, dateOpen.getTime());
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DecryptedTicketBarcode entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String ticketId = entity.getTicketId();
        if (ticketId != null) {
            stmt.bindString(2, ticketId);
        }

        String decryptedBarcode = entity.getDecryptedBarcode();
        if (decryptedBarcode != null) {
            stmt.bindString(3, decryptedBarcode);
        }

        Integer eventId = entity.getEventId();
        if (eventId != null) {
            stmt.bindLong(4, eventId);
        }

        String channel = entity.getChannel();
        if (channel != null) {
            stmt.bindString(5, channel);
        }

        String gateNumber = entity.getGateNumber();
        if (gateNumber != null) {
            stmt.bindString(6, gateNumber);
        }

        Boolean isActivatedSuccess = entity.getIsActivatedSuccess();
        if (isActivatedSuccess != null) {
            stmt.bindLong(7, isActivatedSuccess ? 1L : 0L);
        }

        Boolean isAlreadyActive = entity.getIsAlreadyActive();
        if (isAlreadyActive != null) {
            stmt.bindLong(8, isAlreadyActive ? 1L : 0L);
        }

        Boolean isActivatedFail = entity.getIsActivatedFail();
        if (isActivatedFail != null) {
            stmt.bindLong(9, isActivatedFail ? 1L : 0L);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(10, userId);
        }

        java.util.Date dateOpen = entity.getDateOpen();
        if (dateOpen != null) {
            stmt.bindLong(11, dateOpen.getTime());
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor position of the _id column, e.g. with offset 2 the key comes from
        // column 2; a NULL there yields null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DecryptedTicketBarcode readEntity(Cursor cursor, int offset) {
        // Each column is tested with isNull first so NULL stays null instead of becoming 0 or
        // false; flags are read as shorts and any nonzero value is true, e.g. 1 gives true and 0
        // gives false, while DATE_OPEN becomes a new Date from its milliseconds.
        DecryptedTicketBarcode entity = new DecryptedTicketBarcode(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // ticketId
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // decryptedBarcode
                cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // eventId
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // channel
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // gateNumber
                cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // isActivatedSuccess
                cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // isAlreadyActive
                cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // isActivatedFail
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // userId
                cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)) // dateOpen
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DecryptedTicketBarcode entity, int offset) {
        // Overwrites every field of the given entity in place, id included, using the same offsets
        // as the constructing readEntity, and sets null wherever a column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTicketId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDecryptedBarcode(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setEventId(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setChannel(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setGateNumber(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setIsActivatedSuccess(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setIsAlreadyActive(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setIsActivatedFail(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setUserId(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setDateOpen(cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)));
    }

    @Override
    protected final Long updateKeyAfterInsert(DecryptedTicketBarcode entity, long rowId) {
        // rowId is the id SQLite assigned to the inserted row; storing it makes hasKey true for
        // this entity afterwards.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DecryptedTicketBarcode entity) {
        // A null entity gives a null key here, whereas hasKey below calls getId() directly and so
        // needs a non-null entity.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DecryptedTicketBarcode entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true tells AbstractDao that entities of this type can be refreshed in place,
        // which the in-place readEntity supports.
        return true;
    }

    /**
     * Properties of entity DecryptedTicketBarcode.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal equals the cursor offset and column position used above; true marks Id as
         * the primary key, and the last argument is the column name used when building queries.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TicketId = new Property(1, String.class, "ticketId", false, "TICKET_ID");
        public final static Property DecryptedBarcode = new Property(2, String.class, "decryptedBarcode", false, "DECRYPTED_BARCODE");
        public final static Property EventId = new Property(3, Integer.class, "eventId", false, "EVENT_ID");
        public final static Property Channel = new Property(4, String.class, "channel", false, "CHANNEL");
        public final static Property GateNumber = new Property(5, String.class, "gateNumber", false, "GATE_NUMBER");
        public final static Property IsActivatedSuccess = new Property(6, Boolean.class, "isActivatedSuccess", false, "IS_ACTIVATED_SUCCESS");
        public final static Property IsAlreadyActive = new Property(7, Boolean.class, "isAlreadyActive", false, "IS_ALREADY_ACTIVE");
        public final static Property IsActivatedFail = new Property(8, Boolean.class, "isActivatedFail", false, "IS_ACTIVATED_FAIL");
        public final static Property UserId = new Property(9, String.class, "userId", false, "USER_ID");
        public final static Property DateOpen = new Property(10, java.util.Date.class, "dateOpen", false, "DATE_OPEN");
    }

}
