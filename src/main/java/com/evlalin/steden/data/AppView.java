package com.evlalin.steden.data;

import org.greenrobot.greendao.DaoException;

/**
 * A view of the app, as the server lists it. An active entity: refresh() reloads it from the
 * database.
 */
public class AppView {

    private Long id;
    private String identifier;
    private String url;
    private boolean pushEnabled;

    /**
     * Transient, so Gson neither reads nor writes it. The DAO sets it when it attaches the entity.
     */
    private transient AppViewDao myDao;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean getPushEnabled() {
        return pushEnabled;
    }

    public void setPushEnabled(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    /**
     * Reloads this view from the database; throws when it is detached or no longer stored.
     */
    public void refresh() {
        // Views built by Gson have no DAO until a DAO stores or loads them.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Called by AppViewDao.attachEntity. A null session detaches the view again.
     */
    void __setDaoSession(DaoSession daoSession) {
        myDao = daoSession != null ? daoSession.getAppViewDao() : null;
    }
}
