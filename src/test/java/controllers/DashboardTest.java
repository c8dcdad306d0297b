/*
 * Seeds yesterday's day samples for the total token and a set of events, then renders the
 * dashboard as the admin. It checks the groups, the latest events and the total series values. A
 * request without a session is sent to login first.
 */
package controllers;

import static org.junit.Assert.*;
import static play.test.Helpers.*;

import com.avaje.ebean.Ebean;

import java.util.Date;

import models.AccessToken;
import models.Event;
import models.EventType;

import org.apache.commons.lang.time.DateUtils;
import org.junit.Test;

import support.AppTest;

public class DashboardTest extends AppTest {

  @Test
  public void dashboardShowsGroupsLatestEventsAndTotalSeries() {
    assertEquals("/login", header(LOCATION, route(fakeRequest(GET, "/"))));

    Long total = AccessToken.getOrCreateTotalToken().getId();
    // Truncating on Calendar.DATE (5) gives today's midnight, and one day back is the start of
    // yesterday.
    Date yesterday = DateUtils.addDays(DateUtils.truncate(new Date(), 5), -1);
    for (String table : new String[] { "seats_sample", "redeploys_sample" }) {
      Ebean.createSqlUpdate("INSERT INTO " + table + " (created_at, token_id, value, interval) VALUES (:at, :token, :value, 5)")
          .setParameter("at", yesterday).setParameter("token", total).setParameter("value", 17000).execute();
    }
    Event.add(EventType.ACCESS_TOKEN_EMAIL_SENT, admin, (Object) null);
    // Pushes the only existing event back a day. Only the ten added afterwards appear on the page.
    Ebean.createSqlUpdate("UPDATE event SET created_at = DATEADD('DAY', -1, NOW())").execute();
    for (int i = 0; i < 10; i++) {
      Event.add(EventType.ROLE_CREATION, admin, (Object) null);
    }

    String page = contentAsString(route(asAdmin(GET, "/")));
    assertTrue(page.contains("Floating group") && page.contains("Managed group"));
    assertTrue(page.contains("ROLE_CREATION") && !page.contains("ACCESS_TOKEN_EMAIL_SENT"));
    // The same 17000 shows raw in one table and as 17, divided by 1000, in the other.
    assertTrue(page.contains("<td>17000</td>") && page.contains("<td>17</td>"));
  }
}
