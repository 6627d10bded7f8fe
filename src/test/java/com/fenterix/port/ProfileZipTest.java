/*
 * Tests ProfileZipActivity in both directions through the system document pickers, with
 * ImportTest.Docs set up in setUp as the document storage. Export copies the newest zip in the
 * home's profile_export folder into a picked folder. Import, chosen with the "import" extra,
 * copies a picked zip into the home as profile_import.zip and refuses one that is too big. pick
 * clicks the screen's button and answers the picker it opens, and waitFor waits for the words that
 * mark an ended copy.
 */
package com.fenterix.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ProfileZipTest {
    private File home;

    @Before
    public void setUp() {
        Screens.phone(true);
        ImportTest.Docs.setUp();
        home = AppHome.home(RuntimeEnvironment.getApplication());
    }

    /** Clicks the main button and answers the picker it opens with the URI. */
    private static void pick(Activity a, String button, String action, Uri picked) {
        Screens.click(Screens.button(Screens.content(a), button));
        // The started-for-result picker intent is answered with RESULT_OK and the URI, in the way
        // the system picker would answer it.
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(action, ask.getAction());
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(picked));
    }

    private static void waitFor(Activity a, String words) {
        Screens.until(() -> Screens.shown(Screens.content(a)).contains(words));
    }

    @Test
    public void exportCopiesTheNewestZipIntoThePickedFolder() throws IOException {
        File made = new File(home, "profile_export");
        made.mkdirs();
        File old = new File(made, "old.zip");
        Files.write(old.toPath(), "OLD".getBytes(StandardCharsets.UTF_8));
        // old.zip is set a minute older, so Slot 2.zip is the newest by modification time.
        old.setLastModified(System.currentTimeMillis() - 60000);
        Files.write(new File(made, "Slot 2.zip").toPath(), "NEW".getBytes(StandardCharsets.UTF_8));
        new File(ImportTest.Docs.base, "Out").mkdirs();
        Activity a = Robolectric.buildActivity(ProfileZipActivity.class).setup().get();
        pick(a, "Choose a folder", Intent.ACTION_OPEN_DOCUMENT_TREE, ImportTest.Docs.tree("Out"));
        waitFor(a, "Done: Slot 2.zip");
        // "NEW" shows the newest zip was copied, and under its own name.
        assertEquals("NEW", ImportTest.read(new File(ImportTest.Docs.base, "Out/Slot 2.zip")));
    }

    @Test
    public void importCopiesThePickedZipAndRefusesOneTooBig() throws IOException {
        try (RandomAccessFile big = new RandomAccessFile(new File(ImportTest.Docs.base, "big.zip"), "rw")) {
            // 160 << 20 is 167772160 bytes, and the file is one byte longer; setLength sets that
            // size without writing the data.
            big.setLength((160L << 20) + 1);
        }
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ProfileZipActivity.class).putExtra("import", true);
        Activity a = Robolectric.buildActivity(ProfileZipActivity.class, start).setup().get();
        pick(a, "Choose a .zip", Intent.ACTION_OPEN_DOCUMENT, ImportTest.Docs.doc("big.zip"));
        waitFor(a, "Could not copy it: too big to be a profile");
        // After the refusal neither the final file nor its .part temporary is left in the home.
        assertFalse(new File(home, "profile_import.zip").exists() || new File(home, "profile_import.zip.part").exists());
        pick(a, "Choose a .zip", Intent.ACTION_OPEN_DOCUMENT, ImportTest.Docs.put("p.zip", "PK profile"));
        // A good import finishes the screen, so the test waits for that before reading the copy.
        Screens.until(a::isFinishing);
        assertEquals("PK profile", ImportTest.read(new File(home, "profile_import.zip")));
    }
}
