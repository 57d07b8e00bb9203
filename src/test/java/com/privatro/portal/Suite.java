/*
 * Runs SuiteServer as a child JVM on this test's classpath, and lets tests start it fresh, cut and
 * restore its connection through its stdin, and stop it. start takes a file lock that other JVMs
 * must wait for, kills any earlier child, then blocks reading the child's merged output until it
 * prints the ready line. connect needs a started child; stop does nothing when no child runs.
 */
package com.privatro.portal;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Starts and stops the suite stand-in (stubs/suite) as its own process on 127.0.0.1:443, with the
 * certificate the build made for suite.example. Each start begins from its data file; connect takes
 * the connection away and gives it back while the stand-in keeps what it holds.
 */
final class Suite {
    private static Process process;
    /**
     * Never released here, so the lock lasts until this JVM exits and later starts in the same JVM
     * skip the wait.
     */
    private static FileLock port;

    static synchronized void start() throws Exception {
        // One JVM at a time holds port 443: others wait here until it exits.
        if (port == null) port = FileChannel.open(Path.of(System.getProperty("java.io.tmpdir"), "privatro-suite.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
        // Kills any child from an earlier start, so each start reloads the data file.
        stop();
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
                "com.privatro.suite.SuiteServer", "stubs/suite/data.json", "src/main/assets/native-schema.json", "target/suite/suite.p12", "changeit")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        for (String line; (line = out.readLine()) != null; ) {
            // After the ready line, a thread keeps reading the child's output so a full pipe
            // cannot stall the child; those later lines are discarded.
            if (line.startsWith("suite ready")) { new Thread(() -> { try { while (out.readLine() != null) {} } catch (Exception ignored) {} }).start(); return; }
            System.out.println("suite: " + line);
        }
        throw new IllegalStateException("The suite stand-in did not start");
    }

    /** Takes the connection away or gives it back, as a lost connection does: the stand-in keeps its store and sessions. */
    static synchronized void connect(boolean on) throws Exception {
        process.getOutputStream().write((on ? "online\n" : "offline\n").getBytes(StandardCharsets.UTF_8)); process.getOutputStream().flush();
        // Polls a TCP connect every 50 ms until reachability matches, for at most 200 tries (about
        // 10 s), and returns without error if it never does.
        for (int i = 0; i < 200 && reachable() != on; i++) Thread.sleep(50);
    }

    private static boolean reachable() { try (Socket socket = new Socket("127.0.0.1", 443)) { return true; } catch (IOException e) { return false; } }

    static synchronized void stop() throws Exception {
        // waitFor blocks until the child has exited, so a following start does not overlap the old
        // process.
        if (process != null) { process.destroy(); process.waitFor(); process = null; }
    }
}
