/*
 * Builds and runs a Swing form for entering a reference citation, filled by hand, from a
 * CitationSource, from a camera reading, or from online lookups by ISBN, DOI, title and author, or
 * a web page. The static open methods show the panel in an OK/Cancel dialog and repeat it until
 * createCitation yields a valid Citation. That citation is added to the current world's citation
 * database, written through its persistence and handed to the caller's callback. Camera and button
 * lookups go through lookupCitation, which chains lookupIsbn, DOI metadata and lookupTitleAuthor
 * on a SwingWorker behind a modal progress dialog, then applies a match the user picks. The combo
 * boxes must hold Citation enum constants, which the constructor sets after initComponents,
 * because createCitation turns the selected items back into constants with valueOf.
 */
package org.cymetix.manager.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.kernal.Directory;
import org.cymetix.manager.resource.analysis.CameraCitation;
import org.cymetix.manager.resource.analysis.CameraSource;
import org.cymetix.manager.resource.collection.AmazonBooks;
import org.cymetix.manager.resource.collection.CitationMetadata;
import org.cymetix.manager.resource.collection.CitationSource;
import org.cymetix.manager.resource.collection.DOI;
import org.cymetix.manager.resource.collection.GoogleScholarPage;
import org.cymetix.manager.resource.collection.LOCCollection;
import org.cymetix.manager.resource.collection.OpenLibrary;
import org.cymetix.manager.resource.parse.util.SanitizerUtilities;
import org.cymetix.manager.resource.type.HTML;

/**
 * Lays its controls out in one GridBagLayout: the import toolbar on row 0, then the title, short
 * citation and link rows, each with a gray hint label beneath it. An inner panel for optional
 * publication data sits at row 12, and the red warning label sits at row 99 and takes all spare
 * height.
 */
public final class CitationCreator extends JPanel {
    /**
     * Traces each step of the import and save paths, and records lookup failures that the user
     * only sees as a one-line summary.
     */
    private static final Logger log = Logger.getLogger(CitationCreator.class.getName());
    /**
     * Used only as the last title/author service inside the background worker, through
     * amazonBooks::search, so its search runs off the Swing thread; the bookstore button uses the
     * static searchUri instead.
     */
    private final AmazonBooks amazonBooks = new AmazonBooks();

    /**
     * initComponents must run first because it creates every field this constructor and the other
     * methods touch. The camera button's listener is attached here rather than in initComponents.
     */
    public CitationCreator() {
        this.initComponents();
        this.jCameraButton.addActionListener(event -> this.importFromCamera());

        // Replaces the placeholder string models from initComponents with enum constants, which
        // applyPublicationDefaults selects by value and createCitation converts back with valueOf.
        this.jTypeComboBox.setModel(new DefaultComboBoxModel<>(Citation.Type.values()));
        this.jCopyrightTypeComboBox.setModel(new DefaultComboBoxModel<>(Citation.Copyright.values()));
    }

    /**
     * Prefills the form from a source, writing each value only when its Optional is present.
     * Unlike setIfPresent, a present but empty text still overwrites the field. Author, title and
     * publisher pass through stripAllXMLTags, and the date is reduced to its toYearString form.
     */
    public CitationCreator(CitationSource cs) {
        this();

        cs.author().map(SanitizerUtilities::stripAllXMLTags).ifPresent(jAuthorTextField::setText);
        cs.title().map(SanitizerUtilities::stripAllXMLTags).ifPresent(jFullTitleTextField::setText);
        cs.date().ifPresent(t -> jPublicationDateTextField.setText(t.toYearString()));
        cs.url().ifPresent(jLinkURLTextField::setText);
        cs.publisher().map(SanitizerUtilities::stripAllXMLTags).ifPresent(jJournalTextField::setText);

        applyPublicationDefaults(cs instanceof OpenLibrary.Book,
                cs instanceof DOI || cs.url().map(DOI::isDOI).orElse(false));
    }

    /**
     * Acts only when the camera dialog returns a result that carries a citation reading; closing
     * the dialog or getting a result without one leaves the form untouched.
     */
    private void importFromCamera() {
        CameraSource.showDialog(this, CameraSource.Mode.CITATION)
                .flatMap(CameraSource.Result::citation)
                .ifPresent(details -> {
                    // The camera values go into the fields before the lookup starts, so they stay
                    // if the lookup finds nothing, fails, is cancelled or the user declines every
                    // match.
                    applyCameraDetails(details);
                    lookupCitation(details);
                });
    }

    /**
     * Copies only the non-blank camera values into the form through setIfPresent, so a blank
     * reading never erases text already typed.
     */
    void applyCameraDetails(CameraCitation details) {
        setIfPresent(jFullTitleTextField, details.title());
        setIfPresent(jAuthorTextField, details.author());
        setIfPresent(jJournalTextField, details.publisher());
        setIfPresent(jPublicationDateTextField, details.date());
        if (!details.doi().isBlank()) {
            setIfPresent(jLinkURLTextField, details.doi().startsWith("10.")
                    ? "https://doi.org/" + details.doi() : details.doi());
        }
        // An ISBN reading wins over a DOI when choosing the type, because applyPublicationDefaults
        // checks the book flag first.
        applyPublicationDefaults(!details.isbn().isBlank(), !details.doi().isBlank());
    }

    private void applyPublicationDefaults(boolean book, boolean article) {
        if (book) {
            jTypeComboBox.setSelectedItem(Citation.Type.BOOK);
        } else if (article) {
            jTypeComboBox.setSelectedItem(Citation.Type.SCHOLARLY_ARTICLE);
        }
        jCopyrightTypeComboBox.setSelectedItem(Citation.Copyright.FULL);
    }

    /**
     * Result of one lookup: matches holds the candidate sources offered to the user and is empty
     * when nothing was found; message is shown with the candidates or in the no-match notice.
     */
    record CameraLookup(List<? extends CitationSource> matches, String message) {}

