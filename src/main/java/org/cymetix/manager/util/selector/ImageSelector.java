/*
 * Shows a horizontal, scrollable strip of image thumbnails as toggle buttons and lets the user
 * pick one, with an optional crop rectangle on the selected image. Images come in through
 * setImageFiles or setImages, which fill the ImageChoice list. setImageChoices clears the old
 * selection and clip, rebuildImageButtons makes one button per choice, and selectIndex marks the
 * picked button and fires property changes. The thumbnail width comes from a combo box and is
 * saved in Preferences. The crop clip is kept in source-image pixels, and ImageDisplayGeometry
 * maps it to and from thumbnail pixels for painting and corner dragging. getSelectedImage returns
 * a cached cropped copy, and that cache is cleared whenever the clip, the selection or the
 * clipping flag changes.
 */
package org.cymetix.manager.util.selector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.manager.util.UIReference;

public class ImageSelector extends JPanel {
	public static final String DEFAULT_DESCRIPTION = "Select an image:";
	public static final int SMALL_IMAGE_WIDTH = 100;
	public static final int MEDIUM_IMAGE_WIDTH = 250;
	public static final int LARGE_IMAGE_WIDTH = 500;
	
	private static final int THUMBNAIL_GAP = 8;
	private static final Color SELECTED_BORDER_COLOR = UIReference.COLOR_CROP_SELECTION;
	private static final Color UNSELECTED_BORDER_COLOR = new Color(180, 180, 180);
	private static final String PREF_IMAGE_WIDTH = "ImageWidth";
	/**
	 * Selected thickness 4 plus padding 2 gives 6 px per side, the same as unselected 1 plus 5, so
	 * a thumbnail does not shift inside its fixed-size button when its selection changes.
	 */
	private static final int SELECTED_BORDER_THICKNESS = 4;
	private static final int SELECTED_BORDER_PADDING = 2;
	private static final int UNSELECTED_BORDER_THICKNESS = 1;
	private static final int UNSELECTED_BORDER_PADDING = 5;
	/**
	 * Where the clip touches a source edge, the painted crop outline is pulled 4 px inward on that
	 * side so it stays inside the button instead of sitting on its edge.
	 */
	private static final int CROP_BORDER_IMAGE_INSET = 4;
	/**
	 * A press counts as hitting a corner only when it is within 5 px of it on both axes; corners
	 * are tested top-left first, so on a very small crop the earliest match wins.
	 */
	private static final int CROP_CORNER_HIT_TOLERANCE = 5;
	
	private final JPanel headerPanel = new JPanel(new BorderLayout(THUMBNAIL_GAP, 0));
	private final JLabel descriptionLabel = new JLabel(DEFAULT_DESCRIPTION);
	private final JPanel sizeControlPanel = new JPanel();
	private final JLabel sizeLabel = new JLabel("Size:");
	private final JButton cropButton = ImageCropUI.createButton();
	private final Component cropButtonGap = Box.createHorizontalStrut(4);
	private final JComboBox<ImageSizeOption> imageSizeComboBox = new JComboBox<>(ImageSizeOption.values());
	private final HorizontalScrollablePanel imageListPanel = new HorizontalScrollablePanel();
	private final JScrollPane imageScrollPane = new JScrollPane(imageListPanel);
	private final Preferences prefs = IOUtilities.getPreferences(ImageSelector.class);
	/**
	 * imageChoices and imageButtons are parallel: index i in each refers to the same image, and
	 * rebuildImageButtons rebuilds the buttons from the choices.
	 */
	private final List<ImageChoice> imageChoices = new ArrayList<>();
	private final List<JToggleButton> imageButtons = new ArrayList<>();
	
	/**
	 * Replaced on every rebuild so discarded buttons do not stay grouped with the new ones.
	 */
	private ButtonGroup buttonGroup = new ButtonGroup();
	/**
	 * -1 means nothing is selected; selectIndex only ever stores an index that lies within
	 * imageChoices.
	 */
	private int selectedIndex = -1;
	/**
	 * Field initializers run in declaration order, so prefs already exists here; a stored width
	 * that matches no size option, such as 300, loads as the medium 250.
	 */
	private int imageWidth = loadPreferredImageWidth();
	/**
	 * Kept in source-image pixels and intersected with the image bounds, or null for no crop; it
	 * is stored even while clipping is disabled.
	 */
	private Rectangle selectedImageClip;
	/**
	 * Lazily built cropped copy, valid only for the current clip and selection.
	 */
	private Image clippedSelectedImage;
	/**
	 * Non-null only from a press on a crop corner until the matching release.
	 */
	private CropDrag cropDrag;
	private boolean clippingWindowEnabled;
	/**
	 * Guards against re-entry: while the combo box or the buttons are updated in code, their
	 * listeners ignore the resulting events.
	 */
	private boolean adjustingSizeControl;
	private boolean adjustingSelection;
	
	public ImageSelector() {
		// The cast picks the private description constructor, because a bare null would be
		// ambiguous between the List and Iterable overloads.
		this((String)null);
	}
	
	public ImageSelector(List<File> imageFiles) {
		this(imageFiles, DEFAULT_DESCRIPTION);
	}
	
	public ImageSelector(List<File> imageFiles, String descriptionLabelText) {
		this(descriptionLabelText);
		setImageFiles(imageFiles);
	}
	
	public ImageSelector(Iterable<? extends Image> images) {
		this(images, DEFAULT_DESCRIPTION);
	}
	
