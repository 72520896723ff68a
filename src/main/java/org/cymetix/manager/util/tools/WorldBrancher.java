/*
 * Collects a name for a new world, checks it, makes the world and tells the completion listeners
 * about it. The constructor builds the form and fills the name field with a free default name.
 * Enter in the field and the Create button run the same handler, which trims the name, calls
 * createWorld, closes the form and then notifies the listeners. A refused name or an I/O failure
 * is shown in red under the field and leaves the form open for another try. Cancel only closes.
 * Closing always fires the close property change first, then disposes the window only when it is a
 * DialogFrame.
 */
package org.cymetix.manager.util.tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.cymetix.api.world.World;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.api.world.WorldListener;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.WorldManagementUtilities;
import org.cymetix.manager.display.CloseableControl;
import org.cymetix.manager.util.DialogFrame;

/**
 * Form for creating a new editable world: the user names it, and the world gets its folders
 * under the user's worlds folder and is added to the list of worlds. The completion listeners
 * then receive a {@link WorldEvent.WorldIdentifiedEvent} with the new world.
 * <p>
 * Shown in a {@link DialogFrame}, finishing closes that window; shown in a widebar, finishing
 * fires the close event that the widebar relays to its layer.
 */
public class WorldBrancher extends JPanel implements CloseableControl
{
    /**
     * Notified in the order they were added, only after a world has been made and the form closed;
     * a failed attempt notifies no one.
     */
    private final List<WorldListener> completionListeners = new ArrayList<>();

    private JLabel jTitleLabel;
    private JLabel jDescriptionLabel;
    private JLabel jNameLabel;
    private JTextField jNameTextField;
    private JLabel jErrorLabel;
    private JButton jCreateButton;
    private JButton jCancelButton;

    public WorldBrancher()
    {
        initComponents();
        // Runs after initComponents because the text field must exist. It reads the list of worlds
        // as it is now, so the suggestion is only known to be free at construction time.
        jNameTextField.setText(suggestWorldName());
    }

