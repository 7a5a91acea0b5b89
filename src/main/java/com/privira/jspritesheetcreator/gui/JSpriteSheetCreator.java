/*
 * Builds sprite sheets from animated GIFs in a Swing window: a GIF is decoded into frames, the
 * frames are laid out in a rows-by-columns grid shown as a preview, and the grid can be saved as
 * one PNG or each frame written to its own PNG. Loading a file swaps the shared decoder, sets the
 * spinners to one row holding every frame and renders the preview. Each spinner change re-renders
 * through renderPreview, which draws with renderImage; saveFile calls renderImage again rather
 * than reusing the preview. The decoder, the spinner values and fileInfo are the state these
 * methods share.
 */
package com.privira.jspritesheetcreator.gui;

import com.madgag.gif.fmsware.GifDecoder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

import net.miginfocom.swing.MigLayout;

public class JSpriteSheetCreator extends JFrame {
	private static final long serialVersionUID = 1969810428483636002L;

	/**
	 * Starts as a decoder with nothing read, and is replaced only by chooseFile after a read that
	 * yields at least one frame.
	 */
	GifDecoder gif;

	JTextField imgTField;

	JLabel statusBar;
	JLabel previewLabel;
	JScrollPane previewScroll; // scroll panel for the label that contains the
								// preview

	JSpinner colSpinner;
	JSpinner rowSpinner;

	/**
	 * Set by chooseFile and used as the prefix of the status bar text on each preview render.
	 */
	String fileInfo; // string containing the file info

