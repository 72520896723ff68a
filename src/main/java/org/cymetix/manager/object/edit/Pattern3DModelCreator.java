/*
 * Turns a GLB file the user picks into a user model. The file chooser hands the file to
 * createModel, which copies it into the user's model cache under a free name. It then rewrites the
 * cache's Metadata.json with one more entry and fires the new pattern as the "pattern3d" property.
 * The selector must set objectType and objectName before a model is made, because they decide the
 * subfolder, the file name and the entry's conditions. modelPreview receives the selector's scene
 * and also uses objectName for the title and a default description.
 */
package org.cymetix.manager.object.edit;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;
import jakarta.json.stream.JsonGenerator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.cymetix.api.data.element3d.AssetCatalog;
import org.cymetix.api.data.element3d.Conditions;
import org.cymetix.api.data.element3d.Model;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.manager.display.render3d.RRScene_JFX;
import org.cymetix.model.demography.Person;
import org.cymetix.model.world.structure.Building;

/**
 * The "New model..." page of the {@link Pattern3DModelSelector}: makes a user model for the
 * object being edited from a GLB file, in the user's model cache
 * (&lt;user path&gt;/caches/assets/models), and records it in that folder's Metadata.json, where
 * the selector lists it among the user generated models. The new model is fired as property
 * "pattern3d" so the selector can preview it.
 */
@SuppressWarnings("serial")
public class Pattern3DModelCreator extends JPanel {

    private static final Logger log = Logger.getLogger(Pattern3DModelCreator.class.getName());

    /** Type and name of the object the model is made for; the selector sets both. */
    public Class<? extends RRObjectType> objectType = null;
    public String objectName = null;

    /**
     * Holds the pattern made last. Each new model replaces it rather than adding to it, and the
     * old value goes out with the property change.
     */
    private Pattern3D pattern3d = null;

    private final JLabel jTitleLabel = new JLabel("New model");
    private final JTextArea jDescriptionTextArea = new JTextArea(3, 20);
    private final JButton jReferenceButton = new JButton("Reference page");
    private final JButton jChooseFileButton = new JButton("Choose model file...");
    private final JLabel jStatusLabel = new JLabel(" ");
    private final JPanel jPreviewPanel = new JPanel(new BorderLayout());

    public Pattern3DModelCreator() {
        setLayout(new BorderLayout(0, 4));
        setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        setPreferredSize(new Dimension(425, 420));

        JPanel jFormPanel = new JPanel(new BorderLayout(0, 4));
        jFormPanel.add(jTitleLabel, BorderLayout.NORTH);
        jDescriptionTextArea.setLineWrap(true);
        jDescriptionTextArea.setWrapStyleWord(true);
        jDescriptionTextArea.setToolTipText("Description saved with the model");
        jFormPanel.add(new JScrollPane(jDescriptionTextArea), BorderLayout.CENTER);

        JPanel jButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        jButtonPanel.add(jChooseFileButton);
        jButtonPanel.add(jReferenceButton);
        jButtonPanel.add(jStatusLabel);
        jFormPanel.add(jButtonPanel, BorderLayout.SOUTH);
        add(jFormPanel, BorderLayout.NORTH);
        add(jPreviewPanel, BorderLayout.CENTER);

        jChooseFileButton.addActionListener(evt -> chooseModelFile());
        // The selector puts the object's Wikipedia address here, or null when it has none.
        jReferenceButton.setVisible(false);
        // The client property is read at click time, so the most recently set address is the one
        // opened. If URI.create or toURL rejects the address, the failure is only logged.
        jReferenceButton.addActionListener(evt -> {
            Object url = getClientProperty("objectWikipediaURL");
            if (url != null) {
                try {
                    IOUtilities.loadURLInExternalWebBrowser(URI.create(url.toString()).toURL());
                } catch (Exception e) {
                    log.log(Level.WARNING, "Unable to open " + url, e);
                }
            }
        });
        // putClientProperty fires a property change under the same key, and that is how the
        // button's visibility follows the address.
        addPropertyChangeListener("objectWikipediaURL", evt -> jReferenceButton.setVisible(evt.getNewValue() != null));
    }

    /** {@return the pattern holding the model made last, or null before one is made} */
    public Pattern3D pattern3d() {
        return pattern3d;
    }

    /** Shows the selector's preview scene on this page, below the form. */
    public void modelPreview(RRScene_JFX scene) {
        // The title and the default description are refreshed here because the selector sets
        // objectName before it shows the page. A description the user has already typed is kept.
        jTitleLabel.setText("New model" + (objectName == null ? "" : " of " + objectName));
        if (jDescriptionTextArea.getText().isEmpty() && objectName != null) {
            jDescriptionTextArea.setText(objectName);
        }
        // Adding the scene here moves it out of any earlier parent. removeAll drops a previous
        // scene, and revalidate lays out the panel again.
        jPreviewPanel.removeAll();
        jPreviewPanel.add(scene, BorderLayout.CENTER);
        jPreviewPanel.revalidate();
    }

