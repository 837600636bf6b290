package com.ixlanex.sync.v3;

import com.ixlanex.sync.v3.app.App;
import com.ixlanex.sync.v3.app.Args;

/**
 * Main.
 */
public class Main {

    /**
     * Starts a command line Alfresco Sync App given the arguments.
     * <p>
     * See {@linkplain com.ixlanex.sync.v3.app.Args}.
     * 
     * @param args command line arguments
     */
    public static void main(String[] args) {
        try {
            App app = Args.createApp(args);
            app.start();
            try {
                System.out.println("--- press return to exit ---");
                // Blocks until one byte or end of input arrives. stop still runs if this read
                // throws.
                System.in.read();
            }
            finally {
                app.stop();
            }
        }
        catch (Exception e) {
            // Failures are printed to stdout, not stderr, and main returns normally.
            e.printStackTrace(System.out);
        }
    }
}
