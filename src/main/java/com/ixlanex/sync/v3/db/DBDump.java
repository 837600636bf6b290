/*
 * Entry point that calls LogManager.init, then DB.dump, then exits with status 0.
 */
package com.ixlanex.sync.v3.db;

import com.ixlanex.sync.manager.LogManager;

public class DBDump {

    public static void main(String[] args) {
        LogManager.init();
        DB.dump();
        System.exit(0);
    }
}
