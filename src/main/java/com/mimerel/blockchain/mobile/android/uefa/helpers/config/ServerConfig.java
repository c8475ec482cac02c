/*
 * Derives every server URL and client credential once, when the class loads, from a single URI. It
 * exposes them as per-environment constants that all hold the same values. The four current*
 * fields start as the int values and can be replaced through the setters. They are plain static
 * fields shared by all callers, so a setter changes what every later getter returns.
 */
package com.mimerel.blockchain.mobile.android.uefa.helpers.config;

import java.net.URI;

/**
 * Server addresses and client credentials. Every environment takes them from one setting, the
 * system property "uefa.server" (default http://localhost:8080/, the replacement server in stubs/):
 * its user-info part "clientId:clientSecret" gives the client credentials, its scheme, host and port
 * the API URL (".../api/") and the token URL (".../oauth/token").
 */
public final class ServerConfig {

    /**
     * Read once when the class loads, so changing the property later has no effect. A malformed
     * value makes URI.create throw, which fails class initialisation.
     */
    private static final URI SERVER = URI.create(System.getProperty("uefa.server", "http://localhost:8080/"));
    /**
     * getPort is -1 when the URI names no port, so no ':port' is added. Any path, query or
     * user-info in the property is left out of the base.
     */
    private static final String BASE = SERVER.getScheme() + "://" + SERVER.getHost()
            + (SERVER.getPort() == -1 ? "" : ":" + SERVER.getPort());
    private static final String API_URL = BASE + "/api/";
    private static final String TOKEN_URL = BASE + "/oauth/token";
    /**
     * Order matters: SERVER is initialised above, so credential can read it here.
     */
    private static final String CLIENT_ID = credential(0);
    private static final String CLIENT_SECRET = credential(1);

    /**
     * Every environment's fields receive the same four derived values, so choosing a different
     * environment changes nothing unless the property itself differs.
     */
    public static final String intApiUrl = API_URL;
    public static final String intTokenUrl = TOKEN_URL;
    public static final String intClientId = CLIENT_ID;
    public static final String intClientSecret = CLIENT_SECRET;
    public static final String localApiUrl = API_URL;
    public static final String localTokenUrl = TOKEN_URL;
    public static final String localClientId = CLIENT_ID;
    public static final String localClientSecret = CLIENT_SECRET;
    public static final String val15ApiUrl = API_URL;
    public static final String val15TokenUrl = TOKEN_URL;
    public static final String val15ClientId = CLIENT_ID;
    public static final String val15ClientSecret = CLIENT_SECRET;
    public static final String pp15ApiUrl = API_URL;
    public static final String pp15TokenUrl = TOKEN_URL;
    public static final String pp15ClientId = CLIENT_ID;
    public static final String pp15ClientSecret = CLIENT_SECRET;
    public static final String p15ApiUrl = API_URL;
    public static final String p15TokenUrl = TOKEN_URL;
    public static final String p15ClientId = CLIENT_ID;
    public static final String p15ClientSecret = CLIENT_SECRET;
    public static final String pp14ApiUrl = API_URL;
    public static final String pp14TokenUrl = TOKEN_URL;
    public static final String pp14ClientId = CLIENT_ID;
    public static final String pp14ClientSecret = CLIENT_SECRET;
    public static final String p14ApiUrl = API_URL;
    public static final String p14TokenUrl = TOKEN_URL;
    public static final String p14ClientId = CLIENT_ID;
    public static final String p14ClientSecret = CLIENT_SECRET;
    public static final String val1ApiUrl = API_URL;
    public static final String val1TokenUrl = TOKEN_URL;
    public static final String val1ClientId = CLIENT_ID;
    public static final String val1ClientSecret = CLIENT_SECRET;

    /**
     * Starts on the int values; code that never calls a setter uses those.
     */
    private static String currentApiUrl = intApiUrl;
    private static String currentTokenUrl = intTokenUrl;
    private static String currentClientId = intClientId;
    private static String currentClientSecret = intClientSecret;

    private ServerConfig() {
    }

    private static String credential(int index) {
        String userInfo = SERVER.getUserInfo();
        // Splits at the first colon only, so 'a:b:c' yields id 'a' and secret 'b:c'. With no
        // user-info, or no colon, the missing part comes back as an empty string.
        String[] parts = userInfo == null ? new String[0] : userInfo.split(":", 2);
        return index < parts.length ? parts[index] : "";
    }

    public static String getCurrentApiUrl() {
        return currentApiUrl;
    }

    /**
     * No check is made: the value is stored as given and returned by the getter until it is set
     * again.
     */
    public static void setCurrentApiUrl(String apiUrl) {
        currentApiUrl = apiUrl;
    }

    public static String getCurrentTokenUrl() {
        return currentTokenUrl;
    }

    public static void setCurrentTokenUrl(String tokenUrl) {
        currentTokenUrl = tokenUrl;
    }

    public static String getCurrentClientId() {
        return currentClientId;
    }

    public static void setCurrentClientId(String clientId) {
        currentClientId = clientId;
    }

    public static String getCurrentClientSecret() {
        return currentClientSecret;
    }

    public static void setCurrentClientSecret(String clientSecret) {
        currentClientSecret = clientSecret;
    }
}
