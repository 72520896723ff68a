/*
 * Shows the current world's citations in a list that a text field filters, with the chosen
 * citation's details beside it. Every refill goes through initCitations, which both the filter
 * field's edits and the current world's events call. It reads the world's citation database, keeps
 * the matches, sorts them by name and replaces the contents of the shared list model. Selecting a
 * row hands that citation to the details viewer, and each refill clears the viewer. initComponents
 * has to run before the first refill, because the refill reads the filter field and writes to the
 * count label and the viewer.
 */
package org.cymetix.manager.util.view;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.cymetix.api.data.Citation;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.api.world.WorldListener;
import org.cymetix.kernal.Directory;
import org.cymetix.manager.sidebar.CitationDetailsViewer;

/**
 * A panel that lets a user see every citation of the current world: a filterable list of the
 * citations by name on the left and the details of the selected one on the right. The list is
 * rebuilt when the current world changes.
 */
public class CitationBrowser extends JPanel
{
    private JTextField jFilterTextField;
    private JList<Citation> jCitationList;
    private CitationDetailsViewer jCitationDetailsViewer;
    private JLabel jCountLabel;

    /**
     * The one model behind the list; initCitations clears and refills it, so the JList itself is
     * never replaced.
     */
    private final DefaultListModel<Citation> model = new DefaultListModel<>();

    public CitationBrowser()
    {
        // Builds the widgets first, because initCitations reads the filter field and writes to the
        // count label and the details viewer, which are still null before this call.
        initComponents();
        initCitations();

        // On a switch, the listener also joins the world now current, so it follows every switch.
        Directory.getCurrentWorld().addWorldListener(new WorldListener()
        {
            @Override
            public void worldChanged(WorldEvent e)
            {
                if (e instanceof WorldEvent.WorldSwitchEvent) Directory.getCurrentWorld().addWorldListener(this);
                // Runs for every world event, not only a switch, and applies the filter text as it
                // currently stands.
                initCitations();
            }
        });
    }

    private void initComponents()
    {
        jFilterTextField = new JTextField();
        jCitationList = new JList<>(model);
        jCitationDetailsViewer = new CitationDetailsViewer();
        jCountLabel = new JLabel();

        setLayout(new BorderLayout());

        JPanel jListPanel = new JPanel(new BorderLayout(0, 4));
        jListPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        jFilterTextField.setToolTipText("Show only the citations whose name, cite or author contains this text");
        // Every insertion or removal in the field refills the list at once, so each keystroke
        // refilters.
        jFilterTextField.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void insertUpdate(DocumentEvent e) { initCitations(); }
            @Override
            public void removeUpdate(DocumentEvent e) { initCitations(); }
            @Override
            public void changedUpdate(DocumentEvent e) { initCitations(); }
        });
        jListPanel.add(jFilterTextField, BorderLayout.NORTH);

        jCitationList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jCitationList.setFont(new Font("Helvetica Neue", 0, 12)); // NOI18N
        jCitationList.setCellRenderer(new DefaultListCellRenderer()
        {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                // Rows show only the citation's name; a null name shows as the text null, and a
                // value that is not a Citation is passed through unchanged.
                Object shown = value instanceof Citation c ? String.valueOf(c.name) : value;
                return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
            }
        });
        jCitationList.addListSelectionListener(e -> {
            // Skips the events fired while a selection is still changing, so the viewer is set
            // once per finished change; an empty selection passes null.
            if (!e.getValueIsAdjusting())
            {
                jCitationDetailsViewer.setCitation(jCitationList.getSelectedValue());
            }
        });
        JScrollPane jListScrollPane = new JScrollPane(jCitationList);
        jListScrollPane.setPreferredSize(new Dimension(320, 480));
        jListPanel.add(jListScrollPane, BorderLayout.CENTER);
        jListPanel.add(jCountLabel, BorderLayout.SOUTH);

        JPanel jDetailPanel = new JPanel(new BorderLayout());
        // Placed NORTH so the viewer keeps its preferred height at the top instead of stretching
        // over the whole scroll pane.
        jDetailPanel.add(jCitationDetailsViewer, BorderLayout.NORTH);

        JSplitPane jSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, jListPanel, new JScrollPane(jDetailPanel));
        // Puts the divider just past the list panel's preferred width: 320 from the scroll pane
        // plus 12 from the panel's 6-pixel empty border on each side.
        jSplitPane.setDividerLocation(340);
        add(jSplitPane, BorderLayout.CENTER);
    }

    /** Refills the list with the current world's citations that match the filter, by name. */
    private void initCitations()
    {
        // Trimmed and lower-cased with the root locale, so matching ignores case and surrounding
        // spaces the same way on every system; for example, a filter of " Field " becomes "field"
        // and matches a citation named "Field Notes".
        String filter = jFilterTextField.getText().trim().toLowerCase(Locale.ROOT);

        List<Citation> citations = new ArrayList<>();
        for (Citation c : Directory.getCurrentWorld().citationDatabase().getAll())
        {
            // An empty filter keeps every citation; otherwise one match in name, cite or author is
            // enough, and a null field simply does not match.
            if (filter.isEmpty() || contains(c.name, filter) || contains(c.cite, filter) || contains(c.author, filter))
            {
                citations.add(c);
            }
        }
        // Sorted by name ignoring case, so "alpha" lists before "Beta"; String.valueOf keeps a
        // null name from throwing.
        citations.sort((a, b) -> String.valueOf(a.name).compareToIgnoreCase(String.valueOf(b.name)));

        // The model is emptied before the matches are added, so the list holds exactly this pass's
        // citations.
        model.clear();
        model.addAll(citations);
        // The count is of the matches shown, not of the whole database.
        jCountLabel.setText(citations.size() + " citations");
        // The details viewer is emptied on every refill, since the list's selection does not carry
        // over.
        jCitationDetailsViewer.setCitation(null);
    }

    private static boolean contains(String s, String filter)
    {
        // A null field never matches; the field is lower-cased with the same root locale as the
        // filter, so both sides compare alike.
        return s != null && s.toLowerCase(Locale.ROOT).contains(filter);
    }
}
