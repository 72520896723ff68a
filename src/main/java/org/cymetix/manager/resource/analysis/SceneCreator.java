/*
 * Builds a Swing panel for setting up a historical scene (date, time, location, people radius,
 * optional indoor building, attending people, crowd and citation) and turns those settings into
 * factoids. People can be typed in, or pulled from a citation URL or a typed URL. That source is
 * loaded as a Wikipedia article, PDF, local file or web page on a virtual thread, sent to the
 * default AI text service, parsed from JSON, and merged into the people table back on the Swing
 * thread. When perform runs, SceneAssistant generates factoids, the configuration window is
 * disposed, and a modal dialog lets the user approve a subset. Approved factoids are injected on
 * another virtual thread. A busy flag shared by both source buttons stops a second analysis from
 * starting while one is running.
 */
package org.cymetix.manager.resource.analysis;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.engine.tools.SceneAssistant;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.object.view.list.FactoidCellRenderer;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.DataSourceEditor;
import org.cymetix.manager.resource.parse.llm.PreparedPrompt;
import org.cymetix.manager.resource.parse.llm.PromptSet;
import org.cymetix.manager.resource.type.PDF;
import org.cymetix.manager.resource.type.wiki.WikiPage;
import org.cymetix.manager.util.UIReference;
import org.cymetix.manager.util.selector.CitationSelector;
import org.cymetix.manager.util.selector.CoordinateSelector;
import org.cymetix.manager.util.selector.DateSelector;

/**
 * Analysis panel for configuring one historical scene; the annotations supply the display name,
 * usage text and icon path that AbstractAnalysis and DataSource read.
 */
@AbstractAnalysis.Name("Historical Scene Creator")
@AbstractAnalysis.Usage("Configure the people, crowd, time, location, and citation for a historical scene.")
@DataSource.Icon(SceneCreator.ICON_PATH)
@SuppressWarnings("java:S110")
public class SceneCreator extends AbstractAnalysis {

	/**
	 * Must stay a compile-time constant because the DataSource.Icon annotation on this class
	 * refers to it.
	 */
	public static final String ICON_PATH = "org/cymetix/manager/palette/iconset4/scene_creator.svg";

	private static final Logger log = Logger.getLogger(SceneCreator.class.getSimpleName());
	/**
	 * Fixed array copy of the allowed event actions. It serves as the combo-box choices for the
	 * Event Action column, as the set normalizeAction accepts, and element 0 is the default action
	 * for new rows.
	 */
	private static final String[] ACTIONS = SceneAssistant.ACTIONS.toArray(String[]::new);

	private final JTextField nameField = new JTextField();
	private final JTextField dateField = new JTextField();
	private final JButton selectDateButton = new JButton("Select...");
	private final JComboBox<String> timeComboBox = new JComboBox<>(createTimeChoices());
	private final CoordinateSelector coordinateSelector = new CoordinateSelector();
	/**
	 * Radius in metres from 1 to 100, starting at 10 to match the initial text of
	 * radiusValueLabel.
	 */
	private final JSlider radiusSlider = new JSlider(1, 100, 10);
	private final JLabel radiusValueLabel = new JLabel("10 m");
	private final JCheckBox indoorsCheckBox = new JCheckBox("Is this scene indoors within this building?");

	private final PeopleTableModel peopleTableModel = new PeopleTableModel();
	private final JTable peopleTable = new JTable(peopleTableModel);
	private final JButton addPersonButton = new JButton("ADD");
	private final JButton removePersonButton = new JButton("REMOVE");
	private final JButton addFromCitationButton = new JButton("ADD FROM CITATION");
	private final JButton addFromURLButton = new JButton("ADD FROM URL");
	private final JCheckBox crowdCheckBox = new JCheckBox("There was a crowd of other people");
	/**
	 * Crowd size starts at 25, ranges 1 to 100000 and steps by 5; it stays disabled until
	 * crowdCheckBox is ticked.
	 */
	private final JSpinner crowdSizeSpinner = new JSpinner(new SpinnerNumberModel(25, 1, 100000, 5));
	private final CitationSelector citationSelector = new CitationSelector();

	/**
	 * Current scene date, replaced only through setSceneDate; person matches and the indoor
	 * building radius both depend on it.
	 */
	private CalendarDate sceneDate;
	/**
	 * Building found within 50 of the scene location at construction, or null. When null, the
	 * building row and its indoors checkbox are never added to the panel.
	 */
	private final RRObject nearbyBuilding;
	/**
	 * Factoids chosen in the approval dialog; perform clears it before each new dialog, and the
	 * APPROVE button sets it.
	 */
	private List<Factoid> approvedFactoids = List.of();
	/**
	 * True while a source analysis thread is running. It is read by updateAddFromCitationButton
	 * and set only on the Swing thread through setSourceAnalysisBusy.
	 */
	private boolean sourceAnalysisBusy;
	private JButton activeAnalysisButton;

	public SceneCreator(Coordinate location, CalendarDate date) {

		// Convenience constructor with suppliers that yield null for both the data source and the
		// editor.
		this(() -> null, () -> null, location, date);
	}

	public SceneCreator(Supplier<DataSource> dataSource, Supplier<DataSourceEditor> editor,
			Coordinate location, CalendarDate date) {

		super(dataSource, editor);
		// A null date falls back to CalendarDate.NOW. This must happen before the building lookup
		// and initUI, because both read sceneDate.
		sceneDate = date != null ? date : CalendarDate.NOW;
		nearbyBuilding = SceneAssistant.findNearestBuilding(location, sceneDate, 50).orElse(null);
		coordinateSelector.setCoordinate(location);
		setPreferredSize(new Dimension(920, 680));
		// initUI must run before bindActions, which attaches listeners to the built components and
		// ends by computing the initial citation-button state.
		initUI();
		bindActions();
	}

