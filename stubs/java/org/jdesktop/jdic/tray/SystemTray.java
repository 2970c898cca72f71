/*
 * Stand-in for JDIC's (JDesktop Integration Components) SystemTray, which no package
 * registry serves. Written from ETimer's calls only; it hands on to java.awt.SystemTray.
 */
package org.jdesktop.jdic.tray;

import java.awt.AWTException;

/**
 * The desktop's system tray.
 * 
 */
public class SystemTray {

	private static final SystemTray defaultSystemTray = new SystemTray();

	/**
	 * Returns the desktop's system tray.
	 * 
	 * @return The system tray.
	 */
	public static SystemTray getDefaultSystemTray() {
		return defaultSystemTray;
	}

	/**
	 * Shows given icon in the tray. Where the desktop has no tray nothing is added.
	 * 
	 * @param trayIcon
	 */
	public void addTrayIcon(TrayIcon trayIcon) {
		if (trayIcon.awtTrayIcon == null) {
			System.err.println("ETimer: the desktop has no system tray, the tray icon is not shown.");
			return;
		}

		try {
			java.awt.SystemTray.getSystemTray().add(trayIcon.awtTrayIcon);
		} catch (AWTException e) {
			e.printStackTrace();
		}
	}
}
