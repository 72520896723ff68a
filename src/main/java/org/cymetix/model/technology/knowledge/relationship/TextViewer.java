/*
 * Shows a TextBlock in a Swing panel and lets the user pick one of its representations from a
 * combo box: each stored format, each TEI display choice and each EpiDoc edition. setData stores
 * the block, and once the panel is showing, initUI rebuilds the choices with displayChoices and
 * picks one from saved preferences or by how original its role is. It then calls
 * showRepresentation, which renders that choice into the editor pane. Any cuneiform runs are
 * restyled with a bundled font, and the metadata panel is refilled. The refreshing flag stops the
 * combo box listener from acting while initUI repopulates it. Choices the user makes are saved to
 * preferences, so later texts open on the same kind of representation.
 */
package org.cymetix.model.technology.knowledge.relationship;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTMLEditorKit;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Name;
import org.cymetix.api.data.view.TextBlock;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.object.view.RRDataViewer;
import org.cymetix.manager.object.view.list.RRObjectLabel;
import org.cymetix.manager.resource.type.EpiDoc;
import org.cymetix.manager.resource.type.TEI;
import org.cymetix.manager.resource.viewer.TEIEditorKit;
import org.cymetix.manager.util.SelectionListener;
import org.cymetix.model.technology.knowledge.Alphabet;
import org.cymetix.model.technology.knowledge.Language;

public class TextViewer extends JPanel implements RRDataViewer<TextBlock>{
	/**
	 * Stays null until setData is called; getData returns it unchanged.
	 */
	private TextBlock text = null;
	/**
	 * Holds the same choices as the combo box, in the same order, so an index here is also a combo
	 * box index.
	 */
	private List<Choice> representations = List.of();
	private final Preferences preferences;
	/**
	 * Metadata of the choice being shown, which the editor pane's width override reads; initUI
	 * resets it to null until showRepresentation sets it again.
	 */
	private TextFactoid.Value selectedRepresentation;
	/**
	 * True only while initUI runs; it makes the combo box listener ignore events and makes any
	 * nested initUI call return at once.
	 */
	private boolean refreshing;
	final JComboBox<Choice> jRepresentationComboBox = new JComboBox<>();
	final JPanel jMetadataPanel = new JPanel(new GridLayout(0, 1, 0, 3));
	
	JEditorPane jEditorPane = new JEditorPane(){
		@Override 
		public boolean getScrollableTracksViewportWidth() {
		    // For plain, Markdown and TEI content the pane always takes the viewport width, so
		    // lines wrap instead of scrolling sideways; other formats keep the default behaviour.
		    if(selectedRepresentation != null && (
		    		selectedRepresentation.format() == TextData.Format.PLAIN ||
		    		selectedRepresentation.format() == TextData.Format.MARKDOWN ||
		    		selectedRepresentation.format() == TextData.Format.TEI)){
		        return true;
		    } else {
		        return super.getScrollableTracksViewportWidth();
		    }
		}
	};

	JScrollPane jScrollPane = new JScrollPane(jEditorPane);
	
	public TextViewer() {this(IOUtilities.getPreferences(TextViewer.class));}
	@SuppressWarnings("this-escape")
	TextViewer(Preferences preferences){
		this.preferences = preferences;
		this.setLayout(new BorderLayout());
		jRepresentationComboBox.setToolTipText("Choose a representation of this text");
		jRepresentationComboBox.getAccessibleContext().setAccessibleName("Text representation");
		jRepresentationComboBox.setVisible(false);
		jMetadataPanel.setOpaque(false);
		jMetadataPanel.setBorder(new EmptyBorder(6, 4, 4, 4));
		this.add(jRepresentationComboBox, BorderLayout.NORTH);
		this.add(jMetadataPanel, BorderLayout.SOUTH);
		
		// setup editor pane
		jEditorPane.setEditorKitForContentType("text/plain", new StyledEditorKit());
		// HTML content goes through TEIEditorKit; the cast below relies on it being an
		// HTMLEditorKit, since the content type is text/html at that point.
		jEditorPane.setEditorKitForContentType("text/html", new TEIEditorKit());
		jEditorPane.setContentType("text/html");
		jEditorPane.setEditable(false);
		jEditorPane.setOpaque(true);
		jEditorPane.setBackground(Color.white);
		var stylesheet = ((HTMLEditorKit) jEditorPane.getEditorKit()).getStyleSheet();
		stylesheet.addRule(".linenumber {min-width:15px;width:15px;color:#BBBBBB;margin-right:10px;}");
		stylesheet.addRule("h2 {font-size:10pt !important;color:#BBBBBB;font-variant-caps: all-small-caps;margin-bottom:5px;}");
		
		// wrap in scroll pane
		jScrollPane.setOpaque(false);
		jScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		this.add(jScrollPane, BorderLayout.CENTER);
		
		// Hovering a link sets the hand cursor on the whole application frame's root pane, and
		// leaving it restores the default cursor and clears the tooltip.
		jEditorPane.addHyperlinkListener((HyperlinkEvent e) ->{
			if(e.getEventType() == HyperlinkEvent.EventType.ENTERED) {
				ApplicationFrame.getApplicationFrame().getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				if(e.getDescription().startsWith("rrmap://")) {
					
				}
			}
			if(e.getEventType() == HyperlinkEvent.EventType.EXITED) {
				ApplicationFrame.getApplicationFrame().getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				jEditorPane.setToolTipText("");
			}
			if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				System.out.println("Clicked on "+e.getDescription());
				if(e.getDescription().startsWith("rrmap://")) {
					
				}
			}
		});
		
