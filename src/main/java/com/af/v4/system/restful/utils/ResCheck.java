/*
 * Validates every module's logic.xml and sql.xml once the Spring component is built, and stops
 * startup if any entry is broken. checkAll walks ModuleMapper's module map, builds each module's
 * two resource paths, and adds up the error counts returned by checkLogicGrammar and
 * checkSqlResource. Both checks append their messages to the static ERROR_ARRAY, which checkAll
 * clears first and prints at the end. Logic entries are resolved through LogicMapper, loaded
 * through ResourceMapper with the cache mode switched to DEBUG, and parsed as a Program. Sql
 * entries are resolved through SqlMapper and only loaded.
 */
package com.af.v4.system.restful.utils;

import com.af.v4.expression.Program;
import com.af.v4.system.restful.exception.FileNotFoundException;
import com.af.v4.system.restful.mapper.LogicMapper;
import com.af.v4.system.restful.mapper.ModuleMapper;
import com.af.v4.system.restful.mapper.ResourceMapper;
import com.af.v4.system.restful.mapper.SqlMapper;
import com.af.v4.system.restful.utils.enums.ResourceType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.xml.sax.SAXException;

@Component
public class ResCheck {
    private static final Logger LOGGER = LoggerFactory.getLogger(ResCheck.class);
    /**
     * Static and shared by all instances; messages from every module accumulate here and are
     * cleared when a check starts.
     */
    private static final List<String> ERROR_ARRAY = new ArrayList<>();
    private final ResourceMapper resourceMapper;
    private final SqlMapper sqlMapper;

    public ResCheck(ResourceMapper resourceMapper, SqlMapper sqlMapper) {
        this.resourceMapper = resourceMapper;
        this.sqlMapper = sqlMapper;
    }

    @PostConstruct
    public void checkAll() {
        ERROR_ARRAY.clear();
        Map<String, Map<String, String>> map = ModuleMapper.getMap();
        int logicErrorNums = 0;
        int sqlErrorNums = 0;
        for (String module : map.keySet()) {
            String modulePath = map.get(module).get("path");
            // For a module "crm" whose path is "modules", this gives "modules/crm/logic.xml", and
            // "crm/logic.xml" when it has no path. The leading slash is added later by
            // SafetyInputStreamHelper.
            String logicUrl = modulePath == null ? module + "/logic.xml" : modulePath + "/" + module + "/logic.xml";
            String sqlUrl = modulePath == null ? module + "/sql.xml" : modulePath + "/" + module + "/sql.xml";
            logicErrorNums += checkLogicGrammar(module, logicUrl);
            sqlErrorNums += checkSqlResource(module, sqlUrl);
        }
        boolean throwError = false;
        String msg = "";
        if (logicErrorNums > 0) {
            throwError= true;
            msg = "Logic强制检查未通过，共有" + logicErrorNums + "项错误";
        }
        if (sqlErrorNums > 0) {
            throwError = true;
            // With 2 logic errors and 3 sql errors, the summary becomes two lines joined by a
            // newline. With only sql errors, it has no leading newline.
            if(!"".equals(msg)) {
                msg += "\n";
            }
            msg += "SQL强制检查未通过，共有" + sqlErrorNums + "项错误";
        }
        if(throwError) {
            StringBuilder errorWelcome = new StringBuilder("\n" +
                    "/***\n" +
                    " * _ooOoo_\n" +
                    " * o8888888o\n" +
                    " * 88\" . \"88\n" +
                    " * (| -_- |)\n" +
                    " *  O\\ = /O\n" +
                    " * ___/`---'\\____\n" +
                    " * .   ' \\\\| |// `.\n" +
                    " * / \\\\||| : |||// \\\n" +
                    " * / _||||| -:- |||||- \\\n" +
                    " * | | \\\\\\ - /// | |\n" +
                    " * | \\_| ''\\---/'' | |\n" +
                    " * \\ .-\\__ `-` ___/-. /\n" +
                    " * ___`. .' /--.--\\ `. . __\n" +
                    " * .\"\" '< `.___\\_<|>_/___.' >'\"\".\n" +
                    " * | | : `- \\`.;`\\ _ /`;.`/ - ` : | |\n" +
                    " * \\ \\ `-. \\_ __\\ /__ _/ .-` / /\n" +
                    " * ======`-.____`-.___\\_____/___.-`____.-'======\n" +
                    " * `=---='\n" +
                    " * .............................................\n" +
                    " * 佛曰：bug泛滥，我已瘫痪！\n" +
                    " * " + msg + "\n");
            // Messages are numbered from 0 in the order they were added. For each module, its
            // logic messages come before its sql messages, and modules follow the map's key order.
            for (int i = 0; i < ERROR_ARRAY.size(); i++) {
                errorWelcome.append(" * ").append(i).append(". ").append(ERROR_ARRAY.get(i)).append("\n");
            }
            errorWelcome.append(" */");
            LOGGER.error(String.valueOf(errorWelcome));
            // The exception carries only the summary counts. The per-entry details appear only in
            // the error log above.
            throw new RuntimeException(msg);
        } else {
            String successWelcome = "\n" +
                    "/***\n" +
                    " *                    _ooOoo_\n" +
                    " *                   o8888888o\n" +
                    " *                   88\" . \"88\n" +
                    " *                   (| -_- |)\n" +
                    " *                    O\\ = /O\n" +
                    " *                ____/`---'\\____\n" +
                    " *              .   ' \\\\| |// `.\n" +
                    " *               / \\\\||| : |||// \\\n" +
                    " *             / _||||| -:- |||||- \\\n" +
                    " *               | | \\\\\\ - /// | |\n" +
                    " *             | \\_| ''\\---/'' | |\n" +
                    " *              \\ .-\\__ `-` ___/-. /\n" +
                    " *           ___`. .' /--.--\\ `. . __\n" +
                    " *        .\"\" '< `.___\\_<|>_/___.' >'\"\".\n" +
                    " *       | | : `- \\`.;`\\ _ /`;.`/ - ` : | |\n" +
                    " *         \\ \\ `-. \\_ __\\ /__ _/ .-` / /\n" +
                    " * ======`-.____`-.___\\_____/___.-`____.-'======\n" +
                    " *                    `=---='\n" +
                    " *\n" +
                    " * .............................................\n" +
                    " *          佛祖保佑             永无BUG\n" +
                    " */";
            LOGGER.info(successWelcome);
        }
    }