    private void chooseModelFile() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter("GLB model", "glb"));
        // A cancelled dialog leaves the cache, the metadata and the status untouched.
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            // This runs on the EDT, so the copy and the metadata rewrite block the UI while they
            // last. Any IOException ends up as the status text.
            String asset = createModel(chooser.getSelectedFile().toPath(), jDescriptionTextArea.getText());
            jStatusLabel.setText("Saved " + asset);
        } catch (IOException e) {
            log.log(Level.WARNING, "Unable to create the model.", e);
            jStatusLabel.setText(e.getMessage());
        }
    }

    /**
     * Copies the model file into the user's model cache, in the people or buildings folder for
     * those types, under a name that isn't taken yet, and adds its entry to Metadata.json.
     *
     * @return the asset name, relative to the cache's models folder, e.g. people/Caesar.glb
     */
    String createModel(Path modelFile, String description) throws IOException {
        // The cache folder is resolved from the user path on every call, so a changed user path
        // applies to the next model.
        File modelsDirectory = new File(IOUtilities.getUserPath(), "caches/assets/models");
        // Only Person and Building get subfolders. Any other type, or a null objectType, puts the
        // model at the top of the models folder.
        String folder = objectType == Person.class ? "people/" : objectType == Building.class ? "buildings/" : "";
        String fileName = modelFile.getFileName().toString();
        // The object name wins over the file name, whose extension is cut at the last dot. Every
        // run of characters other than letters, digits, underscore or hyphen becomes one
        // underscore, so "Julius Caesar." gives "Julius_Caesar_".
        String base = (objectName != null && !objectName.isBlank() ? objectName : fileName.substring(0, fileName.lastIndexOf('.')))
                .replaceAll("[^\\p{L}\\p{N}_-]+", "_");
        String asset = folder + base + ".glb";
        // Probes for a free name starting at _2. If people/Caesar.glb and people/Caesar_2.glb both
        // exist, the loop settles on people/Caesar_3.glb.
        for (int version = 2; new File(modelsDirectory, asset).exists(); version++) {
            asset = folder + base + "_" + version + ".glb";
        }
        Path target = new File(modelsDirectory, asset).toPath();
        // createDirectories also makes the models folder itself on first use. The copy runs before
        // the metadata is touched, so a failed copy leaves Metadata.json as it was.
        Files.createDirectories(target.getParent());
        Files.copy(modelFile, target);

        // Metadata.json is an array of entries; existing entries are kept and this one is added.
        Path metadataFile = new File(modelsDirectory, "Metadata.json").toPath();
        // Existing entries are copied over unchanged and in order, so the new entry always comes
        // last.
        JsonArrayBuilder metadata = Json.createArrayBuilder();
        if (Files.exists(metadataFile)) {
            try (InputStream input = Files.newInputStream(metadataFile)) {
                for (JsonValue entry : Json.createReader(input).readArray()) {
                    metadata.add(entry);
                }
            }
        }
        // The conditions are serialized by AssetCatalog's mapper and parsed back with
        // jakarta.json, so they nest as a JSON object rather than as a string. A null objectType
        // gives a null type.
        Conditions conditions = Conditions.where().type(objectType == null ? null : objectType.getSimpleName());
        JsonObject conditionsJson = Json.createReader(new StringReader(AssetCatalog.mapper.toJson(conditions))).readObject();
        // A blank or null description falls back to the sanitized base name. cite and source_url
        // stay empty, and the status is local_only.
        metadata.add(Json.createObjectBuilder()
                .add("asset", asset)
                .add("conditions", conditionsJson)
                .add("description", description == null || description.isBlank() ? base : description)
                .add("cite", "")
                .add("source_url", "")
                .add("submission_status", "local_only"));
        // newOutputStream truncates the file, which is then written as the old entries plus the
        // new one, pretty printed.
        try (OutputStream output = Files.newOutputStream(metadataFile)) {
            Json.createWriterFactory(Map.of(JsonGenerator.PRETTY_PRINTING, true)).createWriter(output).writeArray(metadata.build());
        }

        Pattern3D old = pattern3d;
        // The model path is relative to the cache root, so it is the asset name prefixed with
        // assets/models/, for example assets/models/people/Caesar.glb.
        pattern3d = new Pattern3D(new Model("assets/models/" + asset));
        firePropertyChange("pattern3d", old, pattern3d);
        return asset;
    }
}
