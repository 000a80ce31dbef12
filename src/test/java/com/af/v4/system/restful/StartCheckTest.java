package com.af.v4.system.restful;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartCheckTest {

    /**
     * Starts the program with the module "bad" of broken/module.xml: a logic that does not parse,
     * a mapped logic file and a mapped SQL file that are missing.
     */
    @Test
    void brokenModuleStopsTheStart() throws Exception {
        String broken = Path.of(getClass().getResource("/broken").toURI()).toString();
        Path log = Files.createTempFile("start", ".log");
        // A separate JVM is needed because the failed check ends the process. broken comes first
        // on the class path, so its module.xml is found first.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", broken + File.pathSeparator + System.getProperty("java.class.path"),
                Application.class.getName(), "--server.port=0")
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // A start that hangs past two minutes is killed rather than blocking the build.
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        String out = Files.readString(log);
        assertNotEquals(0, process.exitValue(), out);
        // Both summaries, adjacent and in this order: two logic errors, then one SQL error.
        assertTrue(out.contains("Logic强制检查未通过，共有2项错误\nSQL强制检查未通过，共有1项错误"), out);
    }
}
