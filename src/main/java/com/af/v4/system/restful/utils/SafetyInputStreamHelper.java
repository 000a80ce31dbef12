/*
 * Opens resources from the classpath root with Class.getResourceAsStream, giving every path a
 * leading slash first. getStream passes an open stream to a callback and closes it afterwards; if
 * the resource is absent, it calls the not-found callback with the normalized path instead.
 * getStringByReader wraps the stream in a UTF-8 BufferedReader and returns whatever the reader
 * callback builds. IOExceptions are rethrown wrapped in RuntimeException.
 */
package com.af.v4.system.restful.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

public class SafetyInputStreamHelper {
    public static void getStream(String path, StreamRunnable runnable) {
        // The default not-found callback does nothing, so a missing resource is silently skipped.
        getStream(path, runnable, notFindPath -> {});
    }

    public static void getStream(String path, StreamRunnable runnable, NotFindable notFindable) {
        // "config/a.json" becomes "/config/a.json". This resolves it against the classpath root
        // instead of this class's package.
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        try (InputStream stream = SafetyInputStreamHelper.class.getResourceAsStream(path)) {
            if (stream != null) {
                runnable.run(stream);
            } else {
                notFindable.run(path);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean hasResource(String path) {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return SafetyInputStreamHelper.class.getResource(path) != null;
    }

    public static StringBuilder getStringByReader(String path, ReaderRunnable runnable, NotFindable notFindable) {
        AtomicReference<StringBuilder> builder = new AtomicReference<>();
        getStream(path, stream -> {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                builder.set(runnable.run(br));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }, notFindable);
        // Returns null when the resource is missing and the not-found callback returns normally.
        return builder.get();
    }

    @FunctionalInterface public interface StreamRunnable {void run(InputStream stream);}

    @FunctionalInterface public interface ReaderRunnable {StringBuilder run(BufferedReader reader) throws IOException;}

    @FunctionalInterface public interface NotFindable {void run(String path);}
}
