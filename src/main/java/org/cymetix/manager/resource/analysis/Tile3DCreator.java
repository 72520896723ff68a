/*
 * Builds a Swing panel that gathers a DEM file, a source tile folder, an output folder and a zoom
 * range, then runs a Tile3DGenerator on a SwingWorker so the interface stays responsive. Start,
 * perform() and Stop all go through activeWorker, which is non-null only while a run is open and
 * blocks a second run from starting. Progress from the background thread reaches the progress bar
 * and status label through invokeLater, and reaches the log area through publish and process. When
 * the worker finishes, done() writes a summary, failure or cancellation message and re-enables the
 * inputs through setBusy.
 */
package org.cymetix.manager.resource.analysis;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.DataSourceEditor;

@AbstractAnalysis.Name("Tile 3D Creator")
@AbstractAnalysis.Usage("Generate Draco-compressed textured 3D XYZ map tiles from a GeoTIFF DEM and existing 2D WEBP tiles.")
@DataSource.Icon("/org/cymetix/manager/palette/feather/map_icon.svg")
public class Tile3DCreator extends AbstractAnalysis {

    /**
     * Used only in done(), to record the message of a failed run.
     */
    static final Logger log = Logger.getLogger(Tile3DCreator.class.getSimpleName());

    /**
     * These prefill the source and output fields; the DEM field starts empty, so a path must be
     * typed or picked with Browse.
     */
    private static final Path DEFAULT_SOURCE_TILES = Path.of("/Users/user/Projects/CymeTix/Worlds/Map/tiles");
    private static final Path DEFAULT_OUTPUT_TILES = Path.of("/Users/user/Projects/RunningReality/Worlds/Map/tiles3d");

    private final JTextField demFileField = new JTextField();
    private final JTextField sourceTilesField = new JTextField(DEFAULT_SOURCE_TILES.toString());
    private final JTextField outputTilesField = new JTextField(DEFAULT_OUTPUT_TILES.toString());
    /**
     * Both spinners allow 0 to 22 in steps of 1, with defaults 6 and 13. The models are not linked
     * to each other, so startGeneration checks that min is not above max.
     */
    private final JSpinner minZoomSpinner = new JSpinner(new SpinnerNumberModel(6, 0, 22, 1));
    private final JSpinner maxZoomSpinner = new JSpinner(new SpinnerNumberModel(13, 0, 22, 1));
    private final JButton browseDemButton = new JButton("Browse...");
    private final JButton startButton = new JButton("Start");
    private final JButton stopButton = new JButton("Stop");

    final JLabel statusLabel = new JLabel("Ready.");
    final JProgressBar progressBar = new JProgressBar();
    final JTextArea logArea = new JTextArea();

    /**
     * Assigned in runGenerator and cleared in done(). While it is non-null, Start shows a warning
     * instead of starting, and Stop cancels it.
     */
    SwingWorker<Tile3DGenerator.GenerationSummary, String> activeWorker;

    public Tile3DCreator(Supplier<DataSource> dataSource, Supplier<DataSourceEditor> editor) {
        super(dataSource, editor);
        setPreferredSize(new Dimension(900, 520));
        // The components must exist and be laid out before bindActions attaches their listeners.
        initUI();
        bindActions();
    }

