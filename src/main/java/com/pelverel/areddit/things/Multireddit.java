/*
 * Models a multireddit, loads the list of subreddits it contains, and gives lazy access to its
 * post feed. reload() chooses a data source by path. The three special paths ($defaults,
 * $subscribed, $all) fill subreddits from listing calls. Any other path fetches the multireddit's
 * own data and copies it into this instance. Each feed method first calls ensurePostFeed, which
 * builds a PostFeed from path on first use, so path must be set before any of them. Parcel reading
 * and writing use one shared field order, and SubredditStub keeps only a name for each member.
 */
package com.pelverel.areddit.things;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.pelverel.areddit.Reddit;
import com.pelverel.areddit.RedditStorage;
import com.pelverel.areddit.accounts.AccountManager;
import com.pelverel.areddit.feed.ListingFeedThing;
import com.pelverel.areddit.feed.PostFeed;
import com.pelverel.areddit.service.ListingPath;
import com.pelverel.areddit.sort.PostSort;
import com.pelverel.areddit.util.ListingUtils;
import com.pelverel.areddit.util.ObservableUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * A class representing a Thing that is a Reddit Multireddit.
 */
public class Multireddit extends Created implements ListingFeedThing {
    /**
     * Rebuilds instances through the Parcel constructor, which must read fields in the order
     * writeToParcel writes them.
     */
    public static final Creator<Multireddit> CREATOR = new Creator<Multireddit>() {
        @Override
        public Multireddit createFromParcel(Parcel source) {
            return new Multireddit(source);
        }

        @Override
        public Multireddit[] newArray(int size) {
            return new Multireddit[size];
        }
    };
    /**
     * The three special path values, matched by reload, ensurePostFeed and isSpecialMultipath;
     * they never contain a slash and so bypass the path splitting in the String constructor.
     */
    public static final String SUBSCRIBED = "$subscribed";
    public static final String DEFAULTS = "$defaults";
    public static final String ALL = "$all";
    /**
     * Set by reload to the account the subreddit list was loaded for: the anonymous user for
     * defaults and all, otherwise the active account. Neither writeToParcel nor copy carries it
     * over.
     */
    public transient String accountName = null;
    public String path = null;
    public String display_name = null;
    public String description_md = null;
    public List<SubredditStub> subreddits = null;
    public String weighting_scheme = null;
    public String copied_from = null;
    public Boolean can_edit = null;
    public String visibility = null;
    public String icon_url = null;
    public String icon_name = null;
    public Integer key_color = null;
    /**
     * Created lazily by ensurePostFeed. Despite being transient, writeToParcel and the Parcel
     * constructor do carry it through parcels.
     */
    private transient PostFeed mPostFeed;

    /**
     * The read order mirrors writeToParcel step for step: superclass fields, feed, then the fields
     * below. Swapping any two reads corrupts every later field.
     */
    protected Multireddit(Parcel in) {
        super(in);
        mPostFeed = in.readParcelable(PostFeed.class.getClassLoader());
        path = in.readString();
        display_name = in.readString();
        description_md = in.readString();
        // readList appends into an existing list, so the list must exist first; a null subreddits
        // list that was written comes back as an empty list.
        subreddits = new ArrayList<>();
        in.readList(subreddits, SubredditStub.class.getClassLoader());
        weighting_scheme = in.readString();
        copied_from = in.readString();
        // can_edit was written as an Integer via toIntegerObject, so it is converted back here;
        // null stays null, 0 becomes FALSE and any other value TRUE.
        can_edit = BooleanUtils.toBooleanObject((Integer) in.readValue(null));
        visibility = in.readString();
        icon_url = in.readString();
        icon_name = in.readString();
        key_color = (Integer) in.readValue(null);
    }

    public Multireddit() {
        super();
    }

