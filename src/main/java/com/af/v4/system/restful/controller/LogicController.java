/*
 * Exposes /logic/{logicName} over GET and POST. Both run the named logic through
 * LogicService.runMain with the parameters as a JSON string. GET builds that string from the query
 * parameters, and POST passes JSON bodies through but wraps any other body together with the
 * request headers. runMain then moves a {header, content} result's headers onto the HTTP response
 * and normalises the value into a map or list for R.ok. /logic/clearall empties the ResourceMapper
 * logic and SQL caches.
 */
package com.af.v4.system.restful.controller;

import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.log.annotation.Log;
import com.af.v4.system.common.log.enums.BusinessType;
import com.af.v4.system.restful.mapper.ResourceMapper;
import com.af.v4.system.restful.service.LogicService;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/logic")
public class LogicController {
    private final LogicService logicService;

    public LogicController(LogicService logicService){
        this.logicService = logicService;
    }
    @Log(title = "调用Logic(GET)", businessType = BusinessType.LOGIC)
    @GetMapping(value = "{logicName}", produces = "application/json")
    public R<Object> runGet(@PathVariable("logicName") String logicName, HttpServletResponse response,
                            HttpServletRequest request) {
        Map<String, String[]> parameterMap = request.getParameterMap();
        // Each parameter value is a String[], so the JSON holds arrays: ?id=5&id=6 becomes
        // {"id":["5","6"]}.
        JSONObject params = new JSONObject(parameterMap);
        String values = params.toString();
        return runMain(logicName, values, response);
    }
    @Log(title = "调用Logic", businessType = BusinessType.LOGIC)
    @PostMapping(value = "{logicName}", produces = "application/json")
    public R<Object> run(@PathVariable("logicName") String logicName, @RequestBody String values,
                         HttpServletResponse response, HttpServletRequest request) {
        values = getValues(values, request);
        return runMain(logicName, values, response);
    }
    /**
     * GET /logic/clearall reaches this literal mapping rather than the {logicName} pattern,
     * because Spring prefers the more specific path.
     */
    @Log(title = "清理所有缓存", businessType = BusinessType.CLEAR_CACHE)
    @GetMapping(value = "/clearall", produces = "application/json")
    public R<String> clearAllCache() {
        ResourceMapper.clearLogicCache();
        ResourceMapper.clearSqlCache();
        return R.ok("ok");
    }

    /**
     * 若values不以{开头,则当作字符串处理，包装成json，element key = "str"
     * 同时将请求头封装进header属性
     */
    private String getValues(String values, HttpServletRequest request) {
        // Only a body whose first character is "{" passes unchanged; a JSON array body such as
        // "[1]" is wrapped as a string too. Example: body "abc" becomes
        // {"str":"abc","header":{...}}.
        if (!values.startsWith("{")) {
            JSONObject paramJson = new JSONObject();
            //非Json，当成字符串处理
            paramJson.put("str", values);

            Enumeration<String> headerNames = request.getHeaderNames();
            if (headerNames != null) {
                JSONObject header = new JSONObject();
                while (headerNames.hasMoreElements()) {
                    String headerName = headerNames.nextElement();
                    // For a repeated header, getHeader gives only its first value.
                    header.put(headerName,request.getHeader(headerName));
                }

                paramJson.put("header",header);
            }
            values = paramJson.toString();
        }
        return values;
    }


    private R<Object> runMain(String logicName, String values,HttpServletResponse response) {
        Object runResult  = logicService.runMain(logicName, values);
        //若返回值是{header:{},content:""}格式
        if (runResult instanceof JSONObject object) {
            // Both keys are needed. Each header value is stringified with String.valueOf, and
            // content then replaces the whole result.
            if (object.has("header") && object.has("content")) {
                JSONObject paramHeader = object.getJSONObject("header");
                for (String key : paramHeader.keySet()) {
                    response.setHeader(key,String.valueOf(paramHeader.get(key)));
                }
                runResult = object.get("content");
            }
        }

        Object result  ;
        // JSONObject and JSONArray are turned into plain Map and List. A scalar is wrapped: a
        // result of 42 is returned as {"value":"42"}.
        if (runResult instanceof JSONObject json) {
            result = json.toMap();
        } else if (runResult instanceof JSONArray array) {
            result = array.toList();
        } else if (runResult instanceof Map || runResult instanceof Collection) {
            result = runResult;
        } else {
            Map<String, Object> objResult = new HashMap<>();
            objResult.put("value", runResult.toString());
            result = objResult;
        }


        return R.ok(result);
    }

}
