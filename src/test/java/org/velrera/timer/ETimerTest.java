/*
 * Tests the program's entry point: it loads a timer configuration from XML, checks the task tree
 * and values it builds, and starts that tree in the application. The test then ends the first task
 * and checks that the notification, sound and next task follow. Two helpers reach Swing dialogs by
 * polling the open windows. mainError runs main on the event dispatch thread and closes the error
 * dialog from the test thread, and further tests cover the time and color string parsers.
 */
package org.velrera.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.velrera.timer.model.ComplexTask;
import org.velrera.timer.model.Task;
import org.velrera.timer.ui.Application;
import org.velrera.timer.ui.MainFrame;

/**
 * Starting from a configuration file, and the rules of its values.
 * 
 */
public class ETimerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes the XML to a new file in the temporary folder, which the rule deletes after each
	 * test.
	 */
	private File config(String xml) throws IOException {
		File file = folder.newFile();
		FileWriter writer = new FileWriter(file);
		writer.write(xml);
		writer.close();
		return file;
	}

	/**
	 * Returns the first visible dialog whose content starts with a component of given type, waiting a while for it.
	 */
	private static <T extends Component> T dialogContent(Class<T> type) throws InterruptedException {
		// Polls up to 100 times with 50 ms pauses, so a dialog gets about five seconds to appear.
		for (int i = 0; i < 100; i++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isVisible()) {
					Component content = ((JDialog) window).getContentPane().getComponent(0);
					if (type.isInstance(content)) {
						return type.cast(content);
					}
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No dialog with " + type.getSimpleName());
	}

	/**
	 * Runs {@link ETimer#main(String[])} and returns the message of the error dialog that it shows.
	 * Both run on the event dispatch thread, so that the dialog is closed only once it waits for the user.
	 */
	private static String mainError(final String confFile) throws Exception {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ETimer.main(new String[] { confFile });
			}
		});
		final JOptionPane pane = dialogContent(JOptionPane.class);
		// Disposing the dialog on the event dispatch thread lets main's blocked dialog call return
		// before the next case starts.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((Window) pane.getTopLevelAncestor()).dispose();
			}
		});
		return pane.getMessage().toString();
	}

	@Test
	public void startsWithConfig() throws Exception {
		// Two seconds: the sound stand-in holds the last one back.
		File wav = folder.newFile("beep.wav");
		// 16-bit mono samples take 2 bytes per frame, so 4 × 44100 bytes hold the 2 × 44100 frames
		// of two seconds at 44100 Hz.
		byte[] silence = new byte[4 * 44100];
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence), new AudioFormat(44100, 16, 1, true, false), 2 * 44100), AudioFileFormat.Type.WAVE, wav);

		ComplexTask root = (ComplexTask) ETimer.loadModelFromFile(config("<timer.config name='Day' duration='8h'>"
				+ "<task name='Block'><task name='Mail' duration='1.5m' color='#FF8800' notification='Mail done' sound='" + wav + "'/>"
				+ "<task name='Call' duration='10m' postpone='1m' sound='/sounds/slap.wav'/></task>"
				+ "<task name='Rest' duration='5m'/></timer.config>"));
		// '8h' is 8 × 3600000 = 28,800,000 ms.
		assertEquals(8 * 3600000L, root.getDuration());
		ComplexTask block = (ComplexTask) root.getChildTasks().get(0);
		// A task with children and no duration attribute is permanent.
		assertEquals(Task.DURATION_PERMANENT, block.getDuration());
		Task mail = block.getChildTasks().get(0);
		Task call = block.getChildTasks().get(1);
		// '1.5m' is 1.5 × 60000 = 90000 ms.
		assertEquals(90000, mail.getDuration());
		assertEquals(new Color(0xFF8800), mail.getColor());
		// '1m' postpone is 60000 ms.
		assertEquals(60000, call.getPostpone());
		assertNotNull(call.getCompletionSound());
		assertEquals("Rest", root.getChildTasks().get(1).getName());

		Application app = Application.getInstance();
		app.setModel(root);
		app.start();
		assertEquals(Task.STATE_RUNNING, root.getState());
		assertSame(mail, block.getCurrTask());
		MainFrame frame = null;
		for (Window window : Window.getWindows()) {
			if (window instanceof MainFrame && window.isVisible()) {
				frame = (MainFrame) window;
			}
		}
		int visible = 0;
		// Each visible task panel holds a progress bar as its second component, labelled with the
		// task name.
		for (Component panel : frame.getContentPane().getComponents()) {
			if (panel.isVisible()) {
				visible++;
				assertTrue(((JProgressBar) ((Container) panel).getComponent(1)).getString().startsWith("Mail "));
			}
		}
		// Only one panel is visible at start, the one for the running task.
		assertEquals(1, visible);

		// The task ends: its sound plays, its notification shows and the next one starts.
		File played = new File("etimer-sound.raw");
		// File.length() gives 0 for an absent file, so the check also works on the first run.
		long before = played.length();
		mail.forceFinish();
		// The tick after forceFinish moves the block on from Mail to Call.
		root.tick();
		assertSame(call, block.getCurrTask());
		assertEquals("Mail done", dialogContent(JLabel.class).getText());
		// Waits up to 40 × 50 ms = 2 s for the sound output file to grow.
		for (int i = 0; i < 40 && played.length() == before; i++) {
			Thread.sleep(50);
		}
		assertTrue(played.length() > before);
	}

	@Test
	public void mainReportsConfigErrors() throws Exception {
		// Each case gets its own main run, and the dialog text names the first rule the config
		// breaks.
		assertEquals("Config file missing.xml not found.", mainError("missing.xml"));
		// A root element other than timer.config is rejected as a whole.
		assertEquals("Bad configuration file.", mainError(config("<config name='Day'/>").getPath()));
		assertEquals("Not a number given for duration.", mainError(config("<timer.config name='Day' duration='ten'/>").getPath()));
		assertEquals("Negative number given for duration.", mainError(config("<timer.config name='Day' duration='-5m'/>").getPath()));
		assertEquals("'sky' is not a color.", mainError(config("<timer.config name='Day' color='sky'/>").getPath()));
	}

	@Test
	public void parsesTimeStrings() {
		assertEquals((3600 + 30 * 60 + 20) * 1000L, ETimer.parseTimeString("1h 30m 20s"));
		// A bare number is read as seconds: 90 gives 90000 ms.
		assertEquals(90000, ETimer.parseTimeString("90"));
		assertEquals(90000, ETimer.parseTimeString("1.5m"));
		// The word permanent and a lone dash both give the permanent duration instead of a time.
		assertEquals(Task.DURATION_PERMANENT, ETimer.parseTimeString("permanent"));
		assertEquals(Task.DURATION_PERMANENT, ETimer.parseTimeString("-"));
		assertEquals(Task.DURATION_PERMANENT, ETimer.parseTimeString(""));
	}

	@Test
	public void parsesColorStrings() {
		// Color names match the constants of java.awt.Color without regard to case.
		assertEquals(Color.DARK_GRAY, ETimer.parseColorString("dark_Gray"));
		// A leading '#' marks a hex RGB value.
		assertEquals(new Color(0xFF8800), ETimer.parseColorString("#FF8800"));
	}
}
