package com.ixlanex.sync.view.model;

import com.ixlanex.sync.view.i18n.I18N;

/**
 * Enumeration holding account type supported by enterprise sync: cloud and
 * private
 */
public enum AccountType {

    CLOUD, PRIVATE;

    /**
     * Returns the toString representation by reading it from I18N, property
     * name is: setup.account.name() Where name() is the name of the
     * enumeration in lower case.
     */
    @Override
    public String toString() {
        // Builds the key from the lower-case name, e.g. CLOUD gives "setup.account.cloud". The
        // result is localized text, so use name() wherever a stable value is needed.
        return I18N.getString("setup.account." + name().toLowerCase());
    }
}
