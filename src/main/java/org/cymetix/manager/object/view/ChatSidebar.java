/*
 * Shows a scripted question-and-answer chat for the selected object in a Swing sidebar, with an
 * optional 3D pattern viewer drawn behind the scrolling conversation. setObject stops any talking
 * animation, reads the display date, refreshes the header, starts a background viewer load,
 * fetches dialog JSON and then renders the opening lines. The conversationHistory list is the
 * model: every change appends lines to it and rebuildConversation recreates all panel rows from
 * it, with suggestion buttons placed last. Clicking a suggestion runs ask, which marks the entry
 * as asked in the ChatDialog tree, appends the exchange and recomputes suggestions. A change of
 * display date through setDisplayPosition clears every asked flag and restarts the conversation.
 */
package org.cymetix.manager.object.view;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Name;
import org.cymetix.api.data.view.Pattern3DView;
import org.cymetix.api.data.view.RRDataViewFactory;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.server.WebSite;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.sidebar.SidebarFullPane;
import org.cymetix.manager.sidebar.SidebarListener;

/**
 * Character chat sidebar for any selected object with dialog available.
 */
public class ChatSidebar extends JPanel implements SidebarFullPane {

	private static final Logger log = Logger.getLogger(ChatSidebar.class.getSimpleName());

	/**
	 * Caps both the list returned by ChatDialog.suggestionsFor and the number of buttons shown.
	 */
	private static final int MAX_SUGGESTIONS = 3;
	/**
	 * Talking lasts SPEAKING_MILLISECONDS per SPEAKING_CHARACTERS of response text; for example, a
	 * 140-character reply plays "Talk" for 140 * 3000 / 70 = 6000 ms.
	 */
	private static final int SPEAKING_MILLISECONDS = 3000;
	private static final int SPEAKING_CHARACTERS = 70;
	/**
	 * Pixel size of the citation button and of the icons drawn on it and in the citation popup.
	 */
	private static final int CITATION_ICON_SIZE = 16;

	private static final Color SIDEBAR_BACKGROUND = new Color(244, 244, 244);
	private static final Color CHARACTER_BACKGROUND = Color.WHITE;
	private static final Color USER_BACKGROUND = new Color(224, 240, 255);
	private static final Color SUGGESTION_BACKGROUND = new Color(250, 225, 250);
	private static final Color SUGGESTION_BORDER = new Color(220, 0, 220);
	private static final Color SECONDARY_TEXT = new Color(110, 110, 110);
	/**
	 * Translucent black (alpha 45) filled under each bubble, offset to look like a drop shadow.
	 */
	private static final Color SHADOW_COLOR = new Color(0, 0, 0, 45);

	private final JLabel jTitleLabel = new JLabel("Character Chat");
	private final JLabel jSubtitleLabel = new JLabel("Talk with a digital historical re-enactor");
	private final JButton jCloseButton = new JButton();
	private final JPanel jViewerPanel = new JPanel(new BorderLayout());
	private final JPanel jConversationPanel = new ConversationPanel();
	private final JScrollPane jConversationScrollPane = new JScrollPane(jConversationPanel);
	/**
	 * Stacks the viewer and the conversation in one area: the viewer sits at the top at its
	 * preferred height on the default layer, and the scroll pane covers the whole area on the
	 * higher palette layer, so messages scroll over the viewer.
	 */
	private final JLayeredPane jConversationOverlayPane = new JLayeredPane() {
		@Override
		public void doLayout() {
			// Only the viewer's preferred height is used; its width always follows the overlay's
			// width.
			Dimension viewerSize = jViewerPanel.getPreferredSize();
			jViewerPanel.setBounds(0, 0, getWidth(), viewerSize.height);
			jConversationScrollPane.setBounds(0, 0, getWidth(), getHeight());
		}
	};

	/**
	 * Keeps track of the visible suggestion rows so they can be removed when a question is asked.
	 */
	private final List<JComponent> activeSuggestionComponents = new ArrayList<>();

	/**
	 * Persists the conversation so it can be fully rebuilt.
	 */
	private final List<ConversationLine> conversationHistory = new ArrayList<>();

	/**
	 * Created on the first successful 3D load and reused for later objects; stays null when no
	 * object has had a viewer.
	 */
	private Pattern3DViewer pattern3DViewer = null;
	private ChatDialog chatDialog = null;
	private RRObject selectedObject = null;
	/**
	 * Date the conversation was last rendered for; setDisplayPosition compares against it, and
	 * getCurrentDisplayDate falls back to it.
	 */
	private CalendarDate currentDate = CalendarDate.NOW;
	/**
	 * Next free grid row in the conversation panel; row 0 is kept for the top spacer, so
	 * clearConversationPanel resets it to 1.
	 */
	private int conversationRow = 0;
	/**
	 * Pending one-shot timer that switches the viewer back to "Idle"; null when no speech is
	 * playing.
	 */
	private Timer returnToIdleTimer = null;

	private DisplayPosition dp = null;
	/**
	 * Each listener slot holds a single listener, and an add call replaces whatever was there.
	 */
	private ActionListener closeListener = null;
	private ActionListener resizeListener = null;
	private SidebarListener editListener = null;

	/**
	 * Creates an empty chat sidebar.
	 */
	public ChatSidebar() {
		initUI();
	}

	/**
	 * Creates a chat sidebar for the given object.
	 * @param object selected object
	 */
	public ChatSidebar(RRObject object) {
		this();
		setObject(object);
	}

	/**
	 * Retrieves the selected object.
	 * @return selected object
	 */
	public RRObject getObject() {
		return selectedObject;
	}

	/**
	 * Changes the selected object and updates the chat UI.
	 * @param object selected object
	 */
	public final void setObject(RRObject object) {
		// Cancels a pending return-to-idle timer so it cannot fire after the object changes.
		stopTalkingAnimation();

		selectedObject = object;
		// Refreshing the stored date here keeps later setDisplayPosition calls from seeing a
		// change that this render already covers.
		currentDate = getCurrentDisplayDate();
		updateHeader();
		// The viewer loads in the background, but the dialog loads on the calling thread and must
		// finish before renderConversation reads chatDialog.
		loadPatternViewer();
		loadDialog();
		renderConversation();
		notifyResizeRequested();
	}

