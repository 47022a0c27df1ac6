/*
 * Turns reddit web links into parcelable action objects: a Subreddit listing with a post sort, or
 * a PostComments thread with optional comment, sort, context and depth. getAction checks the link
 * with RedditUtils, makes relative links absolute, re-encodes the URL and rewrites single-id
 * shortlinks into a /comments/ link. It then reads the NP subdomain from the host and dispatches
 * on host labels and path segments. getSubredditAction, getPostCommentsBuilder and getCommentsSort
 * map path and query text to enum values, and PostCommentsBuilder collects the thread fields
 * before build. Every class writes its parent's parcel data first and then its own fields, and its
 * Parcel constructor reads them back in that same order, so both sides must change together.
 */
package com.pelverel.karmamachine.reddit;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelverel.areddit.sort.CommentSort;
import com.pelverel.areddit.sort.PostSort;
import com.pelverel.areddit.things.Thing;
import com.pelverel.karmamachine.util.RedditUtils;

import java.net.URI;
import java.net.URL;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Base for parsed reddit links; it adds only the subdomain to the fields inherited from Thing.
 * Instances come from getAction or from a CREATOR.
 */
public class RedditAction extends Thing {
    /**
     * A subreddit listing with its post sort. isValid is false when the path after "r" did not
     * match a known listing form, and subredditName then holds the joined remaining path, for
     * example "pics/foo/bar".
     */
    public static class Subreddit extends RedditAction {
        public final PostSort sort;
        public final String subredditName;
        public final boolean isValid;

        /**
         * Public entry point for code outside the parser: it always uses the WWW subdomain and
         * marks the name valid.
         */
        public Subreddit(PostSort sort, String subredditName) {
            this(Subdomain.WWW, sort, subredditName);
        }

        protected Subreddit(Subdomain subdomain, PostSort sort, String subredditName) {
            this(subdomain, sort, subredditName, true);
        }

        protected Subreddit(Subdomain subdomain, PostSort sort, String subredditName,
                boolean isValid) {
            super(subdomain);
            this.sort = sort;
            this.subredditName = subredditName;
            this.isValid = isValid;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeSerializable(sort);
            dest.writeString(subredditName);
            // Stored as 1 or 0; the reading side treats any non-zero int as true.
            dest.writeInt(BooleanUtils.toInteger(isValid));
        }

        protected Subreddit(Parcel in) {
            super(in);
            // readSerializable returns Object, so this cast relies on the writer having stored a
            // PostSort at this position.
            sort = (PostSort) in.readSerializable();
            subredditName = in.readString();
            isValid = BooleanUtils.toBoolean(in.readInt());
        }

        /**
         * Lets Android rebuild a Subreddit from a parcel through the Parcel constructor above.
         */
        public static final Parcelable.Creator<Subreddit> CREATOR = new Parcelable.Creator<Subreddit>() {
            @Override
            public Subreddit createFromParcel(Parcel source) {
                return new Subreddit(source);
            }

            @Override
            public Subreddit[] newArray(int size) {
                return new Subreddit[size];
            }
        };
    }

    /**
     * Holds only a username; getAction never creates one, because user paths leave the action
     * null.
     */
    public static class User extends RedditAction {
        public final String username;

        protected User(Subdomain subdomain, String username) {
            super(subdomain);
            this.username = username;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(username);
        }

        protected User(Parcel in) {
            super(in);
            username = in.readString();
        }

        public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
            @Override
            public User createFromParcel(Parcel source) {
                return new User(source);
            }

