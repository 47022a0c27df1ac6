/*
 * Stands in for the two hosts areddit talks to: the OAuth API host (https://oauth.reddit.com, used
 * by RedditService and AccountManager.GetMeService) and the sign-in and token host
 * (https://www.reddit.com, used by AccountManager.AuthRedditService and getAuthorizeUrl). It also
 * serves the plain page (/page/...) and placeholder image (/thumb.png) that the seed's web links
 * and thumbnails point at. All state is in memory, loaded from stubs/seed.json (read relative to
 * the working directory, i.e. the project root).
 *
 * Tests: start() starts one server on 127.0.0.1 (the port of areddit.api.host if the build set
 * it, else a free one), points the areddit.api.host and areddit.auth.host system properties at it
 * and returns its base URL; expire(accessToken) and revoke(refreshToken) act on its tokens.
 * Standalone: java -cp <gson-2.3.1.jar> stubs/com/pelverel/stubs/ApiServer.java <port>
 */
package com.pelverel.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each request runs through the synchronized handle: sign-in and token paths work on the code,
 * refresh and access maps, and every other path goes to api, where a bearer token that is unknown
 * or past its expiry gets 401 before any routing. Seed objects are copied into fresh kind/data
 * wrappers by post, comment, subreddit and multi on each request. These wrappers add full names,
 * times derived from the seed age and vote totals from mVotes. Listings are filtered and sorted in
 * full and then cut by page, and comment trees are built by tree from mReplies, which is filled at
 * load. expire and revoke take the same server monitor that handle holds, so they wait for any
 * request in progress.
 */
