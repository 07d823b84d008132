/*
 * Checks that KStringStore keeps a memory layer over a disk file. A value pushed out of memory is
 * still read from disk, and remove drops a key from both layers, as a second store opened on the
 * same name shows.
 */
package io.bugtags.kstore;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The store behind the API response cache: memory over disk. */
@RunWith(RobolectricTestRunner.class)
public class KStringStoreTest {

    @Test
    public void valuesOutOfMemoryAreReadFromDiskAndRemoveDropsBoth() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // memory holds one of these two values at a time (a char weighs 2)
        KStringStore store = new KStringStore(context, "kstore_test", 0, 30, 1024 * 1024);
        // The second put leaves room in memory for only one value, so one of the two gets below
        // has to be served from disk.
        store.put("1:http://host/api/stat/init", "{\"first\":\"\u00fc\"}");
        store.put("0:http://host/api/members/", "{\"second\":2}");
        assertEquals("{\"first\":\"\u00fc\"}", store.get("1:http://host/api/stat/init"));
        assertEquals("{\"second\":2}", store.get("0:http://host/api/members/"));

        store.remove("1:http://host/api/stat/init");
        assertNull(store.get("1:http://host/api/stat/init"));
        // A new store on the same name starts with empty memory, so it can read only what is on
        // disk.
        KStringStore reopened = new KStringStore(context, "kstore_test", 0, 30, 1024 * 1024);
        assertNull(reopened.get("1:http://host/api/stat/init"));
        assertEquals("{\"second\":2}", reopened.get("0:http://host/api/members/"));
    }
}
