/*
 * Loads the message bundle once, when the class is first used, and serves its texts by key.
 */
package com.ixlanex.sync.view.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The user interface texts, from the bundle com.ixlanex.sync.view.i18n.messages.
 */
public class I18N {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.ixlanex.sync.view.i18n.messages");

    public static ResourceBundle getDefaultBundle() {
        return BUNDLE;
    }

    public static String getString(String key) {
        return BUNDLE.getString(key);
    }

    /**
     * Example: for the pattern "Synced {0} files" and the argument 3, this gives "Synced 3 files".
     * A key missing from the bundle throws MissingResourceException.
     */
    public static String getFormattedString(String key, Object... arguments) {
        return MessageFormat.format(getString(key), arguments);
    }
}
