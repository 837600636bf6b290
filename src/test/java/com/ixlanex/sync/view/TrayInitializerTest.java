package com.ixlanex.sync.view;

import static com.ixlanex.sync.v3.Folders.waitFor;
import static com.ixlanex.sync.view.GuiFixture.trayItem;
import static com.ixlanex.sync.view.GuiFixture.trayMenu;
import static org.junit.Assert.assertEquals;

import com.ixlanex.sync.view.i18n.I18N;
import com.ixlanex.sync.view.util.TrayInitializer;

import java.awt.SystemTray;

import org.junit.Test;

/**
 * TrayInitializer's main, in a JVM of its own: only the tray icon, with the program's menu. Needs a
 * tray host (test.sh).
 */
public class TrayInitializerTest {

    @Test
    public void mainAddsTrayIconWithMenu() throws Exception {
        TrayInitializer.main(new String[0]);
        waitFor(() -> SystemTray.isSupported() && SystemTray.getSystemTray().getTrayIcons().length == 1, "tray icon");
        trayItem("systemtray.menu.preferences");
        assertEquals(I18N.getString("systemtray.menu.quit"), trayMenu().getItem(trayMenu().getItemCount() - 1).getLabel());
    }
}
