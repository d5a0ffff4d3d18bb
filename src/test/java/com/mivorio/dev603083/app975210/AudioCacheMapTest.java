/*
 * Checks how AudioCacheMap combines a map read from storage with one held in memory, and how a map
 * survives a round trip through save and load. The merge test builds both maps over real, empty
 * files in the map's own directory. It records every call of the removal listener as a line of
 * text, so the one expected removal can be compared as a string. The save test writes to a byte
 * buffer and reads the bytes back. It then alters one state name in those bytes to check that load
 * rejects it.
 */
package com.mivorio.dev603083.app975210;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mivorio.dev603083.app975210.CacheItem.CacheState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The cache map's rules: merge, save and load. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    /**
     * The two URIs end in the same file name, so the last assertion of the merge test needs
     * createFilePath to tell them apart by more than that name.
     */
    private static final String A = "http://host/a/track.ogg";
    private static final String B = "http://host/b/track.ogg";

    @Test
    public void mergeTakesTheNewerEntriesAndKeepsOneCopy() throws IOException {
        // A map with a null listener is built only for its directory path, which is created so the
        // two files below can exist on disk.
        File dir = new File(new AudioCacheMap(null).getDirectory());
        dir.mkdirs();
        File older = new File(dir, "older.ogg");
        File newer = new File(dir, "newer.ogg");
        older.createNewFile();
        newer.createNewFile();
        List<String> removed = new ArrayList<>();
        // The listener gets a key, a path and a flag, and each call is kept as "key name flag".
        // The bracketed list form of the single expected call is then compared whole.
        AudioCacheMap loaded = new AudioCacheMap((key, path, ok) -> removed.add(key + " " + new File(path).getName() + " " + ok));
        loaded.setDownloaded(A, true);
        loaded.setFilePath(A, older.getPath());
        loaded.setStatus(A, CacheState.DOWNLOADED);
        loaded.setStatus(B, CacheState.DOWNLOADED);
        loaded.setDownloaded(B, true);
        loaded.setFilePath(B, older.getPath());
        AudioCacheMap memory = new AudioCacheMap(null);
        // The in-memory map knows A only by a progress of 0 and no status. The merge result shows
        // that as NONE, while the loaded map's downloaded flag and path for A stay.
        memory.setProgress(A, 0);
        memory.setStatus(B, CacheState.READY);
        memory.setDownloaded(B, true);
        memory.setFilePath(B, newer.getPath());
        memory.setStatus("c", CacheState.QUEUED);

        // The merge writes into loaded. Per entry, the asserts below expect the in-memory state
        // and path to win, keep fields the in-memory map lacks, and add entries such as "c" that
        // only it has.
        loaded.merge(memory);

        assertEquals(CacheState.NONE, loaded.getStatus(A));
        assertTrue("a copy known only to the older map stays", loaded.isCached(A));
        assertEquals(older.getPath(), loaded.getFilePath(A));
        assertEquals(CacheState.READY, loaded.getStatus(B));
        assertEquals(newer.getPath(), loaded.getFilePath(B));
        assertEquals(CacheState.QUEUED, loaded.getStatus("c"));
        // B's path moved from older.ogg to newer.ogg, and the older file is expected to be deleted
        // from disk.
        assertFalse(older.exists());
        // Exactly one removal is reported: B's replaced copy, with true as its third argument.
        assertEquals("[" + B + " older.ogg true]", removed.toString());
        assertNotEquals("same name, other URI", loaded.createFilePath(A), loaded.createFilePath(B));
    }

    @Test
    public void saveAndLoadKeepEveryField() throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus(A, CacheState.DOWNLOADED);
        map.setDownloaded(A, true);
        map.setFilePath(A, "/x/a.ogg");
        // A non-zero progress checks that the int field is written and read, not reset.
        map.setProgress(A, 4200);
        map.setStatus(B, CacheState.CANCELLED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.save(out);

        AudioCacheMap loaded = new AudioCacheMap(null);
        loaded.load(new ByteArrayInputStream(out.toByteArray()));
        CacheItem a = loaded.getItem(A);
        assertTrue(a.downloaded);
        assertEquals("/x/a.ogg", a.fileName);
        assertEquals(CacheState.DOWNLOADED, a.state);
        assertEquals(4200, a.progress);
        // The item from getItem is changed here; the map must still report DOWNLOADED for A.
        a.state = CacheState.ERROR;
        assertEquals("items handed out are copies", CacheState.DOWNLOADED, loaded.getStatus(A));
        assertEquals(CacheState.CANCELLED, loaded.getStatus(B));
        assertFalse(loaded.isCached(B));

        byte[] bytes = out.toByteArray();
        // ISO-8859-1 maps each byte to one char and back unchanged, so swapping the state name for
        // one of the same length alters only those bytes and leaves the rest of the stream
        // readable.
        String text = new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1).replace("CANCELLED", "CANCELLEX");
        try {
            // Load must end with an IOException when a stored state name matches no CacheState
            // constant.
            new AudioCacheMap(null).load(new ByteArrayInputStream(text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)));
            fail("an unknown state is an error");
        } catch (IOException expected) {
        }
    }
}
