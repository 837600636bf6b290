package com.ixlanex.sync.v3.net;

import static com.ixlanex.sync.v3.Folders.waitFor;
import static com.ixlanex.sync.view.GuiFixture.fx;
import static com.ixlanex.sync.view.GuiFixture.waitForWindow;

import java.nio.file.Paths;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import org.junit.Test;

import stub.server.StubServer;

/**
 * NetworkApp started by its main with the in-process stand-in's URL and a user: that account's row
 * reports ok; an account added through the input row with a wrong password reports notAuthorized.
 * Rows: count 0, network 1, URL 2, the account 3, input 4, added accounts from 5; status in column 4.
 */
public class NetworkAppTest {

    @Test
    public void accountRowsReportOkAndNotAuthorized() throws Exception {
        StubServer server = StubServer.start(0, Paths.get("stubs/server/seed.json"));
        try {
            new Thread(() -> NetworkApp.main(new String[] {server.getBaseUrl(), "alice", "alice-pw"})).start();
            GridPane grid = (GridPane) waitForWindow(Stage.class, "Network Test App").getScene().getRoot();
            waitFor(() -> "ok".equals(fx(() -> ((Label) cell(grid, 4, 3)).getText())), "account ok");
            fx(() -> {
                ((TextField) cell(grid, 0, 4)).setText(server.getBaseUrl());
                ((TextField) cell(grid, 1, 4)).setText("alice");
                ((TextField) cell(grid, 2, 4)).setText("wrong");
                ((Button) cell(grid, 3, 4)).fire();
                return null;
            });
            waitFor(() -> "notAuthorized".equals(fx(() -> ((Label) cell(grid, 4, 5)).getText())), "wrong password reported");
            // a user name that is no legal URI part is reported, not thrown
            fx(() -> {
                ((TextField) cell(grid, 1, 4)).setText("al ice");
                ((Button) cell(grid, 3, 4)).fire();
                return null;
            });
            waitFor(() -> "malformedURL".equals(fx(() -> ((Label) cell(grid, 4, 6)).getText())), "user with a space reported");
        } finally {
            server.stop();
        }
    }

    private static Node cell(GridPane grid, int column, int row) {
        for (Node node : grid.getChildren()) {
            if (GridPane.getColumnIndex(node) == column && GridPane.getRowIndex(node) == row) {
                return node;
            }
        }
        return null;
    }
}
