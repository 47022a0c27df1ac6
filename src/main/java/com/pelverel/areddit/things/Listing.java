/*
 * Holds one page of reddit results: the children list of Things, plus the before and after names
 * that mark the edges of the page.
 */
package com.pelverel.areddit.things;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/** 
 * Data object for reddit listings. This object reflects the listing
 * format described at http://www.reddit.com/dev/api#listings.
 */
public class Listing extends Thing {
    
    public String modhash;
    public List<Thing> children;
    public String after;
    public String before;

    /**
     * Object constructors
     */
    public Listing() {
        modhash = null;
        children = null;

        after = null;
        before = null;
    }

    /**
     * Copies the list but not its elements, so adding or removing children here leaves toCopy's
     * list alone while the Things themselves are shared; toCopy.children must not be null.
     */
    public Listing(Listing toCopy){
        modhash = toCopy.modhash;
        children = new ArrayList<>(toCopy.children);
        after = toCopy.after;
        before = toCopy.before;
    }

    //Parcelable Stuff
    //-------------------------------------
    public static final Parcelable.Creator<Listing> CREATOR
            = new Parcelable.Creator<Listing>() {
        public Listing createFromParcel(Parcel in) {
            return new Listing(in);
        }

        public Listing[] newArray(int size) {
            return new Listing[size];
        }
    };

    protected Listing(Parcel in) {
        super(in);

        modhash = in.readString();
        // A fresh list is filled from the parcel using Thing's class loader, so children is never
        // null afterwards; a null list written by writeList reads back empty.
        children = new ArrayList<>();
        in.readList(children, Thing.class.getClassLoader());
        after = in.readString();
        before = in.readString();
    }

    @Override
    public void copy(Thing other) {
        if (!(other instanceof Listing)) {
            throw new IllegalArgumentException("Argument must be an instance of Listing");
        }

        super.copy(other);

        Listing thing = (Listing) other;
        this.modhash = thing.modhash;
        // Unlike the copy constructor, this shares toCopy's list itself, so later edits show
        // through both objects.
        this.children = thing.children;
        this.after = thing.after;
        this.before = thing.before;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(modhash);
        dest.writeList(children);
        dest.writeString(after);
        dest.writeString(before);
    }
}
