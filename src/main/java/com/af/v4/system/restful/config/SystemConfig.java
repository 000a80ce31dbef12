/*
 * Loads systemConfig.json once and exposes its values through four nested holder classes. Each
 * holder's static initializer calls load(), so whichever holder is touched first triggers the
 * read. load() fills the static fields of all four holders. Missing required keys abort with an
 * exception. An absent fileRootPath falls back to a default, and an absent dataSecurity section
 * turns both checks off.
 */
package com.af.v4.system.restful.config;

import com.af.v4.expression.exception.ServiceException;
import com.af.v4.system.restful.exception.FileNotFoundException;
import com.af.v4.system.restful.utils.JsonTools;
import com.af.v4.system.restful.utils.SafetyInputStreamHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 首次访问配置项时加载systemConfig.json配置参数
 */
public class SystemConfig {

    public static final String CONFIG_PATH = "systemConfig.json";
    private static final Logger LOGGER = LoggerFactory.getLogger(SystemConfig.class);
    private static boolean isLoaded = false;

    private static void load() {
        if (!isLoaded) {
            // The flag is raised before any reading. Writing to another holder's field below
            // starts that holder's static initializer, which calls load() again; the flag makes
            // that nested call return at once instead of re-entering.
            isLoaded = true;
            // A missing file fails the first access to any holder with the config path attached.
            if (!SafetyInputStreamHelper.hasResource(CONFIG_PATH)) {
                throw new FileNotFoundException("系统配置文件"+CONFIG_PATH+"不存在",CONFIG_PATH);
            }
            JSONObject params = JsonTools.readJsonFile(CONFIG_PATH);
            JSONObject system = params.getJSONObject("system");
            if (!system.has("webAppName")) {
                throw new ServiceException("systemConfig.json中服务应用模块名参数[system:webAppName]不存在，请配置该参数为web应用名称，如revenue,webmeter等");
            }
            System.webAppName = system.getString("webAppName");
            JSONObject resources = params.getJSONObject("resources");
            if (!resources.has("fileRootPath")) {
                LOGGER.warn("systemConfig.json中资源根目录参数[resources:fileRootPath]不存在，以按照缺省值[D:/"+ System.webAppName +"Res]配置");
            }
            // Example: with webAppName "revenue" and no fileRootPath, the root becomes
            // "D:/revenueRes".
            Resources.fileRootPath = resources.optString("fileRootPath","D:/"+ System.webAppName +"Res");
            // When the key is absent, extraPaths stays null.
            if (resources.has("extraPaths")) {
                Resources.extraPaths = resources.getJSONObject("extraPaths");
            }
            JSONObject hibernate = params.getJSONObject("hibernate");
            if (!hibernate.has("dialect")) {
                throw new ServiceException("systemConfig.json中Hibernate方言类参数[hibernate:dialect]不存在");
            }
            if (!hibernate.has("cfgLocations")) {
                throw new ServiceException("systemConfig.json中Hibernate实体配置参数[hibernate:cfgLocations]不存在");
            }
            Hibernate.dialect = hibernate.getString("dialect");
            Hibernate.cfgLocations = hibernate.getJSONArray("cfgLocations");
            // subclass is optional: optJSONArray gives null when it is absent, which
            // hasSubClassArray reports as false.
            Hibernate.subClassArray = hibernate.optJSONArray("subclass");
            if (params.has("dataSecurity")) {
                JSONObject dataSecurity = params.getJSONObject("dataSecurity");

                DataSecurity.enableDataEncryption = dataSecurity.optBoolean("enableDataEncryption", false);
                // Once a dataSecurity section exists, aesKey is required, since org.json getString
                // throws when the key is absent. Without the section, aesKey stays null and
                // hasAesKey returns false.
                DataSecurity.aesKey = dataSecurity.getString("aesKey");
                DataSecurity.injectionCheck = dataSecurity.optBoolean("injectionCheck", false);
            } else {
                DataSecurity.enableDataEncryption = false;
                DataSecurity.injectionCheck = false;
            }
        }
    }

    public static class System {
        private static String webAppName;
        static {
            load();
        }

        public static String getWebAppName() {
            return System.webAppName;
        }
    }
    public static class Resources {
        private static String fileRootPath;
        private static JSONObject extraPaths;
        static {
            load();
        }
        public static String getFileRootPath() {
            return Resources.fileRootPath;
        }
        public static String getExtraPath(String key) {
            // org.json getString throws when the key is not present, rather than returning null.
            return extraPaths.getString(key);
        }
    }

    public static class Hibernate {
        private static String dialect;
        private static JSONArray cfgLocations;
        private static JSONArray subClassArray;
        static {
            load();
        }
        public static String getDialect() {
            return Hibernate.dialect;
        }
        public static JSONArray getCfgLocations() {
            return Hibernate.cfgLocations;
        }
        public static JSONArray getSubClassArray() {
            return Hibernate.subClassArray;
        }
        public static boolean hasSubClassArray() {
            return Hibernate.subClassArray != null;
        }
    }

    public static class DataSecurity {
        private static Boolean enableDataEncryption;
        private static String aesKey;
        private static Boolean injectionCheck;
        static {
            load();
        }
        public static boolean getEnableDataEncryption() {
            // Auto-unboxes the Boolean. Both branches of load() assign it, so it is non-null once
            // loading has finished.
            return DataSecurity.enableDataEncryption;
        }
        public static String getAesKey() {
            return DataSecurity.aesKey;
        }
        public static boolean hasAesKey() {
            return DataSecurity.aesKey != null;
        }
        public static boolean getInjectionCheck() {
            return DataSecurity.injectionCheck;
        }
    }
}
