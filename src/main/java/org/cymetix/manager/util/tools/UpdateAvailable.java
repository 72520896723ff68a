/*
 * Provides the update banner shown on the map, plus two static entry points about updates and
 * optional components that need no banner instance. The banner is a light-coloured strip with a
 * message, a button that opens the release notes and a close button. The close button fires
 * CLOSE_EVENT for the layer to act on. The banner's bounds are set when it is placed on a layer.
 */
package org.cymetix.manager.util.tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.server.WebSite;
import org.cymetix.manager.display.WorldControlLayer;
import org.cymetix.manager.util.BasicWorldControl;

/**
 * Banner over the top of the map telling that a newer version of the application can be
 * installed, with a link to the release notes and a close button.
 * <p>
 * Updates and optional components come through the application's installer. This build runs
 * without an installer, so no update is ever reported and optional components can't be
 * installed from here: {@link #installOptionalComponents()} tells the user where they belong.
 */
public class UpdateAvailable extends BasicWorldControl
{
    private static final Logger log = Logger.getLogger(UpdateAvailable.class.getName());

    private static final int HEIGHT = 44;

    /**
     * Called at start, so it must return at once. Without an installer there is no update
     * channel to ask, and no update is available.
     */
    public static boolean isUpdatedVersionAvailable()
    {
        return false;
    }

    /**
     * Would restart the installer to add optional components. With no installer, the user is
     * told that they can't be installed from here and which folder they go into.
     */
    public static void installOptionalComponents()
    {
        String folder;
        try
        {
            // When the installation path can't be found, the exception's message is shown in place
            // of the folder.
            folder = IOUtilities.getInstalledPath();
        }
        catch (IOException e)
        {
            folder = e.getMessage();
        }
        String message = "The installer for optional components is not available in this version.\n"
                + "Optional components go into the installation folder:\n" + folder;
        // Always logged, so the message is kept even where no dialog can be shown.
        log.warning(message);
        // JOptionPane can't open a dialog in a headless environment, so the dialog is skipped
        // there.
        if (!GraphicsEnvironment.isHeadless())
        {
            JOptionPane.showMessageDialog(null, message, "Install Optional Components", JOptionPane.WARNING_MESSAGE);
        }
    }

    public UpdateAvailable()
    {
        setBackground(new Color(255, 244, 204));
        setBorder(BorderFactory.createEmptyBorder(4, 12, 4, 4));

        JLabel jMessageLabel = new JLabel("A newer version of the application is available.");
        jMessageLabel.setFont(new Font("Helvetica Neue", 1, 13)); // NOI18N
        add(jMessageLabel, BorderLayout.CENTER);

        JPanel jControlPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        jControlPanel.setOpaque(false);

        JButton jNotesButton = new JButton("What's new...");
        jNotesButton.addActionListener(e -> {
            try
            {
                // A failure to open the release notes is shown in an error dialog rather than
                // passed on.
                WebSite.openReleaseNotes();
            }
            catch (IOException ex)
            {
                JOptionPane.showMessageDialog(null, ex.getMessage(), "Web Site Error", JOptionPane.ERROR_MESSAGE);
            }
        });
        jControlPanel.add(jNotesButton);

        JButton jCloseButton = new JButton();
        jCloseButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/close_small.png"))); // NOI18N
        jCloseButton.setToolTipText("Hide this message");
        jCloseButton.setBorderPainted(false);
        jCloseButton.setContentAreaFilled(false);
        // Hiding is left to the listener of CLOSE_EVENT. The old and new values differ, so the
        // event always fires.
        jCloseButton.addActionListener(e -> firePropertyChange("CLOSE_EVENT", false, true));
        jControlPanel.add(jCloseButton);

        add(jControlPanel, BorderLayout.LINE_END);
    }

    /** The banner spans the top of the layer, clear of the sidebar. */
    @Override
    public void setWorldControlLayer(WorldControlLayer worldControlLayer)
    {
        super.setWorldControlLayer(worldControlLayer);

        if (worldControlLayer != null)
        {
            // The banner starts 300 pixels from the left and keeps 120 pixels clear on the right,
            // so on a 1200 pixel layer it is 780 wide. A narrow layer still gets a banner at least
            // 200 pixels wide, even past the right edge.
            int x = 300;
            setBounds(x, 8, Math.max(200, worldControlLayer.getWidth() - x - 120), HEIGHT);
            revalidate();
            repaint();
        }
    }

    @Override
    public void paintComponent(java.awt.Graphics g)
    {
        // Fills the whole area with the background colour without calling the superclass.
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
