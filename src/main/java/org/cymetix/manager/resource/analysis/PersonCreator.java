/*
 * Collects a person's name, Wikipedia page, citation and optional body model in a form. create()
 * checks these values and starts one virtual worker. The worker asks the default AI text service
 * for location evidence and converts the JSON answer with PersonLocationConverter; when a model is
 * given, it also copies the model's assets and adds a body factoid. Results and status reach Swing
 * only through invokeLater, and activeWorker prevents a second run while one is alive. jsonText
 * extracts the JSON from free-form AI answers, for both the location answer and
 * normalizeDialogJson.
 */
package org.cymetix.manager.resource.analysis;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.json.JSONArray;
import org.cymetix.api.data.Factoid;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.DataSourceEditor;
import org.cymetix.manager.resource.parse.llm.Attachment;
import org.cymetix.manager.resource.parse.llm.PreparedPrompt;
import org.cymetix.manager.resource.parse.llm.PromptSet;

/**
 * Drafts the factoids of a person: location factoids read by the default AI service from the
 * person's Wikipedia biography, and a body factoid for a baseline body model, which is copied with
 * its textures into the development assets. The factoid XML is shown for review.
 */
@AbstractAnalysis.Name("Person Creator")
@AbstractAnalysis.Usage("Draft location and body model factoids for a person from their Wikipedia biography.")
@DataSource.Icon("/org/cymetix/manager/palette/feather/file_text_icon.svg")
public class PersonCreator extends AbstractAnalysis
{
	private static final Logger log = Logger.getLogger(PersonCreator.class.getSimpleName());

	final JTextField personField = new JTextField();
	final JTextField wikipediaField = new JTextField();
	final JTextField citationField = new JTextField("Wikipedia");
	final JTextField modelField = new JTextField();
	private final JCheckBox replaceModelCheckBox = new JCheckBox("Replace existing model files");
	private final JButton browseModelButton = new JButton("Browse...");
	private final JButton createButton = new JButton("CREATE");
	/**
	 * Editable, so the drafted XML can be adjusted after creation.
	 */
	final JTextArea factoidArea = new JTextArea();
	final JLabel statusLabel = new JLabel(" ");

	/** The running creation, or null; kept so that only one runs and a caller can wait for it. */
	Thread activeWorker = null;

	public PersonCreator(Supplier<DataSource> dataSource, Supplier<DataSourceEditor> editor)
	{
		super(dataSource, editor);
		setPreferredSize(new Dimension(900, 560));
		initUI();
		browseModelButton.addActionListener(evt -> chooseModel());
		createButton.addActionListener(evt -> create());
	}

	private void initUI()
	{
		setLayout(new BorderLayout(8, 8));
		setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		// A single column whose rows all get the same height.
		JPanel fields = new JPanel(new GridLayout(0, 1, 0, 4));
		fields.setBorder(BorderFactory.createTitledBorder("Person"));
		fields.add(row("Person name:", personField, null));
		fields.add(row("Wikipedia page:", wikipediaField, null));
		fields.add(row("Citation:", citationField, null));
		fields.add(row("Body model (.glb):", modelField, browseModelButton));
		JPanel options = new JPanel(new BorderLayout());
		options.add(replaceModelCheckBox, BorderLayout.WEST);
		options.add(createButton, BorderLayout.EAST);
		fields.add(options);
		add(fields, BorderLayout.NORTH);

		factoidArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
		factoidArea.setEditable(true);
		add(new JScrollPane(factoidArea), BorderLayout.CENTER);
		add(statusLabel, BorderLayout.SOUTH);
	}

	private JPanel row(String label, JTextField field, JButton button)
	{
		JPanel row = new JPanel(new BorderLayout(6, 0));
		JLabel jLabel = new JLabel(label);
		// A fixed label width lines up the fields of every row.
		jLabel.setPreferredSize(new Dimension(130, 24));
		row.add(jLabel, BorderLayout.WEST);
		row.add(field, BorderLayout.CENTER);
		if (button != null)
		{
			row.add(button, BorderLayout.EAST);
		}
		return row;
	}

