package com.ixlanex.sync.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlanex.sync.BackEnd;
import com.ixlanex.sync.Global;

import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Quit ends the JVM (System.exit), so the program runs in a child JVM with a fresh home: this
 * class's main starts it, records back end shutdowns, and picks Quit from the tray menu.
 */
public class QuitTest {

    private static final String SHUTDOWN = "back end shutdown on ";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void quitShutsBackEndDownAndEndsProgram() throws Exception {
        File out = tmp.newFile("child.log");
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("-Djava.library.path=" + System.getProperty("java.library.path"));
        if (System.getProperty("jnotify.impl.override") != null) {
            command.add("-Djnotify.impl.override=" + System.getProperty("jnotify.impl.override"));
        }
        command.add("-Duser.home=" + tmp.newFolder("home"));
        command.add(QuitTest.class.getName());
        Process child = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
        if (!child.waitFor(150, TimeUnit.SECONDS)) {
            child.destroyForcibly();
        }
        String log = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertEquals(log, 0, child.exitValue());
        // a fresh home: the back end starts as well
        assertFalse(log, log.contains("start caught"));
        // the Quit item itself (event dispatch thread) shuts the back end down, not only the exit hook
        assertTrue(log, log.contains(SHUTDOWN + "AWT-EventQueue"));
    }

    public static void main(String[] args) throws Exception {
        BackEnd backEnd = Global.getBackEnd();
        Global.backEnd = (BackEnd) Proxy.newProxyInstance(BackEnd.class.getClassLoader(), new Class<?>[] {BackEnd.class},
                (proxy, method, arguments) -> {
                    if (method.getName().equals("shutdown")) {
                        System.out.println(SHUTDOWN + Thread.currentThread().getName());
                    }
                    try {
                        return method.invoke(backEnd, arguments);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        GuiFixture.startApp();
        MenuItem quit = GuiFixture.trayItem("systemtray.menu.quit");
        SwingUtilities.invokeLater(() -> {
            for (ActionListener listener : quit.getActionListeners()) {
                listener.actionPerformed(new ActionEvent(quit, ActionEvent.ACTION_PERFORMED, quit.getActionCommand()));
            }
        });
        Thread.sleep(60000);
        System.out.println("Quit did not end the program");
        System.exit(3);
    }
}
