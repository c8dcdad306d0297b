package com.talnolio.ls.dto;

/**
 * Description of a failover event: the URL of the server whose status changed. Written as JSON
 * into the event description.
 */
public class FailoverEventDto {

    private final String url;

    public FailoverEventDto(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
