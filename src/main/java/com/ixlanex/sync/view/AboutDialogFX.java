/*
 * Builds a small utility window that shows the logo and three localized lines about the
 * application, then brings it forward on request. The text comes from I18N and AppProperties. The
 * layout is a centered VBox styled with the sync stylesheet.
 */
package com.ixlanex.sync.view;

import com.ixlanex.sync.manager.AppProperties;
import com.ixlanex.sync.view.i18n.I18N;
import com.ixlanex.sync.view.util.ResourceLoader;

import java.text.MessageFormat;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class AboutDialogFX extends Stage {

    /**
     * The scene is fixed at these pixel sizes, 325 wide by 175 high, and the stage is not
     * resizable.
     */
    private static final int frameSizeX = 325;
    private static final int frameSizeY = 175;

    public AboutDialogFX() {

	super(StageStyle.UTILITY);
	// The title is the localized about prefix, a space, then the configured application name.
	setTitle(I18N.getString("setup.about.msg") +
         " " + AppProperties.getString("applicationName"));

	final VBox vBox = new VBox(4);
	vBox.setAlignment(Pos.CENTER);
	vBox.setPadding(new Insets(10));

	setResizable(false);

	final Image logo = ResourceLoader.getImage("/com/ixlanex/sync/view/logo.png");
	final ImageView logoView = new ImageView(logo);

        vBox.getChildren().add(logoView);

	Text aboutText1 = new Text(I18N.getString("about.first"));
	aboutText1.setFont(Font.font("Helvetica Neue", FontWeight.BOLD, 14));

	String aboutText2Pattern = I18N.getString("about.second");
	// The pattern receives the version as argument {0} and the build number as {1}. For version
	// 2.1 and build 45, a pattern "Version {0} ({1})" yields "Version 2.1 (45)".
	String aboutText2Message = MessageFormat.format(aboutText2Pattern, AppProperties.getString("applicationVersion"), AppProperties.getString("applicationBuildNumber"));
	Text aboutText2 = new Text(aboutText2Message);

	Text aboutText4 = new Text(I18N.getString("about.fourth"));

	vBox.getChildren().add(aboutText1);
	vBox.getChildren().add(aboutText2);
	vBox.getChildren().add(aboutText4);

	//attach the style to the vBox
	vBox.getStyleClass().add("pane");
	vBox.getStylesheets().add("com/ixlanex/sync/view/css/sync.css");

	setScene(new Scene(vBox, frameSizeX, frameSizeY));

    }

    public void showWindow() {

	// Calling toFront after show also raises a dialog that is already open behind other windows.
	show();
	toFront();

    }

}
