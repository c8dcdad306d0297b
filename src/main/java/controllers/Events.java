/*
 * Renders the paged event history, passing the sort column and order to both the query and the
 * view.
 */
package controllers;

import com.talnolio.ls.security.Restrict;

import models.Event;
import models.Permission;

import play.core.enhancers.PropertiesEnhancer;
import play.mvc.Result;

import views.html.events.index;

/**
 * Event history controller.
 */
@Restrict(Permission.VIEW_HISTORY)
@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class Events extends BaseController {

  /**
   * Render event history page.
   */
  public static Result index(int page, String sortBy, String order) {
    try {
      return ok(index.render(Event.page(page, 10, sortBy, order), sortBy, order));
    } catch (IllegalArgumentException e) {
      // An IllegalArgumentException from paging or rendering is answered with 400 and its message.
      return badRequest(e.getMessage());
    }
  }
}