	public JSpriteSheetCreator() {
		super();
		setTitle("JSpriteSheetCreator v1.1");
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

		gif = new GifDecoder();
		imgTField = new JTextField();
		imgTField.setEditable(false);
		JButton browseButton = new JButton("Browse...");

		// rows and colums spinners
		rowSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 1000, 1));
		rowSpinner.setPreferredSize(new Dimension(60, 0));
		// The 1 to 1000 model ranges keep the sheet width and height above zero, which
		// BufferedImage needs.
		colSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 1000, 1));
		colSpinner.setPreferredSize(new Dimension(60, 0));

		// preview scroll and label
		previewLabel = new JLabel();
		previewScroll = new JScrollPane(previewLabel);
		previewScroll.setBorder(BorderFactory.createLineBorder(Color.BLACK));

		JButton saveButton = new JButton("Save");
		JButton extractButton = new JButton("Extract");
		JButton exitButton = new JButton("Exit");

		statusBar = new JLabel("Ready...");
		statusBar.setPreferredSize(new Dimension(0, 20));
		statusBar.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

		// layout
		JPanel root = new JPanel(new MigLayout("fill,wrap 2"));
		// The two-column grid puts the path field and browse button on the first row by splitting
		// one spanned cell.
		root.add(imgTField, "growx, split 2, span 2");
		root.add(browseButton, "wrap");

		root.add(new JLabel("Rows"), "split 2");
		root.add(rowSpinner);

		root.add(new JLabel("Cols"), "split 2");
		root.add(colSpinner);

		root.add(previewScroll, "dock center, span 2");

		root.add(saveButton, "growx");
		root.add(extractButton, "split 2");
		root.add(exitButton, "growx, align right");

		root.add(statusBar, "dock south, gaptop 4");

		setContentPane(root);

		setSize(new Dimension(500, 300));
		setLocationRelativeTo(null);

		// button actions
		exitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});

		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chooseFile();
			}
		});

		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveFile();
			}
		});

		extractButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				extractFrames();
			}
		});

		// re-render the preview whenever rows or columns change
		ChangeListener change = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				renderPreview();
			}
		};
		// One shared listener, so a change to either spinner rebuilds the whole preview.
		rowSpinner.addChangeListener(change);
		colSpinner.addChangeListener(change);
	}

	public static void main(String[] args) {
		new JSpriteSheetCreator().setVisible(true);
	}

	/**
	 * Sizes the preview to the full sheet, for example 32x32 frames at 2 rows and 5 columns give
	 * 160x64, and reports that size after the file info.
	 */
	private void renderPreview() {
		if (gif == null)
			throw new NullPointerException("gif");

		// get gif frame sizes
		int gifW = gif.getFrameSize().width;
		int gifH = gif.getFrameSize().height;

		// get row and col values
		int rows = (Integer) (rowSpinner.getValue());
		int cols = (Integer) (colSpinner.getValue());

		previewLabel.setSize(cols * gifW, rows * gifH);
		previewLabel.setIcon(new ImageIcon(renderImage()));
		statusBar.setText(fileInfo + ", SpriteSheet Size: [" + cols * gifW + "," + rows * gifH + "]");
	}

	private BufferedImage renderImage() {
		int gifW = gif.getFrameSize().width;
		int gifH = gif.getFrameSize().height;
		int rows = (Integer) (rowSpinner.getValue()); // the values returned
														// from the jspinner
														// are of type object,
														// need a cast
		int cols = (Integer) (colSpinner.getValue());

		// ARGB keeps grid cells with no frame drawn into them transparent in the saved PNG.
		BufferedImage image = new BufferedImage(cols * gifW, rows * gifH, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();

		// Frames fill the grid left to right and then top to bottom; with 3 columns, index 4 is
		// drawn at row 1, column 1, at pixel (gifW, gifH).
		int index = 0; // current frame

		// fill the image with the frames
		for (int i = 0; i < rows; i++) { // rows
			for (int j = 0; j < cols; j++) { // columns
				graphics.drawImage(gif.getFrame(index), j * gifW, i * gifH, null);
				index++;
				// The break ends the current row once the last frame has been drawn.
				if (index >= gif.getFrameCount())
					break;
			}
		}

		return image;
	}

	/**
	 * Only GIFs and directories are offered, because the all-files filter is turned off.
	 */
	private void chooseFile() {
		JFileChooser fc = new JFileChooser();

		fc.setAcceptAllFileFilterUsed(false);

		fc.addChoosableFileFilter(new ImageFilter());
		int returnVal = fc.showDialog(this, "Load Image");

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();
			GifDecoder loaded = new GifDecoder();
			try {
				// A read failure is only printed here; the frame-count check below decides whether
				// the file is kept.
				loaded.read(new FileInputStream(file));
			} catch (IOException e) {
				e.printStackTrace();
			}

			// a file that gives no frame is refused, and the gif loaded before stays
			if (loaded.getFrameCount() == 0) {
				JOptionPane.showMessageDialog(this, "Could not read " + file.getName() + "!", "Load Image", JOptionPane.ERROR_MESSAGE);
				return;
			}
			gif = loaded;

			fileInfo = "Loaded: '" + cutFileName(file.getName()) + "', " + "FrameSize: [" + gif.getFrameSize().width + ","
					+ gif.getFrameSize().height + "], " + "Frames: " + gif.getFrameCount();

			imgTField.setText(file.getPath());

			// make the spinners match the number of frames of the gif
			rowSpinner.setValue(1);
			colSpinner.setValue(gif.getFrameCount());
			// a spinner that keeps its value fires no change, so render this gif here too
			renderPreview();
		}
	}

	int nameLimit = 24;

	/**
	 * Keeps the status bar short: a 30-character name becomes its first 24 characters followed by
	 * "...gif".
	 */
	private String cutFileName(String fileName) {
		if (fileName.length() <= nameLimit)
			return fileName;

		return fileName.substring(0, nameLimit) + "...gif";
	}

	/**
	 * Renders the sheet again from the current spinners and writes it as PNG, reporting success or
	 * failure in a dialog.
	 */
	private void saveFile() {
		JFileChooser fc = new JFileChooser();
		int returnVal = fc.showSaveDialog(this);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();
			String name = file.getPath();
			String ext = getExtension(file);

			// A missing or other extension gets ".png" added, so "sheet" becomes "sheet.png" and
			// "sheet.jpg" becomes "sheet.jpg.png", while "sheet.PNG" is kept because getExtension
			// lowercases.
			if (ext == null || !(ext.equals("png"))) {
				name += ".png";
			}

			try {
				ImageIO.write(renderImage(), "png", new File(name));
				JOptionPane.showMessageDialog(this, "Done!", "Save", JOptionPane.INFORMATION_MESSAGE);
			} catch (IOException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(this, "Could not write " + name + "!", "Save", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Writes each frame as its index followed by ".png", from 0.png up, into the chosen directory.
	 */
	private void extractFrames() {
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int returnVal = fc.showOpenDialog(this);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();
			int failed = 0; // frames that could not be written

			for (int i = 0; i < gif.getFrameCount(); i++) {
				try {
					ImageIO.write(gif.getFrame(i), "png", new File(file.getPath() + "/" + i + ".png"));
				} catch (IOException e) {
					e.printStackTrace();
					// A failed frame is counted and the loop goes on, so one bad write does not
					// stop the rest.
					failed++;
				}
			}
			if (failed > 0)
				JOptionPane.showMessageDialog(this, "Could not write " + failed + " of " + gif.getFrameCount() + " frames!", "Save",
						JOptionPane.ERROR_MESSAGE);
			else
				JOptionPane.showMessageDialog(this, "Done!", "Save", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Returns the lowercased text after the last dot, or null when there is no dot, the name
	 * starts with its only dot as in ".gif", or the name ends with a dot.
	 */
	private String getExtension(File file) {
		String ext = null;
		String name = file.getName();
		int i = name.lastIndexOf('.');

		if (i > 0 && i < name.length() - 1) {
			ext = name.substring(i + 1).toLowerCase();
		}

		return ext;
	}

	/**
	 * Directories pass so the chooser can navigate into them, and the extension test ignores case
	 * through getExtension.
	 */
	class ImageFilter extends FileFilter {
		final static String GIF = "gif";

		public boolean accept(File f) {
			if (f.isDirectory())
				return true;

			String ext = getExtension(f);
			if (ext == null)
				return false;

			return ext.equals(GIF);
		}

		@Override
		public String getDescription() {
			return "All Supported Files (*.gif)";
		}
	};
}
