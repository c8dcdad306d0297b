package controllers.api;

import models.LicenseServerUser;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.libs.F;
import play.mvc.Action;
import play.mvc.Http;
import play.mvc.Result;

/**
 * Admits a REST API call only when it carries the API token of a GUI user, in the
 * {@value #HEADER_API_TOKEN} header or in the {@value #PARAM_API_TOKEN} query parameter. Any other
 * call gets 401.
 */
public class ApiAuthentication extends Action.Simple
{
    private static final Logger log = LoggerFactory.getLogger(ApiAuthentication.class);

    public static final String HEADER_API_TOKEN = "X-Api-Token";
    public static final String PARAM_API_TOKEN = "token";

    @Override
    public F.Promise<Result> call(Http.Context ctx) throws Throwable
    {
        String token = ctx.request().getHeader(HEADER_API_TOKEN);
        if (StringUtils.isBlank(token))
        {
            token = ctx.request().getQueryString(PARAM_API_TOKEN);
        }
        LicenseServerUser user = StringUtils.isBlank(token) ? null : LicenseServerUser.findByToken(token);
        if (user == null)
        {
            log.info("Unauthorized API request from ip {} to {}", ctx.request().remoteAddress(), ctx.request().path());
            return F.Promise.pure(RestApiController.error(401, "Missing or invalid API token."));
        }
        ctx.request().setUsername(user.getEmail());
        return delegate.call(ctx);
    }
}
