/*
 * Maps DomainSuggestion objects to rows of the DOMAIN_SUGGESTION table for greenDAO, with url,
 * icon and color as text plus an integer _id primary key. Writes bind entity fields to statements,
 * and reads build or refill entities from cursor columns. After an insert, the row ID becomes the
 * entity's id. Column positions 0 to 3 in Properties, the CREATE TABLE statement and the cursor
 * reads must stay in the same order.
 */
package nu.draranor.inbrowser.lib.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "DOMAIN_SUGGESTION".
 */
public class DomainSuggestionDao extends AbstractDao<DomainSuggestion, Long> {

    public static final String TABLENAME = "DOMAIN_SUGGESTION";

    /**
     * Properties of entity DomainSuggestion.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Url = new Property(0, String.class, "url", false, "URL");
        public final static Property Icon = new Property(1, String.class, "icon", false, "ICON");
        public final static Property Color = new Property(2, String.class, "color", false, "COLOR");
        /**
         * id is a primitive long and the primary key, so every entity carries a key value.
         */
        public final static Property Id = new Property(3, long.class, "id", true, "_id");
    }


    public DomainSuggestionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DOMAIN_SUGGESTION\" (" + //
                "\"URL\" TEXT," + // 0: url
                "\"ICON\" TEXT," + // 1: icon
                "\"COLOR\" TEXT," + // 2: color
                "\"_id\" INTEGER PRIMARY KEY NOT NULL );"); // 3: id
        // Ascending index on URL, created with the same IF NOT EXISTS choice as the table.
        db.execSQL("CREATE INDEX " + constraint + "IDX_DOMAIN_SUGGESTION_URL ON \"DOMAIN_SUGGESTION\"" +
                " (\"URL\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DOMAIN_SUGGESTION\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DomainSuggestion entity) {
        // Bindings are cleared first so a null field leaves its slot unbound, which SQLite stores
        // as NULL rather than a value left from a previous entity.
        stmt.clearBindings();
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(1, url);
        }
 
        String icon = entity.getIcon();
        if (icon != null) {
            stmt.bindString(2, icon);
        }
 
        String color = entity.getColor();
        if (color != null) {
            stmt.bindString(3, color);
        }
        // Statement indexes are 1-based, so id at column position 3 binds at index 4; it is bound
        // even when 0.
        stmt.bindLong(4, entity.getId());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DomainSuggestion entity) {
        stmt.clearBindings();
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(1, url);
        }
 
        String icon = entity.getIcon();
        if (icon != null) {
            stmt.bindString(2, icon);
        }
 
        String color = entity.getColor();
        if (color != null) {
            stmt.bindString(3, color);
        }
        stmt.bindLong(4, entity.getId());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row; the key is the fourth of
        // them.
        return cursor.getLong(offset + 3);
    }    

    /** @inheritdoc */
    @Override
    public DomainSuggestion readEntity(Cursor cursor, int offset) {
        // Text columns are checked with isNull so a NULL stays null instead of becoming a string.
        DomainSuggestion entity = new DomainSuggestion( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // url
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // icon
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // color
            cursor.getLong(offset + 3) // id
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DomainSuggestion entity, int offset) {
        entity.setUrl(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setIcon(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setColor(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setId(cursor.getLong(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(DomainSuggestion entity, long rowId) {
        // Copies the SQLite row ID into the entity so it matches the stored _id.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DomainSuggestion entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */    
    @Override
    public boolean hasKey(DomainSuggestion entity) {
        // This always throws, so callers cannot ask this DAO whether an entity has a key.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    /** @inheritdoc */    
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