    /**
     * Inputs go at the top, the log fills the centre, and the zoom controls, progress bar and
     * status sit at the bottom. Stop starts disabled because nothing is running yet.
     */
    private void initUI() {
        setLayout(new BorderLayout(8, 8));
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        JPanel filePanel = new JPanel(new BorderLayout(6, 6));
        filePanel.setBorder(BorderFactory.createTitledBorder("Tile Inputs"));
        filePanel.add(row("DEM GeoTIFF:", demFileField, browseDemButton), BorderLayout.NORTH);
        filePanel.add(row("2D WEBP tiles:", sourceTilesField, null), BorderLayout.CENTER);
        filePanel.add(row("3D output tiles:", outputTilesField, null), BorderLayout.SOUTH);
        add(filePanel, BorderLayout.NORTH);

        logArea.setEditable(false);
        logArea.setLineWrap(true);
        logArea.setWrapStyleWord(true);
        add(new JScrollPane(logArea), BorderLayout.CENTER);

        JPanel controlPanel = new JPanel(new BorderLayout(6, 6));
        controlPanel.setBorder(BorderFactory.createTitledBorder("Generation"));
        JPanel optionsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        optionsPanel.add(new JLabel("Min zoom:"));
        optionsPanel.add(minZoomSpinner);
        optionsPanel.add(new JLabel("Max zoom:"));
        optionsPanel.add(maxZoomSpinner);
        optionsPanel.add(startButton);
        optionsPanel.add(stopButton);
        controlPanel.add(optionsPanel, BorderLayout.NORTH);
        controlPanel.add(progressBar, BorderLayout.CENTER);
        controlPanel.add(statusLabel, BorderLayout.SOUTH);
        add(controlPanel, BorderLayout.SOUTH);

        progressBar.setStringPainted(true);
        progressBar.setString("0 / 0");
        stopButton.setEnabled(false);
    }

    /**
     * The label's fixed 110-pixel width lines up the text fields across rows. Passing a null
     * button leaves the east slot empty.
     */
    private JPanel row(String label, JTextField field, JButton button) {
        JPanel row = new JPanel(new BorderLayout(6, 0));
        JLabel jLabel = new JLabel(label);
        jLabel.setPreferredSize(new Dimension(110, 24));
        row.add(jLabel, BorderLayout.WEST);
        row.add(field, BorderLayout.CENTER);
        if (button != null) {
            row.add(button, BorderLayout.EAST);
        }
        return row;
    }

    private void bindActions() {
        browseDemButton.addActionListener(e -> chooseDemFile());
        startButton.addActionListener(e -> startGeneration());
        stopButton.addActionListener(e -> stopGeneration());
    }

    @Override
    protected void config() {
        setStatus("Ready.");
    }

    /**
     * Runs the same path as the Start button, including the guard against a second run.
     */
    @Override
    protected void perform() {
        startGeneration();
    }

