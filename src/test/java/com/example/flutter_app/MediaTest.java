package com.example.flutter_app;

import static com.example.flutter_app.Console.call;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private MainActivity app;
    private File root;

    @Before
    public void start() throws Exception {
        app = Console.launch(new Intent(Intent.ACTION_MAIN));
        root = Environment.getExternalStorageDirectory();
        write("DCIM/a.jpg", 10);
        write("DCIM/.hidden.jpg", 10);
        write("Movies/b.mp4", 20);
        write("Music/c.mp3", 30);
        write("Documents/d.pdf", 40);
        write("Download/e.apk", 50);
        write("x/same.dat", 60);
        write("y/same.dat", 60);
        // 20 MiB is the only file in the large category, so its threshold lies above 60 bytes and
        // at or below this size.
        write("big.bin", 20 * 1024 * 1024);
    }

    private void write(String path, long size) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength makes a file of the given size without writing its bytes.
            out.setLength(size);
        }
    }

    /** The paths of the answered items, relative to external storage. */
    private TreeSet<String> paths(Console.Reply reply) {
        TreeSet<String> paths = new TreeSet<>();
        for (Object item : (List<?>) reply.value) {
            // Cuts the root path and its separator: ".../Music/c.mp3" becomes "Music/c.mp3".
            paths.add(((String) ((Map<?, ?>) item).get("path")).substring(root.getPath().length() + 1));
        }
        return paths;
    }

    private TreeSet<String> category(String name) {
        return paths(call(app, "queryMediaStoreCategory", "category", name));
    }

    @Test
    public void listsEveryCategory() {
        assertEquals("[DCIM/a.jpg]", category("images").toString());
        assertEquals("[Movies/b.mp4]", category("videos").toString());
        assertEquals("[Music/c.mp3]", category("audio").toString());
        assertEquals("[Documents/d.pdf]", category("docs").toString());
        assertEquals("[Download/e.apk]", category("apks").toString());
        assertEquals("[big.bin]", category("large").toString());
        // Same name and same size in two folders, and both copies are listed.
        assertEquals("[x/same.dat, y/same.dat]", category("duplicates").toString());
        Map<?, ?> item = (Map<?, ?>) ((List<?>) call(app, "queryMediaStoreCategory", "category", "audio").value).get(0);
        assertEquals("c.mp3", item.get("name"));
        assertEquals(30L, item.get("size"));
        // The provider keeps seconds, so modifiedMs is that value times 1000 and the milliseconds
        // are lost.
        assertEquals(new File(root, "Music/c.mp3").lastModified() / 1000 * 1000, item.get("modifiedMs"));
    }

    @Test
    public void searchesByPartOfAName() {
        // The query is trimmed and matches anywhere in the name: " ame.d " finds "same.dat".
        assertEquals("[x/same.dat, y/same.dat]", paths(call(app, "searchMediaStoreFiles", "query", " ame.d ")).toString());
    }

    @Test
    public void summarisesStorage() {
        Map<?, ?> summary = (Map<?, ?>) call(app, "queryMediaStoreSummary").value;
        // The values are byte totals, and images=10 leaves out the 10-byte .hidden.jpg. The fixed
        // order in toString shows the answer is an ordered map.
        assertEquals("{downloads=50, images=10, videos=20, audio=30, docs=40, apks=50}", summary.toString());
    }

    @Test
    public void skipsHiddenHonoursLimitsAndBlankQueries() throws Exception {
        // A name starting with a dot is skipped even though the stub indexes it.
        assertEquals("[]", paths(call(app, "searchMediaStoreFiles", "query", "hidden")).toString());
        write("DCIM/f.jpg", 10);
        assertEquals(1, ((List<?>) call(app, "queryMediaStoreCategory", "category", "images", "limit", 1).value).size());
        assertEquals(1, ((List<?>) call(app, "searchMediaStoreFiles", "query", ".jpg", "limit", 1).value).size());
        // A blank query answers an empty list rather than every file.
        assertEquals(List.of(), call(app, "searchMediaStoreFiles", "query", "   ").value);
    }
}
