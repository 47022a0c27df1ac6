package com.pelverel.areddit.things;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelverel.areddit.Reddit;
import com.pelverel.areddit.service.JsonReply;
import com.pelverel.areddit.sort.CommentSort;
import com.pelverel.areddit.util.ListingUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

/**
 * Data object for when a listing contains a placeholder "more comments" listing.
 *
 * For a given comment, this represents the "more comments" button that replaces
 * any children comments that are too far down the comment tree to be included
 * in the initial response.
 */
public class More extends Thing implements Nested {
    
    public Integer count;
    public String parent_id;
    public List<String> children;
    //the depth of the parent comment 
    public Integer level;

    //Object constructors
    //-------------------------------------
    public More() {
        count = null;
        parent_id = null;
        children = null;
        level = 0;
        // The level is used to determine the position of the thread tree
        // For example, if "More" is the child of an ancestor comment at level 0,
        // which has two other child comments, then all of the comments returned
        // by getChildren should also have level of 1.
    }

    /**
     * Joins child ids with commas, so ["a","b","c"] becomes "a,b,c". A null children list sends an
     * empty string. A null sort throws NullPointerException.
     */
    public Observable<Listing> getChildren(String linkId, CommentSort sort){
        String children = "";
        if(this.children != null){
            for(int i = 0; i < this.children.size(); i++){
                children += this.children.get(i);
                if(i < this.children.size()-1){
                    children += ",";
                }
            }
        }

        return Reddit.getMoreChildren(linkId, children, sort.sortValue)
                .map(new ChildrenMap());
    }

    /**
     * Inner, not static, because it reads the enclosing More's parent_id and level.
     */
    private class ChildrenMap implements Func1<JsonReply, Listing> {

        @Override
        public Listing call(JsonReply jsonReply) {
            List<Thing> things = new ArrayList<>();

            // A missing json or data gives an empty listing. A null things list throws
            // NullPointerException in the loop.
            if (jsonReply.json != null && jsonReply.json.data != null) {
                List<Thing> rawThings = jsonReply.json.data.things;

                Nested prevThing = null;

                for (Thing rawThing : rawThings) {
                    // Every returned thing must implement Nested, or this throws
                    // ClassCastException. A null getParentId() throws on equals.
                    Nested nestedThing = (Nested)rawThing;

                    // Replies to the same parent as this More become top-level entries of the
                    // result.
                    if (nestedThing.getParentId().equals(parent_id)) {
                        things.add(rawThing);
                    } else {
                        //If prevThing is incorrect (one rawThing from the previously processed)
                        //then search for the correct parent to append this reply to
                        if (prevThing == null || !prevThing.getName()
                                .equals(nestedThing.getParentId())) {
                            prevThing = getParent(things, nestedThing);
                        }

                        // Only a Comment can hold replies. If no parent is found, or the parent is
                        // not a Comment, the thing is kept at top level rather than dropped.
                        if (prevThing != null && prevThing instanceof Comment) {
                            addReply((Comment) prevThing, nestedThing);
                        } else {
                            things.add(rawThing);
                        }
                    }

                    // Tracks the last processed thing wherever it was placed, for the next
                    // iteration's fast path.
                    prevThing = nestedThing;
                }
            }

            Listing listing = new Listing();
            listing.children = things;

            ListingUtils.buildNestedInfo(listing, level);

            return listing;
        }

        /**
         * Creates the replies Listing and its list lazily. Appending keeps the response order.
         */
        private void addReply(Comment parent, Nested reply) {
            if (parent.replies == null) {
                 parent.replies = new Listing();
            }

            if (parent.replies.children == null) {
                parent.replies.children = new ArrayList<>();
            }

            parent.replies.children.add((Thing)reply);
        }

        /**
         * Depth-first search by name that returns the first match or null. Non-Comment things can
         * match but are never searched into.
         */
        private Nested getParent(List<Thing> things, Nested reply) {
            for (Thing thing : things) {
                Nested nestedThing = (Nested) thing;

                if (nestedThing.getName().equals(reply.getParentId())) {
                    return nestedThing;
                }

                if (!(nestedThing instanceof Comment)) continue;

                Nested parent = null;
                Comment nestedComment = (Comment)nestedThing;

                if (nestedComment.replies != null && nestedComment.replies.children != null) {
                    parent = getParent(nestedComment.replies.children, reply);
                }

                if (parent != null) return parent;
            }

            return null;
        }
    }

    //Implemented methods and overrides
    //-------------------------------------
    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getParentId() {
        return parent_id;
    }

    @Override
    public int getReplyObjectsCount() {
        // A More holds only child ids, never reply objects.
        return 0;
    }

    // Parcelable
    //-------------------------------------
    public static final Parcelable.Creator<More> CREATOR
            = new Parcelable.Creator<More>() {
        public More createFromParcel(Parcel in) {
            return new More(in);
        }

        public More[] newArray(int size) {
            return new More[size];
        }
    };

    /**
     * Order mirrors writeToParcel. A null children list written by writeStringList reads back as
     * null.
     */
    protected More(Parcel in) {
        super(in);
        count = (Integer) in.readValue(null);
        parent_id = in.readString();
        children = in.createStringArrayList();
        level = (Integer) in.readValue(null);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(count);
        dest.writeString(parent_id);
        dest.writeStringList(children);
        dest.writeValue(level);
    }
}
