/*
 * Inserts four transfer rows through the application's DAO, then queries
 * TicketTransferHistoryCountDao on fresh sessions from createDaoSession, which see those rows. It
 * checks grouping by contact, with counts, ordering and a row limit, and grouping by date and
 * category.
 */
package com.mimerel.blockchain.mobile.android.uefa.dao;

import static org.junit.Assert.assertEquals;

import com.mimerel.blockchain.mobile.android.uefa.UefaBlockchainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

/**
 * The DAO layer on "blockchain-db", through the Application's DAO getters (its own session) and the
 * extra sessions the screens open with createDaoSession for the count queries.
 */
@RunWith(RobolectricTestRunner.class)
public class DaoLayerTest {

    private final UefaBlockchainApplication app = (UefaBlockchainApplication) RuntimeEnvironment.getApplication();

    private DaoSession openSession() {
        return UefaBlockchainApplication.createDaoSession(app);
    }

    @Test
    public void countDaoGroupsTransfersByContactAndByDate() {
        TicketTransferHistoryDao history = app.getTicketTransferHistoryDao();
        history.insert(transfer("Bob", "+41790000001", "16.05.2018", "A", new Date(1000)));
        history.insert(transfer("Bob", "+41790000001", "16.05.2018", "B", new Date(2000)));
        history.insert(transfer("Ann", "+41790000002", "16.05.2018", "A", new Date(3000)));
        // The fourth row has a null category and a different date, so it forms a group of its own.
        // The assertion at the end shows its category comes back as an empty string.
        history.insert(transfer("Ann", "+41790000002", "17.05.2018", null, new Date(4000)));

        TicketTransferHistoryCountDao counts = new TicketTransferHistoryCountDao();
        String where = TicketTransferHistoryDao.Properties.UserId.columnName + " = ?";
        // All four rows belong to "u1" and collapse into two contact groups of two rows each. The
        // test expects the contact whose name sorts first at index 0.
        List<TicketTransferHistoryCount> byContact = counts.groupByContact(openSession(), where, new String[]{"u1"}, 0);
        assertEquals(2, byContact.size());
        assertEquals("Ann", byContact.get(0).getContactName());
        assertEquals(2, byContact.get(0).getTotalCount());
        assertEquals("+41790000001", byContact.get(1).getPhoneNumber());

        // Ordering by contact name descending with a limit of "1" keeps only the last-named
        // contact. Its count is still 2, so the limit applies after grouping.
        List<TicketTransferHistoryCount> latest = counts.groupByContact(openSession(), where, new String[]{"u1"},
                TicketTransferHistoryDao.Properties.ContactName.columnName + " DESC", "1");
        assertEquals(1, latest.size());
        assertEquals("Bob", latest.get(0).getContactName());
        assertEquals(2, latest.get(0).getTotalCount());

        String date = TicketTransferHistoryDao.Properties.TicketDate.columnName;
        String category = TicketTransferHistoryDao.Properties.TicketCategory.columnName;
        // The group-by text carries its own ORDER BY clause after the columns, so the method
        // places it into the query as given. The LIKE filter "+4179%" matches all four phones.
        // That gives three groups: 16.05 with A (2 rows), 16.05 with B (1 row), and 17.05 with no
        // category (1 row).
        List<TicketTransferHistoryCount> byDate = counts.groupByDate(openSession(), date + ", " + category + " ORDER BY " + date + ", " + category,
                TicketTransferHistoryDao.Properties.PhoneNumber.columnName + " LIKE ?", new String[]{"+4179%"});
        assertEquals(3, byDate.size());
        assertEquals("A", byDate.get(0).getTicketCategory());
        assertEquals(2, byDate.get(0).getTotalCount());
        assertEquals("17.05.2018", byDate.get(2).getTicketDate());
        assertEquals("", byDate.get(2).getTicketCategory());
    }

    /**
     * Every row gets the user id "u1" that the queries filter on. The fourth argument, "T-" plus
     * the creation millis (for example "T-1000"), differs per row, and the null first argument
     * leaves the id to the DAO.
     */
    private static TicketTransferHistory transfer(String name, String phone, String date, String category, Date created) {
        return new TicketTransferHistory(null, name, phone, "T-" + created.getTime(), date, category, "1", null,
                false, true, true, false, created, "-1", "u1");
    }
}
