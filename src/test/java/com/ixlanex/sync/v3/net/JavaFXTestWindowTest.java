/*
 * Starts JavaFXTest.main on its own thread, waits for the stage titled "JavaFX Test", and reads on
 * the FX thread the labels of the GridPane inside its ScrollPane, grouped by row index. It
 * requires rows 0 to 9. Each row must have exactly three labels: a change type name followed by
 * two paths of one to ten lowercase segments.
 */
package com.ixlanex.sync.v3.net;

import static com.ixlanex.sync.view.GuiFixture.fx;
import static com.ixlanex.sync.view.GuiFixture.waitForWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import org.junit.Test;

/**
 * JavaFXTest started by its main: its window shows ten rows of a change type and two paths.
 */
public class JavaFXTestWindowTest {

    @Test
    public void mainShowsTenRows() throws Exception {
        // main runs on a separate thread, so the test thread stays free to wait for the window.
        new Thread(() -> JavaFXTest.main(new String[0])).start();
        Stage stage = waitForWindow(Stage.class, "JavaFX Test");
        // fx runs the lambda on the FX thread and returns its result, because the scene graph is
        // read there.
        TreeMap<Integer, List<String>> rows = fx(() -> {
            TreeMap<Integer, List<String>> texts = new TreeMap<>();
            for (Node node : ((GridPane) ((ScrollPane) stage.getScene().getRoot()).getContent()).getChildren()) {
                // Keying by row index in a TreeMap sorts the rows; every child is cast to Label,
                // so the grid must hold only labels.
                texts.computeIfAbsent(GridPane.getRowIndex(node), r -> new ArrayList<>()).add(((Label) node).getText());
            }
            return texts;
        });
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), new ArrayList<>(rows.keySet()));
        for (List<String> row : rows.values()) {
            // For example "/ab/c" matches the path pattern, while "/" or "/A" does not.
            assertTrue(row.toString(), row.size() == 3 && Arrays.asList("create", "update", "move", "reparent", "delete").contains(row.get(0))
                    && row.get(1).matches("(/[a-z]+){1,10}") && row.get(2).matches("(/[a-z]+){1,10}"));
        }
    }
}
