/*
 * Checks whether the primary server is up, tests a connection to it, and copies the primary's
 * export into the local database, all over plain HTTP GETs through get(). checkPrimaryStatus turns
 * the status endpoint's answer into a ServerStatus, and testConnectionToPrimary turns it into a
 * PrimaryConnectionTestResult using a URL and token that have not been saved yet.
 * importDataFromPrimary fetches the export, parses it, and applies it in one transaction in a
 * fixed order: groups, then licenses, then users with their clients. get() reads a response body
 * only on HTTP 200, so callers check the code before using the body.
 */
package com.talnolio.ls.service;

import com.avaje.ebean.Ebean;
import com.fasterxml.jackson.databind.JsonNode;
import com.talnolio.licensing.JRebelPublicKey;
import com.talnolio.licensing.LicenseFileException;
import com.talnolio.licensing.UserLicense;
import com.talnolio.ls.enums.PrimaryConnectionTestResult;
import com.talnolio.ls.enums.ServerStatus;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import models.AccessToken;
import models.License;
import models.RebelClient;
import models.RebelUser;
import models.Setting;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

import play.libs.Json;

/**
 * The failover's HTTP client to its primary server (controllers.Failover there). Every call
 * carries the primary's failover token, stored here under {@link Setting#PRIMARY_TOKEN}.
 */
@Slf4j
public class FailoverHttpClient {

    public static final String STATUS_PATH = "/api/failover/status";
    public static final String EXPORT_PATH = "/api/failover/export";
    /** Short, because a client request on the failover may wait for a status re-check. */
    private static final int TIMEOUT_MS = 5000;

    private static final FailoverHttpClient instance = new FailoverHttpClient();

    private FailoverHttpClient() {
    }

    public static FailoverHttpClient getInstance() {
        return instance;
    }