	public ImageSelector(Iterable<? extends Image> images, String descriptionLabelText) {
		this(descriptionLabelText);
		setImages(images);
	}
	
	private ImageSelector(String descriptionLabelText) {
		// Components must exist before any images are set, which is why every public constructor
		// chains through here.
		initComponents();
		setDescriptionLabelText(descriptionLabelText);
	}
	
	private void initComponents() {
		setOpaque(false);
		setLayout(new BorderLayout(0, THUMBNAIL_GAP));
		
		headerPanel.setOpaque(false);
		descriptionLabel.setHorizontalAlignment(SwingConstants.LEFT);
		headerPanel.add(descriptionLabel, BorderLayout.CENTER);
		
		sizeControlPanel.setOpaque(false);
		sizeControlPanel.setLayout(new BoxLayout(sizeControlPanel, BoxLayout.X_AXIS));
		// Clipping starts disabled, so the crop button and its spacer stay hidden until
		// setClippingWindowEnabled(true).
		cropButton.setVisible(clippingWindowEnabled);
		cropButtonGap.setVisible(clippingWindowEnabled);
		// Creates a clip covering the whole selected image, which switches the selected thumbnail
		// to the crop border with draggable corners.
		cropButton.addActionListener(e -> createFullSelectedImageClip());
		sizeControlPanel.add(cropButton);
		sizeControlPanel.add(cropButtonGap);
		sizeControlPanel.add(sizeLabel);
		sizeControlPanel.add(Box.createHorizontalStrut(6));
		// Set before the listener is added, so the initial value does not call setImageWidth and
		// rewrite the preference.
		imageSizeComboBox.setSelectedItem(ImageSizeOption.fromWidth(imageWidth));
		imageSizeComboBox.addActionListener(e -> {
			if (adjustingSizeControl) {
				return;
			}
			ImageSizeOption imageSizeOption = (ImageSizeOption)imageSizeComboBox.getSelectedItem();
			if (imageSizeOption != null) {
				setImageWidth(imageSizeOption.width);
			}
		});
		sizeControlPanel.add(imageSizeComboBox);
		headerPanel.add(sizeControlPanel, BorderLayout.EAST);
		
		add(headerPanel, BorderLayout.NORTH);
		
		imageListPanel.setOpaque(false);
		imageListPanel.setLayout(new BoxLayout(imageListPanel, BoxLayout.X_AXIS));
		
		imageScrollPane.setBorder(BorderFactory.createEmptyBorder());
		imageScrollPane.setOpaque(false);
		imageScrollPane.getViewport().setOpaque(false);
		imageScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// The height is fixed by updateScrollPanePreferredSize, so only horizontal scrolling is
		// needed.
		imageScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		imageScrollPane.getHorizontalScrollBar().setUnitIncrement(24);
		updateScrollPanePreferredSize();
		
		add(imageScrollPane, BorderLayout.CENTER);
	}
	
	public final void setDescriptionLabelText(String descriptionLabelText) {
		// A null or blank argument falls back to DEFAULT_DESCRIPTION; the event carries the old
		// and new label text.
		String oldText = descriptionLabel.getText();
		String revisedText = descriptionLabelText;
		if (revisedText == null || revisedText.isBlank()) {
			revisedText = DEFAULT_DESCRIPTION;
		}
		descriptionLabel.setText(revisedText);
		firePropertyChange("descriptionLabelText", oldText, revisedText);
	}
	
	public String getDescriptionLabelText() {
		return descriptionLabel.getText();
	}
	
	public void setCropButtonText(String text) {
		// Resetting the margin and clearing the size hints lets layout size the button from its
		// new text.
		cropButton.setText(text);
		cropButton.setMargin(UIManager.getInsets("Button.margin"));
		cropButton.setPreferredSize(null);
		cropButton.setMinimumSize(null);
		cropButton.setMaximumSize(null);
		cropButton.revalidate();
	}
	
	public final void setImageWidth(int imageWidth) {
		int oldWidth = this.imageWidth;
		// Widths below 1 become 1. Any other value is kept and saved, but the combo box shows
		// Medium for widths that match no option.
		int revisedWidth = Math.max(1, imageWidth);
		if (oldWidth == revisedWidth) {
			return;
		}
		this.imageWidth = revisedWidth;
		prefs.putInt(PREF_IMAGE_WIDTH, revisedWidth);
		adjustingSizeControl = true;
		imageSizeComboBox.setSelectedItem(ImageSizeOption.fromWidth(revisedWidth));
		adjustingSizeControl = false;
		// Every thumbnail is regenerated at the new width; selectedIndex is untouched, so the
		// rebuild re-marks the same button.
		rebuildImageButtons();
		firePropertyChange("imageWidth", oldWidth, revisedWidth);
	}
	
	public int getImageWidth() {
		return imageWidth;
	}
	
	public final void setImageFiles(List<File> imageFiles) {
		// All files are read before any state changes, so an unreadable file or a null entry
		// throws and leaves the current images in place; a null list clears the selector.
		List<ImageChoice> revisedChoices = new ArrayList<>();
		if (imageFiles != null) {
			for (File imageFile : imageFiles) {
				Objects.requireNonNull(imageFile, "imageFiles contains a null file");
				revisedChoices.add(new ImageChoice(loadImage(imageFile), imageFile));
			}
		}
		setImageChoices(revisedChoices);
	}
	
