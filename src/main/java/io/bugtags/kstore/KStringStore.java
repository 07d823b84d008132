/*
 * Stores Strings in KStore, writing them to disk as UTF-8 bytes and reading them back with
 * IoUtils.
 */
package io.bugtags.kstore;

import android.content.Context;

import io.bugtags.boost.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class KStringStore extends KStore<String> {

    public KStringStore(Context context, String db, int appVersion, int maxSizeMem, long maxSizeDisk) throws IOException {
        super(context, db, appVersion, maxSizeMem, maxSizeDisk);
    }

    @Override
    protected int wrapSize(String value) {
        // Charges two bytes per UTF-16 char, so a 10-char string counts 20 toward maxSizeMem, and
        // null counts 0.
        return value != null ? value.length()*2: 0;
    }

    @Override
    protected InputStream serialize(String value) {
        try {
            // UTF-8 support is required on every Java platform, so this catch is not reached in
            // practice.
            return new ByteArrayInputStream(value.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected String deserialize(InputStream inputStream) {
        try {
            return IoUtils.convertStreamToString(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