    /**
     * Asks the primary for its status; the call is also this failover's heartbeat and tells the
     * primary this failover's URL (its failover URL setting). A primary that answers but refuses
     * this failover still counts as UP: it serves the clients.
     */
    public ServerStatus checkPrimaryStatus(String primaryUrl) {
        // A missing or blank URL gives UNKNOWN rather than DOWN, and no request is sent.
        if (primaryUrl == null || primaryUrl.trim().isEmpty()) {
            log.warn("No primary server URL is configured");
            return ServerStatus.UNKNOWN;
        }
        try {
            String ownUrl = Setting.getFailoverUrl();
            // An unset failover URL goes out as an empty url parameter. URLEncoder escapes the
            // value, so ":" becomes "%3A", and its checked exception is an IOException, which the
            // catch below handles.
            Response response = get(primaryUrl, STATUS_PATH + "?url=" + URLEncoder.encode(ownUrl == null ? "" : ownUrl, "UTF-8"),
                    Setting.getValue(Setting.PRIMARY_TOKEN));
            if (response.code == HttpURLConnection.HTTP_OK) {
                return ServerStatus.UP;
            }
            if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED || response.code == HttpURLConnection.HTTP_FORBIDDEN) {
                log.error("The primary server {} refuses this failover (HTTP {}): check the failover token",
                        primaryUrl, response.code);
                return ServerStatus.UP;
            }
            // A redirect is the primary's activation page: it does not serve clients either.
            log.warn("The primary server {} answered the status check with HTTP {}", primaryUrl, response.code);
        } catch (IOException e) {
            log.info("The primary server {} is not reachable: {}", primaryUrl, e.toString());
        }
        // Reached for every other code, such as a redirect, 404 or 5xx, and for connection errors
        // and timeouts.
        return ServerStatus.DOWN;
    }

    /**
     * Copies the primary's export into this database in one transaction. Groups are matched by
     * auth token (groups gone from the primary are deleted here), licenses by uid, users by their
     * clients' installation GUIDs or else by email, clients by installation GUID.
     */
    public void importDataFromPrimary(String primaryUrl) {
        if (primaryUrl == null || primaryUrl.trim().isEmpty()) {
            log.warn("No primary server URL is configured");
            return;
        }
        JsonNode export;
        try {
            // The body is only read on HTTP 200, so the check before parsing keeps a null body
            // away from Json.parse.
            Response response = get(primaryUrl, EXPORT_PATH, Setting.getValue(Setting.PRIMARY_TOKEN));
            if (response.code != HttpURLConnection.HTTP_OK) {
                log.error("The primary server {} answered the data export with HTTP {}", primaryUrl, response.code);
                return;
            }
            export = Json.parse(response.body);
        } catch (IOException e) {
            log.warn("Could not import data from the primary server {}: {}", primaryUrl, e.toString());
            return;
        }

        // If any step throws, commitTransaction is skipped and endTransaction rolls back
        // everything, including the group deletions.
        Ebean.beginTransaction();
        try {
            // path() returns a missing node for an absent key, and it iterates as empty. A missing
            // "tokens" array therefore leaves no known auth tokens, and every group except the
            // total token is deleted.
            int tokens = importTokens(export.path("tokens"));
            int licenses = importLicenses(export.path("licenses"));
            int users = importUsers(export.path("users"));
            Ebean.commitTransaction();
            log.info("Imported {} groups, {} new licenses and {} rebel users from the primary server {}",
                    tokens, licenses, users, primaryUrl);
        } finally {
            Ebean.endTransaction();
        }
    }

    public PrimaryConnectionTestResult testConnectionToPrimary(String url, String token) {
        try {
            // Accepts both http and https. An unknown or missing protocol makes new URL throw,
            // which is also reported as INVALID_URL.
            if (url == null || !new URL(url.trim()).getProtocol().startsWith("http")) {
                return PrimaryConnectionTestResult.INVALID_URL;
            }
        } catch (MalformedURLException e) {
            return PrimaryConnectionTestResult.INVALID_URL;
        }
        try {
            // Without the url parameter the primary records no heartbeat and registers nothing.
            int code = get(url, STATUS_PATH, token).code;
            log.info("Connection test to the primary server {} answered HTTP {}", url, code);
            if (code == HttpURLConnection.HTTP_OK) {
                return PrimaryConnectionTestResult.SUCCESS;
            }
            // Only 401 counts as a bad token. A 403, like any code not handled here, ends as
            // CONNECTION_FAILED.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return PrimaryConnectionTestResult.INVALID_TOKEN;
            }
            if (code == HttpURLConnection.HTTP_CONFLICT) {
                return PrimaryConnectionTestResult.NOT_A_PRIMARY;
            }
        } catch (IOException e) {
            log.info("Connection test to the primary server {} failed: {}", url, e.toString());
        }
        return PrimaryConnectionTestResult.CONNECTION_FAILED;
    }

    private int importTokens(JsonNode tokens) {
        // The first pass collects every exported auth token, so stale groups are deleted before
        // any group is updated or created.
        Set<String> authTokens = new HashSet<String>();
        for (JsonNode node : tokens) {
            authTokens.add(node.path("authToken").asText());
        }
        for (AccessToken token : AccessToken.getFind().findList()) {
            if (!token.getIsTotalToken() && !authTokens.contains(token.getAuthToken())) {
                log.info("Deleting group {}: it is no longer on the primary server", token.getName());
                token.delete();
            }
        }
        for (JsonNode node : tokens) {
            // An existing group with the same auth token keeps its row and is overwritten field by
            // field.
            AccessToken token = AccessToken.findByToken(node.path("authToken").asText());
            if (token == null) {
                token = new AccessToken();
                token.setAuthToken(node.path("authToken").asText());
            }
            token.setName(text(node, "name"));
            token.setSubnetMask(text(node, "subnetMask"));
            // A null or missing maxUsers is stored as null, not as 0.
            token.setMaxUsers(node.path("maxUsers").isNumber() ? node.path("maxUsers").asInt() : null);
            token.setIsActive(node.path("isActive").asBoolean());
            // asInt gives 0 when the field is missing.
            token.setLicenseType(node.path("licenseType").asInt());
            token.save();
        }
        return tokens.size();
    }

    private int importLicenses(JsonNode licenses) {
        int imported = 0;
        for (JsonNode node : licenses) {
            try {
                // Each entry is Base64-decoded and loaded with the public key. A
                // LicenseFileException skips only that entry.
                License license = new License(UserLicense.loadInstance(Base64.decodeBase64(node.asText()), JRebelPublicKey.getPublicKey()));
                // Licenses whose uid is already stored are skipped before the validity check. The
                // returned count therefore covers only newly saved licenses.
                if (License.find.where().eq("uid", license.getUid()).findRowCount() > 0) {
                    continue;
                }
                if (license.isValid()) {
                    license.save();
                    imported++;
                } else {
                    log.error("License {} of the primary server is not valid", license.getUid());
                }
            } catch (LicenseFileException e) {
                log.error("Failed to import a license of the primary server: {}", e.getMessage());
            }
        }
        return imported;
    }

    private int importUsers(JsonNode users) {
        int imported = 0;
        for (JsonNode node : users) {
            String email = text(node, "email");
            boolean active = node.path("isActive").asBoolean();
            JsonNode clients = node.path("clients");

            RebelUser user = null;
            // The first exported client whose GUID is known here and already has a user decides
            // the user. The remaining clients are then attached to that same user below.
            for (JsonNode clientNode : clients) {
                RebelClient client = RebelClient.findByGUID(text(clientNode, "guid"));
                if (client != null && client.getRebelUser() != null) {
                    user = client.getRebelUser();
                    break;
                }
            }
            // The email fallback is used only for active users that have an email.
            if (user == null && active && email != null) {
                user = RebelUser.findByEmail(email);
            }
            if (user == null) {
                // A blocked user without clients cannot be matched again, so it is not copied.
                if (!active && clients.size() == 0) {
                    continue;
                }
                user = new RebelUser();
            }
            // Every field is overwritten from the export, so a null email there becomes null here.
            user.setEmail(email);
            user.setIsActive(active);
            user.setCreatedAt(date(node, "createdAt"));
            user.setDeletedAt(date(node, "deletedAt"));
            user.setRenamedTo(text(node, "renamedTo"));
            user.save();

            // Only the exported clients are written. Clients already attached to this user but
            // absent from the export are left as they are.
            for (JsonNode clientNode : clients) {
                RebelClient client = RebelClient.findByGUID(text(clientNode, "guid"));
                if (client == null) {
                    client = new RebelClient();
                    client.setInstallationGuid(text(clientNode, "guid"));
                }
                client.setUsername(text(clientNode, "username"));
                client.setVersion(text(clientNode, "version"));
                client.setIp(text(clientNode, "ip"));
                // A missing or non-numeric state is stored as null.
                client.setState(clientNode.path("state").isNumber() ? clientNode.path("state").asInt() : null);
                client.setLastActiveAt(date(clientNode, "lastActiveAt"));
                client.setRebelUser(user);
                client.save();
            }
            // Counts every user written, whether it was matched or newly created. Skipped users
            // are not counted.
            imported++;
        }
        return imported;
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.path(field);
        // JSON null and a missing field both give null. Any other value goes through asText, so
        // the number 5 becomes "5".
        return value.isNull() || value.isMissingNode() ? null : value.asText();
    }

    private static Date date(JsonNode node, String field) {
        JsonNode value = node.path(field);
        // Millisecond timestamps. For example, 0 gives the epoch, and a missing or non-numeric
        // field gives null.
        return value.isNumber() ? new Date(value.asLong()) : null;
    }

    /**
     * GET of a path on the primary. Redirects are not followed, so the primary's activation
     * redirect shows as such.
     */
    private static Response get(String primaryUrl, String path, String token) throws IOException {
        String base = primaryUrl.trim();
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        // openConnection does not connect yet. The connection is made by getResponseCode, and the
        // timeouts apply to the connect and to each read.
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // With redirects off, a redirect reaches the callers as its 3xx code.
        connection.setInstanceFollowRedirects(false);
        if (token != null) {
            connection.setRequestProperty(FailoverDBExport.TOKEN_HEADER, token);
        }
        try {
            Response response = new Response();
            // Throws IOException when the primary cannot be reached or times out. The finally
            // block still disconnects before the exception reaches the caller.
            response.code = connection.getResponseCode();
            if (response.code == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                try {
                    response.body = IOUtils.toString(in, "UTF-8");
                } finally {
                    in.close();
                }
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Holds the HTTP status code and the body. The body stays null unless the code was 200.
     */
    private static class Response {
        int code;
        String body;
    }
}
