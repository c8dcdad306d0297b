/*
 * Runs reset-password.sh against the database file of a stopped application. config points H2 at a
 * file under the data directory, so the script, started in that directory, opens the same
 * database. The test first checks the usage message and exit code 1 of a plain run. It then stops
 * the app and drives the script under script(1) with scripted answers. Finally it restarts the app
 * from the same configuration and logs in with the new password.
 */
package com.talnolio.ls.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.*;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import models.LicenseServerUser;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import support.AppTest;

/**
 * reset-password.sh under a pseudo-terminal (script from util-linux), against the database file of a
 * stopped server that was started from the same folder.
 */
public class PasswordResetterTest extends AppTest {

  /**
   * Kept so the application can be restarted with identical settings.
   */
  private Map<String, Object> conf;

  /**
   * Data directory; the script runs with it as working directory.
   */
  private File dir;

  @Override
  protected Map<String, Object> config() throws IOException {
    conf = super.config();
    dir = new File((String) conf.get("rebel.ls.dataDir"));
    // A file database under dir/data/db lets a separate process open it once the app has stopped.
    conf.put("db.default.url", "jdbc:h2:" + dir + "/data/db/db;MVCC=TRUE");
    return conf;
  }

  @Test
  public void resetPasswordScriptSetsANewPassword() throws Exception {
    String script = new File("reset-password.sh").getAbsolutePath();
    // Without a pseudo-terminal, the run must exit with 1 and print the usage text.
    assertTrue(run(1, "", script, "list").startsWith("\nUsage: reset-password.[sh|cmd]"));

    // The app is stopped first so the script can open the database file.
    stop(app);
    // script -qec runs the command quietly on a pseudo-terminal, returns the command's exit code
    // and writes its transcript to /dev/null. The input tries an unknown email, lists users, then
    // picks the admin and gives the new password.
    String out = run(0, "\nnobody@test.example\nlist\n" + ADMIN_EMAIL + "\nnew-secret\n", "script", "-qec", script, "/dev/null");
    assertTrue(out, out.contains("No user with email 'nobody@test.example' found"));
    // The pseudo-terminal turns newlines into \r\n, hence the expected line ending.
    assertTrue(out, out.contains("List of user emails in the system:\r\n" + ADMIN_EMAIL));
    assertTrue(out, out.contains("Password was successfully updated!"));

    // A fresh application on the same file shows that the new password was stored.
    app = fakeApplication(conf);
    start(app);
    assertNotNull(LicenseServerUser.authenticate(ADMIN_EMAIL, "new-secret"));
  }

  private String run(int exitCode, String input, String... command) throws Exception {
    // stderr is merged into stdout so every message lands in the returned output.
    Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
    // Closing stdin after writing gives the script end of input once the answers are used.
    try (OutputStream in = process.getOutputStream()) {
      in.write(input.getBytes("UTF-8"));
    }
    String out = IOUtils.toString(process.getInputStream(), "UTF-8");
    // The output serves as the failure message when the exit code differs.
    assertEquals(out, exitCode, process.waitFor());
    return out;
  }
}