	/**
	 * Allows the owner to supply dialog JSON.
	 * @param raw JSON dialog text
	 */
	public void setDialogJson(String raw) {
		// A parse failure leaves chatDialog null, so the rendered conversation shows the "no
		// dialog" message instead of suggestions.
		try {
			chatDialog = ChatDialog.fromJson(raw);
		} catch (Exception ex) {
			chatDialog = null;
			log.log(java.util.logging.Level.WARNING, "Could not load chat dialog JSON.", ex);
		}

		// Rendering restarts the conversation, dropping any exchange shown for the previous
		// dialog.
		renderConversation();
		notifyResizeRequested();
	}

	/**
	 * Builds a two-row layout: the header in row 0 takes only its height, and the overlay in row 1
	 * takes all extra space.
	 */
	private void initUI() {
		setBackground(SIDEBAR_BACKGROUND);
		setMaximumSize(new Dimension(295, Integer.MAX_VALUE));
		setMinimumSize(new Dimension(220, 160));
		setPreferredSize(new Dimension(295, 740));
		setLayout(new GridBagLayout());

		JPanel jHeaderPanel = new JPanel(new GridBagLayout());
		jHeaderPanel.setOpaque(false);

		jTitleLabel.setFont(new Font("Helvetica Neue", Font.BOLD, 18));
		jTitleLabel.setHorizontalAlignment(SwingConstants.LEFT);

		jSubtitleLabel.setFont(new Font("Helvetica", Font.PLAIN, 11));
		jSubtitleLabel.setForeground(SECONDARY_TEXT);

		jCloseButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/close_small.png")));
		jCloseButton.setToolTipText("Close this sidebar.");
		jCloseButton.setBorderPainted(false);
		jCloseButton.setContentAreaFilled(false);
		jCloseButton.setFocusPainted(false);
		jCloseButton.setMargin(new Insets(0, 0, 0, 0));
		// Forwards the click to the single close listener with this sidebar as source and "Close"
		// as command.
		jCloseButton.addActionListener((ActionEvent evt) -> {
			if (closeListener != null) {
				closeListener.actionPerformed(new ActionEvent(this, 0, "Close"));
			}
		});

		// Header grid: title in row 0, subtitle in row 1, and the close button in column 1
		// spanning both rows at the top right.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1.0;
		gbc.insets = new Insets(8, 8, 0, 4);
		jHeaderPanel.add(jTitleLabel, gbc);

		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1.0;
		gbc.insets = new Insets(2, 8, 8, 4);
		jHeaderPanel.add(jSubtitleLabel, gbc);

		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.gridheight = 2;
		gbc.anchor = GridBagConstraints.NORTHEAST;
		gbc.insets = new Insets(6, 0, 0, 6);
		jHeaderPanel.add(jCloseButton, gbc);

		jViewerPanel.setOpaque(false);
		// Hidden until a 3D view loads with at least one pattern.
		jViewerPanel.setVisible(false);
		// This preferred height is the band the overlay layout gives to the viewer.
		jViewerPanel.setPreferredSize(new Dimension(275, 220));
		jViewerPanel.setBorder(BorderFactory.createEmptyBorder(0, 6, 6, 6));

		// The panel, scroll pane and viewport are all transparent so the viewer behind them shows
		// through the empty part of the conversation.
		jConversationPanel.setOpaque(false);

		jConversationScrollPane.setOpaque(false);
		jConversationScrollPane.setBorder(BorderFactory.createEmptyBorder());
		// With horizontal scrolling off and the panel tracking viewport width, the HTML labels
		// wrap instead of widening the view.
		jConversationScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		jConversationScrollPane.getVerticalScrollBar().setUnitIncrement(16);
		jConversationScrollPane.getViewport().setOpaque(false);

		jConversationOverlayPane.setOpaque(false);
		jConversationOverlayPane.setPreferredSize(new Dimension(275, 600));
		jConversationOverlayPane.add(jViewerPanel, JLayeredPane.DEFAULT_LAYER);
		jConversationOverlayPane.add(jConversationScrollPane, JLayeredPane.PALETTE_LAYER);

		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		add(jHeaderPanel, gbc);

		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		add(jConversationOverlayPane, gbc);
	}

	/**
	 * With no object, restores the default title, icon-free, and subtitle; otherwise spells the
	 * name for the current display date and default locale.
	 */
	private void updateHeader() {
		if (selectedObject == null) {
			jTitleLabel.setText("Character Chat");
			jTitleLabel.setIcon(null);
			jSubtitleLabel.setText("Talk with a digital historical re-enactor");
			return;
		}

		String displayName = selectedObject.name().getDisplaySpelling(
				new Name.DisplayCondition(getCurrentDisplayDate(), Locale.getDefault()));

		jTitleLabel.setText(displayName);
		// Uses the subtype icon when the subtype and its icon are both present, otherwise the type
		// icon.
		jTitleLabel.setIcon(new ImageIcon(selectedObject.subtype() == null || selectedObject.subtype().icon() == null
				? selectedObject.type().icon()
				: selectedObject.subtype().icon()));
		jSubtitleLabel.setText("Digital historical re-enactor chat");
	}