    /**
     * A special path is kept whole as the name; any other path must have at least five
     * slash-separated parts. For example, "/user/someone/m/funny" splits into "", "user",
     * "someone", "m", "funny", and index 4 gives the name "funny". Fewer parts throw
     * ArrayIndexOutOfBoundsException.
     */
    public Multireddit(String multipath) {
        super();
        path = multipath;
        if (isSpecialMultipath(multipath)) {
            name = multipath;
            display_name = multipath;
        } else {
            display_name = name = multipath.split("/")[4];
        }
    }

    /**
     * Returns true if the multipath is a special multipath -- e.g. "$defaults", "$subscribed",
     * "$all", etc...
     * @param multipath the multipath to verify if is a special multipath
     * @return true if the multipath is special, false if not.
     */
    public static boolean isSpecialMultipath(String multipath) {
        // Exact, case-sensitive comparison, so "$ALL" or "$all/" are not special.
        return DEFAULTS.equals(multipath) || SUBSCRIBED.equals(multipath)
               || ALL.equals(multipath);
    }

    /**
     * Returns an observable that refreshes this instance from the source chosen by path; path must
     * be non-null because switching on a null String throws NullPointerException. accountName is
     * set right away, before anything is subscribed.
     */
    public Observable<Multireddit> reload() {
        Observable<Multireddit> reloadObservable;
        switch (path) {
            case DEFAULTS:
                accountName = AccountManager.ANONYMOUS_USERNAME;
                reloadObservable = getDefaults();
                break;
            case ALL:
                accountName = AccountManager.ANONYMOUS_USERNAME;
                Map<String, String> queryMap = new HashMap<>();
                // Only a single page of at most 100 popular subreddits is requested here, unlike
                // defaults and subscribed, which page through updateSubreddits.
                queryMap.put("limit", Integer.toString(100));
                reloadObservable = ObservableUtils
                        .justObjectAfterCall(this, Reddit.getPopularSubreddits(queryMap),
                                             new Action1<Listing>() {
                                                 @Override
                                                 public void call(Listing listing) {
                                                     if (listing != null
                                                         && listing.children != null) {
                                                         // The existing list is cleared and refilled rather
                                                         // than replaced, so a repeated reload does not
                                                         // append duplicates; any other Multireddit that
                                                         // received this list by reference through copy sees
                                                         // the change too.
                                                         if (subreddits == null) {
                                                             subreddits = new ArrayList<>();
                                                         } else {
                                                             subreddits.clear();
                                                         }

                                                         // Every child is cast to Subreddit, so a listing
                                                         // holding other kinds of things throws
                                                         // ClassCastException.
                                                         for (Thing child : listing.children) {
                                                             subreddits.add(new SubredditStub(
                                                                     (Subreddit) child));
                                                         }
                                                     }
                                                 }
                                             }
                        );
                break;
            case SUBSCRIBED:
                String activeAccount = AccountManager.getInstance().getActiveAccountName();
                // No active account or the anonymous user falls back to the default subreddits,
                // tagged with the anonymous name.
                if (activeAccount == null || activeAccount.equals(AccountManager.ANONYMOUS_USERNAME)) {
                    accountName = AccountManager.ANONYMOUS_USERNAME;
                    reloadObservable = getDefaults();
                } else {
                    accountName = activeAccount;
                    reloadObservable = getSubscribed();
                }
                break;
            default:
                // Ordinary multireddits are fetched by path and copied in whole, so path, name and
                // subreddits are all replaced by the server's values.
                reloadObservable = ObservableUtils
                        .justObjectAfterCall(this, Reddit.getMultiAbout(path),
                                             new Action1<Multireddit>() {
                                                 @Override
                                                 public void call(Multireddit result) {
                                                     Multireddit.this.copy(result);
                                                 }
                                             }
                        );
                break;
        }

        return reloadObservable;
    }

    /**
     * Loads every page of default subreddits into this instance's subreddits via updateSubreddits.
     */
    private Observable<Multireddit> getDefaults() {
        return updateSubreddits(new Func1<Map<String, String>, Observable<Listing>>() {
            @Override
            public Observable<Listing> call(Map<String, String> queryMap) {
                return Reddit.getDefaultSubreddits(queryMap);
            }
        });
    }

