/*
 * Panel that shows a text file, chosen from a combo box of sources, in a syntax-highlighted
 * editor, with buttons to reload it, write edits back, and open a draft email holding its text.
 * Callers register sources with setFile and addFile. The first readable source passed to setFile
 * becomes the current file and is loaded, and later picks in the combo box replace it. Loading has
 * two phases: the editor is styled and set to a placeholder on the Swing thread, then the text is
 * read on a shared background timer thread and handed back to the Swing thread. Save, reload and
 * send all act on the current file field and the editor's text.
 */
package org.cymetix.manager.util.view;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.fife.ui.rsyntaxtextarea.Token;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;

public class FileBrowser extends javax.swing.JPanel {

    /**
     * Used only by the send handler, to record why the mail app could not be opened.
     */
    private static Logger log = Logger.getLogger(FileBrowser.class.getSimpleName());

    /**
     * Creates new form FileBrowser
     */
    public FileBrowser() {
        initComponents();

        // model is a field initializer, so it already exists here even though it is declared
        // further down; the combo box, setFile and addFile all share this one model.
        jFileSelectorComboBox.setModel(model);

        // The menu shortcut mask is Ctrl on most platforms and Cmd on macOS, so this binds the
        // platform's usual save shortcut.
        KeyStroke saveKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
        AbstractAction saveAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Going through the button keeps keyboard saving under the same rules as clicking:
                // nothing happens when setShowingControls(false) hides the controls or
                // setEditable(false) disables saving.
                if(jSaveButton.isVisible() && jSaveButton.isEnabled()) {
                    jSaveButton.doClick();
                }
            }
        };

        // So the user can also Ctrl+S withOUT first clicking on the JTextArea:
        this.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(saveKeyStroke, "save-file");
        this.getActionMap().put("save-file", saveAction);

        // Just passes the event along:
        jFilePage.getInputMap().put(saveKeyStroke, "save-file");
        jFilePage.getActionMap().put("save-file", saveAction);

        jFilePage.addMouseListener(new MouseAdapter() {
            // Opens a hyperlink in the external web browser on a left double-click.
            @Override
            public void mouseClicked(MouseEvent evt) {
                // Only a left double-click counts, so single clicks keep normal caret placement.
                if(evt.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(evt)) {

                    // viewToModel2D turns the mouse point into a document offset, and modelToToken
                    // finds the token at that offset; the null check covers clicks where no token
                    // is found.
                    Token token = jFilePage.modelToToken(
                        jFilePage.viewToModel2D(evt.getPoint()));

                    if(token != null && token.isHyperlink()) {
                        try {
                            // A malformed link makes the URL constructor throw
                            // MalformedURLException, which is an IOException, so it reaches the
                            // same dialog as a missing browser.
                            URL url = new URL(token.getLexeme());
                            // A false return is turned into an exception so both failures share
                            // the one message dialog.
                            if(!IOUtilities.loadURLInExternalWebBrowser(url)) {
                                throw new IOException("No external web browser is available.");
                            }
                        } catch(IOException ex) {
                            JOptionPane.showMessageDialog(FileBrowser.this, "I couldn't open your\nweb browser to show\nthe page.");
                        }
                    }
                }
            }
        });
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        java.awt.GridBagConstraints gridBagConstraints;

        jScrollPane1 = new javax.swing.JScrollPane();
        jFilePage = new org.fife.ui.rsyntaxtextarea.RSyntaxTextArea();
        jFileSelectorComboBox = new javax.swing.JComboBox<>();
        jReloadButton = new javax.swing.JButton();
        jSaveButton = new javax.swing.JButton();
        jSendButton = new javax.swing.JButton();

        // Row 0 holds the selector, which takes all spare width, and the three buttons in columns
        // 1 to 3; row 1 holds the editor, which takes all spare height.
        setLayout(new java.awt.GridBagLayout());

        jScrollPane1.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        jScrollPane1.setPreferredSize(new java.awt.Dimension(600, 600));

        jFilePage.setFont(new java.awt.Font("Monospaced", 0, 12));
        jScrollPane1.setViewportView(jFilePage);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        // Spanning more columns than the toolbar uses keeps the editor under the whole toolbar
        // row.
        gridBagConstraints.gridwidth = 10;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jScrollPane1, gridBagConstraints);

        jFileSelectorComboBox.setToolTipText("Select alternative files, such as older versions of log files from previous sessions.");
        jFileSelectorComboBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jFileSelectorComboBoxItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 0);
        add(jFileSelectorComboBox, gridBagConstraints);

        jReloadButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/202.png")));
        jReloadButton.setText("Reload");
        jReloadButton.setToolTipText("Reload this file to show recent changes, such as to a log file.");
        jReloadButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
        jReloadButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jReloadButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 0);
        add(jReloadButton, gridBagConstraints);

        jSaveButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/100.png")));
        jSaveButton.setText("Save");
        jSaveButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
        jSaveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jSaveButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 5);
        add(jSaveButton, gridBagConstraints);

        jSendButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/feather/email.png")));
        jSendButton.setText("Share to RR Team");
        jSendButton.setToolTipText("Open a new draft email to the RR Team with the contents of this file.");
        jSendButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
        jSendButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jSendButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 0, 5);
        add(jSendButton, gridBagConstraints);
    }

    private void jSaveButtonActionPerformed(java.awt.event.ActionEvent evt) {

        try{
            // Writes the whole editor text over the current file; on a write failure the error
            // message is shown and the editor keeps the unsaved text.
            IOUtilities.writeStringToFile(this.file, this.jFilePage.getText());
        } catch(IOException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(),
                "File Save Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void jReloadButtonActionPerformed(java.awt.event.ActionEvent evt) {

        // Rereads the current file from disk, replacing any unsaved edits in the editor.
        loadFile(this.file);
    }

    private void jFileSelectorComboBoxItemStateChanged(java.awt.event.ItemEvent evt) {

        // The selected item becomes the current file for later save, reload and send.
        this.file = (Source)this.jFileSelectorComboBox.getSelectedItem();
        this.loadFile(this.file);
    }

    private void jSendButtonActionPerformed(java.awt.event.ActionEvent evt) {

        // Appended under each error dialog below so the user still has a manual way to share the
        // text.
        String message_suffix =
            "You can copy-pate the contents\nof this file into an email and\nsend it to feedback@team.example";

        try {

            // URLEncoder uses form encoding, which turns spaces into '+', and a mail client would
            // keep that as a literal plus, so each '+' is swapped for %20; a real plus is already
            // encoded as %2B and is untouched. Example: "[rr] Sending Log File" becomes
            // "%5Brr%5D%20Sending%20Log%20File".
            String subject = URLEncoder.encode("[rr] Sending Log File", StandardCharsets.UTF_8).replace("+", "%20");
            // The body is the editor's current text, including unsaved edits, not the file on
            // disk.
            String text = URLEncoder.encode(this.jFilePage.getText(), StandardCharsets.UTF_8).replace("+", "%20");
            String message = "mailto:feedback@team.example?subject=" + subject + "&body=" + text;
            // URI.create throws IllegalArgumentException on bad syntax, which the first catch
            // below handles.
            URI uri = URI.create(message);

            // Desktop.mail throws UnsupportedOperationException where the platform has no mail
            // action and IOException when the mail client can't be found or launched; each case
            // gets its own dialog below.
            Desktop.getDesktop().mail(uri);

        } catch(NullPointerException | IllegalArgumentException ex) {

            String message = "The app can not copy the text\nof this file to your email app.";

            log.severe(message);
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, message + "\n" + message_suffix,
                "Send Error", JOptionPane.ERROR_MESSAGE);

        } catch(UnsupportedOperationException ex) {

            String message = "Your system does not provide a default email app.";

            log.severe(message);
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, message + "\n" + message_suffix,
                "Send Error", JOptionPane.ERROR_MESSAGE);

        } catch(SecurityException ex) {

            String message = "The app is not allowed to open your email app.";

            log.severe(message);
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, message + "\n" + message_suffix,
                "Send Error", JOptionPane.ERROR_MESSAGE);

        } catch(IOException ex) {

            String message = "The app could not directly open your email app.\n"
                + "You may not have a default email app\n"
                + "set in your operating system preferences.";

            log.severe(message);
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, message + "\n" + message_suffix,
                "Send Error", JOptionPane.ERROR_MESSAGE);

        }
    }

    /**
     * Target of save, reload and send; stays null until setFile accepts a source or the user picks
     * one in the selector.
     */
    private Source file = null;
    /**
     * Holds Source items; the getIndexOf checks in setFile and addFile keep duplicates out.
     */
    private DefaultComboBoxModel model = new DefaultComboBoxModel();

    public Source getFile() {
        return file;
    }

    /**
     * Sets the default for the file browser. Additional files may be set using
     * {@link #addFile(org.cymetix.kernal.io.Source)}.
     * @param source the file to load into the Text Area of this file browser.
     */
    public void setFile(Source source) {

        // Will throw an exception if cannot read the file or its parent directory:
        try {
            // Null or missing sources are ignored silently, as are sources whose existence check
            // throws IOException.
            if(source == null || !source.exists()) {
                return;
            }
        } catch(IOException ex) {
            return;
        }

        // getIndexOf compares with equals, so a source already listed is not added twice.
        if(model.getIndexOf(source) < 0) {
            model.addElement(source);
        }

        // Only the first accepted source is loaded and selected; later calls just extend the list
        // and leave the current file as it is.
        if(this.file == null) {

            this.file = source;
            loadFile(source);
            model.setSelectedItem(source);
        }
    }

    private void loadFile(Source source) {

        // Without a current file there is nothing to load, so the editor is left unchanged.
        if(this.file == null) {
            return;
        }

        // Since the actual syntax styling is likely fast/small, we do this on the
        // GUI thread and not the below background timer thread:
        this.jFilePage.setSyntaxEditingStyle(TextFileSyntax.forFile(new File(source.getValue())));

        // Shown until the background read finishes, so the text of the previous file never stays
        // on screen under the new file's styling.
        this.jFilePage.setText("Loading...");

        // Reading on the timer thread keeps the Swing thread responsive for large files; Swing
        // components may only be changed on the Swing thread, hence the invokeLater calls inside.
        TimerTask bkgLoader = new TimerTask() {
            @Override
            public void run() {
                try {
                    String text = IOUtilities.loadFileAsString(source);

                    SwingUtilities.invokeLater(() -> {

                        jFilePage.setText(text);
                        // Moves the caret, and with it the view, to the top of the newly loaded
                        // text.
                        jFilePage.setCaretPosition(0);
                    });
                } catch(Exception ex) {
                    // Any failure while reading, including a missing file, replaces the
                    // placeholder with a short notice, and the exception is printed to standard
                    // output.
                    SwingUtilities.invokeLater(() -> {
                        jFilePage.setText("No file.");
                    });
                    System.out.println(ex);
                }
            }
        };

        // A java.util.Timer runs its tasks one at a time on a single thread, so quick reloads or
        // selections are read in the order requested, and invokeLater keeps that order, leaving
        // the last request on screen.
        bkgTimer.schedule(bkgLoader, 0); // run immediately on the timer thread
    }

    /**
     * One background thread shared by every load in this panel.
     */
    private Timer bkgTimer = new Timer(); // never stops atm

    /**
     * Adds a file to the list (the file selector combo box).
     * @param source the file to add.
     */
    public void addFile(Source source) {

        // Will throw an exception if cannot read the file or its parent directory:
        try {
            if(source == null || !source.exists()) {
                return;
            }
        } catch(IOException ex) {
            return;
        }

        // Same duplicate check as setFile, but this never changes the current file or loads
        // anything.
        if(model.getIndexOf(source) < 0) {
            model.addElement(source);
        }
    }

    public boolean isShowingControls() {
        // Reports only the save button's visibility, which setShowingControls keeps in step with
        // the other two buttons.
        return this.jSaveButton.isVisible();
    }

    public void setShowingControls(boolean show) {
        this.jReloadButton.setVisible(show);
        this.jSaveButton.setVisible(show);
        this.jSendButton.setVisible(show);
        // The send button stays visible but disabled where the desktop has no mail action, so a
        // click can't reach an unsupported Desktop.mail call.
        this.jSendButton.setEnabled(
            java.awt.Desktop.getDesktop().isSupported(
                java.awt.Desktop.Action.MAIL));
    }

    public boolean isEditable() {
        return this.jFilePage.isEditable();
    }

    public void setEditable(boolean isEditable) {
        this.jFilePage.setEditable(isEditable);
        // Tying saving to editability also blocks the save shortcut, through the
        // visible-and-enabled check in the constructor.
        this.jSaveButton.setEnabled(isEditable);
    }

    public void setShowingSendControl(boolean show) {
        this.jSendButton.setVisible(show);
        // Same mail-support check as setShowingControls, for showing the send button on its own.
        this.jSendButton.setEnabled(
            java.awt.Desktop.getDesktop().isSupported(
                java.awt.Desktop.Action.MAIL));
    }

    private org.fife.ui.rsyntaxtextarea.RSyntaxTextArea jFilePage;
    private javax.swing.JComboBox jFileSelectorComboBox;
    private javax.swing.JButton jReloadButton;
    private javax.swing.JButton jSaveButton;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JButton jSendButton;
}
