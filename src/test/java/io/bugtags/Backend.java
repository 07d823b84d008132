package io.bugtags;

import io.bugtags.boost.IoUtils;
import io.bugtags.boost.JsonData;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The backend stand-in (stubs/server), started once per test run on a free loopback port, with
 * a fresh folder for what it stores.
 */
public class Backend {
    private static String url;
    private static File store;
    private static final List<String> log = new ArrayList<String>();

    /**
     * Being synchronized and checking for null makes the process start exactly once; every later
     * call returns the cached url.
     */
    public static synchronized String url() throws IOException {
        if (url == null) {
            store = Files.createTempDirectory("backend-store").toFile();
            ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "stubs/server/BackendServer.java", "0", "stubs/server/data", store.getPath());
            // With stderr merged, a startup error shows up as the first line in the exception
            // message, and the drain thread also empties the error output.
            builder.redirectErrorStream(true);
            final Process process = builder.start();
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    process.destroy();
                }
            });
            final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            String first = reader.readLine();
            if (first == null || !first.contains("http://")) {
                throw new IOException("backend stand-in did not start: " + first);
            }
            url = first.substring(first.indexOf("http://"));
            // Keeps reading after the first line so the child never stalls on a full output pipe;
            // each line is added under the log lock.
            Thread drain = new Thread() {
                @Override
                public void run() {
                    try {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            synchronized (log) {
                                log.add(line);
                            }
                        }
                    } catch (IOException ignored) {
                    }
                }
            };
            drain.setDaemon(true);
            drain.start();
        }
        return url;
    }

    /** The lines the backend printed, one per request. */
    public static List<String> log() {
        synchronized (log) {
            // Returns a copy so callers can iterate while the drain thread keeps appending.
            return new ArrayList<String>(log);
        }
    }

    /** The stored issue whose JSON text contains the marker, or null. */
    public static JsonData issueContaining(String marker) throws IOException {
        // listFiles gives null while the issues folder does not exist yet, which ends in null just
        // like no match; if several issues match, the first in listing order wins.
        File[] files = new File(store, "issues").listFiles();
        if (files != null) {
            for (File file : files) {
                String text = IoUtils.readFile(file.getPath());
                if (text.contains(marker)) {
                    return JsonData.create(text);
                }
            }
        }
        return null;
    }

    /** The folder the backend stores into (issues/, files/, devices.log). */
    public static File store() {
        return store;
    }

    /** The files the backend stored from uploads. */
    public static File[] files() {
        File[] files = new File(store, "files").listFiles();
        // Returns an empty array instead of null when nothing has been uploaded yet.
        return files == null ? new File[0] : files;
    }
}
