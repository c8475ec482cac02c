package com.mimerel.blockchain.mobile.android.uefa.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mimerel.blockchain.mobile.android.uefa.UefaBlockchainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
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
    public void eachEntityIsStoredAndReadBack() {
        Date opened = new Date(1500000000000L);
        DecryptedTicketBarcodeDao barcodes = app.getDecryptedTicketBarcodeDao2();
        barcodes.insertInTx(Arrays.asList(
                new DecryptedTicketBarcode(null, "T-1", "0042", 7, "beacon", "G1", true, false, false, "u1", opened),
                new DecryptedTicketBarcode(null, "T-2", "0043", 7, "beacon", "G2", false, false, true, null, null)));
        List<DecryptedTicketBarcode> mine = barcodes.queryBuilder().where(
                DecryptedTicketBarcodeDao.Properties.UserId.eq("u1"),
                DecryptedTicketBarcodeDao.Properties.IsActivatedSuccess.eq(true)).list();
        assertEquals(1, mine.size());
        assertEquals("0042", mine.get(0).getDecryptedBarcode());
        assertEquals(Integer.valueOf(7), mine.get(0).getEventId());
        assertEquals(opened, mine.get(0).getDateOpen());
        assertEquals(1, barcodes.queryBuilder().where(DecryptedTicketBarcodeDao.Properties.UserId.isNull()).count());
        // TicketActivationTask deletes rows and inserts them again with their ids.
        barcodes.deleteInTx(mine);
        barcodes.insertInTx(mine);
        assertEquals(2, barcodes.count());

        LogDao logs = app.getLogDao2();
        Log log = new Log();
        log.setMessage("Registration OK");
        log.setDuration(null);
        log.setIsPending(false);
        logs.insert(log);
        log.setIsPending(true);
        logs.update(log);
        Log stored = logs.queryBuilder().where(LogDao.Properties.IsPending.eq(true)).unique();
        assertEquals("Registration OK", stored.getMessage());
        assertNull(stored.getDuration());

        RegisterInfoDao infos = app.getRegisterInfoDao2();
        infos.insertOrReplace(new RegisterInfo(1L, "Ada", "Lovelace", "ada@example.org", "10.12.1815", "GB", "X1", "+41791234567", "1234", "pw"));
        infos.insertOrReplace(new RegisterInfo(1L, "Ada", "King", "ada@example.org", "10.12.1815", "GB", "X1", "+41791234567", "1234", "pw"));
        assertEquals("King", infos.loadAll().get(0).getLastName());

        // A fresh session on the same file sees what the first one wrote.
        assertEquals(1, openSession().getLogDao().count());
    }

    @Test
    public void countDaoGroupsTransfersByContactAndByDate() {
        TicketTransferHistoryDao history = app.getTicketTransferHistoryDao2();
        history.insert(transfer("Bob", "+41790000001", "16.05.2018", "A", new Date(1000)));
        history.insert(transfer("Bob", "+41790000001", "16.05.2018", "B", new Date(2000)));
        history.insert(transfer("Ann", "+41790000002", "16.05.2018", "A", new Date(3000)));
        history.insert(transfer("Ann", "+41790000002", "17.05.2018", null, new Date(4000)));

        TicketTransferHistoryCountDao counts = new TicketTransferHistoryCountDao();
        String where = TicketTransferHistoryDao.Properties.UserId.columnName + " = ?";
        List<TicketTransferHistoryCount> byContact = counts.groupByContact(openSession(), where, new String[]{"u1"}, 0);
        assertEquals(2, byContact.size());
        assertEquals("Ann", byContact.get(0).getContactName());
        assertEquals(2, byContact.get(0).getTotalCount());
        assertEquals("+41790000001", byContact.get(1).getPhoneNumber());

        List<TicketTransferHistoryCount> latest = counts.groupByContact(openSession(), where, new String[]{"u1"},
                TicketTransferHistoryDao.Properties.ContactName.columnName + " DESC", "1");
        assertEquals(1, latest.size());
        assertEquals("Bob", latest.get(0).getContactName());
        assertEquals(2, latest.get(0).getTotalCount());

        String date = TicketTransferHistoryDao.Properties.TicketDate.columnName;
        String category = TicketTransferHistoryDao.Properties.TicketCategory.columnName;
        List<TicketTransferHistoryCount> byDate = counts.groupByDate(openSession(), date + ", " + category + " ORDER BY " + date + ", " + category,
                TicketTransferHistoryDao.Properties.PhoneNumber.columnName + " LIKE ?", new String[]{"+4179%"});
        assertEquals(3, byDate.size());
        assertEquals("A", byDate.get(0).getTicketCategory());
        assertEquals(2, byDate.get(0).getTotalCount());
        assertEquals("17.05.2018", byDate.get(2).getTicketDate());
        assertEquals("", byDate.get(2).getTicketCategory());
    }

    private static TicketTransferHistory transfer(String name, String phone, String date, String category, Date created) {
        return new TicketTransferHistory(null, name, phone, "T-" + created.getTime(), date, category, "1", null,
                false, true, true, false, created, "-1", "u1");
    }
}
