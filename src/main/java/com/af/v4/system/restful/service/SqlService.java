package com.af.v4.system.restful.service;

import com.af.v4.expression.exception.ServiceException;
import com.af.v4.system.restful.exception.FileNotFoundException;
import com.af.v4.system.restful.logic.ExpressionHelper;
import com.af.v4.system.restful.mapper.ResourceMapper;
import com.af.v4.system.restful.mapper.SqlMapper;
import com.af.v4.system.restful.sql.SqlAction;
import com.af.v4.system.restful.utils.enums.ResourceType;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.transaction.Transactional;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * SQL语句服务
 */
@Service
@Transactional
public class SqlService {
    /**
     * 日志组件
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SqlService.class);

    private final ResourceMapper resourceMapper;
    private final SqlMapper sqlMapper;
    private final SqlAction sqlAction;

    public SqlService(ResourceMapper resourceMapper, SqlMapper sqlMapper, SqlAction sqlAction) {
        this.resourceMapper = resourceMapper;
        this.sqlMapper = sqlMapper;
        this.sqlAction = sqlAction;
    }

    /**
     * 通过语句名称获取SQL
     *
     * @param name SQL语句名称
     * @param params 参数
     */
    public String getSQL(String name, JSONObject params) {
        return call(name, params.toMap());
    }


    /**
     * 查询合计（哪些用于累加操作）
     *
     * @param name   SQL语句名称
     * @param params 参数
     */
    @SuppressWarnings("ConstantConditions")
    public JSONObject queryTotal(String name, String params) {

        JSONObject param;
        Object sums = null;
        if (params == null || params.isEmpty()) {
            param = new JSONObject();
        } else {
            var json = new JSONObject(params);
            // Parameters come from the "data" object, and "sums" is read from the top level beside
            // it.
            if (json.has("data")) {
                param = json.getJSONObject("data");
            } else {
                param = new JSONObject();
            }

            if (json.has("sums")) {
                sums = json.get("sums");
            }
        }

        var map = param.toMap();
        var sql = call(name, map);
        sql = filterOutOrderBy(sql, sums);
        var array = sqlAction.query(sql);

        // An aggregate over the whole subquery returns exactly one row, so row 0 holds the totals.
        return array.getJSONObject(0);
    }

    /**
     * 执行SQL语句（仅执行 SELECT 语句）
     *
     * @param sql SQL语句
     */
    @Deprecated
    public JSONArray query(String sql) {
        return querySQL(sql);
    }

    /**
     * 执行SQL语句（仅执行 SELECT 语句）
     *
     * @param name   SQL语句名称
     * @param params 参数
     */
    public JSONArray query(String name, String params) {
        // Page 0 is raised to 1 by the String overload, so this matches the first page of the
        // other overloads.
        return query(name, 0, 1000, params);
    }

    /**
     * 执行SQL语句（仅执行 SELECT 语句）
     *
     * @param name   SQL语句名称
     * @param params 参数
     */
    public JSONArray query(String name, JSONObject params) {
        return query(name, 1, 1000, params.toMap());
    }

    /**
     * 执行SQL语句（仅执行 SELECT 语句）
     *
     * @param name     SQL语句名称
     * @param params   参数
     * @param pageSize 页大小
     */
    public JSONArray query(String name, JSONObject params, Integer pageSize) {
        var map = params.toMap();
        // A zero or negative page size means 9999999 rows, which is in effect unpaged. A null
        // Integer fails on unboxing.
        return pageSize <= 0 ? query(name, 1, 9999999, map) : query(name, 1, pageSize, map);
    }

    /**
     * 执行SQL语句（仅执行 SELECT 语句）
     *
     * @param name   SQL语句名称
     * @param params 参数
     */
    public JSONArray query(String name, Map<String, Object> params) {
        return query(name, 1, 1000, params);
    }

    /**
     * 执行SQL语句（仅执行 SELECT 语句）
     *
     * @param name     SQL语句名称
     * @param params   参数
     * @param pageSize 页大小
     */
    public JSONArray query(String name, Map<String, Object> params, Integer pageSize) {
        return pageSize <= 0 ? query(name, 1, 9999999, params) : query(name, 1, pageSize, params);
    }