    // Keeps the reader from resolving external entities
    private static void disableExternalEntities(SAXReader reader) {
        // If the parser rejects a feature, only a warning is logged and parsing goes on with the
        // default entity handling. A rejection of the first feature also skips the second call.
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            LOGGER.warn("XML parser does not support disabling external entities", e);
        }
    }

    /**
     * Returns the number of sql entries in this module that are unconfigured or whose file cannot
     * be read; a missing sql.xml counts as zero, an unparsable one as one.
     */
    private int checkSqlResource(String module, String sqlUrl) {
        // The counters are AtomicIntegers because the lambdas can only capture effectively final
        // locals and must still change them.
        AtomicInteger errorNums = new AtomicInteger();
        SafetyInputStreamHelper.getStream(sqlUrl, stream -> {
            SAXReader reader = new SAXReader();
            disableExternalEntities(reader);
            Document document;
            try {
                document = reader.read(stream);
            } catch (DocumentException e) {
                // An unreadable document adds one message and returns early, so none of its
                // entries are checked.
                ERROR_ARRAY.add("Sql映射文件【" + sqlUrl + "】解析失败：" + e.getMessage());
                errorNums.incrementAndGet();
                return;
            }
            Element root = document.getRootElement();
            // Only direct children of the root named "sql" are checked.
            List<Element> sqls = root.elements("sql");
            LOGGER.debug("检查【" + module + "】模块下Sql资源映射，共" + sqls.size() + "个...");
            AtomicInteger i = new AtomicInteger(1);
            AtomicInteger success = new AtomicInteger(0);
            AtomicInteger error = new AtomicInteger(0);
            sqls.forEach(it -> {
                // The index is built before i is incremented, so the third of five entries reads
                // "(3/5)". It appears only in the unconfigured message.
                String index = "(" + i + "/" + sqls.size() + ")";
                String alias = it.attribute("alias").getValue();
                // A null result means SqlMapper has no path registered for this alias.
                String path = sqlMapper.getSql(alias);
                if (path == null) {
                    ERROR_ARRAY.add("Sql【" + alias + "】未配置" + index);
                    error.incrementAndGet();
                } else {
                    try {
                        // The returned text is discarded. The call only proves that the file
                        // behind the alias can be loaded.
                        resourceMapper.getString(ResourceType.SQL, alias, path);
                        success.incrementAndGet();
                    } catch (FileNotFoundException e) {
                        ERROR_ARRAY.add("Sql【" + alias + "】未找到文件：" + path);
                        error.incrementAndGet();
                    } catch (IOException io) {
                        ERROR_ARRAY.add("Sql【" + alias + "】IO异常：" + path);
                        error.incrementAndGet();
                    }
                }
                i.incrementAndGet();
            });
            LOGGER.debug("【" + module + "】模块语法检查完成，共" + sqls.size() + "个,正确" + success.get() + "个,错误" + error.get() + "个");
            // Only the error count leaves this method. The success count is used just for the
            // debug log.
            errorNums.addAndGet(error.get());
        });
        return errorNums.get();
    }

    /**
     * Returns how many logic entries in this module are unconfigured, unreadable or fail to parse.
     * An unparsable logic.xml counts as one error, and a missing one counts as zero.
     */
    private int checkLogicGrammar(String module, String logicUrl) {
        AtomicInteger errorNums = new AtomicInteger();
        SafetyInputStreamHelper.getStream(logicUrl, stream -> {
            SAXReader reader = new SAXReader();
            disableExternalEntities(reader);
            Document document;
            try {
                document = reader.read(stream);
            } catch (DocumentException e) {
                ERROR_ARRAY.add("Logic映射文件【" + logicUrl + "】解析失败：" + e.getMessage());
                errorNums.incrementAndGet();
                return;
            }
            Element root = document.getRootElement();
            List<Element> logics = root.elements("logic");
            LOGGER.debug("检查【" + module + "】模块下Logic语法，共" + logics.size() + "个...");
            AtomicInteger i = new AtomicInteger(1);
            AtomicInteger success = new AtomicInteger(0);
            AtomicInteger error = new AtomicInteger(0);
            // mode is a static field, so the DEBUG setting applies to every ResourceMapper use
            // while the loop runs. The previous value is saved so it can be put back afterwards.
            ResourceMapper.CACHE_MODE previousMode = ResourceMapper.mode;
            ResourceMapper.mode = ResourceMapper.CACHE_MODE.DEBUG;
            logics.forEach(it -> {
                String index = "(" + i + "/" + logics.size() + ")";
                String alias = it.attribute("alias").getValue();
                String path = LogicMapper.getLogic(alias);
                if(path == null) {
                    ERROR_ARRAY.add("Logic【" + alias + "】未配置" + index);
                    error.incrementAndGet();
                } else {
                    try {
                        String source = resourceMapper.getString(ResourceType.LOGIC, alias, path);
                        // Each source is only parsed, never run. A RuntimeException from parse()
                        // is recorded as a compile error with its message.
                        Program program = new Program(source);
                        try {
                            program.parse();
                            success.incrementAndGet();
                        } catch (RuntimeException e) {
                            ERROR_ARRAY.add("Logic【" + alias + "】编译错误：" + e.getMessage());
                            error.incrementAndGet();
                        }
                    } catch (FileNotFoundException e) {
                        ERROR_ARRAY.add("Logic【" + alias + "】未找到文件：" + path);
                        error.incrementAndGet();
                    } catch (IOException io) {
                        ERROR_ARRAY.add("Logic【" + alias + "】IO异常：" + path);
                        error.incrementAndGet();
                    }
                }
                i.incrementAndGet();
            });
            // Puts back the mode saved before the loop, so later loads use the earlier setting.
            ResourceMapper.mode = previousMode;
            LOGGER.debug("【" + module + "】模块语法检查完成，共" + logics.size() + "个,正确" + success.get() + "个,错误" + error.get() + "个");
            errorNums.addAndGet(error.get());
        });
        return errorNums.get();
    }
}
