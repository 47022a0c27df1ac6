/*
 * Adapts a Map to Parcelable by writing an int entry count and then each key and value in turn.
 * Subclasses decide through four hooks how a single key or value is encoded. Unparcelling goes
 * through the protected Parcel constructor, which reads the count and then calls the read hooks in
 * the same key-then-value order. Each read hook must therefore consume exactly what its matching
 * write hook produced.
 */
package com.pelverel.karmamachine.util.misc;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public abstract class ParcelableMap<K, V> implements Parcelable {
    private final Map<K, V> mMap;
    
    public ParcelableMap(Map<K, V> map) {
        mMap = map;
    }
    
    public Map<K, V> getMap() {
        return mMap;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        final int size = mMap.size();
        dest.writeInt(size);
        
        // An empty map writes only the count 0, and reading it back builds an empty HashMap.
        if (size > 0) {
            for (Map.Entry<K, V> entry : mMap.entrySet()) {
                Log.d("ParcelableMap", "test: " + entry);
                writeKeyToParcel(dest, entry.getKey(), flags);
                writeValueToParcel(dest, entry.getValue(), flags);
            }
        }
    }
    
    protected abstract void writeKeyToParcel(Parcel dest, K key, int flags);
    protected abstract void writeValueToParcel(Parcel dest, V value, int flags);
    protected abstract K readKeyFromParcel(Parcel source);
    protected abstract V readValueFromParcel(Parcel source);
    
    protected ParcelableMap(Parcel source) {
        int size = source.readInt();
        // The map read back is always a HashMap, whatever map type was written; the count is only
        // used as its initial capacity.
        mMap = new HashMap<K, V>(size);
        
        for (int i = 0; i < size; i++) {
            // Java evaluates arguments left to right, so the key is read before the value,
            // matching the write order; a repeated key overwrites the earlier entry.
            mMap.put(readKeyFromParcel(source), readValueFromParcel(source));
        }
    }
}
