/*
 * Runs DriverActivity under Robolectric, answers its document picker with a zip from
 * ImportTest.Docs, and checks the import.txt it leaves and the folder it builds. One test imports
 * a driver whose meta.json names its library. The other imports a library built for x86-64, which
 * is refused.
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

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class DriverTest {
    /**
     * Set by run(), so it is only valid after a run.
     */
    private File drivers;

    @Before
    public void setUp() {
        ImportTest.Docs.setUp();
    }

    /** The first 20 bytes of a 64-bit ELF library for that machine (183 is AArch64, 62 x86-64). */
    private static String elf(int machine) {
        char[] h = new char[20];
        h[0] = 0x7F;
        h[1] = 'E';
        h[2] = 'L';
        h[3] = 'F';
        h[4] = 2;
        // Offset 18 is the low byte of the ELF e_machine field; every other header byte past the
        // class stays zero.
        h[18] = (char) machine;
        return new String(h);
    }

    /** Starts the import, answers its picker with the zip and returns import.txt. */
    private String run(Uri zip) throws IOException {
        Activity a = Robolectric.buildActivity(DriverActivity.class).setup().get();
        drivers = DriverActivity.root(a);
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ask.getAction());
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(zip));
        // import.txt is read only after the page finishes.
        Screens.until(a::isFinishing);
        return ImportTest.read(new File(drivers, "import.txt"));
    }

    @Test
    public void driverZipBecomesItsOwnFolder() throws IOException {
        String meta = "{\"name\":\"Turnip\",\"driverVersion\":\"24.1\",\"libraryName\":\"vulkan.ad07.so\","
                + "\"description\":\"Fast\",\"author\":\"Me\"}";
        // import.txt holds the status, the folder name (name_version) and the display name, one
        // per line.
        assertEquals("ok\nTurnip_24.1\nTurnip 24.1\n", run(ImportTest.Docs.zip("t.zip",
                "meta.json", meta, "lib/notes.so", elf(183), "lib/vulkan.ad07.so", elf(183))));
        assertEquals("Turnip 24.1\nvulkan.ad07.so\nFast - Me\n",
                ImportTest.read(new File(drivers, "Turnip_24.1/driver.txt")));
        assertEquals(20, new File(drivers, "Turnip_24.1/vulkan.ad07.so").length());
    }

    @Test
    public void libraryNotForArm64IsRefused() throws IOException {
        assertEquals("error\nnot_arm64\nlibx.so\n", run(ImportTest.Docs.zip("x.zip", "libx.so", elf(62))));
        // The single entry is the import.txt that run() just read, so the refused library left
        // nothing else behind.
        assertEquals(1, drivers.list().length);
        assertFalse(new File(drivers, ".new").exists());
    }
}
