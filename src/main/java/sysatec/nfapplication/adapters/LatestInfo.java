/*
 * Carries one entry's event name, date, content, pictures, event id and like flag, and implements
 * Parcelable so it can be passed in an Intent or Bundle. Booleans are written as single bytes, 1
 * for true and 0 for false, and read back with nonzero meaning true. The Parcel constructor reads
 * every field in the order writeToParcel writes it, footer included.
 */
package sysatec.nfapplication.adapters;

import android.os.Parcel;
import android.os.Parcelable;

public class LatestInfo implements Parcelable {
    public int id;
    public String eventName;
    public String date;
    public String content;
    public String eventPicture;
    public String picture;
    public int eventId;
    public boolean eventLike;
    public boolean footer = false;

    public LatestInfo() {

    }

    /**
     * Each read must match the write at the same position in writeToParcel; changing one without
     * the other shifts all later values into the wrong fields.
     */
    protected LatestInfo(Parcel in) {
        id = in.readInt();
        eventName = in.readString();
        date = in.readString();
        content = in.readString();
        eventPicture = in.readString();
        picture = in.readString();
        eventId = in.readInt();
        eventLike = in.readByte() != 0;
        footer = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(eventName);
        dest.writeString(date);
        dest.writeString(content);
        dest.writeString(eventPicture);
        dest.writeString(picture);
        dest.writeInt(eventId);
        dest.writeByte((byte) (eventLike ? 1 : 0));
        dest.writeByte((byte) (footer ? 1 : 0));
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<LatestInfo> CREATOR = new Parcelable.Creator<LatestInfo>() {
        @Override
        public LatestInfo createFromParcel(Parcel in) {
            return new LatestInfo(in);
        }

        @Override
        public LatestInfo[] newArray(int size) {
            return new LatestInfo[size];
        }
    };
}
