/*
 * Builds a Swing editor for a chat dialog JSON document about a selected object and date, with a
 * chat preview on the left and a syntax-highlighted JSON editor on the right. Selecting an object
 * loads its saved user context, starts a background context lookup and fetches any dialog stored
 * on the web site. AI generation and question appending run on virtual threads that capture the
 * selection first, then hand results back to the event thread, which discards them if the
 * selection has changed. Generated evidence quotes are checked against the attached pages and
 * counted in the status line. Upload validates the editor text and passes it to the web site with
 * an inferred gender.
 */
package org.cymetix.manager.resource.analysis;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;
import jakarta.json.JsonWriter;
import jakarta.json.stream.JsonGenerator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.engine.tools.ContextAssistant;
import org.cymetix.kernal.engine.tools.GenderAssistant;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.server.WebSite;
import org.cymetix.manager.object.view.ChatSidebar;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.DataSourceEditor;
import org.cymetix.manager.resource.parse.llm.Attachment;
import org.cymetix.manager.resource.parse.llm.PreparedPrompt;
import org.cymetix.manager.resource.parse.llm.PromptSet;
import org.cymetix.manager.resource.type.wiki.WikiPage;
import org.cymetix.model.demography.Person;
import org.cymetix.model.demography.physique.PhysiqueData;

/**
 * Analysis panel whose work happens through its buttons and editors; the inherited config and
 * perform hooks return at once.
 */
@AbstractAnalysis.Name("Dialog Creator")
@AbstractAnalysis.Usage("Create and edit historical character chat dialog JSON.")
@DataSource.Icon("/org/cymetix/manager/palette/feather/file_text_icon.svg")
public class ChatDialogCreator extends AbstractAnalysis
{
	private static final Logger log = Logger.getLogger(ChatDialogCreator.class.getSimpleName());
	/**
	 * Fallback document used whenever there is nothing to show: no selection, no server copy, a
	 * failed download or a blank string handed to setDialogJson.
	 */
	private static final String EMPTY_DIALOG_JSON = """
			{
			  "dialog": []
			}
			""";
	/**
	 * Hex colors placed into status HTML spans; neutral is for progress messages from the AI
	 * service, error for failures, success and info for parts of the evidence summary.
	 */
	private static final String STATUS_COLOR_NEUTRAL = "#606060";
	private static final String STATUS_COLOR_SUCCESS = "#00CC00";
	private static final String STATUS_COLOR_ERROR = "#FF0000";
	private static final String STATUS_COLOR_INFO = "#0066CC";

	private final JButton createWithAIButton = new JButton("CREATE WITH AI....");
	private final JButton addQuestionWithAIButton = new JButton("ADD QUESTION USING AI");
	private final JButton saveLocalCopyButton = new JButton("SAVE LOCAL COPY");
	private final JButton uploadToServerButton = new JButton("UPLOAD TO SERVER");
	private final JButton copyCustomContextButton = new JButton();
	private final ChatSidebar chatSidebar = new ChatSidebar();
	private final JLabel contextLabel = new JLabel();
	private final JLabel statusLabel = new JLabel(" ");
	private final JTextArea customContextTextArea = new JTextArea(2, 80);
	private final RSyntaxTextArea jsonTextArea = new RSyntaxTextArea();
	/**
	 * Debounces preview refreshes; initUI makes it single-shot, and restart pushes the deadline
	 * back, so continuous typing refreshes the sidebar only once, 350 ms after the last edit.
	 */
	private final Timer previewUpdateTimer = new Timer(350, evt -> refreshChatPreviewFromEditor());
	private RRObject selectedObject = null;
	/**
	 * Null means the current date; read it through getSelectedCalendarDate, which substitutes
	 * CalendarDate.NOW.
	 */
	private CalendarDate selectedDate = null;
	/**
	 * True only while setDialogJson writes the editor, so the document listener does not queue a
	 * second, redundant preview refresh.
	 */
	private boolean updatingEditorFromModel = false;
	/**
	 * True only while loadCustomContext fills the text area, so its own document events do not
	 * write back into preferences.
	 */
	private boolean loadingCustomContext = false;

	public ChatDialogCreator(Supplier<DataSource> dataSource, Supplier<DataSourceEditor> editor)
	{
		this(dataSource, editor, null, null);
	}

	/**
	 * Order matters: the UI is built and the initial empty JSON placed in the editor before
	 * listeners are bound, so that text triggers no preview refresh or preference write.
	 */
	public ChatDialogCreator(Supplier<DataSource> dataSource, Supplier<DataSourceEditor> editor,
			RRObject selectedObject, CalendarDate selectedDate)
	{
		super(dataSource, editor);
		this.selectedObject = selectedObject;
		this.selectedDate = selectedDate;
		setPreferredSize(new Dimension(1180, 720));
		initUI();
		bindActions();
		noteDefaultAIServiceStatus();
		if (selectedObject != null)
		{
			chatSidebar.setObject(selectedObject);
			loadCustomContext();
			updateContext();
			loadServerDialog();
		}
	}

	public RRObject getSelectedObject()
	{
		return selectedObject;
	}

	/**
	 * Accepts null: the sidebar is cleared, the custom context becomes empty and loadServerDialog
	 * resets the editor to the empty dialog.
	 */
	public void setSelectedObject(RRObject selectedObject)
	{
		this.selectedObject = selectedObject;
		chatSidebar.setObject(selectedObject);
		loadCustomContext();
		updateContext();
		loadServerDialog();
	}

	public CalendarDate getSelectedDate()
	{
		return selectedDate;
	}

	/**
	 * Only the context label is recomputed; the dialog and the saved custom context are keyed by
	 * object and stay as they are.
	 */
	public void setSelectedDate(CalendarDate selectedDate)
	{
		this.selectedDate = selectedDate;
		updateContext();
	}

