/*
 * Runs a modal capture flow that moves through a live camera preview, an image editor for rotating
 * and cropping, and, outside image mode, a text review page, and returns the edited image with any
 * reviewed text and citation fields. Camera polling and OCR run on one daemon worker thread.
 * Frames reach the UI through an AtomicReference that a 100 ms Swing timer drains. A generation
 * counter is bumped by each camera start, capture, OCR run, Back action and close, so callbacks
 * that the worker posts with invokeLater can tell when they are stale and do nothing. Both
 * finishing and cancelling call close() before running the dismiss hook.
 */
package org.cymetix.manager.resource.analysis;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.View;

import org.cymetix.manager.resource.collection.ISBN;
import org.cymetix.manager.util.UIReference;
import org.cymetix.manager.util.selector.ImageCropUI;

/** Lets the user capture, correct, and crop an image before optionally reviewing its recognized text. */
public final class CameraSource extends JPanel implements AutoCloseable {
	/** Source import modes. */
	public enum Mode {
		/**
		 * Only the edited image is returned; the image page's button finishes the flow directly
		 * and the Result carries no text.
		 */
		IMAGE,
		/**
		 * Adds a text page where OCR output or typed text is reviewed before it is returned with
		 * the image.
		 */
		TEXT,
		/**
		 * Like TEXT, but OCR starts automatically on entering the text page, and the Result also
		 * carries validated citation fields.
		 */
		CITATION
	}

	/** Completed image and optional OCR output. */
	public record Result(BufferedImage image, Optional<String> text, Optional<CameraCitation> citation) {
		/**
		 * Builds a Result with no citation, for text-only or image-only results.
		 */
		public Result(BufferedImage image, Optional<String> text) {
			this(image, text, Optional.empty());
		}
	}

	/** Synchronously recognizes final text from a selected image. */
	@FunctionalInterface
	public interface OcrEngine {
		/**
		 * Called on the worker thread. It may block or throw, and a null return is treated as an
		 * empty string.
		 */
		String recognize(BufferedImage image) throws Exception;
	}

	/**
	 * Highest camera index probed. The device combo holds "Automatic" at index 0 and then cameras
	 * 0 through 20, so combo index n + 1 is camera n.
	 */
	private static final int MAX_CAMERA_NUMBER = 20;
	private final Mode mode;
	private final OcrEngine ocr;
	private final Supplier<Camera> cameras;
	/**
	 * Receives the permission notice label on the EDT when access is denied. Without a
	 * caller-supplied notice, it is shown in an information dialog.
	 */
	private final Consumer<JLabel> permissionNotice;
	/**
	 * A single thread, so a queued OCR task or a new camera loop only runs once the previous task
	 * has returned. The thread is a daemon, so it does not keep the JVM alive.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "CameraSource");
		t.setDaemon(true);
		return t;
	});
	/**
	 * Card names used with this layout are "camera", "image" and "text".
	 */
	private final CardLayout pages = new CardLayout();
	private final JPanel content = new JPanel(pages);
	private final CameraImagePanel preview = new CameraImagePanel(false);
	private final CameraImagePanel editor = new CameraImagePanel(true);
	private final CameraImagePanel textImage = new CameraImagePanel(false);
	private final JTextArea text = new JTextArea();
	private final CameraCitationPanel citationFields;
	private final JLabel status = new JLabel(" ");
	private final JButton capture = new JButton("Capture");
	private final JButton accept = new JButton();
	private final JButton reviewText = new JButton();
	private final JButton recognize = new JButton("Read text (OCR)", UIReference.ICON_DOCUMENT);
	private final JButton keep = new JButton("Keep selected text", UIReference.ICON_CUT);
	private final JComboBox<String> device = new JComboBox<>();
	private final JPanel deviceControls = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
	private final Timer previewTimer;
	/**
	 * Each startCamera call replaces this flag with a new one. stopCamera clears the old one
	 * first, so the old worker loop, which holds its own reference, sees false and exits.
	 */
	private AtomicBoolean live = new AtomicBoolean();
	/**
	 * Each run also gets a fresh slot. The timer always reads this field, so frames that an old
	 * worker writes to its own slot are never displayed.
	 */
	private AtomicReference<BufferedImage> latest = new AtomicReference<>();
	/**
	 * Unedited copy of the captured frame; Reset image restores it in the editor.
	 */
	private BufferedImage original;
	/**
	 * Editor selection taken when the user moves past the image page. OCR reads a copy of it, and
	 * the Result image is copied from it.
	 */
	private BufferedImage reviewed;
	/**
	 * Stays null unless finish() succeeds, so a cancel or a closed window yields an empty
	 * Optional.
	 */
	private Result result;
	/**
	 * Replaced with the dialog's dispose by showDialog; it does nothing when the panel is used
	 * some other way.
	 */
	private Runnable dismiss = () -> {};
	/**
	 * Incremented on the EDT. Posted callbacks compare it with the value they captured and return
	 * when it has changed.
	 */
	private int generation;
	private boolean closed;
	/**
	 * Set while the worker's detected camera is written back into the combo, so the item listener
	 * does not restart the camera on that change.
	 */
	private boolean selectingDetectedCamera;
	private Future<?> cameraTask;
	private Future<?> recognitionTask;

