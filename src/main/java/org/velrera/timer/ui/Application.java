/*
 * A single Application owns the system tray icon and its popup menu, the floating MainFrame and a
 * daemon timer that calls tick on the current task model every second. setModel must be called
 * before start, which adds the tray icon, shows the frame and runs the model. Menu actions drive
 * the model or its innermost current leaf task, then call updateUIState so that enabled and
 * checked items match the model state. TaskPanel listeners call back into updateIcon and
 * showPostponeBaloon, which redraw a shared 16x16 image and show tray balloons.
 */
package org.velrera.timer.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.geom.Arc2D;
import java.awt.image.BufferedImage;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

import org.velrera.timer.ETimer;
import org.velrera.timer.model.ComplexTask;
import org.velrera.timer.model.Task;
import org.velrera.timer.model.TaskListener;
import org.jdesktop.jdic.tray.SystemTray;
import org.jdesktop.jdic.tray.TrayIcon;

public class Application {

	/**
	 * Obtained once, when the class loads, from the JDIC tray library.
	 */
	static SystemTray tray = SystemTray.getDefaultSystemTray();

	private TrayIcon trayIconComponent;

	private MainFrame mainFrame;

	private Task model;

	private Timer timer;

	/**
	 * Wraps iconBuffer, so updateIcon changes this icon's pixels in place and then sets the same
	 * icon on the tray again.
	 */
	private final ImageIcon trayIcon;

	private static final ImageIcon runIcon = new ImageIcon(ETimer.class.getResource("/images/run_exec.png"));

	private static final ImageIcon pauseIcon = new ImageIcon(ETimer.class.getResource("/images/pause.png"));

	private static final ImageIcon stopIcon = new ImageIcon(ETimer.class.getResource("/images/stop.gif"));

	private static final ImageIcon clockTrayIcon = new ImageIcon(ETimer.class.getResource("/images/clock_face.png"));

	private static final ImageIcon restartIcon = new ImageIcon(ETimer.class.getResource("/images/restart.png"));

	private static final ImageIcon skipIcon = new ImageIcon(ETimer.class.getResource("/images/skip.png"));

	private static final ImageIcon exitIcon = new ImageIcon(ETimer.class.getResource("/images/exit.png"));

	private JMenuItem runMenuItem;

	private JMenuItem stopMenuItem;

	private JCheckBoxMenuItem pauseMenuItem;

	private JCheckBoxMenuItem pauseCurrentMenuItem;

	private JMenuItem restartMenuItem;

	private JMenuItem skipMenuItem;

	private static Application instance = null;

	/**
	 * Created lazily on the first call; TaskPanel listeners reach the tray through this accessor.
	 */
	public static Application getInstance() {
		if (instance == null) {
			instance = new Application();
		}
		return instance;
	}

