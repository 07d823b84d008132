/*
 * Stores Bitmaps in the two-level KStore, charging each one's memory cost in bytes and writing it
 * to disk as JPEG at quality 90, then decoding it back with BitmapFactory.
 */
package io.bugtags.kstore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class KBitmapStore  extends KStore<Bitmap> {
    public KBitmapStore(Context context, String db, int appVersion, int maxSizeMem, long maxSizeDisk) throws IOException {
        super(context, db, appVersion, maxSizeMem, maxSizeDisk);
    }
    @Override
    protected int wrapSize(Bitmap value) {
        return value != null ? sizeOf(value): 0;
    }
    /**
     * Picks the byte-count API by SDK level: below 12 it is row bytes times height, below 19
     * getByteCount, and otherwise getAllocationByteCount.
     */
    private  int sizeOf(Bitmap data) {
        if (Build.VERSION.SDK_INT < 12) {
            return data.getRowBytes() * data.getHeight();
        } else if (Build.VERSION.SDK_INT < 19) {
            return data.getByteCount();
        } else {
            return data.getAllocationByteCount();
        }
    }
    @Override
    protected InputStream serialize(Bitmap value) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // JPEG is lossy and has no alpha channel, so a bitmap read back from disk is not
        // pixel-identical to the one stored.
        value.compress(Bitmap.CompressFormat.JPEG, 90, bos);
        return new ByteArrayInputStream(bos.toByteArray());
    }
    @Override
    protected Bitmap deserialize(InputStream inputStream) {
        return BitmapFactory.decodeStream(inputStream);
    }
}
