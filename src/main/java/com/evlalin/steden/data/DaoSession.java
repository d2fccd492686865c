/*
 * Builds one DAO per entity over the shared database and registers each under its entity class, so
 * the session's generic methods and runInTx reach them. AppViewDao also receives the session,
 * which it passes on to the views it attaches.
 */
package com.evlalin.steden.data;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * The app's DAOs over one database.
 */
public class DaoSession extends AbstractDaoSession {

    private final AppViewDao appViewDao;
    private final ItemDao itemDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Each DAO gets a clone of the master's config, so the identity scope set here belongs to
        // this session alone and the master's map stays unchanged.
        DaoConfig appViewDaoConfig = daoConfigMap.get(AppViewDao.class).clone();
        appViewDaoConfig.initIdentityScope(type);
        DaoConfig itemDaoConfig = daoConfigMap.get(ItemDao.class).clone();
        itemDaoConfig.initIdentityScope(type);

        appViewDao = new AppViewDao(appViewDaoConfig, this);
        itemDao = new ItemDao(itemDaoConfig, this);

        registerDao(AppView.class, appViewDao);
        registerDao(Item.class, itemDao);
    }

    public AppViewDao getAppViewDao() {
        return appViewDao;
    }

    public ItemDao getItemDao() {
        return itemDao;
    }
}