	private void initUI() {

		setLayout(new BorderLayout(8, 8));
		setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		// Scene details
		JPanel scenePanel = new JPanel(new GridBagLayout());
		scenePanel.setBorder(BorderFactory.createTitledBorder("Scene Details"));
		// The name field spans three grid columns so it lines up under the date, time, location
		// and radius rows below.
		addField(scenePanel, 0, "Scene name (optional):", nameField, 3);
		dateField.setEditable(false);
		dateField.setText(sceneDate.toString());
		addField(scenePanel, 1, "Date:", dateField, 1);
		// The date button sits in column 2, right after the one-column date field. Fill NONE and
		// zero weight keep it at its natural size.
		GridBagConstraints dateButtonConstraints = constraints(2, 1);
		dateButtonConstraints.fill = GridBagConstraints.NONE;
		dateButtonConstraints.weightx = 0;
		scenePanel.add(selectDateButton, dateButtonConstraints);
		// Starting the time label at column 3 places it on the same row as the date, with the
		// combo box in column 4.
		addField(scenePanel, 1, "Time of day:", timeComboBox, 1, 3);
		addField(scenePanel, 2, "Location:", coordinateSelector, 1);
		JPanel radiusPanel = new JPanel(new BorderLayout(6, 0));
		radiusSlider.setMajorTickSpacing(25);
		radiusSlider.setMinorTickSpacing(5);
		radiusSlider.setPaintTicks(true);
		radiusPanel.add(radiusSlider, BorderLayout.CENTER);
		radiusValueLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		radiusValueLabel.setPreferredSize(new Dimension(65, 24));
		radiusPanel.add(radiusValueLabel, BorderLayout.EAST);
		addField(scenePanel, 2, "People radius:", radiusPanel, 1, 3);
		// The building row exists only when a nearby building was found, so the indoors option can
		// only be ticked in that case.
		if (nearbyBuilding != null) {
			JPanel buildingPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
			JLabel buildingLabel = new JLabel(nearbyBuilding.name().getDisplaySpelling(),
					new ImageIcon(Source.getIcon("/org/cymetix/model/world/structure/Building.png")
							.getScaledInstance(-1, 22, java.awt.Image.SCALE_SMOOTH)), SwingConstants.LEFT);
			buildingPanel.add(buildingLabel);
			buildingPanel.add(indoorsCheckBox);
			addField(scenePanel, 3, "Building within 50 m:", buildingPanel, 3);
		}
		add(scenePanel, BorderLayout.NORTH);

		// People table
		JPanel peoplePanel = new JPanel(new BorderLayout(6, 6));
		peoplePanel.setBorder(BorderFactory.createTitledBorder("Known People in Attendance"));
		JPanel peopleButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
		peopleButtons.add(addPersonButton);
		peopleButtons.add(removePersonButton);
		peopleButtons.add(addFromCitationButton);
		peopleButtons.add(addFromURLButton);
		peoplePanel.add(peopleButtons, BorderLayout.NORTH);
		peopleTable.setFillsViewportHeight(true);
		peopleTable.setRowHeight(24);
		// Event actions are edited through a combo box limited to ACTIONS, so table edits stay
		// within the allowed set.
		peopleTable.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(new JComboBox<>(ACTIONS)));
		peopleTable.getColumnModel().getColumn(0).setPreferredWidth(210);
		peopleTable.getColumnModel().getColumn(1).setPreferredWidth(340);
		peopleTable.getColumnModel().getColumn(2).setPreferredWidth(70);
		peopleTable.getColumnModel().getColumn(3).setPreferredWidth(100);
		peoplePanel.add(new JScrollPane(peopleTable), BorderLayout.CENTER);
		JPanel crowdPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
		crowdPanel.add(crowdCheckBox);
		crowdPanel.add(new JLabel("Approximate crowd size:"));
		crowdPanel.add(crowdSizeSpinner);
		peoplePanel.add(crowdPanel, BorderLayout.SOUTH);
		add(peoplePanel, BorderLayout.CENTER);

		// Citation
		JPanel lowerPanel = new JPanel(new BorderLayout(6, 6));
		JPanel citationPanel = new JPanel(new BorderLayout());
		citationPanel.setBorder(BorderFactory.createTitledBorder("Scene Citation"));
		citationPanel.add(citationSelector, BorderLayout.CENTER);
		lowerPanel.add(citationPanel, BorderLayout.CENTER);
		JLabel warningLabel = new JLabel("This tool will gather the people to the vicinity of this location, but they will need to be precisely positioned manually after the tool runs.",
				UIReference.ICON_WARNING, SwingConstants.LEFT);
		warningLabel.setForeground(UIReference.COLOR_WARNING);
		warningLabel.setBorder(BorderFactory.createEmptyBorder(4, 4, 0, 4));
		lowerPanel.add(warningLabel, BorderLayout.SOUTH);
		add(lowerPanel, BorderLayout.SOUTH);

