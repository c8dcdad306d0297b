/*
 * Sends one ReportMessage as JSON to the Segment HTTP API and logs the outcome. run and call pass
 * the message given at construction to sendMessage. sendMessage goes ahead only when usage
 * reporting is allowed, the app runs in production mode and the message is non-null. It then
 * marshals the message, posts it to the base URL plus the message's method, and returns the JSON
 * at once. A later callback logs the response status and the time since sending.
 */
package com.talnolio.ls.jobs;

import com.talnolio.ls.Configuration;
import com.talnolio.ls.dto.reporting.ReportMessage;
import com.talnolio.ls.util.StopWatchUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.time.StopWatch;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.Play;
import play.core.enhancers.PropertiesEnhancer;
import play.libs.F;
import play.libs.ws.WS;
import play.libs.ws.WSResponse;

@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class EventMessengerJob implements Runnable {

  /**
   * Sent as the secret field of every payload and masked in the debug log.
   */
  private static final String SECRET = "SEGMENT_WRITE_KEY";
  private static final String URL = "https://api.segment.io/v1/";

  private static final Logger log = LoggerFactory.getLogger(EventMessengerJob.class);
  private ReportMessage message;

  /**
   * Leaves message null, so call() returns null without sending anything.
   */
  protected EventMessengerJob() {
  }

  public EventMessengerJob(ReportMessage message) {
    this.message = message;
  }

  @Override
  public void run() {
    call();
  }

  public String call() {
    return sendMessage(message);
  }

  public String sendMessage(final ReportMessage message) {
    if (Configuration.isUsageReportingAllowed() && Play.isProd() && message != null) {
      log.info("Running EventMessengerJob for message {}", message.getName());
      // The stopwatch is stopped inside the response callback, so the logged time spans from
      // request to response.
      final StopWatch sw = StopWatchUtil.createAndStartStopWatch();

      final String jsonString = marshal(message);
      log.debug("EventMessengerJob sending:" + jsonString.replace(SECRET, "***"));

      F.Promise<WSResponse> result = WS
          .url(URL + message.getMethod())
          .setContentType("application/json")
          .post(jsonString);

      // The promise can be processed in another thread later,
      // so here we just setup the code to be executed and forget
      result.map(
          new F.Function<WSResponse, Void>() {
            @Override
            public Void apply(WSResponse response) throws Throwable {
              if (response.getStatus() != 200) {
                log.error("EventMessengerJob sent {} and {}/{} responded {}-{} in {} ms", message.getName(), URL,
                    message.getMethod(), response.getStatus(), response.getStatusText(), StopWatchUtil.stopAndGetTime(sw));
              } else {
                log.info("EventMessengerJob sent {} in {} ms", message.getName(), StopWatchUtil.stopAndGetTime(sw));
              }
              return null;
            }
          }
      );

      // Returned before any response arrives, so a non-null result means a request was sent, not
      // that it succeeded.
      return jsonString;
    }
    // Returned when reporting is off, outside production mode, or for a null message.
    return null;
  }

  public static String marshal(ReportMessage message) {
    JSONObject obj = new JSONObject();
    obj.put("secret", SECRET);
    obj.put("userId", message.getId());

    // Only TRACK messages carry an event name and send their values as properties; every other
    // method sends them as traits.
    if (message.getMethod() == ReportMessage.METHOD.TRACK) {
      obj.put("event", message.getName());
    }
    JSONObject props = new JSONObject();
    for (String key : message.getProperties().keySet()) {
      Object val = message.getProperties().get(key);
      // Collections are copied into a JSONArray; all other values go in as they are.
      if (val instanceof Collection) {
        JSONArray sub = new JSONArray();
        sub.addAll((Collection) val);
        props.put(key, sub);
      } else {
        props.put(key, val);
      }
    }

    if (message.getMethod() == ReportMessage.METHOD.TRACK) {
      obj.put("properties", props);
    } else {
      obj.put("traits", props);
    }

    TimeZone tz = TimeZone.getTimeZone("UTC");
    // A new formatter on each call keeps SimpleDateFormat, which is not thread-safe, unshared. The
    // timestamp is the current UTC time with milliseconds.
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
    df.setTimeZone(tz);
    obj.put("timestamp", df.format(new Date()));

    return obj.toJSONString();
  }

}