	private void loadPatternViewer() {
		// Clears and hides the viewer first so a viewer from the previous object is never shown
		// for the new one.
		jViewerPanel.removeAll();
		jViewerPanel.setVisible(false);
		notifyResizeRequested();

		// The selected object is captured in a local so the background task can later tell whether
		// the selection has moved on.
		RRObject object = selectedObject;
		if (object == null) {
			return;
		}

		Optional<Class<? extends Relationship>> relationship = findPattern3DRelationship(object);
		if (relationship.isEmpty()) {
			return;
		}

		// Builds the view on a virtual thread so the Swing event thread is not blocked; a null
		// view or one without patterns leaves the viewer hidden.
		Thread.ofVirtual().start(() -> {
			try {
				Pattern3DView view = RRDataViewFactory.createPattern3DView(object, relationship.get());
				if (view == null || view.patterns == null || view.patterns.isEmpty()) {
					return;
				}

				// Back on the event thread, the result is dropped if another object was selected
				// while the view was built, so a slow load cannot replace a newer selection.
				SwingUtilities.invokeLater(() -> {
					if (selectedObject != object) {
						return;
					}

					if (pattern3DViewer == null) {
						pattern3DViewer = new Pattern3DViewer();
					}

					pattern3DViewer.setData(view);
					pattern3DViewer.setMarkDate(getCurrentDisplayDate());
					jViewerPanel.removeAll();
					jViewerPanel.add(pattern3DViewer, BorderLayout.CENTER);
					jViewerPanel.setVisible(true);
					revalidate();
					repaint();
					notifyResizeRequested();
				});
			} catch (Exception ex) {
				log.log(java.util.logging.Level.FINE, "Could not load a 3D viewer for chat sidebar.", ex);
			}
		});
	}

	/**
	 * Returns the first relationship class of the object's type, in the order the type lists them,
	 * whose Aggregate annotation names Pattern3DView as its view.
	 */
	private Optional<Class<? extends Relationship>> findPattern3DRelationship(RRObject object) {
		if (object == null) {
			return Optional.empty();
		}

		return object.type().relationships().stream()
				.filter((rclass) -> {
					Relationship.Aggregate aggregate = rclass.getAnnotation(Relationship.Aggregate.class);
					return aggregate != null && aggregate.view() == Pattern3DView.class;
				})
				.findFirst();
	}

	private void loadDialog() {
		// Reset before fetching so a failed fetch never leaves the previous object's dialog in
		// place.
		chatDialog = null;

		if (selectedObject == null) {
			return;
		}

		try {
			// Dialog text is fetched by the object's reference spelling and parsed; any failure
			// leaves chatDialog null.
			String raw = WebSite.getChatDialog(selectedObject.name().getReferenceSpelling());
			chatDialog = ChatDialog.fromJson(raw);
		} catch (Exception ex) {
			// Errors whose message contains the HTTP 500 text are not logged; all other failures
			// are logged as warnings.
			if (ex.getMessage() == null || !ex.getMessage().contains("Server returned HTTP response code: 500")) {
				log.log(java.util.logging.Level.WARNING, "Could not load dialog JSON for " + selectedObject.name().getReferenceSpelling(), ex);
			}
		}
	}

	/**
	 * Rebuilds the history from nothing, so earlier questions and answers disappear, while asked
	 * flags inside chatDialog are kept.
	 */
	private void renderConversation() {
		conversationHistory.clear();

		// No object gives a single info line and no suggestions.
		if (selectedObject == null) {
			addInfoMessage("Select a character to start chatting.");
			rebuildConversation(List.of());
			return;
		}

		addInfoMessage("You are talking to a digital historical re-enactor, not the real person.");

		// A missing or empty dialog gives the disclaimer plus one character line and no
		// suggestions.
		if (chatDialog == null || chatDialog.isEmpty()) {
			addCharacterMessage("No dialog is available for this character yet.");
			rebuildConversation(List.of());
			return;
		}

		addCharacterMessage("Hello, what interests you today?");

		// Suggestions depend on the display date because entries carry availability windows.
		List<DialogEntry> suggestions = chatDialog.suggestionsFor(getCurrentDisplayDate());
		if (suggestions.isEmpty()) {
			addCharacterMessage("No questions are available for this date.");
		}

		rebuildConversation(suggestions);
	}

	/**
	 * Drops every row, including suggestion buttons, and adds the spacer back in row 0.
	 */
	private void clearConversationPanel() {
		activeSuggestionComponents.clear();
		jConversationPanel.removeAll();
		conversationRow = 1;
		addConversationTopSpacer();
	}

	/**
	 * The glue takes all spare height, so when the history is shorter than the viewport the
	 * messages sit at the bottom and the viewer stays visible above them.
	 */
	private void addConversationTopSpacer() {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.VERTICAL;
		jConversationPanel.add(Box.createVerticalGlue(), gbc);
	}

	/**
	 * Every call recreates all rows from conversationHistory, then adds suggestion buttons after
	 * them, so suggestions always appear below the last message.
	 */
	private void rebuildConversation(List<DialogEntry> suggestions) {
		clearConversationPanel();

		for (ConversationLine line : conversationHistory) {
			if (line.info()) {
				appendInfoMessage(line.text());
			} else {
				appendBubble(line.text(), line.background(), line.alignRight(), line.citationDetails());
			}
		}

		showSuggestions(suggestions);
		finalizeConversationLayout();
	}

	private void showSuggestions(List<DialogEntry> suggestions) {
		// Called right after clearConversationPanel this finds nothing to remove; it matters when
		// suggestions are replaced without a full rebuild.
		clearActiveSuggestions();

		suggestions.stream().limit(MAX_SUGGESTIONS).forEach(this::appendSuggestionButton);
	}

	private void clearActiveSuggestions() {
		// The early return skips a needless revalidate and repaint when no suggestions are
		// showing.
		if (activeSuggestionComponents.isEmpty()) {
			return;
		}

		// Only suggestion rows are removed; message rows stay.
		for (JComponent suggestion : activeSuggestionComponents) {
			jConversationPanel.remove(suggestion);
		}

		activeSuggestionComponents.clear();
		jConversationPanel.revalidate();
		jConversationPanel.repaint();
	}

	private void addInfoMessage(String text) {
		// Info lines have no bubble colour and no citation; user lines are right-aligned in blue;
		// character lines are left-aligned in white, and only responses from dialog entries carry
		// citation details.
		conversationHistory.add(new ConversationLine(text, null, false, true, null));
	}

