// Stands in for ActiveAndroid 3.1 (com.activeandroid), which is not available; a small working
// ORM over android.database.sqlite with only what the project uses.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.util.SQLiteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * SET and WHERE parts of an UPDATE. The set arguments are bound before the where arguments. As in
 * ActiveAndroid, a second where() replaces the first.
 */
public final class Set {
    private final Class<? extends Model> mType;
    private final String mSet;
    private final List<Object> mSetArguments;
    private String mWhere;
    private final List<Object> mWhereArguments = new ArrayList<>();

    Set(Class<? extends Model> type, String set, Object[] args) {
        mType = type;
        mSet = set;
        mSetArguments = new ArrayList<>(Arrays.asList(args != null ? args : new Object[0]));
    }

    public Set where(String where) {
        mWhere = where;
        mWhereArguments.clear();
        return this;
    }

    public Set where(String where, Object... args) {
        where(where);
        if (args != null) mWhereArguments.addAll(Arrays.asList(args));
        return this;
    }

    public String toSql() {
        StringBuilder sql = new StringBuilder("UPDATE \"").append(Cache.getTableName(mType))
                .append("\" SET ").append(mSet);
        if (mWhere != null) sql.append(" WHERE ").append(mWhere);
        return sql.toString();
    }

    public Object[] getArguments() {
        List<Object> all = new ArrayList<>(mSetArguments);
        all.addAll(mWhereArguments);
        return all.toArray();
    }

    public void execute() {
        SQLiteUtils.execSql(toSql(), getArguments());
    }
}