		// Saves three keys of rising precision (role, kind key, full preference key), which initUI
		// later matches in that order.
		jRepresentationComboBox.addActionListener(event -> {
			if(refreshing){
				return;
			}
			var selected = jRepresentationComboBox.getSelectedItem();
			if(selected instanceof Choice choice){
				preferences.put("representation", choice.preferenceKey());
				preferences.put("representationKind", choice.kindKey());
				preferences.put("representationRole", normalized(choice.metadata().role()));
				showRepresentation();
			}
		});
		// initUI runs each time the panel joins a showing hierarchy, so data set while hidden is
		// rendered when it appears.
		this.addAncestorListener(new AncestorListener() {
			@Override
			public void ancestorAdded(AncestorEvent event) {initUI();}
			@Override public void ancestorRemoved(AncestorEvent event) {}
			@Override public void ancestorMoved(AncestorEvent event) {}
		});
	}
	
	@Override
	public void setData(TextBlock dataview) {
		text = dataview;

		// While hidden the rebuild is deferred to ancestorAdded.
		if(isShowing()) {
			initUI();
		}
	}
	
	/**
	 * One combo box entry: source supplies the text to render, and metadata is the possibly
	 * enriched description used for keys and labels. xmlChoice selects a TEI view and edition an
	 * EpiDoc edition; displayChoices sets at most one of the two.
	 */
	record Choice(TextFactoid.Value source, TextFactoid.Value metadata, TEI.DisplayChoice xmlChoice, String edition){
		/**
		 * Joins the normalized role, language name, script name and edition with "|"; for role
		 * "translation", language "en", no script and no edition it gives "translation|english||".
		 */
		String kindKey(){
			return String.join("|", normalized(metadata.role()), normalized(languageName(metadata.language())),
					normalized(alphabetName(metadata.script())), normalized(edition));
		}
		/**
		 * Prefixes the format name, e.g. "PLAIN|translation|english||", so the same kind in
		 * another format gives a different key.
		 */
		String preferenceKey(){return metadata.format().name() + "|" + kindKey();}
		/**
		 * Appends " · Diplomatic" when the edition is "diplomatic" and " · Interpretive" for any
		 * other non-null edition.
		 */
		@Override public String toString(){
			var identity = new TextFactoid.Value("", metadata.format(), languageName(metadata.language()),
					alphabetName(metadata.script()), metadata.role()).label();
			return edition == null ? identity
					: identity + " \u00b7 " + (edition.equals("diplomatic") ? "Diplomatic" : "Interpretive");
		}
	}
	
	private static String normalized(String value){
		// Null becomes empty so each key part keeps its slot; the value is stripped, lowercased
		// and URL-encoded, so " Old Persian " becomes "old+persian" and no "|" inside a value can
		// split a key.
		return value == null ? "" : URLEncoder.encode(value.strip().toLowerCase(Locale.ROOT), StandardCharsets.UTF_8);
	}

	private static String languageName(String value){
		// Only values shaped like a language tag with a lowercase primary subtag are converted,
		// e.g. "de-CH" becomes "German (Switzerland)"; null and other strings come back unchanged.
		if(value == null || !value.matches("[a-z]{2,3}(?:-[A-Za-z0-9]+)*")) { return value; }
		var locale = Locale.forLanguageTag(value);
		return locale.getDisplayLanguage(Locale.ENGLISH)
				+ (locale.getCountry().isEmpty() ? "" : " ("+locale.getDisplayCountry(Locale.ENGLISH)+")");
	}
	private static String alphabetName(String value){
		// Only four-letter codes such as "Latn" are converted, through an "und-" locale, to a name
		// like "Latin"; other values pass through.
		return value == null || !value.matches("[A-Z][a-z]{3}") ? value
				: Locale.forLanguageTag("und-"+value).getDisplayScript(Locale.ENGLISH);
	}
	private List<Choice> displayChoices() {
		var choices = new ArrayList<Choice>();
		// With no block or empty raw text there is nothing to choose, and initUI then clears the
		// pane.
		if(text == null || text.rawtext == null || text.rawtext.isEmpty()) { return choices; }

		for(TextFactoid.Value value : text.representations()){
			List<TEI.DisplayChoice> xmlChoices = List.of();
			if(value.format() == TextData.Format.TEI || value.format() == TextData.Format.EPIDOC){
				// If parsing fails the list stays empty, so the representation still appears once
				// as a single entry.
				try{xmlChoices = TEI.displayChoices(value.text());}
				catch (IOException ignored){} // fall back to a single undivided choice
			}
			var metadata = value;
			// The first XML choice fills in language and script only where the representation has
			// none and the XML value is not blank.
			if(!xmlChoices.isEmpty()){
				var xml = xmlChoices.getFirst();
				metadata = new TextFactoid.Value(value.text(), value.format(),
						value.language() == null && !xml.language().isBlank() ? xml.language() : value.language(),
						value.script() == null && !xml.script().isBlank() ? xml.script() : value.script(),
						value.role());
			}

			// EpiDoc always gives the interpretive edition first and then every other edition
			// option.
			if(value.format() == TextData.Format.EPIDOC){
				choices.add(new Choice(value, metadata, null, "interpretive"));
				for(var edition : EpiDoc.EditionTypeOptions)
					if(!edition.equals("interpretive"))
						choices.add(new Choice(value, metadata, null, edition));
			}
			else if(xmlChoices.stream().noneMatch(option -> option.representation() != null)){
				choices.add(new Choice(value, metadata, null, null));
			}

			// Each XML choice that has a representation becomes its own entry, except ORIGINAL for
			// EpiDoc.
			for(var xml : xmlChoices){
				if(xml.representation() == null || value.format() == TextData.Format.EPIDOC
						&& xml.representation() == TEI.Representation.ORIGINAL){
					continue;
				}
				var language = xml.language().isBlank() ? metadata.language() : xml.language();
				var alphabet = xml.script().isBlank() ? metadata.script() : xml.script();
				// The role is the enum name lowercased, e.g. ORIGINAL gives "original", which
				// originalPreference ranks first.
				var role = xml.representation().name().toLowerCase(Locale.ROOT);
				var selectionMetadata = new TextFactoid.Value(value.text(), value.format(), language, alphabet, role);
				choices.add(new Choice(value, selectionMetadata, xml, null));
			}
		}
		return choices;
	}
	
	/**
	 * Lower numbers are more original; unknown or missing roles rank 1, between original forms and
	 * transliterations.
	 */
	private static int originalPreference(Choice choice){
		return switch(normalized(choice.metadata().role())){
			case "original", "native", "cuneiform" -> 0;
			case "transliteration", "normalization" -> 2;
			case "translation" -> 3;
			default -> 1;
		};
	}
	
	/**
	 * Filling the combo box fires action events, and refreshing keeps the listener from
	 * overwriting the saved preferences with them.
	 */
	private void initUI() {
		if(refreshing){ return; }
		refreshing = true;
		try{
			jRepresentationComboBox.removeAllItems();
			jMetadataPanel.removeAll();
			selectedRepresentation = null;
			representations = displayChoices();
			for(var choice : representations){
				jRepresentationComboBox.addItem(choice);
			}
			var preferred = preferences.get("representation", "");
			var kind = preferences.get("representationKind", "");
			// Falls back to the first part of the stored kind key when no role was saved on its
			// own.
			var role = preferences.get("representationRole", kind.split("\\|", -1)[0]);
			var selected = 0; // default to the most original available representation
			// The strict comparison keeps the earliest entry among equal ranks.
			for(int index = 1; index < representations.size(); index++){
				if(originalPreference(representations.get(index)) < originalPreference(representations.get(selected))) {
					selected = index;
				}
			}
			// Each later match overrides the earlier ones: role, then kind, then full key. With
			// saved key "TEI|translation|english||" and only a plain English translation present,
			// the kind search selects the plain one.
			if(!role.isEmpty()){
				for(int index = 0; index < representations.size(); index++){
					if(normalized(representations.get(index).metadata().role()).equals(role)){
						selected = index;
						break;
					}
				}
			}
			for(int index = 0; index < representations.size(); index++){
				if(representations.get(index).kindKey().equals(kind)){
					selected = index;
					break;
				}
			}
			for(int index = 0; index < representations.size(); index++){
				if(representations.get(index).preferenceKey().equals(preferred)){
					selected = index;
					break;
				}
			}
			// Any action event fired here is still ignored, because refreshing is true;
			// showRepresentation runs below instead.
			if(!representations.isEmpty()){ jRepresentationComboBox.setSelectedIndex(selected); }
			else{ jEditorPane.setText(""); }
		}
		catch(IllegalArgumentException exception){
			representations = List.of();
			// An IllegalArgumentException raised while building choices is shown as plain text:
			// the message, a blank line, then the raw text.
			selectedRepresentation = new TextFactoid.Value(exception.getMessage()+"\n\n"+text.rawtext, TextData.Format.PLAIN, null);
			jEditorPane.setContentType("text/plain");
			jEditorPane.setText(selectedRepresentation.text());
		}
		finally{ refreshing = false; }
		// The combo box is shown only when there is a real choice, meaning more than one entry.
		jRepresentationComboBox.setVisible(representations.size() > 1);
		jMetadataPanel.setVisible(!representations.isEmpty());
		if(!representations.isEmpty()){ showRepresentation(); }
		this.revalidate();
		this.repaint();
	}
	
	private void showRepresentation(){
		if(!(jRepresentationComboBox.getSelectedItem() instanceof Choice choice)){
			return;
		}
		selectedRepresentation = choice.metadata();
		var plainText = selectedRepresentation.format() == TextData.Format.PLAIN;
		// The content type is set before the text because switching kits replaces the document;
		// plain text uses StyledEditorKit, so applyScriptFont still gets a StyledDocument.
		jEditorPane.setContentType(plainText ? "text/plain" : "text/html");
		try{
			String rendered;
			// TEI views come first, then EpiDoc editions; otherwise plain text is shown raw and
			// other formats go through the block's annotatedText.
			if(choice.xmlChoice() != null){
				rendered = TEI.convertXML(choice.source().text(), choice.xmlChoice());
			}
			else if(choice.edition() != null){
				rendered = EpiDoc.convertXML(choice.source().text(), choice.edition());
			}
			else{ rendered = plainText ? choice.source().text() : text.annotatedText(choice.source()); }
			jEditorPane.setText(rendered);
		}
		catch(IOException exception){
			jEditorPane.setContentType("text/plain");
			jEditorPane.setText("Cannot display this representation.\n\n"+choice.source().text());
		}
		applyScriptFont();
		showMetadata(choice);
		this.revalidate();
		// Deferred with invokeLater so the reset runs after the pending layout and the new text
		// starts at the top-left.
		SwingUtilities.invokeLater(() -> jScrollPane.getViewport().setViewPosition(new Point(0, 0)));
	}
	
	/**
	 * The font is loaded and registered on first access to FONT, so only on the first cuneiform
	 * text; failure surfaces as an IllegalStateException from class initialization.
	 */
	private static class CuneiformFont{
		static final Font FONT = load();
		private static Font load(){
			try(var input = TextViewer.class.getResourceAsStream("fonts/NotoSansCuneiform-Regular.ttf")){
				var font = Font.createFont(Font.TRUETYPE_FONT, input);
				GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(font);
				return font;
			}
			catch(IOException | FontFormatException exception){
				throw new IllegalStateException("Cannot load the bundled cuneiform font.", exception);
			}
		}
	}
	private void applyScriptFont(){
		if(!(jEditorPane.getDocument() instanceof StyledDocument document)){ return; }
		try{
			var displayed = document.getText(0, document.getLength());
			// Walks by code point because cuneiform lies outside the Basic Multilingual Plane and
			// takes two chars per character.
			for(int start = 0; start < displayed.length();){
				int codepoint = displayed.codePointAt(start), end = start + Character.charCount(codepoint);
				if(Character.UnicodeScript.of(codepoint) == Character.UnicodeScript.CUNEIFORM){
					// Extends the run to the longest stretch of consecutive cuneiform code points,
					// so each stretch gets one attribute call.
					while(end < displayed.length()
							&& Character.UnicodeScript.of(displayed.codePointAt(end)) == Character.UnicodeScript.CUNEIFORM){
						end += Character.charCount(displayed.codePointAt(end));
					}
					var font = new SimpleAttributeSet();
					StyleConstants.setFontFamily(font, CuneiformFont.FONT.getFamily());
					// Uses at least 18 points, or the pane's own size if larger, and merges into
					// existing attributes rather than replacing them.
					StyleConstants.setFontSize(font, Math.max(18, jEditorPane.getFont().getSize()));
					document.setCharacterAttributes(start, end - start, font, false);
				}
				start = end;
			}
		}
		catch(BadLocationException exception){ throw new IllegalStateException(exception); }
	}
	
	/**
	 * Rebuilt on every show, so rows always describe the current choice.
	 */
	private void showMetadata(Choice choice) {
		jMetadataPanel.removeAll();
		var metadata = choice.metadata();
		var format = new TextFactoid.Value("", metadata.format(), null).label();
		jMetadataPanel.add(new JLabel("Format: "+format, new ImageIcon(Source.getIcon(
				"/org/cymetix/model/technology/knowledge/relationship/Text.png")
				.getScaledInstance(-1, 16, Image.SCALE_SMOOTH)), SwingConstants.LEADING));
		addObjectMetadata("Language", metadata.language(), languageName(metadata.language()), Language.TYPE);
		addObjectMetadata("Alphabet", metadata.script(), alphabetName(metadata.script()), Alphabet.TYPE);
		if(metadata.role() != null && !metadata.role().isBlank()){
			jMetadataPanel.add(new JLabel("Representation: "+metadata.role()));
		}
		if(choice.edition() != null){
			jMetadataPanel.add(new JLabel("Edition: "+(choice.edition().equals("diplomatic") ? "Diplomatic" : "Interpretive")));
		}
	}
	
	private void addObjectMetadata(String title, String raw, String label, RRObjectType type){
		// No row is added when the display label is null or blank.
		if(label == null || label.isBlank()) { return; }
		var object = metadataObject(raw, label, type);
		JLabel value;
		if(object != null){
			// A matching world object becomes a clickable label, and clicks go to whatever
			// listener is set at click time; otherwise a plain label with the type icon and the
			// raw value as tooltip is used.
			value = new RRObjectLabel(object, event -> { if(selectionListener != null){ selectionListener.objectSelected(event); } });
		}
		else{
			value = new JLabel(label, new ImageIcon(type.icon().getScaledInstance(-1, 16, Image.SCALE_SMOOTH)), SwingConstants.LEADING);
			value.setToolTipText(title+": "+raw);
		}
		var row = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		row.setOpaque(false);
		row.add(new JLabel(title + ": "));
		row.add(value);
		jMetadataPanel.add(row);
	}
	
	private RRObject metadataObject(String raw, String label, RRObjectType type){
		// Returns null without a current world. Otherwise it tries an exact name match on the raw
		// value of the right type first. Failing that, it takes the first object of the type whose
		// name equals the raw value or the label, or whose display spelling equals the label
		// ignoring case.
		var world = Directory.getCurrentWorld();
		if(world == null) { return null; }
		var direct = world.object(new Name(raw));
		if(direct != null && direct.type() == type) { return direct; }
		return world.objects(type)
				.filter(object -> object.name().equals(raw) || object.name().equals(label)
						|| object.name().getDisplaySpelling().equalsIgnoreCase(label))
				.findFirst()
				.orElse(null);
	}
	
	@Override
	public TextBlock getData() { return text; }
	
	/**
	 * Holds a single listener; adding another replaces the previous one.
	 */
	private SelectionListener selectionListener = null;
	@Override
	public void addSelectionListener(SelectionListener listener) {
		this.selectionListener = listener;
	}
	
	@Override
	public void removeSelectionListener(SelectionListener listener) {
		this.selectionListener = null;
	}
	
	private CalendarDate markedDate = null;
	/**
	 * Method that specifies the calendar date at which to mark the current view.
	 */
	@Override
	public void setMarkDate(CalendarDate date) {
		this.markedDate = date;
	}
}
