/*
 * Pushes connection state from a background poller to the system tray icon. The first getInstance
 * call builds the single instance, which registers itself with the poller and hands the poller to
 * the thread pool, so polling begins at construction. start and stop only attach or detach this
 * listener.
 */
package com.ixlanex.sync.util;

import com.ixlanex.sync.manager.util.ThreadPool;
import com.ixlanex.sync.view.SystemTrayIcon;

import java.util.Observable;
import java.util.Observer;

public class InternetConnectionObserver implements Observer{

	private InternetConnectionObserver(ObservableInternetConnection internetConnection){
        observable = internetConnection;
        observable.addObserver(this);
        ThreadPool.getInstance().execute(observable);
    }

    private static InternetConnectionObserver singleton;

    /**
     * Synchronized so concurrent first calls cannot build two instances and start two pollers.
     */
    public synchronized static InternetConnectionObserver getInstance(){
        if(singleton == null){
            singleton = new InternetConnectionObserver(new ObservableInternetConnection());
        }
        return singleton;
    }

    public void start(){
        observable.addObserver(this);
    }

    public void stop(){
        observable.deleteObserver(this);
    }

    private ObservableInternetConnection observable;

    @Override
    public void update(Observable internetConnection, Object state) {

    	// The cast relies on the poller always passing an InternetConnectionState to
    	// notifyObservers.
    	InternetConnectionState connectionState = (InternetConnectionState) state;

        SystemTrayIcon.getInstance().setSyncConnection(connectionState.getState());

    }

}
