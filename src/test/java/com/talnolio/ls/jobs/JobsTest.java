/*
 * Runs the scheduled jobs synchronously against seeded data and checks their effects by SQL.
 * Several tests seed rows with distinct ids and assert on SUM(id) of the changed rows, so one
 * number shows exactly which rows a job touched. The migration test clears cached static state in
 * Configuration through reflection, which mimics a restart between runs. The export test writes a
 * file into the working directory and removes it, and its renamed form, in a finally block.
 */
package com.talnolio.ls.jobs;

import static controllers.ChartsTest.count;
import static controllers.ChartsTest.sql;
import static org.junit.Assert.*;

import com.talnolio.ls.Configuration;
import com.talnolio.ls.dto.reporting.StatisticsEvent;
import com.talnolio.ls.enums.RebelClientState;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;

import models.AccessToken;
import models.License;
import models.RebelClient;
import models.Setting;
import models.Statistics;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.Test;

import support.AppTest;

public class JobsTest extends AppTest {

  @Test
  public void leaseExpiratorEndsIdleOnlineLeasesAndEndedOrFaultyOfflineLeases() {
    // Five leases on token 1: online and idle for 3 minutes, online and fresh, offline and ended
    // an hour ago, offline and valid for another day, offline with no end date.
    sql("INSERT INTO lease (id, token_id, offline, updated_at, valid_until) VALUES (1, 1, false, DATEADD('MINUTE', -3, NOW()), NULL),"
        + " (2, 1, false, NOW(), NULL), (3, 1, true, NOW(), DATEADD('HOUR', -1, NOW())), (4, 1, true, NOW(), DATEADD('DAY', 1, NOW())),"
        + " (5, 1, true, NOW(), NULL)");
    LeaseExpiratorJob.getInstance().run();
    // 1 + 3 + 5 = 9: the idle online lease, the ended offline lease and the offline lease without
    // an end are expired; 2 and 4 are not.
    assertEquals(9, count("SELECT SUM(id) c FROM lease WHERE expired"));
  }

  @Test
  public void licenseInvalidatorGivesEachExpiredLicenseOneEventAndDeletesLicensesFailingVerification() {
    License expired = license(-1);
    license(30);
    LicenseInvalidatorJob job = LicenseInvalidatorJob.getInstance();
    // The first call makes one event for the expired license; the second finds it already recorded
    // and makes none.
    assertEquals(1, job.createEventsForExpiredLicenses());
    assertEquals(0, job.createEventsForExpiredLicenses());
    assertEquals(1, count("SELECT COUNT(*) c FROM event WHERE type = 'LICENSE_EXPIRE' AND reference_id = " + expired.getId()));
    // The vendor key verifies no license here.
    job.run();
    // A count of 0 means the 30-day license was deleted as well, not only the expired one.
    assertEquals(0, License.find.findRowCount());
  }

  /**
   * The uid is built from daysValid so the two licenses differ; each starts 60 days ago with 5
   * seats.
   */
  private static License license(int daysValid) {
    License license = new License();
    license.setUid("uid" + daysValid);
    license.setSeats(5);
    license.setValidFrom(DateUtils.addDays(new Date(), -60));
    license.setValidUntil(DateUtils.addDays(new Date(), daysValid));
    license.setRawLicense(new byte[] { 1 });
    license.save();
    return license;
  }

  @Test
  public void confirmationExpiratorTimesOutStalePendingAndActivatedClients() {
    sql("INSERT INTO rebel_user (id) VALUES (1)");
    sql("INSERT INTO rebel_client (id, installation_guid, rebel_user_id, state) VALUES (1, 'a', 1, 1), (2, 'b', 1, 1), (3, 'c', 1, 2), (4, 'd', 1, 2)");
    // Confirmations: client 1 created 11 minutes ago and never activated, client 2 created now,
    // client 3 activated 11 minutes ago, client 4 activated now.
    sql("INSERT INTO rebel_client_confirmation (id, rebel_client_id, created_at, activated_at) VALUES (1, 1, DATEADD('MINUTE', -11, NOW()), NULL),"
        + " (2, 2, NOW(), NULL), (3, 3, DATEADD('HOUR', -1, NOW()), DATEADD('MINUTE', -11, NOW())), (4, 4, DATEADD('HOUR', -1, NOW()), NOW())");
    RebelClientConfirmationExpiratorJob.getInstance().run();
    // 1 + 3 = 4: only the two clients whose confirmation step is 11 minutes old time out.
    assertEquals(4, count("SELECT SUM(id) c FROM rebel_client WHERE state = " + RebelClientState.TIMED_OUT.getCode()));
  }

