/*
 * Stand-in for JDIC's (JDesktop Integration Components) TrayIcon, which no package
 * registry serves. Written from ETimer's calls only; it hands on to java.awt.TrayIcon
 * and shows the Swing popup menu itself.
 */
package org.jdesktop.jdic.tray;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

/**
 * Icon in the desktop's system tray with a popup menu, a tooltip and message balloons.
 * 
 */
public class TrayIcon {

	/**
	 * Tray icon of the JDK, NULL where the desktop has no tray.
	 */
	final java.awt.TrayIcon awtTrayIcon;

	private final ArrayList<ActionListener> actionListeners = new ArrayList<ActionListener>();

	private final ArrayList<ActionListener> balloonActionListeners = new ArrayList<ActionListener>();

	/**
	 * Time of the last mouse release on the icon: the action of that click comes with the same time, one of a balloon does not.
	 */
	private long lastIconRelease = -1;

	/**
	 * @param icon Icon image.
	 * @param caption Initial tooltip.
	 * @param menu Menu opened by the popup trigger (right click).
	 */
	public TrayIcon(ImageIcon icon, String caption, final JPopupMenu menu) {
		if (!java.awt.SystemTray.isSupported()) {
			awtTrayIcon = null;
			return;
		}

		awtTrayIcon = new java.awt.TrayIcon(icon.getImage(), caption);
		awtTrayIcon.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				showMenu(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				lastIconRelease = e.getWhen();
				showMenu(e);
			}

			private void showMenu(MouseEvent e) {
				if (e.isPopupTrigger()) {
					// The menu is its own invoker: with none, a click on an item would not close it.
					menu.setInvoker(menu);
					menu.setLocation(e.getX(), e.getY());
					menu.setVisible(true);
				}
			}
		});
		awtTrayIcon.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fireAction(e.getWhen() == lastIconRelease ? actionListeners : balloonActionListeners, e);
			}
		});
	}

	public void setIconAutoSize(boolean autoSize) {
		if (awtTrayIcon != null) {
			awtTrayIcon.setImageAutoSize(autoSize);
		}
	}

	/**
	 * Shows given icon; called again with the same icon after its image is redrawn.
	 * 
	 * @param icon
	 */
	public void setIcon(ImageIcon icon) {
		if (awtTrayIcon != null) {
			awtTrayIcon.setImage(icon.getImage());
		}
	}

	public void setToolTip(String tooltip) {
		if (awtTrayIcon != null) {
			awtTrayIcon.setToolTip(tooltip);
		}
	}

	/**
	 * Adds listener called when the icon is clicked.
	 * 
	 * @param listener
	 */
	public synchronized void addActionListener(ActionListener listener) {
		actionListeners.add(listener);
	}

	/**
	 * Adds listener called when a message balloon is clicked.
	 * 
	 * @param listener
	 */
	public synchronized void addBalloonActionListener(ActionListener listener) {
		balloonActionListeners.add(listener);
	}

	public synchronized void removeBalloonActionListener(ActionListener listener) {
		balloonActionListeners.remove(listener);
	}

	/**
	 * Shows a message balloon by the icon.
	 * 
	 * @param caption
	 * @param text
	 * @param type Message type; 0, the only one used, is an information.
	 */
	public void displayMessage(String caption, String text, int type) {
		if (awtTrayIcon != null) {
			awtTrayIcon.displayMessage(caption, text, type == 0 ? java.awt.TrayIcon.MessageType.INFO : java.awt.TrayIcon.MessageType.NONE);
		}
	}

	private void fireAction(ArrayList<ActionListener> listeners, ActionEvent e) {
		ArrayList<ActionListener> listenersCopy;
		synchronized (this) {
			listenersCopy = new ArrayList<ActionListener>(listeners);
		}

		for (ActionListener l : listenersCopy) {
			l.actionPerformed(e);
		}
	}
}
