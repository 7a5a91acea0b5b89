/*
 * Tests the sprite-sheet window end to end by opening a real instance before each test, disposing
 * it after, and driving it through its own buttons. press clicks a button on the event thread and
 * finds the file chooser it opens by polling every showing window. It approves a file in that
 * chooser and, for every button but Browse, checks and dismisses the message dialog that follows.
 * gif builds input animations with one solid colour per frame, so a pixel sampled from any sheet
 * cell identifies its frame. preview and assertSamePixels then read and compare the resulting
 * images.
 */
package com.privira.jspritesheetcreator.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.madgag.gif.fmsware.AnimatedGifEncoder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives the real window under a display (Xvfb in CI). */
public class JSpriteSheetCreatorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	JSpriteSheetCreator app;

	@Before
	public void open() {
		app = new JSpriteSheetCreator();
		app.setVisible(true);
	}

	@After
	public void close() {
		app.dispose();
	}

	@Test
	public void loadShowsFramesAndInfo() throws Exception {
		// a fresh window already has 1 row and 1 column, so a one-frame GIF changes no spinner
		File one = gif(new File(tmp.getRoot(), "Anims"), "One.gif", 16, 8, Color.RED);
		press("Browse...", one);
		assertEquals(one.getPath(), app.imgTField.getText());
		assertEquals("Loaded: 'One.gif', FrameSize: [16,8], Frames: 1, SpriteSheet Size: [16,8]", app.statusBar.getText());
		assertEquals(16, app.previewLabel.getIcon().getIconWidth());

		// Three 4x2 frames are laid out as 1 row by 3 columns, giving a sheet of 3*4 by 2, that is
		// 12x2.
		press("Browse...", gif(tmp.getRoot(), "three.gif", 4, 2, Color.RED, Color.GREEN, Color.BLUE));
		assertEquals(1, app.rowSpinner.getValue());
		assertEquals(3, app.colSpinner.getValue());
		assertEquals("Loaded: 'three.gif', FrameSize: [4,2], Frames: 3, SpriteSheet Size: [12,2]", app.statusBar.getText());
		assertEquals(12, app.previewLabel.getIcon().getIconWidth());
		assertEquals(2, app.previewLabel.getIcon().getIconHeight());
	}

	@Test
	public void rowsAndColsArrangeTheSheet() throws Exception {
		press("Browse...", gif(tmp.getRoot(), "five.gif", 4, 4, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN));
		// Three columns and three rows of 4-pixel frames give a 12x12 sheet with room for 9 cells,
		// 4 more than the frames.
		SwingUtilities.invokeAndWait(() -> app.colSpinner.setValue(3));
		SwingUtilities.invokeAndWait(() -> app.rowSpinner.setValue(3));
		assertTrue(app.statusBar.getText().endsWith("Frames: 5, SpriteSheet Size: [12,12]"));

		BufferedImage sheet = preview();
		assertEquals(12, sheet.getHeight());
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++) {
				// Cells are filled row by row. Each is sampled at its centre (j*4+2, i*4+2); for
				// example, row 1, column 2 is frame 5, which lies past the last frame, so 0 is
				// expected there.
				int frame = i * 3 + j;
				int expected = frame < 5 ? app.gif.getFrame(frame).getRGB(0, 0) : 0; // surplus cells stay transparent
				assertEquals("row " + i + ", col " + j, expected, sheet.getRGB(j * 4 + 2, i * 4 + 2));
			}
	}

	@Test
	public void saveWritesTheSheetAsPng() throws Exception {
		press("Browse...", gif(tmp.getRoot(), "two.gif", 4, 4, Color.RED, Color.BLUE));
		File dir = tmp.newFolder("out");

		press("Save", new File(dir, "sheet"));
		assertSamePixels(preview(), ImageIO.read(new File(dir, "sheet.png")));

		// A name ending in .jpg is kept and .png is appended after it.
		press("Save", new File(dir, "sheet.jpg"));
		assertTrue(new File(dir, "sheet.jpg.png").isFile());

		// An existing .png extension in capitals is accepted without another one being added.
		press("Save", new File(dir, "SHEET.PNG"));
		assertTrue(new File(dir, "SHEET.PNG").isFile());
	}

	@Test
	public void extractWritesEachFrame() throws Exception {
		press("Browse...", gif(tmp.getRoot(), "three.gif", 4, 2, Color.RED, Color.GREEN, Color.BLUE));
		File dir = tmp.newFolder("frames");
		press("Extract", dir);
		for (int i = 0; i < 3; i++)
			assertSamePixels(app.gif.getFrame(i), ImageIO.read(new File(dir, i + ".png")));

		// a folder that can't be written to is reported, not answered with "Done!"
		press("Extract", new File(dir, "missing"), "Could not write 3 of 3 frames!");
	}

	@Test
	public void mainShowsTheWindow() throws Exception {
		// Disposes the window opened by @Before so that find can only return the one that main
		// shows.
		app.dispose();
		JSpriteSheetCreator.main(new String[0]);
		app = find(JSpriteSheetCreator.class, null);
		assertEquals("JSpriteSheetCreator v1.1", app.getTitle());
		assertEquals("Ready...", app.statusBar.getText());
	}

	@Test
	public void imageFilterTakesGifsAndFolders() {
		JSpriteSheetCreator.ImageFilter filter = app.new ImageFilter();
		assertTrue(filter.accept(new File("a.gif")));
		assertTrue(filter.accept(new File("A.GIF")));
		assertTrue(filter.accept(tmp.getRoot()));
		assertFalse(filter.accept(new File("a.png")));
		// The base name before ".gif" must be non-empty and the extension must follow a dot, so
		// "a.", ".gif" and "gif" are all refused.
		assertFalse(filter.accept(new File("a.")));
		assertFalse(filter.accept(new File(".gif")));
		assertFalse(filter.accept(new File("gif")));
	}

	@Test
	public void longNameIsCutInTheStatus() throws Exception {
		press("Browse...", gif(tmp.getRoot(), "a_rather_long_walk_cycle_animation.gif", 4, 4, Color.RED));
		// The 24-character prefix is followed by "..." and the extension.
		assertTrue(app.statusBar.getText().startsWith("Loaded: 'a_rather_long_walk_cycle...gif', "));
	}

	/** Presses the window's button, picks file in the chooser it opens and answers "Done!" where it follows. */
	void press(String button, File file) throws Exception {
		press(button, file, "Done!");
	}

	/** The same, where the message that follows must be the one given. */
	void press(String button, File file, String message) throws Exception {
		JButton pressed = find(app, JButton.class, button);
		// invokeLater, not invokeAndWait, because the click opens a modal chooser that keeps the
		// event thread busy until the chooser is closed; waiting on it would block this thread
		// forever.
		SwingUtilities.invokeLater(pressed::doClick);
		JFileChooser chooser = find(JFileChooser.class, null);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		// Browse is followed by no message dialog; the other buttons show one after their chooser
		// closes.
		if (!pressed.getText().equals("Browse...")) {
			JOptionPane done = find(JOptionPane.class, null);
			assertEquals(message, done.getMessage());
			SwingUtilities.invokeAndWait(() -> done.setValue(JOptionPane.OK_OPTION));
		}
		// An empty task queued behind the app's own events, so their updates finish before the
		// caller asserts.
		SwingUtilities.invokeAndWait(() -> {
		});
	}

	/** The first component of the type (a button: with the text) in a showing window, waiting up to 10 s. */
	static <T> T find(Class<T> type, String text) throws Exception {
		// 100 tries with 100 ms between them give the 10 s limit.
		for (int tries = 0; tries < 100; tries++) {
			for (Window window : Window.getWindows()) {
				T found = window.isShowing() ? find(window, type, text) : null;
				if (found != null)
					return found;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " showing");
	}

	static <T> T find(Component component, Class<T> type, String text) {
		// The cast to AbstractButton happens only when text is given, so text must be passed only
		// with button types.
		if (type.isInstance(component) && (text == null || text.equals(((AbstractButton) component).getText())))
			return type.cast(component);
		if (component instanceof Container)
			for (Component child : ((Container) component).getComponents()) {
				T found = find(child, type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Writes a GIF with one solid colour a frame. */
	static File gif(File dir, String name, int width, int height, Color... colors) {
		// Creates nested folders such as "Anims" before the encoder writes into them.
		dir.mkdirs();
		File file = new File(dir, name);
		AnimatedGifEncoder encoder = new AnimatedGifEncoder();
		encoder.start(file.getPath());
		for (Color color : colors) {
			// TYPE_INT_RGB frames are opaque, so each frame has a single colour everywhere.
			BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics = frame.createGraphics();
			graphics.setColor(color);
			graphics.fillRect(0, 0, width, height);
			encoder.addFrame(frame);
		}
		encoder.finish();
		return file;
	}

	BufferedImage preview() {
		// Relies on the preview icon wrapping a BufferedImage.
		return (BufferedImage) ((ImageIcon) app.previewLabel.getIcon()).getImage();
	}

	/**
	 * Sizes are checked first so the pixel loop stays inside both images; each pixel is compared
	 * as its ARGB int.
	 */
	static void assertSamePixels(BufferedImage expected, BufferedImage actual) {
		assertEquals(expected.getWidth(), actual.getWidth());
		assertEquals(expected.getHeight(), actual.getHeight());
		for (int y = 0; y < expected.getHeight(); y++)
			for (int x = 0; x < expected.getWidth(); x++)
				assertEquals(expected.getRGB(x, y), actual.getRGB(x, y));
	}
}
