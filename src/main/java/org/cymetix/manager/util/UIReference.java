/*
 * Holds the manager's shared Swing look as constants: colours for selection, error, warning,
 * capture, crop and event dates, 12-point fonts, and toolbar icons. Each field is built once, in
 * the order written, when the interface is first initialised, so the icon loading and the
 * UIManager lookup happen at that moment rather than at each use. Vector icons are drawn at
 * ICON_SIZE square through FlatLaf. Bitmap icons come through Source.getIcon, and most of them are
 * scaled to ICON_SIZE pixels high.
 */
package org.cymetix.manager.util;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.UIManager;

import org.cymetix.api.data.terrain.Terrain;
import org.cymetix.kernal.io.Source;

/**
 * Declares constants only and no methods, so callers reach these values by qualified name or by
 * implementing the interface.
 */
public interface UIReference
{
	/**
	 * Edge length in pixels for the SVG icons and target height for the scaled bitmaps. As a
	 * compile-time constant it is copied into any class that reads it, so a change needs those
	 * classes recompiled.
	 */
	public static final int ICON_SIZE = 22;

	/**
	 * Takes the water terrain's colour, so the selection highlight follows any change to that
	 * terrain colour.
	 */
	public static final Color COLOR_SELECTION = Terrain.WATER
			.color();
	public static final Color COLOR_ERROR = new Color(90,0,0);
	public static final Color COLOR_WARNING = new Color(170,128,2);

	public static final Color COLOR_CAPTURE = new Color(190,35,35);
	public static final Color COLOR_CAPTURE_TEXT = Color.WHITE;

	public static final Color COLOR_CROP_SELECTION = Color.ORANGE;
	public static final Color COLOR_CROP_HANDLE = Color.BLACK;

	/**
	 * If Helvetica is not installed, AWT substitutes its default logical font and keeps the size
	 * and style given here.
	 */
	public static final Font FONT_OBJECT = new Font("Helvetica",
			Font.PLAIN, 12);
	public static final Font FONT_EVENT = new Font("Helvetica",
			Font.PLAIN, 12);
	public static final Font FONT_EVENTDATE = new Font("Helvetica",
			Font.BOLD, 12);
	public static final Color COLOR_EVENTDATE = new Color(80,80,80);
	public static final Color COLOR_EVENTDATE_HIGHLIGHT = new Color(160,120,80);

	public static final Font FONT_PARAGRAPH = new Font("Helvetica",
			Font.PLAIN, 12);
	public static final Font FONT_ACTION = new Font("Helvetica Neue",
			Font.PLAIN, 12);
	public static final Font FONT_LINK = new Font("Helvetica",
			Font.BOLD, 12);
	/**
	 * Read from the current look and feel when the interface initialises and never refreshed. The
	 * look and feel therefore has to be installed before any constant here is first touched, and
	 * the value is null if the key is absent.
	 */
	public static final Color COLOR_LINK = UIManager.getColor("Component.linkColor");

	/**
	 * FlatSVGIcon resolves these class-path names without a leading slash and renders the vector
	 * image at ICON_SIZE by ICON_SIZE, that is 22 by 22.
	 */
	public static final ImageIcon ICON_CUT = new FlatSVGIcon(
			"org/cymetix/manager/palette/material/cut.svg",
			ICON_SIZE,
			ICON_SIZE);

	public static final ImageIcon ICON_CAMERA = new FlatSVGIcon(
			"org/cymetix/manager/palette/iconset1/camera.svg",
			ICON_SIZE,
			ICON_SIZE);

	public static final ImageIcon ICON_GLOBE = new FlatSVGIcon(
			"org/cymetix/manager/palette/iconset1/globe.svg",
			ICON_SIZE,
			ICON_SIZE);

	public static final ImageIcon ICON_CROP = new FlatSVGIcon(
			"org/cymetix/manager/palette/feather/crop_icon.svg",
			ICON_SIZE,
			ICON_SIZE);

	public static final ImageIcon ICON_ROTATE = new FlatSVGIcon(
			"org/cymetix/manager/palette/feather/reload.svg",
			ICON_SIZE,
			ICON_SIZE);

	public static final ImageIcon ICON_COPY = new FlatSVGIcon(
			"org/cymetix/manager/palette/material/copy.svg",
			ICON_SIZE,
			ICON_SIZE);

	public static final ImageIcon ICON_PASTE = new FlatSVGIcon(
			"org/cymetix/manager/palette/material/paste.svg",
			ICON_SIZE,
			ICON_SIZE);

	public static final ImageIcon ICON_CITATION = new FlatSVGIcon(
			"org/cymetix/manager/palette/pyconic/citation.svg",
			ICON_SIZE,
			ICON_SIZE);

