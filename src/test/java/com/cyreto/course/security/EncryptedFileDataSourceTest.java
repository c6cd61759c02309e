/*
 * Encrypts a test clip through the storage manager's vault stream, then reads it back two ways and
 * compares each with the plain bytes. The media data source reads from an offset inside a block,
 * and the decrypting stream reads from the start.
 */
package com.cyreto.course.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EncryptedFileDataSourceTest {

    @Test
    public void readsTheClipBackFromAnyOffsetAndWhole() throws Exception {
        byte[] clip;
        try (InputStream in = getClass().getResourceAsStream("/clip.mp4")) {
            clip = in.readAllBytes();
        }
        SecureStorageManager vault = new SecureStorageManager(RuntimeEnvironment.getApplication());
        File file = new File(vault.getVaultDirectory(), "tx_clip.txenc");
        try (OutputStream out = vault.getEncryptedOutputStream(file)) {
            out.write(clip);
        }
        // Stored bytes that differ from the clip show the vault stream did not write it plain.
        assertFalse(Arrays.equals(clip, Files.readAllBytes(file.toPath())));

        // 16 * 100 + 7 = 1607, which is 100 whole 16-byte blocks plus 7, so the read starts
        // partway into a block.
        long offset = 16 * 100 + 7;
        DataSource source = new EncryptedFileDataSourceFactory(vault).createDataSource();
        // With C.LENGTH_UNSET, open must report the bytes left after the offset, the clip length
        // minus 1607.
        assertEquals(clip.length - offset, source.open(new DataSpec(Uri.fromFile(file), offset, C.LENGTH_UNSET)));
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] buffer = new byte[1000];
        for (int n; (n = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT; ) {
            read.write(buffer, 0, n);
        }
        source.close();
        assertArrayEquals(Arrays.copyOfRange(clip, (int) offset, clip.length), read.toByteArray());

        try (InputStream in = vault.getDecryptedInputStream(file)) {
            assertArrayEquals(clip, in.readAllBytes());
        }
    }
}