	private void addCharacterMessage(String text) {
		conversationHistory.add(new ConversationLine(text, CHARACTER_BACKGROUND, false, false, null));
	}

	private void addCharacterMessage(DialogEntry entry) {
		conversationHistory.add(new ConversationLine(entry.response, CHARACTER_BACKGROUND, false, false, entry.citationDetails));
	}

	private void addUserMessage(String text) {
		conversationHistory.add(new ConversationLine(text, USER_BACKGROUND, true, false, null));
	}

	private void appendInfoMessage(String text) {
		// Info text wraps at 190 px, wider than the 165 px used in bubbles.
		JLabel label = new JLabel(toHtml(text, 190));
		label.setFont(new Font("Helvetica", Font.PLAIN, 11));
		label.setForeground(SECONDARY_TEXT);

		JPanel wrapper = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		wrapper.setOpaque(false);
		wrapper.setBorder(BorderFactory.createEmptyBorder(5, 8, 5, 8));
		wrapper.add(label);
		appendConversationComponent(wrapper);
	}

	private void appendBubble(String text, Color background, boolean alignRight, CitationDetails citationDetails) {
		// The square corner sits at the bottom on the speaker's side: right for user lines, left
		// for character lines.
		BubblePanel bubble = new BubblePanel(background, alignRight
				? SquareCorner.BOTTOM_RIGHT
				: SquareCorner.BOTTOM_LEFT);
		bubble.setMaximumSize(new Dimension(225, Integer.MAX_VALUE));

		JLabel label = new JLabel(toHtml(text, 165));
		label.setFont(new Font("Helvetica", Font.PLAIN, 12));
		label.setForeground(new Color(38, 38, 38));
		bubble.add(label, BorderLayout.CENTER);

		// Only left-aligned bubbles with citation details get the citation button layout; all
		// others use a plain flow wrapper.
		if (!alignRight && citationDetails != null) {
			appendCitedBubble(bubble, citationDetails);
			return;
		}

		JPanel wrapper = new JPanel(new FlowLayout(alignRight ? FlowLayout.RIGHT : FlowLayout.LEFT, 0, 0));
		wrapper.setOpaque(false);
		wrapper.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		wrapper.add(bubble);
		appendConversationComponent(wrapper);
	}

	/**
	 * Lays out the bubble in column 0, the citation button in column 1 at the bottom with a 5 px
	 * lift, and glue in column 2 that takes the spare width so both stay on the left.
	 */
	private void appendCitedBubble(BubblePanel bubble, CitationDetails citationDetails) {
		JPanel wrapper = new JPanel(new GridBagLayout());
		wrapper.setOpaque(false);
		wrapper.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		wrapper.add(bubble, gbc);

		JButton citationButton = new JButton(new FlatSVGIcon("org/cymetix/manager/palette/pyconic/citation.svg", CITATION_ICON_SIZE, CITATION_ICON_SIZE));
		citationButton.setToolTipText("View the citation for this response.");
		citationButton.setBorderPainted(false);
		citationButton.setContentAreaFilled(false);
		citationButton.setFocusPainted(false);
		citationButton.setMargin(new Insets(0, 0, 0, 0));
		// Minimum, preferred and maximum are all fixed so the button never grows beyond its 16 px
		// icon.
		citationButton.setMinimumSize(new Dimension(CITATION_ICON_SIZE, CITATION_ICON_SIZE));
		citationButton.setPreferredSize(new Dimension(CITATION_ICON_SIZE, CITATION_ICON_SIZE));
		citationButton.setMaximumSize(new Dimension(CITATION_ICON_SIZE, CITATION_ICON_SIZE));
		citationButton.addActionListener((ActionEvent evt) -> showCitationDetails(citationButton, citationDetails));

		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.SOUTHWEST;
		gbc.insets = new Insets(0, 2, 5, 0);
		wrapper.add(citationButton, gbc);

		gbc = new GridBagConstraints();
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		wrapper.add(Box.createHorizontalGlue(), gbc);

		appendConversationComponent(wrapper);
	}

	/**
	 * Builds a new popup on each click: the citation title with a scaled icon, a separator, then
	 * the introduction and quoted text on separate lines.
	 */
	private void showCitationDetails(JButton citationButton, CitationDetails citationDetails) {
		JPanel detailsPanel = new JPanel(new GridBagLayout());
		detailsPanel.setBorder(BorderFactory.createEmptyBorder(8, 10, 10, 10));
		detailsPanel.setBackground(Color.WHITE);

		JLabel titleLabel = new JLabel(toHtml(citationDetails.title(), 250));
		ImageIcon citationIcon = new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/pyconic/citation.png"));
		titleLabel.setIcon(new ImageIcon(citationIcon.getImage().getScaledInstance(CITATION_ICON_SIZE, CITATION_ICON_SIZE, java.awt.Image.SCALE_SMOOTH)));
		titleLabel.setIconTextGap(5);
		titleLabel.setFont(new Font("Helvetica", Font.BOLD, 12));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		detailsPanel.add(titleLabel, gbc);

		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(6, 0, 6, 0);
		detailsPanel.add(new JSeparator(), gbc);

		// The newline becomes a line break through escapeHtml, and the quote is wrapped in curly
		// quotation marks.
		JLabel evidenceLabel = new JLabel(toHtml(
				citationDetails.evidenceIntroduction() + "\n“" + citationDetails.quotedText() + "”",
				250));
		evidenceLabel.setFont(new Font("Helvetica", Font.PLAIN, 12));

		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		detailsPanel.add(evidenceLabel, gbc);

		javax.swing.JPopupMenu popupMenu = new javax.swing.JPopupMenu();
		popupMenu.setBorder(BorderFactory.createLineBorder(new Color(210, 210, 210)));
		popupMenu.add(detailsPanel);
		// Opens at the button's right edge, level with its top.
		popupMenu.show(citationButton, citationButton.getWidth(), 0);
	}