    /**
     * Lets lookupIsbn be driven by any function, such as the method references and lambdas that
     * lookupCitation builds, instead of fixed service classes.
     */
    @FunctionalInterface
    interface IsbnLookup {
        Optional<? extends CitationSource> find(String isbn) throws IOException, InterruptedException;
    }

    /**
     * Lets lookupTitleAuthor take its four services as plain functions of title and author, so it
     * can be called with any search implementation.
     */
    @FunctionalInterface
    interface TitleLookup {
        List<? extends CitationSource> search(String title, String author)
                throws IOException, InterruptedException;
    }

    // Tries the primary service first and falls back to the backup; failures are only reported if neither matched.
    static Optional<CameraLookup> lookupIsbn(String isbn, IsbnLookup primary, IsbnLookup backup)
            throws IOException, InterruptedException {
        // Holds the primary's IOException so the backup can still be tried. An
        // InterruptedException from either call is not caught and ends the lookup at once.
        IOException failure = null;
        try {
            var match = primary.find(isbn);
            if (match.isPresent()) {
                return Optional.of(new CameraLookup(List.of(match.get()), "ISBN match from Open Library"));
            }
        } catch (IOException ex) {
            failure = ex;
        }
        // Checks the interrupt flag without clearing it, so a worker cancelled with cancel(true)
        // stops here instead of starting the backup request.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        try {
            var match = backup.find(isbn);
            if (match.isPresent()) {
                return Optional.of(new CameraLookup(List.of(match.get()), "ISBN match from Library of Congress"));
            }
        } catch (IOException ex) {
            // Case by case: a backup match returns even if the primary failed. If the primary is
            // empty and the backup fails, the backup's exception is thrown. If both fail, the
            // primary's exception is thrown with the backup's attached as suppressed. If both are
            // empty, the result is empty.
            if (failure == null) failure = ex; else failure.addSuppressed(ex);
        }
        if (failure != null) {
            throw failure;
        }
        return Optional.empty();
    }

    static Optional<CameraLookup> lookupTitleAuthor(String title, String author, TitleLookup openLibrary,
            TitleLookup loc, TitleLookup scholar, TitleLookup amazon) throws IOException, InterruptedException {
        // A blank title returns empty before any service is called, even when an author is given.
        if (title.isBlank()) return Optional.empty();
        // names and services are parallel arrays: index i labels service i in the message and the
        // log, so their orders must match. The services are tried in this fixed order.
        String[] names = {"Open Library", "Library of Congress", "Google Scholar", "Amazon"};
        TitleLookup[] services = {openLibrary, loc, scholar, amazon};
        IOException failure = null;
        for (int i = 0; i < services.length; i++) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            try {
                // The first service returning a non-empty list wins and the remaining services are
                // never called; an empty list moves on without counting as a failure.
                var matches = services[i].search(title, author);
                if (matches.isEmpty()) continue;
                return Optional.of(new CameraLookup(matches, "Title / author matches from " + names[i]
                        + ". Review the work and edition before applying metadata."));
            } catch (IOException ex) {
                // All service failures are gathered as suppressed exceptions of one aggregate,
                // which is thrown only if no later service matched. Example: Open Library throws,
                // Library of Congress returns nothing and Google Scholar returns two works; the
                // two works are returned and the Open Library error appears only in the log.
                if (failure == null) failure = new IOException("Title / author lookup incomplete");
                failure.addSuppressed(ex);
                log.warning(names[i] + ": " + ex.getMessage());
            }
        }
        if (failure != null) throw failure;
        return Optional.empty();
    }

    static String citationLink(CitationSource source, CameraCitation details) {
        return source.url().filter(url -> url.startsWith("https://") || url.startsWith("http://"))
                .map(url -> DOI.isDOI(url) ? DOI.citationUri(url).toString() : url)
                .orElseGet(() -> GoogleScholarPage.searchUri(source.title()
                        .orElse(details.title()), source.author().orElse(details.author())).toString());
    }

    /**
     * Runs the ISBN, DOI and title/author steps on a SwingWorker while a modal progress dialog
     * holds this method on the Swing thread, then applies the outcome to the form. It returns
     * without changes if the lookup is cancelled or the user declines every match.
     */
    private void lookupCitation(CameraCitation details) {
        // The dialog is APPLICATION_MODAL and owned by this panel's window, so setVisible(true)
        // below does not return until the dialog is disposed.
        var progress = new JDialog(SwingUtilities.getWindowAncestor(this), "Look up citation",
                Dialog.ModalityType.APPLICATION_MODAL);
        var panel = new JPanel(new BorderLayout(12, 12));
        panel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        panel.add(new JLabel("Looking up ISBN, DOI, then title and author…"), BorderLayout.NORTH);
        var bar = new JProgressBar(); bar.setIndeterminate(true);
        panel.add(bar, BorderLayout.CENTER);
        var cancel = new JButton("Cancel lookup"); panel.add(cancel, BorderLayout.SOUTH);
        // Tries the ISBN, DOI and title/author steps in that order, and the first step that yields
        // a match returns it as the worker's result.
        var worker = new SwingWorker<CameraLookup, Void>() {
            @Override protected CameraLookup doInBackground() throws Exception {
                // One OpenLibrary instance serves both the ISBN step and the title/author step,
                // while each of those steps creates its own LOCCollection.
                var library = new OpenLibrary();
                boolean failed = false;
                // When a step fails, it sets failed and logs the error, and the next step still
                // runs; only the final message's wording tells the user something was unreachable.
                if (!details.isbn().isBlank()) {
                    try {
                        var collection = new LOCCollection();
                        // Open Library is the primary ISBN service and Library of Congress the
                        // backup.
                        var match = lookupIsbn(details.isbn(), library::findByIsbn,
                                isbn -> collection.findByIsbn(isbn));
                        if (match.isPresent()) return match.get();
                    } catch (IOException ex) { failed = true; log.warning(ex.toString()); }
                }
                // Checked between steps so a cancel stops further network work. The Swing thread
                // never reads this exception, because it returns early when isCancelled is true.
                if (isCancelled()) throw new InterruptedException();
                if (!details.doi().isBlank()) {
                    try {
                        // The DOI step accepts a result only when the registrar data has a title.
                        // A missing author, publisher, date or URL becomes an empty string in the
                        // CitationMetadata, and the date is cut to its year.
                        var doi = new DOI(DOI.citationUri(details.doi()).toString());
                        var title = doi.title();
                        if (title.isPresent()) {
                            var match = new CitationMetadata(title.get(), doi.author().orElse(""),
                                    doi.publisher().orElse(""), doi.date().map(d -> d.toYearString()).orElse(""),
                                    doi.url().orElse(""));
                            return new CameraLookup(List.of(match), "DOI metadata");
                        }
                    } catch (IOException ex) { failed = true; log.warning(ex.toString()); }
                }
                if (isCancelled()) throw new InterruptedException();
                // Skips the title/author step for a blank title. The services run as Open Library,
                // Library of Congress, Google Scholar, then this panel's AmazonBooks.
                if (!details.title().isBlank()) {
                    try {
                        var collection = new LOCCollection();
                        var match = lookupTitleAuthor(details.title(), details.author(),
                                library::search, (t, a) -> collection.search(t, a),
                                (t, a) -> GoogleScholarPage.search(t, a),
                                amazonBooks::search);
                        if (match.isPresent()) return match.get();
                    } catch (IOException ex) { failed = true; log.warning(ex.toString()); }
                }
                // An empty match list signals "no match" to the Swing thread. failed only chooses
                // between the two wordings; either way the fields keep their current values.
                return new CameraLookup(List.of(), failed
                        ? "Online lookup was unavailable or found no match. Your reviewed values have been kept."
                        : "No online match found. Your reviewed values have been kept.");
            }

            // Disposing the dialog in done() releases the blocked setVisible call below on every
            // outcome, including a cancel or an exception.
            @Override protected void done() { progress.dispose(); }
        };
        // cancel(true) interrupts the worker thread. The lookup methods see this through their
        // isInterrupted checks, and the worker sees it through the isCancelled checks between
        // steps.
        cancel.addActionListener(event -> worker.cancel(true));
        progress.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Closing the window disposes the dialog and also cancels the worker, so the lookup does
        // not keep running after the user dismisses it.
        progress.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent event) { worker.cancel(true); }
        });
        progress.setContentPane(panel); progress.pack(); progress.setLocationRelativeTo(this);
        // execute must come before setVisible(true), because the modal call blocks this thread
        // until done() disposes the dialog.
        worker.execute(); progress.setVisible(true);
        try {
            // After a successful cancel, get would throw CancellationException, so the method
            // returns here and leaves the fields as they were.
            if (worker.isCancelled()) return;
            // The worker has finished by this point, so get returns without waiting. Any exception
            // doInBackground did not catch arrives wrapped in ExecutionException.
            var result = worker.get();
            if (result.matches().isEmpty()) {
                if (jLinkURLTextField.getText().isBlank()
                        || List.of("http://", "https://").contains(jLinkURLTextField.getText())) {
                    if (!details.doi().isBlank()) {
                        jLinkURLTextField.setText(DOI.citationUri(details.doi()).toString());
                    } else if (!details.title().isBlank()) {
                        jLinkURLTextField.setText(GoogleScholarPage.searchUri(details.title(), details.author()).toString());
                    }
                }
                JOptionPane.showMessageDialog(this, result.message(), "Citation lookup",
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            // The user picks one source from result.matches, with the first entry preselected.
            // JOptionPane shows each entry by its toString and returns the chosen object, or null
            // on cancel.
            CitationSource selected = (CitationSource) JOptionPane.showInputDialog(this, result.message()
                    + "\nChoose metadata to apply, or cancel to keep the camera values.", "Review citation match",
                    JOptionPane.PLAIN_MESSAGE, null, result.matches().toArray(), result.matches().get(0));
            if (selected == null) return;
            // Title, author and publisher pass through setIfPresent, so blank values from the
            // source keep the camera text. A present date always replaces the field with its year.
            selected.title().ifPresent(title -> setIfPresent(jFullTitleTextField, title));
            selected.author().ifPresent(author -> setIfPresent(jAuthorTextField, author));
            selected.publisher().ifPresent(publisher -> setIfPresent(jJournalTextField, publisher));
            selected.date().ifPresent(date -> jPublicationDateTextField.setText(date.toYearString()));
            // Unlike the fields above, the link is always overwritten with citationLink's choice
            // for the selected source.
            jLinkURLTextField.setText(citationLink(selected, details));
            // The type follows the chosen source: an OpenLibrary.Book gives BOOK, and otherwise a
            // link that DOI.isDOI accepts gives SCHOLARLY_ARTICLE.
            applyPublicationDefaults(selected instanceof OpenLibrary.Book, DOI.isDOI(jLinkURLTextField.getText()));
        } catch (InterruptedException ex) {
            // Sets the interrupt flag again, since get reports the interrupt by throwing, so code
            // further up the Swing thread can still see it.
            Thread.currentThread().interrupt();
        } catch (ExecutionException ex) {
            // Reached when doInBackground threw something other than the IOExceptions it handles
            // itself; the form keeps its current values.
            log.warning(ex.toString());
            JOptionPane.showMessageDialog(this, "Metadata lookup failed. Your reviewed camera values have been kept.",
                    "Citation lookup", JOptionPane.WARNING_MESSAGE);
        } finally { progress.dispose(); }
    }

    /**
     * Writes value only when it contains non-whitespace text, after passing it through
     * stripAllXMLTags. value must not be null, because isBlank is called on it directly.
     */
    private static void setIfPresent(JTextField field, String value) {
        if (!value.isBlank()) field.setText(SanitizerUtilities.stripAllXMLTags(value));
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        // Creates every control before any layout starts. The combo box models set further down
        // are placeholders that the constructor replaces.
        this.jLabel3 = new JLabel();
        this.jLabel2 = new JLabel();
        this.jShortCiteTextField = new JTextField();
        this.jLabel16 = new JLabel();
        this.jLabel4 = new JLabel();
        this.jLabel17 = new JLabel();
        this.jFullTitleTextField = new JTextField();
        this.jLabel15 = new JLabel();
        this.jLabel8 = new JLabel();
        this.jLinkURLTextField = new JTextField();
        this.jLabel11 = new JLabel();
        this.jImportToolBar = new JToolBar();
        this.jCameraButton = new JButton();
        this.jImportButton = new JButton();
        this.jBookstoreButton = new JButton();
        this.jLabel5 = new JLabel();
        this.jPanel2 = new JPanel();
        this.jLabel22 = new JLabel();
        this.jTypeComboBox = new JComboBox<>();
        this.jLabel23 = new JLabel();
        this.jLabel12 = new JLabel();
        this.jAuthorTextField = new JTextField();
        this.jLabel14 = new JLabel();
        this.jLabel6 = new JLabel();
        this.jPublicationDateTextField = new JTextField();
        this.jLabel10 = new JLabel();
        this.jLabel18 = new JLabel();
        this.jEditorTextField = new JTextField();
        this.jLabel19 = new JLabel();
        this.jLabel20 = new JLabel();
        this.jJournalTextField = new JTextField();
        this.jLabel21 = new JLabel();
        this.jLabel7 = new JLabel();
        this.jCopyrightTypeComboBox = new JComboBox<>();
        this.jLabel13 = new JLabel();
        this.jWarningLabel = new JLabel();

        // The preferred size of 725x425 is the default, and open may reset it to 725x400 or
        // 725x425 depending on screen height.
        this.setMaximumSize(new Dimension(800, 550));
        this.setMinimumSize(new Dimension(250, 85));
        this.setOpaque(false);
        this.setPreferredSize(new Dimension(725, 425));
        this.setLayout(new GridBagLayout());

        this.jLabel3.setFont(new Font("Lucida Grande", 0, 12)); // NOI18N
        this.jLabel3.setText("Short Citation");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(6, 10, 0, 0);
        this.add(this.jLabel3, gridBagConstraints);

        // This icon shares grid cell (1,3) with the short citation field, which is added next with
        // a 30-pixel left inset, so the icon shows in the space left of the field.
        this.jLabel2.setIcon(new ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/021.png")));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 10, 0, 5);
        this.add(this.jLabel2, gridBagConstraints);

        this.jShortCiteTextField.setFont(new Font("Lucida Grande", 0, 12)); // NOI18N
        this.jShortCiteTextField.setToolTipText("The name of the reference being cited in 25 characters or less.");
        this.jShortCiteTextField.setMinimumSize(new Dimension(180, 27));
        this.jShortCiteTextField.setPreferredSize(new Dimension(180, 27));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6, 30, 0, 6);
        this.add(this.jShortCiteTextField, gridBagConstraints);

        this.jLabel16.setFont(new Font("Lucida Grande", 0, 10)); // NOI18N
        this.jLabel16.setForeground(new Color(153, 153, 153));
        this.jLabel16.setText("<html><body>A short, <b>unique</b> name, ID code, or DOI by which the engine can identify this citation. It must be short because a copy of this text will be saved as part of each cited factoid. The name should be less than 20 characters can not include the characters < > & \"");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 0, 10);
        this.add(this.jLabel16, gridBagConstraints);

        this.jLabel4.setFont(new Font("Lucida Grande", 0, 12)); // NOI18N
        this.jLabel4.setText("Full Title");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 10, 0, 0);
        this.add(this.jLabel4, gridBagConstraints);

        // Same icon-and-field pairing as the short citation row, here in cell (1,1) with the full
        // title field.
        this.jLabel17.setIcon(new ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/021.png")));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 10, 0, 5);
        this.add(this.jLabel17, gridBagConstraints);

        this.jFullTitleTextField.setFont(new Font("Lucida Grande", 0, 12)); // NOI18N
        this.jFullTitleTextField.setToolTipText("The full, long name of the reference being cited.");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 30, 0, 6);
        this.add(this.jFullTitleTextField, gridBagConstraints);

        this.jLabel15.setFont(new Font("Lucida Grande", 0, 10)); // NOI18N
        this.jLabel15.setForeground(new Color(153, 153, 153));
        this.jLabel15.setText("<html><body>The complete, full name by which someone can find the cited work, either a book title or website title or description of a map or other work. The name can not include the characters < > & \"");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 0, 10);
        this.add(this.jLabel15, gridBagConstraints);

        this.jLabel8.setFont(new Font("Lucida Grande", 0, 12)); // NOI18N
        this.jLabel8.setText("Link URL or DOI");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(15, 10, 0, 0);
        this.add(this.jLabel8, gridBagConstraints);

        this.jLinkURLTextField.setFont(new Font("Lucida Grande", 0, 12)); // NOI18N
        this.jLinkURLTextField.setText("https://");
        this.jLinkURLTextField.setToolTipText("The base URL for this citation, e.g. http://en.wikipedia.org/");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(15, 6, 0, 6);
        this.add(this.jLinkURLTextField, gridBagConstraints);

        this.jLabel11.setFont(new Font("Lucida Grande", 0, 10)); // NOI18N
        this.jLabel11.setForeground(new Color(153, 153, 153));
        this.jLabel11.setText("<html><body>The URL of a website's homepage or a book's entry on a bookstore webpage. For an article, use the DOI or the link to the PDF or a page on which the PDF is hosted.");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 0, 10);
        this.add(this.jLabel11, gridBagConstraints);

        this.jImportToolBar.setFloatable(false);
        this.jImportToolBar.setRollover(true);
        this.jImportToolBar.setOpaque(false);

        this.jCameraButton.setFont(new Font("Lucida Grande", 0, 12)); // NOI18N
        // The camera button's action is attached in the constructor; the import and bookstore
        // buttons get their listeners here.
        this.jCameraButton.setIcon(UIReference.ICON_CAMERA);
        this.jCameraButton.setText("LOOKUP FROM CAMERA...");
        this.jCameraButton.setToolTipText("Read a book cover or title page and look up citation metadata.");
        this.jImportToolBar.add(this.jCameraButton);

        this.jImportButton.setFont(new Font("Lucida Grande", 0, 12)); // NOI18N
        this.jImportButton.setIcon(new ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/069.png")));
        this.jImportButton.setText("LOOKUP DOI / URL");
        this.jImportButton.setToolTipText("Look up metadata using the title, URL, or DOI entered below.");
        this.jImportButton.setIconTextGap(8);
        this.jImportButton.addActionListener(this::jImportButtonActionPerformed);
        this.jImportToolBar.add(this.jImportButton);

        this.jBookstoreButton.setFont(new Font("Lucida Grande", 0, 12)); // NOI18N
        this.jBookstoreButton.setIcon(new ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/177.png")));
        this.jBookstoreButton.setText("CREATE BOOKSTORE URL");
        this.jBookstoreButton.setToolTipText("Create a URL from the Full Title which sends you to an online bookstore search page.");
        this.jBookstoreButton.addActionListener(this::jBookstoreButtonActionPerformed);
        this.jImportToolBar.add(this.jBookstoreButton);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(6, 10, 6, 6);
        this.add(this.jImportToolBar, gridBagConstraints);

        this.jLabel5.setFont(new Font("Lucida Grande", 0, 12)); // NOI18N
        this.jLabel5.setText("Optional Publication information:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(15, 10, 0, 0);
        this.add(this.jLabel5, gridBagConstraints);

        this.jPanel2.setOpaque(false);
        this.jPanel2.setLayout(new GridBagLayout());

        this.jLabel22.setFont(new Font("Lucida Grande", 0, 12)); // NOI18N
        this.jLabel22.setText("Type");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // From here to jLabel13, coordinates are in jPanel2's own grid, not the outer panel's. The
        // sparse rows 12, 20 and 30 only fix the row order, since GridBagLayout gives empty rows
        // no height.
        gridBagConstraints.gridy = 12;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(6, 30, 0, 0);
        this.jPanel2.add(this.jLabel22, gridBagConstraints);

        this.jTypeComboBox.setFont(new Font("Lucida Grande", 0, 10)); // NOI18N
        // Placeholder model; the constructor swaps in the Citation.Type values.
        this.jTypeComboBox.setModel(new DefaultComboBoxModel<>(new String[]{"GENERAL", " ", " "}));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 12;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(3, 6, 0, 6);
        this.jPanel2.add(this.jTypeComboBox, gridBagConstraints);

        this.jLabel23.setFont(new Font("Lucida Grande", 0, 10)); // NOI18N
        this.jLabel23.setForeground(new Color(153, 153, 153));
        this.jLabel23.setText("<html><body>Used to determine how this reference's information can be used.");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 13;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 0, 10);
        this.jPanel2.add(this.jLabel23, gridBagConstraints);

        this.jLabel12.setFont(new Font("Lucida Grande", 0, 12)); // NOI18N
        this.jLabel12.setText("Author");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 20;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(6, 30, 0, 0);
        this.jPanel2.add(this.jLabel12, gridBagConstraints);

        this.jAuthorTextField.setFont(new Font("Lucida Grande", 0, 12)); // NOI18N
        this.jAuthorTextField.setToolTipText("The author or editor of this pubication, if there is a specific name or names.");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 20;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6, 6, 0, 6);
        this.jPanel2.add(this.jAuthorTextField, gridBagConstraints);

        this.jLabel14.setFont(new Font("Lucida Grande", 0, 10)); // NOI18N
        this.jLabel14.setForeground(new Color(153, 153, 153));
        this.jLabel14.setText("<html><body>Used for articles, books, or online media with a specific author; otherwise leave blank.");
        this.jLabel14.setMinimumSize(new Dimension(200, 26));
        this.jLabel14.setPreferredSize(new Dimension(450, 13));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 21;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 0, 10);
        this.jPanel2.add(this.jLabel14, gridBagConstraints);

        this.jLabel6.setFont(new Font("Lucida Grande", 0, 12)); // NOI18N
        this.jLabel6.setHorizontalAlignment(SwingConstants.LEFT);
        this.jLabel6.setText("<html><body>Publication Date");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 30;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(6, 30, 0, 0);
        this.jPanel2.add(this.jLabel6, gridBagConstraints);

        this.jPublicationDateTextField.setFont(new Font("Lucida Grande", 0, 12)); // NOI18N
        this.jPublicationDateTextField.setToolTipText("The year (e.g. 2010) or day (e.g. 01/01/2010) when this reference was published.");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 30;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6, 6, 0, 6);
        this.jPanel2.add(this.jPublicationDateTextField, gridBagConstraints);

        this.jLabel10.setFont(new Font("Lucida Grande", 0, 10)); // NOI18N
        this.jLabel10.setForeground(new Color(153, 153, 153));
        this.jLabel10.setText("<html><body>Used for articles, books, or online media with a specific date; otherwise leave blank.");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 31;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 0, 10);
        this.jPanel2.add(this.jLabel10, gridBagConstraints);

        this.jLabel18.setFont(new Font("Lucida Grande", 0, 12)); // NOI18N
        this.jLabel18.setText("Editor");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 12;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(6, 30, 0, 0);
        this.jPanel2.add(this.jLabel18, gridBagConstraints);

        this.jEditorTextField.setFont(new Font("Lucida Grande", 0, 12)); // NOI18N
        this.jEditorTextField.setToolTipText("The author or editor of this pubication, if there is a specific name or names.");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 12;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6, 6, 0, 6);
        this.jPanel2.add(this.jEditorTextField, gridBagConstraints);

        this.jLabel19.setFont(new Font("Lucida Grande", 0, 10)); // NOI18N
        this.jLabel19.setForeground(new Color(153, 153, 153));
        this.jLabel19.setText("<html><body>Used for articles, books, or online media with a specific editor; otherwise leave blank.");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 13;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 0, 10);
        this.jPanel2.add(this.jLabel19, gridBagConstraints);

        this.jLabel20.setFont(new Font("Lucida Grande", 0, 12)); // NOI18N
        this.jLabel20.setText("<html><body>Journal or Publisher");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 20;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(6, 30, 0, 0);
        this.jPanel2.add(this.jLabel20, gridBagConstraints);

        this.jJournalTextField.setFont(new Font("Lucida Grande", 0, 12)); // NOI18N
        this.jJournalTextField.setToolTipText("The author or editor of this pubication, if there is a specific name or names.");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 20;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6, 6, 0, 6);
        this.jPanel2.add(this.jJournalTextField, gridBagConstraints);

        this.jLabel21.setFont(new Font("Lucida Grande", 0, 10)); // NOI18N
        this.jLabel21.setForeground(new Color(153, 153, 153));
        this.jLabel21.setText("<html><body>Used for articles with a specific journal name or publisher; otherwise leave blank.");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 21;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 0, 10);
        this.jPanel2.add(this.jLabel21, gridBagConstraints);

        this.jLabel7.setFont(new Font("Lucida Grande", 0, 12)); // NOI18N
        this.jLabel7.setText("Copyright");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 30;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(6, 30, 0, 0);
        this.jPanel2.add(this.jLabel7, gridBagConstraints);

        this.jCopyrightTypeComboBox.setFont(new Font("Lucida Grande", 0, 10)); // NOI18N
        this.jCopyrightTypeComboBox.setModel(new DefaultComboBoxModel<>(new String[]{"Unknown", "None", "-----------------------", "Open source", "Public domain", "Government product", "-----------------------", "Full, non-commercial use permitted", "Full, only citations permitted", " "}));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 30;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(3, 6, 0, 6);
        this.jPanel2.add(this.jCopyrightTypeComboBox, gridBagConstraints);

        this.jLabel13.setFont(new Font("Lucida Grande", 0, 10)); // NOI18N
        this.jLabel13.setForeground(new Color(153, 153, 153));
        this.jLabel13.setText("<html><body>Used to determine how this reference's information can be used.");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 31;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 0, 10);
        this.jPanel2.add(this.jLabel13, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 12;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        // jPanel2 spans the outer panel's three columns and stretches both ways within its cell.
        this.add(this.jPanel2, gridBagConstraints);

        // Red text that open fills with the message of the exception that stopped a save. Weighty
        // 1 at row 99 gives it the leftover height.
        this.jWarningLabel.setForeground(new Color(204, 0, 0));
        this.jWarningLabel.setMaximumSize(new Dimension(30, 30000));
        this.jWarningLabel.setMinimumSize(new Dimension(30, 30));
        this.jWarningLabel.setPreferredSize(new Dimension(30, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 99;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 6, 0, 6);
        this.add(this.jWarningLabel, gridBagConstraints);
    }// </editor-fold>

    /**
     * Replaces the link with an AmazonBooks search URI built from the current title and author,
     * whatever the link held and even when both are empty.
     */
    private void jBookstoreButtonActionPerformed(ActionEvent evt) {
        jLinkURLTextField.setText(AmazonBooks.searchUri(jFullTitleTextField.getText(),
                jAuthorTextField.getText()).toString());
    }

    /**
     * Chooses one of three paths from the form's state. A title with no usable link runs
     * lookupCitation's match dialog. A DOI loads registrar metadata that overwrites fields. A
     * plain web URL is fetched and only fills empty fields.
     */
    private void jImportButtonActionPerformed(ActionEvent evt) {
        log.info("Import... step 1");
        boolean hasURL = jLinkURLTextField.getText().startsWith("http") &&
                !List.of("http://", "https://").contains(jLinkURLTextField.getText());
        boolean hasDOI = DOI.isDOI(jLinkURLTextField.getText());
        boolean hasTitle = !jFullTitleTextField.getText().isEmpty();
        if (hasTitle && !hasURL && !hasDOI) {
            // Wraps the typed title, author, journal and date text in a CameraCitation with two
            // empty leading arguments, to reuse lookupCitation and its match dialog.
            lookupCitation(new CameraCitation("", "", jFullTitleTextField.getText(),
                    jAuthorTextField.getText(), jJournalTextField.getText(),
                    jPublicationDateTextField.getText()));
            return;
        }
        log.info("Import... step 2");
        try {
            CitationSource cs = null;
            log.info("Import... step 3");
            // A DOI takes precedence over the web fetch, which runs below only when hasDOI is
            // false.
            if (hasDOI) {
                cs = new DOI(DOI.citationUri(jLinkURLTextField.getText()).toString());
            }
            log.info("Import... step 4");
            log.info("Import... step 5");
            if (hasURL && !hasDOI) {
                try {
                    Document doc = Jsoup.connect(jLinkURLTextField.getText()).get();
                    if (jFullTitleTextField.getText().isEmpty()) {
                        jFullTitleTextField.setText(HTML.extractTitle(doc).orElse(""));
                    }
                    if (jAuthorTextField.getText().isEmpty()) {
                        jAuthorTextField.setText(HTML.extractAuthor(doc).orElse(""));
                    }
                    if (jPublicationDateTextField.getText().isEmpty()) {
                        jPublicationDateTextField.setText(HTML.extractDate(doc).orElse(""));
                    }
                    jTypeComboBox.setSelectedItem(HTML.extractWebsiteType(doc));
                    jCopyrightTypeComboBox.setSelectedItem(Citation.Copyright.FULL);
                } catch (Exception ex) {
                    log.severe(ex.getMessage());
                    ex.printStackTrace();
                    // The error dialog is queued with invokeLater and has no parent component.
                    // Execution continues: without a DOI, cs is still null and the method returns
                    // next.
                    SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, "The web page can not be loaded.\n" + ex.getMessage(), "Network Error", JOptionPane.ERROR_MESSAGE));
                }
            }
            // Reached with cs null after a web-only fetch, or when there was no title, URL or DOI,
            // in which case the button changes nothing.
            if (cs == null) return;
            log.info("Import... step 6");
            // Present DOI values overwrite the fields, unlike the web path, which fills only empty
            // ones.
            cs.author().map(SanitizerUtilities::stripAllXMLTags).ifPresent(jAuthorTextField::setText);
            cs.title().map(SanitizerUtilities::stripAllXMLTags).ifPresent(jFullTitleTextField::setText);
            cs.date().ifPresent(t -> jPublicationDateTextField.setText(t.toYearString()));
            cs.url().ifPresent(jLinkURLTextField::setText);
            cs.publisher().map(SanitizerUtilities::stripAllXMLTags).ifPresent(jJournalTextField::setText);
            log.info("Import... step 7");
            // Suggests a short citation only when the source offers one and the user has not typed
            // one already.
            if (cs.shortcite() != null && jShortCiteTextField.getText().isEmpty()) {
                jShortCiteTextField.setText(cs.shortcite());
            }
            applyPublicationDefaults(false, hasDOI);
            log.info("Import... step 8");
        } catch (Exception e) {
            // Any exception from building the DOI source or copying its values lands here. Fields
            // already set before the exception keep their new text.
            log.info(e.getMessage());
            JOptionPane.showMessageDialog(this, "Could not pull any metadata from Google Scholar or the DOI registrar.", "Network error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Called by open once a citation has been added to the database and written; never called on
     * cancel or when validation fails.
     */
    public interface CitationCreatedCallback {
        public void created(Citation c);
    }

    /**
     * Opens a blank form.
     */
    public static void open(Component location, CitationCreatedCallback successCallback) {
        open(location, new CitationCreator(), successCallback);
    }

    /**
     * Opens a form prefilled from cs through the CitationSource constructor.
     */
    public static void open(Component location, CitationSource cs, CitationCreatedCallback successCallback) {
        open(location, new CitationCreator(cs), successCallback);
    }

    /**
     * Re-shows the same panel after a failed validation or save, so the user's entries survive and
     * the error appears in jWarningLabel. The loop ends only on OK with a valid citation that is
     * saved, or on Cancel.
     */
    private static void open(Component location, CitationCreator cc, CitationCreatedCallback successCallback) {
        log.info("CitationCreator.open");
        boolean isValid = false;
        while (!isValid) {
            // Resize dialog if needed based on screen size.
            if (Toolkit.getDefaultToolkit().getScreenSize().height < 750) {
                cc.setPreferredSize(new Dimension(725, 400));
            } else if (Toolkit.getDefaultToolkit().getScreenSize().height < 900) {
                cc.setPreferredSize(new Dimension(725, 425));
            }

            // Show dialog to user.
            var val = JOptionPane.showConfirmDialog(location, cc, "Create New Reference Citation", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            // Any result other than OK, including closing the dialog window, ends the loop through
            // the else branch.
            if (val == JOptionPane.OK_OPTION) {
                // If the user selects OK, then we check to see if this is okay with the engine. We do this by
                // using the internal createXXX methods which will throw an exception if some value is wrong.
                Citation c;
                try {
                    log.info("OK Selected.");

                    log.info("Starting to create citation...");
                    // Validation errors from createCitation, including a duplicate short citation,
                    // arrive as exceptions caught below, before anything is stored.
                    c = cc.createCitation();

                    // Add it to the database and persist it.
                    log.info("Created. Adding to internal database.");
                    // The citation enters the in-memory database first and is then written to
                    // disk; the callback runs only after both calls succeed.
                    Directory.getCurrentWorld().citationDatabase().add(c);
                    log.info("Writing citation to disk.");
                    Directory.getCurrentWorld().persistence().myFactoidsXMLFile().writeCitation(c);
                    isValid = true;

                    log.info("Notifying listeners to add to UI lists.");
                    successCallback.created(c);
                    log.info("Complete.");
                    return;
                } catch (Exception e) {
                    log.info("Citation contains invalid data, asking UI to revisit the data: " + e.getMessage());
                    e.printStackTrace();
                    // The exception message becomes the visible warning, and the loop shows the
                    // same panel again with all entries intact.
                    cc.jWarningLabel.setText(e.getMessage());
                }
            } else {
                // Click cancel, so stop.
                log.info("Cancel Selected.");
                return;
            }
        }
    }

    // Clears out the fields (ready for reuse).
    private void clear() {
        // Clear all values.
        jShortCiteTextField.setText("");
        jFullTitleTextField.setText("");
        jLinkURLTextField.setText("http://");
        jTypeComboBox.setSelectedIndex(0);
        jAuthorTextField.setText("");
        jPublicationDateTextField.setText("");
        jEditorTextField.setText("");
        jJournalTextField.setText("");
        jCopyrightTypeComboBox.setSelectedIndex(0);
    }

    // Creates a Citation object with the values set in the fields. Throws an exception if any value
    // is missing, pointing to the field what needs to be set.
    private Citation createCitation() {
        log.info("createCitation() step 1");
        var c = new Citation();
        log.info("createCitation() step 2");

        // Check and set short and full names.
        c.cite = jShortCiteTextField.getText();
        c.name = jFullTitleTextField.getText();
        log.info("createCitation() step 3");

        // Verify that the shortcite hasn't already been used.
        if (Directory.getCurrentWorld().citationDatabase().get(c.cite) != null)
            throw new IllegalArgumentException("Citation already exists.");

        // Verify that we have the basic information required to create a citation.
        if (c.name.isEmpty() || c.name.length() < 3) throw new IllegalArgumentException("Citation's full name is too short.");
        // Example: "AB" fails here as too short, while a 51-character short citation passes this
        // line and fails on the next.
        if (c.cite.isEmpty() || c.cite.length() < 3) throw new IllegalArgumentException("Citation's short name is too short.");
        if (c.cite.length() > 50) throw new IllegalArgumentException("Citation's short name is too long.");

        // Parse the link URL.
        log.info("createCitation() step 4  Parse the link URL.");
        // An empty link is accepted; any other text must parse as a java.net.URL, and a parse
        // failure is turned into a plain message.
        c.url = jLinkURLTextField.getText();
        try {
            if (!c.url.isEmpty()) new URL(c.url);
        } catch (Exception ue) {
            throw new IllegalArgumentException("The link URL is invalid.");
        }

        // Parse the publication information and check it.
        log.info("createCitation() step 5  Parse the publication information and check it.");
        try {
            // Relies on the selected item's toString being a Citation.Type constant name, which
            // the items placed in the model by the constructor supply.
            c.type = Citation.Type.valueOf(jTypeComboBox.getSelectedItem().toString());
        } catch (Exception pe) {
            throw new IllegalArgumentException("The publication date is invalid.");
        }

        log.info("createCitation() step 6  Check editor, author, editor, journal, copyright.");
        // Optional fields are assigned only when non-empty, so blank ones keep Citation's
        // defaults. The date is parsed by CalendarDate.fromString2, and any exception it throws
        // reaches open unchanged.
        if (!jAuthorTextField.getText().isEmpty()) c.author = jAuthorTextField.getText();
        if (!jPublicationDateTextField.getText().isEmpty()) c.publicationDate = CalendarDate.fromString2(jPublicationDateTextField.getText());
        if (!jEditorTextField.getText().isEmpty()) c.editor = jEditorTextField.getText();
        if (!jJournalTextField.getText().isEmpty()) c.journal = jJournalTextField.getText();
        try {
            c.copyright = Citation.Copyright.valueOf(jCopyrightTypeComboBox.getSelectedItem().toString());
        } catch (Exception pe) {
            throw new IllegalArgumentException("The publication date is invalid.");
        }

        // Verify no illegal characters:  < > & "  All others are fine.
        log.info("createCitation() step 7  Checking for illegal characters.");
        // Runs after every field is assigned, so an earlier check can fail first. A null author,
        // journal or editor is passed in and skipped.
        hasIllegalCharacters("short citation", c.cite);
        hasIllegalCharacters("full name", c.name);
        hasIllegalCharacters("author", c.author);
        hasIllegalCharacters("journal", c.journal);
        hasIllegalCharacters("editor", c.editor);

        // Finito.
        log.info("createCitation() step 8  Complete.");
        return c;
    }

    /**
     * Throws for the first of <, >, " and & that it finds, checked in that order, and names the
     * field in the message; null means the field was left empty and passes. Example: author "Smith
     * & Jones" gives "The author has an invalid & character in it."
     */
    private void hasIllegalCharacters(String field, String s) {
        if (s == null) return;
        // List of illegal characters.
        char[] clist = {'<', '>', '"', '&'};

        // Test each one to see if it is in the name.
        for (char c : clist)
            if (s.indexOf(c) >= 0)
                throw new IllegalArgumentException("The " + field + " has an invalid " + c + " character in it.");
    }

    //region // Declarations //

    private JTextField jAuthorTextField;
    private JButton jBookstoreButton;
    /**
     * Its action listener is attached in the constructor, where it calls importFromCamera.
     */
    private JButton jCameraButton;
    private JComboBox jCopyrightTypeComboBox;
    private JTextField jEditorTextField;
    private JTextField jFullTitleTextField;
    private JButton jImportButton;
    private JToolBar jImportToolBar;
    private JTextField jJournalTextField;
    private JLabel jLabel10;
    private JLabel jLabel11;
    private JLabel jLabel12;
    private JLabel jLabel13;
    private JLabel jLabel14;
    private JLabel jLabel15;
    private JLabel jLabel16;
    private JLabel jLabel17;
    private JLabel jLabel18;
    private JLabel jLabel19;
    private JLabel jLabel2;
    private JLabel jLabel20;
    private JLabel jLabel21;
    private JLabel jLabel22;
    private JLabel jLabel23;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JTextField jLinkURLTextField;
    private JPanel jPanel2;
    private JTextField jPublicationDateTextField;
    /**
     * Short citation typed by the user; the DOI import fills it only while it is empty, and
     * createCitation requires it to be unused and 3 to 50 characters long.
     */
    private JTextField jShortCiteTextField;
    /**
     * Raw combo box holding Citation.Type constants after construction; the lookups select BOOK or
     * SCHOLARLY_ARTICLE here.
     */
    private JComboBox jTypeComboBox;
    /**
     * Shows the message from the last failed save; open sets it before showing the same panel
     * again.
     */
    private JLabel jWarningLabel;
// End of variables declaration


    //endregion
}
