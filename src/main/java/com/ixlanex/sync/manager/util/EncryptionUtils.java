package com.ixlanex.sync.manager.util;

import org.jasypt.util.text.BasicTextEncryptor;

import com.ixlanex.sync.manager.AppProperties;

/**
 * Reversible encryption of the passwords kept in the user's preferences and database, keyed by
 * the application property key1.
 */
public class EncryptionUtils {

    private static BasicTextEncryptor encryptor() {
        BasicTextEncryptor encryptor = new BasicTextEncryptor();
        encryptor.setPassword(AppProperties.getString(AppProperties.KEY1));
        return encryptor;
    }

    public static String encrypt(String text) {
        return text == null ? null : encryptor().encrypt(text);
    }

    public static String decrypt(String text) {
        return text == null ? null : encryptor().decrypt(text);
    }
}
