/*
 * Runs raw SQL on the JDBC connection of the Hibernate session that SessionPool gives for the
 * current transaction. Queries turn each row into a JSONObject keyed by column label and collect
 * them in a JSONArray. Paging caps the rows fetched and skips the leading ones. Updates return the
 * changed row count. The SQL is logged unless a query asks not to be.
 */
package com.af.v4.system.restful.sql;

import com.af.v4.system.restful.transaction.SessionPool;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 在当前事务中执行SQL
 */
@Component
public class SqlAction {
    private static final Logger LOGGER = LoggerFactory.getLogger(SqlAction.class);

    private final SessionPool sessionPool;

    public SqlAction(SessionPool sessionPool) {
        this.sessionPool = sessionPool;
    }

    public JSONArray query(String sql) {
        // Page 0 with Integer.MAX_VALUE rows asks for every row, since the cap below clamps to
        // Integer.MAX_VALUE.
        return query(sql, 0, Integer.MAX_VALUE);
    }

    public JSONArray query(String sql, int page, int rows) {
        return query(sql, page, rows, false);
    }

    /**
     * Returns a JSONObject per row, column label to value, of page number page (from 0) with
     * rows rows a page.
     */
    public JSONArray query(String sql, int page, int rows, boolean isNoLog) {
        if (!isNoLog) {
            LOGGER.info("SQL: " + sql);
        }
        // Computed as a long so that a large page times rows cannot overflow int; page 2 with 10
        // rows skips 20.
        long skip = (long) page * rows;
        return sessionPool.getSession().doReturningWork(connection -> {
            JSONArray array = new JSONArray();
            try (Statement statement = connection.createStatement()) {
                // The driver returns at most skip + rows rows, clamped to int range. Page 2 with
                // 10 rows fetches 30 and keeps the last 10.
                statement.setMaxRows((int) Math.min(Integer.MAX_VALUE, skip + rows));
                ResultSet rs = statement.executeQuery(sql);
                ResultSetMetaData meta = rs.getMetaData();
                // Skipped rows are still read from the result set; only rows from index skip
                // onward become objects.
                for (long i = 0; rs.next(); i++) {
                    if (i < skip) {
                        continue;
                    }
                    JSONObject row = new JSONObject();
                    // Keys are column labels, so "count(*) n" gives key n. A repeated label keeps
                    // the value of the later column.
                    for (int col = 1; col <= meta.getColumnCount(); col++) {
                        Object value = rs.getObject(col);
                        // SQL NULL is stored as JSONObject.NULL so that the key stays present,
                        // since org.json's put with a null value removes the key.
                        row.put(meta.getColumnLabel(col), value == null ? JSONObject.NULL : value);
                    }
                    array.put(row);
                }
            }
            return array;
        });
    }

    /**
     * Returns the count of rows changed.
     */
    public int bulkSQLUpdate(String sql) {
        // Always logs, unlike query with isNoLog set.
        LOGGER.info("SQL: " + sql);
        return sessionPool.getSession().doReturningWork(connection -> {
            try (Statement statement = connection.createStatement()) {
                return statement.executeUpdate(sql);
            }
        });
    }
}
