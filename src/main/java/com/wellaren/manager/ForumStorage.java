/*
 * Talks to the forum's HTTP API. Every public call goes through request, which builds a form body,
 * sends the visit cookie and sign-in token, and parses the JSON answer. result and list turn
 * answers into ServiceResults. Sign-in state lives on this one instance, shared through
 * ApplicationContext, so every screen's requests carry the same token and cookie. Per-module data
 * goes into ForumAccount objects that getAccount creates on first use.
 */
package com.wellaren.manager;

import com.wellaren.context.ApplicationContext;
import com.wellaren.context.ForumDisplayModes.DisplayMode;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.model.ProfileItem;
import com.wellaren.model.forum.ForumAccount;
import com.wellaren.model.forum.ForumStatistics;
import com.wellaren.model.forum.ForumUserProfile;
import com.wellaren.service.forum.ServiceResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * The forum client. Each request is a POST to the forum's address from the settings, and each
 * answer is JSON: {"success": true, "data": ...} or {"success": false, "message": ...}.
 */
public class ForumStorage {
    /** The forum's visit cookie, taken from its answers and sent back with each request. */
    public String sessionCookie;
    /** The token of the sign-in, sent with each request. */
    public String sessionToken;
    /** The forum's message when it last refused a sign-in. */
    public String lastMessage;

    private final ApplicationContext appContext;
    /**
     * One ForumAccount per module id. Entries are only added, so the same object keeps collecting
     * config, user, statistics and session.
     */
    private final Map<Long, ForumAccount> accounts = new HashMap<Long, ForumAccount>();
    /**
     * Kept in memory by saveCredentials for login; not written to disk here.
     */
    private String userName;
    private String password;

