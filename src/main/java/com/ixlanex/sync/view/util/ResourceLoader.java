/*
 * Holds the classpath paths of the program's images and loads them either as JavaFX images or as
 * AWT images for the system tray. Every path starts with "/", so it is resolved from the classpath
 * root and not from this class's package.
 */
package com.ixlanex.sync.view.util;

import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;

import javafx.scene.image.Image;

public class ResourceLoader {

    public static final String LOADING_ICON = "/com/ixlanex/sync/view/loading_icon.gif";
    public static final String ALFRESCO_LOGO1 = "/com/ixlanex/sync/view/win/Animated_WindowsTray_16x16_Static.png";
    public static final String ALFRESCO_LOGO2 = "/com/ixlanex/sync/view/win/Animated_WindowsTray_32x32_Static.png";
    public static final String ALFRESCO_LOGO3 = "/com/ixlanex/sync/view/win/Animated_WindowsTray_64x64_Static.png";
    public static final String ALFRESCO_LOGO_ABOUT = "/com/ixlanex/sync/view/logo.png";

    /**
     * These tray paths are public and not final, so any code can reassign them at run time.
     */
    public static String MAC_TRAY_ICON_OFF  = "/com/ixlanex/sync/view/trayIconOff.png";
    public static String MAC_TRAY_ICON_ON   = "/com/ixlanex/sync/view/trayIconOn.png";
    /**
     * This path has no file extension, so it is a name prefix rather than a complete resource.
     */
    public static String MAC_TRAY_ICON_SYNC = "/com/ixlanex/sync/view/trayIconLoading";

    public static String WIN_TRAY_ICON_ON   = "/com/ixlanex/sync/view/win/Animated_WindowsTray_64x64_Static.png";
    public static String WIN_TRAY_ICON_OFF  = "/com/ixlanex/sync/view/win/Animated_WindowsTray_64x64_Static_grey.png";
    /**
     * Ends with "_", so it is also a prefix rather than a complete resource name.
     */
    public static String WIN_TRAY_ICON_SYNC = "/com/ixlanex/sync/view/win/Animated_WindowsTray_64x64_";

    public static InputStream getInputStream(final String resource) {
        // Returns null when no resource exists at that path.
        return ResourceLoader.class.getResourceAsStream(resource);
    }

    public static Image getImage(final String resource) {
        return new Image(getInputStream(resource));
    }

    public static java.awt.Image getTrayImage(final String resource) {
        URL imageURL = ResourceLoader.class.getResource(resource);
        // The URL is null when the resource is missing. Toolkit.createImage loads the image
        // lazily, so problems show up only when it is drawn.
        return Toolkit.getDefaultToolkit().createImage(imageURL);
    }
}
