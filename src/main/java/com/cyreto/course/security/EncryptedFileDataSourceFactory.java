/*
 * Media3 factory that gives each new EncryptedFileDataSource the same SecureStorageManager, so
 * every source derives its decryption cipher from one shared manager.
 */
package com.cyreto.course.security;

import androidx.media3.datasource.DataSource;

public class EncryptedFileDataSourceFactory implements DataSource.Factory {
    private final SecureStorageManager secureStorageManager;

    public EncryptedFileDataSourceFactory(SecureStorageManager secureStorageManager) {
        this.secureStorageManager = secureStorageManager;
    }

    @Override
    public DataSource createDataSource() {
        return new EncryptedFileDataSource(secureStorageManager);
    }
}
