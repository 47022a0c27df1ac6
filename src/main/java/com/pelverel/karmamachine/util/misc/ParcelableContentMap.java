/*
 * Parcels a map whose keys and values are themselves Parcelable by writing each element's runtime
 * class just before the element. It fills in the per-entry hooks of ParcelableMap, which writes
 * the entry count and walks the entries. Each read must mirror a write exactly: the class token,
 * then the parcelable, with the key before the value. CREATOR rebuilds an instance through the
 * protected Parcel constructor.
 */
package com.pelverel.karmamachine.util.misc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class ParcelableContentMap<K extends Parcelable, V extends Parcelable> extends
                                                                              ParcelableMap<K, V> {
    
    /**
     * Lets callers get K and V inferred from the argument; the map is kept by reference, so later
     * changes to it show up when the instance is parcelled.
     */
    public static <K extends Parcelable, V extends Parcelable> ParcelableContentMap<K, V> create(
            Map<K, V> map) {
        return new ParcelableContentMap<K, V>(map);
    }
    
    public ParcelableContentMap(Map<K, V> map) {
        super(map);
    }
    
    // The class is written first so its class loader can be used when reading back
    @Override
    protected void writeKeyToParcel(Parcel dest, K key, int flags) {
        dest.writeSerializable(key.getClass());
        dest.writeParcelable(key, flags);
    }
    
    @Override
    protected void writeValueToParcel(Parcel dest, V value, int flags) {
        dest.writeSerializable(value.getClass());
        dest.writeParcelable(value, flags);
    }
    
    @Override
    @SuppressWarnings("unchecked")
    protected K readKeyFromParcel(Parcel source) {
        // The cast is unchecked, so a class token that does not fit K is not caught here.
        Class<K> keyClass = (Class<K>)source.readSerializable();
        return source.<K>readParcelable(keyClass.getClassLoader());
    }
    
    @Override
    @SuppressWarnings("unchecked")
    protected V readValueFromParcel(Parcel source) {
        Class<V> valueClass = (Class<V>)source.readSerializable();
        return source.<V>readParcelable(valueClass.getClassLoader());
    }
    
    protected ParcelableContentMap(Parcel source) {
        super(source);
    }
    
    /**
     * Declared with the raw type because a static field cannot use the type parameters K and V.
     */
    public static final Creator<ParcelableContentMap> CREATOR = new Creator<ParcelableContentMap>() {
        @Override
        public ParcelableContentMap createFromParcel(Parcel source) {
            return new ParcelableContentMap(source);
        }
    
        @Override
        public ParcelableContentMap[] newArray(int size) {
            return new ParcelableContentMap[size];
        }
    };
}
