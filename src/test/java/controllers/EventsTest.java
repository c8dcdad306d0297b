/*
 * Adds one token-creation event and eleven role-creation events. It then reads the admin events
 * page with different paging and sort queries and checks that an injected sort column is refused.
 */
package controllers;

import static org.junit.Assert.*;
import static play.test.Helpers.*;

import models.Event;
import models.EventType;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;

import play.mvc.Result;
import support.AppTest;

public class EventsTest extends AppTest {

  static String page(String query) {
    return contentAsString(route(asAdmin(GET, "/events" + query)));
  }

  @Test
  public void eventsArePagedTenAPageAndSortedByAnyColumn() {
    Event.add(EventType.ACCESS_TOKEN_CREATION, admin, (Object) null);
    for (int i = 0; i < 11; i++) {
      Event.add(EventType.ROLE_CREATION, admin, (Object) null);
    }
    // With 12 events, page 0 sorted by id holds ten role events, and the earliest event lands on
    // page=1.
    assertEquals(10, StringUtils.countMatches(page("?sortBy=id"), "<td>ROLE_CREATION</td>"));
    assertTrue(page("?sortBy=id&page=1").contains("ACCESS_TOKEN_CREATION"));
    assertTrue(page("?sortBy=type&order=asc").contains("ACCESS_TOKEN_CREATION"));
    // Sorting by type descending pushes the token event off the first page.
    assertFalse(page("?sortBy=type&order=desc").contains("ACCESS_TOKEN_CREATION"));

    Result refused = route(asAdmin(GET, "/events?sortBy=id%3Bdrop%20table%20event"));
    assertEquals(BAD_REQUEST, status(refused));
    assertTrue(contentAsString(refused).contains("Invalid sort column"));
    // All 12 rows are still there after the refused request.
    assertEquals(12, Event.find.findRowCount());
  }
}