    /**
     * Loads every page of the user's subscriptions; the lifted operator substitutes the defaults
     * when that list comes back null or empty. The inner onCompleted deliberately does nothing:
     * downstream completion is signalled only from onNext, after the result or fallback has been
     * emitted.
     */
    private Observable<Multireddit> getSubscribed() {
        return updateSubreddits(new Func1<Map<String, String>, Observable<Listing>>() {
            @Override
            public Observable<Listing> call(Map<String, String> queryMap) {
                return Reddit.getMySubscribedSubreddits(queryMap);
            }
        }).lift(new Observable.Operator<Multireddit, Multireddit>() {
            @Override
            public Subscriber<? super Multireddit> call(final Subscriber<? super Multireddit> subscriber) {
                return new Subscriber<Multireddit>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        subscriber.onError(e);
                    }

                    @Override
                    public void onNext(Multireddit result) {
                        // Stored defaults are tried first so no network call is needed; the
                        // network is used only if none are stored.
                        if (result.subreddits == null || result.subreddits.size() == 0) {
                            Multireddit defaults = RedditStorage.getInstance().readMultireddit(
                                    Multireddit.DEFAULTS);
                            if (defaults != null) {
                                // avoid copying name/display_name/path, defaults has different
                                // ones, so we cant copy em over.
                                String oldDisplayName = display_name;
                                String oldName = name;
                                String oldPath = path;
                                // copy also overwrites id, timestamps and the other fields, and
                                // makes subreddits share the stored defaults' list by reference.
                                copy(defaults);
                                display_name = oldDisplayName;
                                name = oldName;
                                path = oldPath;
                                subscriber.onNext(Multireddit.this);
                                subscriber.onCompleted();
                            } else {
                                // getDefaults writes into this same instance's subreddits through
                                // updateSubreddits, so emitting Multireddit.this passes on the
                                // defaults list while keeping this multireddit's name and path;
                                // defaultMulti itself is not used.
                                getDefaults().subscribe(new Observer<Multireddit>() {
                                    @Override
                                    public void onCompleted() {
                                        subscriber.onCompleted();
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        subscriber.onError(e);
                                    }

                                    @Override
                                    public void onNext(Multireddit defaultMulti) {
                                        subscriber.onNext(Multireddit.this);
                                    }
                                });
                            }
                        } else {
                            // A non-empty subscription list is passed on unchanged.
                            subscriber.onNext(result);
                            subscriber.onCompleted();
                        }
                    }
                };
            }
        });
    }

    /**
     * Shared loader for defaults and subscriptions: getListingUntilEnd calls serviceCallCreator
     * with a query map per request, turning every Subreddit child into a stub. The callback
     * replaces subreddits with the new list instead of clearing the old one.
     */
    private Observable<Multireddit> updateSubreddits(
            Func1<Map<String, String>, Observable<Listing>> serviceCallCreator) {
        return ObservableUtils.justObjectAfterCall(this,
                                                   ListingUtils.getListingUntilEnd(
                                                           serviceCallCreator,
                                                           new Func1<Thing, SubredditStub>() {
                                                            @Override
                                                            public SubredditStub call(Thing thing) {
                                                                return new SubredditStub(
                                                                        (Subreddit) thing);
                                                            }
                                                        }
                                                   ),
                                                   new Action1<List<SubredditStub>>() {
                                                       @Override
                                                       public void call(List<SubredditStub> result) {
                                                           subreddits = result;
                                                       }
                                                   }
        );
    }

    @Override
    public void setSort(PostSort sort) {
        // The feed is built on first use, so sort can be set before any posts are fetched.
        ensurePostFeed();
        mPostFeed.setSort(sort);
    }

    public Observable<Listing> getMultiredditPosts() {
        ensurePostFeed();
        return mPostFeed.getFeed();
    }

    /**
     * Special paths map to built-in listings: defaults and subscribed both use the front-page
     * DEFAULT listing, all uses the "all" subreddit, and anything else the multireddit path. Once
     * built the feed is never rebuilt, so a later change of path does not affect it.
     */
    private void ensurePostFeed() {
        if (mPostFeed == null) {
            switch (path) {
                case DEFAULTS:
                case SUBSCRIBED:
                    mPostFeed = new PostFeed(ListingPath.DEFAULT);
                    break;
                case ALL:
                    mPostFeed = new PostFeed(ListingPath.SUBREDDIT("all"));
                    break;
                default:
                    mPostFeed = new PostFeed(ListingPath.MULTIREDDIT(path));
                    break;
            }
        }
    }

    @Override
    public void resetFeed() {
        // Unlike the other feed methods this does not build a feed; with none built yet there is
        // nothing to reset.
        if (mPostFeed != null) {
            mPostFeed.resetFeed();
        }
    }

    /**
     * Loads more posts to the feed.
     *
     * @return an observable of the next listing of posts
     */
    @Override
    public Observable<Listing> loadMore() {
        ensurePostFeed();
        return mPostFeed.loadMore();
    }

    @Override
    public void setLimit(int limit) {
        ensurePostFeed();
        mPostFeed.setLimit(limit);
    }

    @Override
    public int getLimit() {
        // Calling this forces the feed to exist, so it returns the new feed's limit even if none
        // was set.
        ensurePostFeed();
        return mPostFeed.getLimit();
    }

    /**
     * Copies the Thing and Created fields directly instead of calling a superclass copy.
     * accountName and mPostFeed are left as they were, so an existing feed stays bound to the old
     * path, and subreddits is shared rather than duplicated.
     */
    @Override
    public void copy(Thing thing) {
        if (!(thing instanceof Multireddit)) {
            throw new IllegalArgumentException("Argument must be an instance of Subreddit");
        }

        Multireddit other = (Multireddit) thing;
        id = other.id;
        name = other.name;
        created = other.created;
        created_utc = other.created_utc;
        isEdited = other.isEdited;
        editedTime = other.editedTime;
        path = other.path;
        display_name = other.display_name;
        description_md = other.description_md;
        subreddits = other.subreddits;
        weighting_scheme = other.weighting_scheme;
        copied_from = other.copied_from;
        can_edit = other.can_edit;
        visibility = other.visibility;
        icon_url = other.icon_url;
        icon_name = other.icon_name;
        key_color = other.key_color;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here defines the format the Parcel constructor reads. A null feed is
        // written as null and read back as null.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mPostFeed, 0);
        dest.writeString(path);
        dest.writeString(display_name);
        dest.writeString(description_md);
        dest.writeList(subreddits);
        dest.writeString(weighting_scheme);
        dest.writeString(copied_from);
        // A Boolean cannot be written directly, so null, false or true is stored as a nullable
        // Integer.
        dest.writeValue(BooleanUtils.toIntegerObject(can_edit));
        dest.writeString(visibility);
        dest.writeString(icon_url);
        dest.writeString(icon_name);
        dest.writeValue(key_color);
    }

    /**
     * Lightweight member entry holding only a subreddit's display name; it is parcelable for
     * saving and comparable for sorting.
     */
    public static class SubredditStub implements Parcelable, Comparable<SubredditStub> {
        public static final Creator<SubredditStub> CREATOR = new Creator<SubredditStub>() {
            @Override
            public SubredditStub createFromParcel(Parcel in) {
                return new SubredditStub(in);
            }

            @Override
            public SubredditStub[] newArray(int size) {
                return new SubredditStub[size];
            }
        };
        public String name = null;

        protected SubredditStub(Parcel in) {
            name = in.readString();
        }

        public SubredditStub() {
        }

        public SubredditStub(Subreddit sub) {
            name = sub.display_name;
        }

        @Override
        public int compareTo(@NonNull SubredditStub another) {
            // Case-insensitive ordering by name: "apple" sorts before "Banana". A null name on
            // either side compares as equal to anything.
            return name != null && another.name != null ? name.compareToIgnoreCase(another.name) : 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the name is written, matching the single read in the Parcel constructor.
            dest.writeString(name);
        }
    }
}
