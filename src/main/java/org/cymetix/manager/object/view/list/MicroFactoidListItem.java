package org.cymetix.manager.object.view.list;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.api.relationship.UnresolvedLinkException;
import org.cymetix.api.world.FactoidDatabase;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.engine.handler.Becomes;
import org.cymetix.manager.display.DisplayPositionAction;
import org.cymetix.manager.display.render2d.RenderPolicy;
import org.cymetix.manager.util.SelectionListener;
import org.cymetix.manager.util.UIReference;
import org.cymetix.model.demography.Person;
import org.cymetix.model.demography.physique.Physique;
import org.cymetix.model.technology.knowledge.relationship.TextData;
import org.cymetix.model.technology.knowledge.relationship.TextFactoid;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.structure.relationship.Structure;

/**
 * A renderable in-line factoid container for box lists.
 */
public final class MicroFactoidListItem extends JPanel {
	
	/**
	 * Counts EpiDoc/TEI line-break elements: an "lb" tag, optionally namespace-prefixed (for
	 * example "tei:lb"), followed by whitespace, "/" or ">". The lookahead keeps longer tag names
	 * such as "lbl" from counting.
	 */
	private static final Pattern EPIDOC_LINE = Pattern.compile("<(?:[\\w.-]+:)?lb(?=[\\s/>])");
	
	/**
	 * Builds a one-line summary for a text value. Null or blank text gives "No text". Lengths are
	 * counted in code points, so a surrogate pair counts as one character.
	 */
	static String summarizeText(String text, TextData.Format format) {
		if (text == null || text.isBlank())
			return "No text";
		else {
			if (format == TextData.Format.PLAIN || format == TextData.Format.MARKDOWN) {
				// Only plain or Markdown text under 500 code points is shown inline, with
				// whitespace runs collapsed. Longer text, and every other non-EpiDoc format, falls
				// through to the line estimate below.
				if (text.codePointCount(0, text.length()) < 500) {
					return text.replaceAll("\\s+", " ").strip();
				}
			}
			if (format == TextData.Format.EPIDOC || format == TextData.Format.TEI) {
				long lines = EPIDOC_LINE.matcher(text).results().count();
				// A document without any line-break element still reports one line.
				lines = Math.max(1, lines);
				return lines + (lines==1 ? " line of text" : " lines of text");
			} else {
				// Estimate how many plain text lines this is
				var lines = text.lines()
						.mapToLong(line -> Math.max(1, (line.codePointCount(0, line.length()) + 79L) / 80L))
						.sum();
				// Each source line counts as ceil(codePoints / 80), at least 1. For example, lines
				// of 170 and 0 code points give 3 + 1 = 4, so "About 4 lines of text".
				return "About "+lines+(lines==1?" line of text":" lines of text");
			}
		}
	}
	
	/** Color used to highlight user factoids */
	private static Color userFactoidColor = new Color(60, 80, 150);
	
