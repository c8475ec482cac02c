/*
 * Maps RegisterInfo objects to rows of the REGISTER_INFO SQLite table through greenDAO's
 * AbstractDao, which calls the hooks defined here. The bind methods write an entity's fields into
 * insert or update statements. The read methods turn a cursor row into a new entity or refresh an
 * existing one, and updateKeyAfterInsert copies the generated row id back. Three numberings must
 * stay aligned: column order in createTable, the 1-based bind indices (column n is bound at n+1),
 * and the 0-based cursor offsets and Properties ordinals. Changing a column means editing all of
 * them, and both bind overloads, in step.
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
 * greenDAO access object mapping RegisterInfo to REGISTER_INFO, keyed by the Long in _id.
 */
public class RegisterInfoDao extends AbstractDao<RegisterInfo, Long> {

    /**
     * Holds the same name that is quoted in the SQL below; the SQL does not use this constant, so
     * a rename has to touch both places.
     */
    public static final String TABLENAME = "REGISTER_INFO";

    public RegisterInfoDao(DaoConfig config) {
        super(config);
    }

    public RegisterInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * With ifNotExists set, an existing table is left untouched instead of making execSQL fail.
     * The column order written here is the one the cursor offsets and Properties ordinals follow.
     * _id is INTEGER PRIMARY KEY AUTOINCREMENT, so an insert that leaves it NULL gets a fresh row
     * id.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"REGISTER_INFO\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"FIRST_NAME\" TEXT," + // 1: firstName
                "\"LAST_NAME\" TEXT," + // 2: lastName
                "\"EMAIL\" TEXT," + // 3: email
                "\"DATE_OF_BIRTH\" TEXT," + // 4: dateOfBirth
                "\"NATIONALITY\" TEXT," + // 5: nationality
                "\"ID_CARD\" TEXT," + // 6: idCard
                "\"PHONE_NUMBER\" TEXT," + // 7: phoneNumber
                "\"PINCODE\" TEXT," + // 8: pincode
                "\"PASSWORD\" TEXT);"); // 9: password
    }

    /**
     * ifExists avoids an error when the table is absent; either way every stored row is lost.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"REGISTER_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, RegisterInfo entity) {
        // Statements are reused across entities, so clearing first turns every skipped null field
        // into SQL NULL. Without it, a null field would keep the value bound for the previous
        // entity.
        stmt.clearBindings();

        // A null id is left unbound, so an insert lets SQLite assign the next AUTOINCREMENT value.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String firstName = entity.getFirstName();
        if (firstName != null) {
            stmt.bindString(2, firstName);
        }

        String lastName = entity.getLastName();
        if (lastName != null) {
            stmt.bindString(3, lastName);
        }

        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(4, email);
        }

        String dateOfBirth = entity.getDateOfBirth();
        if (dateOfBirth != null) {
            stmt.bindString(5, dateOfBirth);
        }

        String nationality = entity.getNationality();
        if (nationality != null) {
            stmt.bindString(6, nationality);
        }

        String idCard = entity.getIdCard();
        if (idCard != null) {
            stmt.bindString(7, idCard);
        }

        String phoneNumber = entity.getPhoneNumber();
        if (phoneNumber != null) {
            stmt.bindString(8, phoneNumber);
        }

        String pincode = entity.getPincode();
        if (pincode != null) {
            stmt.bindString(9, pincode);
        }

        String password = entity.getPassword();
        if (password != null) {
            stmt.bindString(10, password);
        }
    }

    /**
     * Does the same binding as the DatabaseStatement overload, but for the raw Android statement;
     * the two must bind identical indices.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, RegisterInfo entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String firstName = entity.getFirstName();
        if (firstName != null) {
            stmt.bindString(2, firstName);
        }

        String lastName = entity.getLastName();
        if (lastName != null) {
            stmt.bindString(3, lastName);
        }

        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(4, email);
        }

        String dateOfBirth = entity.getDateOfBirth();
        if (dateOfBirth != null) {
            stmt.bindString(5, dateOfBirth);
        }

        String nationality = entity.getNationality();
        if (nationality != null) {
            stmt.bindString(6, nationality);
        }

        String idCard = entity.getIdCard();
        if (idCard != null) {
            stmt.bindString(7, idCard);
        }

        String phoneNumber = entity.getPhoneNumber();
        if (phoneNumber != null) {
            stmt.bindString(8, phoneNumber);
        }

        String pincode = entity.getPincode();
        if (pincode != null) {
            stmt.bindString(9, pincode);
        }

        String password = entity.getPassword();
        if (password != null) {
            stmt.bindString(10, password);
        }
    }

    /**
     * offset is where this entity's columns begin in the cursor row, so column k sits at offset +
     * k; a NULL _id comes back as null rather than a number.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public RegisterInfo readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow column order. The isNull checks turn a NULL column into
        // null rather than whatever getLong or getString would return for it.
        RegisterInfo entity = new RegisterInfo(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // firstName
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // lastName
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // email
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // dateOfBirth
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // nationality
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // idCard
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // phoneNumber
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // pincode
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9) // password
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, RegisterInfo entity, int offset) {
        // Overwrites every field of the existing entity from the row, null ones included, so no
        // stale value survives a reload.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFirstName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLastName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setEmail(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDateOfBirth(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setNationality(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setIdCard(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPhoneNumber(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setPincode(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setPassword(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
    }

    @Override
    protected final Long updateKeyAfterInsert(RegisterInfo entity, long rowId) {
        // After an insert, the new row id (for example 7) is stored in the entity and returned as
        // its key, so later updates and deletes address that row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(RegisterInfo entity) {
        // A null entity yields a null key instead of failing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(RegisterInfo entity) {
        // An entity has a key only when its id is set; an unsaved entity with a null id reports
        // false.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO write changed entities back with update statements.
        return true;
    }

    /**
     * Properties of entity RegisterInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Arguments are ordinal, Java type, field name, primary-key flag and column name. Each
         * ordinal equals the column's position in createTable and its cursor offset, and only Id
         * is flagged as the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property FirstName = new Property(1, String.class, "firstName", false, "FIRST_NAME");
        public final static Property LastName = new Property(2, String.class, "lastName", false, "LAST_NAME");
        public final static Property Email = new Property(3, String.class, "email", false, "EMAIL");
        public final static Property DateOfBirth = new Property(4, String.class, "dateOfBirth", false, "DATE_OF_BIRTH");
        public final static Property Nationality = new Property(5, String.class, "nationality", false, "NATIONALITY");
        public final static Property IdCard = new Property(6, String.class, "idCard", false, "ID_CARD");
        public final static Property PhoneNumber = new Property(7, String.class, "phoneNumber", false, "PHONE_NUMBER");
        public final static Property Pincode = new Property(8, String.class, "pincode", false, "PINCODE");
        public final static Property Password = new Property(9, String.class, "password", false, "PASSWORD");
    }

}