	private void initUI()
	{
		setLayout(new BorderLayout(8, 8));
		setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		createWithAIButton.setIcon(iconAt24px("/org/cymetix/manager/palette/iconset1/talk.png"));
		addQuestionWithAIButton.setIcon(iconAt24px("/org/cymetix/manager/palette/iconset1/talk.png"));
		uploadToServerButton.setIcon(iconAt24px("/org/cymetix/manager/palette/iconset3/028.png"));

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
		buttonPanel.add(createWithAIButton);
		buttonPanel.add(addQuestionWithAIButton);
		saveLocalCopyButton.setEnabled(false);
		buttonPanel.add(saveLocalCopyButton);
		buttonPanel.add(uploadToServerButton);

		contextLabel.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
		// Placeholder text for the no-selection case; its tooltip stays unset, so
		// getCachedContextText sees no cached context until updateContext finishes.
		contextLabel.setText(toHtml(ContextAssistant.generateContext(null, null)));
		customContextTextArea.setLineWrap(true);
		customContextTextArea.setWrapStyleWord(true);
		customContextTextArea.setBorder(BorderFactory.createEmptyBorder(3, 4, 3, 4));
		copyCustomContextButton.setIcon(iconAt24px("/org/cymetix/manager/palette/material/copy.png"));
		copyCustomContextButton.setToolTipText("Copy user context to clipboard.");
		copyCustomContextButton.setFocusPainted(false);

		// Two passes: the first applies the margins and finds the tallest preferred height, the
		// second gives every button that height while keeping its own width, so icon and text
		// buttons line up.
		int buttonHeight = 0;
		JButton[] buttons = new JButton[] { createWithAIButton, addQuestionWithAIButton, saveLocalCopyButton, uploadToServerButton, copyCustomContextButton };
		for (JButton button: buttons)
		{
			button.setMargin(new Insets(4, 4, 4, 4));
			buttonHeight = Math.max(buttonHeight, button.getPreferredSize().height);
		}
		for (JButton button: buttons)
		{
			button.setPreferredSize(new Dimension(button.getPreferredSize().width, buttonHeight));
		}

		statusLabel.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
		statusLabel.setForeground(new Color(96, 96, 96));

		JPanel topPanel = new JPanel(new BorderLayout());
		JPanel contextPanel = new JPanel(new BorderLayout());
		JPanel contextInputPanel = new JPanel(new BorderLayout());
		JPanel customContextPanel = new JPanel(new BorderLayout());
		JPanel copyButtonPanel = new JPanel(new GridBagLayout());
		customContextPanel.setOpaque(false);
		copyButtonPanel.setOpaque(false);
		copyButtonPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		customContextPanel.add(new JScrollPane(customContextTextArea), BorderLayout.CENTER);
		copyButtonPanel.add(copyCustomContextButton);
		customContextPanel.add(copyButtonPanel, BorderLayout.EAST);
		contextInputPanel.setOpaque(false);
		contextInputPanel.add(contextLabel, BorderLayout.NORTH);
		contextInputPanel.add(customContextPanel, BorderLayout.CENTER);
		contextPanel.setOpaque(false);
		contextPanel.add(contextInputPanel, BorderLayout.CENTER);
		contextPanel.add(statusLabel, BorderLayout.SOUTH);
		topPanel.add(buttonPanel, BorderLayout.NORTH);
		topPanel.add(contextPanel, BorderLayout.CENTER);
		add(topPanel, BorderLayout.NORTH);

		jsonTextArea.setFont(new Font("Monospaced", Font.PLAIN, 13));
		jsonTextArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_JSON);
		jsonTextArea.setText(EMPTY_DIALOG_JSON);
		jsonTextArea.setCaretPosition(0);
		previewUpdateTimer.setRepeats(false);

		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, chatSidebar, new JScrollPane(jsonTextArea));
		splitPane.setResizeWeight(0.32);
		splitPane.setDividerLocation(360);
		add(splitPane, BorderLayout.CENTER);
	}

	/**
	 * Scales with one factor so the aspect ratio is kept, then centers the result on a transparent
	 * 24x24 canvas. A 48x32 source gives scale min(0.5, 0.75) = 0.5, so it is drawn 24x16 at
	 * offset (0, 4).
	 */
	private static ImageIcon iconAt24px(String resourcePath)
	{
		// getResource returns null for a missing path, so every path passed here must exist on the
		// class path.
		ImageIcon source = new ImageIcon(ChatDialogCreator.class.getResource(resourcePath));
		BufferedImage scaled = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = scaled.createGraphics();
		graphics.setRenderingHint(
				RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		double scale = Math.min(24.0 / source.getIconWidth(), 24.0 / source.getIconHeight());
		int width = (int) Math.round(source.getIconWidth() * scale);
		int height = (int) Math.round(source.getIconHeight() * scale);
		graphics.drawImage(source.getImage(), (24 - width) / 2, (24 - height) / 2, width, height, null);
		graphics.dispose();
		return new ImageIcon(scaled);
	}

	private void bindActions()
	{
		createWithAIButton.addActionListener(evt -> createWithAI());
		addQuestionWithAIButton.addActionListener(evt -> addQuestionWithAI());
		saveLocalCopyButton.addActionListener(evt -> saveLocalCopy());
		uploadToServerButton.addActionListener(evt -> uploadToServer());
		copyCustomContextButton.addActionListener(evt -> copyCustomContext());
		jsonTextArea.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void insertUpdate(DocumentEvent evt)
			{
				scheduleChatPreviewUpdate();
			}

			@Override
			public void removeUpdate(DocumentEvent evt)
			{
				scheduleChatPreviewUpdate();
			}

			@Override
			public void changedUpdate(DocumentEvent evt)
			{
				scheduleChatPreviewUpdate();
			}
		});
		// Every edit writes the preference immediately; there is no debounce for the custom
		// context.
		customContextTextArea.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void insertUpdate(DocumentEvent evt)
			{
				saveCustomContext();
			}

			@Override
			public void removeUpdate(DocumentEvent evt)
			{
				saveCustomContext();
			}

			@Override
			public void changedUpdate(DocumentEvent evt)
			{
				saveCustomContext();
			}
		});
	}

	private void copyCustomContext()
	{
		// Selecting all and copying through the text component places the whole text on the system
		// clipboard without a separate clipboard call.
		customContextTextArea.requestFocusInWindow();
		customContextTextArea.selectAll();
		customContextTextArea.copy();
	}

	/**
	 * Shows a placeholder, computes the context on a virtual thread, then applies it on the event
	 * thread. The result is dropped if the object or date changed meanwhile; comparison is by
	 * reference, which works for the no-date case because getSelectedCalendarDate returns the same
	 * NOW constant each time.
	 */
	private void updateContext()
	{
		RRObject object = selectedObject;
		CalendarDate date = getSelectedCalendarDate();
		contextLabel.setText(toHtml("Assessing context..."));
		contextLabel.setToolTipText("Assessing context...");
		// The tooltip set later holds the plain context text, which getCachedContextText reuses as
		// a cache so AI requests need not recompute it.
		Thread.ofVirtual().name("Chat Dialog Context Loader").start(() ->
		{
			String context = ContextAssistant.generateContext(object, date);
			SwingUtilities.invokeLater(() ->
			{
				if (object != selectedObject || date != getSelectedCalendarDate())
				{
					return;
				}
				contextLabel.setText(toHtml(context));
				contextLabel.setToolTipText(context);
			});
		});
	}

	private CalendarDate getSelectedCalendarDate()
	{
		return selectedDate == null ? CalendarDate.NOW : selectedDate;
	}

	/**
	 * Clears the editor at once so the previous object's dialog never stays visible, and downloads
	 * only when WebSite.hasChatDialog reports a dialog for the reference spelling.
	 */
	private void loadServerDialog()
	{
		if (selectedObject == null || selectedObject.name() == null)
		{
			setDialogJson(EMPTY_DIALOG_JSON);
			return;
		}
		String referenceName = selectedObject.name().getReferenceSpelling();
		if (referenceName == null || referenceName.isBlank() || !WebSite.hasChatDialog(referenceName))
		{
			setDialogJson(EMPTY_DIALOG_JSON);
			return;
		}
		setDialogJson(EMPTY_DIALOG_JSON);
		Thread.ofVirtual().name("Chat Dialog Loader").start(() ->
		{
			try
			{
				String raw = WebSite.getChatDialog(referenceName);
				SwingUtilities.invokeLater(() ->
				{
					// The download is applied only if the selection still has the same reference
					// spelling; a result for an earlier selection is ignored.
					if (selectedObject == null || !referenceName.equals(selectedObject.name().getReferenceSpelling()))
					{
						return;
					}
					setDialogJson(raw);
				});
			}
			catch (IOException ex)
			{
				// On failure the editor keeps the empty dialog.
				log.log(Level.WARNING, "Could not download chat dialog JSON for " + referenceName, ex);
			}
		});
	}

	/**
	 * Normalizes blank input to the empty dialog and pretty-prints it, then pushes the same text
	 * to the sidebar directly, since the guarded listener skips the debounced refresh.
	 */
	private void setDialogJson(String raw)
	{
		String json = formatJson(raw == null || raw.isBlank() ? EMPTY_DIALOG_JSON : raw);
		updatingEditorFromModel = true;
		try
		{
			jsonTextArea.setText(json);
			jsonTextArea.setCaretPosition(0);
		}
		finally
		{
			updatingEditorFromModel = false;
		}
		chatSidebar.setDialogJson(json);
	}

	private void scheduleChatPreviewUpdate()
	{
		if (updatingEditorFromModel)
		{
			return;
		}
		previewUpdateTimer.restart();
	}

	private void refreshChatPreviewFromEditor()
	{
		chatSidebar.setDialogJson(jsonTextArea.getText());
	}

	/**
	 * Parses and pretty-prints any JSON value, converts platform line separators to \n (so \r\n on
	 * Windows becomes \n) and guarantees one trailing newline. On any parse or write error the
	 * input is returned unchanged, so invalid JSON still reaches the editor as typed.
	 */
	private static String formatJson(String raw)
	{
		try (JsonReader reader = Json.createReader(new StringReader(raw));
			 StringWriter writer = new StringWriter())
		{
			JsonValue value = reader.readValue();
			try (JsonWriter jsonWriter = Json.createWriterFactory(Map.of(JsonGenerator.PRETTY_PRINTING, true)).createWriter(writer))
			{
				jsonWriter.write(value);
			}
			String formatted = writer.toString().replace(System.lineSeparator(), "\n");
			return formatted.endsWith("\n") ? formatted : formatted + "\n";
		}
		catch (Exception ex)
		{
			return raw;
		}
	}

	/**
	 * The fixed body width makes the JLabel wrap long text at 980 pixels instead of growing one
	 * line wide.
	 */
	private static String toHtml(String text)
	{
		return "<html><body style='width: 980px'>" + escapeHtml(text) + "</body></html>";
	}

	private static String escapeHtml(String text)
	{
		if (text == null)
		{
			return "";
		}
		// Ampersand is replaced first; done later, the & of an inserted &lt; would itself become
		// &amp;lt;. For example "<b>" becomes "&lt;b&gt;".
		return text.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;");
	}

	/**
	 * Captures the object, date and cached context on the event thread before the worker starts,
	 * so the request uses a consistent snapshot even if the user changes the selection meanwhile.
	 */
	private void createWithAI()
	{
		RRObject object = selectedObject;
		CalendarDate date = getSelectedCalendarDate();
		String cachedContext = getCachedContextText();
		if (object == null)
		{
			setErrorStatus("Select an object before creating dialog JSON.");
			return;
		}
		// Disabled until the worker's finally re-enables it on the event thread, which keeps one
		// creation running at a time from this button.
		createWithAIButton.setEnabled(false);
		setStatus("Creating dialog JSON with AI...", STATUS_COLOR_SUCCESS);
		Thread.ofVirtual().name("Chat Dialog AI Creator").start(() ->
		{
			try
			{
				String automatedContext = cachedContext == null || cachedContext.isBlank() ?
						ContextAssistant.generateContext(object, date) :
						cachedContext;
				String context = appendCustomContext(automatedContext, getCustomContextText());
				AIService.DefaultTextServiceProvider provider = AIService.DefaultTextService.policy();
				String initialQuery = buildDialogPrompt(object, date, context);
				// The prompt and Wikipedia attachments are fitted to the provider's context buffer
				// before sending; the attachments actually sent are the ones later used for
				// evidence checks.
				PreparedPrompt prepared = PreparedPrompt.fitToContextWindow(
						initialQuery,
						createWikipediaAttachments(object, date),
						provider.preferredContextBuffer());
				// Progress text from the service goes through setStatus, which posts to the event
				// thread, so the service may call it from the worker.
				String response = provider.service().analyze(
						prepared.query(),
						PromptSet.DialogChatInstructions,
						prepared.attachments(),
						provider.accessKey(),
						this::setStatus)
						.orElseThrow(() -> new IOException("The AI service returned no dialog JSON."));
				String normalized = PersonCreator.normalizeDialogJson(
						response,
						provider.displayName,
						provider.preferredModelLabel());
				EvidenceVerificationSummary evidenceSummary = verifyDialogEvidence(normalized, prepared.attachments());
				SwingUtilities.invokeLater(() ->
				{
					// Only the object is compared here, not the date; if another object was
					// selected, the generated dialog is discarded without a message.
					if (object == selectedObject)
					{
						setDialogJson(normalized);
						// Shows the context the prompt used, without the custom part, and stores
						// it in the tooltip cache.
						contextLabel.setText(toHtml(automatedContext));
						contextLabel.setToolTipText(automatedContext);
						setDialogCreatedStatus(evidenceSummary);
					}
				});
			}
			catch (Exception ex)
			{
				log.log(Level.WARNING, "Could not create chat dialog JSON with AI.", ex);
				setErrorStatus("Could not create dialog JSON with AI: " + ex.getMessage());
			}
			finally
			{
				SwingUtilities.invokeLater(() -> createWithAIButton.setEnabled(true));
			}
		});
	}

	/**
	 * Checks that the editor holds a usable dialog before asking for input, because the editor
	 * text is sent to the AI as the list of questions to avoid.
	 */
	private void addQuestionWithAI()
	{
		RRObject object = selectedObject;
		CalendarDate date = getSelectedCalendarDate();
		if (object == null)
		{
			setErrorStatus("Select an object before adding questions.");
			return;
		}
		String existingDialog = jsonTextArea.getText();
		try { dialogArray(existingDialog); }
		catch (Exception ex) { setErrorStatus("Fix the current dialog JSON before adding questions: " + ex.getMessage()); return; }

		JTextArea questionContextArea = new JTextArea(6, 52);
		questionContextArea.setLineWrap(true);
		questionContextArea.setWrapStyleWord(true);
		JTextField citationUrlField = new JTextField(52);
		JPanel contextInput = new JPanel(new BorderLayout(0, 4));
		contextInput.add(new JLabel("Question-specific context"), BorderLayout.NORTH);
		contextInput.add(new JScrollPane(questionContextArea), BorderLayout.CENTER);
		JPanel citationInput = new JPanel(new BorderLayout(0, 4));
		citationInput.add(new JLabel("Additional citation URL"), BorderLayout.NORTH);
		citationInput.add(citationUrlField, BorderLayout.CENTER);
		JPanel inputs = new JPanel(new BorderLayout(0, 12));
		inputs.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		inputs.add(contextInput, BorderLayout.CENTER);
		inputs.add(citationInput, BorderLayout.SOUTH);

		// Loops only to re-show the dialog after an invalid citation URL; the same input panel is
		// reused, so typed text survives each retry. Any result other than GENERATE (index 0,
		// equal to OK_OPTION), including closing the window, returns.
		while (true)
		{
			int choice = JOptionPane.showOptionDialog(this, inputs, "Add Question Using AI", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, new Object[] { "GENERATE", "CANCEL" }, "GENERATE");
			if (choice != JOptionPane.OK_OPTION)
			{
				return;
			}
			URL citationUrl = null;
			try { if (!citationUrlField.getText().isBlank()) { citationUrl = validateCitationUrl(citationUrlField.getText()); } }
			catch (Exception ex) { JOptionPane.showMessageDialog(this, "Enter a valid HTTP or HTTPS citation URL.", "Add Question Using AI", JOptionPane.ERROR_MESSAGE); continue; }
			String questionContext = questionContextArea.getText().trim();
			String cachedContext = getCachedContextText();
			String customContext = getCustomContextText();
			addQuestionWithAIButton.setEnabled(false);
			setStatus("Adding questions with AI...", STATUS_COLOR_SUCCESS);
			// A final copy of the URL is needed because citationUrl is reassigned and cannot be
			// captured by the lambda.
			URL requestedCitationUrl = citationUrl;
			Thread.ofVirtual().name("Chat Dialog AI Question Adder").start(() ->
			{
				try
				{
					String automatedContext = cachedContext.isBlank() ? ContextAssistant.generateContext(object, date) : cachedContext;
					String generalContext = appendCustomContext(automatedContext, customContext);
					List<Attachment> attachments = new ArrayList<>();
					// The user's citation is placed first, and Wikipedia pages with the same URL
					// are skipped, so each page is attached at most once and the citation wins the
					// first match in evidence checks.
					if (requestedCitationUrl != null) { attachments.add(new Attachment(requestedCitationUrl)); }
					for (Attachment wikipedia: createWikipediaAttachments(object, date)) { if (attachments.stream().noneMatch(a -> wikipedia.url.equals(a.url))) { attachments.add(wikipedia); } }
					AIService.DefaultTextServiceProvider provider = AIService.DefaultTextService.policy();
					if (!provider.isConfigured()) { throw new IllegalStateException("No default AI LLM service is configured."); }
					String query = buildAppendPrompt(object, date, existingDialog, generalContext, questionContext, requestedCitationUrl);
					PreparedPrompt prepared = PreparedPrompt.fitToContextWindow(query, attachments, provider.preferredContextBuffer());
					// Unlike creation, a prompt that had to be shortened is rejected instead of
					// being sent, which keeps the full existing dialog in the request.
					if (!query.equals(prepared.query())) { throw new IllegalArgumentException("The existing dialog and context exceed the AI model's context window."); }
					String response = provider.service().analyze(prepared.query(), PromptSet.DialogAppendInstructions, prepared.attachments(), provider.accessKey(), this::setStatus).orElseThrow(() -> new IOException("The AI service returned no new questions."));
					String normalized = PersonCreator.normalizeDialogJson(response, provider.displayName, provider.preferredModelLabel());
					JsonArray additions = dialogArray(normalized);
					EvidenceVerificationSummary evidenceSummary = verifyDialogEvidence(normalized, prepared.attachments());
					SwingUtilities.invokeLater(() ->
					{
						// Checks both object identity and date equality; on a change the additions
						// are dropped and an error is shown rather than merging into another
						// object's dialog.
						if (object != selectedObject || !date.equals(getSelectedCalendarDate())) { setErrorStatus("Selection changed while generating; questions were not added."); return; }
						// Merges into the editor's current text, not the snapshot sent to the AI,
						// so manual edits made during generation are kept and duplicates are
						// checked against them.
						try { AppendResult result = appendQuestions(jsonTextArea.getText(), additions); setDialogJson(result.json()); setEvidenceStatus("Added " + result.added() + " question(s).", evidenceSummary); }
						catch (Exception ex) { setErrorStatus("Could not append questions to the current JSON: " + ex.getMessage()); }
					});
				}
				catch (Exception ex)
				{
					log.log(Level.WARNING, "Could not add chat questions with AI.", ex);
					setErrorStatus("Could not add questions with AI: " + ex.getMessage());
				}
				finally
				{
					SwingUtilities.invokeLater(() -> addQuestionWithAIButton.setEnabled(true));
				}
			});
			return;
		}
	}

	/**
	 * Requires a host and an http or https scheme in any letter case; a bare host and path with no
	 * scheme has no host and is rejected. URI.create and toURL throw on malformed input, which the
	 * caller turns into a retry prompt.
	 */
	private static URL validateCitationUrl(String text) throws Exception
	{ URI uri = URI.create(text.trim()); if (uri.getHost() == null || (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme()))) { throw new IllegalArgumentException("Citation URL must use HTTP or HTTPS."); } return uri.toURL(); }

	/**
	 * Blank question context, a missing URL and blank general context are replaced by fixed
	 * placeholder phrases; the object's name must be non-null.
	 */
	private static String buildAppendPrompt(RRObject object, CalendarDate date, String existingDialog, String generalContext, String questionContext, URL citationUrl)
	{
		return """
				Add new student questions for %s on %s. Return only the new question objects as a JSON array.
				Question-specific context:
				%s
				Additional citation URL: %s

				Existing dialog JSON (avoid duplicating its questions; do not rewrite it):
				%s

				General historical context:
				%s
				""".formatted(object.name().getReferenceSpelling(), date, questionContext.isBlank()?"None provided.":questionContext, citationUrl==null?"None provided.":citationUrl, existingDialog, generalContext==null || generalContext.isBlank()?"None available.":generalContext);
	}

	/**
	 * Accepts either a bare array or an object whose "dialog" member is an array; any other shape,
	 * or a "dialog" that is not an array, throws IllegalArgumentException, and malformed text
	 * throws from the reader.
	 */
	private static JsonArray dialogArray(String json)
	{
		try (JsonReader reader = Json.createReader(new StringReader(json)))
		{
			JsonValue root = reader.readValue();
			if (root instanceof JsonArray array) { return array; }
			if (root instanceof JsonObject object && object.get("dialog") instanceof JsonArray dialog) { return dialog; }
		}
		throw new IllegalArgumentException("Expected a JSON array or an object containing a dialog array.");
	}

	/**
	 * Merged document text plus how many new entries went into it.
	 */
	record AppendResult(String json, int added) { }

	/**
	 * Rejects the whole batch if any addition is not an object or lacks a non-blank question or
	 * response. Duplicates are found by trimmed, Locale.ROOT lower-cased question text, against
	 * existing entries and earlier additions alike. With 10 existing entries and 3 additions, one
	 * matching an existing question ignoring case and spaces, 2 are added and the dialog holds 12.
	 */
	static AppendResult appendQuestions(String existingJson, JsonArray additions)
	{
		JsonArray existing = dialogArray(existingJson);
		if (additions == null || additions.isEmpty()) { throw new IllegalArgumentException("The AI did not return any questions."); }
		JsonArrayBuilder merged = Json.createArrayBuilder(existing);
		Set<String> questions = new HashSet<>();
		for (JsonValue item: existing) { if (item instanceof JsonObject question) { questions.add(question.getString("question", "").trim().toLowerCase(Locale.ROOT)); } }
		int added = 0;
		for (JsonValue item: additions)
		{
			if (!(item instanceof JsonObject question)) { throw new IllegalArgumentException("Every new dialog entry must be a JSON object."); }
			String wording = question.getString("question", "").trim();
			if (wording.isBlank() || question.getString("response", "").isBlank()) { throw new IllegalArgumentException("Each new question needs a question and response."); }
			if (questions.add(wording.toLowerCase(Locale.ROOT))) { merged.add(question); added++; }
		}
		// A batch made up only of duplicates is reported as an error rather than as zero
		// additions.
		if (added == 0) { throw new IllegalArgumentException("All generated questions already exist in the dialog."); }
		try (JsonReader reader = Json.createReader(new StringReader(existingJson)))
		{
			JsonValue root = reader.readValue();
			// An object root keeps all its other members and only "dialog" is replaced; a bare
			// array root is wrapped as {"dialog": [...]}. The result is compact and setDialogJson
			// pretty-prints it later.
			JsonObject result = root instanceof JsonObject object ? Json.createObjectBuilder(object).add("dialog", merged).build() : Json.createObjectBuilder().add("dialog", merged).build();
			return new AppendResult(result.toString(), added);
		}
	}

	private String buildDialogPrompt(RRObject object, CalendarDate date, String context)
	{
		// The object's name must be non-null; a null date becomes the current date and blank
		// context becomes a fixed sentence.
		return """
				Can you generate the 10 student Q&As with followups for %s?
				The date is %s.
				Use the context below and the attached Wikipedia pages as the source of truth.

				%s
				""".formatted(
				object.name().getReferenceSpelling(),
				date == null ? CalendarDate.NOW : date,
				context == null || context.isBlank() ? "No additional context is available." : context);
	}

	/**
	 * Attachments whose construction throws IOException are skipped and logged, so the list may be
	 * shorter than the URL list or empty.
	 */
	private List<Attachment> createWikipediaAttachments(RRObject object, CalendarDate date)
	{
		List<Attachment> attachments = new ArrayList<>();
		for (URL url: ContextAssistant.associatedWikipediaURLs(object, date))
		{
			try
			{
				attachments.add(new Attachment(url));
			}
			catch (IOException ex)
			{
				log.log(Level.FINE, "Could not attach Wikipedia page " + url, ex);
			}
		}
		return attachments;
	}

	/**
	 * Walks the dialog and counts every non-blank evidence string, logging the outcome of each.
	 * This never throws: unparsable JSON or a scalar root only logs and returns an empty summary.
	 */
	private EvidenceVerificationSummary verifyDialogEvidence(String dialogJson, List<? extends Attachment> attachments)
	{
		EvidenceVerificationSummary summary = new EvidenceVerificationSummary();
		if (dialogJson == null || dialogJson.isBlank())
		{
			log.info("Dialog evidence verification skipped because dialog JSON is empty.");
			return summary;
		}
		try (JsonReader reader = Json.createReader(new StringReader(dialogJson)))
		{
			JsonValue root = reader.readValue();
			if (root instanceof JsonObject object)
			{
				JsonArray dialog = object.getJsonArray("dialog");
				if (dialog != null)
				{
					verifyEvidenceArray(dialog, "dialog", attachments, summary);
				}
				else
				{
					// An object without a "dialog" array is checked as a single entry.
					verifyEvidenceObject(object, "dialog", attachments, summary);
				}
			}
			else if (root instanceof JsonArray array)
			{
				verifyEvidenceArray(array, "dialog", attachments, summary);
			}
			else
			{
				log.info("Dialog evidence verification skipped because dialog JSON root is not an object or array.");
			}
		}
		catch (Exception ex)
		{
			log.log(Level.INFO, "Dialog evidence verification skipped because dialog JSON could not be parsed.", ex);
		}
		return summary;
	}

	/**
	 * Non-object elements are skipped; paths are built as in dialog[3].followups[1] for log
	 * messages.
	 */
	private void verifyEvidenceArray(JsonArray array, String path, List<? extends Attachment> attachments, EvidenceVerificationSummary summary)
	{
		for (int i = 0; i < array.size(); i++)
		{
			JsonValue value = array.get(i);
			if (value instanceof JsonObject object)
			{
				verifyEvidenceObject(object, path + "[" + i + "]", attachments, summary);
			}
		}
	}

	/**
	 * Recurses into "followups" at any depth, so nested answers are checked the same way as
	 * top-level ones.
	 */
	private void verifyEvidenceObject(JsonObject object, String path, List<? extends Attachment> attachments, EvidenceVerificationSummary summary)
	{
		String evidence = object.getString("evidence", "").trim();
		if (!evidence.isBlank())
		{
			EvidenceVerificationResult result = verifyEvidence(evidence, attachments);
			summary.add(result);
			log.info(() -> "Dialog evidence verification " + result.status() + " at " + path + ".evidence" +
					" source=" + result.source() +
					" evidence=\"" + abbreviateForLog(evidence) + "\"");
		}
		JsonArray followups = object.getJsonArray("followups");
		if (followups != null)
		{
			verifyEvidenceArray(followups, path + ".followups", attachments, summary);
		}
	}

	/**
	 * Tries attachments in order and, for each, three tests from strict to loose: exact text in
	 * the raw content, text in the tag-stripped content, then both sides after WikiPage.compress.
	 * The first hit decides the status and source.
	 */
	private EvidenceVerificationResult verifyEvidence(String evidence, List<? extends Attachment> attachments)
	{
		if (attachments == null || attachments.isEmpty())
		{
			return new EvidenceVerificationResult("NO_ATTACHMENTS", "");
		}
		String normalizedEvidence = normalizeEvidenceText(evidence);
		for (Attachment attachment: attachments)
		{
			String source = attachment.url == null ? "" : attachment.url.toString();
			String preferredText = attachment.preferredText();
			if (preferredText != null && preferredText.contains(evidence))
			{
				return new EvidenceVerificationResult("VERIFIED_RAW", source);
			}
			String plainText = htmlToPlainText(preferredText);
			if (plainText.contains(evidence))
			{
				return new EvidenceVerificationResult("VERIFIED_TEXT", source);
			}
			// The blank check is needed because String.contains("") is true, which would mark any
			// evidence as verified.
			if (!normalizedEvidence.isBlank() && normalizeEvidenceText(plainText).contains(normalizedEvidence))
			{
				return new EvidenceVerificationResult("VERIFIED_NORMALIZED_WHITESPACE", source);
			}
		}
		return new EvidenceVerificationResult("NOT_FOUND", "");
	}

	/**
	 * Script and style blocks are removed with their content before other tags, and every tag
	 * becomes a space, so "a<br>b" becomes "a b". The (?is) flags make matching case-insensitive
	 * and let dot cross line breaks; the lazy .*? stops each block at its first closing tag.
	 */
	private static String htmlToPlainText(String html)
	{
		if (html == null || html.isBlank())
		{
			return "";
		}
		return html
				.replaceAll("(?is)<script\\b.*?</script>", " ")
				.replaceAll("(?is)<style\\b.*?</style>", " ")
				.replaceAll("(?is)<[^>]+>", " ")
				.replace("&nbsp;", " ")
				.replace("&#160;", " ")
				.replace("&amp;", "&")
				.replace("&quot;", "\"")
				.replace("&#39;", "'")
				.replace("&apos;", "'");
	}

	private static String normalizeEvidenceText(String text)
	{
		return WikiPage.compress(text == null ? "" : text);
	}

	/**
	 * Collapses whitespace to single spaces and caps the result at 180 characters: a 200-character
	 * quote becomes its first 177 characters plus "...".
	 */
	private static String abbreviateForLog(String text)
	{
		if (text == null)
		{
			return "";
		}
		String oneLine = text.replaceAll("\\s+", " ").trim();
		return oneLine.length() <= 180 ? oneLine : oneLine.substring(0, 177) + "...";
	}

	private record EvidenceVerificationResult(String status, String source)
	{
		/**
		 * Any status starting with VERIFIED counts; NO_ATTACHMENTS and NOT_FOUND do not.
		 */
		boolean verified()
		{
			return status != null && status.startsWith("VERIFIED");
		}
	}

	/**
	 * Issues are derived as total minus verified, so each checked quote without a match counts as
	 * one issue.
	 */
	private static final class EvidenceVerificationSummary
	{
		private int total = 0;
		private int verified = 0;

		void add(EvidenceVerificationResult result)
		{
			total++;
			if (result != null && result.verified())
			{
				verified++;
			}
		}

		String toStatusText()
		{
			int issues = total - verified;
			return "Evidence verification: " + total + " checked, " + verified + " verified, " + issues + " with issues.";
		}

		int issues()
		{
			return total - verified;
		}
	}

	/**
	 * Reads the last generated context from the label tooltip; the placeholder and an unset
	 * tooltip both yield an empty string, never null.
	 */
	private String getCachedContextText()
	{
		String tooltip = contextLabel.getToolTipText();
		if (tooltip == null || tooltip.isBlank() || "Assessing context...".equals(tooltip))
		{
			return "";
		}
		return tooltip;
	}

	private String getCustomContextText()
	{
		return customContextTextArea.getText() == null ? "" : customContextTextArea.getText().trim();
	}

	/**
	 * For automated "A" and custom "B" the result is "A\n\nAdditional user context:\nB"; with
	 * blank automated context the header still precedes the custom text.
	 */
	private String appendCustomContext(String automatedContext, String customContext)
	{
		if (customContext == null || customContext.isBlank())
		{
			return automatedContext;
		}
		return (automatedContext == null || automatedContext.isBlank() ? "" : automatedContext.trim()) +
				"\n\nAdditional user context:\n" + customContext.trim();
	}

	/**
	 * setText removes the old text and inserts the new one, each firing a document event; the flag
	 * stops those events from being saved back.
	 */
	private void loadCustomContext()
	{
		loadingCustomContext = true;
		try
		{
			customContextTextArea.setText(selectedObject == null ? "" :
					userContextPreferences().get(userContextPreferenceKey(selectedObject), ""));
			customContextTextArea.setCaretPosition(0);
		}
		finally
		{
			loadingCustomContext = false;
		}
	}

	/**
	 * Blank text removes the preference entry instead of storing an empty value; the text is
	 * stored untrimmed, and objects without a reference spelling all share the key "".
	 */
	private void saveCustomContext()
	{
		if (loadingCustomContext || selectedObject == null)
		{
			return;
		}
		String key = userContextPreferenceKey(selectedObject);
		String text = customContextTextArea.getText();
		if (text == null || text.isBlank())
		{
			userContextPreferences().remove(key);
		}
		else
		{
			userContextPreferences().put(key, text);
		}
	}

	private static Preferences userContextPreferences()
	{
		return IOUtilities.getPreferences(ChatDialogCreator.class, "UserContext");
	}

	private static String userContextPreferenceKey(RRObject object)
	{
		if (object == null || object.name() == null || object.name().getReferenceSpelling() == null)
		{
			return "";
		}
		return object.name().getReferenceSpelling();
	}

	private void setStatus(String status)
	{
		setStatus(status, STATUS_COLOR_NEUTRAL);
	}

	private void setErrorStatus(String status)
	{
		setStatus(status, STATUS_COLOR_ERROR);
	}

	/**
	 * Blank messages are ignored and the label update is posted to the event thread, so worker
	 * threads call this directly.
	 */
	private void setStatus(String status, String color)
	{
		if (status == null || status.isBlank())
		{
			return;
		}
		SwingUtilities.invokeLater(() ->
		{
			statusLabel.setText(toColorHtml(status, color));
			statusLabel.setToolTipText(status);
		});
	}

	private void setDialogCreatedStatus(EvidenceVerificationSummary summary)
	{
		setEvidenceStatus("JSON dialog created.", summary);
	}

	/**
	 * Writes the label directly, so it must be called on the event thread; both callers run inside
	 * invokeLater. The tooltip carries the same summary as plain text.
	 */
	private void setEvidenceStatus(String heading, EvidenceVerificationSummary summary)
	{
		String status = heading +
				" Evidence verification: " +
				summary.total + " checked, " +
				summary.verified + " verified, " +
				summary.issues() + " with issues.";
		statusLabel.setText("<html><body style='width: 980px'>" +
				"<span style=\"color:" + STATUS_COLOR_SUCCESS + "\">" + escapeHtml(heading) + "</span> " +
				"<span style=\"color:" + STATUS_COLOR_NEUTRAL + "\">Evidence verification: </span>" +
				"<span style=\"color:" + STATUS_COLOR_INFO + "\">" + summary.total + " checked</span>" +
				"<span style=\"color:" + STATUS_COLOR_NEUTRAL + "\">, </span>" +
				"<span style=\"color:" + STATUS_COLOR_SUCCESS + "\">" + summary.verified + " verified</span>" +
				"<span style=\"color:" + STATUS_COLOR_NEUTRAL + "\">, </span>" +
				"<span style=\"color:" + STATUS_COLOR_ERROR + "\">" + summary.issues() + " with issues</span>" +
				"<span style=\"color:" + STATUS_COLOR_NEUTRAL + "\">.</span>" +
				"</body></html>");
		statusLabel.setToolTipText(status);
	}

	private static String toColorHtml(String text, String color)
	{
		return "<html><body style='width: 980px'><span style=\"color:" + color + "\">" +
				escapeHtml(text) +
				"</span></body></html>";
	}

	/**
	 * Only warns in the status line; the AI buttons stay enabled, and the add-question path checks
	 * the configuration again before sending.
	 */
	private void noteDefaultAIServiceStatus()
	{
		AIService.DefaultTextServiceProvider provider = AIService.DefaultTextService.policy();
		if (!provider.isConfigured())
		{
			setErrorStatus("No default AI LLM service is configured. Configure " + provider.displayName +
					" before using CREATE WITH AI.");
		}
	}

	private void saveLocalCopy()
	{
		return;
	}

	/**
	 * Checks run from cheapest to costliest: selection, reference name, blank text, then a full
	 * parse; the editor text is submitted as typed, not reformatted.
	 */
	private void uploadToServer()
	{
		if (selectedObject == null || selectedObject.name() == null)
		{
			setErrorStatus("Select an object before uploading dialog JSON.");
			return;
		}
		String name = selectedObject.name().getReferenceSpelling();
		if (name == null || name.isBlank())
		{
			setErrorStatus("The selected object does not have a reference name for upload.");
			return;
		}

		String jsonDialog = jsonTextArea.getText();
		if (jsonDialog == null || jsonDialog.isBlank())
		{
			setErrorStatus("There is no dialog JSON to upload.");
			return;
		}

		String parseError = validateDialogJsonForUpload(jsonDialog);
		if (parseError != null)
		{
			setErrorStatus("Dialog JSON could not be parsed: " + parseError);
			return;
		}

		try
		{
			WebSite.submitDialog(jsonDialog, name, inferDialogGender(selectedObject));
			setStatus("Opened upload page in external browser.");
		}
		catch (Exception ex)
		{
			log.log(Level.WARNING, "Could not open chat dialog upload page.", ex);
			setErrorStatus("Could not open upload page: " + ex.getMessage());
		}
	}

	/**
	 * Returns null when the text parses as a JSON object and an error message otherwise; a bare
	 * array fails here because readObject requires an object root. A null exception message falls
	 * back to the exception's simple class name.
	 */
	static String validateDialogJsonForUpload(String jsonDialog)
	{
		try (JsonReader reader = Json.createReader(new StringReader(jsonDialog)))
		{
			reader.readObject();
			return null;
		}
		catch (Exception ex)
		{
			return ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
		}
	}

	/**
	 * Uses the current selection date and reference spelling; the object's name must be non-null,
	 * which uploadToServer checks first.
	 */
	private String inferDialogGender(RRObject object)
	{
		return inferDialogGender(object, getSelectedCalendarDate(), object.name().getReferenceSpelling());
	}

	/**
	 * Order of precedence: military units are "male"; a known physique gender on the date wins
	 * next, with any lookup exception ignored; persons, or a null object, then try the display
	 * name and then the reference name. Everything left, such as a non-person without physique
	 * data, defaults to "male".
	 */
	static String inferDialogGender(RRObject object, CalendarDate date, String referenceName)
	{
		if (object != null && object.type().isMilitaryUnit())
		{
			return "male";
		}

		try
		{
			PhysiqueData physique = object == null ? null : object.stateOn(date).relationship(PhysiqueData.class);
			if (physique != null && physique.gender() != null && physique.gender() != PhysiqueData.Gender.UNKNOWN)
			{
				// The enum name is lower-cased, so a known gender is returned in the same
				// lowercase style as the "male" default.
				return physique.gender().name().toLowerCase();
			}
		}
		catch (Exception e)
		{
			//fall through to name-based inference
		}

		if (object == null || object.type() == Person.TYPE)
		{
			PhysiqueData.Gender inferredGender = GenderAssistant.inferGenderFromName(
					object == null ? referenceName : object.name().getDisplaySpelling());
			if (inferredGender == PhysiqueData.Gender.UNKNOWN)
			{
				inferredGender = GenderAssistant.inferGenderFromName(referenceName);
			}
			if (inferredGender != PhysiqueData.Gender.UNKNOWN)
			{
				return inferredGender.name().toLowerCase();
			}
		}

		return "male";
	}

	@Override
	protected void config()
	{
		return;
	}

	@Override
	protected void perform()
	{
		return;
	}
}
