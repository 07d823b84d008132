/*
 * Holds one screenshot's remote url, local file path and tags, and writes them to JSON and reads
 * them back. An empty url means the image has not been uploaded yet. The local path is stored
 * under a client-side key, so it survives a round trip through JSON. The dirty flag is only stored
 * here; Issue reads it to decide when its cached JSON must be rebuilt.
 */
package io.bugtags.platform.harvest;

import android.text.TextUtils;

import io.bugtags.boost.JsonData;
import io.bugtags.boost.JsonStream;

import java.io.IOException;
import java.util.ArrayList;

public class Image implements JsonStream.Deserializable, JsonStream.Streamable, JsonStream.Modifiable {
    private static final boolean DEBUG = false;
    public static String X_CLIENT_IMAGE_FILE_PATH = "x-client-image-file-path";
    private String mUrl = "";
    private String mFilePath;
    private ArrayList<Tag> mTags = new ArrayList<>();
    private boolean mIsDirty;

    public ArrayList<Tag> getTags() {
        return mTags;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public void setFilePath(String filePath) {
        this.mFilePath = filePath;
    }

    public String getFilePath() {
        return mFilePath;
    }

    /**
     * The tags are copied into a new list, so later changes to the caller's list do not show up
     * here; a null argument throws.
     */
    public void setTags(ArrayList<Tag> tags) {
        mTags = new ArrayList<>();
        mTags.addAll(tags);
    }

    @Override
    public void parse(JsonData jsonData) {
        mUrl = jsonData.optString("url");
        mFilePath = jsonData.optString(X_CLIENT_IMAGE_FILE_PATH);
        mTags = new ArrayList<>();
        JsonData tags = jsonData.optJson("tags");
        // Each element of the "tags" array becomes a new Tag, and parsing replaces any tags held
        // before.
        for (int i = 0; i < tags.length(); i++) {
            Tag tag = new Tag();
            tag.parse(tags.optJson(i));
            mTags.add(tag);
        }

    }

    @Override
    public void toStream(JsonStream writer) throws IOException {
        writer.beginObject();
        writer.name("url").value(mUrl);
        writer.name(X_CLIENT_IMAGE_FILE_PATH).value(mFilePath);
        writer.name("tags");
        writer.beginArray();
        for (Tag tag : mTags) {
            writer.value(tag);
        }
        writer.endArray();
        writer.endObject();
    }

    /**
     * True for a null or empty url, for example right after construction, because mUrl starts as
     * "".
     */
    public boolean needUpload() {
        return TextUtils.isEmpty(mUrl);
    }

    @Override
    public boolean isDirty() {
        return this.mIsDirty;
    }

    @Override
    public void markDirty(boolean dirty) {
        this.mIsDirty = dirty;
    }
}
