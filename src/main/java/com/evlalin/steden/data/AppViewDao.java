/*
 * Maps AppView to the APP_VIEW table for greenDAO. It creates the table, binds an entity's fields
 * to statement parameters in column order, and reads rows back from a cursor starting at a given
 * column offset. After an insert it copies the row id into the entity. attachEntity hands each
 * loaded or stored view this DAO, which AppView.refresh needs.
 */
package com.evlalin.steden.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "APP_VIEW".
 */
public class AppViewDao extends AbstractDao<AppView, Long> {

    public static final String TABLENAME = "APP_VIEW";

    /**
     * Properties of entity AppView.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 3 follow the column order used by bindValues (1-based) and readEntity
         * (offset-based). Changing a column means changing all three in step.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Identifier = new Property(1, String.class, "identifier", false, "IDENTIFIER");
        public final static Property Url = new Property(2, String.class, "url", false, "URL");
        public final static Property PushEnabled = new Property(3, boolean.class, "pushEnabled", false, "PUSH_ENABLED");
    }

    private final DaoSession daoSession;

    public AppViewDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * OpenHelper passes false, so the statement fails if the table already exists.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"APP_VIEW\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," +
                "\"IDENTIFIER\" TEXT," +
                "\"URL\" TEXT," +
                "\"PUSH_ENABLED\" INTEGER NOT NULL );");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, AppView entity) {
        // The statement is reused, so old bindings are cleared first. A null id, identifier or url
        // is then left unbound, which SQLite treats as NULL, and a NULL id lets the INTEGER
        // PRIMARY KEY take a fresh row id.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String identifier = entity.getIdentifier();
        if (identifier != null) {
            stmt.bindString(2, identifier);
        }
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(3, url);
        }
        // Stored as 1 or 0 to fit the NOT NULL integer column.
        stmt.bindLong(4, entity.getPushEnabled() ? 1L : 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, AppView entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    protected final void attachEntity(AppView entity) {
        super.attachEntity(entity);
        // Gives the view this DAO so its refresh works; views parsed from JSON have none until
        // this runs.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public AppView readEntity(Cursor cursor, int offset) {
        AppView entity = new AppView();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, AppView entity, int offset) {
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setIdentifier(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        // Any nonzero value reads as true, which inverts the 1/0 written by bindValues.
        entity.setPushEnabled(cursor.getShort(offset + 3) != 0);
    }

    @Override
    protected final Long updateKeyAfterInsert(AppView entity, long rowId) {
        // The new SQLite row id goes into the entity, so an inserted view carries its id
        // afterwards.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(AppView entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(AppView entity) {
        // A view with a null id counts as not yet stored.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
