/*
 * Each public method opens a new connection through call, which sends the optional cookie and
 * form, reads the whole body and parses it as one JSONObject; result then puts the server's
 * success and message beside the parsed data. The calls block, so they run off the main thread,
 * and an HTTP error status or a body that is not JSON comes out as IOException or JSONException
 * rather than as a result with success false.
 */
package com.wellaren.service;

import com.wellaren.model.forum.Account;
import com.wellaren.model.forum.ForumStatistics;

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
 * Talks to a forum server over HTTP. Every answer is JSON with "success", and "data" or a "message"
 * that says why the server refused.
 */
public class ForumService {
    /**
     * Paths such as "/info" are appended as they are, so a base URL ending in "/" gives a double
     * slash.
     */
    private final String baseUrl;

    /**
     * success is false when the answer lacks it, data can be null even on success, and message is
     * null when absent.
     */
    public static class ForumServiceResult<T> {
        public boolean success;
        public T data;
        public String message;
    }

    public ForumService(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** The cookie that carries a session id. */
    public static String cookie(String sessionId) {
        // For example cookie("abc") gives "sid=abc"; a null id gives "sid=null".
        return "sid=" + sessionId;
    }

    public ForumServiceResult<Account.ForumInfo> getForumInfo() throws IOException, JSONException {
        JSONObject json = call("/info", null, null);
        // optJSONObject gives null when data is absent or not an object; the result then carries
        // null data with whatever success the server sent.
        JSONObject data = json.optJSONObject("data");
        Account.ForumInfo info = null;
        if (data != null) {
            info = new Account.ForumInfo();
            // The null fallback keeps a missing flag null rather than an empty string.
            info.signUpFlag = data.optString("signUpFlag", null);
            info.peopleFlag = data.optString("peopleFlag", null);
            info.guestSearchFlag = data.optString("guestSearchFlag", null);
            info.messageFlag = data.optString("messageFlag", null);
            info.conversationFlag = data.optString("conversationFlag", null);
        }
        return result(json, info);
    }

    /** Opens a guest session; the data is its id. */
    public ForumServiceResult<String> openSession() throws IOException, JSONException {
        // The empty form is not null, so call sends a POST with an empty body; null would make it
        // a GET.
        JSONObject json = call("/session", null, "");
        return result(json, json.optString("data", null));
    }

    /** Signs in; the data is the new session's id. */
    public ForumServiceResult<String> signIn(String userName, String password) throws IOException, JSONException {
        // Encoding each value keeps an "&" or "=" inside a name or password from splitting the
        // form, for example "a&b" is sent as "a%26b".
        JSONObject json = call("/signin", null, "user=" + URLEncoder.encode(userName, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8"));
        return result(json, json.optString("data", null));
    }

    public ForumServiceResult<Account.User> getUser(String cookie) throws IOException, JSONException {
        JSONObject json = call("/user", cookie, null);
        JSONObject data = json.optJSONObject("data");
        Account.User user = null;
        if (data != null) {
            user = new Account.User();
            user.userId = data.optString("userId", null);
            user.userName = data.optString("userName", null);
            user.avatarUrl = data.optString("avatarUrl", null);
            user.restricted = data.optBoolean("restricted");
        }
        return result(json, user);
    }

    public ForumServiceResult<ForumStatistics> getStatistics(String cookie) throws IOException, JSONException {
        JSONObject json = call("/statistics", cookie, null);
        JSONObject data = json.optJSONObject("data");
        ForumStatistics statistics = null;
        if (data != null) {
            statistics = new ForumStatistics();
            // count keeps a missing figure null rather than 0, so the screen can tell missing from
            // zero.
            statistics.totalThreads = count(data, "totalThreads");
            statistics.totalPosts = count(data, "totalPosts");
            statistics.totalMembers = count(data, "totalMembers");
            statistics.activeMembers = count(data, "activeMembers");
            statistics.totalOnline = count(data, "totalOnline");
            statistics.guestOnline = count(data, "guestOnline");
        }
        return result(json, statistics);
    }

    public ForumServiceResult<Void> signOut(String cookie) throws IOException, JSONException {
        // A POST with an empty body; the result's data stays null.
        return result(call("/signout", cookie, ""), null);
    }

    private static Long count(JSONObject data, String name) throws JSONException {
        // A number sent as a string such as "12" is read as 12, while a value that cannot be read
        // as a number throws JSONException and fails the whole getStatistics.
        return data.has(name) ? data.getLong(name) : null;
    }

    private static <T> ForumServiceResult<T> result(JSONObject json, T data) {
        ForumServiceResult<T> result = new ForumServiceResult<T>();
        result.success = json.optBoolean("success");
        result.data = data;
        result.message = json.optString("message", null);
        return result;
    }

    /** GETs the path, or POSTs the form when there is one. */
    private JSONObject call(String path, String cookie, String form) throws IOException, JSONException {
        // openConnection does not connect yet, so headers can still be set below.
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            if (cookie != null) {
                // Request headers must be set before getOutputStream or getInputStream connects.
                connection.setRequestProperty("Cookie", cookie);
            }
            if (form != null) {
                // setDoOutput(true) changes HttpURLConnection's method from GET to POST.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            // For a status of 400 or above this throws IOException instead of returning the body.
            InputStream in = connection.getInputStream();
            // An empty body makes next() throw NoSuchElementException, which is unchecked.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } finally {
            // Runs on success and on every exception above, releasing the connection either way.
            connection.disconnect();
        }
    }
}