	/**
	 * Uses OpenCVCamera instances as the camera source.
	 */
	private CameraSource(Mode mode, OcrEngine ocr) {
		this(mode, ocr, OpenCVCamera::new);
	}

	/**
	 * Lets a caller supply the Camera factory while keeping the default permission dialog.
	 */
	CameraSource(Mode mode, OcrEngine ocr, Supplier<Camera> cameras) {
		this(mode, ocr, cameras, null);
	}

	/**
	 * Must run on the EDT because it builds all three pages, the footer and the preview timer. The
	 * timer is not started until startCamera runs.
	 */
	CameraSource(Mode mode, OcrEngine ocr, Supplier<Camera> cameras, Consumer<JLabel> permissionNotice) {
		if (!SwingUtilities.isEventDispatchThread()) {
			throw new IllegalStateException("CameraSource must be created on the EDT.");
		}
		this.mode = Objects.requireNonNull(mode);
		// The citation panel exists only in CITATION mode. Elsewhere the code checks for null to
		// skip citation work.
		this.citationFields = mode == Mode.CITATION ? new CameraCitationPanel(text, this::updateAccept) : null;
		// A null engine disables the OCR button and leaves manual transcription as the only
		// option.
		this.ocr = ocr;
		this.cameras = Objects.requireNonNull(cameras);
		this.permissionNotice = permissionNotice != null ? permissionNotice : label -> JOptionPane.showMessageDialog(
				this, label, "Camera permission", JOptionPane.INFORMATION_MESSAGE);
		setLayout(new BorderLayout(8, 8));
		setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		setPreferredSize(new Dimension(mode == Mode.CITATION ? 1100 : 850, 650));

		capture.setBackground(UIReference.COLOR_CAPTURE);
		capture.setForeground(UIReference.COLOR_CAPTURE_TEXT);
		// Works on a copy so the color filter affects only this button's icon.
		FlatSVGIcon captureIcon = new FlatSVGIcon((FlatSVGIcon) UIReference.ICON_CAMERA);
		captureIcon.setColorFilter(new FlatSVGIcon.ColorFilter(color -> UIReference.COLOR_CAPTURE_TEXT));
		capture.setIcon(captureIcon);
		Insets captureMargin = capture.getMargin();
		capture.setMargin(new Insets(captureMargin.top + 12, captureMargin.left + 12,
				captureMargin.bottom + 12, captureMargin.right + 12));
		capture.setOpaque(true);
		// Stays disabled until the preview timer delivers the first frame.
		capture.setEnabled(false);
		capture.addActionListener(e -> capture());

		JPanel livePage = new JPanel(new BorderLayout(8, 8));
		JPanel cameraHeader = new JPanel(new BorderLayout(8, 0));
		cameraHeader.add(new JLabel(mode == Mode.CITATION ? "<html>Point the camera at the book’s cover or title page.<br>Include the ISBN, often on the copyright page or back cover.</html>"
				: "Hold the document steady and keep the whole page in view."), BorderLayout.CENTER);
		cameraHeader.add(deviceControls, BorderLayout.EAST);
		livePage.add(cameraHeader, BorderLayout.NORTH);
		livePage.add(preview, BorderLayout.CENTER);
		JPanel cameraControls = new JPanel(new FlowLayout());
		device.addItem("Automatic");
		// Inclusive bound: adds 21 entries, "Camera 0" to "Camera 20".
		for (int number = 0; number <= MAX_CAMERA_NUMBER; number++) {
			device.addItem("Camera " + number);
		}
		// A combo change fires both DESELECTED and SELECTED events; only a user-driven SELECTED
		// event restarts the camera.
		device.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED && !selectingDetectedCamera) {
				startCamera();
			}
		});
		deviceControls.add(new JLabel("Camera:"));
		deviceControls.add(device);
		// Hidden until a camera delivers a frame or reports a failure.
		deviceControls.setVisible(false);
		cameraControls.add(capture);
		livePage.add(cameraControls, BorderLayout.SOUTH);
		content.add(livePage, "camera");

		JPanel imagePage = new JPanel(new BorderLayout(8, 8));
		imagePage.add(new JLabel("Rotate if needed, then drag a rectangle around the area to keep."),
				BorderLayout.NORTH);
		imagePage.add(editor, BorderLayout.CENTER);
		JPanel edits = new JPanel(new FlowLayout());
		JButton rotate = new JButton("Rotate 90°", UIReference.ICON_ROTATE);
		// Rotates the editor's current image, so repeated clicks add up until Reset restores the
		// original.
		rotate.addActionListener(e -> editor.setImage(CameraImagePanel.rotateClockwise(editor.getImage())));
		JButton crop = ImageCropUI.createButton("CROP");
		crop.addActionListener(e -> editor.crop());
		JButton reset = new JButton("Reset image");
		reset.addActionListener(e -> editor.setImage(original));
		JButton retake = new JButton("Retake", UIReference.ICON_CAMERA);
		retake.addActionListener(e -> startCamera());
		edits.add(rotate);
		edits.add(crop);
		edits.add(reset);
		edits.add(retake);
		reviewText.setText(mode == Mode.IMAGE ? "Use image" : "Next...");
		reviewText.setIcon(mode == Mode.IMAGE ? UIReference.ICON_DOCUMENT : null);
		// In IMAGE mode this button sits in the edit row and is always usable; in other modes
		// showPage toggles it for the image page.
		reviewText.setVisible(mode == Mode.IMAGE);
		reviewText.setEnabled(mode == Mode.IMAGE);
		// Takes the editor's selection as the reviewed image. Outside IMAGE mode it clears the old
		// text and fields first, so the automatic OCR in CITATION mode finds blank text and does
		// not ask for confirmation.
		reviewText.addActionListener(e -> {
			reviewed = editor.selectedImage();
			if (mode == Mode.IMAGE) {
				finish();
			} else {
				textImage.setImage(reviewed);
				text.setText("");
				if (citationFields != null) {
					citationFields.clear();
				}
				status.setText(ocr == null ? "OCR is not configured. You can type or paste a transcription."
						: "Run OCR, then correct the text and remove anything you do not need.");
				showPage("text");
				if (mode == Mode.CITATION && ocr != null) {
					recognize();
				}
			}
		});
		if (mode == Mode.IMAGE) {
			edits.add(reviewText);
		}
		// Two passes: the first applies the action font, uppercases each label and measures the
		// tallest button, and the second gives every button that height.
		int actionHeight = 0;
		for (java.awt.Component component : edits.getComponents()) {
			JButton button = (JButton) component;
			button.setFont(UIReference.FONT_ACTION);
			button.setText(button.getText().toUpperCase(Locale.ROOT));
			actionHeight = Math.max(actionHeight, button.getPreferredSize().height);
		}
		for (java.awt.Component component : edits.getComponents()) {
			Dimension size = component.getPreferredSize();
			component.setPreferredSize(new Dimension(size.width, actionHeight));
		}
		imagePage.add(edits, BorderLayout.SOUTH);
		content.add(imagePage, "image");

		JPanel textPage = new JPanel(new BorderLayout(8, 8));
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.setFont(UIReference.FONT_PARAGRAPH);
		JPanel review = new JPanel(new BorderLayout(4, 4));
		review.add(new JScrollPane(text), BorderLayout.CENTER);
		JPanel textControls = new JPanel(new FlowLayout());
		JButton back = new JButton("Back to image");
		// Bumping the generation makes any OCR result still in flight be dropped. Cancel
		// interrupts the worker and text becomes editable again.
		back.addActionListener(e -> {
			generation++;
			if (recognitionTask != null) {
				recognitionTask.cancel(true);
			}
			text.setEditable(true);
			recognize.setEnabled(ocr != null);
			showPage("image");
			status.setText(" ");
		});
		recognize.setEnabled(ocr != null);
		recognize.addActionListener(e -> recognize());
		keep.setEnabled(false);
		// Replaces the whole transcription with the current selection. The caret listener below
		// enables this only while text is editable and the selection is not empty.
		keep.addActionListener(e -> text.setText(text.getSelectedText()));
		text.addCaretListener(e -> keep.setEnabled(text.isEditable() && text.getSelectionStart() != text.getSelectionEnd()));
		accept.setText(mode == Mode.CITATION ? "Next..." : "Use text");
		accept.setIcon(mode == Mode.CITATION ? null : UIReference.ICON_DOCUMENT);
		// In CITATION mode this button lives in the footer, and showPage shows it only on the text
		// page.
		accept.setVisible(mode != Mode.CITATION);
		accept.setEnabled(false);
		accept.addActionListener(e -> finish());
		// Every insert, removal or attribute change recomputes whether the text can be accepted.
		text.getDocument().addDocumentListener(new DocumentListener() {
			private void update() {
				updateAccept();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				update();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				update();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				update();
			}
		});
		textControls.add(back);
		textControls.add(recognize);
		if (mode == Mode.CITATION) {
			JPanel imageColumn = new JPanel(new BorderLayout(8, 8));
			imageColumn.add(sectionHeader("Captured Image", null), BorderLayout.NORTH);
			imageColumn.add(textImage, BorderLayout.CENTER);
			JPanel imageActions = new JPanel(new BorderLayout(8, 8));
			imageActions.add(instructions("Adjust the image if needed, then read its text again."),
					BorderLayout.NORTH);
			// In citation mode the Back and OCR buttons stack vertically under the image.
			textControls.setLayout(new GridLayout(0, 1, 6, 6));
			imageActions.add(textControls, BorderLayout.SOUTH);
			imageColumn.add(imageActions, BorderLayout.SOUTH);

			review.add(sectionHeader("Raw OCR Text",
					"Correct the text, then select a passage and assign it using the buttons below."),
					BorderLayout.NORTH);
			review.add(citationFields.selectionControls(), BorderLayout.SOUTH);

			JPanel citationColumn = new JPanel(new BorderLayout(8, 8));
			citationColumn.add(sectionHeader("Citation Fields",
					"Check the detected ISBN / DOI and review the assigned details."), BorderLayout.NORTH);
			JPanel fieldContent = new JPanel(new BorderLayout());
			fieldContent.add(citationFields, BorderLayout.NORTH);
			JScrollPane fieldScroll = new JScrollPane(fieldContent);
			fieldScroll.setBorder(BorderFactory.createEmptyBorder());
			citationColumn.add(fieldScroll, BorderLayout.CENTER);
			citationColumn.add(instructions("Only these reviewed fields are used for online lookup when you click Next."),
					BorderLayout.SOUTH);

			// Image, raw text and citation fields in three equal-width columns.
			JPanel columns = new JPanel(new GridLayout(1, 3, 12, 0));
			columns.add(imageColumn);
			columns.add(review);
			columns.add(citationColumn);
			textPage.add(columns, BorderLayout.CENTER);
		} else {
			textPage.add(new JLabel("Correct the transcription, or select a passage and choose Keep selected text."),
					BorderLayout.NORTH);
			// Captured image on the left, editable text on the right. Extra width is split evenly,
			// starting with the divider at 400 px.
			JSplitPane transcription = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, textImage, review);
			transcription.setResizeWeight(.5);
			transcription.setDividerLocation(400);
			textPage.add(transcription, BorderLayout.CENTER);
			textControls.add(keep);
			textControls.add(accept);
			textPage.add(textControls, BorderLayout.SOUTH);
		}
		content.add(textPage, "text");
		add(content, BorderLayout.CENTER);

		JPanel footer = new JPanel(new BorderLayout(8, 8));
		footer.add(status, BorderLayout.CENTER);
		JButton cancel = new JButton("Cancel");
		// Closes without setting a result, so showDialog returns an empty Optional.
		cancel.addActionListener(e -> {
			close();
			dismiss.run();
		});
		JPanel navigation = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		navigation.add(cancel);
		if (mode != Mode.IMAGE) {
			navigation.add(reviewText);
		}
		if (mode == Mode.CITATION) {
			navigation.add(accept);
		}
		footer.add(navigation, BorderLayout.EAST);
		add(footer, BorderLayout.SOUTH);
		// Gives the footer, text-control and citation selection buttons one common height, taken
		// from the tallest preferred height.
		if (mode == Mode.CITATION) {
			java.util.ArrayList<JButton> controls = new java.util.ArrayList<>(java.util.List.of(back,
					recognize, accept, cancel, reviewText));
			for (java.awt.Component control : citationFields.selectionControls().getComponents()) {
				controls.add((JButton) control);
			}
			int height = controls.stream().mapToInt(button -> button.getPreferredSize().height).max().orElse(0);
			for (JButton button : controls) {
				button.setPreferredSize(new Dimension(button.getPreferredSize().width, height));
			}
		}

		// getAndSet(null) shows each frame at most once. The worker writes about every 60 ms while
		// this fires every 100 ms, so intermediate frames are overwritten and only the newest is
		// painted. The first frame enables Capture.
		previewTimer = new Timer(100, e -> {
			BufferedImage frame = latest.getAndSet(null);
			if (frame != null) {
				preview.setImage(frame);
				capture.setEnabled(true);
				status.setText("Ready to capture.");
			}
		});
	}

	/**
	 * Bold title 2 points larger than the paragraph font, with optional wrapped instructions below
	 * it.
	 */
	private static JPanel sectionHeader(String title, String description) {
		JPanel header = new JPanel(new BorderLayout(0, 6));
		JLabel label = new JLabel(title);
		label.setFont(UIReference.FONT_PARAGRAPH.deriveFont(Font.BOLD, UIReference.FONT_PARAGRAPH.getSize2D() + 2));
		header.add(label, BorderLayout.NORTH);
		if (description != null) {
			header.add(instructions(description), BorderLayout.CENTER);
		}
		return header;
	}

	/**
	 * HTML label whose preferred height follows the parent's inner width. For example, a 300 px
	 * parent with 5 px side insets lays the text out at 290 px and reports the resulting height.
	 * Before the parent has a width, it falls back to the normal size.
	 */
	private static JLabel instructions(String description) {
		JLabel label = new JLabel("<html><body>" + description + "</body></html>") {
			@Override
			public Dimension getPreferredSize() {
				java.awt.Container parent = getParent();
				View html = (View) getClientProperty(javax.swing.plaf.basic.BasicHTML.propertyKey);
				if (parent != null && html != null) {
					Insets border = parent.getInsets();
					int width = parent.getWidth() - border.left - border.right;
					if (width > 0) {
						html.setSize(width, 0);
						return new Dimension(width,
								(int) Math.ceil(html.getPreferredSpan(View.Y_AXIS)));
					}
				}
				return super.getPreferredSize();
			}
		};
		label.setFont(UIReference.FONT_PARAGRAPH);
		label.setVerticalAlignment(JLabel.TOP);
		return label;
	}

	/** Shows the flow and returns the user's selected image and optional text. */
	public static Optional<Result> showDialog(Component parent, Mode mode) {
		return showDialog(parent, mode, mode == Mode.IMAGE ? null
				: image -> OpticalCharacterRecognition.recognizeWithProgress(image, parent).text());
	}

	/** Shows the flow with a caller-supplied OCR implementation. */
	public static Optional<Result> showDialog(Component parent, Mode mode, OcrEngine ocr) {
		CameraSource source = new CameraSource(mode, ocr);
		JDialog dialog = new JDialog(parent == null ? null : SwingUtilities.getWindowAncestor(parent),
				"Import from camera", Dialog.ModalityType.APPLICATION_MODAL);
		// Lets finish and Cancel close the dialog, which returns control to showDialog.
		source.dismiss = dialog::dispose;
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// Escape and the window close button dispose the dialog without a result; this listener
		// then stops the camera.
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				source.close();
			}
		});
		dialog.setContentPane(source);
		dialog.getRootPane().registerKeyboardAction(e -> dialog.dispose(), KeyStroke.getKeyStroke("ESCAPE"),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		dialog.pack();
		dialog.setMinimumSize(new Dimension(mode == Mode.CITATION ? 960 : 760, 500));
		dialog.setLocationRelativeTo(parent);
		// Starts opening the camera before the modal dialog blocks in setVisible.
		source.startCamera();
		try {
			dialog.setVisible(true);
			return source.result();
		} finally {
			source.close();
			dialog.dispose();
		}
	}

	Optional<Result> result() {
		return Optional.ofNullable(result);
	}

	/**
	 * Stops any earlier camera run, then starts a new generation with a fresh running flag and
	 * frame slot. The combo index minus one gives the camera number: "Automatic" gives -1, and
	 * "Camera 3" at index 4 gives 3.
	 */
	void startCamera() {
		if (closed) {
			return;
		}
		stopCamera();
		int operation = ++generation;
		int cameraNumber = device.getSelectedIndex() - 1;
		AtomicBoolean running = new AtomicBoolean(true);
		live = running;
		AtomicReference<BufferedImage> frames = new AtomicReference<>();
		latest = frames;
		preview.setImage(null);
		capture.setEnabled(false);
		showPage("camera");
		status.setText(cameraNumber < 0 ? "Finding a camera…" : "Opening camera " + cameraNumber + "…");
		status.setToolTipText(null);
		previewTimer.start();
		// Keeps retrying for up to 30 seconds. Automatic mode scans cameras 0 to 20 on each pass,
		// while a chosen camera is the only candidate.
		cameraTask = worker.submit(() -> {
			long retryDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
			do {
				Exception failure = null;
				for (int candidate = cameraNumber < 0 ? 0 : cameraNumber,
					last = cameraNumber < 0 ? MAX_CAMERA_NUMBER : cameraNumber; candidate <= last; candidate++) {
					if (!running.get() || Thread.currentThread().isInterrupted()) {
						return;
					}
					boolean receivedFrame = false;
					try (Camera camera = cameras.get()) {
						camera.open(candidate);
						final int detected = candidate;
						// Gives each automatically probed camera 2 seconds to produce a non-black
						// frame.
						long warmupDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);
						for (;;) {
							if (!running.get() || Thread.currentThread().isInterrupted()) {
								return;
							}
							BufferedImage frame = camera.read();
							if (frame == null) {
								// Handled by the generic catch. In automatic mode before any
								// frame, it moves the search on to the next candidate.
								throw new IllegalStateException("The camera returned no image.");
							}
							if (!running.get()) {
								return;
							}
							// Black frames are skipped only in automatic mode and only before the
							// first accepted frame. After that, dark frames are shown like any
							// other.
							if (!receivedFrame && cameraNumber < 0 && !hasVisibleCameraContent(frame)) {
								if (System.nanoTime() >= warmupDeadline) {
									throw new IllegalStateException("Camera " + candidate
											+ " returned only black frames.");
								}
								// During automatic search, skip black frames until the warm-up deadline.
								Thread.sleep(60);
								continue;
							}
							if (!receivedFrame) {
								receivedFrame = true;
								// Reports the detected camera once per run. The check discards it
								// if the run was superseded or closed in the meantime.
								SwingUtilities.invokeLater(() -> {
									if (closed || operation != generation || !running.get()) {
										return;
									}
									selectingDetectedCamera = true;
									try {
										// Converts the camera number back to its combo index.
										device.setSelectedIndex(detected + 1);
									} finally {
										selectingDetectedCamera = false;
									}
									deviceControls.setVisible(true);
								});
							}
							frames.set(frame);
							Thread.sleep(60);
						}
					} catch (InterruptedException ex) {
						Thread.currentThread().interrupt();
						return;
					} catch (CameraPermissions.Denied ex) {
						cameraUnavailable(operation, ex, false);
						return;
					} catch (LinkageError ex) {
						cameraUnavailable(operation, ex, false);
						return;
					} catch (Exception ex) {
						failure = ex;
						if (receivedFrame || cameraNumber >= 0) {
							cameraUnavailable(operation, ex, false);
							return;
						}
					}
				}
				if (!running.get()) {
					return;
				}
				// Every candidate failed on this pass. Before the deadline the status says the
				// search continues and the loop sleeps 1.5 s; after it, the failure is final.
				boolean retrying = System.nanoTime() < retryDeadline;
				cameraUnavailable(operation, failure, retrying);
				if (!retrying) {
					return;
				}
				try {
					Thread.sleep(1500);
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
					return;
				}
			} while (running.get());
		});
	}


	/**
	 * Samples at most a 64 by 64 grid spread evenly over the image. A sample counts as visible
	 * when any of red, green or blue exceeds 8, and alpha is ignored. At least 1% of the samples,
	 * rounded up, must be visible: a 64 by 64 grid gives 4096 samples and needs 41, and a 10 by 10
	 * image needs 1.
	 */
	private static boolean hasVisibleCameraContent(BufferedImage image) {
		int columns = Math.min(64, image.getWidth());
		int rows = Math.min(64, image.getHeight());
		int required = Math.max(1, (columns * rows + 99) / 100);
		int visible = 0;
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < columns; x++) {
				int rgb = image.getRGB(x * image.getWidth() / columns, y * image.getHeight() / rows);
				if (((rgb >> 16) & 0xFF) > 8 || ((rgb >> 8) & 0xFF) > 8 || (rgb & 0xFF) > 8) {
					if (++visible >= required) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Posts a failure to the EDT. It is ignored if the run was closed, superseded or stopped. A
	 * final failure stops the camera, while a retry leaves the loop running.
	 */
	private void cameraUnavailable(int operation, Throwable failure, boolean retrying) {
		SwingUtilities.invokeLater(() -> {
			if (closed || operation != generation || !live.get()) {
				return;
			}
			if (!retrying) {
				stopCamera();
			}
			capture.setEnabled(false);
			deviceControls.setVisible(true);
			if (failure instanceof CameraPermissions.Denied denied) {
				status.setText("The app requires permission to access your camera for this feature.");
				status.setToolTipText(null);
				// The notice receives the platform-specific label for the denied operating system.
				permissionNotice.accept(CameraPermissions.notice(denied.os));
			} else {
				status.setText(retrying
						? "No camera yet. Allow camera access or choose a camera; automatic search is continuing…"
						: "Camera unavailable. Check camera permission or choose a different camera.");
				// The exception text is available as a tooltip on the status line.
				status.setToolTipText(failure == null ? null : failure.toString());
			}
		});
	}

	/**
	 * Copies the frame so the editor does not share the preview's image. The generation bump makes
	 * pending detection and failure callbacks from the stopped run do nothing.
	 */
	void capture() {
		if (preview.getImage() == null) {
			return;
		}
		original = CameraImagePanel.copy(preview.getImage());
		stopCamera();
		generation++;
		editor.setImage(original);
		showPage("image");
		status.setText(" ");
	}

	/**
	 * Clears the flag before cancelling, so the loop exits at its next check even if the interrupt
	 * does not break a blocking read. Clearing the slot keeps a late frame out of the preview.
	 */
	private void stopCamera() {
		live.set(false);
		if (cameraTask != null) {
			cameraTask.cancel(true);
		}
		previewTimer.stop();
		latest.set(null);
	}

	/**
	 * Asks before replacing non-blank text. The text stays read-only and Accept stays off during
	 * the run. The worker's result is applied only if no Back, new run or close has changed the
	 * generation since.
	 */
	private void recognize() {
		if (ocr == null || closed) {
			return;
		}
		if (!text.getText().isBlank()
				&& JOptionPane.showConfirmDialog(this,
						"Replace the current transcription with a new OCR result?",
						"Run OCR again", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
			return;
		}
		int operation = ++generation;
		// The worker receives its own copy rather than the reviewed image object.
		BufferedImage input = CameraImagePanel.copy(reviewed);
		recognize.setEnabled(false);
		accept.setEnabled(false);
		keep.setEnabled(false);
		text.setEditable(false);
		status.setText("Reading text…");
		recognitionTask = worker.submit(() -> {
			try {
				// A null engine result becomes empty text, which leads to the "No text found"
				// status.
				String recognized = Objects.requireNonNullElse(ocr.recognize(input), "");
				SwingUtilities.invokeLater(() -> {
					if (closed || operation != generation) {
						return;
					}
					text.setEditable(true);
					text.setText(recognized);
					if (citationFields != null) {
						// Fills the citation fields with identifiers found in the new OCR text.
						citationFields.detectIdentifiers(recognized);
					}
					text.setCaretPosition(0);
					recognize.setEnabled(true);
					status.setText(recognized.isBlank()
							? "No text found. Adjust the crop or enter text manually."
							: "Review and correct the text before importing.");
				});
			} catch (CancellationException | InterruptedException ex) {
				SwingUtilities.invokeLater(() -> {
					if (closed || operation != generation) {
						return;
					}
					text.setEditable(true);
					recognize.setEnabled(true);
					updateAccept();
					status.setText("OCR cancelled. Your transcription has been kept.");
				});
			} catch (Exception | LinkageError ex) {
				SwingUtilities.invokeLater(() -> {
					if (closed || operation != generation) {
						return;
					}
					text.setEditable(true);
					recognize.setEnabled(true);
					updateAccept();
					status.setText("OCR failed. Retry or enter the transcription manually.");
					status.setToolTipText(ex.toString());
				});
			}
		});
	}

	/**
	 * Outside IMAGE mode, the footer's Next button is shown and enabled only on the image page. In
	 * CITATION mode, Accept appears only on the text page and its enabled state is recomputed.
	 */
	private void showPage(String page) {
		pages.show(content, page);
		if (mode != Mode.IMAGE) {
			reviewText.setVisible("image".equals(page));
			reviewText.setEnabled("image".equals(page));
		}
		if (mode == Mode.CITATION) {
			accept.setVisible("text".equals(page));
			updateAccept();
		}
	}

	/**
	 * Needs editable text, which is false while OCR runs. TEXT mode also needs non-blank text, and
	 * CITATION mode needs the button visible and at least one citation value.
	 */
	private void updateAccept() {
		accept.setEnabled(text.isEditable() && (citationFields == null
				? !text.getText().isBlank()
				: accept.isVisible() && citationFields.hasValues()));
	}

	/**
	 * In CITATION mode a non-blank ISBN must pass the check digit test and a non-blank DOI must
	 * parse. An invalid value shows a warning and keeps the dialog open, while blank fields are
	 * not checked. Text is returned only outside IMAGE mode.
	 */
	private void finish() {
		CameraCitation citation = citationFields == null ? null : citationFields.values();
		if (citation != null && !citation.isbn().isBlank() && !ISBN.isValidIsbn(citation.isbn())) {
			JOptionPane.showMessageDialog(this, "The ISBN check digit does not match. Correct the ISBN or clear it to use DOI / title lookup.", "Check ISBN", JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (citation != null && !citation.doi().isBlank() && CameraCitation.findDoi(citation.doi()).isEmpty()) {
			JOptionPane.showMessageDialog(this, "Correct the DOI (for example, 10.1234/example) or clear it to use ISBN / title lookup.", "Check DOI", JOptionPane.WARNING_MESSAGE);
			return;
		}
		result = new Result(CameraImagePanel.copy(reviewed),
				mode != Mode.IMAGE ? Optional.of(text.getText()) : Optional.empty(),
				Optional.ofNullable(citation));
		close();
		dismiss.run();
	}

	/**
	 * Runs at most once. The generation bump discards pending callbacks, and shutdownNow
	 * interrupts the running worker task. After this, startCamera and recognize return without
	 * doing anything.
	 */
	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		generation++;
		stopCamera();
		worker.shutdownNow();
	}

	/**
	 * The supplier creates a new instance for each candidate, and try-with-resources closes it
	 * when that attempt ends; close declares no checked exception.
	 */
	interface Camera extends AutoCloseable {
		void open(int device) throws Exception;
		BufferedImage read() throws Exception;
		@Override
		void close();
	}
}