    public ForumStorage(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /**
     * Synchronized so concurrent background calls for the same id get one shared instance. Two
     * calls with 5 return the same object.
     */
    public synchronized ForumAccount getAccount(long moduleId) {
        ForumAccount account = accounts.get(moduleId);
        if (account == null) {
            account = new ForumAccount(moduleId);
            accounts.put(moduleId, account);
        }
        return account;
    }

    public boolean isLoggedIn() {
        return sessionToken != null;
    }

    public boolean hasCredentials() {
        return userName != null && password != null;
    }

    public void saveCredentials(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    /** Says whether the forum accepted the credentials; if it did, keeps its token and them. */
    public boolean signIn(String userName, String password) throws IOException, JSONException {
        // The forum must answer success with data.token. Without a token getJSONObject throws
        // JSONException, and neither the token nor the credentials are kept.
        JSONObject answer = request("signin", "userName", userName, "password", password);
        if (!answer.getBoolean("success")) {
            // optString gives "" when the answer has no message, so lastMessage is then empty, not
            // null.
            lastMessage = answer.optString("message");
            return false;
        }
        sessionToken = answer.getJSONObject("data").getString("token");
        saveCredentials(userName, password);
        return true;
    }

    /** Signs in with the kept credentials, then loads the member. */
    public void login(long moduleId) throws IOException, JSONException {
        // With no kept credentials both values are null, and request leaves them out of the body.
        signIn(userName, password);
        loadUser(moduleId);
    }

    public void loadConfig(long moduleId) throws IOException, JSONException {
        // getJSONObject throws JSONException when the answer has no data object, and the account
        // keeps its previous config.
        JSONObject flags = request("config").getJSONObject("data");
        ForumAccount.Config config = new ForumAccount.Config();
        // A missing flag gives null; flags are kept as strings, for example "true", not parsed to
        // booleans.
        config.signUpAllowed = flags.optString("signUpAllowed", null);
        config.guestPeopleAllowed = flags.optString("guestPeopleAllowed", null);
        config.guestSearchAllowed = flags.optString("guestSearchAllowed", null);
        config.messagesSupported = flags.optString("messagesSupported", null);
        config.conversationsSupported = flags.optString("conversationsSupported", null);
        config.closed = flags.optString("closed", null);
        getAccount(moduleId).config = config;
    }

    /** The signed-in member into account.user; null when the forum says nobody is signed in. */
    public void loadUser(long moduleId) throws IOException, JSONException {
        // optJSONObject gives null when data is absent or not an object, which stores a null user.
        JSONObject data = request("user").optJSONObject("data");
        ForumAccount.User user = null;
        if (data != null) {
            user = new ForumAccount.User();
            user.userName = data.getString("userName");
            user.userId = data.getString("userId");
            user.avatarUrl = data.optString("avatarUrl", null);
        }
        getAccount(moduleId).user = user;
    }

    /** Says whether the forum ended the sign-in; false too when it cannot be reached. */
    public boolean signOut(long moduleId) {
        try {
            // A missing success key throws JSONException, which is caught here like a network
            // failure.
            return request("signout").getBoolean("success");
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }
    }

    /** Reloads the config, the statistics and, while signed in, the member. */
    public void refreshAccount(long moduleId) throws IOException, JSONException {
        // The order matters only for the session: each call may update sessionCookie, which is
        // copied last. getStatistics is called for its side effect of refreshing statisticsCache.
        loadConfig(moduleId);
        getStatistics(moduleId);
        if (isLoggedIn()) {
            loadUser(moduleId);
        }
        // Copies the cookie as the requests above left it.
        getAccount(moduleId).session = sessionCookie;
    }

    public ServiceResult<ForumUserProfile> fetchUserProfile(long moduleId, String userName, String userId)
            throws IOException, JSONException {
        // Null user name or id are left out, so either one alone can identify the member.
        JSONObject answer = request("profile", "userName", userName, "userId", userId);
        ServiceResult<ForumUserProfile> result = result(answer);
        if (result.success) {
            JSONObject data = answer.getJSONObject("data");
            ForumUserProfile profile = new ForumUserProfile();
            profile.userName = data.getString("userName");
            profile.avatarUrl = data.optString("avatarUrl", null);
            profile.online = data.getBoolean("online");
            // Both dates are read as milliseconds since the epoch.
            profile.lastActivity = new Date(data.getLong("lastActivity"));
            profile.registerDate = new Date(data.getLong("registerDate"));
            profile.postCount = data.getInt("postCount");
            profile.followingCount = data.getInt("followingCount");
            profile.followerCount = data.getInt("followerCount");
            profile.customFields = new ArrayList<ProfileItem>();
            // customFields is required; an empty array gives an empty list.
            JSONArray fields = data.getJSONArray("customFields");
            for (int i = 0; i < fields.length(); i++) {
                ProfileItem item = new ProfileItem();
                item.label = fields.getJSONObject(i).getString("label");
                item.value = fields.getJSONObject(i).getString("value");
                profile.customFields.add(item);
            }
            result.data = profile;
        }
        return result;
    }

    /** The forum's statistics, also kept in the account's statisticsCache. */
    public ServiceResult<ForumStatistics> getStatistics(long moduleId) throws IOException, JSONException {
        JSONObject answer = request("statistics");
        ServiceResult<ForumStatistics> result = result(answer);
        if (result.success) {
            JSONObject data = answer.getJSONObject("data");
            ForumStatistics statistics = new ForumStatistics();
            statistics.totalThreads = data.getInt("totalThreads");
            statistics.totalPosts = data.getInt("totalPosts");
            statistics.totalMembers = data.getInt("totalMembers");
            statistics.activeMembers = data.getInt("activeMembers");
            statistics.totalOnline = data.getInt("totalOnline");
            statistics.guestOnline = data.getInt("guestOnline");
            result.data = statistics;
            // Only a successful answer replaces the cache; a failure leaves the earlier statistics
            // in place.
            getAccount(moduleId).statisticsCache = statistics;
        }
        return result;
    }

    public ServiceResult<Void> signUp(String userName, String password, String email)
            throws IOException, JSONException {
        // Only success and message are read; data stays null.
        return result(request("signup", "userName", userName, "password", password, "email", email));
    }

    /** The titles of the threads the member started or replied to. */
    public ServiceResult<List<String>> getThreads(DisplayMode mode, String userName, String userId)
            throws IOException, JSONException {
        // The enum name goes verbatim, so StartedBy is sent as "mode=StartedBy".
        return list(request("threads", "mode", mode.name(), "userName", userName, "userId", userId), "title");
    }

    /** The titles of the threads whose title holds the query. */
    public ServiceResult<List<String>> search(String query) throws IOException, JSONException {
        return list(request("search", "query", query), "title");
    }

    public ServiceResult<List<String>> getMembers() throws IOException, JSONException {
        return list(request("people"), "userName");
    }

    /** The signed-in member's messages: subject and sender. */
    public ServiceResult<List<String>> getMessages() throws IOException, JSONException {
        return list(request("messages"), "subject", "sender");
    }

    public ServiceResult<List<String>> getConversations() throws IOException, JSONException {
        return list(request("conversations"), "title");
    }

    /** The forum's flags as it reports them, a "name: value" line each. */
    public ServiceResult<List<String>> getSettings() throws IOException, JSONException {
        JSONObject answer = request("config");
        ServiceResult<List<String>> result = result(answer);
        if (result.success) {
            result.data = new ArrayList<String>();
            JSONObject flags = answer.getJSONObject("data");
            // Key order is whatever the JSON object yields. getString turns non-string values into
            // text, so true becomes "true".
            for (Iterator<String> names = flags.keys(); names.hasNext(); ) {
                String name = names.next();
                result.data.add(name + ": " + flags.getString(name));
            }
        }
        return result;
    }

    private static <T> ServiceResult<T> result(JSONObject answer) throws JSONException {
        ServiceResult<T> result = new ServiceResult<T>();
        // A missing success key throws JSONException, so every answer must carry it.
        result.success = answer.getBoolean("success");
        // message stays null when absent, unlike signIn's optString("message").
        result.message = answer.optString("message", null);
        return result;
    }

    /** Each item of the answer's data as one line: the given fields joined by " - ". */
    private static ServiceResult<List<String>> list(JSONObject answer, String... fields) throws JSONException {
        ServiceResult<List<String>> result = result(answer);
        if (result.success) {
            result.data = new ArrayList<String>();
            JSONArray items = answer.getJSONArray("data");
            for (int i = 0; i < items.length(); i++) {
                StringBuilder line = new StringBuilder();
                for (String field : fields) {
                    // The separator is added only once the line has text. With fields subject and
                    // sender, {"subject":"Welcome","sender":"moderator"} gives "Welcome -
                    // moderator", and an empty subject gives "moderator". A missing field throws
                    // JSONException.
                    line.append(line.length() > 0 ? " - " : "").append(items.getJSONObject(i).getString(field));
                }
                result.data.add(line.toString());
            }
        }
        return result;
    }

    /**
     * POSTs the action with its parameters (name and value pairs; null values are left out), the
     * visit cookie and the sign-in token, and keeps the visit cookie the forum sets.
     */
    private synchronized JSONObject request(String action, String... params) throws IOException, JSONException {
        StringBuilder body = new StringBuilder();
        // params must come in name, value pairs. ("userName","a b","password","x&y") gives
        // "userName=a+b&password=x%26y", and names are sent unencoded.
        for (int i = 0; i < params.length; i += 2) {
            if (params[i + 1] != null) {
                body.append(body.length() > 0 ? "&" : "").append(params[i]).append('=')
                        .append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
        }
        URL url = new URL(appContext.appConfig.forum.url + "/api/" + action);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Exceeding either limit throws SocketTimeoutException, an IOException the callers
            // pass on or catch.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (sessionCookie != null) {
                connection.setRequestProperty("Cookie", sessionCookie);
            }
            if (sessionToken != null) {
                connection.setRequestProperty("Authorization", "Bearer " + sessionToken);
            }
            // Writing the body sends the request; setDoOutput above makes it a POST.
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Reading a header waits for the forum's response.
            String cookie = connection.getHeaderField("Set-Cookie");
            if (cookie != null) {
                // Only the name=value part is kept: "sid=abc; Path=/" becomes "sid=abc".
                sessionCookie = cookie.split(";")[0];
            }
            // getInputStream throws IOException when the status is 400 or above, so an error page
            // surfaces as an exception rather than JSON.
            return new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        } finally {
            // Runs on success and on any exception, after the body has been read.
            connection.disconnect();
        }
    }
}
