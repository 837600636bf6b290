/*
 * Runs the compact progress window: pause and cancel delegate to PauseControllerUtil, and the full
 * progress controller forwards status, file counts and overall progress here. A not-syncing status
 * shows the finished state and schedules the mini dialog to hide after a delay of 5000. The
 * counters are set up in the FXML initialize callback, so the setters assume it has already run.
 */
package com.ixlanex.sync.view.controller;

import com.ixlanex.sync.manager.util.ThreadPool;
import com.ixlanex.sync.view.SyncStatusMiniDialogFX;
import com.ixlanex.sync.view.i18n.I18N;
import com.ixlanex.sync.view.util.PauseControllerUtil;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.ScheduledFuture;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncProgressMiniController {
	private final static Logger LOGGER = LoggerFactory.getLogger(SyncProgressMiniController.class);

    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML
    private Button cancelSyncButton;

    @FXML
    private AnchorPane pane;
    
    @FXML
    private Button pauseSyncButton;

    @FXML
    private Text percentage;

    @FXML
    private ProgressBar progress;

    @FXML
    private Text syncStatusText;
    
    private int totalSubscriptions;
    private int totalFiles;
    private int currentFile;
    
    /**
     * Pending hide of the mini dialog. It is not cleared when it fires, so only setStatus(true)
     * resets it.
     */
    private ScheduledFuture<Void> timer = null;

    @FXML
    void initialize() {
        assert cancelSyncButton != null : "fx:id=\"cancelSyncButton\" was not injected: check your FXML file 'SyncProgressMini.fxml'.";
        assert pane != null : "fx:id=\"pane\" was not injected: check your FXML file 'SyncProgressMini.fxml'.";
        assert pauseSyncButton != null : "fx:id=\"pauseSyncButton\" was not injected: check your FXML file 'SyncProgressMini.fxml'.";
        assert percentage != null : "fx:id=\"percentage\" was not injected: check your FXML file 'SyncProgressMini.fxml'.";
        assert progress != null : "fx:id=\"progress\" was not injected: check your FXML file 'SyncProgressMini.fxml'.";
        assert syncStatusText != null : "fx:id=\"syncStatusText\" was not injected: check your FXML file 'SyncProgressMini.fxml'.";
        
        currentFile = 0;
        totalFiles = 0;
        totalSubscriptions = 1;
        
        // Starts in the finished state, which already schedules a hide.
        setStatus(false);
        
        initSyncButtons();
    }
    
    private void initSyncButtons(){
        pauseSyncButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				PauseControllerUtil.getInstance().pauseResumeAction();
			}
		});
        
        cancelSyncButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				PauseControllerUtil.getInstance().cancelAction();
			}
		});
    }

	public AnchorPane getPane() {
		return pane;
	}

	/**
	 * Recomputes the bar only when a total is known: 3 of 4 gives 0.75 and "75%". This overwrites
	 * any subscription-weighted value set just before.
	 */
	public void setCurrentFile(int i) {
		this.currentFile = i;
		
		if( this.totalFiles > 0)
			setProgress( (double) i / this.totalFiles );
	}

	public void setTotalFiles(int i) {
		this.totalFiles = i;
	}

	public void setTotalSubscriptions(int i) {
		this.totalSubscriptions = i;
	}
	
	/**
	 * Percent is floored, so 0.999 shows "99%". No clamping happens here.
	 */
	public void setProgress(double totalProgressZeroToOne) {
		int percent = (int) Math.floor(totalProgressZeroToOne * 100);
		percentage.setText(percent + "%");
		
		progress.setProgress(totalProgressZeroToOne);
	}
	
	public void setStatus(boolean status) {
		if( status == true ){
			if( this.timer != null ){
				// cancel(true) may interrupt a hide that is already running, so a new sync keeps
				// the window.
				this.timer.cancel(true);
				this.timer = null;
			}
			syncStatusText.setText(I18N.getString("setup.message.sync.complete"));
		} else {
			percentage.setText("");
			syncStatusText.setText(I18N.getString("setup.message.sync.finished"));
			progress.setProgress(1.0);
			
			// A hide is scheduled only when no timer is held. After one fires, later false calls
			// schedule nothing until a true call clears the field.
			if( this.timer == null ){
				this.timer =  ThreadPool.getInstance().schedule(new Runnable() {
					@Override
					public void run() {
						// The hide is queued with Platform.runLater so the window change happens
						// on the JavaFX thread.
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								SyncStatusMiniDialogFX.getInstance().hideWindow();
							}
						});
					}
				}, 5000);
			}
		}
	}

	public Button getCancelSyncButton() {
		return cancelSyncButton;
	}

	public void setCancelSyncButton(Button cancelSyncButton) {
		this.cancelSyncButton = cancelSyncButton;
	}

	public Button getPauseSyncButton() {
		return pauseSyncButton;
	}

	public void setPauseSyncButton(Button pauseSyncButton) {
		this.pauseSyncButton = pauseSyncButton;
	}

	public Text getPercentage() {
		return percentage;
	}

	public void setPercentage(Text percentage) {
		this.percentage = percentage;
	}

	public ProgressBar getProgress() {
		return progress;
	}

	public void setProgress(ProgressBar progress) {
		this.progress = progress;
	}

	public Text getSyncStatusText() {
		return syncStatusText;
	}

	public void setSyncStatusText(Text syncStatusText) {
		this.syncStatusText = syncStatusText;
	}

	public ScheduledFuture<Void> getTimer() {
		return timer;
	}

	public void setTimer(ScheduledFuture<Void> timer) {
		this.timer = timer;
	}

	public int getTotalFiles() {
		return totalFiles;
	}

	public int getCurrentFile() {
		return currentFile;
	}

	public void setPane(AnchorPane pane) {
		this.pane = pane;
	}
	
}
