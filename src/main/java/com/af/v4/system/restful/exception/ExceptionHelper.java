/*
 * Renders an exception's stack trace, including its causes, into a String by printing through a
 * PrintWriter over a StringWriter.
 */
package com.af.v4.system.restful.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常处理
 */
public class ExceptionHelper {

    public static String stackToString(Exception ex) {
        StringWriter sw = new StringWriter();
        try (PrintWriter w = new PrintWriter(sw)) {
            ex.printStackTrace(w);
            return sw.toString();
        }
    }

}
