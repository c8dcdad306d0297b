package com.talnolio.ls.service;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import models.AccessToken;
import models.License;
import models.RebelClient;
import models.RebelUser;
import models.Setting;

import org.apache.commons.codec.binary.Base64;

import play.libs.Json;

/**
 * The data a failover server imports from this (primary) server: the groups with their settings,
 * the licenses and the rebel users with their clients, as JSON. The export is cached; group
 * changes clear the cache at once, other changes reach it within {@link #CACHE_TTL_MS}.
 * A failover must present this server's failover token, which is generated once.
 */
@Slf4j
public class FailoverDBExport {

    /** Setting holding the token a failover must present to this server. */
    public static final String FAILOVER_TOKEN_SETTING = "failover.token";
    /** Request header carrying the token. */
    public static final String TOKEN_HEADER = "X-Failover-Token";

    private static final long CACHE_TTL_MS = 5 * 60 * 1000;

    private static String cachedExport;
    private static long cachedAt;

    /**
     * @return this server's failover token (shown on its failover settings page)
     */
    public static synchronized String getFailoverToken() {
        String token = Setting.getValue(FAILOVER_TOKEN_SETTING);
        if (token == null) {
            token = UUID.randomUUID().toString();
            Setting.setValue(FAILOVER_TOKEN_SETTING, token);
        }
        return token;
    }

    public static boolean isValidToken(String token) {
        return token != null && MessageDigest.isEqual(
                token.getBytes(StandardCharsets.UTF_8), getFailoverToken().getBytes(StandardCharsets.UTF_8));
    }

    public static synchronized String getExport() {
        if (cachedExport == null || System.currentTimeMillis() - cachedAt > CACHE_TTL_MS) {
            cachedExport = createExport().toString();
            cachedAt = System.currentTimeMillis();
            log.debug("Created the failover export ({} characters)", cachedExport.length());
        }
        return cachedExport;
    }

    public static synchronized void clearCache() {
        cachedExport = null;
    }

    private static ObjectNode createExport() {
        ObjectNode export = Json.newObject();

        ArrayNode tokens = export.putArray("tokens");
        for (AccessToken token : AccessToken.getFind().findList()) {
            // Every server has a total token of its own.
            if (token.getIsTotalToken()) {
                continue;
            }
            ObjectNode node = tokens.addObject();
            node.put("name", token.getName());
            node.put("authToken", token.getAuthToken());
            node.put("subnetMask", token.getSubnetMask());
            node.put("maxUsers", token.getMaxUsers());
            node.put("isActive", token.getIsActive());
            node.put("licenseType", token.getLicenseType().getCode());
        }

        ArrayNode licenses = export.putArray("licenses");
        for (License license : License.find.all()) {
            licenses.add(Base64.encodeBase64String(license.getRawLicense()));
        }

        ArrayNode users = export.putArray("users");
        for (RebelUser user : RebelUser.findAll()) {
            ObjectNode node = users.addObject();
            node.put("email", user.getEmail());
            node.put("isActive", user.getIsActive());
            node.put("createdAt", toMillis(user.getCreatedAt()));
            node.put("deletedAt", toMillis(user.getDeletedAt()));
            node.put("renamedTo", user.getRenamedTo());
            ArrayNode clients = node.putArray("clients");
            for (RebelClient client : user.getRebelClients()) {
                ObjectNode clientNode = clients.addObject();
                clientNode.put("guid", client.getInstallationGuid());
                clientNode.put("username", client.getUsername());
                clientNode.put("version", client.getVersion());
                clientNode.put("ip", client.getIp());
                clientNode.put("state", client.getState() == null ? null : client.getState().getCode());
                clientNode.put("lastActiveAt", toMillis(client.getLastActiveAt()));
            }
        }
        return export;
    }

    private static Long toMillis(Date date) {
        return date == null ? null : date.getTime();
    }
}
