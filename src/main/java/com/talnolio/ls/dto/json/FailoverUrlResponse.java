package com.talnolio.ls.dto.json;

/**
 * Reply to a rebel client asking for the failover server: SUCCESS with the failover URL and the
 * server version fields.
 */
public class FailoverUrlResponse extends SimpleJsonResponse {

    private final String failoverUrl;

    public FailoverUrlResponse(String failoverUrl) {
        super(STATUS_CODE_SUCCESS);
        this.failoverUrl = failoverUrl;
    }

    public String getFailoverUrl() {
        return failoverUrl;
    }
}