  @Test
  public void migrationsRunOnceAndAreSkippedAfterARestart() throws Exception {
    sql("INSERT INTO rebel_user (id) VALUES (1)");
    sql("INSERT INTO rebel_client (id, installation_guid, rebel_user_id) VALUES (1, 'a', 1)");
    // Without this, the jobs would reuse migration flags read from an earlier test's database.
    forgetMigrationState();
    MigrateTo211Job.getInstance().run();
    MigrateTo3Job.getInstance().run();
    // The first run creates the total token and gives the stateless client a state of CONFIRMED.
    assertNotNull(AccessToken.getTotalToken());
    assertEquals(RebelClientState.CONFIRMED, RebelClient.findByGUID("a").getState());
    assertTrue(Setting.getVersion211MigrationsComplete() && Setting.getVersion3MigrationsComplete());

    // The migration results are undone while the completion settings stay "true". After the flags
    // are cleared again, the jobs must read those settings and skip, which leaves the token
    // missing and the state null.
    sql("DELETE FROM access_token WHERE is_total_token");
    sql("UPDATE rebel_client SET state = NULL");
    forgetMigrationState();
    MigrateTo211Job.getInstance().run();
    MigrateTo3Job.getInstance().run();
    assertNull(AccessToken.getTotalToken());
    assertNull(RebelClient.findByGUID("a").getState());
  }

  /**
   * Configuration keeps the migration state of the database it read first; a restart reads it anew.
   */
  private static void forgetMigrationState() throws Exception {
    // set(null, ...) works because these are static fields; setAccessible allows writing private
    // ones.
    for (String name : new String[] { "version211MigrationsStarted", "version211MigrationsComplete", "version3MigrationsComplete" }) {
      Field field = Configuration.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, null);
    }
  }

  @Test
  public void reportingJobsBuildTheirMessagesButSendNothingOutsideProd() {
    // The vendor's update server is unreachable: the checker logs it and returns.
    new LatestVersionCheckerJob().run();
    // Both messengers return null here, with no message sent.
    assertNull(IdentifyEventMessengerJob.getInstance().call());
    assertNull(StatisticsEventMessengerJob.getInstance().call());
    // A default StatisticsEvent marshals its total time saved as 0.0.
    assertTrue(EventMessengerJob.marshal(new StatisticsEvent()).contains("\"Time Saved Total (h)\":0.0"));
  }

  @Test
  public void exportFileIsImportedIntoStatisticsAndSamplesAndRenamed() throws Exception {
    // The total token exists before the import, so its id can filter the samples below.
    long total = AccessToken.getOrCreateTotalToken().getId();
    File export = new File("jr-license-server-export.xml");
    File migrated = new File("jr-license-server-export.xml.migrated");
    // Every heartbeat is stamped two hours ago (7,200,000 ms).
    String row = "<ROW><TIMESTAMP>" + (System.currentTimeMillis() - 7200000) + "</TIMESTAMP><REDEPLOYCOUNT>";
    // Three heartbeats with 3, 2 and 0 redeploys; only the first carries an average redeploy time.
    FileUtils.write(export, "<EXPORT><LICENSE><ROW><RAWLICENSE>bm8gbGljZW5zZQ==</RAWLICENSE></ROW></LICENSE><HEARTBEAT>"
        + row + "3</REDEPLOYCOUNT><AVGREDEPLOYTIME>10</AVGREDEPLOYTIME></ROW>" + row + "2</REDEPLOYCOUNT></ROW>" + row + "0</REDEPLOYCOUNT></ROW>"
        + "</HEARTBEAT></EXPORT>", "UTF-8");
    try {
      new DataMigratorJob().run();
      assertTrue(migrated.exists() && !export.exists());
      // The license in the export is not kept.
      assertEquals(0, License.find.findRowCount());
      // Three heartbeats give two rows, so the one with 0 redeploys produces no statistics row.
      assertEquals(2, Statistics.getTotalCount());
      // 3 redeploys of 10 s and 2 of the default 146 s, in ms.
      assertEquals(322000, count("SELECT SUM(value) c FROM redeploys_sample WHERE interval = 11 AND token_id = " + total));
    } finally {
      // Both names are deleted, since which one exists depends on how far the job got.
      export.delete();
      migrated.delete();
    }
  }
}
