package com.af.v4.system.restful.exception;

/**
 * 异常日志精简
 */
public class ExceptionLogManage {

    /**
     * Keeps the first line and each "Caused by:" line of a stack trace, with at most n "at" frames
     * under each.
     */
    public static String getErrorInfo(String stack, int n) {
        StringBuilder result = new StringBuilder();
        int frames = 0;
        for (String line : stack.split("\\R")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("at ")) {
                // frames keeps counting past n, so extra frames are dropped until the next Caused
                // by line.
                if (frames++ < n) {
                    result.append(line).append('\n');
                }
            } else if (result.length() == 0 || trimmed.startsWith("Caused by:")) {
                result.append(line).append('\n');
                frames = 0;
            }
        }
        return result.toString();
    }
}
