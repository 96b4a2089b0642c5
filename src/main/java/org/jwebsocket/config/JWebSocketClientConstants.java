/*
 * Holds the jWebSocket base namespace and client version string as shared constants.
 */
package org.jwebsocket.config;

/**
 * Constants for jWebSocket Version
 *
 */
public final class JWebSocketClientConstants {
    public static final String NS_BASE = "org.jwebsocket";
    public static final String VERSION_STR = "1.0b5 (nightly build 11230)";
}
