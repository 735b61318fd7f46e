/*
 * Builds a small firmware package in memory: a tar of two text images, gzipped and then passed
 * through Rc4Cipher. The package is then fed to the parser. One test checks that
 * quickCheckMxuPackage reads hardware 6 and version 2.1.7 from the application image's header
 * lines, and rejects the package once a byte is damaged. The other test flattens the parsed
 * application image and finds the CRC-16 of its single data chunk at the expected offset.
 */
package com.telnonex.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.telnonex.band.LibraryMain;
import com.telnonex.logging.BinaryUtils;
import com.telnonex.synchromesh.ErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarHeader;
import org.kamranzafar.jtar.TarOutputStream;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class) // the parser logs through android.util.Log
@Config(application = Application.class)
public class MxuPackageTest {
    /** An MXU package as the parser reads it: RC4 over gzip over tar {application image, RAM BSL image}. */
    private static byte[] buildPackage() throws Exception {
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        TarOutputStream tar = new TarOutputStream(new GZIPOutputStream(gz));
        // The block after "@4400" holds six hex bytes, which become the one chunk the second test
        // checks. The ";" lines give the versions the first test expects.
        addEntry(tar, "app.txt", "; APP_VER = 2.1.7\n; HW_VER = 6\n@4400\n31 40 00 24 B0 13\nq\n");
        addEntry(tar, "bsl.txt", "; BSL = 1\n@2000\n0A 0B 0C\nq\n");
        tar.close();
        // the key that the parser derives from its key material
        return new Rc4Cipher(new byte[16]).encrypt(gz.toByteArray());
    }

    private static void addEntry(TarOutputStream tar, String name, String text) throws Exception {
        byte[] data = text.getBytes("US-ASCII");
        // The header's size is the byte length of the ASCII text, so the data written next fills
        // the entry exactly.
        tar.putNextEntry(new TarEntry(TarHeader.createHeader(name, data.length, 0, false, 0644)));
        tar.write(data);
    }

    @Test
    public void builtPackagePassesTheCheckAndACorruptedOneFails() throws Exception {
        byte[] mxu = buildPackage();
        int[] hwVer = new int[1];
        String[] fwVer = new String[1];
        assertTrue(LibraryMain.quickCheckMxuPackage(mxu, hwVer, fwVer));
        assertEquals(6, hwVer[0]);
        assertEquals("2.1.7", fwVer[0]);

        mxu[1] ^= 0x5A; // damage the gzip header inside the encrypted stream
        // The output arrays are reused here; only the false result is checked.
        assertFalse(LibraryMain.quickCheckMxuPackage(mxu, hwVer, fwVer));
    }

    @Test
    public void flattenedImageCarriesEachChunksCrc() throws Exception {
        MxuPackageInfo info = new MxuPackageInfo();
        assertEquals(ErrorCode.NOERR, new MxuPackageParser().mxuRamToPackage(buildPackage(), info));
        byte[] flat = info.getApplication().flatten();
        // MD5, "MX", then the chunk: length, address, its six data bytes and their CRC-16
        int crc = BinaryUtils.crc(new byte[] {0x31, 0x40, 0x00, 0x24, (byte) 0xB0, 0x13});
        // 16 bytes of MD5, 2 of "MX", 4 of length, 4 of address and 6 data bytes put the CRC at
        // offset 32.
        int at = 16 + 2 + 4 + 4 + 6;
        // The high byte comes first, so the CRC is stored big-endian.
        assertEquals((byte) (crc >> 8), flat[at]);
        assertEquals((byte) crc, flat[at + 1]);
    }
}
