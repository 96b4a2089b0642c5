/*
 * Holds the app's global settings in static fields: broadcast action names and codes, endpoint
 * URLs, database credentials and the polling socket address. Every server URL is built at class
 * initialization from a base that the juliet.server system property overrides, and
 * updateBaseArguments rebuilds most of them for a new base. updatePollArguments stores the socket
 * host, port, protocol and signed parameters from a JSON object, then starts or restarts the
 * PollingService when they change. getSocketURL and getPollParameters read these values back.
 */
package com.mivefen.juliet.core;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class JulietConfig {
    /* Intent Filters */
    public static final String ITEM_UPDATES = "com.mivefen.juliet.item_updates";
    public static final String PROGRESS_UPDATES = "com.mivefen.juliet.progress_updates";
    public static final String USER_UPDATES = "com.mivefen.juliet.user_updates";
    public static final String LOCATION_UPDATES = "com.mivefen.juliet.location_updates";
    public static final String STICKER_UPDATES = "com.mivefen.juliet.sticker_updates";
    public static final String DATA_UPDATES = "com.mivefen.juliet.data_updates";
    public static final String NOTIFICATION_ACTIONS = "com.mivefen.juliet.notification_actions";

    /* Intent Event Actions */
    public static final int USER_UPDATED = 1001;
    public static final int ITEM_UPDATED = 2001;
    public static final int DATA_UPDATED = 4001;
    public static final int DOWNLOAD_PROGRESS = 6001;
    public static final int SEND_PROGRESS = 6002;
    public static final int PLAY_AUDIO = 7001;
    public static final int PAUSE_AUDIO = 7002;
    public static final int STOP_AUDIO = 7003;
    public static final int STICKER_DOWNLOADED = 8001;
    public static final int STICKER_PURCHASED = 8002;

    /* Build settings */
    public static boolean PRODUCTION_BUILD = true;
    public static final String API_VERSION = "1.7";
    public static final String STICKER_VERSION = "1.7";
    /**
     * 16 × 1024 × 1024 bytes.
     */
    public static final long VIDEO_BYTE_SIZE_LIMIT = 16777216;

    /* WebSocket Variables */
    private static String host = "";
    private static int port = 0;
    private static String protocol = "ws://";
    private static String p = "";
    private static String sig = "";
    /**
     * JSON text of the last poll arguments. It stays null until the first updatePollArguments
     * call, which is why that first call starts polling rather than restarting it.
     */
    private static String pollData = null;
    /**
     * updatePollArguments restarts polling when this is non-null and differs from getSocketURL.
     */
    public static String currentSocketUrl = null;

    /* Setting: -Djuliet.server=http://127.0.0.1:PORT points every server, CDN and web service at one base (stubs/stubserver). */
    private static final String SERVER = System.getProperty("juliet.server");

    /**
     * Returns the property value when it is set, else the given default, so one property redirects
     * the API, CDN and manifest hosts alike.
     */
    public static String server(String defaultBase) {
        return SERVER != null ? SERVER : defaultBase;
    }

    /**
     * Static fields initialize in textual order, so SERVER and these two must stay above BASE_URL
     * and the URLs built from it.
     */
    private static String PRODUCTION_BASE_URL = server("https://api-ssl.sample-backend.example:443");
    private static String STAGING_BASE_URL = server("https://api-ssl-staging.sample-backend.example:443");

    /**
     * Fixed at class initialization; updateBaseArguments replaces it and rebuilds the endpoint
     * URLs together.
     */
    public static String BASE_URL = PRODUCTION_BUILD ? PRODUCTION_BASE_URL : STAGING_BASE_URL;
    public static String LOGIN_URL = BASE_URL + "/authenticate";

    public static String TIMELINE_URL   = BASE_URL + "/timeline";
    public static String TIMELINE_ACK_URL   = BASE_URL + "/timeline/ack";
    public static String TIMELINE_EVENT_URL   = BASE_URL + "/timeline/event";
    public static String TIMELINE_EVENT_DELETE_URL   = BASE_URL + "/timeline/event/delete";
    public static String TIMELINE_EVENT_EXPIRE_URL   = BASE_URL + "/timeline/event/expire";

    public static String USER_URL   = BASE_URL + "/user";
    public static String NUDGE_URL   = BASE_URL + "/send/nudge";
    public static String STICKER_URL  = BASE_URL + "/send/sticker";
    public static String MESSAGE_URL = BASE_URL + "/send/text";
    public static String MEDIA_URL = BASE_URL + "/send/media";
    public static String LOCATION_URL = BASE_URL + "/send/location";
    public static String PROFILE_PHOTO_URL = BASE_URL + "/send/profilephoto";
    public static String WALLET_PHOTO_URL = BASE_URL + "/send/walletphoto";

    public static String REGISTER_URL = BASE_URL + "/register";
    public static String AUTHENTICATE_URL = BASE_URL + "/authenticate";
    public static String PAIR_URL = BASE_URL + "/pair";
    public static String UNPAIR_URL = BASE_URL + "/unpair";
    public static String PASSWORD_RESET_URL = BASE_URL + "/user/password/deviceforgot";
    public static String PAIR_CANCEL_URL = BASE_URL + "/pair/cancel";
    public static String PAIR_IGNORE_URL = BASE_URL + "/pair/ignore";

    public static String PAIR_DATA_DATES = BASE_URL+"/pairdata/dates";
    public static String PAIR_DATA_TODO = BASE_URL+"/pairdata/todo";

    /**
     * The override replaces the whole CDN host but keeps the manifest path.
     */
    public static String STORE_PRODUCTION_MANIFEST_URL = server("https://cdn.sample-backend.example") + "/stickers_v5.android.manifest.json";
    public static String STORE_STAGING_MANIFEST_URL = server("https://cdn-staging.sample-backend.example") + "/stickers_v5.android.dev.manifest.json";
    public static String STORE_MANIFEST_URL = PRODUCTION_BUILD ? STORE_PRODUCTION_MANIFEST_URL : STORE_STAGING_MANIFEST_URL;

    public static String WHATS_NEW_PRODUCTION_MANIFEST_URL = server("https://cdn.sample-backend.example") + "/whatsnew/whatsnew_v1.manifest.json.gz";
    public static String WHATS_NEW_STAGING_MANIFEST_URL = server("https://cdn-staging.sample-backend.example") + "/whatsnew/whatsnew_v1.dev.manifest.json.gz";
    public static String WHATS_NEW_MANIFEST_URL = PRODUCTION_BUILD ? WHATS_NEW_PRODUCTION_MANIFEST_URL : WHATS_NEW_STAGING_MANIFEST_URL;

    /* Database Variables */
    private static String sharedDataBaseUrl;
    private static String userDataBaseUrl;
    private static String dataBaseAuthToken;

    /**
     * Picks by the argument and ignores PRODUCTION_BUILD; both values already include any
     * juliet.server override.
     */
    public static final String getBaseUrl(boolean isProduction){
        return isProduction ? PRODUCTION_BASE_URL : STAGING_BASE_URL;
    }

    public static String getSocketURL(){
        return host.equalsIgnoreCase("") ? null : protocol + host + ":" +port+"/poll";
    }

    public static String getPollParameters(){
        String params = null;
        try {
            // URLEncoder escapes each value, so a space becomes "+". Java always supports UTF-8,
            // so the catch path that leaves params null does not arise in practice.
            params = "p=" + URLEncoder.encode(p, "UTF-8") + "&sig=" + URLEncoder.encode(sig, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * LOGIN_URL, REGISTER_URL, AUTHENTICATE_URL and PASSWORD_RESET_URL are not rebuilt here and
     * keep the base set at class initialization. The base is concatenated as given, so a trailing
     * slash in it would double the slash before each path.
     */
    public static void updateBaseArguments(String baseUrl){
        BASE_URL = baseUrl;
        TIMELINE_URL   = BASE_URL + "/timeline";
        TIMELINE_ACK_URL   = BASE_URL + "/timeline/ack";
        TIMELINE_EVENT_URL   = BASE_URL + "/timeline/event";
        TIMELINE_EVENT_DELETE_URL   = BASE_URL + "/timeline/event/delete";
        TIMELINE_EVENT_EXPIRE_URL   = BASE_URL + "/timeline/event/expire";

        USER_URL   = BASE_URL + "/user";
        NUDGE_URL   = BASE_URL + "/send/nudge";
        MESSAGE_URL   = BASE_URL + "/send/text";
        STICKER_URL   = BASE_URL + "/send/sticker";
        MEDIA_URL   = BASE_URL + "/send/media";
        LOCATION_URL   = BASE_URL + "/send/location";
        PROFILE_PHOTO_URL   = BASE_URL + "/send/profilephoto";
        WALLET_PHOTO_URL   = BASE_URL + "/send/walletphoto";

        PAIR_URL = BASE_URL + "/pair";
        UNPAIR_URL = BASE_URL + "/unpair";

        PAIR_CANCEL_URL = BASE_URL + "/pair/cancel";
        PAIR_IGNORE_URL = BASE_URL + "/pair/ignore";

        PAIR_DATA_DATES = BASE_URL + "/pairdata/dates";
        PAIR_DATA_TODO = BASE_URL + "/pairdata/todo";

        // The manifest URLs do not depend on baseUrl; they are chosen again from the current
        // PRODUCTION_BUILD.
        STORE_MANIFEST_URL = PRODUCTION_BUILD ? STORE_PRODUCTION_MANIFEST_URL : STORE_STAGING_MANIFEST_URL;
        WHATS_NEW_MANIFEST_URL = PRODUCTION_BUILD ? WHATS_NEW_PRODUCTION_MANIFEST_URL : WHATS_NEW_STAGING_MANIFEST_URL;
    }

    public static void updateDbArguments(JSONObject dbArgs){
        // optString turns a missing key into an empty string, so absent entries overwrite earlier
        // values rather than keeping them.
        sharedDataBaseUrl = dbArgs.optString("shared");
        userDataBaseUrl = dbArgs.optString("user");
        dataBaseAuthToken = dbArgs.optString("auth");
    }

    public static void updatePollArguments(JSONObject pollArgs){
        try {
            // Each key is optional, and an absent one keeps its previous value. If a getter throws
            // on a wrong type, the remaining keys are skipped, but the restart check below still
            // runs.
            if (pollArgs.has("host")){
                host = pollArgs.getString("host");
            }
            if (pollArgs.has("port")){
                port = pollArgs.getInt("port");
            }
            if (pollArgs.has("ssl")){
                protocol = pollArgs.getBoolean("ssl") ? "wss://" : "ws://";
            }
            if (pollArgs.has("params")){
                JSONObject params = pollArgs.getJSONObject("params");
                if (params.has("p")){
                    p = params.getString("p");
                }
                if (params.has("sig")){
                    sig = params.getString("sig");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The first call starts polling. Later calls restart it only when the JSON text differs
        // from the stored copy, or when the text is the same but the socket URL differs from
        // currentSocketUrl.
        if (pollData == null){
            PollingService pollingService = PollingService.getInstance();
            if (pollingService != null) { pollingService.startPolling(); }
        } else {
            if (!pollData.equalsIgnoreCase(pollArgs.toString())) {
                PollingService pollingService = PollingService.getInstance();
                if (pollingService != null) { pollingService.restartPolling(true); }
            } else {
                if (currentSocketUrl != null && !currentSocketUrl.equalsIgnoreCase(getSocketURL())){
                    Trace.v(null, "Socket URL is different. Restart polling");
                    Trace.v(null, "Old socket " + currentSocketUrl +", new socket " +getSocketURL());
                    PollingService pollingService = PollingService.getInstance();
                    if (pollingService != null) { pollingService.restartPolling(true); }
                }
            }
        }
        // Stored last, so the next call compares against these arguments even if parsing them
        // failed part way.
        pollData = pollArgs.toString();
    }

    public static String getSharedDataBaseUrl() {
        return sharedDataBaseUrl;
    }

    public static void setSharedDataBaseUrl(String sharedDataBaseUrl) {
        JulietConfig.sharedDataBaseUrl = sharedDataBaseUrl;
    }

    public static String getUserDataBaseUrl() {
        return userDataBaseUrl;
    }

    public static void setUserDataBaseUrl(String userDataBaseUrl) {
        JulietConfig.userDataBaseUrl = userDataBaseUrl;
    }

    public static String getDataBaseAuthToken() {
        return dataBaseAuthToken;
    }

    public static void setDataBaseAuthToken(String dataBaseAuthToken) {
        JulietConfig.dataBaseAuthToken = dataBaseAuthToken;
    }
}
