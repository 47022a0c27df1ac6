package com.pelverel.areddit.things;

import android.content.res.Resources;
import android.os.Parcel;

import com.pelverel.areddit.R;
import com.pelverel.areddit.Reddit;

import java.util.Date;

import org.apache.commons.lang3.BooleanUtils;

/**
 * An extension of Thing that represents an object Thing that has
 * been created, and, therefore, must also have information on the
 * thing's age.
 */
public abstract class Created extends Thing {
    public Long created;
    public Long created_utc;
    public Boolean isEdited;
    public Long editedTime;

    public Created () {
        created = null;
        created_utc = null;
        isEdited = null;
        editedTime = null;
    }

    /*
     * Parses the UNIX time given to human readable form.
     *
     * @param created a UNIX timestamp where the unit of time is in seconds
     * @return a String representation of the amount of time that has passed
     */
    public String getTimeAgo(Long created){
        // Needs Reddit.getInstance() to already hold a context.
        Resources r = Reddit.getInstance().getContext().getResources();
        
        // Current time in seconds, the same unit as created_utc.
        Long now = new Date().getTime()/1000;
        int diff;
        String current;
        
        // Future and non-positive timestamps give the fallback string instead of a negative age. A
        // null argument throws NullPointerException on unboxing.
        if(created > now || created <= 0){
            current = r.getString(R.string.date_util_fallback);
            return current;
        }
        
        // Because created > 0, diff is at most now. The int cast holds while now stays below
        // Integer.MAX_VALUE seconds.
        diff = (int)(now - created);

        // A year is 365 days and a month is 30 days, so 364 days shows as "12 months". A diff of
        // 90000 gives "1 day".
        if(diff/31536000 >= 1){
            current = getPluralFixedString(Unit.YEAR, diff/31536000);
        }else if(diff/2592000 >= 1){
            current = getPluralFixedString(Unit.MONTH, diff/2592000);
        }else if(diff/86400 >= 1){
            current = getPluralFixedString(Unit.DAY, diff/86400);
        }else if(diff/3600 >= 1){
            current = getPluralFixedString(Unit.HOUR, diff/3600);
        }else if(diff/60 >= 1){
            current = getPluralFixedString(Unit.MINUTES, diff/60);
        }else{
            // A diff of 0 gives "0" with the plural unit, since only exactly 1 is singular.
            current = getPluralFixedString(Unit.SECONDS, diff);
        }

        return current;
    }
    
    private enum Unit {
        YEAR, MONTH, DAY, HOUR, MINUTES, SECONDS
    }
    
    /*
     * A helper method used by getTimeAgo to return the correct plural form of the 
     * time unit given.
     *
     * @param unit The time unit to format
     * @param num The amount of the unit provided
     * @return a formatted String given the amount of the given unit
     */
    private String getPluralFixedString(Unit unit, int num){
        Resources r = Reddit.getInstance().getContext().getResources();
        String current;

        // %,d groups digits by the default locale, so 1234 becomes "1,234" in English.
        current = String.format("%,d", num) + " ";
        if(num == 1){
            switch(unit) {
                case YEAR:
                    current += r.getString(R.string.date_util_unit_year);
                    break;
                case MONTH:
                    current += r.getString(R.string.date_util_unit_month);
                    break;
                case DAY:
                    current += r.getString(R.string.date_util_unit_day);
                    break;
                case HOUR:
                    current += r.getString(R.string.date_util_unit_hour);
                    break;
                case MINUTES:
                    current += r.getString(R.string.date_util_unit_minute);
                    break;
                // default covers SECONDS.
                default:
                    current += r.getString(R.string.date_util_unit_second);
                    break;
            }
        }else{
            switch(unit) {
                case YEAR:
                    current += r.getString(R.string.date_util_unit_years);
                    break;
                case MONTH:
                    current += r.getString(R.string.date_util_unit_months);
                    break;
                case DAY:
                    current += r.getString(R.string.date_util_unit_days);
                    break;
                case HOUR:
                    current += r.getString(R.string.date_util_unit_hours);
                    break;
                case MINUTES:
                    current += r.getString(R.string.date_util_unit_minutes);
                    break;
                default:
                    current += r.getString(R.string.date_util_unit_seconds);
                    break;
            }
        }

        return current;
    }

    /*
     * Gets the time value for getTimeAgo() method using this Created object's
     * created_utc
     * 
     * @see getTimeAgo(Long)
     */
    public String getTimeAgo(){
        // Uses created_utc, not created. A null created_utc throws NullPointerException.
        return getTimeAgo(created_utc);
    }

    @Override
    public void copy(Thing other) {
        // Checked before super.copy so that no field changes on a wrong type.
        if (!(other instanceof Created)) {
            throw new IllegalArgumentException("Argument must be an instance of Created");
        }

        super.copy(other);

        Created thing = (Created) other;
        this.created = thing.created;
        this.created_utc = thing.created_utc;
        this.isEdited = thing.isEdited;
        this.editedTime = thing.editedTime;
    }

    // Parcelable
    //-------------------------------------
    protected Created(Parcel in) {
        // Order must mirror writeToParcel, with Thing's fields read first.
        super(in);
        created = (Long) in.readValue(null);
        created_utc = (Long) in.readValue(null);
        // The Boolean is sent as an Integer so that null survives the round trip.
        isEdited = BooleanUtils.toBooleanObject((Integer) in.readValue(null));
        editedTime = (Long) in.readValue(null);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(created);
        dest.writeValue(created_utc);
        dest.writeValue(BooleanUtils.toIntegerObject(isEdited));
        dest.writeValue(editedTime);
    }
}
