/*
 * A file-backed key-value store in a directory on external storage, with one file per key and
 * values encrypted through NativeKeystore. with builds the directory from a name and a version.
 * put and get map each key to a file named by the MD5 of the key inside that directory.
 * Construction throws IOException unless external storage is both readable and writable.
 */
package io.bugtags.platform.biz;

import android.os.Environment;
import android.text.TextUtils;

import io.bugtags.boost.BuildUtils;
import io.bugtags.boost.IoUtils;
import io.bugtags.boost.KLog;
import io.bugtags.boost.StringUtils;
import io.bugtags.platform.nat.NativeKeystore;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class SecureDiskStorage implements IStorage {

    private File dir;

    public static SecureDiskStorage with(String name, int version) throws IOException {
        return new SecureDiskStorage(name, version);
    }

    private SecureDiskStorage(String name, int version) throws IOException {
        if (!BuildUtils.isExternalStorageReadable() || !BuildUtils.isExternalStorageWritable()) {
            KLog.w("Bugtags, external storage is requred to be writable and readable.");
            throw new IOException("Bugtags, external storage is requred to be writable and readable.");
        }
        try {
            String base_dir = Environment.getExternalStorageDirectory().toString();
            // Example: name n and version 3 give base/n/__bugtags__/3, so each version gets its
            // own folder.
            dir = new File(String.format(Locale.getDefault(), "%s/%s/__bugtags__/%d", base_dir, name, version));
            dir.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
            // A null dir makes checkDir throw, so put and get later return early instead of using
            // a bad path.
            dir = null;
        }
    }

    @Override
    public void put(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        try {
            checkDir();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // A null value becomes an empty file written without encryption, since empty values skip
        // the cipher; get returns null for it.
        if (value == null) {
            value = "";
        }
        String path = translatePath(key);
        if (!TextUtils.isEmpty(value)) {
            value = NativeKeystore.encryptLocalStore(value);
        }
        try {
            IoUtils.writeFile(value, path);
        } catch (Exception e) {
        }
    }

    @Override
    public void remove(String key) {
    }

    @Override
    public String get(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        try {
            checkDir();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        String path = translatePath(key);
        String value = null;
        try {
            value = IoUtils.readFile(path);
        } catch (Exception e) {
        }
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        // The text is trimmed before decrypting, so surrounding whitespace in the file does not
        // reach the cipher.
        value = value.trim();
        value = NativeKeystore.decryptLocalStore(value);
        return value;
    }

    private void checkDir() throws IOException {
        if (dir == null) {
            KLog.w("Bugtags, secure storage should not be null.");
            throw new IOException("Bugtags, secure storage should not be null.");
        }
    }

    /**
     * The MD5 of the key gives a fixed-length file name, so any key, even one with slashes, maps
     * to a single file directly in dir.
     */
    private String translatePath(String key) {
        String name = StringUtils.md5(key);
        return String.format(Locale.getDefault(), "%s/%s", dir, name);
    }
}
