/*
 * Reads single values from an encrypted Java properties file. Each getProperty call opens the
 * file, decrypts it with AES in CBC mode with PKCS5 padding, parses it and returns the value of
 * one key. The file comes from the dynamic path given to the constructor when that file exists,
 * and otherwise from the app's raw resource named properties. Nothing is cached, so every lookup
 * rereads and decrypts the whole file, and a missing, unreadable or undecryptable file yields null
 * instead of an exception.
 */
package com.nordanix.plugins.ainapppurchase.utils;

import android.content.Context;
import android.content.res.Resources;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PropertiesHelper {

    private final Logger log = Logger.getLogger(this.getClass().getName());

    private final Context context;

    /**
     * May be null, in which case only the bundled raw resource is read.
     */
    private final File dynamicPropertiesPath;

    public PropertiesHelper(Context context, File dynamicPropertiesPath) {
        this.context = context;
        this.dynamicPropertiesPath = dynamicPropertiesPath;
    }

    public String getProperty(String key) {
        // Stays null unless the file loads and contains the key, so callers must treat null as
        // absent.
        String result = null;

        Properties properties = new Properties();
        InputStream inputStream = null;
        byte[] keyBytes = new byte[]{
                        0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, 0x00
        };

        try {
            inputStream = openPropertiesFile();

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");

            cipher.init(Cipher.DECRYPT_MODE,
                        secretKey,
                        new IvParameterSpec(new byte[]{
                                        (byte) 0xFB, 0x31, 0x04, (byte) 0xBF,
                                        (byte) 0xC8, (byte) 0xDB, 0x4D, (byte) 0xDB,
                                        (byte) 0xBB, (byte) 0xCE, 0x2C, 0x38,
                                        (byte) 0xE7, (byte) 0x80, (byte) 0xD6, 0x7E
                        }));

            // The stream is reassigned to the decrypting wrapper so that Properties.load sees
            // plaintext and the finally block closes the wrapper, which also closes the underlying
            // file or resource stream.
            inputStream = new CipherInputStream(inputStream, cipher);

            properties.load(inputStream);
            result = properties.getProperty(key);
        } catch (Resources.NotFoundException ex) {
            // properties file does not exist
        } catch (FileNotFoundException ex) {
            // properties file does not exist
        } catch (IOException ex) {
            // unreadable or non-decryptable properties file
            log.warning(ex.toString());
        } catch (GeneralSecurityException ex) {
            log.warning(ex.toString());
        } finally {
            // Runs on success and on every caught failure; inputStream is still null if opening
            // the file threw.
            close(inputStream);
        }

        return result;
    }

    private InputStream openPropertiesFile() throws IOException, FileNotFoundException {
        // A dynamic file that exists always takes precedence over the bundled resource.
        if (dynamicPropertiesPath != null && dynamicPropertiesPath.exists()) {
            return new FileInputStream(dynamicPropertiesPath);
        }
        Resources resources = context.getResources();
        // getIdentifier returns 0 when no raw/properties resource exists, and openRawResource then
        // throws Resources.NotFoundException, which getProperty handles as a missing file.
        int resourceId = resources.getIdentifier("raw/properties", null, context.getPackageName());
        return resources.openRawResource(resourceId);
    }

    /**
     * Close failures are swallowed so they cannot replace the lookup result with an exception.
     */
    private void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }
}
