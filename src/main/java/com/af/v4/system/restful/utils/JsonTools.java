/*
 * Loads a classpath resource as an org.json object or array: readText prefixes the name with a
 * slash, reads it as UTF-8 line by line, and throws ServiceException naming the file and the
 * looked-up path when it is absent.
 */
package com.af.v4.system.restful.utils;

import com.af.v4.expression.exception.ServiceException;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonTools {

    public static JSONObject readJsonFile(String fileName) {
        return new JSONObject(readText(fileName));
    }

    public static JSONArray readJsonArrayFile(String fileName) {
        return new JSONArray(readText(fileName));
    }

    private static String readText(String fileName) {
        return SafetyInputStreamHelper.getStringByReader("/" + fileName, reader -> {
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are appended with no separator, so the line breaks are dropped before
                // parsing.
                stringBuilder.append(line);
            }
            return stringBuilder;
        }, errorPath -> {
            throw new ServiceException(fileName + "文件不存在！相关路径：" + errorPath);
        }).toString();
    }
}
