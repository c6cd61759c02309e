package com.cyreto.course.security;

import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecureStorageManager {
    private static final String ALGORITHM = "AES/CTR/NoPadding";
    private static final String PLATFORM_SALT = "Example_Secure_LMS_Vault_Key_2026";
    // Constant 16-byte IV / initial counter for AES-CTR.
    // The CTR counter can be advanced arithmetically, which allows block-aligned seeking.
    private static final byte[] FIXED_IV = new byte[] {
            0x12, 0x34, 0x56, 0x78, (byte) 0x90, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF,
            0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88
    };

    private final Context context;

    public SecureStorageManager(Context context) {
        this.context = context.getApplicationContext();
        ensureVaultDirectory();
    }

    /**
     * Returns the hidden `.secure_vault` directory in the app's external files dir,
     * where encrypted downloads are stored, creating it if needed.
     */
    public File getVaultDirectory() {
        File externalDir = context.getExternalFilesDir(null);
        File vaultDir = new File(externalDir, ".secure_vault");
        if (!vaultDir.exists()) {
            vaultDir.mkdirs();
        }
        return vaultDir;
    }

    private void ensureVaultDirectory() {
        File vaultDir = getVaultDirectory();
        // Add a `.nomedia` block to prevent Android's MediaStore from scanning/indexing this directory.
        File nomedia = new File(vaultDir, ".nomedia");
        try {
            if (!nomedia.exists()) {
                nomedia.createNewFile();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Derives a AES device key using device Android ID and app package name.
     */
    private SecretKeySpec generateDeviceKey() {
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId == null) {
                androidId = "EXAMPLE_DEFAULT_DEVICE_ID";
            }
            String raw = androidId + ":" + PLATFORM_SALT + ":" + context.getPackageName();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] keyBytes = digest.digest(raw.getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(keyBytes, "AES");
        } catch (Exception e) {
            throw new RuntimeException("Device Key Derivation Failed", e);
        }
    }

    /**
     * Returns an Encrypted OutputStream for saving files.
     * 
     * @param targetFile The file the encrypted data is written to.
     * @return CipherOutputStream
     */
    public OutputStream getEncryptedOutputStream(File targetFile) throws Exception {
        ensureVaultDirectory();
        SecretKeySpec key = generateDeviceKey();
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(FIXED_IV));
        
        FileOutputStream fos = new FileOutputStream(targetFile);
        return new CipherOutputStream(fos, cipher);
    }

    /**
     * Returns an Decrypted InputStream for reading an encrypted file.
     * 
     * @param encryptedFile    Local file of the encrypted content.
     * @return Decrypted CipherInputStream
     */
    public InputStream getDecryptedInputStream(File encryptedFile) throws Exception {
        SecretKeySpec key = generateDeviceKey();
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(FIXED_IV));
        
        FileInputStream fis = new FileInputStream(encryptedFile);
        return new CipherInputStream(fis, cipher);
    }

    /**
     * Provides an AES-CTR decrypting cipher whose counter starts at the block containing the given byte position.
     */
    public Cipher getCipherForSeek(long position) throws Exception {
        SecretKeySpec key = generateDeviceKey();
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        long blockIndex = position / 16;
        byte[] counter = FIXED_IV.clone();
        
        // Advance counter by blockIndex
        long carry = blockIndex;
        for (int i = 15; i >= 0; i--) {
            carry += (counter[i] & 0xFF);
            counter[i] = (byte) carry;
            carry >>>= 8;
        }
        
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(counter));
        return cipher;
    }
}