	/**
	 * Shared setup that every public constructor runs first, before it adds any labels. The popup
	 * listener highlights the item while its menu is open, then restores the highlight that
	 * matches isSelected when the menu closes or is cancelled.
	 */
	private MicroFactoidListItem() {
		super();
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setOpaque(false);
		setMinimumSize(new Dimension(200, 18));
		setBorder(normalBorder);
		
		jPopupMenu.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent evt) {
				setSelectionBackground(true);
			}
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent evt) {
				setSelectionBackground(isSelected);
			}
			@Override
			public void popupMenuCanceled(PopupMenuEvent evt) {
				setSelectionBackground(isSelected);
			}
		});
	}
	
	/**
	 * Create a new factoid item for a relationship
	 * @param r
	 * @param f
	 * @param o_fromTheirPerspective
	 * @param objectSelectionListener
	 */
	public MicroFactoidListItem (
			Relationship r,
			Factoid f,
			RRObject o_fromTheirPerspective,
			SelectionListener objectSelectionListener
	) {
		this();
		
		this.factoid = f;

		this.date = factoid.date;
		if (date != null) {
			add(new DateLabel(date, createDisplayPositionAction(o_fromTheirPerspective, date)));
		}

		//***** Relationship factoids are a special set of factoids with competing descriptions.
		// Short relationship description is "X is [Y]" or "X has [Y]" (tokenized).
		if (!f.content.contains("] is [") && !f.content.contains("] has [")) {
			// For those relationship factoids without tokens, display the description verbatim.
			add(new ContentLabel.Compressible(factoid.content, factoid.content));
		} else {
			// For factoids with tokens, reconstruct to allow semantic icons for linked objects.
			try {
				// Throws UnresolvedLinkException when the other object cannot be resolved. The
				// catch repeats the same layout using the other party's Name instead.
				RRObject o_other = r.getOther(o_fromTheirPerspective);
				@SuppressWarnings("unchecked")
				Class<? extends Relationship> rclass = (Class<? extends Relationship>)r.getClass();
				Class<? extends RelationshipLink> lclass = r.getRelationshipLinkClass(o_other);

				add(new RelationshipLabel(r, rclass, lclass));
				//___Add "is" label (or spacer if the link class has a custom "is" verb)
				if (lclass != null && lclass.isAnnotationPresent(RelationshipLink.DisplayAs.class) && RenderPolicy.RelationshipDisplay.policy() != RenderPolicy.RelationshipDisplayOption.SHOW_RAW) {
					//___Link class has custom "is" verb translation.
				} else {
					//___Link class does not have custom "is" verb translation, or RAW display is used.
					if (f.content.contains("] is [")) {
						add(new ContentLabel("is"));
					} else if (f.content.contains("] has [")) {
						add(new ContentLabel(" has "));
					} else {
						add(new ContentLabel("="));
					}
				}

				add(new RRObjectLabel(o_other, objectSelectionListener));
			} catch (UnresolvedLinkException ex) {
				// The linked relationship object couldn't be resolved, so link by name instead.
				Name n_other = r.getOther(o_fromTheirPerspective.name());
				@SuppressWarnings("unchecked")
				Class<? extends Relationship> rclass = (Class<? extends Relationship>)r.getClass();
				Class<? extends RelationshipLink> lclass = r.getRelationshipLinkClass(n_other);

				add(new RelationshipLabel(r, rclass, lclass));
				//___Add "is" label (or spacer if the link class has a custom "is" verb)
				if (lclass != null && lclass.isAnnotationPresent(RelationshipLink.DisplayAs.class) && RenderPolicy.RelationshipDisplay.policy() != RenderPolicy.RelationshipDisplayOption.SHOW_RAW) {
					//___Link class has custom "is" verb translation.
				} else {
					//___Link class does not have custom "is" verb translation, or RAW display is used.
					if (f.content.contains("] is [")) {
						add(new ContentLabel("is"));
					} else if (f.content.contains("] has [")) {
						add(new ContentLabel(" has "));
					} else {
						add(new ContentLabel("="));
					}
				}

				add(new RRObjectLabel(n_other, objectSelectionListener));
			}
		}

		// Date labels are excluded, so they keep their normal look on erroneous or voided
		// factoids.
		if (factoid.isError) {
			for (Component c : getComponents()) {
				if (c instanceof ContentLabel && !(c instanceof DateLabel)) {
					((ContentLabel)c).markAsError("Factoid generates an engine error. (p)");
				}
			}
		}
		if (factoid.isVoided) {
			for (Component c : getComponents()) {
				if (c instanceof ContentLabel && !(c instanceof DateLabel)) {
					((ContentLabel)c).markAsVoid("Factoid has been voided. (p)");
				}
			}
		}
		
		// Only the labels added so far relay clicks. The glue and note label added below do not.
		for (Component c : getComponents()) {
			c.addMouseListener(ma);
		}
		
		// The glue pushes the note label, when present, to the right edge.
		add(Box.createHorizontalGlue());
		
		if (factoid.notes != null && !factoid.notes.isEmpty()) {
			add(new NoteLabel(factoid.notes));
		}
		
	}
	
	/**
	 * Create a new factoid item for a historical event.
	 * @param e
	 * @param o
	 * @param objectSelectionListener
	 */
	@Deprecated
	public MicroFactoidListItem (
			RREvent e,
			RRObject o,
			SelectionListener objectSelectionListener
	) {
		this();
		
		// The event class must carry HistoricalMeaning. Its value is passed to every preposition
		// label below.
		String eHistoricalMeaning = e.getClass().getAnnotation(MetaDataAnnotations.HistoricalMeaning.class).value();
		
		//___date label
		this.date = e.getDate();
		add(new DateLabel(e.getDate(), createDisplayPositionAction(o, e.getDate())));

		
		//___role label - displayed before event label except for persons and cities
		boolean roleShownAfter = o.type() == Person.TYPE || o.type() == City.TYPE;
		RelationshipLabel jRoleLabel = null;
		if (e instanceof Becomes) {
			jRoleLabel = new RelationshipLabel(((Becomes)e).role(), true);
		}
		if (!roleShownAfter && jRoleLabel != null) {
			add(jRoleLabel);
		}
		
		//___event label
		add(new EventLabel(e.getClass(), e.getName(), createDisplayPositionAction(o, date)));
		
		//___role label - displayed after event label only for persons and cities
		if (roleShownAfter && jRoleLabel != null) {
			add(jRoleLabel);
		}
		
		//___After the event label, add labels for each additional object defined by the event.
		if (e.hasObject(o)) {
			Name other = e.getOtherObjectName(o.name());
			if (other != null) {
				new PrepositionLabel(e.getPreposition(other), other, eHistoricalMeaning, objectSelectionListener)
				.forEach(c -> add(c));
			}
		} else if (e instanceof RREvent.HasOtherParties) {
			//___Add labels for both other parties of the event.
			if (e.getObject1() != null) {
				new PrepositionLabel(e.getPreposition(e.getObject1()), e.getObject1Name(), eHistoricalMeaning, objectSelectionListener)
				.forEach(c -> add(c));
			}
			if (e.getObject2() != null) {
				new PrepositionLabel(e.getPreposition(e.getObject2()), e.getObject2Name(), eHistoricalMeaning, objectSelectionListener)
				.forEach(c -> add(c));
			}
		} 
		
		if (   e.getClass().isAnnotationPresent(RREvent.AssociatedWithModelData.class)
			&& e.getClass().getAnnotation(RREvent.AssociatedWithModelData.class).value() != null
			&& !e.getClass().getAnnotation(RREvent.AssociatedWithModelData.class).value().isEmpty()) {
			String hasAssociatedData = e.getClass().getAnnotation(RREvent.AssociatedWithModelData.class).value();
			ContentLabel associatedDataLabel = new ContentLabel.Compressible("("+hasAssociatedData+")",
					"This event also sets "+hasAssociatedData+" (as would a separate data factoid).");
			associatedDataLabel.setForeground(Color.LIGHT_GRAY);
			add(associatedDataLabel);
		}
		
		add(Box.createHorizontalGlue());
		
		// This constructor never sets factoid, so the mouse adapter ignores clicks on event items.
		for (Component c : getComponents()) {
			c.addMouseListener(ma);
		}
		
		try {
			e.getFactoids().stream()
			.filter(f -> f.notes != null)
			.filter(f -> !f.notes.isEmpty())
			.forEach(f -> add(new NoteLabel(f.notes)));
		} catch (FactoidDatabase.FactoidDatabaseException ex) {
			// A database failure is only printed. The item is still built, without the remaining
			// notes.
			ex.printStackTrace();
		}
		
	}
	
	/** Create a new factoid item for a plain factoid. */
	public MicroFactoidListItem (
			Factoid f,
			RRObject o,
			SelectionListener objectSelectionListener
	) {
		this();
		
		//___date label
		this.date = f.date;
		this.factoid = f;
		if (date != null) {
			add(new DateLabel(f.date, createDisplayPositionAction(o, f.date)));
		}

		ContentLabel label = new ContentLabel.Compressible(f.content, f.content);
		if (f.isError) {
			label.markAsError("Factoid generates an engine error. (f)");
		}
		if (f.isVoided) {
			label.markAsVoid("Factoid has been voided. (f)");
		}
		add(label);
		
		for (Component c : getComponents()) {
			c.addMouseListener(ma);
		}
		
		add(Box.createHorizontalGlue());
		
		if (f.notes != null && !f.notes.isEmpty()) {
			add(new NoteLabel(f.notes));
		}
		
	}

	public MicroFactoidListItem (
			Proposal p,
			SelectionListener objectSelectionListener
	) {
		this();
		
		// The first factoid drives the metadata, user, error, void and notes handling below, so
		// the proposal must have one.
		this.factoid = p.getFirstFactoid();
		
		//___date label
		this.date = p.getProposalDate();
		// date must be assigned before createDisplayPositionAction(p), which reads the field.
		if (date != null) {
			add(new DateLabel(date, createDisplayPositionAction(p)));
		}
		
		// For "altname"/"displayname" content, the text before the first '[' becomes the label.
		// The text between the first '[' and the first ']' after it is the language. For example, "altname
		// [Latin] Roma" gives "altname " and "Latin".
		if (factoid.isMetaData()) {
			//___"metadata" label
			if (   (factoid.content.startsWith("altname") || factoid.content.startsWith("displayname")) 
				&& factoid.content.contains("[")
				&& factoid.content.indexOf(']', factoid.content.indexOf('[')) >= 0) {
				//___Plain content label - "altname: "
				add(new ContentLabel(factoid.content.substring(0, factoid.content.indexOf('[')), factoid.content));
				//___RRObject label for language in which name is written
				String language = factoid.content.substring(factoid.content.indexOf('[')+1, factoid.content.indexOf(']', factoid.content.indexOf('[')));
				RRObject languageAsObject = Directory.getCurrentWorld().object(language);
				// Falls back to a name-only link when the current world has no object with that
				// name.
				if (languageAsObject == null) {
					//___Use a linked name only if the object can't be found.
					add(new RRObjectLabel(new Name(language), objectSelectionListener));
				} else {
					add(new RRObjectLabel(languageAsObject, objectSelectionListener));
				}
			} else {
				//___Plain compressible content label
				add(new ContentLabel.Compressible(factoid.content, factoid.content));
			}
		} else if (p.isDoesNotExist()) {
			//___"does not exist" label
			add(new ContentLabel(factoid.content, "There is evidence this object does not exist on this date."));
		} else if (p.isDataProposal()) {
			//___Relationship icon and/or verb
			Class<? extends Relationship> rclass = p.getRelationshipClass();
			Class<? extends RelationshipLink> lclass = p.getRelationshipLinkClass();
			if (rclass != null) {
				// The type is hidden when the data is not a name reference.
				add(new RelationshipLabel(rclass, lclass, p.getProposer().type()).hidetype(!p.dataAsName().isPresent()));
			}
			if (TextFactoid.isTextField(p.dataName())) {
				String summary;
				try {
					var texts = TextFactoid.representations(p.data());
					// Only the first representation is summarized. The total count is appended
					// when there are several.
					var text = texts.getFirst();
					summary = summarizeText(text.text(), text.format());
					if (texts.size() > 1) {
						summary += " (" + texts.size() + " representations)";
					}
				} catch (IllegalArgumentException ex) {
					// IllegalArgumentException from parsing the text data is shown as unreadable
					// formatting rather than failing the item.
					summary = "Text with unreadable formatting";
				}
				add(new ContentLabel.Compressible("text = " + summary));
			} else if (p.dataName().equals("PATTERN3D") || rclass == Structure.class || rclass == Physique.class) {
				//___Geometry, structure and physique data are shown as a plain compressible value.
				add(new ContentLabel.Compressible(p.dataName().toLowerCase() + " = " + p.data()));
			} else {
				if (p.dataAsName().isPresent()) {
					//___Property reference verb, for example "is" or "has"
					if (lclass == null || !lclass.isAnnotationPresent(RelationshipLink.DisplayAs.class) || RenderPolicy.RelationshipDisplay.policy() == RenderPolicy.RelationshipDisplayOption.SHOW_RAW) {
						if (p.dataVerb() == Proposal.Verb.IS || p.dataVerb() == Proposal.Verb.ARE) {
							//___IS, ARE -> "is", "are"
							add(new ContentLabel(p.dataVerb().name().toLowerCase()));
						}
						if (p.dataVerb() == Proposal.Verb.HAS || p.dataVerb() == Proposal.Verb.HAVE) {
							//___HAS, HAVE -> "<name> = "
							add(new ContentLabel(p.dataName().toLowerCase() + " = "));
						}
					}
					try {
						//___Property reference to a named object
						if (p.dataAsObject() != null) {
							add(new RRObjectLabel(p.dataAsObject(), objectSelectionListener));
						}
					} catch (ProposalException.CascadableProposalException e) {
						// When the object cannot be resolved, the item links by name, or by NONAME
						// if there is no name.
						add(new RRObjectLabel(p.dataAsName().orElse(Name.NONAME), objectSelectionListener));
					}
				} else if (p.hasDataTokens()) {
					try {
						add(new ContentLabel(p.dataName().toLowerCase() + " = "));
						// Tokens are resolved to a nesting depth of at most 8
						for (Proposal.DataToken token : p.dataAsTokens(8)) {
							if (token instanceof Proposal.NameToken ntoken) {
								if (ntoken.object().isPresent()) {
									add(new RRObjectLabel(ntoken.object().get(), objectSelectionListener));
								} else if (ntoken.name().isPresent()) {
									add(new RRObjectLabel(ntoken.name().get(), objectSelectionListener));
								} else {
									// All name tokens should have either a name or an object property set.
									add(new ContentLabel(token.data));
								}
							} else {
								add(new ContentLabel(token.data));
							}
						}
					} catch (ProposalException.CascadableProposalException ex) {
						add(new RRObjectLabel(p.dataAsName().orElse(Name.NONAME), objectSelectionListener));
					}
				} else {
					//___Property reference to a non-named object (no alias defined), for example "98"
					//___Otherwise, property reference is a plain value.
					add(new ContentLabel.Compressible(p.dataName().toLowerCase() + " = " + p.data(), createDisplayPositionAction(p)));
				}
			}
			add(Box.createHorizontalGlue());
		} else if (p.isEventProposal() && p.eventClass() != null) {
			//___Relationship icon and/or verb
			Class<? extends Relationship> rclass = p.getRelationshipClass();
			Class<? extends RelationshipLink> lclass = p.getRelationshipLinkClass();
			if (rclass != null && p.eventClass() == Becomes.class) {
				add(new RelationshipLabel(rclass, lclass, p.getProposer().type()).hideverb());
			}
			add(new EventLabel(p.eventClass(), p.phraseAsName(Proposal.Preposition.KNOWNAS).orElse(Name.NONAME), createDisplayPositionAction(p)));
			//___RRObject or alias labels
			Proposal.PrepositionalPhrase phrase_prior = null;
			for (Proposal.PrepositionalPhrase phrase : p.phrases()) {
				// KNOWNAS is already used as the event label's name at line 446. Skipping it also
				// keeps it out of phrase_prior, so "and" is judged only between the phrases that
				// are shown.
				if (phrase.preposition() == Proposal.Preposition.KNOWNAS) {
					continue;
				} else if (phrase_prior != null && phrase.isConjunction(phrase_prior)) {
					add(new ContentLabel("and"));
				}
				new PrepositionLabel(phrase, objectSelectionListener)
				.forEach(c -> add(c));
				phrase_prior = phrase;
			}
			p.quote().ifPresent(quote -> {
				add(new ContentLabel("\"" + quote + "\""));
			});
			if (   p.eventClass().isAnnotationPresent(RREvent.AssociatedWithModelData.class)
				&& p.eventClass().getAnnotation(RREvent.AssociatedWithModelData.class).value() != null
				&& !p.eventClass().getAnnotation(RREvent.AssociatedWithModelData.class).value().isEmpty()) {
				String hasAssociatedData = p.eventClass().getAnnotation(RREvent.AssociatedWithModelData.class).value();
				ContentLabel associatedDataLabel = new ContentLabel.Compressible("("+hasAssociatedData+")",
						"This event also sets "+hasAssociatedData+" (as would a separate data factoid).");
				associatedDataLabel.setForeground(Color.LIGHT_GRAY);
				add(associatedDataLabel);
			}

		}
		
		//___If user-defined, set text as dark blue
		if (factoid.isUser()) {
			for (Component c : getComponents()) {
				if (c instanceof ContentLabel && !(c instanceof DateLabel)) {
					((ContentLabel)c).setForeground(userFactoidColor);
				}
			}
		}
			
		if (factoid.isError) {
			for (Component c : getComponents()) {
				if (c instanceof ContentLabel && !(c instanceof DateLabel)) {
					((ContentLabel)c).markAsError("Factoid generates an engine error.");
				}
			}
		}
		if (factoid.isVoided) {
			for (Component c : getComponents()) {
				if (c instanceof ContentLabel && !(c instanceof DateLabel)) {
					((ContentLabel)c).markAsVoid("Factoid has been voided.");
				}
			}
		}
		
		for (Component c : getComponents()) {
			c.addMouseListener(ma);
		}
		
		add(Box.createHorizontalGlue());
		
		if (factoid.notes != null && !factoid.notes.isEmpty()) {
			add(new NoteLabel(factoid.notes));
		}
		

	}
	
	public void showDate(boolean showDate) {
		for (Component c : getComponents()) {
			if (c instanceof DateLabel) {
				c.setVisible(showDate);
			}
		}
	}

	private CalendarDate date = null;
	public CalendarDate getDate() {
		return date;
	}

	private Factoid factoid = null;
	public Factoid getFactoid() {
		return factoid;
	}
	public Citation getCitation() {
		return factoid == null ? null : factoid.citation;
	}
	
	private boolean isSelected = false;
	public boolean isSelected() {
		return isSelected;
	}
	public void setSelected(boolean isSelected) {
		// Skips the repaint when the state does not change.
		if (this.isSelected == isSelected) return;
		this.isSelected = isSelected;
		setSelectionBackground(isSelected);
	}
	/** Sets the background color for highlighted or non-highlighted */
	private void setSelectionBackground(boolean isSelected) {
		// The item is opaque only while selected, so an unselected item shows its parent through
		// it. A null background inherits the parent's colour.
		setOpaque(isSelected);
		setBackground(isSelected ? UIReference.COLOR_SELECTION : null);
		repaint();
	}
	
	private boolean isEditable = false;
	public boolean isEditable() {
		return isEditable;
	}
	public void setEditable(boolean isEditable) {
		if (this.isEditable == isEditable) return;
		// The flag is only stored here.
		this.isEditable = isEditable;
	}
	
	/**
	 * Uses the date field rather than a parameter. If the proposer does not exist on that date,
	 * the action positions by date alone.
	 */
	private DisplayPositionAction createDisplayPositionAction(Proposal p) {
		if (p.getProposer().existsOn(date)) {
			return new DisplayPositionAction(p.getProposer().stateOn(date));
		} else {
			return new DisplayPositionAction(date);
		}
	}
	
	private DisplayPositionAction createDisplayPositionAction(RRObject o, CalendarDate date) {
		if (o.existsOn(date)) {
			return new DisplayPositionAction(o.stateOn(date));
		} else {
			return new DisplayPositionAction(date);
		}
	}
	
	private static final Border normalBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
	
	// Popup menu for a single factoid item
	JPopupMenu jPopupMenu = new JPopupMenu();
	
	/* Relays mouse clicks on the child labels to the registered listener,
	 * with coordinates converted to this item.
	 */
	MouseAdapter ma = new MouseAdapter() {
		@Override
		public void mouseClicked(MouseEvent e) {
			// Items without a factoid (event items) relay nothing.
			if (factoid == null) return;
			
			//___Rebuild point with relative coordinates to this cell
			//___Return other parameters as built by component gathering event.
			Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), MicroFactoidListItem.this);
			// Only the source and the x/y point are rebuilt relative to this item. Time,
			// modifiers, screen position, click count, popup trigger and button are copied
			// unchanged.
			MouseEvent e1 = new MouseEvent(
					MicroFactoidListItem.this,
					e.getID(),
					e.getWhen(),
					e.getModifiersEx(),
					p.x, p.y,
					e.getXOnScreen(),
					e.getYOnScreen(),
					e.getClickCount(),
					e.isPopupTrigger(),
					e.getButton()
			);
			
			// A listener must be set through addMouseSelectionListener before any click on an item
			// with a factoid.
			relayMouseListener.mouseClicked(e1);
		}
	};
		
	private MouseListener relayMouseListener = null;
	
	/** Sets the listener that receives mouse clicks relayed from this item's labels. */
	public void addMouseSelectionListener(MouseListener listener) {
		// Replaces any earlier listener. Only one is kept.
		this.relayMouseListener = listener;
	}
	
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		for (Component c : getComponents()) {
			if (c instanceof JLabel) {
				s.append(((JLabel)c).getText());
				s.append(" ");
			}
		}
		// trim drops the separator appended after the last label.
		return s.toString().trim();
	}
	
	public String toJSON() {
		StringBuilder s = new StringBuilder();
		for (Component c : getComponents()) {
			if (c instanceof JLabel) {
				if (c instanceof DateLabel c_d) {
					//___Date label
					s.append(c_d.getDate().toString());
				} else if (c instanceof RelationshipLabel c_r) {
					//___Relationship label - use double curly braces to distinguish icon relationship
					c_r.icon().ifPresent(iconimage -> {
						// Double braces mark an icon, so it cannot be confused with the
						// "[name:type]" object form.
						s.append("{{").append(iconimage).append("}}");
					});
					s.append(c_r.getText().trim());
				} else if (c instanceof RRObjectLabel c_o) {
					Name name = c_o.getLinkedObjectName();
					String type = c_o.getLinkedObjectType().map(t -> t.shortName()).orElse("Unknown");
					// Written as "[name:type]", with "Unknown" when the object type is absent.
					s.append("[").append(name).append(":").append(type).append("]");
				} else {
					String content = ((JLabel)c).getText().trim();
					if (content.startsWith("<html")) {
						//___Strip out the <html><body> wrapper
						content = content.substring("<html><body style=\"width:800px;\" >".length(), content.indexOf("</body>"));
					}
					// Each unlinked label is capped at 100 characters before the geometry
					// placeholders below are checked.
					if (content.length() > 100) {
						//___Limit non-linked objects to 100 characters
						content = content.substring(0, 100);
					}
					// Bulky geometry values are replaced by "(...)" placeholders.
					if (content.startsWith("region = ")) { content = "region = (...)"; }
					if (content.startsWith("regions = ")) { content = "regions = (...)"; }
					if (content.startsWith("route = ")) { content = "route = (...)"; }
					if (content.startsWith("pattern3d = ")) { content = "pattern3d = (...)"; }
					s.append(content);
				}
				s.append(" ");
			}
		}
		
		//___Limit all objects to 100 characters total
		if (s.length() > 100) {
			// The whole string is also cut to 100 characters, then trimmed, so the result can be
			// shorter than 100.
			s.setLength(100);
		}
		return s.toString().trim();
	}

}
