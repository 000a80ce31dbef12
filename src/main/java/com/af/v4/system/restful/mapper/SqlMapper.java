/*
 * Builds, once when the class loads, a static registry that maps each SQL alias to a small map
 * holding the alias, a resource path and an optional mobile value. It reads a root sql.xml first
 * and then one sql.xml for each module listed by ModuleMapper. After Spring builds the bean, init
 * stores the detected database dialect in a static field. getSql uses that field to prefer a
 * dialect-suffixed alias such as name_mysql over the plain one. A .sql file under the current
 * thread's component directory overrides the registered path, so getSql needs init to have run
 * first.
 */
package com.af.v4.system.restful.mapper;

import com.af.v4.expression.exception.ServiceException;
import com.af.v4.system.restful.utils.SafetyInputStreamHelper;
import com.af.v4.system.restful.utils.ThreadResource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManagerFactory;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * SQL语句 映射处理对象
 */
@Component
public class SqlMapper {
    public static final String DIALECT_SQLSERVER = "SqlServer";
    public static final String DIALECT_ORACLE = "Oracle";
    public static final String DIALECT_MYSQL = "MySQL";

    private static final Logger LOGGER = LoggerFactory.getLogger(SqlMapper.class);

    /**
     * key等于 别名
     * sql
     */
    private static Map<String, Map<String, String>> map;
    private final EntityManagerFactory entityManagerFactory;
    /**
     * Static, but only the instance's init sets it; until then it is null, and the switch in
     * getSql would throw NullPointerException.
     */
    private static String dialectType;

    static {
        // Runs at class load, before any Spring wiring, so a bad or missing module sql.xml fails
        // class initialization rather than bean creation.
        try {
            loadMap();
        } catch (DocumentException e) {
            throw new RuntimeException(e);
        }
    }

    public SqlMapper(EntityManagerFactory entityManagerFactory) {
        this.entityManagerFactory = entityManagerFactory;
    }

    public static Map<String, Map<String, String>> getMap() {
        return map;
    }

    /**
     * 从用户目录查找sql
     */
    public static String getSqlByUser(String alias) {
        // Returns a resource path, not SQL text; for example, dir "crm" and alias "q_mysql" give
        // "/crm/sqls/q_mysql.sql". It returns null when no directory is bound to this thread or
        // that file does not exist.
        String dir = ThreadResource.ComponentDir.get();
        if (dir == null) {
            return null;
        }

        String path = "/" + dir + "/sqls/" + alias + ".sql";
        if (SafetyInputStreamHelper.hasResource(path)) {
            return path;
        }
        return null;
    }

    private static void loadMap() throws DocumentException {
        map = new HashMap<>(20);
        // Both arguments are null here, so the root file is "sql.xml", and its absence is silently
        // tolerated because the error callback throws only for named modules.
        putMap(null, null);

        ModuleMapper.getMap().forEach((key, value) -> {
            String name = value.get("name");
            String path = value.get("path");

            try {
                putMap(name, path);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * 加载组件的配置文件
     */
    private static void putMap(String name, String parent) {
        // With parent null, a null name gives "sql.xml" and name "a" gives "a/sql.xml"; with
        // parent "p" and name "a" the path is "p/a/sql.xml".
        String xmlPath;
        if (parent == null) {
            if (name == null) {
                xmlPath = "sql.xml";
            } else {
                xmlPath = name + "/sql.xml";
            }
        } else {
            xmlPath = parent + "/" + name + "/sql.xml";
        }

        SafetyInputStreamHelper.getStream(xmlPath, stream -> {
            SAXReader reader = new SAXReader();//创建读取对象
            Document docSql;
            try {
                docSql = reader.read(stream);
            } catch (DocumentException e) {
                throw new RuntimeException(e);
            }

            //获取根节点
            Element rootSql = docSql.getRootElement();

            // Only direct child elements named sql are registered; other elements in the file are
            // ignored.
            Iterator<Element> item = rootSql.elementIterator("sql");
            while (item.hasNext()) {
                Element element = item.next();
                setSqlRes(element, name, parent);
            }

        }, errorPath -> {
            // A missing file is fatal for a named module but ignored for the root file.
            if (name != null) {
                throw new ServiceException("注意！！！模块[" + name + "]找不到SQL映射文件：" + xmlPath);
            }
        });
    }

    /**
     * 加载映射的sql文件路径
     *
     * @param element      XML的sql节点
     * @param moduleName   模块名称
     * @param moduleParent 模块上级路径
     */
    private static void setSqlRes(Element element, String moduleName, String moduleParent) {
        // The alias and path attributes are required, because dom4j returns null for a missing
        // attribute and getValue would then throw. mobile is optional and may be stored as null.
        String aliasSql = element.attribute("alias").getValue();
        String pathSql = element.attribute("path").getValue();
        String mobile = element.attributeValue("mobile");

        // Aliases must be unique across the root file and every module, so a repeated alias aborts
        // the whole load.
        if (map.containsKey(aliasSql)) {
            throw new ServiceException("Sql别名" + aliasSql + "已存在");
        }

        String path;
        if (moduleParent == null) {
            // For example, module "a" with no parent and path "x.sql" gives "a/sqls/x.sql", while
            // the root file gives "sqls/x.sql".
            path = (moduleName == null ? "" : moduleName + "/") + "sqls/";
        } else {
            path = moduleParent + "/" + moduleName + "/sqls/";
        }
        path += pathSql;

        Map<String, String> sql = new HashMap<>(3);
        sql.put("alias", aliasSql);
        sql.put("path", path);
        sql.put("mobile", mobile);

        map.put(aliasSql, sql);
    }

    public String findDialect() {
        return dialectType;
    }

    /**
     * 通过别名查找sql语句
     *
     * @param alias 别名
     */
    public String getSql(String alias) {
        String newAlias;
        // SQL Server has no suffix, so only the plain alias is looked up.
        switch (findDialect()) {
            case DIALECT_MYSQL:
                newAlias = alias + "_mysql";
                break;
            case DIALECT_ORACLE:
                newAlias = alias + "_oracle";
                break;
            default:
                newAlias = alias;
                break;
        }

        // Under MySQL, alias "q" first tries "q_mysql", falls back to "q" if only that is
        // registered, and returns null if neither is. The user-directory override is then looked
        // up under whichever alias was chosen.
        if (!map.containsKey(newAlias)) {
            if (!map.containsKey(alias)) {
                return null;
            }
            newAlias = alias;
        }

        String result = getSqlByUser(newAlias);
        if (result != null) {
            return result;
        }

        return map.get(newAlias).get("path");
    }

    @PostConstruct
    public void init() throws Exception {
        SessionFactoryImplementor sf = entityManagerFactory.unwrap(SessionFactoryImplementor.class);
        // Matching checks whether the lowercased text of the dialect contains each name, testing
        // SQL Server, then Oracle, then MySQL, so the first match wins.
        String dialect = sf.getJdbcServices().getDialect().toString().toLowerCase();
        if (dialect.contains(DIALECT_SQLSERVER.toLowerCase())) {
            dialectType = DIALECT_SQLSERVER;
        } else if (dialect.contains(DIALECT_ORACLE.toLowerCase())) {
            dialectType = DIALECT_ORACLE;
        } else if (dialect.contains(DIALECT_MYSQL.toLowerCase())) {
            dialectType = DIALECT_MYSQL;
        } else {
            // Any other dialect fails bean initialization, which leaves getSql unusable.
            throw new Exception("数据库方言配置异常。");
        }
    }
}
