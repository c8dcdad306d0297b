package com.talnolio.ls.commons;

/**
 * Version of this License Server and of the protocol it speaks with rebel clients; both are sent
 * in every JSON reply.
 */
public class Version {

    private static final String VERSION = "3.0.0";

    private static final String PROTOCOL_VERSION = "1.1";

    public static String getVersion() {
        return VERSION;
    }

    public static String getProtocolVersion() {
        return PROTOCOL_VERSION;
    }
}
