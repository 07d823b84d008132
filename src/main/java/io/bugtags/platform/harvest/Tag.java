/*
 * Describes one marker placed on a screenshot: its text, position, arrow side, type, priority and
 * assignee. The position is kept both in pixels and as a fraction of the screen size, and px and
 * py set both forms together. Tags are built with the chaining setters. Their fields travel either
 * as JSON or as an Android Parcel, and both forms handle the fields in the same order.
 */
package io.bugtags.platform.harvest;

import android.os.Parcel;
import android.os.Parcelable;

import io.bugtags.boost.DisplayCompat;
import io.bugtags.boost.JsonData;
import io.bugtags.boost.JsonStream;

import java.io.IOException;

public class Tag implements JsonStream.Streamable, JsonStream.Deserializable, Parcelable {
    public static final int PRIORITY_TRIVIAL = 0;
    public static final int PRIORITY_MINOR = 1;
    public static final int PRIORITY_MAJOR = 2;
    public static final int PRIORITY_BLOCKER = 3;

    public static final int TYPE_BUG = 1;
    public static final int TYPE_IMPROVE = 2;
    public static final int TYPE_CRASH = 3;

    public static final int DIR_LEFT = 0;
    public static final int DIR_RIGHT = 1;
    /**
     * Defaults: an empty description, position 0, the left side (dir 0), type improve and trivial
     * priority (0), with no assignee.
     */
    private String des = "";
    private double x = 0;
    private long px = 0;
    private double y = 0;
    private long py = 0;
    private int dir;
    private int type = TYPE_IMPROVE;
    private int priority;
    private String assignee;

    public Tag() {
    }

    public String getDes() {
        return des;
    }

    public int getType() {
        return type;
    }

    public int getPriority() {
        return priority;
    }

    public String getAssignee() {
        return assignee;
    }

    /**
     * Stores the pixel x and its share of the screen width; for example, px 540 on a
     * 1080-pixel-wide screen gives x 0.5. The division is done in float, and a zero width gives
     * Infinity or NaN instead of an exception.
     */
    public Tag px(long px) {
        this.px = px;
        x = px / (float) DisplayCompat.getScreenWidthPixels();
        return this;
    }

    /**
     * Same calculation against the screen height; for example, py 960 on a 1920-pixel-high screen
     * gives y 0.5.
     */
    public Tag py(long py) {
        this.py = py;
        y = py / (float) DisplayCompat.getScreenHeightPixels();
        return this;
    }

    public Tag assignee(String assignee) {
        this.assignee = assignee;
        return this;
    }

    public Tag des(String des) {
        this.des = des;
        return this;
    }

    public Tag dir(int dir) {
        this.dir = dir;
        return this;
    }

    public Tag priority(int priority) {
        this.priority = priority;
        return this;
    }

    public Tag type(int type) {
        this.type = type;
        return this;
    }


    @Override
    public void toStream(JsonStream writer) throws IOException {
        writer.beginObject();
        writer.name("des").value(des);
        writer.name("x").value(x);
        writer.name("px").value(px);
        writer.name("y").value(y);
        writer.name("py").value(py);
        writer.name("dir").value(dir);
        writer.name("type").value(type);
        writer.name("priority").value(priority);
        writer.name("assignee").value(assignee);
        writer.endObject();
    }

    @Override
    public void parse(JsonData jsonData) {
        // All fields are set directly, so x and y come back exactly as stored and are not
        // recomputed from px and py for the current screen.
        this.des = jsonData.optString("des");
        this.x = jsonData.optDouble("x");
        this.px = jsonData.optLong("px");
        this.y = jsonData.optDouble("y");
        this.py = jsonData.optLong("py");
        this.dir = jsonData.optInt("dir");
        this.type = jsonData.optInt("type");
        this.priority = jsonData.optInt("priority");
        this.assignee = jsonData.optString("assignee");
    }


    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other scrambles every field after the change.
     */
    private Tag(Parcel in) {
        this.des = in.readString();
        this.x = in.readDouble();
        this.px = in.readLong();
        this.y = in.readDouble();
        this.py = in.readLong();
        this.dir = in.readInt();
        this.type = in.readInt();
        this.priority = in.readInt();
        this.assignee = in.readString();
    }

    @Override
    public int describeContents() {
        // Zero because the parcel holds only strings and numbers and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.des);
        dest.writeDouble(this.x);
        dest.writeLong(this.px);
        dest.writeDouble(this.y);
        dest.writeLong(this.py);
        dest.writeInt(this.dir);
        dest.writeInt(this.type);
        dest.writeInt(this.priority);
        dest.writeString(this.assignee);
    }

    /**
     * Android uses this to recreate tags from a Parcel; newArray returns an array of the given
     * size filled with nulls.
     */
    public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {
        @Override
        public Tag createFromParcel(Parcel source) {
            return new Tag(source);
        }

        @Override
        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };

    @Override
    public String toString() {
        return super.toString() + " des: " + des + " x: " + x + " y: " + y + " dir: " + dir +
                " type: " + type +
                " priority: " + priority
                + "assignee: " + assignee;
    }
}
