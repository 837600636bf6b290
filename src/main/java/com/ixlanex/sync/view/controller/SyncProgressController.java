/*
 * Drives the full sync progress panel: callers push a sync status, subscription and file counters,
 * a per-file fraction, transfer speed and folder, file and account names, and each widget change
 * is queued onto the JavaFX thread with Platform.runLater. The counters are kept in fields so
 * setPercentage can blend them into one overall fraction. Status, counts and progress are also
 * forwarded to the mini progress controller, and tray tooltip text goes through
 * SwingUtilities.invokeLater. When status becomes NOTSYNCING while the sync panel is showing and
 * no change search is flagged, a timer switches the view back to the setup panel. FXMLLoader must
 * inject the widgets and run initialize before any setter is called.
 */
package com.ixlanex.sync.view.controller;

import com.ixlanex.sync.manager.util.ThreadPool;
import com.ixlanex.sync.model.SyncStatus;
import com.ixlanex.sync.view.SystemTrayIcon;
import com.ixlanex.sync.view.i18n.I18N;
import com.ixlanex.sync.view.util.PanelType;
import com.ixlanex.sync.view.util.PauseControllerUtil;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.concurrent.ScheduledFuture;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncProgressController implements Initializable {
	private final static Logger LOGGER = LoggerFactory.getLogger(SyncProgressController.class);

    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML //  fx:id="accountText"
    private Text accountText; // Value injected by FXMLLoader

    @FXML //  fx:id="cancelSyncButton"
    private Button cancelSyncButton; // Value injected by FXMLLoader

    @FXML //  fx:id="cancelTooltip"
    private AnchorPane cancelTooltip; // Value injected by FXMLLoader

    @FXML //  fx:id="currentSpeedText"
    private Text currentSpeedText; // Value injected by FXMLLoader

    @FXML //  fx:id="detailsBox"
    private HBox detailsBox; // Value injected by FXMLLoader
    
    @FXML //  fx:id="filenameText"
    private Label filenameText; // Value injected by FXMLLoader

    @FXML //  fx:id="folderText"
    private Label folderText; // Value injected by FXMLLoader
    
    @FXML //  fx:id="manageButton"
    private Button manageButton; // Value injected by FXMLLoader

    @FXML //  fx:id="pauseSyncButton"
    private Button pauseSyncButton; // Value injected by FXMLLoader
    
    @FXML //  fx:id="pauseTextTip"
    private javafx.scene.text.Text pauseTextTip; // Value injected by FXML

    @FXML //  fx:id="pauseTooltip"
    private AnchorPane pauseTooltip; // Value injected by FXMLLoader

    @FXML //  fx:id="progressBar"
    private ProgressBar progressBar; // Value injected by FXMLLoader
    
    @FXML //  fx:id="fileProgressBar"
    private ProgressBar fileProgressBar; // Value injected by FXMLLoader

    @FXML //  fx:id="statusText"
    private Text statusText; // Value injected by FXMLLoader

    @FXML //  fx:id="syncIcon"
    private ProgressIndicator syncIcon; // Value injected by FXMLLoader

    @FXML //  fx:id="syncInProgress"
    private Text syncInProgress; // Value injected by FXMLLoader
    
    /**
     * The current subscription is a 1-based position and totalSubscriptions is the count; both
     * start at 1, and setPercentage divides by the total.
     */
    private Integer currentSubscription;
    private Integer totalSubscriptions;
    
    /**
     * setPercentage treats currentFile as the 1-based index of the file in progress. Both counters
     * go back to 0 whenever the status changes to NOTSYNCING.
     */
    private Integer currentFile;
    private Integer totalFiles;
    
    /**
     * While this is true, setSyncStatus schedules no switch back to the setup panel, and a pending
     * switch is skipped when it fires.
     */
    private boolean lookingForChanges;
    /**
     * Pending switch to the setup panel. It is cancelled before a new one is scheduled, so this
     * path keeps at most one pending switch.
     */
    private ScheduledFuture<Void> closeTimer;

    /**
     * Last status accepted by setSyncStatus. A repeated call with the same value skips the widget
     * updates.
     */
    private SyncStatus currentStatus; 
    
    @Override
    public void initialize(URL fxmlFileLocation, ResourceBundle resources) {
        assert accountText != null : "fx:id=\"accountText\" was not injected: check your FXML file 'SyncProgress.fxml'.";
        assert cancelSyncButton != null : "fx:id=\"cancelSyncButton\" was not injected: check your FXML file 'SyncProgress.fxml'.";
        assert cancelTooltip != null : "fx:id=\"cancelTooltip\" was not injected: check your FXML file 'SyncProgress.fxml'.";
        assert currentSpeedText != null : "fx:id=\"currentSpeedText\" was not injected: check your FXML file 'SyncProgress.fxml'.";
        assert detailsBox != null : "fx:id=\"detailsBox\" was not injected: check your FXML file 'SyncProgress.fxml'.";
        assert filenameText != null : "fx:id=\"filenameText\" was not injected: check your FXML file 'SyncProgress.fxml'.";
        assert folderText != null : "fx:id=\"folderText\" was not injected: check your FXML file 'SyncProgress.fxml'.";
        assert manageButton != null : "fx:id=\"manageButton\" was not injected: check your FXML file 'SyncProgress.fxml'.";
        assert pauseSyncButton != null : "fx:id=\"pauseSyncButton\" was not injected: check your FXML file 'SyncProgress.fxml'.";
        assert pauseTextTip != null : "fx:id=\"pauseTextTip\" was not injected: check your FXML file 'SyncProgress.fxml'.";
        assert pauseTooltip != null : "fx:id=\"pauseTooltip\" was not injected: check your FXML file 'SyncProgress.fxml'.";
        assert progressBar != null : "fx:id=\"progressBar\" was not injected: check your FXML file 'SyncProgress.fxml'.";
        assert fileProgressBar != null : "fx:id=\"fileProgressBar\" was not injected: check your FXML file 'SyncProgress.fxml'.";
        assert statusText != null : "fx:id=\"statusText\" was not injected: check your FXML file 'SyncProgress.fxml'.";
        assert syncIcon != null : "fx:id=\"syncIcon\" was not injected: check your FXML file 'SyncProgress.fxml'.";
        assert syncInProgress != null : "fx:id=\"syncInProgress\" was not injected: check your FXML file 'SyncProgress.fxml'.";
        
        currentSubscription = 1;
        totalSubscriptions = 1;
        
        currentFile = 0;
        totalFiles = 0;
        
        lookingForChanges = false;
        
        // currentStatus is still null at this point, so the change check in setSyncStatus passes
        // and the not-syncing layout is applied. It also reaches the mini controller through
        // ViewController, so that controller must already exist.
        setSyncStatus(SyncStatus.NOTSYNCING);
        
        initManageButton();
        initSyncActionButtons();
        
        closeTimer = null;
        
        currentStatus = SyncStatus.NOTSYNCING;
    }
    
    public void reset(){
    	currentSubscription = 1;
        totalSubscriptions = 1;
        
        currentFile = 0;
        totalFiles = 0;
        
        lookingForChanges = false;
        
        // If the status is already NOTSYNCING, this call only updates the mini controller and
        // leaves the panel widgets as they are.
        setSyncStatus(SyncStatus.NOTSYNCING);
        
        closeTimer = null;
        
        currentStatus = SyncStatus.NOTSYNCING;
    }
    
    private void initSyncActionButtons(){
        pauseSyncButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				PauseControllerUtil.getInstance().pauseResumeAction();
			}
		});
        
        pauseSyncButton.setOnMouseEntered(new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				pauseTooltip.setVisible(true);
			}
		});
        
        pauseSyncButton.setOnMouseExited(new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				pauseTooltip.setVisible(false);
			}
		});
        
        cancelSyncButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				PauseControllerUtil.getInstance().cancelAction();
			}
		});

        cancelSyncButton.setOnMouseEntered(new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				cancelTooltip.setVisible(true);
			}
		});
        
        cancelSyncButton.setOnMouseExited(new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				cancelTooltip.setVisible(false);
			}
		});
        
    }
    
    
    private void initManageButton(){
    	manageButton.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent e)
            {
            	ViewController.getInstance().switchPanels(PanelType.SETUP);
            }
        });
    }
    
    public void setLookingForChanges(boolean state){
    	this.lookingForChanges = state;
    }
    
    public boolean isLookingForChanges(){
    	return this.lookingForChanges;
    }
    
    /**
     * Switches the panel between the finished, tree-walk and syncing layouts. currentStatus is set
     * on the calling thread, while the widget changes and timer handling run later on the JavaFX
     * thread.
     */
    public void setSyncStatus(final SyncStatus syncStatus) {
    	LOGGER.trace("setSyncStatus " + currentStatus + " -> " + syncStatus);
    	// The mini controller is updated on every call, before the change check and on the
    	// caller's thread. Statuses other than these three leave it untouched.
    	if (syncStatus == SyncStatus.NOTSYNCING) {
    		ViewController.getInstance().getSyncProgressMiniController().setStatus(false);
    	}
    	else if ((syncStatus == SyncStatus.SYNCING) || (syncStatus == SyncStatus.TREEWALK)) {
    		ViewController.getInstance().getSyncProgressMiniController().setStatus(true);
    	}
    	
    	if( currentStatus != syncStatus ){
    		currentStatus = syncStatus;
    		Platform.runLater(new Runnable() {
    			public void run() {
	
    				if(syncStatus == SyncStatus.NOTSYNCING) {
    					syncInProgress.setText(I18N.getString("setup.message.sync.finished"));
    					detailsBox.setVisible(false);
    					syncIcon.setVisible(false);
    					statusText.setVisible(false);
    					pauseSyncButton.setDisable(true);
    					cancelSyncButton.setDisable(true);
    					accountText.setVisible(false);
    					fileProgressBar.setVisible(false);
    					
    				} else if (syncStatus == SyncStatus.TREEWALK) {
    					syncInProgress.setText(I18N.getString("setup.message.sync.treewalk"));
    					syncIcon.setVisible(true);
    					detailsBox.setVisible(false);
    					statusText.setVisible(false);
    					accountText.setVisible(false);
    					fileProgressBar.setVisible(false);
    				} else if (syncStatus == SyncStatus.SYNCING) {
    					syncInProgress.setText(I18N.getString("setup.message.sync.progress"));
    					detailsBox.setVisible(true);
    					syncIcon.setVisible(true);
    					statusText.setVisible(true);
    					pauseSyncButton.setDisable(false);
    					cancelSyncButton.setDisable(false);
    					accountText.setVisible(true);
    					fileProgressBar.setVisible(true);
    				}
    				
    				// Every status change hides the speed text until the next positive speed
    				// arrives.
    				setCurrentSpeed(0);
    				
    				if (syncStatus == SyncStatus.NOTSYNCING) {
    					currentFile = 0;
    					totalFiles = 0;
    					// Cancelled with false, so a switch that has already started is allowed to
    					// finish.
    					if (closeTimer != null) {
    						closeTimer.cancel(false);
    						closeTimer = null;
    					}
    				}


    				// The auto-switch is scheduled only when all three hold: the view is on the
    				// sync panel, no change search is flagged, and sync has finished.
    				if ((ViewController.getInstance().getPanelType()==PanelType.SYNC) && 
    						(!ViewController.getInstance().getSyncProgressController().isLookingForChanges()) &&
    						(syncStatus == SyncStatus.NOTSYNCING)) {
    					
    					closeTimer = ThreadPool.getInstance().schedule(new Runnable() {
    						@Override
    						public void run() {
    							// build the setup view 
    							if ((ViewController.getInstance().getPanelType()==PanelType.SYNC) && 
    									(!ViewController.getInstance().getSyncProgressController().isLookingForChanges())) {
    								ViewController.getInstance().getSetupController().updateLocalFolderSelectOrBrowseControl();
    								// switch views
    								ViewController.getInstance().switchPanels(PanelType.SETUP);
    							}
    						}
    					}, 5000);
    				} else {
    					// Any other status, such as a new sync starting within the delay, cancels
    					// a pending switch so the panel stays.
    					if (closeTimer != null) {
    						closeTimer.cancel(false);
    						closeTimer = null;
    					}
    				}
    			}
    		});
    	}
    }
    
    /**
     * Takes the fraction done of the current file and sets both bars. The total bar blends it with
     * the subscription and file counters, and the file bar shows the fraction alone.
     */
    public void setPercentage(final double currentFileZeroToOne)
    {
    	// if 0 subs, percent = 0%
    	
    	// if 1 sub, doesn't matter
    	
    	// if 2 subs, first file first sub is 0%
    	
    	// sub files
    	// 1
    	// 1 of 5
    	// 2 of 5
    	// 3 of 5
    	// 4 of 5
    	// 5 of 5
    	// 2
    	// 1 of 5
    	
    	final double value; 
    	// Zero subscriptions yields 0 instead of dividing by zero.
    	if( totalSubscriptions == 0 )
    	{
    		value = 0.0;
    	}
    	else if( totalFiles == 0 )
    	{
    		// With no file count, the current subscription counts as complete: subscription 1 of 2
    		// gives 1 / 2.0 = 0.5.
    		value = (currentSubscription/ (this.totalSubscriptions * 1.0));
    	}
    	else 
    	{
    		// Example: subscription 2 of 2, file 3 of 5, fraction 0.5 gives ((2-1) +
    		// ((3-1)+0.5)/5) / 2 = (1 + 0.5) / 2 = 0.75. With currentFile still 0, subscription 1
    		// of 1 of 5 files and fraction 0, it gives -0.2, which the clamp below lifts to 0.
    		value = (((currentSubscription - 1 ) + (((currentFile - 1.0) + currentFileZeroToOne) / this.totalFiles)) / this.totalSubscriptions);
    	}
    	
        // Both values are clamped to [0, 1] before display, because the formula can leave that
        // range.
        final double fileZeroToOne =  Math.max(0, Math.min(1, currentFileZeroToOne));
    	final double totalZeroToOne = Math.max(0, Math.min(1, value));
    	
    	LOGGER.trace("setPercentage " + (totalZeroToOne) + " (sub=" + currentSubscription + "/" + totalSubscriptions + " file=" + currentFile + "/" + totalFiles + " fraction=" + currentFileZeroToOne + ")");
		// The values are computed on the caller's thread and captured as finals, so the queued
		// update shows them even if the counters change again meanwhile.
		Platform.runLater(new Runnable() {
			public void run() {
                progressBar.setProgress(totalZeroToOne);
                fileProgressBar.setProgress(fileZeroToOne);
                
                ViewController.getInstance().getSyncProgressMiniController().setProgress(totalZeroToOne);
			}
		});
    }
    
    /**
     * Only stores the value. Nothing is shown until the next setPercentage call.
     */
    public void setCurrentSubscription(int currentSubscription)
    {
    	this.currentSubscription = currentSubscription; 
    }
    
    /**
     * Stores the completed count and refreshes the status line, the mini controller and the tray
     * tooltip. MessageFormat's integer style groups digits by locale, so 1234 shows as 1,234 in an
     * English locale.
     */
    public void setCurrentFiles(int currentFile)
    {
    	this.currentFile = currentFile; 
    	Platform.runLater(new Runnable() {
			public void run() {
		        // currentFile here is the parameter, but totalFiles is the field as read when the
		        // runnable runs.
		        String text = MessageFormat.format("{0,number,integer}/{1,number,integer} operations", 
		                currentFile, totalFiles);
		        statusText.setText(text); 
		        
		        ViewController.getInstance().getSyncProgressMiniController().setCurrentFile(currentFile);
			}
		});
    	
    	// Update tooltip on the system tray
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				SystemTrayIcon.getInstance().setTooltip(I18N.getString("systemtray.tooltip.syncing") + "\n" + currentFile + "/" + totalFiles + " operations completed");
			}
		});
	}

	/**
	 * Mirrors setCurrentFiles for the total. The field is assigned before queueing, so both
	 * runnables read the new total.
	 */
	public void setTotalSize(int totalFiles)
    {
		this.totalFiles = totalFiles;
    	Platform.runLater(new Runnable() {
			public void run() {
		        String text = MessageFormat.format("{0,number,integer}/{1,number,integer} operations", 
		                currentFile, totalFiles);
		        statusText.setText(text); 
		        
		        // The mini controller only stores the total. Its bar is not recomputed until its
		        // next setCurrentFile.
		        ViewController.getInstance().getSyncProgressMiniController().setTotalFiles(totalFiles);
			}
		});
    	
    	// Update tooltip on the system tray
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				SystemTrayIcon.getInstance().setTooltip(I18N.getString("systemtray.tooltip.syncing") + "\n" + currentFile + "/" + totalFiles + " operations completed");
			}
		});
    }
    
    public void setCurrentSpeed(long currentSpeed)
    {
        Platform.runLater(new Runnable()
        {
            public void run()
            {
                // Zero or negative speed hides the text. For example, 1500 shows as "( 1.5 kB/s )"
                // using decimal units.
                if (currentSpeed > 0)
                {
                    currentSpeedText.setVisible(true);
                    currentSpeedText.setText("( " + humanReadableByteCount(currentSpeed, true) + "/s )");
                }
                else
                {
                    currentSpeedText.setVisible(false);

                }
            }
        });
    }
    
    
    // Drops a trailing slash and shows the path segments separated by " | "
    public void setFolderText(String folder)
    {
    	// The empty check matters: on "" both lastIndexOf and length - 1 are -1, and substring(0,
    	// -1) would throw. A null folder throws on isEmpty.
    	if( !folder.isEmpty() )
        {
	        if( folder.lastIndexOf("/") == (folder.length() - 1) )
	        {
	        	folder = folder.substring(0, folder.length() - 1);
	        }
        }
        // Only one trailing slash is removed, so "a/b/" becomes "a | b   -".
        final String finalFolder = folder.replaceAll("/", " | ") + "   -";
        
        Platform.runLater(new Runnable()
        {
            public void run()
            {
                folderText.setText(finalFolder);
            }
        });
    }
    
    /**
     * Sets the text of the account label. It is distinct from the overload below that replaces the
     * label node itself.
     */
    public void setAccountText(final String value)
    {
        Platform.runLater(new Runnable()
        {
            public void run()
            {
                accountText.setText(value);
            }
        });
    }
    
    public void setFileName(String name)
    {         
        Platform.runLater(new Runnable()
        {
            public void run()
            {
                filenameText.setText(name);
            }
        });
    }
    
    /**
     * Formats a byte count with decimal (si) or binary units. Values below the unit, including any
     * negative value, come back as plain "n B".
     */
    public static String humanReadableByteCount(long bytes, boolean si) 
	{
	    int unit = si ? 1000 : 1024;
	    if (bytes < unit) return bytes + " B";
	    // exp is the integer power of the unit, used as the prefix index. si 1,500,000 gives exp
	    // 2, so "M" and "1.5 MB". Binary 2048 gives exp 1, so "Ki" and "2.0 KiB". The decimal
	    // separator follows the default locale.
	    int exp = (int) (Math.log(bytes) / Math.log(unit));
	    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
	    return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	public Text getAccountText() {
		return accountText;
	}

	/**
	 * Setters like this one replace the injected node. Handlers attached in initialize stay on the
	 * old buttons, and later updates go to the new node.
	 */
	public void setAccountText(Text accountText) {
		this.accountText = accountText;
	}

	public Button getCancelSyncButton() {
		return cancelSyncButton;
	}

	public void setCancelSyncButton(Button cancelSyncButton) {
		this.cancelSyncButton = cancelSyncButton;
	}

	public Text getCurrentSpeedText() {
		return currentSpeedText;
	}

	public void setCurrentSpeedText(Text currentSpeedText) {
		this.currentSpeedText = currentSpeedText;
	}

	public HBox getDetailsBox() {
		return detailsBox;
	}

	public void setDetailsBox(HBox detailsBox) {
		this.detailsBox = detailsBox;
	}

	public Label getFilenameText() {
		return filenameText;
	}

	public void setFilenameText(Label filenameText) {
		this.filenameText = filenameText;
	}

	public Label getFolderText() {
		return folderText;
	}

	public void setFolderText(Label folderText) {
		this.folderText = folderText;
	}

	public Button getManageButton() {
		return manageButton;
	}

	public void setManageButton(Button manageButton) {
		this.manageButton = manageButton;
	}

	public Button getPauseSyncButton() {
		return pauseSyncButton;
	}

	public void setPauseSyncButton(Button pauseSyncButton) {
		this.pauseSyncButton = pauseSyncButton;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public ProgressBar getFileProgressBar() {
		return fileProgressBar;
	}

	public void setFileProgressBar(ProgressBar fileProgressBar) {
		this.fileProgressBar = fileProgressBar;
	}

	public Text getStatusText() {
		return statusText;
	}

	public void setStatusText(Text statusText) {
		this.statusText = statusText;
	}

	public ProgressIndicator getSyncIcon() {
		return syncIcon;
	}

	public void setSyncIcon(ProgressIndicator syncIcon) {
		this.syncIcon = syncIcon;
	}

	public Text getSyncInProgress() {
		return syncInProgress;
	}

	public void setSyncInProgress(Text syncInProgress) {
		this.syncInProgress = syncInProgress;
	}

	public Integer getCurrentFile() {
		return currentFile;
	}

	/**
	 * Stores the value without refreshing any display, unlike setCurrentFiles.
	 */
	public void setCurrentFile(Integer currentFile) {
		this.currentFile = currentFile;
	}

	public Integer getTotalFiles() {
		return totalFiles;
	}

	/**
	 * Stores the value without refreshing any display, unlike setTotalSize.
	 */
	public void setTotalFiles(Integer totalFiles) {
		this.totalFiles = totalFiles;
	}

	public void setTotalSubscriptions(Integer totalSubscriptions) {
		this.totalSubscriptions = totalSubscriptions;
	}

	public SyncStatus getCurrentStatus() {
		return currentStatus;
	}

	/**
	 * Bypasses setSyncStatus. A following setSyncStatus with the same value is then treated as no
	 * change, and the widgets are not updated.
	 */
	public void setCurrentStatus(SyncStatus currentStatus) {
		this.currentStatus = currentStatus;
	}

	public Text getPauseTextTip() {
		return pauseTextTip;
	}
	
}
