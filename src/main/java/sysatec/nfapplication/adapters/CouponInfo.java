/*
 * Carries one coupon's data between the list and detail screens, and implements Parcelable so an
 * instance can travel in an Intent extra. writeToParcel and the Parcel constructor must handle the
 * same fields in the same order and with the same types. footer is not in that sequence, so a
 * rebuilt instance has footer false. Prices default to Integer.MAX_VALUE as a no-price marker that
 * hasPrice checks.
 */
package sysatec.nfapplication.adapters;

import android.os.Parcel;
import android.os.Parcelable;

public class CouponInfo implements Parcelable {
    public int id;
    public int eventId;
    public String eventPicture;
    public String eventName;
    public String title;
    public String startTime;
    public String endTime;
    /**
     * Integer.MAX_VALUE means the price was never set; hasPrice relies on this, so a real price
     * must never equal it.
     */
    public int listPrice = Integer.MAX_VALUE;
    public int discountedPrice = Integer.MAX_VALUE;
    public String picture;
    public String content;

    public boolean footer;

    public CouponInfo() {

    }

    /**
     * Reads mirror writeToParcel field for field; a new field has to be added at the same position
     * in both, or every later value shifts.
     */
    protected CouponInfo(Parcel in) {
        id = in.readInt();
        eventId = in.readInt();
        eventPicture = in.readString();
        eventName = in.readString();
        title = in.readString();
        startTime = in.readString();
        endTime = in.readString();
        listPrice = in.readInt();
        discountedPrice = in.readInt();
        picture = in.readString();
        content = in.readString();
    }

    /**
     * Returns "" if either time is null or both are the string "null"; otherwise it returns "start
     * - end", e.g. "10:00 - 12:00". If only one time is "null", that word appears as written, e.g.
     * "10:00 - null".
     */
    public String getTime(){
        return startTime != null && endTime != null ?
                (startTime.equals("null") && endTime.equals("null") ?
                        "" :
                        startTime + " - " + endTime
                ) :
                "";
    }

    /**
     * Appends the yen suffix to the raw number, e.g. 1200 becomes "1200円"; the getter is only
     * shown when hasPrice is true.
     */
    public String getListPrice() {
        return listPrice + "円";
    }

    public String getDiscountedPrice() {
        return discountedPrice + "円";
    }

    public boolean hasPrice() {
        return listPrice != Integer.MAX_VALUE && discountedPrice != Integer.MAX_VALUE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(eventId);
        dest.writeString(eventPicture);
        dest.writeString(eventName);
        dest.writeString(title);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeInt(listPrice);
        dest.writeInt(discountedPrice);
        dest.writeString(picture);
        dest.writeString(content);
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<CouponInfo> CREATOR = new Parcelable.Creator<CouponInfo>() {
        @Override
        public CouponInfo createFromParcel(Parcel in) {
            return new CouponInfo(in);
        }

        @Override
        public CouponInfo[] newArray(int size) {
            return new CouponInfo[size];
        }
    };
}
