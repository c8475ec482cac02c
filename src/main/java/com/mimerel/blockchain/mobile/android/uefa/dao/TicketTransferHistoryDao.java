/*
 * Maps TicketTransferHistory objects to and from the TICKET_TRANSFER_HISTORY SQLite table for
 * greenDAO's AbstractDao, with a Long primary key. createTable and dropTable manage the schema.
 * bindValues writes the fields into a prepared statement at parameter indexes 1 to 15, and readKey
 * and readEntity read them back from a cursor at offset + 0 to 14. updateKeyAfterInsert copies the
 * new row id into the entity. The column order in createTable, the bind indexes, the cursor
 * offsets and the Property ordinals must all agree, so a change to one must be made in all of
 * them; Booleans are stored as 0/1 integers and the Date as milliseconds.
 */
package com.mimerel.blockchain.mobile.android.uefa.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class TicketTransferHistoryDao extends AbstractDao<TicketTransferHistory, Long> {

    /**
     * Used by TicketTransferHistoryCountDao to build raw SQL; it must match the quoted table name
     * in createTable and dropTable.
     */
    public static final String TABLENAME = "TICKET_TRANSFER_HISTORY";

    public TicketTransferHistoryDao(DaoConfig config) {
        super(config);
    }

    public TicketTransferHistoryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, calling this on a database that already has the table does
        // nothing; with false, SQLite rejects the statement because the table exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id is INTEGER PRIMARY KEY AUTOINCREMENT, so an insert that leaves it NULL gets a fresh
        // row id, which updateKeyAfterInsert then writes back.
        db.execSQL("CREATE TABLE " + constraint + "\"TICKET_TRANSFER_HISTORY\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"CONTACT_NAME\" TEXT," + // 1: contactName
                "\"PHONE_NUMBER\" TEXT," + // 2: phoneNumber
                "\"TICKET_ID\" TEXT," + // 3: ticketId
                "\"TICKET_DATE\" TEXT," + // 4: ticketDate
                "\"TICKET_CATEGORY\" TEXT," + // 5: ticketCategory
                "\"TICKET_NUMBER\" TEXT," + // 6: ticketNumber
                "\"TICKET_INFO\" TEXT," + // 7: ticketInfo
                "\"IS_PENDING\" INTEGER," + // 8: isPending
                "\"IS_NOTIFICATION\" INTEGER," + // 9: isNotification
                "\"IS_REGISTER\" INTEGER," + // 10: isRegister
                "\"IS_FIXED_PHONE\" INTEGER," + // 11: isFixedPhone
                "\"DATE_CREATED\" INTEGER," + // 12: dateCreated
                "\"CONTACT_ID\" TEXT," + // 13: contactId
                "\"USER_ID\" TEXT);"); // 14: userId
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table fails. Either way every stored row is
        // lost.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TICKET_TRANSFER_HISTORY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TicketTransferHistory entity) {
        // The statement is reused for each entity and null fields are skipped rather than bound.
        // Clearing first makes those fields NULL; without it they would keep the previous entity's
        // values.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, which makes SQLite assign the next id instead of
        // writing a given one.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String contactName = entity.getContactName();
        if (contactName != null) {
            stmt.bindString(2, contactName);
        }

        String phoneNumber = entity.getPhoneNumber();
        if (phoneNumber != null) {
            stmt.bindString(3, phoneNumber);
        }

        String ticketId = entity.getTicketId();
        if (ticketId != null) {
            stmt.bindString(4, ticketId);
        }

        String ticketDate = entity.getTicketDate();
        if (ticketDate != null) {
            stmt.bindString(5, ticketDate);
        }

        String ticketCategory = entity.getTicketCategory();
        if (ticketCategory != null) {
            stmt.bindString(6, ticketCategory);
        }

        String ticketNumber = entity.getTicketNumber();
        if (ticketNumber != null) {
            stmt.bindString(7, ticketNumber);
        }

        String ticketInfo = entity.getTicketInfo();
        if (ticketInfo != null) {
            stmt.bindString(8, ticketInfo);
        }

        Boolean isPending = entity.getIsPending();
        if (isPending != null) {
            // Maps true to 1 and false to 0; a null flag stays NULL, so all three states are kept.
            stmt.bindLong(9, isPending ? 1L : 0L);
        }

        Boolean isNotification = entity.getIsNotification();
        if (isNotification != null) {
            stmt.bindLong(10, isNotification ? 1L : 0L);
        }

        Boolean isRegister = entity.getIsRegister();
        if (isRegister != null) {
            stmt.bindLong(11, isRegister ? 1L : 0L);
        }

        Boolean isFixedPhone = entity.getIsFixedPhone();
        if (isFixedPhone != null) {
            stmt.bindLong(12, isFixedPhone ? 1L : 0L);
        }

        java.util.Date dateCreated = entity.getDateCreated();
        if (dateCreated != null) {
            // Stores milliseconds since the epoch; for example, new Date(0) is stored as 0 and
            // readEntity rebuilds it with new Date(0).
            stmt.bindLong(13, dateCreated.getTime());
        }

        String contactId = entity.getContactId();
        if (contactId != null) {
            stmt.bindString(14, contactId);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(15, userId);
        }
    }

    /**
     * Overload for Android's own SQLiteStatement. It must bind the same fields at the same indexes
     * as the DatabaseStatement version above.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, TicketTransferHistory entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String contactName = entity.getContactName();
        if (contactName != null) {
            stmt.bindString(2, contactName);
        }

        String phoneNumber = entity.getPhoneNumber();
        if (phoneNumber != null) {
            stmt.bindString(3, phoneNumber);
        }

        String ticketId = entity.getTicketId();
        if (ticketId != null) {
            stmt.bindString(4, ticketId);
        }

        String ticketDate = entity.getTicketDate();
        if (ticketDate != null) {
            stmt.bindString(5, ticketDate);
        }

        String ticketCategory = entity.getTicketCategory();
        if (ticketCategory != null) {
            stmt.bindString(6, ticketCategory);
        }

        String ticketNumber = entity.getTicketNumber();
        if (ticketNumber != null) {
            stmt.bindString(7, ticketNumber);
        }

        String ticketInfo = entity.getTicketInfo();
        if (ticketInfo != null) {
            stmt.bindString(8, ticketInfo);
        }

        Boolean isPending = entity.getIsPending();
        if (isPending != null) {
            stmt.bindLong(9, isPending ? 1L : 0L);
        }

        Boolean isNotification = entity.getIsNotification();
        if (isNotification != null) {
            stmt.bindLong(10, isNotification ? 1L : 0L);
        }

        Boolean isRegister = entity.getIsRegister();
        if (isRegister != null) {
            stmt.bindLong(11, isRegister ? 1L : 0L);
        }

        Boolean isFixedPhone = entity.getIsFixedPhone();
        if (isFixedPhone != null) {
            stmt.bindLong(12, isFixedPhone ? 1L : 0L);
        }

        java.util.Date dateCreated = entity.getDateCreated();
        if (dateCreated != null) {
            stmt.bindLong(13, dateCreated.getTime());
        }

        String contactId = entity.getContactId();
        if (contactId != null) {
            stmt.bindString(14, contactId);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(15, userId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns begin, so offset + 0 is _id; a
        // NULL key is returned as null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public TicketTransferHistory readEntity(Cursor cursor, int offset) {
        // Column n of the table is read at offset + n. Each isNull check keeps SQL NULL as a Java
        // null instead of a default value such as 0.
        TicketTransferHistory entity = new TicketTransferHistory(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // contactName
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // phoneNumber
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // ticketId
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // ticketDate
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // ticketCategory
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // ticketNumber
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // ticketInfo
                cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // isPending
                cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // isNotification
                cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // isRegister
                cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // isFixedPhone
                cursor.isNull(offset + 12) ? null : new java.util.Date(cursor.getLong(offset + 12)), // dateCreated
                cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // contactId
                cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14) // userId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, TicketTransferHistory entity, int offset) {
        // Overwrites every field of the given entity from the cursor, including setting fields to
        // null where the column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setContactName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPhoneNumber(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTicketId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTicketDate(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTicketCategory(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setTicketNumber(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setTicketInfo(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setIsPending(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setIsNotification(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setIsRegister(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setIsFixedPhone(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setDateCreated(cursor.isNull(offset + 12) ? null : new java.util.Date(cursor.getLong(offset + 12)));
        entity.setContactId(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setUserId(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
    }

    @Override
    protected final Long updateKeyAfterInsert(TicketTransferHistory entity, long rowId) {
        // Copies the SQLite row id into the entity so later updates and deletes through this DAO
        // address the same row, and returns it as the key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(TicketTransferHistory entity) {
        // A null entity yields a null key instead of an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(TicketTransferHistory entity) {
        // Checks only the id, and unlike getKey it needs a non-null entity.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true marks this entity type as updatable.
        return true;
    }

    /**
     * Properties of entity TicketTransferHistory.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The arguments are ordinal, Java type, field name, primary-key flag and column name. The
         * ordinal equals the cursor offset used in readEntity, and Id maps to the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ContactName = new Property(1, String.class, "contactName", false, "CONTACT_NAME");
        public final static Property PhoneNumber = new Property(2, String.class, "phoneNumber", false, "PHONE_NUMBER");
        public final static Property TicketId = new Property(3, String.class, "ticketId", false, "TICKET_ID");
        public final static Property TicketDate = new Property(4, String.class, "ticketDate", false, "TICKET_DATE");
        public final static Property TicketCategory = new Property(5, String.class, "ticketCategory", false, "TICKET_CATEGORY");
        public final static Property TicketNumber = new Property(6, String.class, "ticketNumber", false, "TICKET_NUMBER");
        public final static Property TicketInfo = new Property(7, String.class, "ticketInfo", false, "TICKET_INFO");
        /**
         * Declared as Boolean although the column is INTEGER; the 0/1 conversion happens in
         * bindValues and readEntity.
         */
        public final static Property IsPending = new Property(8, Boolean.class, "isPending", false, "IS_PENDING");
        public final static Property IsNotification = new Property(9, Boolean.class, "isNotification", false, "IS_NOTIFICATION");
        public final static Property IsRegister = new Property(10, Boolean.class, "isRegister", false, "IS_REGISTER");
        public final static Property IsFixedPhone = new Property(11, Boolean.class, "isFixedPhone", false, "IS_FIXED_PHONE");
        /**
         * Declared as Date although the column holds INTEGER milliseconds.
         */
        public final static Property DateCreated = new Property(12, java.util.Date.class, "dateCreated", false, "DATE_CREATED");
        /**
         * Its columnName is what TicketTransferHistoryCountDao selects as the first column of its
         * contact grouping.
         */
        public final static Property ContactId = new Property(13, String.class, "contactId", false, "CONTACT_ID");
        public final static Property UserId = new Property(14, String.class, "userId", false, "USER_ID");
    }

}