public class ApiServer implements HttpHandler {
    private static final String SEED = "stubs/seed.json";
    private static final String INSTALLED_CLIENT = "https://oauth.reddit.com/grants/installed_client";
    private static final long EXPIRES_IN = 3600;
    private static final Pattern LISTING = Pattern.compile(
            "/((?:r/[^/]+|user/[^/]+/m/[^/]+)/)?(hot|new|rising|controversial|top|gilded)/?");
    private static final Pattern MULTI = Pattern.compile("/api/multi/user/([^/]+)/m/([^/]+)/?");
    private static final Pattern ABOUT = Pattern.compile("/r/([^/]+)/about/?");
    private static final Pattern COMMENTS = Pattern.compile("/comments/([0-9a-z]+)(/.*)?");
    /** A 16x16 solid blue-grey PNG. */
    private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAABAAAAAQ"
            + "CAIAAACQkWg2AAAAFklEQVR42mPI6llPEmIY1TCqYfhqAACLzKUQs0mvJQAAAABJRU5ErkJggg==");
    private static ApiServer sServer;

    private final HttpServer mHttp;
    private final String mBase;
    private final long mNow = System.currentTimeMillis() / 1000;
    // Seed data: users and subreddits keyed by lower-case name, posts and comments by id.
    private final Map<String, JsonObject> mUsers = new LinkedHashMap<>();
    private final Map<String, JsonObject> mSubs = new LinkedHashMap<>();
    private final Map<String, JsonObject> mPosts = new LinkedHashMap<>();
    private final Map<String, JsonObject> mComments = new LinkedHashMap<>();
    /** Parent full name (t3_ or t1_) to the ids of the comments replying to it. */
    private final Map<String, List<String>> mReplies = new HashMap<>();
    /** User to (full name to vote direction, 1 or -1). */
    private final Map<String, Map<String, Integer>> mVotes = new HashMap<>();
    private final Map<String, Token> mAccess = new HashMap<>();
    /** Refresh token to {user, scope}. */
    private final Map<String, String[]> mRefresh = new HashMap<>();
    /** One-time code to {user, redirect_uri, scope}. */
    private final Map<String, String[]> mCodes = new HashMap<>();
    private int mMoreIds;

    /** An access token: user is null for an app-only token; refresh is the token it came from. */
    private static class Token {
        String user;
        String refresh;
        long expires;
    }

    /**
     * Starts the server once: on the port of areddit.api.host when that already names 127.0.0.1
     * (the build sets it, before the app can read it), else on a free port.
     */
    public static synchronized String start() throws IOException {
        if (sServer == null) {
            String host = System.getProperty("areddit.api.host", "");
            sServer = new ApiServer(host.startsWith("http://127.0.0.1:") ? URI.create(host).getPort() : 0);
            System.setProperty("areddit.api.host", sServer.mBase);
            System.setProperty("areddit.auth.host", sServer.mBase);
        }
        return sServer.mBase;
    }

    /** Makes the access token expired, so the next API call with it gets 401. */
    public static void expire(String accessToken) {
        synchronized (sServer) {
            Token token = sServer.mAccess.get(accessToken);
            if (token != null) {
                token.expires = 0;
            }
        }
    }

    /** Revokes a refresh token and the access tokens it gave, as POST /api/v1/revoke_token does. */
    public static void revoke(String refreshToken) {
        synchronized (sServer) {
            sServer.revokeToken(refreshToken);
        }
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(Integer.parseInt(args[0]));
        System.out.println("Local API server at " + server.mBase + "; run the app with -Dareddit.api.host="
                + server.mBase + " -Dareddit.auth.host=" + server.mBase);
    }

    private ApiServer(int port) throws IOException {
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mBase = "http://127.0.0.1:" + mHttp.getAddress().getPort();
        String text = new String(Files.readAllBytes(Paths.get(SEED)), "UTF-8").replace("$HOST", mBase);
        JsonObject seed = new JsonParser().parse(text).getAsJsonObject();
        for (JsonElement user : seed.getAsJsonArray("users")) {
            mUsers.put(lower(str(user, "name")), user.getAsJsonObject());
        }
        for (JsonElement sub : seed.getAsJsonArray("subreddits")) {
            mSubs.put(lower(str(sub, "display_name")), sub.getAsJsonObject());
        }
        for (JsonElement post : seed.getAsJsonArray("posts")) {
            mPosts.put(str(post, "id"), post.getAsJsonObject());
        }
        for (JsonElement comment : seed.getAsJsonArray("comments")) {
            mComments.put(str(comment, "id"), comment.getAsJsonObject());
            replies(str(comment, "parent_id")).add(str(comment, "id"));
        }
        mHttp.createContext("/", this);
        mHttp.start();
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = params(ex);
            if (path.startsWith("/page/")) {
                String title = path.substring(6);
                send(ex, 200, "text/html; charset=UTF-8", ("<html><head><title>" + title + "</title></head>"
                        + "<body><h1>" + title + "</h1><p>A plain page of the local server.</p>"
                        + "</body></html>")
                        .getBytes("UTF-8"));
            } else if (path.equals("/thumb.png")) {
                send(ex, 200, "image/png", PNG);
            } else if (path.equals("/api/v1/authorize.compact")) {
                authorize(ex, q);
            } else if (path.equals("/api/v1/access_token")) {
                accessToken(ex, q);
            } else if (path.equals("/api/v1/revoke_token")) {
                if (!isClient(ex)) {
                    error(ex, 401);
                    return;
                }
                revokeToken(String.valueOf(q.get("token")));
                send(ex, 204, null, new byte[0]);
            } else {
                api(ex, path, q);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            error(ex, 500);
        }
    }

    // Sign-in and tokens
    // -------------------------------------

    /**
     * The sign-in page: an allow link for each user and a deny link. Both come back here with an
     * extra "user" or "deny" parameter and redirect to redirect_uri with state and code or error.
     */
    private void authorize(HttpExchange ex, Map<String, String> q) throws IOException {
        // The redirect_uri and client_id are taken as given and never matched against a registered
        // app, while the real sign-in host rejects a redirect_uri that differs from the app's
        // registered one.
        String redirect = q.get("redirect_uri");
        if (q.containsKey("user") || q.containsKey("deny")) {
            String to = redirect + (redirect.contains("?") ? "&" : "?") + "state=" + enc(q.get("state"));
            JsonObject user = mUsers.get(lower(q.get("user")));
            if (user != null) {
                String code = newToken();
                mCodes.put(code, new String[]{str(user, "name"), redirect, q.get("scope")});
                to += "&code=" + code;
            } else {
                to += "&error=access_denied";
            }
            ex.getResponseHeaders().set("Location", to);
            send(ex, 302, null, new byte[0]);
            return;
        }
        String self = "/api/v1/authorize.compact?" + ex.getRequestURI().getRawQuery();
        StringBuilder page = new StringBuilder("<html><body><h1>Sign in</h1><p>")
                .append(q.get("client_id")).append(" asks for: ").append(q.get("scope")).append("</p><ul>");
        for (JsonObject user : mUsers.values()) {
            page.append("<li><a href=\"").append(self).append("&user=").append(str(user, "name"))
                    .append("\">Allow as ").append(str(user, "name")).append("</a></li>");
        }
        page.append("</ul><p><a href=\"").append(self).append("&deny=1\">Deny</a></p></body></html>");
        send(ex, 200, "text/html; charset=UTF-8", page.toString().getBytes("UTF-8"));
    }

    private void accessToken(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!isClient(ex)) {
            error(ex, 401);
            return;
        }
        String grant = q.get("grant_type");
        Token token = new Token();
        String scope = "*";
        String newRefresh = null;
        if (INSTALLED_CLIENT.equals(grant) && q.get("device_id") != null) {
            token.user = null;
        } else if ("authorization_code".equals(grant)) {
            String[] code = mCodes.remove(String.valueOf(q.get("code")));
            if (code == null || !code[1].equals(q.get("redirect_uri"))) {
                error(ex, 400);
                return;
            }
            token.user = code[0];
            scope = code[2];
            newRefresh = token.refresh = newToken();
            mRefresh.put(newRefresh, new String[]{code[0], scope});
        } else if ("refresh_token".equals(grant) && mRefresh.containsKey(q.get("refresh_token"))) {
            token.refresh = q.get("refresh_token");
            token.user = mRefresh.get(token.refresh)[0];
            scope = mRefresh.get(token.refresh)[1];
        } else {
            error(ex, 400);
            return;
        }
        token.expires = System.currentTimeMillis() / 1000 + EXPIRES_IN;
        String access = newToken();
        mAccess.put(access, token);
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", access);
        reply.addProperty("token_type", "bearer");
        reply.addProperty("expires_in", EXPIRES_IN);
        reply.addProperty("scope", scope);
        if (newRefresh != null) {
            reply.addProperty("refresh_token", newRefresh);
        }
        json(ex, 200, reply);
    }

    /** A refresh token takes the access tokens it gave with it; unknown tokens are ignored. */
    private void revokeToken(String token) {
        if (mRefresh.remove(token) != null) {
            for (Iterator<Token> it = mAccess.values().iterator(); it.hasNext(); ) {
                if (token.equals(it.next().refresh)) {
                    it.remove();
                }
            }
        }
        mAccess.remove(token);
    }

    /** Basic auth with the client id and an empty password. */
    private static boolean isClient(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return false;
        }
        String key = new String(Base64.getDecoder().decode(auth.substring(6).trim()));
        // Any non-empty client id with an empty password passes, while the real token host accepts
        // only the client id of a registered app.
        return key.length() > 1 && key.endsWith(":");
    }

    // API host
    // -------------------------------------

    private void api(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Token token = auth == null || !lower(auth).startsWith("bearer ") ? null
                : mAccess.get(auth.substring(7).trim());
        if (token == null || token.expires <= System.currentTimeMillis() / 1000) {
            error(ex, 401);
            return;
        }
        String user = token.user == null ? null : lower(token.user);
        // The scope stored with the token is never checked, while the real API host answers 403 to
        // a call outside the scopes the token was granted.
        boolean userOnly = path.equals("/api/v1/me") || path.equals("/subreddits/mine/subscriber")
                || path.equals("/api/multi/mine") || path.equals("/api/vote");
        Matcher m;
        if (userOnly && user == null) {
            error(ex, 403);
        } else if (path.equals("/api/v1/me")) {
            JsonObject me = copy(mUsers.get(user), "subscriptions", "multis", "age");
            created(me, mUsers.get(user));
            json(ex, 200, me);
        } else if (path.startsWith("/subreddits/")) {
            List<JsonObject> subs = new ArrayList<>();
            for (JsonObject sub : mSubs.values()) {
                String name = lower(str(sub, "display_name"));
                if (path.equals("/subreddits/popular") || path.equals("/subreddits/default")
                        && sub.get("default").getAsBoolean() || path.equals("/subreddits/mine/subscriber")
                        && subscriptions(user).contains(name)) {
                    subs.add(subreddit(sub, user));
                }
            }
            if (path.equals("/subreddits/popular")) {
                Collections.sort(subs, new Comparator<JsonObject>() {
                    @Override
                    public int compare(JsonObject a, JsonObject b) {
                        return data(b).get("subscribers").getAsInt() - data(a).get("subscribers").getAsInt();
                    }
                });
            }
            json(ex, 200, page(subs, q));
        } else if (path.equals("/api/multi/mine")) {
            JsonArray multis = new JsonArray();
            for (JsonElement multi : mUsers.get(user).getAsJsonArray("multis")) {
                multis.add(multi(mUsers.get(user), multi.getAsJsonObject(), user));
            }
            json(ex, 200, multis);
        } else if ((m = MULTI.matcher(path)).matches()) {
            JsonObject owner = mUsers.get(lower(m.group(1)));
            JsonObject multi = findMulti(owner, m.group(2));
            if (multi == null) {
                error(ex, 404);
            } else {
                json(ex, 200, multi(owner, multi, user));
            }
        } else if ((m = ABOUT.matcher(path)).matches()) {
            JsonObject sub = mSubs.get(lower(m.group(1)));
            if (sub == null) {
                error(ex, 404);
            } else {
                json(ex, 200, subreddit(sub, user));
            }
        } else if (path.equals("/api/morechildren")) {
            moreChildren(ex, q, user);
        } else if (path.equals("/api/vote") && ex.getRequestMethod().equals("POST")) {
            vote(ex, q, user);
        } else if ((m = COMMENTS.matcher(path)).matches()) {
            comments(ex, m.group(1), q, user);
        } else if ((m = LISTING.matcher(path)).matches()) {
            listing(ex, m.group(1), m.group(2), q, user);
        } else {
            error(ex, 404);
        }
    }

    /** A Listing of t3, from the subreddits the path names, in the order of the sort. */
    private void listing(HttpExchange ex, String prefix, String sort, Map<String, String> q, String user)
            throws IOException {
        Set<String> subs = feedSubreddits(prefix == null ? "" : prefix, user);
        if (subs.isEmpty()) {
            error(ex, 404);
            return;
        }
        long window = Long.MAX_VALUE;
        if (sort.equals("top") || sort.equals("controversial")) {
            List<String> names = Arrays.asList("hour", "day", "week", "month", "year");
            long[] seconds = {3600, 86400, 604800, 2592000, 31536000};
            String t = q.containsKey("t") ? q.get("t") : "day";
            window = names.contains(t) ? seconds[names.indexOf(t)] : Long.MAX_VALUE;
        }
        List<JsonObject> posts = new ArrayList<>();
        for (JsonObject post : mPosts.values()) {
            JsonObject thing = post(post, user);
            if (subs.contains(lower(str(post, "subreddit"))) && age(post) <= window
                    && (!sort.equals("gilded") || data(thing).get("gilded").getAsInt() > 0)) {
                posts.add(thing);
            }
        }
        sort(posts, sort);
        json(ex, 200, page(posts, q));
    }

    /**
     * "" is the front page (the user's subscriptions, else the defaults), "r/all/" every subreddit,
     * "r/a+b/" those named, "user/u/m/m/" a multireddit's. Unknown names give an empty set.
     */
    private Set<String> feedSubreddits(String prefix, String user) {
        Set<String> subs = new HashSet<>();
        String[] parts = prefix.split("/");
        if (prefix.isEmpty()) {
            subs.addAll(subscriptions(user));
            if (subs.isEmpty()) {
                for (JsonObject sub : mSubs.values()) {
                    if (sub.get("default").getAsBoolean()) {
                        subs.add(lower(str(sub, "display_name")));
                    }
                }
            }
        } else if (parts[0].equals("r") && lower(parts[1]).equals("all")) {
            subs.addAll(mSubs.keySet());
        } else if (parts[0].equals("r")) {
            for (String name : lower(parts[1]).split("\\+")) {
                if (mSubs.containsKey(name)) {
                    subs.add(name);
                }
            }
        } else {
            JsonObject multi = findMulti(mUsers.get(lower(parts[1])), parts[3]);
            if (multi != null) {
                for (JsonElement sub : multi.getAsJsonArray("subreddits")) {
                    subs.add(lower(str(sub, "name")));
                }
            }
        }
        return subs;
    }

    private void comments(HttpExchange ex, String id, Map<String, String> q, String user) throws IOException {
        JsonObject post = mPosts.get(id);
        String parent = "t3_" + id;
        // Each ancestor of the focused comment shows only the next comment on the way down to it.
        Map<String, String> focusPath = new HashMap<>();
        String focus = q.get("comment");
        if (post != null && focus != null) {
            if (!mComments.containsKey(focus) || !linkOf(focus).equals(parent)) {
                post = null;
            } else {
                parent = str(mComments.get(focus), "parent_id");
                focusPath.put(parent, focus);
                for (int i = 0; i < number(q, "context", 0) && parent.startsWith("t1_"); i++) {
                    String child = parent.substring(3);
                    parent = str(mComments.get(child), "parent_id");
                    focusPath.put(parent, child);
                }
            }
        }
        if (post == null) {
            error(ex, 404);
            return;
        }
        String sort = q.containsKey("sort") ? q.get("sort") : "confidence";
        JsonArray reply = new JsonArray();
        reply.add(listing(Collections.singletonList(post(post, user)), null));
        reply.add(listing(tree(parent, 0, number(q, "depth", 10), number(q, "limit", Integer.MAX_VALUE),
                sort, user, focusPath), null));
        json(ex, 200, reply);
    }

    /**
     * The replies to parent at this level, sorted. Past limit siblings one more holds the rest (and
     * everything below them); a comment at the depth cut with replies gets a more with count 0.
     */
    private List<JsonObject> tree(String parent, int level, int depth, int limit, String sort, String user,
            Map<String, String> focusPath) {
        List<JsonObject> kids = sortedReplies(parent, sort, user);
        if (focusPath.containsKey(parent)) {
            for (Iterator<JsonObject> it = kids.iterator(); it.hasNext(); ) {
                if (!str(data(it.next()), "id").equals(focusPath.get(parent))) {
                    it.remove();
                }
            }
        }
        List<JsonObject> out = new ArrayList<>();
        JsonArray rest = new JsonArray();
        for (int i = 0; i < kids.size(); i++) {
            JsonObject data = data(kids.get(i));
            String name = str(data, "name");
            if (i >= limit) {
                flatten(kids.get(i), sort, user, rest);
            } else if (!replies(name).isEmpty()) {
                data.add("replies", listing(level + 1 < depth
                        ? tree(name, level + 1, depth, limit, sort, user, focusPath)
                        : Collections.singletonList(more(name, new JsonArray(), level + 1)), null));
            }
            if (i < limit) {
                out.add(kids.get(i));
            }
        }
        if (rest.size() > 0) {
            out.add(more(parent, rest, level));
        }
        return out;
    }

    /** Adds the id of the comment and of everything below it, parents first. */
    private void flatten(JsonObject comment, String sort, String user, JsonArray ids) {
        ids.add(new JsonPrimitive(str(data(comment), "id")));
        for (JsonObject reply : sortedReplies(str(data(comment), "name"), sort, user)) {
            flatten(reply, sort, user, ids);
        }
    }

    private JsonObject more(String parent, JsonArray ids, int level) {
        JsonObject data = new JsonObject();
        String id = "zz" + Integer.toString(++mMoreIds, 36);
        data.addProperty("count", ids.size());
        data.addProperty("parent_id", parent);
        data.add("children", ids);
        data.addProperty("id", id);
        data.addProperty("name", "t1_" + id);
        data.addProperty("depth", level);
        return thing("more", data);
    }

    /** The asked comments of the link, flat, parents before children, each with replies "". */
    private void moreChildren(HttpExchange ex, Map<String, String> q, String user) throws IOException {
        Set<String> wanted = new HashSet<>(Arrays.asList(String.valueOf(q.get("children")).split(",")));
        List<JsonObject> found = new ArrayList<>();
        collect(String.valueOf(q.get("link_id")), q.containsKey("sort") ? q.get("sort") : "confidence",
                user, wanted, found);
        JsonObject data = new JsonObject();
        data.add("things", toArray(found));
        JsonObject json = new JsonObject();
        json.add("errors", new JsonArray());
        json.add("data", data);
        JsonObject reply = new JsonObject();
        reply.add("json", json);
        json(ex, 200, reply);
    }

    private void collect(String parent, String sort, String user, Set<String> wanted,
            List<JsonObject> found) {
        for (JsonObject reply : sortedReplies(parent, sort, user)) {
            if (wanted.contains(str(data(reply), "id"))) {
                found.add(reply);
            }
            collect(str(data(reply), "name"), sort, user, wanted, found);
        }
    }

    private void vote(HttpExchange ex, Map<String, String> q, String user) throws IOException {
        String id = String.valueOf(q.get("id"));
        int dir = number(q, "dir", 0);
        boolean known = id.startsWith("t3_") && mPosts.containsKey(id.substring(3))
                || id.startsWith("t1_") && mComments.containsKey(id.substring(3));
        if (!known || Math.abs(dir) > 1) {
            error(ex, 400);
            return;
        }
        if (!mVotes.containsKey(user)) {
            mVotes.put(user, new HashMap<String, Integer>());
        }
        if (dir == 0) {
            mVotes.get(user).remove(id);
        } else {
            mVotes.get(user).put(id, dir);
        }
        json(ex, 200, new JsonObject());
    }

    // Things
    // -------------------------------------

    private JsonObject post(JsonObject post, String user) {
        JsonObject data = copy(post, "age");
        String id = str(post, "id");
        JsonObject sub = mSubs.get(lower(str(post, "subreddit")));
        String permalink = "/r/" + str(sub, "display_name") + "/comments/" + id + "/"
                + slug(str(post, "title")) + "/";
        boolean self = !post.has("url");
        data.addProperty("name", "t3_" + id);
        data.addProperty("subreddit", str(sub, "display_name"));
        data.addProperty("subreddit_id", "t5_" + str(sub, "id"));
        data.addProperty("permalink", permalink);
        data.addProperty("is_self", self);
        if (self) {
            data.addProperty("url", "https://www.reddit.com" + permalink);
            data.addProperty("domain", "self." + str(sub, "display_name"));
        } else {
            data.addProperty("domain", URI.create(str(post, "url")).getHost().replaceFirst("^www\\.", ""));
        }
        defaults(data, "selftext", "", "thumbnail", self ? "self" : "default", "gilded", 0, "over_18", false,
                "stickied", false, "archived", false, "saved", false, "hidden", false, "score_hidden", false);
        data.addProperty("num_comments", countComments("t3_" + id));
        votes(data, "t3_" + id, user);
        data.addProperty("upvote_ratio", data.get("ups").getAsFloat()
                / Math.max(1, data.get("ups").getAsInt() + data.get("downs").getAsInt()));
        created(data, post);
        return thing("t3", data);
    }

    private JsonObject comment(JsonObject comment, String user) {
        JsonObject data = copy(comment, "age");
        String id = str(comment, "id");
        JsonObject post = mPosts.get(linkOf(id).substring(3));
        JsonObject sub = mSubs.get(lower(str(post, "subreddit")));
        data.addProperty("name", "t1_" + id);
        data.addProperty("link_id", "t3_" + str(post, "id"));
        data.addProperty("subreddit", str(sub, "display_name"));
        data.addProperty("subreddit_id", "t5_" + str(sub, "id"));
        data.addProperty("replies", "");
        defaults(data, "gilded", 0, "archived", false, "saved", false, "score_hidden", false);
        votes(data, "t1_" + id, user);
        int ups = data.get("ups").getAsInt();
        int downs = data.get("downs").getAsInt();
        data.addProperty("controversiality",
                ups > 0 && downs > 0 && Math.min(ups, downs) * 2 >= Math.max(ups, downs) ? 1 : 0);
        created(data, comment);
        return thing("t1", data);
    }

    private JsonObject subreddit(JsonObject sub, String user) {
        JsonObject data = copy(sub, "age", "default");
        data.addProperty("name", "t5_" + str(sub, "id"));
        data.addProperty("url", "/r/" + str(sub, "display_name") + "/");
        // Every subreddit gets a null header image and no public traffic here, whatever the seed
        // holds, while the real host reports each subreddit's own values.
        data.add("header_img", JsonNull.INSTANCE);
        data.addProperty("public_traffic", false);
        data.addProperty("user_is_subscriber", subscriptions(user).contains(lower(str(sub, "display_name"))));
        created(data, sub);
        return thing("t5", data);
    }

    private JsonObject multi(JsonObject owner, JsonObject multi, String user) {
        JsonObject data = copy(multi, "age");
        data.addProperty("path", "/user/" + str(owner, "name") + "/m/" + str(multi, "name"));
        data.addProperty("can_edit", lower(str(owner, "name")).equals(user));
        // Every multireddit is reported as public with the classic weighting, while on the real
        // host a multireddit can be private.
        data.addProperty("visibility", "public");
        data.addProperty("weighting_scheme", "classic");
        data.add("copied_from", JsonNull.INSTANCE);
        data.add("icon_url", JsonNull.INSTANCE);
        created(data, multi);
        return thing("LabeledMulti", data);
    }

    /** Seed ups and downs plus the users' votes; likes is this user's vote. */
    private void votes(JsonObject data, String fullName, String user) {
        int ups = data.get("ups").getAsInt();
        int downs = data.get("downs").getAsInt();
        for (Map<String, Integer> votes : mVotes.values()) {
            Integer dir = votes.get(fullName);
            ups += dir != null && dir > 0 ? 1 : 0;
            downs += dir != null && dir < 0 ? 1 : 0;
        }
        Integer mine = mVotes.containsKey(user) ? mVotes.get(user).get(fullName) : null;
        data.addProperty("ups", ups);
        data.addProperty("downs", downs);
        data.addProperty("score", ups - downs);
        data.add("likes", mine == null ? JsonNull.INSTANCE : new JsonPrimitive(mine > 0));
    }

    /** created and created_utc from the seed age; edited is false or the time of the edit. */
    private void created(JsonObject data, JsonObject seed) {
        data.addProperty("created", mNow - age(seed));
        data.addProperty("created_utc", mNow - age(seed));
        if (seed.has("edited")) {
            data.addProperty("edited", mNow - seed.get("edited").getAsLong());
        } else {
            data.addProperty("edited", false);
        }
    }

    /**
     * Sorts things by the named post or comment sort, highest first; ties go to the newer thing.
     */
    private void sort(List<JsonObject> things, final String sort) {
        Collections.sort(things, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int order = Double.compare(rank(data(b), sort), rank(data(a), sort));
                return order != 0 ? order : Long.compare(created(b), created(a));
            }
        });
    }

    private double rank(JsonObject data, String sort) {
        double ups = data.get("ups").getAsInt();
        double downs = data.get("downs").getAsInt();
        double score = ups - downs;
        long created = data.get("created_utc").getAsLong();
        switch (sort) {
            case "new":
            case "gilded":
                return created;
            case "old":
                return -created;
            case "top":
                return score;
            case "rising":
                return score / ((mNow - created) / 3600.0 + 2);
            case "controversial":
                return ups <= 0 || downs <= 0 ? 0
                        : Math.pow(ups + downs, Math.min(ups, downs) / Math.max(ups, downs));
            case "hot":
                return Math.signum(score) * Math.log10(Math.max(Math.abs(score), 1))
                        + (created - 1134028003) / 45000.0;
            default:
                // confidence (and qa): the lower bound of the Wilson score interval of ups / votes
                double n = ups + downs;
                if (n == 0) {
                    return 0;
                }
                double z = 1.281551565545;
                double p = ups / n;
                return (p + z * z / (2 * n) - z * Math.sqrt((p * (1 - p) + z * z / (4 * n)) / n))
                        / (1 + z * z / n);
        }
    }

    /** A Listing page: limit (default 25, at most 100) things after the one named "after". */
    private JsonObject page(List<JsonObject> things, Map<String, String> q) {
        int limit = Math.max(1, Math.min(100, number(q, "limit", 25)));
        int start = 0;
        for (int i = 0; i < things.size(); i++) {
            if (str(data(things.get(i)), "name").equals(q.get("after"))) {
                start = i + 1;
            }
        }
        int end = Math.min(things.size(), start + limit);
        return listing(things.subList(start, end),
                end < things.size() ? str(data(things.get(end - 1)), "name") : null);
    }

    private static JsonObject listing(List<JsonObject> children, String after) {
        JsonObject data = new JsonObject();
        data.addProperty("modhash", "");
        data.add("children", toArray(children));
        data.addProperty("after", after);
        data.add("before", JsonNull.INSTANCE);
        return thing("Listing", data);
    }

    private List<JsonObject> sortedReplies(String parent, String sort, String user) {
        List<JsonObject> replies = new ArrayList<>();
        for (String id : replies(parent)) {
            replies.add(comment(mComments.get(id), user));
        }
        sort(replies, sort);
        return replies;
    }

    private List<String> replies(String parent) {
        if (!mReplies.containsKey(parent)) {
            mReplies.put(parent, new ArrayList<String>());
        }
        return mReplies.get(parent);
    }

    private int countComments(String parent) {
        int count = 0;
        for (String id : replies(parent)) {
            count += 1 + countComments("t1_" + id);
        }
        return count;
    }

    /** The t3_ full name of the post a comment belongs to. */
    private String linkOf(String commentId) {
        String parent = str(mComments.get(commentId), "parent_id");
        while (parent.startsWith("t1_")) {
            parent = str(mComments.get(parent.substring(3)), "parent_id");
        }
        return parent;
    }

    private Set<String> subscriptions(String user) {
        Set<String> subs = new HashSet<>();
        if (user != null) {
            for (JsonElement sub : mUsers.get(user).getAsJsonArray("subscriptions")) {
                subs.add(lower(sub.getAsString()));
            }
        }
        return subs;
    }

    private static JsonObject findMulti(JsonObject owner, String name) {
        if (owner != null) {
            for (JsonElement multi : owner.getAsJsonArray("multis")) {
                if (str(multi, "name").equalsIgnoreCase(name)) {
                    return multi.getAsJsonObject();
                }
            }
        }
        return null;
    }

    // Helpers
    // -------------------------------------

    private static JsonObject thing(String kind, JsonObject data) {
        JsonObject thing = new JsonObject();
        thing.addProperty("kind", kind);
        thing.add("data", data);
        return thing;
    }

    private static JsonObject data(JsonObject thing) {
        return thing.getAsJsonObject("data");
    }

    private long age(JsonObject seed) {
        return seed.get("age").getAsLong();
    }

    private static long created(JsonObject thing) {
        return data(thing).get("created_utc").getAsLong();
    }

    private static String str(JsonElement object, String key) {
        return object.getAsJsonObject().get(key).getAsString();
    }

    private static JsonObject copy(JsonObject source, String... skip) {
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
            if (!Arrays.asList(skip).contains(entry.getKey())) {
                copy.add(entry.getKey(), entry.getValue());
            }
        }
        return copy;
    }

    /** Adds each key/value pair that data does not have yet. */
    private static void defaults(JsonObject data, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            if (!data.has((String) pairs[i])) {
                Object value = pairs[i + 1];
                data.add((String) pairs[i], value instanceof String ? new JsonPrimitive((String) value)
                        : value instanceof Number ? new JsonPrimitive((Number) value)
                        : new JsonPrimitive((Boolean) value));
            }
        }
    }

    private static JsonArray toArray(List<JsonObject> things) {
        JsonArray array = new JsonArray();
        for (JsonObject thing : things) {
            array.add(thing);
        }
        return array;
    }

    private static String slug(String title) {
        String slug = lower(title).replaceAll("[^a-z0-9]+", "_").replaceAll("^_|_$", "");
        return slug.length() > 50 ? slug.substring(0, 50) : slug;
    }

    private static String lower(String s) {
        return s == null ? null : s.toLowerCase(Locale.US);
    }

    private static int number(Map<String, String> q, String key, int fallback) {
        try {
            return Integer.parseInt(q.get(key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(String.valueOf(s), "UTF-8");
    }

    /** Query parameters and, for a form POST, the body's fields. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        String raw = ex.getRequestURI().getRawQuery();
        Map<String, String> params = new HashMap<>();
        for (String pair : ((raw == null ? "" : raw) + "&" + body.toString("UTF-8")).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /**
     * Text is HTML-escaped (&amp;, &lt;, &gt;) as the real API sends it; areddit unescapes every
     * string it reads.
     */
    private static JsonElement escape(JsonElement element) {
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            return new JsonPrimitive(element.getAsString().replace("&", "&amp;").replace("<", "&lt;")
                    .replace(">", "&gt;"));
        } else if (element.isJsonArray()) {
            JsonArray array = new JsonArray();
            for (JsonElement item : element.getAsJsonArray()) {
                array.add(escape(item));
            }
            return array;
        } else if (element.isJsonObject()) {
            JsonObject object = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                object.add(entry.getKey(), escape(entry.getValue()));
            }
            return object;
        }
        return element;
    }

    private static void json(HttpExchange ex, int status, JsonElement body) throws IOException {
        send(ex, status, "application/json; charset=UTF-8", escape(body).toString().getBytes("UTF-8"));
    }

    private static void error(HttpExchange ex, int status) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("error", status);
        json(ex, status, error);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        // No rate-limit headers are set on any response, while the real API host sends its
        // X-Ratelimit headers with each API reply.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