    /**
     * 执行SQL语句（仅执行 SELECT 语句）
     *
     * @param name     SQL语句名称
     * @param paramStr 参数
     * @param pageNo   页码
     * @param pageSize 页大小
     */
    public JSONArray query(String name, int pageNo, int pageSize, String paramStr) {
        // Page numbers below 1 become 1, and page sizes below 1 become 1000.
        if (pageNo <= 0) {
            pageNo = 1;
        }

        if (pageSize < 1) {
            pageSize = 1000;
        }

        var param = new JSONObject();
        if (paramStr != null && !paramStr.isEmpty()) {
            param = new JSONObject(paramStr);
            // Only the "data" object is used. A non-empty string without it gives empty
            // parameters.
            param = param.has("data") ? param.getJSONObject("data") : new JSONObject();
        }
        return query(name, pageNo, pageSize, param.toMap());
    }

    /**
     * 执行SQL语句（仅执行 SELECT 语句）
     *
     * @param name     SQL语句名称
     * @param pageNo   页码
     * @param pageSize 页大小
     * @param params   参数
     */
    public JSONArray query(String name, int pageNo, int pageSize, Map<String, Object> params) {
        String sql = call(name, params);
        // Page numbers are 1-based here and are passed on 0-based, so page 1 becomes 0.
        JSONArray array = sqlAction.query(sql, pageNo - 1, pageSize);
        LOGGER.info("SQL[" + name + "] Result: \n" + array.toString());
        return array;
    }

    /**
     * 执行SQL语句（仅执行 SELECT 语句）
     *
     * @param name     SQL语句名称
     * @param params   参数
     * @param pageSize 页大小
     */
    public JSONArray query(String name, String params, Integer pageSize) {
        return pageSize <= 0 ? query(name, 1, 9999999, params) : query(name, 1, pageSize, params);
    }

    /**
     * 执行SQL语句（仅执行 SELECT 语句）
     *
     * @param sql SQL语句
     */
    public JSONArray querySQL(String sql) {
        return querySQL(sql, 1, 9999999, false);
    }

    /**
     * 执行SQL语句（仅执行 SELECT 语句）
     *
     * @param sql   SQL语句
     * @param isNoLog 是否不输出结果日志
     */
    public JSONArray querySQL(String sql, boolean isNoLog) {
        return querySQL(sql, 1, 9999999, isNoLog);
    }

    /**
     * 执行SQL语句（仅执行 SELECT 语句）
     *
     * @param sql      SQL语句
     * @param pageSize 页大小
     */
    public JSONArray querySQL(String sql, Integer pageSize) {
        return querySQL(sql, pageSize, false);
    }

    /**
     * 执行SQL语句（仅执行 SELECT 语句）
     *
     * @param sql      SQL语句
     * @param pageSize 页大小
     */
    public JSONArray querySQL(String sql, Integer pageSize, boolean isNoLog) {
        return pageSize <= 0 ? querySQL(sql, 1, 9999999, isNoLog) : querySQL(sql, 1, pageSize, isNoLog);
    }

    /**
     * 执行SQL语句（仅执行 SELECT 语句）
     *
     * @param sql      SQL语句
     * @param pageNo   页码
     * @param pageSize 页大小
     */
    public JSONArray querySQL(String sql, int pageNo, int pageSize) {
        return querySQL(sql, pageNo, pageSize, false);
    }

    /**
     * 执行SQL语句（仅执行 SELECT 语句）
     *
     * @param sql      SQL语句
     * @param pageNo   页码
     * @param pageSize 页大小
     */
    public JSONArray querySQL(String sql, int pageNo, int pageSize, boolean isNoLog) {
        JSONArray array = sqlAction.query(sql, pageNo - 1, pageSize, isNoLog);

        if (!isNoLog) {
            LOGGER.info("SQL Result: \n" + array.toString());
        }

        return array;
    }

    /**
     * 执行SQL语句
     *
     * @param sql SQL语句
     */
    public void run(String sql) throws NullPointerException {
        sqlAction.bulkSQLUpdate(sql);
    }

