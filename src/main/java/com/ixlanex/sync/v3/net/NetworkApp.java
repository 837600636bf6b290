/*
 * Desktop window that repeatedly shows network diagnostics: a check counter, overall network
 * status, one URL at a time cycling through a list, and a status row per repository account, plus
 * a form to add accounts while running. Each row's labels are filled by a Runnable registered with
 * one shared NetworkRunnable, which runs them on a thread started in start() and writes results
 * through JavaFXUtils.setText. A URL argument, optionally followed by user and password, replaces
 * the built-in lists. stop() asks the runnable to finish and waits up to one second for its
 * thread.
 */
package com.ixlanex.sync.v3.net;

import com.ixlanex.sync.manager.LogManager;
import com.ixlanex.sync.v3.repos.ReposAccount;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Application;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkApp extends Application {

	private static final Logger LOGGER = LoggerFactory.getLogger(NetworkApp.class);

	/**
	 * The URL row checks one entry per round in turn, so with ten entries each is revisited every
	 * tenth round.
	 */
	private static final String[] URL_STRINGS = { "http://www.google.com", "http://www.yahoo.com", "http://www.live.com", "http://www.facebook.com", "http://www.wikipedia.org", "http://twitter.com",
			"http://www.amazon.com", "http://www.linkedin.com", "http://www.baidu.com", "http://wordpress.com" };

	/**
	 * Entries vary the URL form, host, port and credentials; each gets its own status row.
	 */
	private static final ReposAccount[] ACCOUNTS = {
		new ReposAccount("http://localhost:8080/alfresco", "admin", "admin"),
		new ReposAccount("http://localhost:8080/alfresco", "wrong", "wrong"),
		new ReposAccount("http://localhost:12345", "wrong", "wrong"),
		new ReposAccount("http://sync-test.example/alfresco", "wrong", "wrong"),
		new ReposAccount("http://foo.bar.wrong", "admin", "admin"),
		new ReposAccount("wrong", "admin", "admin"),
		new ReposAccount("http://1234", "admin", "admin"),
	};
	
	/**
	 * Hint text shown in the cause column beside a status; ok maps to an empty hint so the column
	 * clears.
	 */
	private static final Map<NetworkStatus,String> POSSIBLE_CAUSE = new HashMap<NetworkStatus,String>() {
		{
			put(NetworkStatus.networkNotAvailable, "Network not connected?");
			put(NetworkStatus.malformedURL, "URL incorrect?");
			put(NetworkStatus.unknownHost, "Host incorrect or VPN required?");
			put(NetworkStatus.couldNotConnect, "Port incorrect or server busy?");
			put(NetworkStatus.ioError, "Network or server error?");
			put(NetworkStatus.badResponseCode, "Incorrect server or server error?");
			put(NetworkStatus.notAuthorized, "Incorrect username/password?");
			put(NetworkStatus.ok, "");
		}
	};

	/**
	 * Every row registers its check here before the thread starts, and the Add button registers
	 * more while it runs.
	 */
	private NetworkRunnable runnable = new NetworkRunnable();
	private String[] urlStrings = URL_STRINGS;
	private ReposAccount[] accounts = ACCOUNTS;
	private Thread thread;

	public static void main(String[] args) {
		LogManager.init();
		LOGGER.debug("main enter");
		launch(args);
		LOGGER.debug("main exit");
	}

	@Override
	public void start(Stage primaryStage) {
		LOGGER.debug("start enter");
		// Arguments URL [USER PASSWORD] replace the built-in URLs and accounts with that one server.
		List<String> args = getParameters().getRaw();
		if (!args.isEmpty()) {
			urlStrings = new String[] { args.get(0) };
			accounts = new ReposAccount[] { new ReposAccount(args.get(0), args.size() > 1 ? args.get(1) : "admin", args.size() > 2 ? args.get(2) : "admin") };
		}
		// The view is built first so all initial checks are registered before the thread's first
		// round.
		createView(primaryStage);
		thread = new Thread(runnable);
		thread.start();
		LOGGER.debug("start exit");
	}

	@Override
	public void stop() throws InterruptedException {
		LOGGER.debug("stop enter");
		if (thread != null) {
			runnable.stop();
		}
		thread.join(1000);
		LOGGER.debug("stop exit");
	}
	
	private void createView(Stage primaryStage) {
		primaryStage.setTitle("Network Test App");
		
		GridPane root = new GridPane();
		root.setPadding(new Insets(40, 0, 0, 50));
		root.setHgap(5);
		root.setVgap(5);
		
		// Shared row counter, held in an AtomicInteger so the anonymous handlers can use it. Rows
		// are: count 0, network 1, URL 2, accounts 3 to 9 (only 3 with a URL argument), then the
		// input row (10, or 4). Accounts added with the button go to the rows below it.
		final AtomicInteger row = new AtomicInteger();
		
		{
			
			final Label status = new Label("count");
			final AtomicLong count = new AtomicLong();
			// Labels sit in column 0, account users in 1, statuses in column 4 and causes in
			// column 5; columns 1 to 3 also hold the add form.
			root.add(new Label("Number of checks"), 0, row.get());
			root.add(status, 4, row.get());
			
			runnable.addCheck(new Runnable() {
				@Override
				public void run() {
					// This check runs once per round, so the label shows how many rounds have
					// started.
					JavaFXUtils.setText(status, String.valueOf(count.incrementAndGet()));
				}
			});

			row.incrementAndGet();
			
		}
		
		{
			
			final Label status = new Label("status");
			final Label cause = new Label("cause");

			root.add(new Label("Network"), 0, row.get());
			root.add(status, 4, row.get());
			root.add(cause, 5, row.get());

			runnable.addCheck(new Runnable() {
				@Override
				public void run() {
					final NetworkStatus s = NetworkUtils.getNetworkStatus();
					JavaFXUtils.setText(status, s.name());
					JavaFXUtils.setText(cause, POSSIBLE_CAUSE.get(s));
				}
			});

			row.incrementAndGet();

		}
		
		{
			
			final Label url = new Label("url");
			final Label status = new Label("status");
			final Label cause = new Label("cause");
			final AtomicInteger index = new AtomicInteger();

			root.add(url, 0, row.get());
			root.add(status, 4, row.get());
			root.add(cause, 5, row.get());
			
			runnable.addCheck(new Runnable() {
				@Override
				public void run() {
					// Reads the current index, then advances it, wrapping to 0 after the last
					// entry: with three URLs the sequence is 0, 1, 2, 0, and with one URL it stays
					// 0.
					int i = index.get();
					if (i < urlStrings.length - 1) {
						index.incrementAndGet();
					} else {
						index.set(0);
					}
					final String urlString = urlStrings[i];
					final NetworkStatus s = NetworkUtils.getURLStatus(urlString);
					JavaFXUtils.setText(url, urlString);
					JavaFXUtils.setText(status, s.name());
					JavaFXUtils.setText(cause, POSSIBLE_CAUSE.get(s));
				}
			});

			row.incrementAndGet();

		}
		
		{

			for (ReposAccount account : accounts) {
				addAccount(account, root, row.get());
				row.incrementAndGet();
			}
			
		}
		
		{

			final TextField url = new TextField("url");
			final TextField user = new TextField("user");
			final TextField pass = new TextField("password");
			final Button add = new Button();
			add.setText("Add");
			add.setOnAction(new EventHandler<ActionEvent>() {
				@Override
            public void handle(ActionEvent event) {
					LOGGER.debug("add " + url.getText());
					// The counter was advanced after the input row was placed, so each added
					// account lands on the next free row below the form.
					addAccount(new ReposAccount(url.getText(), user.getText(), pass.getText()), root, row.get());
					row.incrementAndGet();
            }
			});

			root.add(url, 0, row.get());
			root.add(user, 1, row.get());
			root.add(pass, 2, row.get());
			root.add(add, 3, row.get());
			
			row.incrementAndGet();

		}
		
		primaryStage.setScene(new Scene(root, 800, 400));
		primaryStage.show();
	}

	/**
	 * Shows URL and user in columns 0 and 1 and registers a check that refreshes this row's status
	 * and cause; the password is not displayed.
	 */
	private void addAccount(final ReposAccount account, GridPane root, int row) {
		
		final Label status = new Label("status");
		final Label cause = new Label("cause");

		root.add(new Label(account.getReposUrl()), 0, row);
		root.add(new Label(account.getReposUser()), 1, row);
		root.add(status, 4, row);
		root.add(cause, 5, row);
		
		runnable.addCheck(new Runnable() {
			@Override
			public void run() {
				final NetworkStatus s = NetworkUtils.getReposAccountStatus(account);
				JavaFXUtils.setText(status, s.name());
				JavaFXUtils.setText(cause, POSSIBLE_CAUSE.get(s));
			}
		});

	}

}
