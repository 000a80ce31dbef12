/*
 * Checks that getErrorInfo with n = 1 keeps the exception line and one frame for both the outer
 * exception and its cause.
 */
package com.af.v4.system.restful.exception;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ExceptionLogManageTest {

    @Test
    void keepsEachExceptionLineWithAtMostNFrames() {
        Exception cause = new IllegalStateException("inner");
        Exception ex = new RuntimeException("outer", cause);
        String[] lines = ExceptionLogManage.getErrorInfo(ExceptionHelper.stackToString(ex), 1).split("\n");
        // Four lines: the outer line, one frame, the "Caused by:" line and one frame.
        assertEquals(4, lines.length);
        assertEquals("java.lang.RuntimeException: outer", lines[0]);
        assertEquals("Caused by: java.lang.IllegalStateException: inner", lines[2]);
    }
}
