/*
 * Maps Item to the ITEM table for greenDAO. It creates the table, binds fields to statement
 * parameters, reads rows back starting at a column offset, and copies the new row id into the
 * entity after an insert. Unlike AppViewDao it keeps no session, since Item has no refresh that
 * needs one.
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
 * DAO for table "ITEM".
 */
public class ItemDao extends AbstractDao<Item, Long> {

    public static final String TABLENAME = "ITEM";

    /**
     * Properties of entity Item.
     */
    public static class Properties {
        /**
         * Ordinals follow the column order; ResultParser and the tests select one view's page by
         * querying ViewId and Page together.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ViewId = new Property(1, Long.class, "viewId", false, "VIEW_ID");
        public final static Property Page = new Property(2, int.class, "page", false, "PAGE");
        public final static Property Title = new Property(3, String.class, "title", false, "TITLE");
    }

    public ItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // VIEW_ID has no foreign key, so deleting a view leaves its items in the table.
        db.execSQL("CREATE TABLE " + constraint + "\"ITEM\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," +
                "\"VIEW_ID\" INTEGER," +
                "\"PAGE\" INTEGER NOT NULL ," +
                "\"TITLE\" TEXT);");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Item entity) {
        // Clearing first stops a value bound for an earlier entity from staying on the reused
        // statement. A null id, viewId or title is left unbound and so stored as NULL.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        Long viewId = entity.getViewId();
        if (viewId != null) {
            stmt.bindLong(2, viewId);
        }
        // The page is always bound, which matches PAGE INTEGER NOT NULL.
        stmt.bindLong(3, entity.getPage());
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(4, title);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Item entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public Item readEntity(Cursor cursor, int offset) {
        Item entity = new Item();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Item entity, int offset) {
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setViewId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        // Reads PAGE without a null check because the column cannot hold NULL.
        entity.setPage(cursor.getInt(offset + 2));
        entity.setTitle(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected final Long updateKeyAfterInsert(Item entity, long rowId) {
        // After the insert the entity takes its row id, so items passed to insertInTx come back
        // with ids.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Item entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(Item entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