	public static final ImageIcon ICON_FOLDER = new FlatSVGIcon(
			"org/cymetix/manager/palette/feather/folder_icon.svg",
			ICON_SIZE,
			ICON_SIZE);

	public static final ImageIcon ICON_DOCUMENT = new FlatSVGIcon(
			"org/cymetix/manager/palette/feather/file_document_icon.svg",
			ICON_SIZE,
			ICON_SIZE);

	public static final ImageIcon ICON_PIN = new FlatSVGIcon(
			"org/cymetix/manager/palette/tabler/map_pin.svg",
			ICON_SIZE,
			ICON_SIZE);

	public static final ImageIcon ICON_POLYGON = new FlatSVGIcon(
			"org/cymetix/manager/palette/tabler/polygon.svg",
			ICON_SIZE,
			ICON_SIZE);

	public static final ImageIcon ICON_LINE = new FlatSVGIcon(
			"org/cymetix/manager/palette/tabler/line.svg",
			ICON_SIZE,
			ICON_SIZE);

	public static final ImageIcon ICON_ASSET = new FlatSVGIcon(
			"org/cymetix/manager/palette/iconfinder/asset.svg",
			ICON_SIZE,
			ICON_SIZE);

	public static final ImageIcon ICON_TEXTURE = new FlatSVGIcon(
			"org/cymetix/manager/palette/iconfinder/texture.svg",
			ICON_SIZE,
			ICON_SIZE);

	/**
	 * A width of -1 keeps the aspect ratio while the height becomes ICON_SIZE, so a 32 by 16
	 * bitmap becomes 44 by 22. These paths start with a slash, unlike the SVG names above.
	 */
	public static final ImageIcon ICON_EVENT = new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset3/114.png")
			.getScaledInstance(-1,ICON_SIZE,Image.SCALE_DEFAULT));

	public static final ImageIcon ICON_CREATION = new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset3/014.png")
			.getScaledInstance(-1,ICON_SIZE,Image.SCALE_DEFAULT));

	public static final ImageIcon ICON_TERMINATION = new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset3/017.png")
			.getScaledInstance(-1,ICON_SIZE,Image.SCALE_DEFAULT));

	public static final ImageIcon ICON_AGGRESSIVE = new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset3/246.png")
			.getScaledInstance(-1,ICON_SIZE,Image.SCALE_DEFAULT));

	public static final ImageIcon ICON_FILTER = new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconfinder/filter.png")
			.getScaledInstance(-1,ICON_SIZE,Image.SCALE_DEFAULT));

	/**
	 * This bitmap and the next three are not scaled and show at the file's own size. ICON_VOID
	 * loads the same file as ICON_FACTOID.
	 */
	public static final ImageIcon ICON_FACTOID = new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset1/factoid_popupmenu.png"));

	public static final ImageIcon ICON_VOID = new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset1/factoid_popupmenu.png"));

	/**
	 * Same file as ICON_TERMINATION, but left at its native size.
	 */
	public static final ImageIcon ICON_DELETE = new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset3/017.png"));

	public static final ImageIcon ICON_DELETE_ALL = new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset3/251.png"));

	public static final ImageIcon ICON_SUBTYPE = new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset2/bullet_black.png")
			.getScaledInstance(-1,ICON_SIZE,Image.SCALE_DEFAULT));

	public static final ImageIcon ICON_STYLE = new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset3/288.png")
			.getScaledInstance(-1,ICON_SIZE,Image.SCALE_DEFAULT));

	public static final ImageIcon ICON_FIELD = new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset2/brick.png")
			.getScaledInstance(-1,ICON_SIZE,Image.SCALE_DEFAULT));

	public static final ImageIcon ICON_LAYOUT = new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset3/365.png")
			.getScaledInstance(-1,ICON_SIZE,Image.SCALE_DEFAULT));

	public static final ImageIcon ICON_DATE = new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset3/036.png")
			.getScaledInstance(-1,ICON_SIZE,Image.SCALE_DEFAULT));

	public static final ImageIcon ICON_KEY = new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset3/086.png")
			.getScaledInstance(-1,ICON_SIZE,Image.SCALE_DEFAULT));

	public static final ImageIcon ICON_QUESTION = new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset3/049.png")
			.getScaledInstance(-1,ICON_SIZE,Image.SCALE_DEFAULT));

	/**
	 * Error and warning icons are SVG like the first group, so they render crisply at ICON_SIZE.
	 */
	public static final ImageIcon ICON_ERROR = new FlatSVGIcon("org/cymetix/manager/palette/iconset1/error.svg",
			ICON_SIZE, ICON_SIZE);

	public static final ImageIcon ICON_WARNING = new FlatSVGIcon("org/cymetix/manager/palette/iconset1/warning.svg",
			ICON_SIZE, ICON_SIZE);
}
