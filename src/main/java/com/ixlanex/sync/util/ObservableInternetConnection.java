/*
 * Polls connection availability every ten seconds, without end, on whichever thread runs it.
 */
package com.ixlanex.sync.util;

import java.util.Observable;

public class ObservableInternetConnection extends Observable implements Runnable{

    private static final long CHECK_INTERVAL = 10000;

    private InternetConnectionState state;

    @Override
    public void run() {
        state = InternetConnection.isAvailable();
        updateConnectionStatus();
    }

    public void updateConnectionStatus(){
        while(true){
            InternetConnectionState newState = InternetConnection.isAvailable();
                state = newState;
                // Marked changed every cycle, so observers are notified even when the state
                // repeats.
                setChanged();
                notifyObservers(state);
            try {
                // An interrupt is ignored, so the loop keeps polling.
                Thread.sleep(CHECK_INTERVAL);
            } catch (InterruptedException e) {
            }
        }
    }
}
