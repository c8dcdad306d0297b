/*
 * Renders the dashboard for a logged-in subject, combining active tokens, the ten latest events
 * and the total token's time-saved and seats-in-use series for the last fourteen days. It reuses
 * the static series builders in Charts with the same default interval and range as the chart
 * pages, and times the whole render for the performance logger.
 */
package controllers;

import be.objectify.deadbolt.core.models.Subject;
import be.objectify.deadbolt.java.utils.PluginUtils;
import be.objectify.deadbolt.java.utils.RequestUtils;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.talnolio.ls.Global;

import java.util.Date;

import models.AccessToken;
import models.Event;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.core.enhancers.PropertiesEnhancer;
import play.mvc.Http;
import play.mvc.Result;
import play.twirl.api.Content;

import views.html.dashboard.index;

/**
 * Dashboard page controller.
 */
@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class Dashboard extends BaseController {

  /*
   * The private logger instance.
   */
  private static final Logger log = LoggerFactory.getLogger(Dashboard.class);

  /**
   * Separate logger from Global that takes the timing output, kept apart from log.
   */
  private static final Logger perfLog = Global.getPerformanceLogger();

  /**
   * Render the dashboard page.
   */
  public static Result index() {

    StopWatch sw = new StopWatch();
    sw.start();

    Subject subject = null;
    try {
      subject = RequestUtils.getSubject(PluginUtils.getDeadboltHandler(), Http.Context.current());
    } catch (Exception e) {
      // subject stays null and the user is sent to the login page
    }

    // Redirecting here means no chart queries run for anonymous requests.
    if (subject == null) {
      return redirect(routes.Application.login());
    }

    Integer interval = 5;
    Date to = DateUtils.truncate(new Date(), interval);
    Date from = DateUtils.addDays(to, -14);
    // 0 is the fallback when no total token exists, so the series queries still run and the page
    // renders instead of failing.
    Long totalTokenId = 0L;
    AccessToken totalToken = AccessToken.getTotalToken();
    if (totalToken != null) {
      totalTokenId = totalToken.getId();
    } else {
      log.warn("WARNING! Total-token id cannot be found! Charts will probably be unavailable!!");
    }

    ObjectNode tsSeries = Charts.getTimeSavedSeries(totalTokenId, interval, from, to);
    ObjectNode siuSeries = Charts.getSeatsInUseSeries(totalTokenId, interval, from, to);

    Content result = index.render(AccessToken.allActive(), Event.latest(10), tsSeries, siuSeries, from, to, interval);
    sw.stop();
    perfLog.debug("Rendering dasboard completed in {} ms.", sw.getTime());
    return ok(result);
  }
}