	private void chooseModel()
	{
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileNameExtensionFilter("Body models", "glb"));
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			modelField.setText(chooser.getSelectedFile().getPath());
		}
	}

	@Override
	protected void config()
	{
		// Only resets the prompt; the form keeps whatever the user has typed.
		setStatus("Name a person and their Wikipedia page, a body model, or both.");
	}

	/**
	 * Uses the same path as the CREATE button.
	 */
	@Override
	protected void perform()
	{
		// Shares the running-worker guard and validation of the CREATE button.
		create();
	}

	private void create()
	{
		// Checked and set on the calling thread; both the button and perform() reach this point.
		if (activeWorker != null && activeWorker.isAlive())
		{
			setStatus("Person creation is already running.");
			return;
		}
		// Field values are read here, before the worker starts, so the worker never reads Swing
		// components.
		String person = personField.getText().trim();
		String wikipedia = wikipediaField.getText().trim();
		String citation = citationField.getText().trim();
		String model = modelField.getText().trim();
		boolean replace = replaceModelCheckBox.isSelected();
		if (person.isEmpty())
		{
			setStatus("Name the person to create.");
			return;
		}
		if (wikipedia.isEmpty() && model.isEmpty())
		{
			setStatus("Name a Wikipedia page, a body model, or both.");
			return;
		}
		// Disabled until the worker's finally block enables it again.
		createButton.setEnabled(false);
		setStatus("Creating person factoids...");
		activeWorker = Thread.ofVirtual().name("Person Creator").start(() ->
		{
			StringBuilder report = new StringBuilder();
			String xml = "";
			try
			{
				// Without a page, the person's name doubles as the title used for names and the
				// body factoid.
				String wikiName = wikipedia.isEmpty() ? person : wikiName(wikipedia);
				if (!wikipedia.isEmpty())
				{
					PersonLocationConverter.Result locations = createLocations(person, wikipedia, wikiName, citation);
					xml = locations.xml();
					report.append(locations.converted()).append(" location factoid(s); ")
						.append(locations.deferred()).append(" location claim(s) could not be dated or placed. ");
				}
				if (!model.isEmpty())
				{
					String body = createBody(person, wikiName, citation, Path.of(model), replace);
					// Body XML goes before the closing tag, as in "<Root>…</Root>" becoming
					// "<Root>…BODY</Root>"; without location XML, the body is the whole result.
					xml = xml.isEmpty() ? body : xml.replace("</Root>", body + "</Root>");
					report.append("Body model copied. ");
				}
				// An effectively final copy for the lambda.
				String result = xml;
				SwingUtilities.invokeLater(() ->
				{
					factoidArea.setText(result);
					factoidArea.setCaretPosition(0);
				});
				setStatus(report.toString().trim());
			}
			catch (Exception ex)
			{
				log.log(Level.WARNING, "Could not create person factoids.", ex);
				// Shows whatever XML was built before the failure; for example, location factoids
				// stay visible if the model copy fails.
				String result = xml;
				SwingUtilities.invokeLater(() -> factoidArea.setText(result));
				setStatus(report + "Could not create person factoids: " + ex.getMessage());
			}
			finally
			{
				SwingUtilities.invokeLater(() -> createButton.setEnabled(true));
			}
		});
	}

	/**
	 * The biography is attached as raw wikitext, which the location prompt asks to quote from.
	 */
	private PersonLocationConverter.Result createLocations(String person, String wikipedia, String wikiName,
			String citation) throws Exception
	{
		AIService.DefaultTextServiceProvider provider = AIService.DefaultTextService.policy();
		if (!provider.isConfigured())
		{
			// Fails before any network access when the service has no configuration.
			throw new IllegalStateException("No default AI LLM service is configured. Configure "
					+ provider.displayName + " first.");
		}
		setStatus("Reading the Wikipedia biography...");
		Attachment biography = new Attachment(wikipediaURL(wikipedia));
		// The query and attachments sent below come from this prepared result, sized against the
		// provider's preferred context buffer.
		PreparedPrompt prepared = PreparedPrompt.fitToContextWindow(
				"Find the location evidence records for " + wikiName.replace('_', ' ') + ".",
				List.of(biography),
				provider.preferredContextBuffer());
		setStatus("Asking " + provider.serviceLabel() + " for location evidence...");
		String response = provider.service().analyze(
				prepared.query(),
				PromptSet.PersonLocationInstructions,
				prepared.attachments(),
				provider.accessKey(),
				this::setStatus)
				.orElseThrow(() -> new IOException("The AI service returned no location records."));
		// JSONArray throws when the extracted text is not a top-level array.
		return PersonLocationConverter.convert(new JSONArray(jsonText(response)), person, wikiName, citation);
	}

	/**
	 * The model date comes from the person's factoids in the current world, found under either
	 * name.
	 */
	private String createBody(String person, String wikiName, String citation, Path model, boolean replace)
			throws Exception
	{
		List<Factoid> factoids = new java.util.ArrayList<>();
		// A LinkedHashSet drops the duplicate when both spellings match, such as "X Y" and "X_Y",
		// and keeps the typed name first.
		Set<String> names = new LinkedHashSet<>(List.of(person, wikiName.replace('_', ' ')));
		// With no current world, select() receives an empty list.
		if (Directory.getCurrentWorld() != null)
		{
			for (String name : names)
			{
				factoids.addAll(Directory.getCurrentWorld().factoidDatabase().getByObject(new org.cymetix.api.data.Name(name)));
			}
		}
		PersonModelDate.Selection selection = PersonModelDate.select(factoids, names);
		Path destination = PersonModelCopy.baselineDirectory(Path.of(IOUtilities.getDevelopmentPath()));
		PersonModelCopy.copyAssets(model, destination, replace);
		// The attachment's string form is the body factoid XML merged by create().
		return PersonModelCopy.attachment(person, selection.date(), citation, model, selection.note()).toString();
	}

	/**
	 * A page title gives its raw wikitext address; an http or https address is used as given.
	 */
	private static URL wikipediaURL(String wikipedia) throws IOException
	{
		// Full addresses are used as typed, whether or not they point at raw wikitext.
		if (wikipedia.startsWith("http://") || wikipedia.startsWith("https://"))
		{
			return URI.create(wikipedia).toURL();
		}
		// Spaces become underscores and other characters are percent-encoded, so "Title (x)"
		// becomes "Title_%28x%29".
		String title = URLEncoder.encode(wikipedia.replace(' ', '_'), StandardCharsets.UTF_8).replace("+", "_");
		return URI.create("https://en.wikipedia.org/w/index.php?title=" + title + "&action=raw").toURL();
	}

	/**
	 * The page title: the field itself, or the last path segment of an address.
	 */
	private static String wikiName(String wikipedia)
	{
		if (!wikipedia.startsWith("http://") && !wikipedia.startsWith("https://"))
		{
			return wikipedia;
		}
		// For example, ".../wiki/Some_Title" gives "Some_Title"; an address without a path gives
		// "".
		String path = URI.create(wikipedia).getPath();
		String segment = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
		return URLDecoder.decode(segment, StandardCharsets.UTF_8);
	}

	/**
	 * Brings an AI dialog answer into the shape the dialog editor keeps: an object whose "dialog"
	 * array holds the question objects, with the provider and model that wrote it. The answer may
	 * be a bare array, an object with a "dialog" array, or a single question object, and may be
	 * wrapped in Markdown fences or text. Other top-level keys of an object answer are kept.
	 *
	 * @return compact JSON text
	 * @throws IllegalArgumentException when the answer holds no dialog
	 */
	public static String normalizeDialogJson(String response, String provider, String modelLabel)
	{
		JsonValue root;
		// jsonText runs inside the try, so an empty or JSON-less answer is also reported as
		// invalid dialog JSON.
		try (JsonReader reader = Json.createReader(new StringReader(jsonText(response))))
		{
			root = reader.readValue();
		}
		catch (RuntimeException ex)
		{
			throw new IllegalArgumentException("The AI answer is not valid dialog JSON: " + ex.getMessage(), ex);
		}
		JsonObjectBuilder result = Json.createObjectBuilder();
		JsonArray dialog;
		if (root instanceof JsonArray array)
		{
			dialog = array;
		}
		else if (root instanceof JsonObject object && object.get("dialog") instanceof JsonArray array)
		{
			dialog = array;
			object.forEach((key, value) ->
			{
				// The answer's own provider and model are dropped; only the arguments below set
				// them.
				if (!key.equals("dialog") && !key.equals("provider") && !key.equals("model"))
				{
					result.add(key, value);
				}
			});
		}
		else if (root instanceof JsonObject object && object.containsKey("question") && object.containsKey("response"))
		{
			// A lone question object becomes a one-element array.
			dialog = Json.createArrayBuilder().add(object).build();
		}
		else
		{
			throw new IllegalArgumentException("The AI answer holds no dialog.");
		}
		// A blank argument leaves the key out altogether.
		if (provider != null && !provider.isBlank())
		{
			result.add("provider", provider);
		}
		if (modelLabel != null && !modelLabel.isBlank())
		{
			result.add("model", modelLabel);
		}
		// Example: a fenced "[{…}]" with provider P and model M becomes
		// {"provider":"P","model":"M","dialog":[{…}]}.
		return result.add("dialog", dialog).build().toString();
	}

	/**
	 * The JSON inside an AI answer: from the first "[" or "{" to the last "]" or "}", which drops
	 * Markdown fences and any words around them.
	 */
	private static String jsonText(String response)
	{
		if (response == null || response.isBlank())
		{
			throw new IllegalArgumentException("The AI answer is empty.");
		}
		int start = -1;
		// Finds the first opening bracket of either kind.
		for (int i = 0; i < response.length(); i++)
		{
			char c = response.charAt(i);
			if (c == '[' || c == '{')
			{
				start = i;
				break;
			}
		}
		// Example: "Here: ```json {"a":1} ``` done" gives {"a":1}.
		int end = Math.max(response.lastIndexOf(']'), response.lastIndexOf('}'));
		// No opening bracket, or a closing bracket only before it, as in "} then {", means no
		// JSON.
		if (start < 0 || end < start)
		{
			throw new IllegalArgumentException("The AI answer holds no JSON.");
		}
		return response.substring(start, end + 1);
	}

	private void setStatus(String status)
	{
		// Blank messages are ignored so that they never clear the label.
		if (status == null || status.isBlank())
		{
			return;
		}
		SwingUtilities.invokeLater(() -> statusLabel.setText(status));
	}
}