		// Defaults
		timeComboBox.setSelectedItem("unknown");
		// The crowd spinner, remove button and citation button start disabled; their listeners
		// enable them once a crowd is ticked, a row is selected or a usable citation exists.
		crowdSizeSpinner.setEnabled(false);
		removePersonButton.setEnabled(false);
		addFromCitationButton.setEnabled(false);
		addFromURLButton.setToolTipText("Analyze an HTML, PDF, plain-text, or Wikipedia URL with the default LLM.");
		// Sets the radius label text once before any slider events, so it reflects the initial
		// value and indoor state.
		updateRadiusControl();
	}

	private void bindActions() {

		// Slider moves and indoor toggles both recompute the radius label, because the indoor
		// state replaces the slider value with the building radius.
		radiusSlider.addChangeListener(e -> updateRadiusControl());
		indoorsCheckBox.addActionListener(e -> updateRadiusControl());
		crowdCheckBox.addActionListener(e -> crowdSizeSpinner.setEnabled(crowdCheckBox.isSelected()));
		addPersonButton.addActionListener(e -> addPerson());
		removePersonButton.addActionListener(e -> removeSelectedPerson());
		addFromCitationButton.addActionListener(e -> addPeopleFromCitation());
		addFromURLButton.addActionListener(e -> addPeopleFromURL());
		// Remove is enabled only while a table row is selected; getSelectedRow returns -1 when
		// nothing is selected.
		peopleTable.getSelectionModel().addListSelectionListener(e ->
			removePersonButton.setEnabled(peopleTable.getSelectedRow() >= 0));
		citationSelector.addPropertyChangeListener("citation", e -> updateAddFromCitationButton());
		// The scene name matters to the citation button, because a Wikipedia citation is looked up
		// by scene name. Every text change therefore re-evaluates the button.
		nameField.getDocument().addDocumentListener(new DocumentListener() {
			@Override public void insertUpdate(DocumentEvent e) { updateAddFromCitationButton(); }
			@Override public void removeUpdate(DocumentEvent e) { updateAddFromCitationButton(); }
			@Override public void changedUpdate(DocumentEvent e) { updateAddFromCitationButton(); }
		});
		// The popup opens at the horizontal centre of the button, starting from the current
		// sceneDate. The callback passes the chosen date as the event source, and setSceneDate
		// applies it.
		selectDateButton.addActionListener(e -> DateSelector.showPopupDateSelector(selectDateButton,
				selectDateButton.getWidth() / 2, 0, sceneDate, (evt) -> setSceneDate((CalendarDate) evt.getSource())));
		// Sets the citation button's initial enabled state and tooltip before the user changes
		// anything.
		updateAddFromCitationButton();
	}

	private void updateRadiusControl() {

		// Indoor mode applies only when a building exists and the box is ticked. In that mode the
		// slider is disabled and the label shows the building's radius for the current date,
		// rounded. For example, 23.6 becomes "~24 m".
		boolean indoors = nearbyBuilding != null && indoorsCheckBox.isSelected();
		radiusSlider.setEnabled(!indoors);
		if (indoors) {
			long buildingRadius = Math.round(SceneAssistant.buildingRadiusInMeters(nearbyBuilding, sceneDate));
			radiusValueLabel.setText("~" + buildingRadius + " m");
			radiusSlider.setToolTipText("The scene radius is determined by the building footprint.");
		} else {
			radiusValueLabel.setText(radiusSlider.getValue() + " m");
			radiusSlider.setToolTipText(null);
		}
	}

	private void addPerson() {

		String name = JOptionPane.showInputDialog(this, "Name of person in attendance:", "Add Person", JOptionPane.PLAIN_MESSAGE);
		// A cancelled dialog returns null, so both null and blank input add nothing; the stored
		// name is trimmed.
		if (name == null || name.isBlank()) return;
		peopleTableModel.add(name.trim(), sceneDate);
	}

	private void removeSelectedPerson() {

		int row = peopleTable.getSelectedRow();
		if (row < 0) return;
		// The selected view row is mapped to a model index before removal, so the correct person
		// is removed if the table is ever sorted or filtered.
		peopleTableModel.remove(peopleTable.convertRowIndexToModel(row));
	}

	private void addPeopleFromCitation() {

		Citation citation = citationSelector.getCitation();
		URL citationURL = validCitationURL(citation);
		String sceneName = nameField.getText().trim();
		boolean wikipediaCitation = isWikipediaCitation(citation, citationURL);
		// The button may have been clicked after its state went stale. If the citation now has no
		// usable URL, or it is Wikipedia with no scene name, the button state is refreshed and
		// nothing starts. The && binds tighter than ||.
		if (citationURL == null || wikipediaCitation && sceneName.isBlank()) {
			updateAddFromCitationButton();
			return;
		}
		// For citations the Wikipedia flag is passed as both arguments. A Wikipedia citation is
		// therefore always resolved by searching the scene name, even if its URL already points to
		// an article.
		startSourceAnalysis(citationURL, wikipediaCitation, wikipediaCitation, addFromCitationButton);
	}

	private void addPeopleFromURL() {

		String enteredURL = JOptionPane.showInputDialog(this,
				"Enter an HTML, PDF, plain-text, or Wikipedia URL:",
				"Add People from URL", JOptionPane.PLAIN_MESSAGE);
		if (enteredURL == null || enteredURL.isBlank()) return;
		URL sourceURL = validSourceURL(enteredURL);
		if (sourceURL == null) {
			JOptionPane.showMessageDialog(this,
					"Enter a valid http, https, or file URL.",
					"Invalid Source URL", JOptionPane.WARNING_MESSAGE);
			return;
		}
		boolean wikipediaSource = isWikipedia(sourceURL);
		// A Wikipedia URL that is not an article path, such as the site root "/", makes the
		// article title come from the scene name. A "/wiki/..." path is loaded directly.
		boolean deriveWikipediaTitle = wikipediaSource && !isWikipediaArticleURL(sourceURL);
		if (deriveWikipediaTitle && nameField.getText().isBlank()) {
			JOptionPane.showMessageDialog(this,
					"Enter the scene name or provide a URL to a specific Wikipedia article.",
					"Scene Name Required", JOptionPane.WARNING_MESSAGE);
			return;
		}
		startSourceAnalysis(sourceURL, wikipediaSource, deriveWikipediaTitle, addFromURLButton);
	}

	private void startSourceAnalysis(URL sourceURL, boolean wikipediaSource,
			boolean deriveWikipediaTitle, JButton sourceButton) {

		// All widget values are read here on the Swing thread, before the background thread
		// starts, so the worker never touches Swing components.
		String sceneName = nameField.getText().trim();
		String sceneDateText = sceneDate.toString();
		String sceneTime = timeComboBox.getSelectedItem().toString();
		Coordinate sceneLocation = coordinateSelector.getCoordinate();
		String sceneLocationText = sceneLocation == null ? "unknown" : sceneLocation.toFactoidFormat().trim();
		// Marks the panel busy and relabels the button that started the analysis. This blocks a
		// second analysis until the finally block clears it.
		setSourceAnalysisBusy(true, sourceButton);
		Thread.ofVirtual().name("Historical Scene Source Analyzer").start(() -> {
			try {
				SourcePassage source = loadSourcePassage(sourceURL, sceneName, wikipediaSource, deriveWikipediaTitle);
				AIService.DefaultTextServiceProvider provider = AIService.DefaultTextService.policy();
				// The query is trimmed to fit the provider's preferred context buffer, with no
				// separate attachments because the source text is already embedded in the query.
				PreparedPrompt prepared = PreparedPrompt.fitToContextWindow(
						buildCitationAnalysisQuery(sceneName, sceneDateText, sceneTime, sceneLocationText, source),
						List.of(),
						provider.preferredContextBuffer());
				// Progress callbacks are ignored. An empty result becomes an IOException so it
				// follows the same error path as load failures.
				String response = provider.service()
						.analyze(prepared.query(), new PromptSet(PromptSet.IdentifySceneAttendeesInstructions),
								prepared.attachments(), provider.accessKey(), status -> {
								})
						.orElseThrow(() -> new IOException("The AI service returned no scene analysis."));
				CitationAnalysis analysis = parseCitationAnalysis(response);
				// The parsed result is applied on the Swing thread because it changes the table
				// model and may show dialogs.
				SwingUtilities.invokeLater(() -> applyCitationAnalysis(analysis));
			} catch (Exception ex) {
				// The message is shortened and stripped of markup before being logged and shown.
				// The full exception is logged only at FINE level.
				String errorMessage = userFacingSourceError(ex);
				log.log(Level.WARNING, "Could not identify scene attendees from the source URL: {0}", errorMessage);
				log.log(Level.FINE, "Full scene source analysis exception.", ex);
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
						"Could not analyze the source URL.\n" + errorMessage,
						"Source Analysis Error", JOptionPane.ERROR_MESSAGE));
			} finally {
				// Runs after success or failure alike, queued behind the apply or error runnable,
				// so the buttons always return to their idle labels and states.
				SwingUtilities.invokeLater(() -> setSourceAnalysisBusy(false, null));
			}
		});
	}

	private SourcePassage loadSourcePassage(URL sourceURL, String sceneName, boolean wikipediaSource,
			boolean deriveWikipediaTitle) throws IOException {

		// For Wikipedia, the article is either found by searching the scene name or taken from the
		// given URL. Its text is compressed, and blank text is treated as a failure.
		if (wikipediaSource) {
			URL articleURL = deriveWikipediaTitle ? findWikipediaArticleURL(sceneName) : sourceURL;
			log.info(() -> "Loading Wikipedia scene article " + articleURL);
			WikiPage page;
			try {
				page = new WikiPage(articleURL);
			} catch (IOException ex) {
				// A load failure is rethrown with the human-readable title taken from the article
				// URL, so the user sees which article could not be loaded.
				throw new IOException("Wikipedia could not load the article \"" + wikipediaTitle(articleURL) + "\".", ex);
			}
			String articleText = WikiPage.compress(page.text());
			if (articleText == null || articleText.isBlank()) {
				throw new IOException("Wikipedia returned no article text for " + sceneName + '.');
			}
			return new SourcePassage(articleURL, articleText);
		}
		// PDFs are detected by extension or response headers and read through the PDF type rather
		// than as HTML.
		if (isPDF(sourceURL)) {
			log.info(() -> "Extracting text from PDF " + sourceURL);
			String pdfText = WikiPage.compress(new PDF(new Source(sourceURL)).text());
			if (pdfText == null || pdfText.isBlank()) {
				throw new IOException("The PDF contains no extractable text.");
			}
			return new SourcePassage(sourceURL, pdfText);
		}
		String preferredText;
		// Local files are read directly as UTF-8. Any failure, including a URL that cannot be
		// turned into a path, becomes one IOException.
		if ("file".equalsIgnoreCase(sourceURL.getProtocol())) {
			try {
				preferredText = java.nio.file.Files.readString(java.nio.file.Path.of(sourceURL.toURI()),
						StandardCharsets.UTF_8);
			} catch (Exception ex) {
				throw new IOException("Could not read the local source file.", ex);
			}
		} else {
			// For http and https, the Attachment type fetches the page and chooses its preferred
			// textual form.
			preferredText = new org.cymetix.manager.resource.parse.llm.Attachment(sourceURL).preferredText();
		}
		// Both HTML and plain text go through Jsoup so any markup is removed before compression.
		// Blank output counts as an unreadable source.
		String articleText = WikiPage.compress(org.jsoup.Jsoup.parse(preferredText).text());
		if (articleText == null || articleText.isBlank()) {
			throw new IOException("The source URL returned no readable article text.");
		}
		return new SourcePassage(sourceURL, articleText);
	}

	private String buildCitationAnalysisQuery(String sceneName, String date, String time,
			String location, SourcePassage source) {

		// Fills in scene name, date, time, location, source URL and passage in that order. A blank
		// scene name is replaced by a generic label.
		return """
				Analyze the source passage for this historical scene:
				Scene name: %s
				Scene date: %s
				Scene time: %s
				Scene location: %s
				Source URL: %s

				Source passage:
				%s
				""".formatted(sceneName.isBlank() ? "unnamed historical scene" : sceneName,
				date, time, location, source.url(), source.text());
	}

	/**
	 * Takes the span from the first '{' to the last '}', so prose or code fences around the JSON
	 * are ignored. "aboutEvent" is required, while "reason" and "people" are optional. Entries
	 * without a valid name are skipped, and unknown actions become "unknown". Names are merged
	 * case-insensitively: the first spelling is kept, and a later known action replaces an earlier
	 * "unknown". For example, "Ann"/unknown followed by "ANN"/a known action gives one entry,
	 * "Ann" with that action.
	 */
	static CitationAnalysis parseCitationAnalysis(String response) throws IOException {

		try {
			int objectStart = response.indexOf('{');
			int objectEnd = response.lastIndexOf('}');
			if (objectStart < 0 || objectEnd < objectStart) throw new IOException("The AI service did not return JSON.");
			org.json.JSONObject json = new org.json.JSONObject(new org.json.JSONTokener(
					response.substring(objectStart, objectEnd + 1)));
			boolean aboutEvent = json.getBoolean("aboutEvent");
			String reason = json.optString("reason", "").trim();
			org.json.JSONArray peopleJSON = json.optJSONArray("people");
			LinkedHashMap<String, CitationAttendee> people = new LinkedHashMap<>();
			if (peopleJSON != null) {
				for (int i = 0; i < peopleJSON.length(); i++) {
					org.json.JSONObject personJSON = peopleJSON.optJSONObject(i);
					if (personJSON == null) continue;
					String name = personJSON.optString("name", "").trim();
					if (!org.cymetix.api.data.Name.isValid(name)) continue;
					String action = normalizeAction(personJSON.optString("eventAction", "unknown"));
					String nameKey = name.toLowerCase(Locale.ROOT);
					people.merge(nameKey, new CitationAttendee(name, action), (existing, replacement) ->
						"unknown".equals(existing.action()) && !"unknown".equals(replacement.action()) ?
							new CitationAttendee(existing.name(), replacement.action()) : existing);
				}
			}
			// The LinkedHashMap keeps the order in which names first appeared, and the list is
			// copied into an immutable one.
			return new CitationAnalysis(aboutEvent, reason, List.copyOf(people.values()));
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IOException("The AI service returned invalid scene-analysis JSON.", ex);
		}
	}

	private void applyCitationAnalysis(CitationAnalysis analysis) {

		// If the source is judged not to be about the event, the model's reason is shown when
		// present and the table is left untouched.
		if (!analysis.aboutEvent()) {
			JOptionPane.showMessageDialog(this,
					analysis.reason().isBlank() ?
						"The selected source does not appear to be about this event." :
						"The selected source does not appear to be about this event.\n" + analysis.reason(),
					"Citation Does Not Describe Scene", JOptionPane.WARNING_MESSAGE);
			return;
		}
		// Attendees are merged into the table before any message, so the table is already updated
		// when a dialog appears. When every attendee was newly added, no dialog is shown.
		TableApplySummary summary = peopleTableModel.applyAll(analysis.people(), sceneDate);
		if (analysis.people().isEmpty()) {
			JOptionPane.showMessageDialog(this,
					"The source describes this event but does not clearly identify any named people physically present.",
					"No Attendees Identified", JOptionPane.INFORMATION_MESSAGE);
		} else if (summary.added() < analysis.people().size()) {
			// Attendees neither added nor updated already had a row. For example, 5 attendees with
			// 2 added and 1 updated leaves 2 already configured.
			int alreadyConfigured = analysis.people().size() - summary.added() - summary.actionsUpdated();
			JOptionPane.showMessageDialog(this,
					"Added " + summary.added() + " people. Updated the event action for " + summary.actionsUpdated() +
					" existing people. " + alreadyConfigured + " were already configured in the table.",
					"Source Analysis Complete", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Stores the busy flag and the button that triggered the analysis, so only that button shows
	 * an "ANALYZING" label. Both source buttons are disabled while busy.
	 */
	private void setSourceAnalysisBusy(boolean busy, JButton sourceButton) {

		sourceAnalysisBusy = busy;
		activeAnalysisButton = busy ? sourceButton : null;
		addFromCitationButton.setText(
				activeAnalysisButton == addFromCitationButton ? "ANALYZING CITATION..." : "ADD FROM CITATION");
		addFromURLButton.setText(activeAnalysisButton == addFromURLButton ? "ANALYZING URL..." : "ADD FROM URL");
		updateAddFromCitationButton();
		addFromURLButton.setEnabled(!sourceAnalysisBusy);
	}

	private void updateAddFromCitationButton() {

		// The button needs a citation with an http or https URL and, for Wikipedia, a scene name.
		// It is also disabled while busy. The tooltip explains the first requirement that is not
		// met.
		Citation citation = citationSelector.getCitation();
		URL url = validCitationURL(citation);
		boolean wikipediaNeedsName = url != null && isWikipediaCitation(citation, url)
				&& nameField.getText().isBlank();
		addFromCitationButton.setEnabled(!sourceAnalysisBusy && url != null && !wikipediaNeedsName);
		if (url == null) {
			addFromCitationButton.setToolTipText("Select a citation with a valid web URL.");
		} else if (wikipediaNeedsName) {
			addFromCitationButton.setToolTipText("Enter the scene name so its Wikipedia article can be found.");
		} else {
			addFromCitationButton.setToolTipText("Use the default LLM to identify people physically present in the cited account.");
		}
	}

	/**
	 * A citation qualifies only when both its cite text and its URL are non-blank and the URL
	 * parses. Its scheme must be http or https, so file URLs accepted elsewhere are rejected here.
	 */
	private static URL validCitationURL(Citation citation) {

		if (citation == null || citation.cite == null || citation.cite.isBlank() ||
				citation.url == null || citation.url.isBlank()) return null;
		URL url = validSourceURL(citation.url);
		return url == null || (!"http".equalsIgnoreCase(url.getProtocol()) &&
				!"https".equalsIgnoreCase(url.getProtocol())) ? null : url;
	}

	private static URL validSourceURL(String value) {

		if (value == null || value.isBlank()) return null;
		try {
			java.net.URI uri = new java.net.URI(value.trim());
			String scheme = uri.getScheme();
			if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme) &&
					!"file".equalsIgnoreCase(scheme)) return null;
			if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) &&
					uri.getHost() == null) return null;
			if ("file".equalsIgnoreCase(scheme) && (uri.getPath() == null || uri.getPath().isBlank())) return null;
			return uri.toURL();
		} catch (Exception ex) {
			return null;
		}
	}

	private static boolean isWikipedia(URL url) {

		if (url == null) return false;
		// Matches the bare domain or any subdomain, such as en.wikipedia.org. A host that merely
		// ends in the same letters without the dot does not match.
		String host = url.getHost().toLowerCase();
		return host.equals("wikipedia.org") || host.endsWith(".wikipedia.org");
	}

	private static boolean isWikipediaArticleURL(URL url) {

		if (!isWikipedia(url)) return false;
		String path = url.getPath();
		// Article URLs are either "/wiki/Title" paths or the "/w/index.php" entry point.
		return path != null && (path.startsWith("/wiki/") || path.equals("/w/index.php"));
	}

	/**
	 * A ".pdf" path is accepted without any network access. Otherwise a connection is opened with
	 * 5 s connect and 10 s read timeouts and a User-Agent header. The Content-Type and
	 * Content-Disposition headers are then checked. Any IOException means the source is treated as
	 * not a PDF.
	 */
	private static boolean isPDF(URL url) {

		String path = url.getPath() == null ? "" : url.getPath().toLowerCase(Locale.ROOT);
		if (path.endsWith(".pdf")) return true;
		java.net.URLConnection connection = null;
		try {
			connection = url.openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			String contentType = connection.getContentType();
			String contentDisposition = connection.getHeaderField("Content-Disposition");
			return (contentType != null && contentType.toLowerCase(Locale.ROOT).contains("application/pdf")) ||
					(contentDisposition != null && contentDisposition.toLowerCase(Locale.ROOT).contains(".pdf"));
		} catch (IOException ex) {
			return false;
		} finally {
			// Only HTTP connections are explicitly disconnected, releasing the socket after the
			// header check.
			if (connection instanceof java.net.HttpURLConnection httpConnection) {
				httpConnection.disconnect();
			}
		}
	}

	/**
	 * Trims and lowercases the value, then returns the matching entry from ACTIONS. Null or
	 * unmatched values become "unknown".
	 */
	private static String normalizeAction(String action) {

		if (action == null) return "unknown";
		String candidate = action.trim().toLowerCase(Locale.ROOT);
		for (String allowedAction : ACTIONS) {
			if (allowedAction.equals(candidate)) return allowedAction;
		}
		return "unknown";
	}

	/**
	 * A citation counts as Wikipedia by its URL host, or when its cite or name field is
	 * "wikipedia" in any letter case.
	 */
	private static boolean isWikipediaCitation(Citation citation, URL url) {

		if (isWikipedia(url)) return true;
		if (citation == null) return false;
		return "wikipedia".equalsIgnoreCase(citation.cite) || "wikipedia".equalsIgnoreCase(citation.name);
	}

	static URL wikipediaArticleURL(String sceneName) throws IOException {

		if (sceneName == null || sceneName.isBlank()) throw new IOException("A scene name is required to find its Wikipedia article.");
		try {
			String title = java.net.URLEncoder.encode(cleanWikipediaSceneName(sceneName).replace(' ', '_'), StandardCharsets.UTF_8)
					.replace("+", "_");
			return java.net.URI.create("https://en.wikipedia.org/wiki/" + title).toURL();
		} catch (Exception ex) {
			throw new IOException("Could not create a Wikipedia article URL for " + sceneName + '.', ex);
		}
	}

	/**
	 * Queries the Wikipedia search API for one result and uses that result's title. Any failure
	 * falls back to building the URL straight from the cleaned scene name, including an empty
	 * result list, a network error or an unexpected response shape.
	 */
	private static URL findWikipediaArticleURL(String sceneName) throws IOException {

		String cleanedSceneName = cleanWikipediaSceneName(sceneName);
		try {
			String query = java.net.URLEncoder.encode(cleanedSceneName, StandardCharsets.UTF_8);
			URL searchURL = java.net.URI.create("https://en.wikipedia.org/w/api.php" +
					"?action=query&list=search&format=json&formatversion=2&srlimit=1&srsearch=" + query).toURL();
			org.json.JSONObject response = new org.json.JSONObject(new org.json.JSONTokener(
					org.cymetix.kernal.io.IOUtilities.loadURLAsString(searchURL)));
			// Expects the search results under query.search; a missing key throws JSONException,
			// which is caught by the second handler.
			org.json.JSONArray results = response.getJSONObject("query").getJSONArray("search");
			if (results.length() == 0) {
				throw new IOException("Wikipedia did not find an article matching \"" + cleanedSceneName + "\".");
			}
			return wikipediaArticleURL(results.getJSONObject(0).getString("title"));
		} catch (IOException ex) {
			log.log(Level.FINE, "Wikipedia search failed; trying the cleaned scene title directly.", ex);
			return wikipediaArticleURL(cleanedSceneName);
		} catch (Exception ex) {
			log.log(Level.FINE, "Wikipedia search response could not be parsed; trying the cleaned scene title directly.", ex);
			return wikipediaArticleURL(cleanedSceneName);
		}
	}

	/**
	 * Turns non-breaking spaces into spaces and removes a trailing "Article Talk" suffix in any
	 * case. It then trims and collapses runs of whitespace. For example, "Siege  of X Article
	 * Talk" becomes "Siege of X". Input that is blank before or after cleaning throws.
	 */
	private static String cleanWikipediaSceneName(String sceneName) throws IOException {

		if (sceneName == null || sceneName.isBlank()) {
			throw new IOException("A scene name is required to find its Wikipedia article.");
		}
		String cleaned = sceneName.replace('\u00A0', ' ')
				.replaceFirst("(?i)\\s+Article\\s+Talk\\s*$", "")
				.trim()
				.replaceAll("\\s+", " ");
		if (cleaned.isBlank()) {
			throw new IOException("A scene name is required to find its Wikipedia article.");
		}
		return cleaned;
	}

	/**
	 * For "/wiki/" URLs, returns the decoded title with underscores shown as spaces. Any other URL
	 * is returned whole.
	 */
	private static String wikipediaTitle(URL articleURL) {

		String path = articleURL.getPath();
		if (path != null && path.startsWith("/wiki/")) {
			return java.net.URLDecoder.decode(path.substring("/wiki/".length()), StandardCharsets.UTF_8)
					.replace('_', ' ');
		}
		return articleURL.toString();
	}

	/**
	 * Cuts the message before any " body=" part, strips HTML through Jsoup, and caps the result at
	 * 300 characters: 297 characters plus "...".
	 */
	private static String userFacingSourceError(Exception ex) {

		String message = ex.getMessage();
		if (message == null || message.isBlank()) return "The source could not be loaded or analyzed.";
		int responseBodyIndex = message.indexOf(" body=");
		if (responseBodyIndex >= 0) {
			message = message.substring(0, responseBodyIndex);
		}
		message = org.jsoup.Jsoup.parse(message).text().trim();
		if (message.length() > 300) {
			message = message.substring(0, 297) + "...";
		}
		return message;
	}

	/**
	 * A null choice is ignored. A new date re-runs person matching and the radius label, because
	 * both depend on the date.
	 */
	private void setSceneDate(CalendarDate date) {

		if (date == null) return;
		sceneDate = date;
		dateField.setText(sceneDate.toString());
		peopleTableModel.refreshStatuses(sceneDate);
		updateRadiusControl();
	}

	/**
	 * Refreshes the people table's world-model status against the current scene date whenever the
	 * analysis is configured.
	 */
	@Override
	protected void config() {

		peopleTableModel.refreshStatuses(sceneDate);
	}

	/**
	 * Validation errors from factoid generation arrive as IllegalArgumentException. Their message
	 * is shown and the configuration stays open. On success the configuration window is closed
	 * before the approval dialog opens.
	 */
	@Override
	protected void perform() {

		List<Factoid> generatedFactoids;
		try {
			generatedFactoids = generateFactoidsForApproval();
		} catch (IllegalArgumentException ex) {
			JOptionPane.showMessageDialog(this, ex.getMessage(),
					"Scene Configuration Incomplete", JOptionPane.WARNING_MESSAGE);
			return;
		}
		Window configurationDialog = SwingUtilities.getWindowAncestor(this);
		if (configurationDialog != null) configurationDialog.dispose();
		approvedFactoids = List.of();
		showFactoidApprovalDialog(generatedFactoids);
	}

	private List<Factoid> generateFactoidsForApproval() {

		// The slider value is passed even when the scene is indoors. The building is passed only
		// when the indoors box is ticked.
		return SceneAssistant.createFactoids(new SceneAssistant.SceneFactoidRequest(nameField.getText().trim(),
				sceneDate, timeComboBox.getSelectedItem().toString(), coordinateSelector.getCoordinate(),
				radiusSlider.getValue(), indoorsCheckBox.isSelected() ? nearbyBuilding : null,
				peopleTableModel.configuredPeople(), crowdCheckBox.isSelected(),
				((Number) crowdSizeSpinner.getValue()).intValue(), citationSelector.getCitation()));
	}

	/**
	 * Builds a modal dialog listing each generated factoid with an approval checkbox, all ticked
	 * at the start.
	 */
	private void showFactoidApprovalDialog(List<Factoid> factoids) {

		FactoidApprovalTableModel approvalModel = new FactoidApprovalTableModel(factoids);
		JTable approvalTable = new JTable(approvalModel);
		approvalTable.setFillsViewportHeight(true);
		approvalTable.setRowHeight(32);
		approvalTable.getColumnModel().getColumn(0).setPreferredWidth(64);
		approvalTable.getColumnModel().getColumn(0).setMaxWidth(64);
		approvalTable.getColumnModel().getColumn(1).setPreferredWidth(220);
		approvalTable.getColumnModel().getColumn(2).setPreferredWidth(600);
		approvalTable.getColumnModel().getColumn(2).setCellRenderer(new FactoidCellRenderer());

		JLabel instructionsLabel = new JLabel(factoids.isEmpty() ? "No factoids have been generated yet." :
				"Review the generated factoids and uncheck any that should not be approved.");
		JLabel selectionLabel = new JLabel();
		JButton selectAllButton = new JButton("SELECT ALL");
		JButton clearAllButton = new JButton("CLEAR ALL");
		JButton approveButton = new JButton("APPROVE");
		JButton cancelButton = new JButton("CANCEL");

		JPanel selectionButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
		selectionButtons.add(selectAllButton);
		selectionButtons.add(clearAllButton);
		selectionButtons.add(selectionLabel);

		JPanel approvalButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
		approvalButtons.add(approveButton);
		approvalButtons.add(cancelButton);

		JPanel buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.add(selectionButtons, BorderLayout.WEST);
		buttonPanel.add(approvalButtons, BorderLayout.EAST);

		JPanel approvalPanel = new JPanel(new BorderLayout(8, 8));
		approvalPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		approvalPanel.add(instructionsLabel, BorderLayout.NORTH);
		approvalPanel.add(new JScrollPane(approvalTable), BorderLayout.CENTER);
		approvalPanel.add(buttonPanel, BorderLayout.SOUTH);
		approvalPanel.setPreferredSize(new Dimension(920, 480));

		Window owner = SwingUtilities.getWindowAncestor(this);
		// The configuration window may already have been disposed by perform. In that case the
		// dialog is created without an owner.
		if (owner != null && !owner.isDisplayable()) owner = null;
		JDialog approvalDialog = new JDialog(owner, "Approve Historical Scene Factoids",
				Dialog.ModalityType.APPLICATION_MODAL);
		approvalDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		approvalDialog.setContentPane(approvalPanel);
		approvalDialog.setResizable(true);
		approvalDialog.getRootPane().setDefaultButton(approveButton);

		// Keeps the count label and buttons in line with the selection. For example, 3 of 5
		// selected enables all three buttons, while 0 rows disables them all and shows "0 of 0
		// selected".
		Runnable updateSelectionState = () -> {
			int selectedCount = approvalModel.selectedCount();
			selectionLabel.setText("%d of %d selected".formatted(selectedCount, approvalModel.getRowCount()));
			approveButton.setEnabled(selectedCount > 0);
			selectAllButton.setEnabled(approvalModel.getRowCount() > 0 && selectedCount < approvalModel.getRowCount());
			clearAllButton.setEnabled(selectedCount > 0);
		};

		// Checkbox edits and select/clear-all both fire model events, so one listener keeps the
		// controls current.
		approvalModel.addTableModelListener(e -> updateSelectionState.run());
		selectAllButton.addActionListener(e -> approvalModel.selectAll(true));
		clearAllButton.addActionListener(e -> approvalModel.selectAll(false));
		cancelButton.addActionListener(e -> approvalDialog.dispose());
		// Captures the ticked factoids before disposing the dialog, then injects them without
		// blocking the Swing thread.
		approveButton.addActionListener(e -> {
			approvedFactoids = approvalModel.selectedFactoids();
			approvalDialog.dispose();
			injectApprovedFactoids(approvedFactoids);
		});

		// Sets the initial label and button states before the first display, since no model event
		// has fired yet.
		updateSelectionState.run();
		approvalDialog.pack();
		approvalDialog.setLocationRelativeTo(owner);
		approvalDialog.setVisible(true);
	}

	private void injectApprovedFactoids(List<Factoid> factoids) {

		// Injection runs on a virtual thread, and its result dialog is posted back to the Swing
		// thread.
		Thread.ofVirtual().name("Historical Scene Factoid Injector").start(() -> {
			SceneAssistant.InjectionResult result = SceneAssistant.injectFactoids(factoids);
			SwingUtilities.invokeLater(() -> {
				if (result.errors().isEmpty()) {
					JOptionPane.showMessageDialog(this,
							"Approved " + result.submittedCount() + " historical scene factoids.",
							"Historical Scene Created", JOptionPane.INFORMATION_MESSAGE);
				} else {
					// Shows at most the first 8 errors as bullet lines. For example, 11 errors
					// show 8 bullets followed by "…and 3 more."
					String firstErrors = result.errors().stream().limit(8).reduce((first, second) -> first + "\n• " + second)
							.map(errors -> "• " + errors).orElse("");
					int additionalErrorCount = result.errors().size() - Math.min(8, result.errors().size());
					JOptionPane.showMessageDialog(this,
							"Submitted " + result.submittedCount() + " approved factoids. " +
							result.errors().size() + " injection problems were reported." +
							(additionalErrorCount > 0 ?
							 "\n\n" + firstErrors + "\n• …and " + additionalErrorCount + " more." :
							 "\n\n" + firstErrors),
							"Historical Scene Factoid Results", JOptionPane.WARNING_MESSAGE);
				}
			});
		});
	}

	/**
	 * Six named periods followed by every half hour from "00:00" to "23:30", 54 choices in all.
	 */
	private static String[] createTimeChoices() {

		List<String> choices = new ArrayList<>();
		choices.addAll(List.of("unknown", "day", "night", "morning", "afternoon", "midday"));
		for (int hour = 0; hour < 24; hour++) {
			choices.add("%02d:00".formatted(hour));
			choices.add("%02d:30".formatted(hour));
		}
		return choices.toArray(String[]::new);
	}

	/**
	 * Base grid constraints used by every row: left-aligned, filling horizontally, with small
	 * uniform insets.
	 */
	private static GridBagConstraints constraints(int x, int y) {

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = x;
		constraints.gridy = y;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets = new Insets(4, 5, 4, 5);
		return constraints;
	}

	private static void addField(JPanel panel, int row, String label, Component component, int width) {

		addField(panel, row, label, component, width, 0);
	}

	/**
	 * Places the label at startColumn at its natural size. The component goes at the next column,
	 * spans width columns and takes extra horizontal space.
	 */
	private static void addField(JPanel panel, int row, String label, Component component, int width, int startColumn) {

		GridBagConstraints labelConstraints = constraints(startColumn, row);
		labelConstraints.fill = GridBagConstraints.NONE;
		panel.add(new JLabel(label), labelConstraints);
		GridBagConstraints fieldConstraints = constraints(startColumn + 1, row);
		fieldConstraints.gridwidth = width;
		fieldConstraints.weightx = 1;
		panel.add(component, fieldConstraints);
	}

	/**
	 * One attendee row. Its world-model match is recomputed whenever the scene date changes; the
	 * center flag and event action are edited in the table.
	 */
	private static final class PersonRow {

		private final String name;
		private SceneAssistant.PersonMatch match;
		private boolean center;
		private String action = ACTIONS[0];

		private PersonRow(String name, CalendarDate date) {

			// Rows added without an action get the first allowed action.
			this(name, date, ACTIONS[0]);
		}

		private PersonRow(String name, CalendarDate date, String action) {

			this.name = name;
			this.action = normalizeAction(action);
			// The name is matched against the world model for the given date when the row is
			// created.
			match = SceneAssistant.findPerson(name, date);
		}
	}

	/**
	 * Table of attendees. Column 2 is declared Boolean so it renders and edits as a checkbox; only
	 * Center and Event Action are editable.
	 */
	private static final class PeopleTableModel extends AbstractTableModel {

		private static final String[] COLUMNS = {"Name", "World Model Status", "Center", "Event Action"};
		private final List<PersonRow> rows = new ArrayList<>();

		@Override public int getRowCount() { return rows.size(); }
		@Override public int getColumnCount() { return COLUMNS.length; }
		@Override public String getColumnName(int column) { return COLUMNS[column]; }
		@Override public Class<?> getColumnClass(int column) { return column == 2 ? Boolean.class : String.class; }
		@Override public boolean isCellEditable(int row, int column) { return column == 2 || column == 3; }

		@Override
		public Object getValueAt(int row, int column) {

			PersonRow person = rows.get(row);
			return switch (column) {
				case 0 -> person.name;
				// Shows the match description for the date last used in findPerson.
				case 1 -> person.match.description();
				case 2 -> person.center;
				case 3 -> person.action;
				default -> null;
			};
		}

		@Override
		public void setValueAt(Object value, int row, int column) {

			PersonRow person = rows.get(row);
			// Any non-TRUE value clears Center. An action value is stored as given by the combo
			// editor, without normalizing it.
			if (column == 2) person.center = Boolean.TRUE.equals(value);
			else if (column == 3) person.action = value.toString();
			fireTableCellUpdated(row, column);
		}

		private void add(String name, CalendarDate date) {

			add(name, date, ACTIONS[0]);
		}

		private void add(String name, CalendarDate date, String action) {

			int row = rows.size();
			rows.add(new PersonRow(name, date, action));
			fireTableRowsInserted(row, row);
		}

		/**
		 * Each attendee is matched to an existing row by case-insensitive name. A match only
		 * updates the action, and only from "unknown" to a known action; otherwise a new row is
		 * appended. The counts feed the summary dialog.
		 */
		private TableApplySummary applyAll(List<CitationAttendee> attendees, CalendarDate date) {

			int added = 0;
			int actionsUpdated = 0;
			for (CitationAttendee attendee : attendees) {
				int existingRow = -1;
				for (int row = 0; row < rows.size(); row++) {
					if (rows.get(row).name.equalsIgnoreCase(attendee.name())) {
						existingRow = row;
						break;
					}
				}
				if (existingRow >= 0) {
					PersonRow person = rows.get(existingRow);
					if ("unknown".equals(person.action) && !"unknown".equals(attendee.action())) {
						person.action = attendee.action();
						fireTableCellUpdated(existingRow, 3);
						actionsUpdated++;
					}
				} else {
					add(attendee.name(), date, attendee.action());
					added++;
				}
			}
			return new TableApplySummary(added, actionsUpdated);
		}

		/**
		 * Removes a row by model index and notifies listeners with that single index.
		 */
		private void remove(int row) {

			rows.remove(row);
			fireTableRowsDeleted(row, row);
		}

		/**
		 * The empty check avoids firing an update for the invalid range 0 to -1.
		 */
		private void refreshStatuses(CalendarDate date) {

			for (PersonRow row : rows) {
				row.match = SceneAssistant.findPerson(row.name, date);
			}
			if (!rows.isEmpty()) fireTableRowsUpdated(0, rows.size() - 1);
		}

		/**
		 * Snapshot of name, center flag and action for each row, in table order, for factoid
		 * generation.
		 */
		private List<SceneAssistant.ScenePerson> configuredPeople() {

			return rows.stream().map(row -> new SceneAssistant.ScenePerson(
					row.name, row.center, row.action)).toList();
		}
	}

	/**
	 * Approval table over a fixed list of rows; only each row's selected flag changes.
	 */
	private static final class FactoidApprovalTableModel extends AbstractTableModel {

		private static final String[] COLUMNS = {"Approve", "Object", "Factoid"};
		private final List<FactoidApprovalRow> rows;

		private FactoidApprovalTableModel(List<Factoid> factoids) {

			rows = factoids.stream().map(FactoidApprovalRow::new).toList();
		}

		@Override public int getRowCount() { return rows.size(); }
		@Override public int getColumnCount() { return COLUMNS.length; }
		@Override public String getColumnName(int column) { return COLUMNS[column]; }
		@Override public Class<?> getColumnClass(int column) {
			return switch (column) {
				case 0 -> Boolean.class;
				case 2 -> Factoid.class;
				default -> String.class;
			};
		}
		@Override public boolean isCellEditable(int row, int column) { return column == 0; }

		@Override
		public Object getValueAt(int row, int column) {

			FactoidApprovalRow approvalRow = rows.get(row);
			return switch (column) {
				case 0 -> approvalRow.selected;
				// The Object column shows the factoid's object in its display spelling; column 2
				// passes the whole factoid to FactoidCellRenderer.
				case 1 -> approvalRow.factoid.object.getDisplaySpelling();
				case 2 -> approvalRow.factoid;
				default -> null;
			};
		}

		@Override
		public void setValueAt(Object value, int row, int column) {

			// Only the Approve column accepts edits; any non-TRUE value unticks the row.
			if (column != 0) return;
			rows.get(row).selected = Boolean.TRUE.equals(value);
			fireTableCellUpdated(row, column);
		}

		private int selectedCount() {

			return (int) rows.stream().filter(row -> row.selected).count();
		}

		private List<Factoid> selectedFactoids() {

			return rows.stream().filter(row -> row.selected).map(row -> row.factoid).toList();
		}

		/**
		 * Sets every row to the same state and fires one update event over the whole range,
		 * skipped when there are no rows.
		 */
		private void selectAll(boolean selected) {

			rows.forEach(row -> row.selected = selected);
			if (!rows.isEmpty()) fireTableRowsUpdated(0, rows.size() - 1);
		}
	}

	/**
	 * Pairs a generated factoid with its approval flag, which starts ticked.
	 */
	private static final class FactoidApprovalRow {

		private final Factoid factoid;
		private boolean selected = true;

		private FactoidApprovalRow(Factoid factoid) { this.factoid = factoid; }
	}

	/**
	 * Loaded source text along with the URL it came from, which may be a searched Wikipedia
	 * article rather than the URL the user gave.
	 */
	private record SourcePassage(URL url, String text) {}

	/**
	 * One attendee parsed from the AI response, with a validated name and a normalized action.
	 */
	record CitationAttendee(String name, String action) {}

	/**
	 * Parsed AI verdict: whether the source describes the event, an optional reason, and the
	 * deduplicated attendees.
	 */
	record CitationAnalysis(boolean aboutEvent, String reason, List<CitationAttendee> people) {}

	/**
	 * Counts of rows added and actions updated by applyAll.
	 */
	private record TableApplySummary(int added, int actionsUpdated) {}
}
