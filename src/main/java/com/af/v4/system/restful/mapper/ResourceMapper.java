/*
 * Reads the text of logic and SQL resources from a path into static caches keyed by alias, one
 * cache per resource type. The shared static mode picks the behaviour: in DEBUG every call rereads
 * the file and stores nothing. The clear methods empty a cache, so the next call for each alias
 * reads the file again.
 */
package com.af.v4.system.restful.mapper;

import com.af.v4.system.restful.exception.FileNotFoundException;
import com.af.v4.system.restful.utils.SafetyInputStreamHelper;
import com.af.v4.system.restful.utils.enums.ResourceType;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * 业务资源(Logic/SQL)读取，非调试模式下按别名缓存
 */
@Component
public class ResourceMapper {
    public enum CACHE_MODE { NORMAL, DEBUG }

    /**
     * Static and mutable, so a change applies to every instance at once.
     */
    public static CACHE_MODE mode = CACHE_MODE.NORMAL;
    private static final Map<String, String> LOGIC_CACHE = new ConcurrentHashMap<>();
    private static final Map<String, String> SQL_CACHE = new ConcurrentHashMap<>();

    public static void clearLogicCache() {
        LOGIC_CACHE.clear();
    }

    public static void clearSqlCache() {
        SQL_CACHE.clear();
    }

    public String getString(ResourceType type, String alias, String path) throws IOException {
        // Any type other than LOGIC uses the SQL cache.
        Map<String, String> cache = type == ResourceType.LOGIC ? LOGIC_CACHE : SQL_CACHE;
        // Lookup is by alias alone, so two paths given under one alias share the text that was
        // read first.
        String text = mode == CACHE_MODE.DEBUG ? null : cache.get(alias);
        if (text == null) {
            text = SafetyInputStreamHelper.getStringByReader(path, reader -> {
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line gains a trailing newline, so lines "a" and "b" yield "a\nb\n",
                    // with a final newline even if the file had none.
                    builder.append(line).append('\n');
                }
                return builder;
            }, errorPath -> {
                // A missing file throws here, before anything is put in the cache.
                throw new FileNotFoundException("资源文件不存在：" + errorPath, errorPath);
            }).toString();
            if (mode != CACHE_MODE.DEBUG) {
                cache.put(alias, text);
            }
        }
        return text;
    }
}
