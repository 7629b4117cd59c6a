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
 * FROM part of a SELECT or DELETE. As in ActiveAndroid 3.1, where()/and() add " AND clause" and
 * or() adds " OR clause" to the text so far, without parentheses; arguments are bound in order.
 */
public final class From {
    private final Class<? extends Model> mType;
    private final boolean mIsSelect;
    private final StringBuilder mWhere = new StringBuilder();
    private final List<Object> mArguments = new ArrayList<>();
    private String mOrderBy;

    From(Class<? extends Model> type, boolean isSelect) {
        mType = type;
        mIsSelect = isSelect;
    }

    public From where(String clause) {
        if (mWhere.length() > 0) mWhere.append(" AND ");
        mWhere.append(clause);
        return this;
    }

    public From where(String clause, Object... args) {
        where(clause);
        addArguments(args);
        return this;
    }

    public From and(String clause) {
        return where(clause);
    }

    public From and(String clause, Object... args) {
        return where(clause, args);
    }

    public From or(String clause) {
        if (mWhere.length() > 0) mWhere.append(" OR ");
        mWhere.append(clause);
        return this;
    }

    public From or(String clause, Object... args) {
        or(clause);
        addArguments(args);
        return this;
    }

    /**
     * ActiveAndroid's From also offers limit, offset, groupBy, having and joins; only orderBy is
     * kept here.
     */
    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    private void addArguments(Object[] args) {
        if (args != null) mArguments.addAll(Arrays.asList(args));
    }

    public Object[] getArguments() {
        return mArguments.toArray();
    }

    public String toSql() {
        return toSql(null);
    }

    private String toSql(String limit) {
        StringBuilder sql = new StringBuilder(mIsSelect ? "SELECT * FROM \"" : "DELETE FROM \"")
                .append(Cache.getTableName(mType)).append("\"");
        if (mWhere.length() > 0) sql.append(" WHERE ").append(mWhere);
        if (mIsSelect && mOrderBy != null) sql.append(" ORDER BY ").append(mOrderBy);
        if (mIsSelect && limit != null) sql.append(" LIMIT ").append(limit);
        return sql.toString();
    }

    /** A select returns the matching rows (never null); a delete runs and returns null. */
    public <T extends Model> List<T> execute() {
        if (mIsSelect) {
            return SQLiteUtils.rawQuery(mType, toSql(), getArguments());
        }
        SQLiteUtils.execSql(toSql(), getArguments());
        return null;
    }

    /** The first matching row or null; a delete runs and returns null. */
    public <T extends Model> T executeSingle() {
        if (mIsSelect) {
            List<T> result = SQLiteUtils.rawQuery(mType, toSql("1"), getArguments());
            return result.isEmpty() ? null : result.get(0);
        }
        SQLiteUtils.execSql(toSql(), getArguments());
        return null;
    }
}
