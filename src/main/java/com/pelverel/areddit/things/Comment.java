/*
 * Models one reddit comment for JSON mapping and Android parceling; its replies field holds a
 * nested Listing, which makes each comment the root of a reply tree. The Nested methods expose the
 * name and parent id that More uses to attach loaded replies to the right comment, and level and
 * count carry tree depth and size. Parceling writes the Voteable part first, then these fields in
 * a fixed order.
 */
package com.pelverel.areddit.things;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.commons.lang3.BooleanUtils;

/**
 * Data object for reddit comments. This object reflects the API at
 * http://www.reddit.com/dev/api#section_links_and_comments.
 */
public class Comment extends Voteable implements Nested{
    
    public String author;
    public String author_flair_css_class;
    public String author_flair_text;
    public String body;
    public Integer gilded;
    public Boolean archived;
    public Integer controversiality;
    public String subreddit;
    public String link_url;
    public Listing replies;
    public String link_id;
    public String parent_id;
    public String subreddit_id;
    public Boolean saved;
    public String distinguished;
    // level has a default value of 0 for the top level comment. A level of 1 indicates
    // that a comment is a top-level reply comment etc.
    public Integer level;
    // count stores the number of replies in its tree, plus itself. The default value is 0.
    public Integer count;

    //Object constructors
    //-------------------------------------
    public Comment() {
        author = null;
        author_flair_css_class = null;
        author_flair_text = null;
        body = null;
        gilded = null;
        archived = null;
        controversiality = null;
        subreddit = null;
        link_url = null;
        replies = null;
        link_id = null;
        parent_id = null;
        subreddit_id = null;
        saved = null;
        distinguished = null;
        level = 0;
        count = 0;
    }

    //Implemented methods from Voteable
    //-------------------------------------
    @Override
    public String getName() {
        return name;
    }

    //Implemented methods from Nested
    //-------------------------------------
    @Override
    public String getParentId() {
        return parent_id;
    }

    @Override
    public int getReplyObjectsCount() {
        // Counts only the direct children of replies, More placeholders included, not the whole
        // tree; a missing replies listing or list gives 0.
        return (replies != null && replies.children != null) ? replies.children.size() : 0;
    }

    // Parcelable
    //-------------------------------------
    public static final Parcelable.Creator<Comment> CREATOR
            = new Parcelable.Creator<Comment>() {
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them, after the Voteable part read by
     * super; any change to one side must be mirrored on the other.
     */
    protected Comment(Parcel in) {
        super(in);
        author = in.readString();
        author_flair_css_class = in.readString();
        author_flair_text = in.readString();
        body = in.readString();
        gilded = (Integer) in.readValue(null);
        // Booleans travel as Integer: 1 maps back to true, 0 to false and null to null, so an
        // unknown flag survives the round trip.
        archived = BooleanUtils.toBooleanObject((Integer) in.readValue(null));
        controversiality = (Integer) in.readValue(null);
        subreddit = in.readString();
        link_url = in.readString();
        // Needs Listing's class loader to rebuild the nested reply tree; a null replies written by
        // writeParcelable reads back as null.
        replies = in.readParcelable(Listing.class.getClassLoader());
        link_id = in.readString();
        parent_id = in.readString();
        subreddit_id = in.readString();
        saved = BooleanUtils.toBooleanObject((Integer) in.readValue(null));
        distinguished = in.readString();
        // level and count were written with writeValue, so a null here reads back as null rather
        // than the constructor default of 0.
        level = (Integer) in.readValue(null);
        count = (Integer) in.readValue(null);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(author);
        dest.writeString(author_flair_css_class);
        dest.writeString(author_flair_text);
        dest.writeString(body);
        dest.writeValue(gilded);
        dest.writeValue(BooleanUtils.toIntegerObject(archived));
        dest.writeValue(controversiality);
        dest.writeString(subreddit);
        dest.writeString(link_url);
        // Writes the whole reply subtree, since the listing parcels each child Comment, which in
        // turn parcels its own replies.
        dest.writeParcelable(replies, flags);
        dest.writeString(link_id);
        dest.writeString(parent_id);
        dest.writeString(subreddit_id);
        dest.writeValue(BooleanUtils.toIntegerObject(saved));
        dest.writeString(distinguished);
        dest.writeValue(level);
        dest.writeValue(count);
    }
}
