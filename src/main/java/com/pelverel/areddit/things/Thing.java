package com.pelverel.areddit.things;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of every object the API returns as {"kind": ..., "data": ...}. Subclasses write their own
 * fields to a Parcel after the two written here. Things are equal when their ids are.
 */
public abstract class Thing implements Parcelable {
    /** The short id, e.g. "abc". */
    public String id;
    /** The full name, kind prefix included, e.g. "t3_abc". */
    public String name;

    public Thing() {
        id = null;
        name = null;
    }

    protected Thing(Parcel in) {
        id = in.readString();
        name = in.readString();
    }

    public void copy(Thing other) {
        this.id = other.id;
        this.name = other.name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Thing)) {
            return false;
        }
        Thing thing = (Thing) o;
        return id == null ? thing.id == null : id.equals(thing.id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
