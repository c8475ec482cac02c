package com.mimerel.blockchain.mobile.android.uefa.dao;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Aggregate queries over TICKET_TRANSFER_HISTORY that return TicketTransferHistoryCount rows
 * rather than entities. Each method closes both its cursor and the session database before
 * returning.
 */
public class TicketTransferHistoryCountDao {


    /**
     * Group by contact name and phone number.
     *
     * @param session
     * @param whereClause The {@code WHERE} clause
     * @param values      You may include ?s in the {@code WHERE} clause, which
     *                    will be replaced by the values from {@code values}. The
     *                    values will be bound as Strings.
     * @param limit       int limit number, 0 for no limit
     * @return A {@link List} of {@link TicketTransferHistoryCount} objects corresponding to the
     * {@code WHERE} clause given. Never {@code null}.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public List<TicketTransferHistoryCount> groupByContact(DaoSession session,
                                                           String whereClause, String[] values,
                                                           int limit) {
        final String tableName = TicketTransferHistoryDao.TABLENAME;

        final String CONTACT_ID = TicketTransferHistoryDao.Properties.ContactId.columnName;
        final String CONTACT_NAME = TicketTransferHistoryDao.Properties.ContactName.columnName;
        final String PHONE_NUMBER = TicketTransferHistoryDao.Properties.PhoneNumber.columnName;

        // whereClause is spliced in as written, so it must be a complete SQL condition. Only its ?
        // placeholders are bound, from values, and their count must match values.length.
        // CONTACT_ID is not in GROUP BY, so SQLite takes it from one row of each name and phone
        // group.
        String sql = "SELECT " + CONTACT_ID + ", " + CONTACT_NAME + ", " + PHONE_NUMBER + ", COUNT(*) FROM " + tableName
                + " WHERE " + whereClause + " GROUP BY " + CONTACT_NAME + ", " + PHONE_NUMBER
                + " ORDER BY " + CONTACT_NAME + " ASC";

        // A limit of 0 adds no LIMIT clause. Any other value is appended as is; SQLite treats a
        // negative LIMIT as unbounded.
        if (limit != 0) {
            sql += " LIMIT " + String.valueOf(limit);
        }

        Cursor cursor = session.getDatabase().rawQuery(sql, values);
        List<TicketTransferHistoryCount> ticketTransferHistoryList = new ArrayList<>();
        TicketTransferHistoryCount ticketTransferHistoryCount;
        try {
            // On an empty result moveToFirst is false and the empty list is returned.
            if (cursor.moveToFirst()) {
                do {

                    ticketTransferHistoryCount = new TicketTransferHistoryCount();
                    ticketTransferHistoryCount.setContactId(cursor.getString(0));
                    ticketTransferHistoryCount.setContactName(cursor.getString(1));
                    ticketTransferHistoryCount.setPhoneNumber(cursor.getString(2));
                    // COUNT(*) is read as text and parsed. For a group row it is always a positive
                    // integer.
                    ticketTransferHistoryCount.setTotalCount(Long.parseLong(cursor.getString(3)));
                    ticketTransferHistoryList.add(ticketTransferHistoryCount);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Runs on success and on failure. The cursor is closed before the database it reads
            // from.
            session.getDatabase().close();
        }
        return ticketTransferHistoryList;
    }

    /**
     * Counts rows per caller-chosen grouping. groupByClause is spliced in verbatim and should
     * cover TICKET_DATE and TICKET_CATEGORY for their values to be per group. Only ticketDate,
     * ticketCategory and totalCount are set on each result.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public List<TicketTransferHistoryCount> groupByDate(DaoSession session, String groupByClause,
                                                        String whereClause, String[] values) {
        final String tableName = TicketTransferHistoryDao.TABLENAME;

        final String TICKET_DATE = TicketTransferHistoryDao.Properties.TicketDate.columnName;
        final String TICKET_CATEGORY = TicketTransferHistoryDao.Properties.TicketCategory.columnName;

        String sql = "SELECT " + TICKET_DATE + ", " + TICKET_CATEGORY + ", COUNT(*) FROM " + tableName
                + " WHERE " + whereClause + " GROUP BY " + groupByClause;

        Cursor cursor = session.getDatabase().rawQuery(sql, values);
        List<TicketTransferHistoryCount> ticketTransferHistoryList = new ArrayList<>();
        TicketTransferHistoryCount ticketTransferHistoryCount;
        try {
            if (cursor.moveToFirst()) {
                do {

                    ticketTransferHistoryCount = new TicketTransferHistoryCount();
                    ticketTransferHistoryCount.setTicketDate(cursor.getString(0));
                    // A NULL category group is reported as "" so callers get a non-null string.
                    ticketTransferHistoryCount.setTicketCategory((cursor.getString(1) == null) ? "" : cursor.getString(1));
                    ticketTransferHistoryCount.setTotalCount(Long.parseLong(cursor.getString(2)));
                    ticketTransferHistoryList.add(ticketTransferHistoryCount);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            session.getDatabase().close();
        }
        return ticketTransferHistoryList;
    }

    /**
     * Group by contact name and phone number.
     *
     * @param session
     * @param whereClause The {@code WHERE} clause
     * @param values      You may include ?s in the {@code WHERE} clause, which
     *                    will be replaced by the values from {@code values}. The
     *                    values will be bound as Strings.
     * @param orderBy     {@code ORDER BY} clause
     * @param limit       SQLite string format
     * @return A {@link List} of {@link TicketTransferHistoryCount} objects corresponding to the
     * {@code WHERE} clause given. Never {@code null}.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public List<TicketTransferHistoryCount> groupByContact(DaoSession session,
                                                           String whereClause, String[] values,
                                                           String orderBy, String limit) {
        final String tableName = TicketTransferHistoryDao.TABLENAME;

        final String CONTACT_ID = TicketTransferHistoryDao.Properties.ContactId.columnName;
        final String CONTACT_NAME = TicketTransferHistoryDao.Properties.ContactName.columnName;
        final String PHONE_NUMBER = TicketTransferHistoryDao.Properties.PhoneNumber.columnName;
        final String DATE_CREATED = TicketTransferHistoryDao.Properties.DateCreated.columnName;

        // DATE_CREATED is column 1 of the result but is not copied into the count, which is why
        // the reads below skip index 1. orderBy and limit are spliced verbatim, and limit must not
        // be empty, for example "10" or the offset form "20, 10".
        String sql = "SELECT " + CONTACT_ID + ", " + DATE_CREATED + ", " + CONTACT_NAME + ", " + PHONE_NUMBER
                + ", COUNT(*) FROM  " + tableName
                + " WHERE " + whereClause + " GROUP BY " + CONTACT_NAME + ", " + PHONE_NUMBER
                + " ORDER BY " + orderBy
                + " LIMIT " + limit;

        Cursor cursor = session.getDatabase().rawQuery(sql, values);
        List<TicketTransferHistoryCount> ticketTransferHistoryList = new ArrayList<>();
        TicketTransferHistoryCount ticketTransferHistoryCount;
        try {
            if (cursor.moveToFirst()) {
                do {

                    ticketTransferHistoryCount = new TicketTransferHistoryCount();
                    ticketTransferHistoryCount.setContactId(cursor.getString(0));
                    ticketTransferHistoryCount.setContactName(cursor.getString(2));
                    ticketTransferHistoryCount.setPhoneNumber(cursor.getString(3));
                    // COUNT(*) is column 4 here, not 3, because of the extra DATE_CREATED column.
                    ticketTransferHistoryCount.setTotalCount(Long.parseLong(cursor.getString(4)));
                    ticketTransferHistoryList.add(ticketTransferHistoryCount);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            session.getDatabase().close();
        }
        return ticketTransferHistoryList;
    }
}