	/**
	 * Suggestions are right-aligned like user bubbles, fully rounded, and outlined; each wrapper
	 * is recorded so clearActiveSuggestions can remove it.
	 */
	private void appendSuggestionButton(DialogEntry entry) {
		BubbleButton button = new BubbleButton(toHtml(entry.question, 165), SUGGESTION_BACKGROUND, SUGGESTION_BORDER, SquareCorner.NONE);
		button.setFont(new Font("Helvetica", Font.PLAIN, 12));
		button.setForeground(Color.BLACK);
		button.setHorizontalAlignment(SwingConstants.LEFT);
		button.addActionListener((ActionEvent evt) -> ask(entry));

		JPanel wrapper = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		wrapper.setOpaque(false);
		wrapper.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		wrapper.add(button);
		appendConversationComponent(wrapper);
		activeSuggestionComponents.add(wrapper);
	}

	private void ask(DialogEntry entry) {
		// Returns without effect if the dialog has been cleared since the button was built.
		if (entry == null || chatDialog == null) {
			return;
		}

		clearActiveSuggestions();
		// Marking the entry before recomputing suggestions removes it from the next list and lets
		// its follow-ups move to the front.
		chatDialog.markAsked(entry);
		addUserMessage(entry.question);
		addCharacterMessage(entry);
		animateCharacterSpeech(entry.response);

		// When nothing is left to ask, a closing line is added and no buttons are shown.
		List<DialogEntry> nextSuggestions = chatDialog.suggestionsFor(getCurrentDisplayDate());
		if (nextSuggestions.isEmpty()) {
			addCharacterMessage("Thank you for talking with me today.");
		}

		rebuildConversation(nextSuggestions);
	}

	private void animateCharacterSpeech(String response) {
		// Without a viewer there is nothing to animate; responses in the dialog are never empty,
		// so the duration is only zero for empty text.
		if (pattern3DViewer == null || response == null) {
			return;
		}

		// Stopping the previous timer keeps an earlier reply from cutting the new one short.
		if (returnToIdleTimer != null) {
			returnToIdleTimer.stop();
		}

		pattern3DViewer.play("Talk");

		// Multiplies in long and clamps to int range; for example, a 35-character reply gives 35 *
		// 3000 / 70 = 1500 ms.
		int speakingDuration = (int) Math.min(Integer.MAX_VALUE,
				((long) response.length() * SPEAKING_MILLISECONDS) / SPEAKING_CHARACTERS);

		// Fires once on the event thread, clears the field, then plays "Idle" if a viewer still
		// exists.
		returnToIdleTimer = new Timer(speakingDuration, (ActionEvent evt) -> {
			returnToIdleTimer = null;
			if (pattern3DViewer != null) {
				pattern3DViewer.play("Idle");
			}
		});
		returnToIdleTimer.setRepeats(false);
		returnToIdleTimer.start();
	}

	private void stopTalkingAnimation() {
		if (returnToIdleTimer != null) {
			returnToIdleTimer.stop();
			returnToIdleTimer = null;
		}

		// Plays "Idle" even when no timer was pending, so the viewer is always left idle.
		if (pattern3DViewer != null) {
			pattern3DViewer.play("Idle");
		}
	}