	public final void setImages(Iterable<? extends Image> images) {
		List<ImageChoice> revisedChoices = new ArrayList<>();
		if (images != null) {
			for (Image image : images) {
				Objects.requireNonNull(image, "images contains a null image");
				// Choices built here have no file, so the tooltip reads "Image n" and
				// getSelectedFile returns null.
				revisedChoices.add(new ImageChoice(image, null));
			}
		}
		setImageChoices(revisedChoices);
	}
	
	public Image getSelectedImage() {
		Image sourceImage = getSelectedSourceImage();
		// The crop applies only when clipping is enabled, a clip exists and an image is selected;
		// a clip equal to the full image returns the source itself.
		if (clippingWindowEnabled && selectedImageClip != null && sourceImage != null) {
			Rectangle clippingWindow = normalizeImageClip(sourceImage, selectedImageClip);
			if (clippingWindow == null || coversWholeImage(sourceImage, clippingWindow)) {
				return sourceImage;
			}
			// Built on first request and reused until some change clears the cache.
			if (clippedSelectedImage == null) {
				clippedSelectedImage = createClippedImage(sourceImage, clippingWindow);
			}
			return clippedSelectedImage;
		}
		return sourceImage;
	}
	
	public Image getSelectedSourceImage() {
		if (selectedIndex >= 0 && selectedIndex < imageChoices.size()) {
			return imageChoices.get(selectedIndex).image;
		}
		return null;
	}
	
	public boolean isClippingWindowEnabled() {
		return clippingWindowEnabled;
	}
	
	public void setClippingWindowEnabled(boolean clippingWindowEnabled) {
		boolean oldClippingWindowEnabled = this.clippingWindowEnabled;
		if (oldClippingWindowEnabled == clippingWindowEnabled) {
			return;
		}
		// Captured before the flag changes, because getSelectedImage depends on it; the stored
		// clip is kept, so turning clipping back on restores the same crop.
		Image oldImage = getSelectedImage();
		this.clippingWindowEnabled = clippingWindowEnabled;
		clippedSelectedImage = null;
		updateCropButtonVisibility();
		updateSelectedButtonBorder();
		firePropertyChange("clippingWindowEnabled", oldClippingWindowEnabled, clippingWindowEnabled);
		firePropertyChange("selectedImage", oldImage, getSelectedImage());
	}
	
	public Rectangle getSelectedImageClip() {
		// Callers get a copy, so changing the returned rectangle does not move the stored clip.
		return selectedImageClip == null ? null : new Rectangle(selectedImageClip);
	}
	
	public void setSelectedImageClip(Rectangle selectedImageClip) {
		Rectangle oldClip = getSelectedImageClip();
		Image oldImage = getSelectedImage();
		// Clipped to the selected image's bounds; with no selection or no overlap it becomes null.
		// For example, (-10,-10,50,50) on a 100x80 image becomes (0,0,40,40).
		Rectangle revisedClip = normalizeSelectedImageClip(selectedImageClip);
		if (Objects.equals(oldClip, revisedClip)) {
			return;
		}
		this.selectedImageClip = revisedClip;
		clippedSelectedImage = null;
		updateSelectedButtonBorder();
		firePropertyChange("selectedImageClip", oldClip, getSelectedImageClip());
		firePropertyChange("selectedImage", oldImage, getSelectedImage());
	}
	
	public void clearSelectedImageClip() {
		setSelectedImageClip(null);
	}
	
