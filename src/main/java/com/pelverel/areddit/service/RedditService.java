/*
 * Declares the reddit HTTP calls as a Retrofit interface. Each method's annotation gives the HTTP
 * method and path, and its parameter annotations fill in path pieces, query strings or form
 * fields. Each call returns an rx Observable of the parsed result type.
 */
package com.pelverel.areddit.service;

import com.pelverel.areddit.accounts.AuthedAccount;
import com.pelverel.areddit.things.Listing;
import com.pelverel.areddit.things.Multireddit;
import com.pelverel.areddit.things.Subreddit;

import java.util.Map;

import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;

import rx.Observable;

/*
 * Provides an API to be used by a RestAdapter.
 *
 * @see RestAdapter
 */
public interface RedditService  {
    /** The API host: the system property areddit.api.host, read when this is first used. */
    public static final String ENDPOINT =
            System.getProperty("areddit.api.host", "https://oauth.reddit.com");
    /**
     * Standard HTTP header name; no method here takes it as a parameter.
     */
    public static final String HEADER_AUTH = "Authorization";

    @GET("/api/v1/me")
    Observable<AuthedAccount> getMe();

    @GET("/subreddits/default")
    Observable<Listing> getDefaultSubreddits(@QueryMap Map<String, String> options);

    @GET("/subreddits/mine/subscriber")
    Observable<Listing> getMySubscribedSubreddits(@QueryMap Map<String, String> options);

    @GET("/api/multi/mine")
    Observable<Multireddit[]> getMyMultireddits();

    /**
     * The multipath is appended right after "multi" with no slash between, so it must start with
     * one: "/user/a/m/b" gives "/api/multi/user/a/m/b". encode=false keeps its slashes unescaped.
     */
    @GET("/api/multi{multipath}")
    Observable<Multireddit> getMultiAbout(
            @Path(value = "multipath", encode = false) String multipath);

    @GET("/subreddits/popular")
    Observable<Listing> getPopularSubreddits(@QueryMap Map<String, String> options);

    @GET("/r/{subreddit}/about")
    Observable<Subreddit> getSubredditAbout(@Path("subreddit") String subreddit);

    /**
     * The ListingPath text goes in unescaped directly before the sort word, so it must be empty or
     * end in "/": DEFAULT gives "/hot" and SUBREDDIT("pics") gives "/r/pics/hot". The same rule
     * holds for the five calls below.
     */
    @GET("/{path}hot")
    Observable<Listing> getHot(
            @Path(value = "path", encode = false) ListingPath path,
            @QueryMap Map<String, String> options);

    @GET("/{path}new")
    Observable<Listing> getNew(
            @Path(value = "path", encode = false) ListingPath path,
            @QueryMap Map<String, String> options);

    @GET("/{path}rising")
    Observable<Listing> getRising(
            @Path(value = "path", encode = false) ListingPath path,
            @QueryMap Map<String, String> options);

    @GET("/{path}controversial")
    Observable<Listing> getControversial(
            @Path(value = "path", encode = false) ListingPath path,
            @QueryMap Map<String, String> options);

    @GET("/{path}top")
    Observable<Listing> getTop(
            @Path(value = "path", encode = false) ListingPath path,
            @QueryMap Map<String, String> options);

    @GET("/{path}gilded")
    Observable<Listing> getGilded(
            @Path(value = "path", encode = false) ListingPath path,
            @QueryMap Map<String, String> options);

    @GET("/comments/{article}")
    Observable<Listing[]> getComments(@Path("article") String article,
            @QueryMap Map<String, String> options);

    /**
     * api_type=json is fixed in the path; children is the comma-joined id list that More builds,
     * and sort is a CommentSort sortValue.
     */
    @GET("/api/morechildren?api_type=json")
    Observable<JsonReply> getMoreChildren(@Query("link_id") String linkId,
            @Query("children") String children, @Query("sort") String sort);

    /**
     * Sends form fields rather than a query and returns the raw Response, so no body is parsed.
     */
    @FormUrlEncoded @POST("/api/vote") Observable<Response> vote(@Field("id") String id,
            @Field("dir") int dir);

}
