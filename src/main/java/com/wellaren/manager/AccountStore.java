/*
 * Talks to each forum module's server over HTTP and turns the JSON answers into module state and
 * ApiResult values. Every public call looks up its module through getModule, which also records it
 * as the last module. The request then goes through call, which sends the stored session cookie
 * and replaces it with any new one. The cookie, token and last module are single fields shared by
 * all modules, so a session opened on one module is sent to every other.
 */
package com.wellaren.manager;

import com.wellaren.common.ErrorLogger;
import com.wellaren.context.Settings;
import com.wellaren.entity.forum.ForumModule;
import com.wellaren.entity.forum.ForumStatistics;
import com.wellaren.manager.api.ApiResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Client of the forum modules' servers. One session at a time: its cookie, and the token that
 * signing out needs. Network calls block, so they run off the main thread.
 */
public final class AccountStore {
    /**
     * Holds only the name=value part of the last Set-Cookie header; null until a server sets one.
     */
    public String sessionCookie;
    /**
     * Set by a successful logIn and sent by signOut; nothing in this class clears it.
     */
    public String sessionToken;

    private final Settings settings;
    /** The module that logIn signs in to. */
    private ForumModule lastModule;

    public AccountStore(Settings settings) {
        this.settings = settings;
    }

    /** The settings' module with this id, or null. */
    public ForumModule getModule(long moduleId) {
        // Linear scan in settings order, where the first of any duplicate ids wins. A miss returns
        // null and leaves the last module unchanged.
        for (ForumModule module : settings.forumModules) {
            if (module.id == moduleId) {
                lastModule = module;
                return module;
            }
        }
        return null;
    }

    public void loadConfig(long moduleId) throws IOException, JSONException {
        ForumModule module = getModule(moduleId);
        ApiResult<JSONObject> result = call(module, "config", null);
        // A refusal leaves any earlier config in place, unlike loadUser, which clears the user.
        if (result.success) {
            ForumModule.Config config = new ForumModule.Config();
            config.registrationEnabled = result.data.optString("registration", null);
            config.memberListEnabled = result.data.optString("memberList", null);
            module.config = config;
        }
    }

    public boolean hasSession() {
        return sessionCookie != null;
    }

    /** Signs in to the module looked up last. */
    public ApiResult<JSONObject> logIn(String userName, String password) throws IOException, JSONException {
        ApiResult<JSONObject> result = call(lastModule, "login",
                "user_name=" + encode(userName) + "&password=" + encode(password));
        if (result.success) {
            // getString throws JSONException when a successful answer has no token; any cookie
            // from the answer is already stored by then.
            sessionToken = result.data.getString("token");
        }
        return result;
    }

    /** Sets the module's user to the session's, or to null when the session has none. */
    public void loadUser(long moduleId) throws IOException, JSONException {
        ForumModule module = getModule(moduleId);
        ApiResult<JSONObject> result = call(module, "user", null);
        // Starting from null means any refusal signs the module out locally.
        ForumModule.User user = null;
        if (result.success) {
            user = new ForumModule.User();
            // The id is required: a successful answer without it throws JSONException and the
            // module keeps its old user.
            user.userId = result.data.getLong("id");
            user.userName = result.data.optString("name");
            // isNull is true for an absent key as well as for JSON null, so both give a null
            // avatar.
            user.avatarUrl = result.data.isNull("avatar") ? null : result.data.getString("avatar");
        }
        module.user = user;
    }

    /** False when the server refused or could not be reached. */
    public boolean signOut(long moduleId) {
        try {
            // With no token yet, encode turns null into an empty value and the form is "token=". A
            // successful answer does not clear the local cookie or token.
            return call(getModule(moduleId), "logout", "token=" + encode(sessionToken)).success;
        } catch (IOException | JSONException ex) {
            ErrorLogger.log(ex);
            return false;
        }
    }

    public ApiResult<ForumStatistics> getStatistics(long moduleId) throws IOException, JSONException {
        ApiResult<JSONObject> answer = call(getModule(moduleId), "statistics", null);
        ApiResult<ForumStatistics> result = new ApiResult<ForumStatistics>();
        result.success = answer.success;
        result.message = answer.message;
        // Data is converted whenever it is present, even on a refusal; success and message are
        // copied as they are.
        if (answer.data != null) {
            result.data = new ForumStatistics();
            result.data.totalThreads = figure(answer.data, "threads");
            result.data.totalPosts = figure(answer.data, "posts");
            result.data.totalMembers = figure(answer.data, "members");
            result.data.activeMembers = figure(answer.data, "activeMembers");
            result.data.totalOnline = figure(answer.data, "online");
            result.data.guestOnline = figure(answer.data, "guestsOnline");
        }
        return result;
    }

    private static Long figure(JSONObject data, String name) {
        // For {"threads":12,"posts":null}, threads gives 12, posts gives null, and a missing
        // "members" gives null; optLong gives 0 for a value it cannot read as a number.
        return data.isNull(name) ? null : data.optLong(name);
    }

    private static String encode(String value) throws IOException {
        // Form encoding in UTF-8: "a b&c" becomes "a+b%26c".
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }

    /** GET {url}/api/{path}, or POST when a form is given; the answer is JSON. */
    private ApiResult<JSONObject> call(ForumModule module, String path, String form) throws IOException, JSONException {
        // For path "config" the request goes to the module's url followed by "/api/config".
        HttpURLConnection connection = (HttpURLConnection) new URL(module.url + "/api/" + path).openConnection();
        try {
            if (sessionCookie != null) {
                connection.setRequestProperty("Cookie", sessionCookie);
            }
            if (form != null) {
                // Turning on output makes HttpURLConnection send a POST, and the form is written
                // before the response is read.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes("UTF-8"));
                }
            }
            JSONObject json;
            // HttpURLConnection throws IOException here for an error status, so only answers with
            // a success status get parsed; an empty body throws NoSuchElementException.
            try (InputStream in = connection.getInputStream()) {
                json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            }
            String cookie = connection.getHeaderField("Set-Cookie");
            if (cookie != null) {
                // Drops the cookie attributes: "sid=1; Path=/; HttpOnly" keeps "sid=1".
                sessionCookie = cookie.split(";", 2)[0];
            }
            ApiResult<JSONObject> result = new ApiResult<JSONObject>();
            // Absent fields keep their defaults: success false, message null, and data null (also
            // when data is not an object).
            result.success = json.optBoolean("success");
            result.message = json.optString("message", null);
            result.data = json.optJSONObject("data");
            return result;
        } finally {
            connection.disconnect();
        }
    }
}
