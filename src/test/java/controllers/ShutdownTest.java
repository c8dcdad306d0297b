/*
 * Starts the server as a separate JVM on a free port in a new temporary folder, waits until it
 * answers, requests /shutdown and checks that the process exits with status 0 and has left its H2
 * database file under data/db. The get helper returns null on any failure, which also serves as
 * the "not up yet" signal for the polling loop.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * The README's prod start in a folder of its own; the shutdown path called from this machine stops it.
 */
public class ShutdownTest {

  @Test
  public void shutdownFromLoopbackStopsTheProdServer() throws Exception {
    File dir = Files.createTempDirectory("ls-prod").toFile();
    int port;
    // Binding to port 0 finds a free port, and the socket is closed again so the child process can
    // bind it.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // The classpath is the compiled classes plus the list in target/classpath.txt, joined with
    // ':'.
    String classpath = new File("target/classes").getAbsolutePath() + ":" + new String(Files.readAllBytes(Paths.get("target/classpath.txt"))).trim();
    Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classpath, "-Dhttp.port=" + port,
        "-Drebel.ls.ignoreDuplicate=true", "play.core.server.NettyServer", ".").directory(dir).redirectErrorStream(true)
        .redirectOutput(new File(dir, "server.log")).start();
    try {
      String base = "http://127.0.0.1:" + port;
      // Polls at most 120 times, 500 ms apart, which gives the server about a minute to start.
      for (int i = 0; i < 120 && get(base + "/") == null; i++) {
        Thread.sleep(500);
      }
      assertEquals("Shutdown", get(base + "/shutdown"));
      assertTrue(server.waitFor(60, TimeUnit.SECONDS));
      assertEquals(0, server.exitValue());
      assertTrue(new File(dir, "data/db/db.h2.db").isFile());
    } finally {
      // destroy in finally ends the child process even when the shutdown or an assertion failed.
      server.destroy();
    }
  }

  private static String get(String url) {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      // Redirects are not followed, so a redirect from the root page still counts as an answer.
      connection.setInstanceFollowRedirects(false);
      try (InputStream in = connection.getInputStream()) {
        return IOUtils.toString(in, "UTF-8");
      }
    } catch (Exception e) {
      return null;
    }
  }
}
