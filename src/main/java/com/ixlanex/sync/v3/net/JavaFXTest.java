/*
 * Standalone JavaFX window that fills a scrollable three-column grid with ten rows of random
 * sample data: a change type and two slash-separated paths built from filler words. It only lays
 * out labels, and start and stop just log.
 */
package com.ixlanex.sync.v3.net;

import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaFXTest extends Application {

	private static final Logger LOGGER = LoggerFactory.getLogger(JavaFXTest.class);

	/**
	 * Filler vocabulary for path segments; a word may repeat within one path.
	 */
	private static final String[] WORDS = ("lorem ipsum dolor sit amet consectetur adipiscing elit sed do eiusmod tempor incididunt ut labore et dolore magna aliqua ut enim ad minim veniam quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur excepteur sint occaecat cupidatat non proident sunt in culpa qui officia deserunt mollit anim id est laborum").split(" ");
	/**
	 * Change type names, one picked at random for each row's first column.
	 */
	private static final String[] TYPES = "create update move reparent delete".split(" ");

	public static void main(String[] args) {
		LOGGER.debug("main");
		launch(args);
	}

	@Override
	public void start(Stage primaryStage) {
		LOGGER.debug("start");

		GridPane grid = new GridPane();
		grid.setPadding(new Insets(10, 10, 10, 10));
		grid.setHgap(5);
		grid.setVgap(5);

		// Column 0 holds the type and columns 1 and 2 the two random paths.
		for (int row = 0; row < 10; row++) {
			Label typeLabel = new Label(createType());
			Label pathLabel = new Label(createPath());
			Label otherPathLabel = new Label(createPath());
			grid.add(typeLabel, 0, row);
			grid.add(pathLabel, 1, row);
			grid.add(otherPathLabel, 2, row);
		}
		
		// Preferred widths are 100, 240 and 240 pixels; content beyond the scene is reached
		// through the scroll pane, whose bars show only when needed.
		ColumnConstraints col1 = new ColumnConstraints();
		col1.setPrefWidth(100);
		ColumnConstraints col2 = new ColumnConstraints();
		col2.setPrefWidth(240);
		ColumnConstraints col3 = new ColumnConstraints();
		col3.setPrefWidth(240);
		grid.getColumnConstraints().addAll(col1, col2, col3);

		ScrollPane scroll = new ScrollPane();
		scroll.setContent(grid);
		scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
		scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);

		primaryStage.setTitle("JavaFX Test");
		primaryStage.setScene(new Scene(scroll, 600, 400));
		primaryStage.show();
	}

	@Override
	public void stop() throws InterruptedException {
		LOGGER.debug("stop");
	}

	private String createType() {
		// Math.random() is below 1, so the floored index runs from 0 to length-1 and stays inside
		// the array.
		int index = (int) Math.floor(Math.random() * TYPES.length);
		return TYPES[index];
	}

	private String createPath() {
		// Picks 1 to 10 segments; for example, random 0.37 gives floor(3.7)+1 = 4, producing a
		// path like /w/x/y/z with a leading slash and no trailing one.
		int num = (int) Math.floor(Math.random() * 10) + 1;
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < num; i++) {
			int index = (int) Math.floor(Math.random() * WORDS.length);
			String word = WORDS[index];
			out.append('/').append(word);
		}
		return out.toString();
	}

}
