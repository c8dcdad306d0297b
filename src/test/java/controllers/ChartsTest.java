/*
 * Checks the chart jobs and pages against rows written with raw SQL. The test seeds users,
 * clients, leases, reservations and statistics, then triggers each job over its admin POST route.
 * It asserts the sample tables and the rendered tables, series and CSV exports. sql and count run
 * statements through Ebean and read an integer column aliased c; other test classes reuse them.
 * The purger test seeds rows of different ages to show which are removed and that the total time
 * saved stays the same.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.*;

import com.avaje.ebean.Ebean;

import models.AccessToken;
import models.RedeploysSample;

import org.junit.Test;

import play.mvc.Result;
import support.AppTest;

public class ChartsTest extends AppTest {

  public static void sql(String sql) {
    Ebean.createSqlUpdate(sql).execute();
  }

  public static int count(String sql) {
    // The query must alias its single value as c and return exactly one row for findUnique.
    return Ebean.createSqlQuery(sql).findUnique().getInteger("c");
  }

  static String get(String uri) {
    Result result = route(asAdmin(GET, uri));
    assertEquals(uri, OK, status(result));
    return contentAsString(result);
  }

  @Test
  public void manualJobRunsFillTheSamplesThatThePagesSeriesAndExportsShow() {
    // The total token is created on demand, so its id is read here rather than hard-coded.
    long total = AccessToken.getOrCreateTotalToken().getId();
    // A floating lease and a managed seat since three hours ago, 30 redeploys of 10 s two hours ago.
    sql("INSERT INTO rebel_user (id, email, is_active, created_at) VALUES (100, 'dev@test.example', true, DATEADD('HOUR', -3, NOW()))");
    sql("INSERT INTO rebel_client (id, installation_guid, rebel_user_id, state) VALUES (100, 'guid', 100, 3)");
    // Token 1 is the floating group and token 2 the managed group, as the CSV labels below show.
    sql("INSERT INTO lease (id, token_id, rebel_id, license_type, created_at, updated_at) VALUES (100, 1, 100, 0, DATEADD('HOUR', -3, NOW()), NOW())");
    sql("INSERT INTO seat_reservation (id, access_token_id, rebel_user_id, rebel_client_id, is_active, reserved_at)"
        + " VALUES (100, 2, 100, 100, true, DATEADD('HOUR', -3, NOW()))");
    sql("INSERT INTO statistics (id, token_id, redeploys, duration, created_at) VALUES (100, 1, 30, 10, DATEADD('HOUR', -2, NOW()))");

    // The jobs run in the listed order, and each is expected to answer 200.
    for (String job : new String[] { "seats-sampler", "redeploys-sampler", "sample-aggregator", "license-invalidator", "data-purger", "server-status" }) {
      assertEquals(job, OK, status(route(asAdmin(POST, "/charts/jobs/" + job))));
    }
    // One hour of seats per group and their total; the time saved per hour and day, in ms.
    assertEquals(1, count("SELECT COUNT(*) c FROM seats_sample WHERE interval = 11 AND value = 1 AND token_id = 1"));
    assertEquals(1, count("SELECT COUNT(*) c FROM seats_sample WHERE interval = 11 AND value = 1 AND token_id = 2"));
    assertEquals(1, count("SELECT COUNT(*) c FROM seats_sample WHERE interval = 5 AND value = 2 AND token_id = " + total));
    // 30 redeploys of 10 s make 300 s, stored as 300000 ms.
    assertEquals(300000, count("SELECT SUM(value) c FROM redeploys_sample WHERE interval = 11 AND token_id = 1"));
    assertEquals(300000, count("SELECT SUM(value) c FROM redeploys_sample WHERE interval = 5 AND token_id = " + total));

    String range = "&from=0&to=" + System.currentTimeMillis();
    // The page shows the 300000 ms as 300.
    assertTrue(get("/charts/time-saved").contains("<td>300</td>"));
    // Two seats are in use: the floating lease and the managed reservation.
    assertTrue(get("/charts/usage-history").contains("<td>2</td>"));
    // Series points end with their value, so ",300000]" matches the day point.
    assertTrue(get("/charts/time-saved/series?id=1&interval=5" + range).contains(",300000]"));
    assertTrue(get("/charts/seats-in-use/series?interval=11&id=" + total + range).contains(",2]"));
    String csv = get("/charts/time-saved/csv?interval=11&ids=1," + total + range);
    // Both the floating group line and the total sum line show 300 for the hour.
    assertTrue(csv, csv.matches("(?s).*Floating group +, [-0-9: ]+, 300 .*\\[total sum\\] +, [-0-9: ]+, 300 .*"));
    assertTrue(get("/charts/seats-in-use/csv?interval=5&ids=1,2" + range).matches("(?s).*Floating group.*, 1 .*Managed group.*, 1 .*"));
  }

  @Test
  public void dataPurgerDeletesOnlyOldDataThatIsCountedElsewhere() {
    long total = AccessToken.getOrCreateTotalToken().getId();
    // An hour sample 100 days ago, counted in the day rows (the newest, 50 days ago, still open).
    sql("INSERT INTO redeploys_sample VALUES (DATEADD('DAY', -100, NOW()), " + total + ", 3600000, 11)");
    // The day row 100 days back holds the same 3600000 ms as the hour row, so dropping the hour
    // row loses nothing.
    sql("INSERT INTO redeploys_sample VALUES (CAST(DATEADD('DAY', -100, NOW()) AS DATE), " + total + ", 3600000, 5)");
    sql("INSERT INTO redeploys_sample VALUES (CAST(DATEADD('DAY', -50, NOW()) AS DATE), " + total + ", 0, 5)");
    sql("INSERT INTO redeploys_sample VALUES (DATEADD('DAY', -10, NOW()), " + total + ", 0, 11)");
    // Sampled statistics 40 days old and 5 days old; expired and active leases idle for 400 days.
    sql("INSERT INTO statistics (id, redeploys, duration, created_at) VALUES (1, 1, 1, DATEADD('DAY', -40, NOW())), (2, 1, 1, DATEADD('DAY', -5, NOW()))");
    sql("INSERT INTO lease (id, token_id, expired, updated_at) VALUES (1, 1, true, DATEADD('DAY', -400, NOW())), (2, 1, false, DATEADD('DAY', -400, NOW()))");
    // Counting the day rows only gives 3600000 + 0 ms, which reads as 1.0 here, so the total is in
    // hours.
    assertEquals(1.0, RedeploysSample.getTimeSavedTotal(), 0.001);

    assertEquals(OK, status(route(asAdmin(POST, "/charts/jobs/data-purger"))));
    // Hour rows older than 92 days are gone, while the 10-day-old hour row stays.
    assertEquals(0, count("SELECT COUNT(*) c FROM redeploys_sample WHERE interval = 11 AND created_at < DATEADD('DAY', -92, NOW())"));
    // Three of the four rows remain: both day rows and the recent hour row.
    assertEquals(3, count("SELECT COUNT(*) c FROM redeploys_sample"));
    // A sum of ids of 2 means only id 2 survived: 1 alone would give 1 and both would give 3. So
    // the 40-day statistics row and the expired lease were purged.
    assertEquals(2, count("SELECT SUM(id) c FROM statistics"));
    assertEquals(2, count("SELECT SUM(id) c FROM lease"));
    // The purge leaves the total unchanged.
    assertEquals(1.0, RedeploysSample.getTimeSavedTotal(), 0.001);
  }
}