    private void initComponents()
    {
        jTitleLabel = new JLabel();
        jDescriptionLabel = new JLabel();
        jNameLabel = new JLabel();
        jNameTextField = new JTextField();
        jErrorLabel = new JLabel();
        jCreateButton = new JButton();
        jCancelButton = new JButton();

        setBackground(new Color(255, 255, 255));
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        // Five rows: title, description, name label beside its field, error line, buttons. Every
        // row except the name row spans both columns.
        setLayout(new GridBagLayout());

        jTitleLabel.setFont(new Font("Helvetica Neue", 1, 16)); // NOI18N
        jTitleLabel.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/wm_branch.png"))); // NOI18N
        jTitleLabel.setText("New World");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        add(jTitleLabel, gridBagConstraints);

        jDescriptionLabel.setFont(new Font("Helvetica Neue", 0, 13)); // NOI18N
        // The body width in the HTML makes the label wrap its text at about 360 pixels instead of
        // growing as one long line.
        jDescriptionLabel.setText("<html><body style='width:360px'>Create your own editable working copy of the world. "
                + "Your edits are kept in it, apart from the read-only baseline world.");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(8, 0, 8, 0);
        add(jDescriptionLabel, gridBagConstraints);

        jNameLabel.setText("World name:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new Insets(0, 0, 0, 6);
        add(jNameLabel, gridBagConstraints);

        jNameTextField.setPreferredSize(new Dimension(240, 26));
        // Pressing Enter in the field creates the world just as the Create button does.
        jNameTextField.addActionListener(this::jCreateButtonActionPerformed);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        add(jNameTextField, gridBagConstraints);

        jErrorLabel.setForeground(new Color(204, 0, 0));
        // A single space rather than empty text, so the error row already has the height of one
        // line and the form doesn't jump when an error appears.
        jErrorLabel.setText(" ");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(4, 0, 4, 0);
        add(jErrorLabel, gridBagConstraints);

        JPanel jControlPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        jControlPanel.setOpaque(false);

        jCancelButton.setText("Cancel");
        jCancelButton.addActionListener(e -> close());
        jControlPanel.add(jCancelButton);

        jCreateButton.setText("Create");
        jCreateButton.addActionListener(this::jCreateButtonActionPerformed);
        jControlPanel.add(jCreateButton);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        // The button row takes all spare height and is anchored to its top, so extra space
        // collects below the buttons rather than between the rows.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        add(jControlPanel, gridBagConstraints);
    }

    /**
     * Adds a listener that receives the {@link WorldEvent.WorldIdentifiedEvent} of the new world.
     *
     * @return this brancher, for chaining
     */
    public WorldBrancher addCompletionListener(WorldListener listener)
    {
        completionListeners.add(listener);
        return this;
    }

    private void jCreateButtonActionPerformed(ActionEvent evt)
    {
        try
        {
            // Trimmed so that surrounding spaces don't become part of the name; a name of only
            // spaces becomes empty and is refused.
            World w = createWorld(jNameTextField.getText().trim());

            // Closing comes before the notification, so listeners run with the form already gone.
            // When createWorld throws, neither this nor the loop runs.
            close();

            WorldEvent.WorldIdentifiedEvent e = new WorldEvent.WorldIdentifiedEvent(w);
            // Iterates a copy, so a listener that adds another listener during its call doesn't
            // break the loop.
            for (WorldListener l : new ArrayList<>(completionListeners))
            {
                l.worldChanged(e);
            }
        }
        catch (IllegalArgumentException | IOException ex)
        {
            // The html prefix makes the label render the message as HTML. revalidate lets the row
            // take a new height when a longer message arrives.
            jErrorLabel.setText("<html><body>" + ex.getMessage());
            revalidate();
            repaint();
        }
    }

    /**
     * Makes a new world of that name under the user's worlds folder, with its folders, and adds it
     * to the list of worlds. A name in use or with characters a world name can't hold is refused.
     */
    private static World createWorld(String name) throws IOException
    {
        // Every check runs before anything is made: an empty or refused name throws before a World
        // exists or a folder is touched.
        if (name.isEmpty())
        {
            throw new IllegalArgumentException("Please enter a name for the new world.");
        }
        WorldManagementUtilities.validateWorldName(name);

        World w = new World(name);
        // The folders are set up before the world joins the list, so an IOException here leaves
        // the world out of the list.
        WorldManagementUtilities.validateWorldDirectoryStructure(w);
        Directory.addWorld(w);
        return w;
    }

    /** "My Working Copy", or the first of "My Working Copy 2", "... 3" that is free. */
    private static String suggestWorldName()
    {
        String base = "My Working Copy";
        String name = base;
        // Counts up from 2 until the name is free. With "My Working Copy" and "My Working Copy 2"
        // taken, it returns "My Working Copy 3". The list of worlds is finite, so the loop ends.
        for (int i = 2; isNameInUse(name); i++)
        {
            name = base + " " + i;
        }
        return name;
    }

    private static boolean isNameInUse(String name)
    {
        // Exact, case-sensitive match, so "my working copy" does not count as the taken "My
        // Working Copy".
        return Directory.getWorlds().stream().anyMatch(w -> name.equals(w.name()));
    }

    /**
     * Closes the window when shown in a dialog; in the main window (in a widebar) only the close
     * event is fired, so the application frame stays open.
     */
    private void close()
    {
        // The old and new values differ, so the event always fires, and close listeners hear it
        // before any window is disposed.
        firePropertyChange(CLOSE_EVENT, false, true);

        // Null when the panel is in no window; null fails the instanceof test and nothing is
        // disposed.
        Window window = SwingUtilities.getWindowAncestor(this);
        if (window instanceof DialogFrame)
        {
            window.dispose();
        }
    }

    @Override
    public void addCloseListener(PropertyChangeListener listener)
    {
        // Registered for the CLOSE_EVENT property only, so the panel's other property changes
        // don't reach it.
        addPropertyChangeListener(CLOSE_EVENT, listener);
    }

    @Override
    public void removeCloseListener(PropertyChangeListener listener)
    {
        removePropertyChangeListener(CLOSE_EVENT, listener);
    }
}
