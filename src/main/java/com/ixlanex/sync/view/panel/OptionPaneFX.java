/*
 * Builds a modal yes/no confirmation window owned by the given stage, with an image and the
 * message above two buttons. Callers can register handlers through setOnYes and setOnNo before the
 * user clicks. Each button runs its handler, if one is set, and then closes the window. The
 * position is computed once in the constructor against the main stage held by ViewController, so
 * that stage must already be set when a pane is created.
 */
package com.ixlanex.sync.view.panel;

import com.ixlanex.sync.view.controller.ViewController;
import com.ixlanex.sync.view.i18n.I18N;
import com.ixlanex.sync.view.util.ResourceLoader;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * FX Equivalent to JOptionPane
 */
public class OptionPaneFX extends Stage {

    /**
     * Null until setOnYes is called; it is read at click time, so a handler set after construction
     * still runs.
     */
    private EventHandler<ActionEvent> onYesHandler;
    private EventHandler<ActionEvent> onNoHandler;

    public OptionPaneFX(Stage owner, String msg, double width, double height) {
        
        // JavaFX allows these init calls only before the stage is first shown, which is why they
        // sit in the constructor.
        this.initOwner(owner);
        this.initStyle(StageStyle.UTILITY);
        this.initModality(Modality.APPLICATION_MODAL);
        
        Button btnYes = new Button(I18N.getString("setup.delete.yes"));
        btnYes.setFocusTraversable(false);
        btnYes.getStyleClass().add("grayButton");
        btnYes.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent ae) {
                // The handler runs before close, so it still sees the window open; with no handler
                // the button only closes the window.
                if (onYesHandler != null){
                    onYesHandler.handle(ae);
                }
                OptionPaneFX.this.close();
            }
        });
        Button btnNo = new Button(I18N.getString("setup.delete.no"));
        btnNo.setFocusTraversable(false);
        btnNo.getStyleClass().add("grayButton");
        btnNo.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent ae) {
                if (onNoHandler != null){
                    onNoHandler.handle(ae);
                }
                OptionPaneFX.this.close();
            }
        });
                
        ImageView iv = new ImageView(ResourceLoader.getImage("/com/ixlanex/sync/view/win/Animated_WindowsTray_64x64_Static.png"));
        
        btnNo.setPrefWidth(60);
        btnYes.setPrefWidth(60);
        HBox hb = new HBox(10, new Node[]{btnYes, btnNo});
        hb.setAlignment(Pos.CENTER);
        HBox messageRow = new HBox(10, new Node[]{iv, new Label(msg)});
        messageRow.setAlignment(Pos.CENTER);
        VBox vb = new VBox(10, new Node[]{messageRow, hb});
        vb.setPadding(new Insets(10));
        vb.setAlignment(Pos.CENTER);
        vb.getStyleClass().add("pane");
        vb.getStylesheets().add("com/ixlanex/sync/view/css/sync.css");
        
        Scene scene = new Scene(vb);
        this.setScene(scene);
        this.sizeToScene();
        this.setResizable(false);
        
        // Centring uses the width and height arguments, not the packed scene size. For example, a
        // main stage at x=100 and 500 wide with a width argument of 300 gives x = 100 +
        // |500-300|/2 = 200; because of Math.abs, a dialog wider than the main stage is still
        // shifted right rather than left.
        ViewController.getInstance().setMiddlePosition(this, width, height);
    }
    
    public void setOnYes(EventHandler<ActionEvent> handler){
        onYesHandler = handler;
    }
    
    public void setOnNo(EventHandler<ActionEvent> handler){
        onNoHandler = handler;
    }
}