    /**
     * 执行SQL语句
     *
     * @param sql SQL语句
     */
    public void run(String sql, Object... params) {
        // "{}" becomes "%s", and String.format fills in the values in order as text. For example,
        // "a={} and b={}" with 1, 2 gives "a=1 and b=2". Any '%' already in sql is read as a
        // format specifier.
        var useSql = String.format(sql.replace("{}", "%s"), params);
        sqlAction.bulkSQLUpdate(useSql);
    }

    /**
     * 执行SQL语句
     *
     * @param sql SQL语句
     */
    public int runSQL(String sql) {
        return sqlAction.bulkSQLUpdate(sql);
    }

    /**
     * 执行SQL语句
     *
     * @param sql SQL语句
     */
    public int runSQL(String sql, Object... params) {
        var useSql = String.format(sql.replace("{}", "%s"), params);
        return sqlAction.bulkSQLUpdate(useSql);
    }

    /**
     * 执行用户获取SQL
     *
     * @param sqlName SQL语句名称
     * @param json    参数
     */
    public String call(String sqlName, JSONObject json) {
        return call(sqlName, json.toMap());
    }

    /**
     * 执行用户获取SQL
     *
     * @param sqlName SQL语句名称
     * @param params  参数
     */
    public String call(String sqlName, Map<String, Object> params) {
        var path = sqlMapper.getSql(sqlName);
        if (path == null) {
            throw new ServiceException("sql语句未注册！" + sqlName);
        }

        String sql;
        try {
            sql = resourceMapper.getString(ResourceType.SQL, sqlName, path);
            // "${" is rewritten to "{" so both placeholder styles reach the expression engine in
            // one form.
            if (sql.contains("${")) {
                sql = sql.replace("${", "{");
            }
        } catch (FileNotFoundException e) {
            throw new ServiceException(path + ".文件无配置");
        } catch (IOException io) {
            throw new RuntimeException(io);
        }

        // This changes the caller's map, so the map must be mutable. Any "sql" entry is replaced
        // with this service.
        params.put("sql", this);
        return ExpressionHelper.run(sql, params).toString();
    }

    /**
     * 过滤排序
     */
    private String filterOutOrderBy(String source, Object sums) {
        // Only the last "order by", matched case-insensitively, is cut off, because the text
        // becomes a derived table and a sum needs no order. Without one, the whole text is kept.
        int idx = source.toLowerCase().lastIndexOf("order by");
        if (idx == -1) {
            idx = source.length();
        }

        StringBuilder sql = new StringBuilder("select ");
        if (sums != null) {
            if (sums instanceof JSONArray arraySums) {
                for (int i = 0; i < arraySums.length(); i++) {
                    // Array elements must be strings. Each name is both the summed column and its
                    // alias.
                    String name = checkColumnName((String) arraySums.get(i));
                    sql.append("sum(").append(name).append(") ").append(name).append(", ");
                }
            } else if (sums instanceof JSONObject objSums) {
                Iterator<String> keys = objSums.keys();
                while (keys.hasNext()) {
                    String name = checkColumnName(keys.next());
                    String value = checkColumnName(objSums.getString(name));
                    sql.append("sum(").append(value).append(") ").append(name).append(", ");
                }
            }
        }

        // Each sum ends with ", " and count(*) n follows it, so the list is valid with or without
        // sums. For example, sums ["amt"] with "select amt from t order by id" give "select
        // sum(amt) amt, count(*) n, 1 placeholder from ( select amt from t ) t_".
        sql.append("count(*) n, 1 placeholder from ( ")
                .append(source, 0, idx)
                .append(") t_");
        return sql.toString();
    }

    /**
     * 校验合计列名
     */
    private static String checkColumnName(String name) {
        // Names are spliced into the SQL text, so only letters, digits, '_' and '.' are accepted,
        // and the first character may not be a digit. For example, "t.amt" passes, while "1a" and
        // "amt)" fail.
        if (name == null || name.isEmpty() || Character.isDigit(name.charAt(0))) {
            throw new ServiceException("无效的列名：" + name);
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '.') {
                throw new ServiceException("无效的列名：" + name);
            }
        }
        return name;
    }
}