	/**
	 * Each component gets its own full-width row in column 0, and the row counter advances
	 * afterwards.
	 */
	private void appendConversationComponent(JComponent component) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = conversationRow++;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		jConversationPanel.add(component, gbc);
	}

	private void finalizeConversationLayout() {
		jConversationPanel.revalidate();
		jConversationPanel.repaint();
		scrollToBottom();
		notifyResizeRequested();
	}

	private void scrollToBottom() {
		// Deferred to a later event so the scroll happens after the current event finishes and the
		// revalidated content can grow the scroll range.
		SwingUtilities.invokeLater(() -> jConversationScrollPane.getVerticalScrollBar().setValue(jConversationScrollPane.getVerticalScrollBar().getMaximum()));
	}

	/**
	 * Prefers the date from this sidebar's display position, then the application display's date;
	 * if that lookup throws, falls back to the stored date and finally to NOW.
	 */
	private CalendarDate getCurrentDisplayDate() {
		if (dp != null && dp.getCalendarDate() != null) {
			return dp.getCalendarDate();
		}

		try {
			return ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition().getCalendarDate();
		} catch (Exception ex) {
			return currentDate != null ? currentDate : CalendarDate.NOW;
		}
	}

	/**
	 * Selects which bottom corner of a bubble is drawn square; NONE keeps all four corners
	 * rounded.
	 */
	private enum SquareCorner {
		NONE,
		BOTTOM_LEFT,
		BOTTOM_RIGHT
	}

	/**
	 * Tracks the viewport width so text wraps, and tracks its height only while the content is
	 * shorter than the viewport, which lets the top glue push messages down; taller content keeps
	 * its preferred height and scrolls.
	 */
	private static final class ConversationPanel extends JPanel implements Scrollable {
		private ConversationPanel() {
			super(new GridBagLayout());
		}

		@Override
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			return 16;
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			// A page scroll moves the visible height minus 16 px, at least 16; a 300 px view moves
			// 284 px.
			return Math.max(16, visibleRect.height - 16);
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			return true;
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			return getParent() != null && getPreferredSize().height < getParent().getHeight();
		}
	}

	private static final class BubblePanel extends JPanel {
		/**
		 * Diameter of the rounded corners, shared with suggestion buttons through paintBubble.
		 */
		private static final int ARC = 26;

		private final Color bubbleColor;
		private final SquareCorner squareCorner;

		private BubblePanel(Color bubbleColor, SquareCorner squareCorner) {
			super(new BorderLayout());
			this.bubbleColor = bubbleColor;
			this.squareCorner = squareCorner;
			setOpaque(false);
			// The padding keeps the text inside the painted shape, which is inset from the
			// component edges.
			setBorder(BorderFactory.createEmptyBorder(10, 12, 12, 12));
		}

		@Override
		protected void paintComponent(Graphics g) {
			// The shape is drawn before the default painting; the panel is not opaque, so the
			// default painting adds no background over it.
			paintBubble(g, getWidth(), getHeight(), bubbleColor, squareCorner);
			super.paintComponent(g);
		}
	}

	private static final class BubbleButton extends JButton {
		private final Color bubbleColor;
		private final Color borderColor;
		private final SquareCorner squareCorner;

		private BubbleButton(String text, Color bubbleColor, Color borderColor, SquareCorner squareCorner) {
			super(text);
			this.bubbleColor = bubbleColor;
			this.borderColor = borderColor;
			this.squareCorner = squareCorner;
			setOpaque(false);
			// Turning off the button's own fill, border and focus ring leaves only the custom
			// shape and the text.
			setContentAreaFilled(false);
			setBorderPainted(false);
			setFocusPainted(false);
			setBorder(BorderFactory.createEmptyBorder(10, 12, 12, 12));
		}

		@Override
		protected void paintComponent(Graphics g) {
			paintBubble(g, getWidth(), getHeight(), bubbleColor, borderColor, squareCorner);
			super.paintComponent(g);
		}
	}

	private static void paintBubble(Graphics g, int width, int height, Color bubbleColor, SquareCorner squareCorner) {
		paintBubble(g, width, height, bubbleColor, null, squareCorner);
	}

	/**
	 * Works on a copy of the graphics and disposes it in finally so the hint and stroke changes do
	 * not leak to other painting.
	 */
	private static void paintBubble(Graphics g, int width, int height, Color bubbleColor, Color borderColor, SquareCorner squareCorner) {
		Graphics2D g2 = (Graphics2D) g.create();

		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			// Inset 3 px left and 2 px top with width minus 9 and height minus 8; for a 100x50
			// component the bubble is 91x42 at (3,2) and the shadow 91x42 at (4,5), ending 5 px
			// from the right and 3 px from the bottom.
			int x = 3;
			int y = 2;
			// The lower bound of 1 keeps the shape valid when the component is very small.
			int w = Math.max(1, width - 9);
			int h = Math.max(1, height - 8);

			Area shadow = createBubbleShape(x + 1, y + 3, w, h, BubblePanel.ARC, squareCorner);
			g2.setColor(SHADOW_COLOR);
			g2.fill(shadow);

			Area bubble = createBubbleShape(x, y, w, h, BubblePanel.ARC, squareCorner);
			g2.setColor(bubbleColor);
			g2.fill(bubble);

			// Only suggestion buttons pass a border colour; message bubbles are drawn without an
			// outline.
			if (borderColor != null) {
				g2.setColor(borderColor);
				g2.setStroke(new java.awt.BasicStroke(1f));
				g2.draw(bubble);
			}
		} finally {
			g2.dispose();
		}
	}

	/**
	 * Joins a square of half the arc to the rounded rectangle at the chosen bottom corner to fill
	 * in its curve; with an arc of 26 the square is 13 px and, for BOTTOM_RIGHT, sits at (x +
	 * width - 13, y + height - 13).
	 */
	private static Area createBubbleShape(int x, int y, int width, int height, int arc, SquareCorner squareCorner) {
		Area area = new Area(new RoundRectangle2D.Float(x, y, width, height, arc, arc));
		int corner = arc / 2;

		if (squareCorner == SquareCorner.BOTTOM_LEFT) {
			area.add(new Area(new Rectangle(x, y + height - corner, corner, corner)));
		} else if (squareCorner == SquareCorner.BOTTOM_RIGHT) {
			area.add(new Area(new Rectangle(x + width - corner, y + height - corner, corner, corner)));
		}

		return area;
	}

	/**
	 * Tells the single resize listener, with command "Resize", that the sidebar's content size may
	 * have changed.
	 */
	private void notifyResizeRequested() {
		if (resizeListener != null) {
			resizeListener.actionPerformed(new ActionEvent(this, 0, "Resize"));
		}
	}

	/**
	 * The body width makes the JLabel wrap at that many pixels; the text is escaped before
	 * insertion.
	 */
	private static String toHtml(String text, int widthPx) {
		return "<html><body style='width:" + widthPx + "px'>" + escapeHtml(text) + "</body></html>";
	}

	private static String escapeHtml(String text) {
		if (text == null) {
			return "";
		}

		// The ampersand is replaced first so entities produced by the later replacements are not
		// escaped again; newlines become line breaks, and null gives an empty string.
		return text
				.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("\n", "<br>");
	}

	/**
	 * Finds a local dialog file that might correspond to the supplied object. The view checks the
	 * reference spelling, current display spelling, Wikipedia-tagged spelling when present, and all
	 * other spellings.
	 * @param object selected object
	 * @return optional dialog path
	 */
	public static Optional<Path> findDialogFile(RRObject object) {
		if (object == null) {
			return Optional.empty();
		}

		try {
			// Looks only in the characters/dialog folder under the user path and returns empty if
			// that folder does not exist.
			Path dialogDirectory = Path.of(IOUtilities.getUserPath(), "characters", "dialog");
			if (!Files.isDirectory(dialogDirectory)) {
				return Optional.empty();
			}

			// The linked set drops duplicate spellings while keeping first-seen order, so the
			// reference spelling has precedence and each file name is tested once.
			LinkedHashSet<String> candidateNames = new LinkedHashSet<>();
			candidateNames.add(object.name().getReferenceSpelling());
			candidateNames.add(object.name().getDisplaySpelling());

			object.name().byCatalog(Citation.lookup("Wikipedia"))
					.ifPresent(candidateNames::add);

			for (String otherName : object.name().getOtherSpellings()) {
				candidateNames.add(otherName);
			}

			for (String candidateName : candidateNames) {
				// Null or blank spellings produce no candidate file.
				if (candidateName == null || candidateName.isBlank()) {
					continue;
				}

				// The first candidate whose file exists wins.
				Path candidate = dialogDirectory.resolve(fileBaseFor(candidateName) + ".json");
				if (Files.exists(candidate)) {
					return Optional.of(candidate);
				}
			}
		} catch (IOException ex) {
			log.log(java.util.logging.Level.FINE, "Could not inspect the local dialog directory.", ex);
		}

		return Optional.empty();
	}

	/**
	 * Trims, turns spaces and characters that are reserved in file names into underscores, and
	 * falls back to "Unknown" for null or blank results; "Old Town/East" becomes "Old_Town_East".
	 */
	private static String fileBaseFor(String name) {
		String value = name == null ? "Unknown" : name.trim().replace(' ', '_');
		value = value.replace('/', '_').replace('\\', '_').replace(':', '_').replace('*', '_').replace('?', '_').replace('"', '_').replace('<', '_').replace('>', '_').replace('|', '_');
		return value.isBlank() ? "Unknown" : value;
	}

	//******************************************************************************************************************
	// SidebarFullPane interface
	//******************************************************************************************************************

	@Override
	public DisplayPosition getDisplayPosition() {
		return dp;
	}

	@Override
	public void setDisplayPosition(DisplayPosition displayPosition) {
		// The position is stored first so getCurrentDisplayDate reads the new date from it.
		dp = displayPosition;

		CalendarDate newDate = getCurrentDisplayDate();
		// An unchanged date leaves the conversation and asked flags as they are.
		if (Objects.equals(currentDate, newDate)) {
			return;
		}

		currentDate = newDate;
		updateHeader();

		if (pattern3DViewer != null) {
			pattern3DViewer.setMarkDate(currentDate);
		}

		// A new date clears every asked flag and restarts the conversation, because entry
		// availability depends on the date.
		if (chatDialog != null) {
			chatDialog.resetAskedState();
		}

		renderConversation();
	}

	@Override
	public void addCloseListener(ActionListener listener) {
		closeListener = listener;
	}

	@Override
	public void removeCloseListener(ActionListener listener) {
		// Clears the slot only when the same listener instance is passed; the other remove methods
		// follow the same rule.
		if (closeListener == listener) {
			closeListener = null;
		}
	}

	@Override
	public void addResizeListener(ActionListener listener) {
		resizeListener = listener;
	}

	@Override
	public void removeResizeListener(ActionListener listener) {
		if (resizeListener == listener) {
			resizeListener = null;
		}
	}

	@Override
	public void addEditListener(SidebarListener listener) {
		editListener = listener;
	}

	@Override
	public void removeEditListener(SidebarListener listener) {
		if (editListener == listener) {
			editListener = null;
		}
	}

	@Override
	public boolean getShouldBlockObjectSelections() {
		return false;
	}

	@Override
	public void removeNotify() {
		// Stops a pending return-to-idle timer when the sidebar leaves the component tree.
		stopTalkingAnimation();
		super.removeNotify();
	}

	//******************************************************************************************************************
	// Chat dialog model classes
	//******************************************************************************************************************

	private static final class ChatDialog {
		private final List<DialogEntry> rootEntries;
		/**
		 * Parent of the last asked entry, or the entry itself when it has no parent; its
		 * follow-ups are offered first.
		 */
		private DialogEntry mostRecentlyAskedBranch = null;

		private ChatDialog(List<DialogEntry> rootEntries) {
			this.rootEntries = rootEntries;
		}

		/**
		 * Blank input gives an empty dialog, which renders as "no dialog"; unparseable input
		 * throws IllegalArgumentException; array items that are not objects or lack a question or
		 * response are dropped.
		 */
		static ChatDialog fromJson(String raw) {
			if (raw == null || raw.isBlank()) {
				return new ChatDialog(List.of());
			}

			JSONArray dialogArray;
			try {
				Object root = new JSONTokener(raw).nextValue();
				dialogArray = toDialogArray(root);
			} catch (Exception ex) {
				throw new IllegalArgumentException("Dialog JSON could not be parsed.", ex);
			}

			List<DialogEntry> entries = new ArrayList<>();
			for (int i = 0; i < dialogArray.length(); i++) {
				JSONObject entryObject = dialogArray.optJSONObject(i);
				DialogEntry entry = DialogEntry.fromJson(entryObject, null);
				if (entry != null) {
					entries.add(entry);
				}
			}

			return new ChatDialog(entries);
		}

		/**
		 * Accepts a bare array, an object with a "dialog" array, or a single entry object with
		 * "question" and "response"; anything else becomes an empty array rather than an error.
		 */
		private static JSONArray toDialogArray(Object root) {
			if (root instanceof JSONArray) {
				return (JSONArray) root;
			}

			if (root instanceof JSONObject) {
				JSONObject object = (JSONObject) root;
				JSONArray metadataWrappedDialog = object.optJSONArray("dialog");
				if (metadataWrappedDialog != null) {
					return metadataWrappedDialog;
				}

				if (object.has("question") && object.has("response")) {
					return new JSONArray().put(object);
				}
			}

			return new JSONArray();
		}

		boolean isEmpty() {
			return rootEntries.isEmpty();
		}

		void markAsked(DialogEntry entry) {
			if (entry == null) {
				return;
			}

			entry.asked = true;
			mostRecentlyAskedBranch = entry.parent != null ? entry.parent : entry;
		}

		void resetAskedState() {
			rootEntries.forEach(DialogEntry::resetAskedState);
			mostRecentlyAskedBranch = null;
		}

		/**
		 * Walks root entries in order: unavailable ones are skipped, unasked ones are suggested,
		 * and asked ones contribute their unasked, available direct follow-ups. Follow-ups of the
		 * last asked branch go to the front, others are deferred and only added when fewer than
		 * three suggestions exist. Roots A (asked last, follow-ups A1, A2), B and C give A1, A2,
		 * B.
		 */
		List<DialogEntry> suggestionsFor(CalendarDate date) {
			List<DialogEntry> suggestions = new ArrayList<>();
			List<DialogEntry> deferredFollowups = new ArrayList<>();

			for (DialogEntry entry : rootEntries) {
				if (!entry.isAvailable(date)) {
					continue;
				}

				if (entry.asked) {
					List<DialogEntry> followups = entry.unaskedAvailableFollowups(date);
					// An asked root whose follow-ups are all asked or unavailable contributes
					// nothing.
					if (followups.isEmpty()) {
						continue;
					}

					if (entry == mostRecentlyAskedBranch) {
						suggestions.addAll(0, followups);
					} else {
						deferredFollowups.addAll(followups);
					}
				} else {
					suggestions.add(entry);
				}
			}

			if (suggestions.size() < MAX_SUGGESTIONS) {
				suggestions.addAll(deferredFollowups);
			}

			if (suggestions.size() > MAX_SUGGESTIONS) {
				// Returns a copy of the first three so the caller does not hold a view into the
				// longer list.
				return new ArrayList<>(suggestions.subList(0, MAX_SUGGESTIONS));
			}

			return suggestions;
		}
	}

	/**
	 * One question and response with an optional date window, child follow-ups, a link to its
	 * parent and a mutable asked flag.
	 */
	private static final class DialogEntry {
		private final String question;
		private final String response;
		private final CalendarDate askFrom;
		private final CalendarDate askUntil;
		private final List<DialogEntry> followups;
		private final DialogEntry parent;
		private final CitationDetails citationDetails;
		private boolean asked = false;

		private DialogEntry(String question, String response, CalendarDate askFrom, CalendarDate askUntil, List<DialogEntry> followups, DialogEntry parent, CitationDetails citationDetails) {
			this.question = question;
			this.response = response;
			this.askFrom = askFrom;
			this.askUntil = askUntil;
			this.followups = followups;
			this.parent = parent;
			this.citationDetails = citationDetails;
		}

		static DialogEntry fromJson(JSONObject json, DialogEntry parent) {
			if (json == null) {
				return null;
			}

			String question = json.optString("question", "").trim();
			String response = json.optString("response", "").trim();

			// Both question and response must be non-empty after trimming; otherwise the entry and
			// all its follow-ups are dropped.
			if (question.isEmpty() || response.isEmpty()) {
				return null;
			}

			List<DialogEntry> followups = new ArrayList<>();
			// The entry is built before its follow-ups are parsed so each child can reference it
			// as parent; the same list is filled afterwards.
			DialogEntry entry = new DialogEntry(question, response,
					parseDate(json, "ask_from"),
					parseDate(json, "ask_until"),
					followups,
					parent,
					CitationDetails.fromJson(json));

			JSONArray followupArray = json.optJSONArray("followups");
			if (followupArray != null) {
				for (int i = 0; i < followupArray.length(); i++) {
					DialogEntry followup = DialogEntry.fromJson(followupArray.optJSONObject(i), entry);
					if (followup != null) {
						followups.add(followup);
					}
				}
			}

			return entry;
		}

		/**
		 * A missing key, JSON null, blank text or text that does not parse as an ISO 8601 date all
		 * give null, meaning no bound.
		 */
		private static CalendarDate parseDate(JSONObject json, String key) {
			if (json == null || key == null || !json.has(key) || json.isNull(key)) {
				return null;
			}

			String value = json.optString(key, "").trim();
			if (value.isEmpty()) {
				return null;
			}

			return CalendarDate.fromISO8601String(value).orElse(null);
		}

		/**
		 * Both bounds are inclusive and a null date is treated as NOW; with a window from
		 * 1800-01-01 to 1850-12-31, 1850-12-31 is available and 1851-01-01 is not.
		 */
		boolean isAvailable(CalendarDate date) {
			CalendarDate effectiveDate = date != null ? date : CalendarDate.NOW;

			if (askFrom != null && !effectiveDate.isOnOrAfter(askFrom)) {
				return false;
			}

			if (askUntil != null && !effectiveDate.isOnOrBefore(askUntil)) {
				return false;
			}

			return true;
		}

		/**
		 * Looks only at direct children, not deeper follow-ups.
		 */
		List<DialogEntry> unaskedAvailableFollowups(CalendarDate date) {
			List<DialogEntry> results = new ArrayList<>();
			for (DialogEntry followup : followups) {
				if (!followup.asked && followup.isAvailable(date)) {
					results.add(followup);
				}
			}

			return results;
		}

		/**
		 * Clears the flag on this entry and on its whole subtree.
		 */
		void resetAskedState() {
			asked = false;
			followups.forEach(DialogEntry::resetAskedState);
		}
	}

	/**
	 * One history line: info lines are rendered as plain grey text, all others as bubbles with the
	 * given colour and side.
	 */
	private record ConversationLine(String text, Color background, boolean alignRight, boolean info, CitationDetails citationDetails) {
	}

	/**
	 * Built only when both a title and quoted evidence are present; otherwise null, and the
	 * response gets no citation button.
	 */
	private record CitationDetails(String title, String quotedText, boolean inferred) {
		private static CitationDetails fromJson(JSONObject json) {
			if (json == null) {
				return null;
			}

			JSONArray citations = json.optJSONArray("citations");
			// The title is the first element of the "citations" array, and the quoted text comes
			// from "evidence".
			String title = citations == null ? "" : citations.optString(0, "").trim();
			String quotedText = json.optString("evidence", "").trim();

			String confidence = json.optString("confidence", "").trim().toLowerCase(Locale.ROOT);
			String evidenceType = json.optString("evidence_type", "").trim().toLowerCase(Locale.ROOT);
			// Marked as inferred when either "confidence" or "evidence_type" contains "indirect"
			// or "inferred", ignoring case.
			boolean inferred = confidence.contains("indirect") ||
					confidence.contains("inferred") ||
					evidenceType.contains("indirect") ||
					evidenceType.contains("inferred");

			return !title.isEmpty() && !quotedText.isEmpty()
					? new CitationDetails(title, quotedText, inferred)
					: null;
		}

		private String evidenceIntroduction() {
			return inferred ? "Inferred from the citation:" : "From the citation:";
		}
	}
}
