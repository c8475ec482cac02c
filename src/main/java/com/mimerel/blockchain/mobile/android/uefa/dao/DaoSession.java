/*
 * Holds one DAO per table for a session and registers each under its entity class, so the base
 * session can route entity operations to it. Each DAO gets its own copy of the master's config,
 * with an identity scope of the requested type.
 */
package com.mimerel.blockchain.mobile.android.uefa.dao;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * One session over the schema, holding one DAO per table.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Final and built in the constructor, so each getter returns the same DAO for the session's
     * whole life.
     */
    private final TicketTransferHistoryDao ticketTransferHistoryDao;
    private final RegisterInfoDao registerInfoDao;
    private final DecryptedTicketBarcodeDao decryptedTicketBarcodeDao;
    private final LogDao logDao;

    public DaoSession(Database db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        ticketTransferHistoryDao = new TicketTransferHistoryDao(config(daoConfigMap, TicketTransferHistoryDao.class, type), this);
        registerInfoDao = new RegisterInfoDao(config(daoConfigMap, RegisterInfoDao.class, type), this);
        decryptedTicketBarcodeDao = new DecryptedTicketBarcodeDao(config(daoConfigMap, DecryptedTicketBarcodeDao.class, type), this);
        logDao = new LogDao(config(daoConfigMap, LogDao.class, type), this);
        // Maps entity classes to their DAOs, which the base session's generic insert, load and
        // delete look up.
        registerDao(TicketTransferHistory.class, ticketTransferHistoryDao);
        registerDao(RegisterInfo.class, registerInfoDao);
        registerDao(DecryptedTicketBarcode.class, decryptedTicketBarcodeDao);
        registerDao(Log.class, logDao);
    }

    private static DaoConfig config(Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap,
                                    Class<? extends AbstractDao<?, ?>> daoClass, IdentityScopeType type) {
        // Cloned so the identity scope set here belongs to this session alone; a DAO class missing
        // from the map throws NullPointerException.
        DaoConfig config = daoConfigMap.get(daoClass).clone();
        config.initIdentityScope(type);
        return config;
    }

    public TicketTransferHistoryDao getTicketTransferHistoryDao() {
        return ticketTransferHistoryDao;
    }

    public RegisterInfoDao getRegisterInfoDao() {
        return registerInfoDao;
    }

    public DecryptedTicketBarcodeDao getDecryptedTicketBarcodeDao() {
        return decryptedTicketBarcodeDao;
    }

    public LogDao getLogDao() {
        return logDao;
    }
}
