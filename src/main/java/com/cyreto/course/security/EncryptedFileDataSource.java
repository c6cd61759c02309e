/*
 * Plays locally stored AES-CTR encrypted files through Media3 by decrypting bytes as they are
 * read. open seeks both the file and the cipher keystream to the requested byte, read decrypts
 * each chunk in place, and close releases the file and reports the end of the transfer. The file
 * handle, cipher and remaining byte count are shared between these calls, so they must run in the
 * order open, any number of reads, then close.
 */
package com.cyreto.course.security;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.crypto.Cipher;

public class EncryptedFileDataSource extends BaseDataSource {
    private final SecureStorageManager secureStorageManager;
    private RandomAccessFile randomAccessFile;
    private Uri uri;
    private long bytesRemaining;
    private boolean opened;
    private Cipher cipher;

    public EncryptedFileDataSource(SecureStorageManager secureStorageManager) {
        // Passing false tells BaseDataSource this source is not network-backed.
        super(false);
        this.secureStorageManager = secureStorageManager;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        this.uri = dataSpec.uri;
        transferInitializing(dataSpec);

        // The URI path is used directly as a local file path, so only file-style URIs resolve.
        File file = new File(uri.getPath());
        randomAccessFile = new RandomAccessFile(file, "r");

        try {
            // Seek the random access file to the requested position
            randomAccessFile.seek(dataSpec.position);
            
            // Cipher whose counter starts at the block containing the position
            cipher = secureStorageManager.getCipherForSeek(dataSpec.position);
            
            // Advance the keystream within the block if position is not block-aligned
            int blockOffset = (int) (dataSpec.position % 16);
            // Example: position 37 lies in block 2, which starts at byte 32, so blockOffset is 5;
            // feeding 5 throwaway bytes uses up 5 keystream bytes, and the next byte decrypted
            // lines up with file byte 37.
            if (blockOffset > 0) {
                byte[] dummy = new byte[blockOffset];
                cipher.update(dummy);
            }
        } catch (Exception e) {
            throw new IOException("Failed to initialize seek cipher: " + e.getMessage(), e);
        }

        long fileLength = randomAccessFile.length();
        // With no requested length the source reads to end of file; otherwise it clamps to what
        // exists. Example: a 1000-byte file at position 900 with length 500 gives 100.
        if (dataSpec.length == C.LENGTH_UNSET) {
            bytesRemaining = fileLength - dataSpec.position;
        } else {
            bytesRemaining = Math.min(fileLength - dataSpec.position, dataSpec.length);
        }

        // A position beyond the file length makes the count negative, which is reported as end of
        // file.
        if (bytesRemaining < 0) {
            throw new EOFException();
        }

        // The opened flag lets close call transferEnded only when transferStarted has run.
        opened = true;
        transferStarted(dataSpec);
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }

        // The cast cannot overflow because the minimum is never larger than the int length.
        int toRead = (int) Math.min(bytesRemaining, length);
        int read = randomAccessFile.read(buffer, offset, toRead);

        if (read == -1) {
            return C.RESULT_END_OF_INPUT;
        }

        // Decrypt the read bytes in place
        try {
            // CTR keeps its counter across update calls, so successive reads continue the
            // keystream. Decrypting exactly the bytes read keeps the keystream in step with the
            // file position, and CTR output is the same length as its input, so working in place
            // is possible.
            cipher.update(buffer, offset, read, buffer, offset);
        } catch (Exception e) {
            throw new IOException("Decryption failed at offset " + offset + ": " + e.getMessage(), e);
        }

        bytesRemaining -= read;
        bytesTransferred(read);
        return read;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        uri = null;
        cipher = null;
        // The null check lets close run after a failed open or a second time without error.
        if (randomAccessFile != null) {
            try {
                randomAccessFile.close();
            } finally {
                randomAccessFile = null;
                if (opened) {
                    opened = false;
                    transferEnded();
                }
            }
        }
    }
}