    private void chooseDemFile() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter("GeoTIFF DEM files", "tif", "tiff"));
        int result = chooser.showOpenDialog(this);
        // A cancelled dialog leaves the current DEM text unchanged.
        if (result == JFileChooser.APPROVE_OPTION) {
            demFileField.setText(chooser.getSelectedFile().toPath().toString());
        }
    }

    private void startGeneration() {
        if (activeWorker != null) {
            JOptionPane.showMessageDialog(this, "Tile generation is already running.", "Tile 3D Creator", JOptionPane.WARNING_MESSAGE);
            return;
        }

        try {
            // Path.of throws on a string it cannot parse. That exception, and any thrown by the
            // generator constructor, reaches the catch below and is shown in an error dialog.
            Path demPath = Path.of(demFileField.getText().trim());
            Path sourceTiles = Path.of(sourceTilesField.getText().trim());
            Path outputTiles = Path.of(outputTilesField.getText().trim());
            // The cast works because a SpinnerNumberModel built from int arguments holds Integer
            // values.
            int minZoom = (Integer) minZoomSpinner.getValue();
            int maxZoom = (Integer) maxZoomSpinner.getValue();

            // For example, min 14 with max 13 shows this warning and starts no worker.
            if (minZoom > maxZoom) {
                JOptionPane.showMessageDialog(this, "Minimum zoom must be less than or equal to maximum zoom.",
                        "Tile 3D Creator", JOptionPane.WARNING_MESSAGE);
                return;
            }

            Tile3DGenerator generator = new Tile3DGenerator(demPath, sourceTiles, outputTiles, minZoom, maxZoom);
            runGenerator(generator);
        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Tile 3D Creator", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void runGenerator(Tile3DGenerator generator) {
        // Disables the inputs and clears the old log before the worker exists, so the new run's
        // messages start on an empty log.
        setBusy(true, "Starting tile generation...");
        logArea.setText("");
        activeWorker = new SwingWorker<>() {
            @Override
            protected Tile3DGenerator.GenerationSummary doInBackground() throws Exception {
                // Inside the anonymous listener below, "this" would mean the listener, so the
                // worker reference is saved here first.
                SwingWorker<Tile3DGenerator.GenerationSummary, String> worker = this;
                return generator.generate(new Tile3DGenerator.ProgressListener() {
                    @Override
                    public void progress(int completed, int total, String status) {
                        // progress is called on the background thread, so Swing components are
                        // updated through invokeLater. For completed 40 and total 200, the bar's
                        // maximum becomes 200, its value 40 and its text "40 / 200".
                        SwingUtilities.invokeLater(() -> {
                            progressBar.setMaximum(total);
                            progressBar.setValue(completed);
                            progressBar.setString(completed + " / " + total);
                            statusLabel.setText(status);
                        });
                        // publish queues the status for process(), which SwingWorker runs on the
                        // event thread, possibly several statuses in one batch.
                        publish(status);
                    }

                    @Override
                    public boolean isCancelled() {
                        // Checks the worker that started this run, not a later one
                        return worker.isCancelled();
                    }
                });
            }

            @Override
            protected void process(List<String> chunks) {
                if (chunks.isEmpty()) {
                    return;
                }
                // Only the newest status of each batch is logged
                String latest = chunks.getLast();
                logArea.append(latest + System.lineSeparator());
                // Moving the caret to the end keeps the newest line in view in the scroll pane.
                logArea.setCaretPosition(logArea.getDocument().getLength());
            }

            @Override
            protected void done() {
                try {
                    // After cancel(true), get() would throw CancellationException, so this branch
                    // reports the cancellation and returns first.
                    if (isCancelled()) {
                        setBusy(false, "Tile generation cancelled.");
                        logArea.append("Tile generation cancelled." + System.lineSeparator());
                        return;
                    }
                    Tile3DGenerator.GenerationSummary summary = get();
                    // A summary marked cancelled means the generator itself stopped early and
                    // still returned its counts.
                    String message = summary.cancelled()
                            ? "Tile generation stopped after " + summary.completedCandidates() + " / " + summary.totalCandidates() + " candidate tiles."
                            : "Tile generation complete. Created " + summary.createdTiles() + " tiles; skipped " + summary.skippedTiles() + " tiles.";
                    setBusy(false, message);
                    logArea.append(message + System.lineSeparator());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    log.warning(ex.getMessage());
                    setBusy(false, "Tile generation failed: " + ex.getMessage());
                } finally {
                    // Runs on the event thread after every outcome, which lets Start begin a new
                    // run. The listener checks its own worker, not this field.
                    activeWorker = null;
                }
            }
        };
        activeWorker.execute();
    }

    private void stopGeneration() {
        if (activeWorker != null) {
            // The true argument interrupts the background thread if it is running. The controls
            // stay busy until done() calls setBusy(false, ...).
            activeWorker.cancel(true);
            setStatus("Stopping tile generation...");
        }
    }

    /**
     * Stop is enabled exactly when every input and Start is disabled, so only one of the two can
     * be clicked at a time.
     */
    final void setBusy(boolean busy, String status) {
        startButton.setEnabled(!busy);
        browseDemButton.setEnabled(!busy);
        stopButton.setEnabled(busy);
        minZoomSpinner.setEnabled(!busy);
        maxZoomSpinner.setEnabled(!busy);
        demFileField.setEnabled(!busy);
        sourceTilesField.setEnabled(!busy);
        outputTilesField.setEnabled(!busy);
        setStatus(status);
    }

    /**
     * Changes only the label; the progress bar keeps its last value and text.
     */
    private void setStatus(String status) {
        statusLabel.setText(status);
    }

}