            @Override
            public User[] newArray(int size) {
                return new User[size];
            }
        };
    }

    /**
     * A comment thread for one post. article is the bare post id. comment, context and depth come
     * from the link and stay null when it lacks them, and sort is null for a missing or unknown
     * sort string.
     */
    public static class PostComments extends RedditAction {
        public final String sourceThingId;
        public final CommentSort sort;
        public final String subredditName;
        public final String article;
        public final String comment;
        public final Integer context;
        public final Integer depth;

        protected PostComments(Subdomain subdomain, String sourceThingId, CommentSort sort,
                String subredditName, String article, String comment, Integer context,
                Integer depth) {
            super(subdomain);
            this.sourceThingId = sourceThingId;
            this.sort = sort;
            this.subredditName = subredditName;
            // The inherited Thing id and name are derived from the article: for article "abc", id
            // becomes "abc" and name becomes "t3_abc".
            this.id = article;
            this.article = article;
            this.name = "t3_" + article;
            this.comment = comment;
            this.context = context;
            this.depth = depth;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(sourceThingId);
            dest.writeSerializable(sort);
            dest.writeString(subredditName);
            dest.writeString(article);
            dest.writeString(comment);
            // writeValue is used so that null Integers survive the round trip; readValue in the
            // Parcel constructor returns them as null.
            dest.writeValue(context);
            dest.writeValue(depth);
        }

        protected PostComments(Parcel in) {
            super(in);
            sourceThingId = in.readString();
            sort = (CommentSort) in.readSerializable();
            subredditName = in.readString();
            article = in.readString();
            comment = in.readString();
            context = (Integer) in.readValue(null);
            depth = (Integer) in.readValue(null);
        }

        public static final Parcelable.Creator<PostComments> CREATOR = new Parcelable.Creator<PostComments>() {
            @Override
            public PostComments createFromParcel(Parcel source) {
                return new PostComments(source);
            }

            @Override
            public PostComments[] newArray(int size) {
                return new PostComments[size];
            }
        };
    }

    public enum Subdomain {
        WWW, NP
    }

    /**
     * Rebuilds only the Thing fields and the subdomain; each subclass has its own CREATOR for its
     * extra fields.
     */
    public static final Parcelable.Creator<RedditAction> CREATOR = new Parcelable.Creator<RedditAction>() {
        @Override
        public RedditAction createFromParcel(Parcel source) {
            return new RedditAction(source);
        }

        @Override
        public RedditAction[] newArray(int size) {
            return new RedditAction[size];
        }
    };

    public final Subdomain subdomain;

    protected RedditAction(Subdomain subdomain) {
        super();
        this.subdomain = subdomain;
    }

    /**
     * Same as the two-argument form with no source thing id.
     */
    public static RedditAction getAction(String url) {
        return getAction(url, null);
    }

    /**
     * Returns a Subreddit, a PostComments, or null when the path has no recognised form. Throws
     * IllegalArgumentException when RedditUtils does not classify the link as a reddit URL.
     */
    public static RedditAction getAction(String url, String sourceThingId) {
        if (RedditUtils.getUrlType(url) != RedditUtils.UrlType.REDDIT) {
            throw new IllegalArgumentException("URL must be from http://reddit.com");
        }

        // Link is relative to the subdirectory, ex - "/r/all/comments"
        if (RedditUtils.isRedditAutolink(url)) {
            // A relative link such as "/r/all/comments" becomes an absolute link on the www host,
            // so that URL can parse it below.
            url = "http://www.reddit.com" + url;
        }

        // Encode the URL
        Uri uri;
        try {
            // The multi-argument URI constructor quotes characters that are illegal in each
            // component, and toASCIIString escapes non-ASCII ones, so a link with spaces or
            // accented text still parses. Any failure falls back to parsing the raw string.
            URL parsedUrl = new URL(url);
            URI encodedUri = new URI(parsedUrl.getProtocol(), parsedUrl.getUserInfo(),
                    parsedUrl.getHost(), parsedUrl.getPort(), parsedUrl.getPath(),
                    parsedUrl.getQuery(), parsedUrl.getRef());
            uri = Uri.parse(encodedUri.toASCIIString());
        } catch (Exception e) {
            uri = Uri.parse(url);
        }

        // Check if it's a shortlink
        if (RedditUtils.isRedditShortlink(uri)) {
            // A shortlink path must be a single id. Anything else returns null rather than an
            // action.
            if (uri.getPathSegments().size() != 1) {
                return null;
            }
            StringBuilder commentsUrl = new StringBuilder("http://www.reddit.com/comments");
            String uriPath = uri.getPath();
            // Trimming the slashes here keeps the rebuilt path from containing "//".
            if (uriPath.charAt(0) == '/') {
                uriPath = uriPath.substring(1);
            }
            if (uriPath.charAt(uriPath.length() - 1) == '/') {
                uriPath = uriPath.substring(0, uriPath.length() - 1);
            }
            commentsUrl.append('/').append(uriPath);
            if (uri.getQuery() != null) {
                commentsUrl.append('?').append(uri.getQuery());
            }
            uri = Uri.parse(commentsUrl.toString());
        }

        // Check for subdomain
        String[] host = uri.getHost().toLowerCase().split("\\.", -1);
        Subdomain subdomain = Subdomain.WWW;
        if (host.length > 2 && host[host.length - 3].equals("np")) {
            subdomain = Subdomain.NP;
        }

        RedditAction action = null;
        // With four or more host labels, the label before the third-from-last is taken as a
        // subreddit name and the path is ignored. For "pics.np.reddit.com" that gives subreddit
        // "pics". If the third-from-last label is "www", action stays null and null is returned.
        if (host.length > 3) {
            if (!host[host.length - 3].equals("www")) {
                action = new Subreddit(subdomain, PostSort.HOT, host[host.length - 4]);
            }
        } else if (uri.getPath() != null && !uri.getPath().equals("")
                && !uri.getPath().equals("/")) {
            // Only non-empty paths other than "/" reach this point. After trimming one leading and
            // one trailing slash, "/r/pics/" becomes "r/pics" and splits into ["r", "pics"].
            String uriPath = uri.getPath();
            if (uriPath != null && !uriPath.equals("")) {
                if (uriPath.charAt(0) == '/') {
                    uriPath = uriPath.substring(1);
                }
                if (uriPath.charAt(uriPath.length() - 1) == '/') {
                    uriPath = uriPath.substring(0, uriPath.length() - 1);
                }

                String[] pathSegments = uriPath.split("/");
                // The first segment picks the link kind, compared case-insensitively; "u", "user"
                // and any unknown first segment leave action null.
                final String pathCommand = pathSegments[0].toLowerCase();
                if (pathCommand.equals("r") && pathSegments.length > 1) {
                    final String subredditName = pathSegments[1];
                    // Two segments form a plain listing with the default HOT sort.
                    if (pathSegments.length == 2) {
                        action = new Subreddit(subdomain, PostSort.HOT, subredditName);
                    } else if (pathSegments.length == 3) {
                        // Three segments mean the third names the sort, with the optional "t"
                        // query parameter as the time frame; "/r/pics/top?t=day" gives TOP_DAY.
                        final String sort = pathSegments[2].toLowerCase();
                        final String timeFrame = uri.getQueryParameter("t");
                        action = getSubredditAction(pathSegments, subdomain, sort, subredditName,
                                timeFrame);
                    } else if (pathSegments[2].toLowerCase().equals("comments")) {
                        // Four or more segments with "comments" third, as in
                        // "r/pics/comments/abc/title", form a thread, and the subreddit name from
                        // the path is added to it.
                        final PostCommentsBuilder pcBuilder = getPostCommentsBuilder(subdomain,
                                pathSegments, uri);
                        pcBuilder.setSourceThingId(sourceThingId).setSubredditName(subredditName);
                        action = pcBuilder.build();
                    } else {
                        // Any other longer path becomes an invalid Subreddit whose name joins
                        // every segment after "r"; "r/pics/foo/bar" gives "pics/foo/bar".
                        final String invalidName = StringUtils.join(pathSegments, '/', 1,
                                pathSegments.length);
                        action = new Subreddit(subdomain, PostSort.HOT, invalidName, false);
                    }
                } else if ((pathCommand.equals("u") || pathCommand.equals("user"))
                        && pathSegments.length > 1) {
                    // User links are not handled yet
                    @SuppressWarnings("unused")
                    final String username = pathSegments[1];
                } else if (pathCommand.equals("comments") && pathSegments.length > 1) {
                    // A bare "comments/<id>" path, as produced by the shortlink rewrite, carries
                    // no subreddit name.
                    final PostCommentsBuilder pcBuilder = getPostCommentsBuilder(subdomain,
                            pathSegments, uri);
                    pcBuilder.setSourceThingId(sourceThingId);
                    action = pcBuilder.build();
                }
            }
        } else {
            // A reddit host with no path, or only "/", maps to a Subreddit named by this fixed
            // marker.
            action = new Subreddit(subdomain, PostSort.HOT, "$blank_subreddit");
        }
        // May be null for user links, unknown first segments, or a host of four or more labels
        // whose third-from-last label is "www".
        return action;
    }

    /**
     * Maps a lowercase sort word to a PostSort. For top and controversial, a missing or
     * unrecognised time frame falls back to the week variant. An unknown sort word gives an
     * invalid Subreddit built from the path; "r/pics/foo" gives the name "pics/foo".
     */
    private static RedditAction getSubredditAction(String[] pathSegments, Subdomain subdomain,
            final String sort, final String subredditName, String timeFrame) {
        // Lowercased so that "?t=DAY" matches like "?t=day". Null is kept as null because a switch
        // on a null String would throw.
        timeFrame = (timeFrame == null) ? null : timeFrame.toLowerCase();

        Subreddit action;
        switch (sort) {
            case "hot":
                action = new Subreddit(subdomain, PostSort.HOT, subredditName);
                break;
            case "new":
                action = new Subreddit(subdomain, PostSort.NEW, subredditName);
                break;
            case "rising":
                action = new Subreddit(subdomain, PostSort.RISING, subredditName);
                break;
            case "gilded":
                action = new Subreddit(subdomain, PostSort.GILDED, subredditName);
                break;
            case "top":
                if (timeFrame == null) {
                    action = new Subreddit(subdomain, PostSort.TOP_WEEK, subredditName);
                } else {
                    switch (timeFrame) {
                        case "hour":
                            action = new Subreddit(subdomain, PostSort.TOP_HOUR, subredditName);
                            break;
                        case "day":
                            action = new Subreddit(subdomain, PostSort.TOP_DAY, subredditName);
                            break;
                        case "week":
                            action = new Subreddit(subdomain, PostSort.TOP_WEEK, subredditName);
                            break;
                        case "month":
                            action = new Subreddit(subdomain, PostSort.TOP_MONTH, subredditName);
                            break;
                        case "year":
                            action = new Subreddit(subdomain, PostSort.TOP_YEAR, subredditName);
                            break;
                        case "all":
                            action = new Subreddit(subdomain, PostSort.TOP_ALL, subredditName);
                            break;
                        default:
                            action = new Subreddit(subdomain, PostSort.TOP_WEEK, subredditName);
                            break;
                    }
                }
                break;
            case "controversial":
                if (timeFrame == null) {
                    action = new Subreddit(subdomain, PostSort.CONTROVERSIAL_WEEK, subredditName);
                } else {
                    switch (timeFrame) {
                        case "hour":
                            action = new Subreddit(subdomain, PostSort.CONTROVERSIAL_HOUR,
                                    subredditName);
                            break;
                        case "day":
                            action = new Subreddit(subdomain, PostSort.CONTROVERSIAL_DAY,
                                    subredditName);
                            break;
                        case "week":
                            action = new Subreddit(subdomain, PostSort.CONTROVERSIAL_WEEK,
                                    subredditName);
                            break;
                        case "month":
                            action = new Subreddit(subdomain, PostSort.CONTROVERSIAL_MONTH,
                                    subredditName);
                            break;
                        case "year":
                            action = new Subreddit(subdomain, PostSort.CONTROVERSIAL_YEAR,
                                    subredditName);
                            break;
                        case "all":
                            action = new Subreddit(subdomain, PostSort.CONTROVERSIAL_ALL,
                                    subredditName);
                            break;
                        default:
                            action = new Subreddit(subdomain, PostSort.CONTROVERSIAL_WEEK,
                                    subredditName);
                            break;
                    }
                }
                break;
            default:
                final String invalidName = StringUtils.join(pathSegments, '/', 1,
                        pathSegments.length);
                action = new Subreddit(subdomain, PostSort.HOT, invalidName, false);
                break;
        }
        return action;
    }

    /**
     * Callers only pass paths with a "comments" segment followed by at least one more, so the
     * article index is in bounds: it is 0 for "comments/abc" and 2 for "r/pics/comments/abc".
     */
    private static PostCommentsBuilder getPostCommentsBuilder(Subdomain subdomain,
            String[] pathSegments, Uri uri) {
        // The article id follows the "comments" segment
        int articleIdx = 0;
        for (int i = 0; i < pathSegments.length; i++) {
            if (pathSegments[i].toLowerCase().equals("comments")) {
                articleIdx = i;
                break;
            }
        }
        final String article = pathSegments[articleIdx + 1];
        final String sortString = uri.getQueryParameter("sort");
        String comment = uri.getQueryParameter("comment");
        final String context = uri.getQueryParameter("context");
        final String depth = uri.getQueryParameter("depth");

        final PostCommentsBuilder pcBuilder = new PostCommentsBuilder(subdomain)
                .setArticle(article);
        // A comment id in the path takes precedence over the query parameter
        if (pathSegments.length >= articleIdx + 4) {
            comment = pathSegments[pathSegments.length - 1];
        }
        if (comment != null) {
            pcBuilder.setComment(comment);
        }
        if (sortString != null) {
            pcBuilder.setSort(getCommentsSort(sortString));
        }
        // A non-numeric context or depth is stored as null, which is the same as leaving it out.
        if (context != null) {
            try {
                pcBuilder.setContext(Integer.valueOf(context));
            } catch (NumberFormatException ex) {
                pcBuilder.setContext(null);
            }
        }
        if (depth != null) {
            try {
                pcBuilder.setDepth(Integer.valueOf(depth));
            } catch (NumberFormatException ex) {
                pcBuilder.setDepth(null);
            }
        }
        return pcBuilder;
    }

    /**
     * Maps the sort query value case-insensitively. "best" and "confidence" both give CONFIDENCE,
     * and unknown words return null so that the thread has no sort.
     */
    private static CommentSort getCommentsSort(final String sort) {
        CommentSort commentSort;
        switch (sort.toLowerCase()) {
            case "top":
                commentSort = CommentSort.TOP;
                break;
            case "best":
            case "confidence":
                commentSort = CommentSort.CONFIDENCE;
                break;
            case "new":
                commentSort = CommentSort.NEW;
                break;
            case "hot":
                commentSort = CommentSort.HOT;
                break;
            case "controversial":
                commentSort = CommentSort.CONTROVERSIAL;
                break;
            case "old":
                commentSort = CommentSort.OLD;
                break;
            case "qa":
                commentSort = CommentSort.QA;
                break;
            default:
                commentSort = null;
                break;
        }
        return commentSort;
    }

    /**
     * Used for creating more specific instances of RedditAction from a Parcel
     */
    protected RedditAction(Parcel in) {
        // The reads must mirror writeToParcel below: the Thing data first, then the subdomain.
        super(in);
        subdomain = (Subdomain) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeSerializable(subdomain);
    }

    /**
     * Collects the thread fields set by getPostCommentsBuilder and getAction. Each setter returns
     * the builder so that calls chain, and every field except the subdomain starts as null.
     */
    static class PostCommentsBuilder {
        private final Subdomain mSubdomain;

        private String mSourceThingId = null;
        private CommentSort mSort = null;
        private String mArticle = null;
        private String mSubredditName = null;
        private String mComment = null;
        private Integer mContext = null;
        private Integer mDepth = null;

        public PostCommentsBuilder(Subdomain subdomain) {
            mSubdomain = subdomain;
        }

        /**
         * @param sourceThingId
         *            may be set to null
         * @return this object, for chained calls
         */
        public PostCommentsBuilder setSourceThingId(String sourceThingId) {
            mSourceThingId = sourceThingId;
            return this;
        }

        /**
         * @param sort
         *            may be set to null
         * @return this object, for chained calls
         */
        public PostCommentsBuilder setSort(CommentSort sort) {
            mSort = sort;
            return this;
        }

        public PostCommentsBuilder setArticle(String article) {
            mArticle = article;
            return this;
        }

        /**
         * @param subredditName
         *            may be set to null
         * @return this object, for chained calls
         */
        public PostCommentsBuilder setSubredditName(String subredditName) {
            mSubredditName = subredditName;
            return this;
        }

        /**
         * @param comment
         *            may be set to null
         * @return this object, for chained calls
         */
        public PostCommentsBuilder setComment(String comment) {
            mComment = comment;
            return this;
        }

        /**
         * @param context
         *            may be set to null
         * @return this object, for chained calls
         */
        public PostCommentsBuilder setContext(Integer context) {
            mContext = context;
            return this;
        }

        /**
         * @param depth
         *            may be set to null
         * @return this object, for chained calls
         */
        public PostCommentsBuilder setDepth(Integer depth) {
            mDepth = depth;
            return this;
        }

        public PostComments build() {
            // Only the article is required, since PostComments derives its id and name from it.
            if (mArticle == null) {
                throw new IllegalStateException("The article must be set before building.");
            }
            return new PostComments(mSubdomain, mSourceThingId, mSort, mSubredditName, mArticle,
                    mComment, mContext, mDepth);
        }
    }
}