	public File getSelectedFile() {
		if (selectedIndex >= 0 && selectedIndex < imageChoices.size()) {
			return imageChoices.get(selectedIndex).file;
		}
		return null;
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	public void setSelectedIndex(int selectedIndex) {
		// Out-of-range indexes are ignored without an event.
		if (selectedIndex < 0 || selectedIndex >= imageChoices.size()) {
			return;
		}
		selectIndex(selectedIndex);
	}
	
	private void setImageChoices(List<ImageChoice> revisedChoices) {
		Image oldImage = getSelectedImage();
		File oldFile = getSelectedFile();
		Rectangle oldClip = getSelectedImageClip();
		int oldIndex = selectedIndex;
		imageChoices.clear();
		imageChoices.addAll(revisedChoices);
		// Selection and clip are cleared before selectIndex(0), so that call reports its changes
		// against -1 and null; only the clip event below carries the clip from before the reset.
		selectedIndex = -1;
		selectedImageClip = null;
		clippedSelectedImage = null;
		rebuildImageButtons();
		if (!imageChoices.isEmpty()) {
			selectIndex(0);
			firePropertyChange("selectedImageClip", oldClip, getSelectedImageClip());
			return;
		}
		// An empty list leaves no selection, so each selection property is reported as going to
		// null or -1.
		firePropertyChange("selectedIndex", oldIndex, selectedIndex);
		firePropertyChange("selectedImage", oldImage, null);
		firePropertyChange("selectedFile", oldFile, null);
		firePropertyChange("selectedImageClip", oldClip, null);
	}
	
	/**
	 * Called from setImageWidth and setImageChoices; during setImageChoices selectedIndex is
	 * already -1, so the re-marking block at the end is skipped.
	 */
	private void rebuildImageButtons() {
		imageButtons.clear();
		imageListPanel.removeAll();
		buttonGroup = new ButtonGroup();
		if (!imageChoices.isEmpty()) {
			for (int i = 0; i < imageChoices.size(); i++) {
				// Struts go only between buttons, so n images give n-1 gaps.
				if (i > 0) {
					imageListPanel.add(Box.createHorizontalStrut(THUMBNAIL_GAP));
				}
				JToggleButton imageButton = createImageButton(imageChoices.get(i), i);
				imageButtons.add(imageButton);
				buttonGroup.add(imageButton);
				imageListPanel.add(imageButton);
			}
		}
		updateScrollPanePreferredSize();
		imageListPanel.revalidate();
		imageListPanel.repaint();
		// New buttons start unselected with plain borders, so the current selection has to be
		// applied to them again.
		if (selectedIndex >= 0 && selectedIndex < imageButtons.size()) {
			adjustingSelection = true;
			for (int i = 0; i < imageButtons.size(); i++) {
				boolean isSelected = i == selectedIndex;
				JToggleButton imageButton = imageButtons.get(i);
				imageButton.setSelected(isSelected);
				updateButtonBorder(imageButton, imageChoices.get(i), isSelected);
			}
			adjustingSelection = false;
		}
	}
	
	private JToggleButton createImageButton(ImageChoice imageChoice, int index) {
		ImageIcon thumbnailIcon = createThumbnailIcon(imageChoice.image);
		JToggleButton imageButton = new JToggleButton(thumbnailIcon);
		imageButton.setOpaque(true);
		imageButton.setBackground(Color.WHITE);
		imageButton.setFocusPainted(false);
		imageButton.setContentAreaFilled(true);
		imageButton.setMargin(new Insets(0, 0, 0, 0));
		imageButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		imageButton.setAlignmentY(Component.CENTER_ALIGNMENT);
		imageButton.setHorizontalAlignment(SwingConstants.CENTER);
		imageButton.setVerticalAlignment(SwingConstants.CENTER);
		// Button size is the icon plus 6 px of border per side, e.g. a 250x150 icon gives 262x162;
		// min and max match it so BoxLayout never stretches the button.
		imageButton.setPreferredSize(new Dimension(
			thumbnailIcon.getIconWidth() + UNSELECTED_BORDER_THICKNESS * 2 + UNSELECTED_BORDER_PADDING * 2,
			thumbnailIcon.getIconHeight() + UNSELECTED_BORDER_THICKNESS * 2 + UNSELECTED_BORDER_PADDING * 2));
		imageButton.setMinimumSize(imageButton.getPreferredSize());
		imageButton.setMaximumSize(imageButton.getPreferredSize());
		imageButton.setToolTipText(imageChoice.file != null ? imageChoice.file.getName() : "Image " + (index + 1));
		updateButtonBorder(imageButton, imageChoice, false);
		// The index is captured in the listener, which is why the buttons are rebuilt whenever the
		// choice list changes.
		imageButton.addActionListener(e -> {
			if (!adjustingSelection) {
				selectIndex(index);
			}
		});
		MouseAdapter cropMouseHandler = createCropMouseHandler(imageButton, imageChoice, index);
		imageButton.addMouseListener(cropMouseHandler);
		imageButton.addMouseMotionListener(cropMouseHandler);
		return imageButton;
	}
	
	private void selectIndex(int newSelectedIndex) {
		if (newSelectedIndex < 0 || newSelectedIndex >= imageChoices.size()) {
			return;
		}
		if (newSelectedIndex == selectedIndex) {
			return;
		}
		Image oldImage = getSelectedImage();
		File oldFile = getSelectedFile();
		Rectangle oldClip = getSelectedImageClip();
		int oldIndex = selectedIndex;
		// State is updated and the buttons are re-marked before any event fires, so listeners see
		// a consistent selector; every selection change drops the clip.
		selectedIndex = newSelectedIndex;
		selectedImageClip = null;
		clippedSelectedImage = null;
		adjustingSelection = true;
		for (int i = 0; i < imageButtons.size(); i++) {
			boolean isSelected = i == selectedIndex;
			JToggleButton imageButton = imageButtons.get(i);
			imageButton.setSelected(isSelected);
			updateButtonBorder(imageButton, imageChoices.get(i), isSelected);
		}
		adjustingSelection = false;
		imageListPanel.scrollRectToVisible(imageButtons.get(selectedIndex).getBounds());
		firePropertyChange("selectedIndex", oldIndex, selectedIndex);
		firePropertyChange("selectedImage", oldImage, getSelectedImage());
		firePropertyChange("selectedFile", oldFile, getSelectedFile());
		firePropertyChange("selectedImageClip", oldClip, getSelectedImageClip());
	}
	
	private void updateButtonBorder(JToggleButton imageButton, ImageChoice imageChoice, boolean isSelected) {
		// Three styles: the crop outline when the selected image has an active clip, a thick
		// colored frame for the selection, and a thin gray frame otherwise.
		if (isSelected && clippingWindowEnabled && selectedImageClip != null) {
			imageButton.setBorder(new CropSelectionBorder(imageChoice.image));
			imageButton.repaint();
			return;
		}
		if (isSelected) {
			imageButton.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(SELECTED_BORDER_COLOR, SELECTED_BORDER_THICKNESS),
				BorderFactory.createEmptyBorder(
					SELECTED_BORDER_PADDING, SELECTED_BORDER_PADDING,
					SELECTED_BORDER_PADDING, SELECTED_BORDER_PADDING)));
			imageButton.repaint();
			return;
		}
		imageButton.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(UNSELECTED_BORDER_COLOR, UNSELECTED_BORDER_THICKNESS),
			BorderFactory.createEmptyBorder(
				UNSELECTED_BORDER_PADDING, UNSELECTED_BORDER_PADDING,
				UNSELECTED_BORDER_PADDING, UNSELECTED_BORDER_PADDING)));
		imageButton.repaint();
	}
	
	private Image loadImage(File imageFile) {
		try {
			Image image = ImageIO.read(imageFile);
			// ImageIO.read returns null when no installed reader handles the format; that case and
			// any I/O failure both become IllegalArgumentException naming the absolute path.
			if (image == null) {
				throw new IllegalArgumentException("Unsupported image file: " + imageFile.getAbsolutePath());
			}
			return image;
		} catch (IOException ex) {
			throw new IllegalArgumentException("Unable to load image file: " + imageFile.getAbsolutePath(), ex);
		}
	}
	
	private ImageIcon createThumbnailIcon(Image image) {
		BufferedImage bufferedImage = toBufferedImage(image);
		int sourceWidth = bufferedImage.getWidth();
		int sourceHeight = bufferedImage.getHeight();
		if (sourceWidth <= 0 || sourceHeight <= 0) {
			return new ImageIcon(new BufferedImage(imageWidth, 1, BufferedImage.TYPE_INT_ARGB));
		}
		// The height follows the aspect ratio: a 1000x600 source at width 250 has scale 0.25 and
		// height 150. An image with no size yields a blank 1 px tall icon.
		double scale = (double)imageWidth / sourceWidth;
		int scaledWidth = Math.max(1, imageWidth);
		int scaledHeight = Math.max(1, (int)Math.round(sourceHeight * scale));
		BufferedImage thumbnail = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = thumbnail.createGraphics();
		try {
			// A white fill first, so transparent areas of the source show as white in the
			// thumbnail.
			graphics.setColor(Color.WHITE);
			graphics.fillRect(0, 0, scaledWidth, scaledHeight);
			graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			graphics.drawImage(bufferedImage, 0, 0, scaledWidth, scaledHeight, null);
		} finally {
			graphics.dispose();
		}
		return new ImageIcon(thumbnail);
	}
	
	private void updateCropButtonVisibility() {
		cropButton.setVisible(clippingWindowEnabled);
		cropButtonGap.setVisible(clippingWindowEnabled);
		sizeControlPanel.revalidate();
		sizeControlPanel.repaint();
	}
	
	private void updateSelectedButtonBorder() {
		if (selectedIndex < 0 || selectedIndex >= imageButtons.size()) {
			return;
		}
		updateButtonBorder(imageButtons.get(selectedIndex), imageChoices.get(selectedIndex), true);
	}
	
	private void createFullSelectedImageClip() {
		Image sourceImage = getSelectedSourceImage();
		if (sourceImage == null) {
			return;
		}
		BufferedImage bufferedImage = toBufferedImage(sourceImage);
		// The clip uses the buffered size, the same size normalizeImageClip checks against, so
		// this clip counts as covering the whole image.
		setSelectedImageClip(new Rectangle(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight()));
	}
	
	private MouseAdapter createCropMouseHandler(JToggleButton imageButton, ImageChoice imageChoice, int index) {
		return new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// A drag starts only on a corner of the selected button's visible crop; presses
				// elsewhere return without consuming the event.
				CropCorner cropCorner = findCropCorner(imageChoice.image, imageButton.getWidth(), imageButton.getHeight(), e.getPoint(), index);
				if (cropCorner == null) {
					return;
				}
				Rectangle startingClip = normalizeSelectedImageClip(selectedImageClip);
				if (startingClip == null) {
					return;
				}
				// The clip and selected image from before the drag are snapshotted so the release
				// event reports the change across the whole drag, not just its last step.
				cropDrag = new CropDrag(imageButton, imageChoice.image, cropCorner, startingClip, e.getPoint(), getSelectedImageClip(), getSelectedImage());
				e.consume();
			}
			
			@Override
			public void mouseDragged(MouseEvent e) {
				// Motion from any button other than the one where the drag began is ignored.
				if (cropDrag == null || cropDrag.imageButton != imageButton) {
					return;
				}
				updateCropDrag(e.getPoint(), false);
				e.consume();
			}
			
			@Override
			public void mouseReleased(MouseEvent e) {
				if (cropDrag == null || cropDrag.imageButton != imageButton) {
					return;
				}
				// Only the release fires property events; earlier drag steps update the clip and
				// repaint without firing them.
				updateCropDrag(e.getPoint(), true);
				cropDrag = null;
				e.consume();
			}
		};
	}
	
	private CropCorner findCropCorner(Image image, int buttonWidth, int buttonHeight, Point point, int index) {
		// Corners exist only on the selected button, and only while clipping is enabled and a clip
		// is set.
		if (!clippingWindowEnabled || selectedImageClip == null || index != selectedIndex) {
			return null;
		}
		Rectangle cropRectangle = createDisplayCropRectangle(image, buttonWidth, buttonHeight);
		if (cropRectangle == null) {
			return null;
		}
		if (isNear(point, cropRectangle.x, cropRectangle.y)) {
			return CropCorner.TOP_LEFT;
		}
		// Right and bottom corners sit at width-1 and height-1, the last pixel inside the
		// rectangle.
		if (isNear(point, cropRectangle.x + cropRectangle.width - 1, cropRectangle.y)) {
			return CropCorner.TOP_RIGHT;
		}
		if (isNear(point, cropRectangle.x, cropRectangle.y + cropRectangle.height - 1)) {
			return CropCorner.BOTTOM_LEFT;
		}
		if (isNear(point, cropRectangle.x + cropRectangle.width - 1, cropRectangle.y + cropRectangle.height - 1)) {
			return CropCorner.BOTTOM_RIGHT;
		}
		return null;
	}
	
	private boolean isNear(Point point, int x, int y) {
		return Math.abs(point.x - x) <= CROP_CORNER_HIT_TOLERANCE && Math.abs(point.y - y) <= CROP_CORNER_HIT_TOLERANCE;
	}
	
	/**
	 * The delta is always taken from the drag's start point and start clip, so rounding does not
	 * pile up across many drag events.
	 */
	private void updateCropDrag(Point point, boolean firePropertyChanges) {
		ImageDisplayGeometry geometry = createImageDisplayGeometry(cropDrag.image, cropDrag.imageButton.getWidth(), cropDrag.imageButton.getHeight());
		if (geometry == null) {
			return;
		}
		Point sourceDelta = geometry.toSourceDelta(cropDrag.startingPoint, point);
		Rectangle revisedClip = createDraggedClip(cropDrag.startingClip, cropDrag.corner, sourceDelta, geometry.sourceWidth, geometry.sourceHeight);
		updateSelectedImageClip(revisedClip, firePropertyChanges, cropDrag.oldClip, cropDrag.oldImage);
		cropDrag.imageButton.repaint();
	}
	
	/**
	 * Works with exclusive right and bottom edges. Each moved edge is clamped to stay inside the
	 * image and keep at least 1 source pixel. Example: start (10,10,50,40) dragged BOTTOM_RIGHT by
	 * (100,-60) on a 100x80 image gives right clamp(160,11,100)=100 and bottom
	 * clamp(-10,11,80)=11, so (10,10,90,1).
	 */
	private Rectangle createDraggedClip(Rectangle startingClip, CropCorner cropCorner, Point sourceDelta, int sourceWidth, int sourceHeight) {
		int left = startingClip.x;
		int top = startingClip.y;
		int right = startingClip.x + startingClip.width;
		int bottom = startingClip.y + startingClip.height;
		switch (cropCorner) {
			case TOP_LEFT -> {
				left = clamp(startingClip.x + sourceDelta.x, 0, right - 1);
				top = clamp(startingClip.y + sourceDelta.y, 0, bottom - 1);
			}
			case TOP_RIGHT -> {
				right = clamp(right + sourceDelta.x, left + 1, sourceWidth);
				top = clamp(startingClip.y + sourceDelta.y, 0, bottom - 1);
			}
			case BOTTOM_LEFT -> {
				left = clamp(startingClip.x + sourceDelta.x, 0, right - 1);
				bottom = clamp(bottom + sourceDelta.y, top + 1, sourceHeight);
			}
			case BOTTOM_RIGHT -> {
				right = clamp(right + sourceDelta.x, left + 1, sourceWidth);
				bottom = clamp(bottom + sourceDelta.y, top + 1, sourceHeight);
			}
		}
		return new Rectangle(left, top, right - left, bottom - top);
	}
	
	private void updateSelectedImageClip(Rectangle imageClip, boolean firePropertyChanges, Rectangle oldClip, Image oldImage) {
		Rectangle revisedClip = normalizeSelectedImageClip(imageClip);
		// When the clip is unchanged, nothing is stored, but a release still fires events
		// comparing the pre-drag snapshot with the current values.
		if (Objects.equals(selectedImageClip, revisedClip)) {
			if (firePropertyChanges) {
				firePropertyChange("selectedImageClip", oldClip, getSelectedImageClip());
				firePropertyChange("selectedImage", oldImage, getSelectedImage());
			}
			return;
		}
		selectedImageClip = revisedClip;
		clippedSelectedImage = null;
		updateSelectedButtonBorder();
		if (firePropertyChanges) {
			firePropertyChange("selectedImageClip", oldClip, getSelectedImageClip());
			firePropertyChange("selectedImage", oldImage, getSelectedImage());
		}
	}
	
	private int clamp(int value, int minimum, int maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}
	
	/**
	 * Maps the clip to button pixels as icon offset plus source coordinate times scale. A 1000x600
	 * source at width 250 in a 262x162 button has offset 6 and scale 0.25, so clip
	 * (200,100,400,300) becomes (56,31,100,75).
	 */
	private Rectangle createDisplayCropRectangle(Image image, int width, int height) {
		if (selectedImageClip == null) {
			return null;
		}
		ImageDisplayGeometry geometry = createImageDisplayGeometry(image, width, height);
		if (geometry == null) {
			return null;
		}
		Rectangle normalizedClip = selectedImageClip.intersection(new Rectangle(0, 0, geometry.sourceWidth, geometry.sourceHeight));
		if (normalizedClip.isEmpty()) {
			return null;
		}
		int cropX = geometry.iconX + (int)Math.round(normalizedClip.x * geometry.scaleX);
		int cropY = geometry.iconY + (int)Math.round(normalizedClip.y * geometry.scaleY);
		int cropWidth = Math.max(1, (int)Math.round(normalizedClip.width * geometry.scaleX));
		int cropHeight = Math.max(1, (int)Math.round(normalizedClip.height * geometry.scaleY));
		Rectangle cropRectangle = new Rectangle(cropX, cropY, cropWidth, cropHeight);
		insetImageEdgeBoundaries(cropRectangle, normalizedClip, geometry.sourceWidth, geometry.sourceHeight);
		return cropRectangle;
	}
	
	/**
	 * Must match the scaling in createThumbnailIcon and the centering the button gives its icon;
	 * otherwise the painted crop and the corner hit areas drift from the visible image.
	 */
	private ImageDisplayGeometry createImageDisplayGeometry(Image image, int width, int height) {
		BufferedImage bufferedImage = toBufferedImage(image);
		int sourceWidth = bufferedImage.getWidth();
		int sourceHeight = bufferedImage.getHeight();
		if (sourceWidth <= 0 || sourceHeight <= 0) {
			return null;
		}
		int scaledWidth = Math.max(1, imageWidth);
		int scaledHeight = Math.max(1, (int)Math.round((double)sourceHeight * imageWidth / sourceWidth));
		int iconX = Math.max(0, (width - scaledWidth) / 2);
		int iconY = Math.max(0, (height - scaledHeight) / 2);
		double scaleX = (double)scaledWidth / sourceWidth;
		double scaleY = (double)scaledHeight / sourceHeight;
		return new ImageDisplayGeometry(sourceWidth, sourceHeight, iconX, iconY, scaleX, scaleY);
	}
	
	/**
	 * For a clip covering a whole 1000x600 image shown at (6,6,250,150), the result is
	 * (10,10,242,142); width and height never drop below 1.
	 */
	private void insetImageEdgeBoundaries(Rectangle cropRectangle, Rectangle normalizedClip, int sourceWidth, int sourceHeight) {
		if (normalizedClip.x == 0) {
			cropRectangle.x += CROP_BORDER_IMAGE_INSET;
			cropRectangle.width -= CROP_BORDER_IMAGE_INSET;
		}
		if (normalizedClip.y == 0) {
			cropRectangle.y += CROP_BORDER_IMAGE_INSET;
			cropRectangle.height -= CROP_BORDER_IMAGE_INSET;
		}
		if (normalizedClip.x + normalizedClip.width == sourceWidth) {
			cropRectangle.width -= CROP_BORDER_IMAGE_INSET;
		}
		if (normalizedClip.y + normalizedClip.height == sourceHeight) {
			cropRectangle.height -= CROP_BORDER_IMAGE_INSET;
		}
		cropRectangle.width = Math.max(1, cropRectangle.width);
		cropRectangle.height = Math.max(1, cropRectangle.height);
	}
	
	private Rectangle normalizeSelectedImageClip(Rectangle imageClip) {
		Image sourceImage = getSelectedSourceImage();
		if (sourceImage == null) {
			return null;
		}
		return normalizeImageClip(sourceImage, imageClip);
	}
	
	/**
	 * Shared by the setter, the drag path and getSelectedImage so that all three use the same
	 * bounds rule; an empty intersection becomes null.
	 */
	private Rectangle normalizeImageClip(Image image, Rectangle imageClip) {
		if (imageClip == null) {
			return null;
		}
		BufferedImage bufferedImage = toBufferedImage(image);
		Rectangle imageBounds = new Rectangle(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
		Rectangle revisedClip = imageClip.intersection(imageBounds);
		if (revisedClip.isEmpty()) {
			return null;
		}
		return revisedClip;
	}
	
	private boolean coversWholeImage(Image image, Rectangle imageClip) {
		BufferedImage bufferedImage = toBufferedImage(image);
		return imageClip.x == 0 && imageClip.y == 0 && imageClip.width == bufferedImage.getWidth() && imageClip.height == bufferedImage.getHeight();
	}
	
	/**
	 * The two-rectangle drawImage copies the clip region 1:1 into a new ARGB image of the clip's
	 * size.
	 */
	private Image createClippedImage(Image image, Rectangle imageClip) {
		BufferedImage bufferedImage = toBufferedImage(image);
		BufferedImage clippedImage = new BufferedImage(imageClip.width, imageClip.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = clippedImage.createGraphics();
		try {
			graphics.drawImage(bufferedImage, 0, 0, imageClip.width, imageClip.height,
				imageClip.x, imageClip.y, imageClip.x + imageClip.width, imageClip.y + imageClip.height,
				null);
		} finally {
			graphics.dispose();
		}
		return clippedImage;
	}
	
	private void updateScrollPanePreferredSize() {
		// The height is the tallest button plus 24, at least 140; the width fits two thumbnails
		// plus 60, e.g. 560 at width 250.
		int preferredHeight = Math.max(140, getTallestImageHeightForCurrentWidth() + 24);
		imageScrollPane.setPreferredSize(new Dimension(imageWidth * 2 + 60, preferredHeight));
	}
	
	private int loadPreferredImageWidth() {
		return ImageSizeOption.fromWidth(prefs.getInt(PREF_IMAGE_WIDTH, MEDIUM_IMAGE_WIDTH)).width;
	}
	
	/**
	 * Includes the 12 px of unselected border; with no usable images it returns 0, so the height
	 * floor of 140 applies.
	 */
	private int getTallestImageHeightForCurrentWidth() {
		int tallest = 0;
		for (ImageChoice imageChoice : imageChoices) {
			BufferedImage bufferedImage = toBufferedImage(imageChoice.image);
			int sourceWidth = bufferedImage.getWidth();
			int sourceHeight = bufferedImage.getHeight();
			if (sourceWidth <= 0 || sourceHeight <= 0) {
				continue;
			}
			int scaledHeight = Math.max(1, (int)Math.round((double)sourceHeight * imageWidth / sourceWidth));
			tallest = Math.max(tallest, scaledHeight + UNSELECTED_BORDER_PADDING * 2 + UNSELECTED_BORDER_THICKNESS * 2);
		}
		return tallest;
	}
	
	/**
	 * A BufferedImage is returned unchanged. Any other image is wrapped in ImageIcon, which loads
	 * it so its size is known, then drawn into a fresh ARGB copy on each call.
	 */
	private BufferedImage toBufferedImage(Image image) {
		if (image instanceof BufferedImage bufferedImage) {
			return bufferedImage;
		}
		ImageIcon imageIcon = new ImageIcon(image);
		BufferedImage convertedImage = new BufferedImage(
			Math.max(1, imageIcon.getIconWidth()),
			Math.max(1, imageIcon.getIconHeight()),
			BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = convertedImage.createGraphics();
		try {
			graphics.drawImage(imageIcon.getImage(), 0, 0, null);
		} finally {
			graphics.dispose();
		}
		return convertedImage;
	}
	
	private enum ImageSizeOption {
		SMALL("Small", SMALL_IMAGE_WIDTH),
		MEDIUM("Medium", MEDIUM_IMAGE_WIDTH),
		LARGE("Large", LARGE_IMAGE_WIDTH);
		
		private final String label;
		private final int width;
		
		private ImageSizeOption(String label, int width) {
			this.label = label;
			this.width = width;
		}
		
		/**
		 * A width that matches no option maps to MEDIUM.
		 */
		private static ImageSizeOption fromWidth(int width) {
			for (ImageSizeOption option : values()) {
				if (option.width == width) {
					return option;
				}
			}
			return MEDIUM;
		}
		
		@Override
		public String toString() {
			return label;
		}
	}
	
	/**
	 * file is null when the image was supplied directly rather than loaded from disk.
	 */
	private static final class ImageChoice {
		private final Image image;
		private final File file;
		
		private ImageChoice(Image image, File file) {
			this.image = image;
			this.file = file;
		}
	}
	
	private enum CropCorner {
		TOP_LEFT,
		TOP_RIGHT,
		BOTTOM_LEFT,
		BOTTOM_RIGHT
	}
	
	private static final class CropDrag {
		private final JToggleButton imageButton;
		private final Image image;
		private final CropCorner corner;
		private final Rectangle startingClip;
		private final Point startingPoint;
		private final Rectangle oldClip;
		private final Image oldImage;
		
		private CropDrag(JToggleButton imageButton, Image image, CropCorner corner, Rectangle startingClip, Point startingPoint, Rectangle oldClip, Image oldImage) {
			this.imageButton = imageButton;
			this.image = image;
			this.corner = corner;
			this.startingClip = startingClip;
			this.startingPoint = startingPoint;
			this.oldClip = oldClip;
			this.oldImage = oldImage;
		}
	}
	
	/**
	 * Scale factors from source pixels to thumbnail pixels; scaleY can differ slightly from scaleX
	 * because the thumbnail height is rounded.
	 */
	private final class ImageDisplayGeometry {
		private final int sourceWidth;
		private final int sourceHeight;
		private final int iconX;
		private final int iconY;
		private final double scaleX;
		private final double scaleY;
		
		private ImageDisplayGeometry(int sourceWidth, int sourceHeight, int iconX, int iconY, double scaleX, double scaleY) {
			this.sourceWidth = sourceWidth;
			this.sourceHeight = sourceHeight;
			this.iconX = iconX;
			this.iconY = iconY;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
		}
		
		/**
		 * Divides the mouse movement by the scale, e.g. 20 px at scale 0.25 becomes 80 source
		 * pixels.
		 */
		private Point toSourceDelta(Point startPoint, Point endPoint) {
			int sourceDeltaX = (int)Math.round((endPoint.x - startPoint.x) / scaleX);
			int sourceDeltaY = (int)Math.round((endPoint.y - startPoint.y) / scaleY);
			return new Point(sourceDeltaX, sourceDeltaY);
		}
	}
	
	/**
	 * Tracks the viewport height but not its width, so thumbnails fill the strip vertically and
	 * overflow scrolls horizontally; one block step moves one thumbnail plus its gap.
	 */
	private final class HorizontalScrollablePanel extends JPanel implements Scrollable {
		@Override
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}
		
		@Override
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			return Math.max(24, imageWidth / 2);
		}
		
		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			return imageWidth + THUMBNAIL_GAP;
		}
		
		@Override
		public boolean getScrollableTracksViewportWidth() {
			return false;
		}
		
		@Override
		public boolean getScrollableTracksViewportHeight() {
			return true;
		}
	}
	
	/**
	 * Used only on the selected button when a clip is active. Its 6 px insets match the line
	 * borders, so the thumbnail does not shift; it paints the crop rectangle in place of a frame.
	 */
	private final class CropSelectionBorder extends AbstractBorder {
		private final Image image;
		
		private CropSelectionBorder(Image image) {
			this.image = image;
		}
		
		@Override
		public Insets getBorderInsets(Component c) {
			int borderInset = UNSELECTED_BORDER_PADDING + UNSELECTED_BORDER_THICKNESS;
			return new Insets(borderInset, borderInset, borderInset, borderInset);
		}
		
		@Override
		public Insets getBorderInsets(Component c, Insets insets) {
			Insets borderInsets = getBorderInsets(c);
			insets.top = borderInsets.top;
			insets.left = borderInsets.left;
			insets.bottom = borderInsets.bottom;
			insets.right = borderInsets.right;
			return insets;
		}
		
		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			// The width and height here are the button's own size, the same values findCropCorner
			// uses, so the drawn corners line up with the hit areas.
			Rectangle cropRectangle = createDisplayCropRectangle(image, width, height);
			if (cropRectangle == null) {
				return;
			}
			cropRectangle.translate(x, y);
			ImageCropUI.paintSelection((Graphics2D)g, cropRectangle);
		}
	}
}