	private Application() {
	
		try {
			// If the system look and feel cannot be set, the stack trace is printed and Swing
			// keeps its default look.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		JPopupMenu menu = new JPopupMenu("A Menu");

		runMenuItem = new JMenuItem("Run", runIcon);
		runMenuItem.setMnemonic(KeyEvent.VK_B);
		runMenuItem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent ae) {
				if (model != null) {
					model.run();
				}
				updateUIState();
			}
		});
		menu.add(runMenuItem);

		stopMenuItem = new JMenuItem("Stop", stopIcon);
		stopMenuItem.setMnemonic(KeyEvent.VK_B);
		stopMenuItem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent ae) {
				if (model != null) {
					model.stop();
				}
				updateUIState();
			}
		});
		menu.add(stopMenuItem);

		restartMenuItem = new JMenuItem("Restart", restartIcon);
		restartMenuItem.setMnemonic(KeyEvent.VK_B);
		// Calling stop before run means run is always invoked on a stopped model rather than on a
		// running or paused one.
		restartMenuItem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent ae) {
				if (model != null) {
					model.stop();
					model.run();
				}
				updateUIState();
			}
		});
		menu.add(restartMenuItem);

		menu.addSeparator();
		pauseMenuItem = new JCheckBoxMenuItem("Pause", pauseIcon);
		pauseMenuItem.setMnemonic(KeyEvent.VK_C);
		// Selecting the item pauses the whole model, and clearing it resumes the model. The
		// STATE_STOPPED guard is needed because updateUIState deselects this item when the model
		// stops. That deselect fires this listener, and without the guard it would restart a
		// stopped model.
		pauseMenuItem.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				if (model != null) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						model.pause();
					} else if (model.getState() != Task.STATE_STOPPED) {
						model.run();
					}
				}
				updateUIState();
			}
		});
		menu.add(pauseMenuItem);

		pauseCurrentMenuItem = new JCheckBoxMenuItem("Pause current", pauseIcon);
		pauseCurrentMenuItem.setMnemonic(KeyEvent.VK_C);
		pauseCurrentMenuItem.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				if (model != null) {
					Task task = model;
					// Walks down through ComplexTask nodes to the innermost leaf that is currently
					// active, so only that leaf is paused or resumed.
					while (task != null && task instanceof ComplexTask) {
						task = ((ComplexTask) task).getCurrTask();
					}

					// Returning here also skips updateUIState when no leaf is active.
					if (task == null) {
						return;
					}

					if (e.getStateChange() == ItemEvent.SELECTED) {
						task.pause();
					} else if (task.getState() != Task.STATE_STOPPED) {
						task.run();
					}
				}
				updateUIState();

			}
		});
		menu.add(pauseCurrentMenuItem);

		skipMenuItem = new JMenuItem("Skip Current", skipIcon);
		skipMenuItem.setMnemonic(KeyEvent.VK_B);
		skipMenuItem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent ae) {
				// Finds the active leaf in the same way as Pause current. A permanent task has no
				// end, so it cannot be skipped. After the forced finish, run is called on the root
				// so the model can continue past the skipped leaf.
				Task task = model;
				while (task != null && task instanceof ComplexTask) {
					task = ((ComplexTask) task).getCurrTask();
				}
				if (task == null || task.getDuration() == Task.DURATION_PERMANENT) {
					return;
				}
				task.forceFinish();
				model.run();
				updateUIState();
			}
		});
		menu.add(skipMenuItem);

		JCheckBoxMenuItem freezeOnInactivityItem = new JCheckBoxMenuItem(
				"Freeze on inactivity");
		// Shown disabled and has no listener, so it has no effect.
		freezeOnInactivityItem.setEnabled(false);
		menu.add(freezeOnInactivityItem);

		JCheckBoxMenuItem showOnlyCurrentItem = new JCheckBoxMenuItem(
				"Show only current");
		showOnlyCurrentItem.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (mainFrame != null) {
					mainFrame.setShowOnlyCurrent(e.getStateChange() == ItemEvent.SELECTED);
				}
			}
		});
		// Selecting the item fires its listener, but mainFrame is still null at this point, so the
		// guard skips it. MainFrame already defaults to showing only the current task.
		showOnlyCurrentItem.setSelected(true);
		menu.add(showOnlyCurrentItem);

		menu.addSeparator();

		// The Show/Hide menu item and a click on the tray icon share this listener.
		ActionListener showHideListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				switchFrame();
			}
		};

		JMenuItem showHideMenuItem = new JMenuItem("Show/Hide");
		showHideMenuItem.addActionListener(showHideListener);
		menu.add(showHideMenuItem);

		menu.addSeparator();

		JMenuItem quitMenuItem = new JMenuItem("Quit", exitIcon);
		quitMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});
		menu.add(quitMenuItem);

		trayIcon = new ImageIcon(iconBuffer);

		trayIconComponent = new TrayIcon(trayIcon, "ETimer", menu);
		trayIconComponent.setIconAutoSize(true);

		trayIconComponent.addActionListener(showHideListener);

		mainFrame = new MainFrame();

		// The timer thread is a daemon, so it does not keep the JVM alive. It fires immediately
		// and then every 1000 ms, and ticks run on that thread, not on the Swing event thread. The
		// model is copied to a local so the null check and the tick call see the same task even if
		// setModel runs in between.
		timer = new Timer(true);
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				Task task = model;
				if (task != null) {
					task.tick();
				}
			}
		}, 0, 1000);

	}

	/**
	 * Requires a non-null model, because run is called on it without a check.
	 */
	public void start() {
		tray.addTrayIcon(trayIconComponent);
		mainFrame.setVisible(true);
		model.run();
		updateUIState();
	}

	/**
	 * Refreshes the menu on each state change. Per-second progress is ignored here because
	 * TaskPanel draws it.
	 */
	private TaskListener modelListener = new TaskListener() {

		public void taskStarted() {
			updateUIState();
		}

		public void taskStopped() {
			updateUIState();
		}

		public void taskPaused() {
			updateUIState();
		}

		public void taskFinished() {
			updateUIState();
		}

		public void taskAdvanced(long remainingTime) {
			// no-op
		}
	};

	/**
	 * The listener is removed from the old model before it is attached to the new one, so only the
	 * current model drives the menu. A null model is allowed and clears the frame.
	 */
	public void setModel(Task model) {
		if (this.model != null) {
			this.model.removeTaskListener(modelListener);
		}

		this.model = model;
		if (model != null) {
			model.addTaskListener(modelListener);
		}

		mainFrame.setModel(model);
	}

	public Task getModel() {
		return model;
	}

	private void switchFrame() {
		if (mainFrame != null) {
			mainFrame.setVisible(!mainFrame.isVisible());
		}
	}

	/**
	 * Maps the model state to the menu items. A stopped model can only be run. A running or paused
	 * model can be stopped, restarted or paused, with the Pause check mark showing whether it is
	 * paused. With no model, every item is disabled.
	 */
	private void updateUIState() {
		if (model != null) {
			switch (model.getState()) {
			case Task.STATE_STOPPED:
				runMenuItem.setEnabled(true);
				stopMenuItem.setEnabled(false);
				restartMenuItem.setEnabled(false);
				pauseMenuItem.setEnabled(false);
				pauseMenuItem.setSelected(false);
				pauseCurrentMenuItem.setEnabled(false);
				pauseCurrentMenuItem.setSelected(false);
				break;
			case Task.STATE_RUNNING:
				runMenuItem.setEnabled(false);
				stopMenuItem.setEnabled(true);
				restartMenuItem.setEnabled(true);
				pauseMenuItem.setEnabled(true);
				pauseMenuItem.setSelected(false);
				pauseCurrentMenuItem.setEnabled(true);
				break;
			case Task.STATE_PAUSED:
				runMenuItem.setEnabled(false);
				stopMenuItem.setEnabled(true);
				restartMenuItem.setEnabled(true);
				pauseMenuItem.setEnabled(true);
				pauseMenuItem.setSelected(true);
				pauseCurrentMenuItem.setEnabled(true);
				break;
			}
		} else {
			runMenuItem.setEnabled(false);
			stopMenuItem.setEnabled(false);
			restartMenuItem.setEnabled(false);
			pauseMenuItem.setEnabled(false);
			pauseMenuItem.setSelected(false);
			pauseCurrentMenuItem.setEnabled(false);
			pauseCurrentMenuItem.setSelected(false);
		}
	}

	/**
	 * Shows the message on a new thread in an undecorated, always-on-top dialog that does not take
	 * focus. The dialog stays for 3000 ms and is then disposed, so the caller is never blocked. If
	 * the dialog packs to 150x100 on a 1920x1080 screen, it is placed at (885, 490).
	 */
	static void showMessage(final String message) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
		
				final JDialog dialog = new JDialog();
				dialog.setTitle("Information");
				JLabel label = new JLabel(message);

				label.setAlignmentX(0.5f);
				label.setAlignmentY(0.5f);
				label.setHorizontalAlignment(SwingConstants.CENTER);
				label.setHorizontalTextPosition(SwingConstants.CENTER);
				dialog.getContentPane().setLayout(new GridLayout(1, 1));
				dialog.getContentPane().add(label);
				dialog.setPreferredSize(new Dimension(150, 100));
				dialog.setAlwaysOnTop(true);
				dialog.setFocusable(false);
				dialog.setFocusableWindowState(false);
				dialog.setResizable(false);
				dialog.setUndecorated(true);
				Border border = BorderFactory.createBevelBorder(BevelBorder.RAISED);
				dialog.getRootPane().setBorder(border);
				dialog.pack();
				Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
				dialog.setLocation((screenSize.width - dialog.getWidth()) / 2, (screenSize.height - dialog.getHeight()) / 2);
				dialog.setVisible(true);
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				dialog.setVisible(false);
				dialog.dispose();
			}
		}).start();
	}

	/**
	 * Shared buffer that allows drawing the icon. Do not use it anywhere else.
	 */
	private final BufferedImage iconBuffer = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
	/**
	 * One Graphics2D is kept for the life of the buffer, so the antialiasing hint set while
	 * drawing the running state persists into later draws.
	 */
	private final Graphics2D bufferGr = iconBuffer.createGraphics();

	/**
	 * Draws only leaf tasks; a ComplexTask or null returns without changing the icon or tooltip.
	 * Each call first clears the buffer, then draws a stop glyph, a progress clock or a pause
	 * glyph, depending on the task state.
	 */
	public void updateIcon(Task task, long remainingTime) {
	
		if (task == null || task instanceof ComplexTask) {
			return;
		}

		// clearRect fills with the background colour, so a fully transparent background leaves
		// every pixel transparent.
		bufferGr.setBackground(new Color(255, 255, 255, 0));
		bufferGr.clearRect(0, 0, iconBuffer.getWidth(), iconBuffer.getHeight());

		switch (task.getState()) {
		case Task.STATE_STOPPED:
			bufferGr.drawImage(stopIcon.getImage(), 0, 0, null);
			trayIconComponent.setToolTip(task.getName() + ": STOPPED");
			break;
		case Task.STATE_RUNNING:

			// Clock face
			bufferGr.setColor(Color.WHITE);
			bufferGr.setBackground(Color.WHITE);
			bufferGr.fillOval(1, 1, 15, 15);

			// Colorful clock hand
			bufferGr.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// The fraction of the duration that has elapsed. For a 60000 ms task with 15000 ms
			// remaining, it is 0.75, giving an extent of -270 degrees. The arc starts at 90
			// degrees (twelve o'clock), and a negative extent sweeps clockwise.
			double deltaAngle = (double) (task.getDuration() - remainingTime) / task.getDuration();

			if (task.getColor() != null) {
				bufferGr.setColor(task.getColor());
			} else {
				bufferGr.setColor(Task.DEFAULT_COLOR);
			}

			bufferGr.fillArc(1, 1, 15, 15, 90, (int) (-deltaAngle * 360));

			bufferGr.setColor(Color.BLACK);
			// Draws a black pie outline for the same angle, inset by one pixel inside the filled
			// arc.
			bufferGr.draw(new Arc2D.Double(2, 2, 13, 13, 90, (int) (-deltaAngle * 360), Arc2D.PIE));

			// Clock overlay
			bufferGr.drawImage(clockTrayIcon.getImage(), 0, 0, null);

			trayIconComponent.setToolTip(task.getName() + ": " + TaskPanel.getTimeString(remainingTime));
			break;
		case Task.STATE_PAUSED:
			bufferGr.drawImage(pauseIcon.getImage(), 0, 0, null);
			trayIconComponent.setToolTip(task.getName() + ": PAUSED");
			break;
		}

		// The same ImageIcon is set again so the tray shows the pixels just drawn.
		trayIconComponent.setIcon(trayIcon);
	}

	/**
	 * Listener of the last postpone balloon. Replaced by the next balloon.
	 */
	private ActionListener postponeListener;

	/**
	 * The previous balloon's listener is removed first, so clicking an older balloon does nothing.
	 * A click target is added only when the postpone value is positive. That value is in
	 * milliseconds, so 30000 is shown as 30 seconds. The listener removes itself after one click,
	 * so the task is postponed only once per balloon.
	 */
	public void showPostponeBaloon(final Task task) {
		String message = task.getName() + " is about to end.";
		trayIconComponent.removeBalloonActionListener(postponeListener);
		if (task.getPostpone() > 0) {
			postponeListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					task.postpone(task.getPostpone());
					trayIconComponent.removeBalloonActionListener(this);
				}
			};

			message += "\nClick here to postpone it for " + task.getPostpone() / 1000 + " seconds.";
			trayIconComponent.addBalloonActionListener(postponeListener);
		}
		trayIconComponent.displayMessage("Task finishing.", message, 0);
	}
}
