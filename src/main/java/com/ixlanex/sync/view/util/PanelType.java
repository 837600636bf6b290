/*
 * Names the panels the main window switches between, as passed to switchPanels.
 */
package com.ixlanex.sync.view.util;

public enum PanelType {
    NEWACCOUNT,
    ACCOUNT,
    SETUP,
    SYNC,
    NETWORK
}
