/*
 * Drives the application singleton through its tray menu items and its model's ticks. Before each
 * test a fresh model is installed and started: a root with two children of 60 s and 30 s. The
 * tests reach private members (menu items, the main frame, the tray icon's balloon listeners)
 * through reflection. They check the order in which tasks run, the stop, pause and restart states,
 * menu enabling, and postponing. They also check how many task panels are visible.
 */
package org.velrera.timer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.util.List;

import javax.swing.AbstractButton;

import org.junit.Before;
import org.junit.Test;
import org.velrera.timer.model.ComplexTask;
import org.velrera.timer.model.Task;

/**
 * The running application's jobs, driven by its tray menu and its timer's ticks.
 * 
 */
public class ApplicationTest {

	/**
	 * Each test shares this single instance, and start() replaces the model the previous test left
	 * behind.
	 */
	private final Application app = Application.getInstance();

	private ComplexTask root = new ComplexTask("Day");

	private Task work = new Task("Work", 60000);

	private Task rest = new Task("Rest", 30000);

	@Before
	public void start() {
		root.addChildTask(work);
		root.addChildTask(rest);
		app.setModel(root);
		app.start();
	}

	/**
	 * Returns the private field of given object.
	 */
	@SuppressWarnings("unchecked")
	static <T> T field(Object object, String name) throws Exception {
		// getDeclaredField looks only at the object's own runtime class, not its superclasses, and
		// throws NoSuchFieldException on an unknown name.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(object);
	}

	/**
	 * Returns the tray menu's item of given text.
	 */
	private AbstractButton menuItem(String text) throws Exception {
		// The other menu items are found as siblings of the Run item in its parent menu.
		Component runMenuItem = field(app, "runMenuItem");
		for (Component item : runMenuItem.getParent().getComponents()) {
			if (item instanceof AbstractButton && ((AbstractButton) item).getText().equals(text)) {
				return (AbstractButton) item;
			}
		}
		throw new AssertionError("No menu item " + text);
	}

	private int visiblePanels() throws Exception {
		int visible = 0;
		for (Component panel : ((MainFrame) field(app, "mainFrame")).getContentPane().getComponents()) {
			visible += panel.isVisible() ? 1 : 0;
		}
		return visible;
	}

	@Test
	public void ticksRunChildrenInTurnAndRound() throws Exception {
		// The pause lets measurable time pass, so the tick lowers Work's remaining time.
		Thread.sleep(50);
		root.tick();
		assertTrue(work.getRemainingTime() < 60000);

		work.forceFinish();
		root.tick();
		assertSame(rest, root.getCurrTask());
		assertEquals(Task.STATE_STOPPED, work.getState());

		// Finishing the last child wraps the cycle back to the first one.
		rest.forceFinish();
		root.tick();
		assertSame(work, root.getCurrTask());
		assertEquals(Task.STATE_RUNNING, work.getState());

		// A permanent task never ends.
		root.forceFinish();
		root.tick();
		assertEquals(Task.STATE_RUNNING, root.getState());
	}

	@Test
	public void rootWithDurationStopsWhenSpent() {
		// Once root has a 60 s duration, forcing it to finish stops root and its children and
		// clears the current task.
		root.setDuration(60000);
		root.forceFinish();
		root.tick();
		assertEquals(Task.STATE_STOPPED, root.getState());
		assertEquals(Task.STATE_STOPPED, work.getState());
		assertNull(root.getCurrTask());
	}

	@Test
	public void runStopRestartFollowState() throws Exception {
		AbstractButton run = menuItem("Run");
		AbstractButton stop = menuItem("Stop");
		AbstractButton restart = menuItem("Restart");
		AbstractButton pause = menuItem("Pause");

		// Stopping leaves only Run enabled, and Run disables itself once the task runs again.
		stop.doClick();
		assertEquals(Task.STATE_STOPPED, root.getState());
		assertNull(root.getCurrTask());
		assertTrue(run.isEnabled());
		assertFalse(stop.isEnabled() || restart.isEnabled() || pause.isEnabled());

		run.doClick();
		assertEquals(Task.STATE_RUNNING, work.getState());
		assertFalse(run.isEnabled());
		assertTrue(stop.isEnabled() && restart.isEnabled() && pause.isEnabled());

		work.forceFinish();
		root.tick();
		// Restart puts Work back at the start with its full 60000 ms, give or take 1000.
		restart.doClick();
		assertSame(work, root.getCurrTask());
		assertEquals(Task.STATE_RUNNING, work.getState());
		assertEquals(60000, work.getRemainingTime(), 1000);
	}

	@Test
	public void pausedTaskHoldsItsTime() throws Exception {
		AbstractButton pause = menuItem("Pause");
		// Pause freezes the whole tree: 500 ms later the remaining time is unchanged, and a second
		// click resumes it.
		pause.doClick();
		assertEquals(Task.STATE_PAUSED, root.getState());
		long left = work.getRemainingTime();
		Thread.sleep(500);
		root.tick();
		assertEquals(left, work.getRemainingTime());

		pause.doClick();
		Thread.sleep(50);
		root.tick();
		assertEquals(Task.STATE_RUNNING, work.getState());
		assertTrue(left - work.getRemainingTime() < 500);

		// Pause current freezes only the running child while root keeps running.
		AbstractButton pauseCurrent = menuItem("Pause current");
		pauseCurrent.doClick();
		assertEquals(Task.STATE_PAUSED, work.getState());
		assertEquals(Task.STATE_RUNNING, root.getState());
		left = work.getRemainingTime();
		Thread.sleep(50);
		root.tick();
		assertEquals(left, work.getRemainingTime());

		pauseCurrent.doClick();
		assertEquals(Task.STATE_RUNNING, work.getState());
	}

	@Test
	public void skipEndsCurrentTask() throws Exception {
		menuItem("Skip Current").doClick();
		root.tick();
		assertSame(rest, root.getCurrTask());
		assertEquals(Task.STATE_RUNNING, rest.getState());
	}

	@Test
	public void postponeIsOfferedNearTheEnd() throws Exception {
		Task call = new Task("Call", 4000);
		call.forceFinish();
		// Postpone adds the time but caps it at the duration: after 1000 the remaining time is
		// 1000, and adding 10000 stops at 4000.
		call.postpone(1000);
		assertEquals(1000, call.getRemainingTime());
		call.postpone(10000);
		assertEquals(4000, call.getRemainingTime());

		call.setPostpone(10000);
		app.setModel(call);
		app.start();
		Thread.sleep(200);
		call.tick();
		// The balloon registers one listener; firing it postpones Call back to its 4000 ms cap and
		// unregisters itself.
		app.showPostponeBaloon(call);
		List<ActionListener> offers = field(field(app, "trayIconComponent"), "balloonActionListeners");
		assertEquals(1, offers.size());
		offers.get(0).actionPerformed(null);
		assertEquals(4000, call.getRemainingTime(), 100);
		assertTrue(offers.isEmpty());
	}

	@Test
	public void showOnlyCurrentAndShowHide() throws Exception {
		AbstractButton onlyCurrent = menuItem("Show only current");
		// Only the current task's panel shows at first, and toggling shows all three, matching the
		// three tasks of the model.
		assertEquals(1, visiblePanels());
		onlyCurrent.doClick();
		assertEquals(3, visiblePanels());
		onlyCurrent.doClick();
		assertEquals(1, visiblePanels());

		MainFrame frame = field(app, "mainFrame");
		menuItem("Show/Hide").doClick();
		assertFalse(frame.isVisible());
		menuItem("Show/Hide").doClick();
		assertTrue(frame.isVisible());
	}
}
