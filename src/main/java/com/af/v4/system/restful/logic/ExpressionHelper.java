package com.af.v4.system.restful.logic;

import com.af.v4.expression.Program;

import java.util.Map;

/**
 * 表达式执行
 */
public class ExpressionHelper {

    /**
     * Compiles the source and runs it with params as its variables, returning its value.
     */
    public static Object run(String source, Map<String, Object> params) {
        // Parses the source anew on every call; nothing is cached between runs.
        return new Program(source).run(params);
    }
}
