/*
 * Keeps one current tip and rebuilds the labels and action button from it in setTip. Every path
 * goes through setTip: the constructor with the best tip, the next button, and the action button
 * after its action has run. Closing is not done here: the overlay fires a CLOSE_EVENT property
 * change and leaves removal to whoever listens. Its position is worked out when it is placed on a
 * world control layer. It paints its own translucent rounded card because it is not opaque.
 */
package org.cymetix.manager.util.tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.cymetix.kernal.Directory;
import org.cymetix.manager.display.WorldControlLayer;
import org.cymetix.manager.util.BasicWorldControl;

/**
 * A small panel over the bottom of the map that shows one application tip: its description, a
 * button for the tip's action when it has one, a button for the next tip and a close button.
 * The first tip is {@link Tips#best()}; when that is null, {@link #getTip()} is null and the
 * overlay is not meant to be shown.
 */
public class TipsOverlay extends BasicWorldControl
{
    private static final int WIDTH = 440;
    private static final int HEIGHT = 130;
    private static final int BOTTOM_MARGIN = 60;

    /**
     * Shared by setTip, the action handler and showNextTip, which compares it with the next tip by
     * identity.
     */
    private Tips.Tip tip;

    private final JLabel jTitleLabel = new JLabel();
    private final JLabel jDescriptionLabel = new JLabel();
    private final JButton jActionButton = new JButton();
    private final JButton jNextButton = new JButton();
    private final JButton jCloseButton = new JButton();

    public TipsOverlay()
    {
        // The components must exist before setTip fills them.
        initComponents();
        setTip(Tips.best());
    }

    private void initComponents()
    {
        setBackground(new Color(255, 255, 255));
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 8));
        // A first size before any layer is known; setWorldControlLayer replaces it with bounds
        // fitted to the layer.
        setSize(WIDTH, HEIGHT);

        JPanel jTitlePanel = new JPanel(new BorderLayout());
        jTitlePanel.setOpaque(false);

        jTitleLabel.setFont(new Font("Helvetica Neue", 1, 14)); // NOI18N
        jTitleLabel.setText("Tip");
        jTitlePanel.add(jTitleLabel, BorderLayout.CENTER);

        jCloseButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/close_small.png"))); // NOI18N
        jCloseButton.setToolTipText("Close the tips");
        jCloseButton.setBorderPainted(false);
        jCloseButton.setContentAreaFilled(false);
        jCloseButton.addActionListener(this::jCloseButtonActionPerformed);
        jTitlePanel.add(jCloseButton, BorderLayout.LINE_END);

        add(jTitlePanel, BorderLayout.NORTH);

        jDescriptionLabel.setFont(new Font("Helvetica Neue", 0, 13)); // NOI18N
        jDescriptionLabel.setVerticalAlignment(SwingConstants.TOP);
        add(jDescriptionLabel, BorderLayout.CENTER);

        JPanel jControlPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 2));
        jControlPanel.setOpaque(false);

        jActionButton.setFont(new Font("Helvetica Neue", 1, 12)); // NOI18N
        jActionButton.addActionListener(this::jActionButtonActionPerformed);
        jControlPanel.add(jActionButton);

        jNextButton.setFont(new Font("Helvetica Neue", 1, 12)); // NOI18N
        jNextButton.setForeground(new Color(0, 0, 204));
        jNextButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_right_blue.png"))); // NOI18N
        jNextButton.setText("Next tip");
        // LEADING puts the arrow icon after the text.
        jNextButton.setHorizontalTextPosition(SwingConstants.LEADING);
        jNextButton.setToolTipText("Show the next tip");
        jNextButton.addActionListener(this::jNextButtonActionPerformed);
        jControlPanel.add(jNextButton);

        add(jControlPanel, BorderLayout.PAGE_END);
    }

    /** {@return the tip shown, or null when there is none to show} */
    public Tips.Tip getTip()
    {
        return tip;
    }

    /**
     * Shows the given tip. The action button shows only for a tip with an action, and is
     * disabled while the current world can't be edited if the tip needs an editable world.
     */
    void setTip(Tips.Tip tip)
    {
        this.tip = tip;

        // With no tip, the description is emptied and the action button hidden; the title, next
        // and close buttons stay.
        if (tip == null)
        {
            jDescriptionLabel.setText("");
            jActionButton.setVisible(false);
            return;
        }

        // The html prefix lets the label wrap the description across several lines.
        jDescriptionLabel.setText("<html><body>" + tip.description);

        jActionButton.setVisible(tip.action != null);
        if (tip.action != null)
        {
            // setAction also takes the button's text, enabled state and tooltip from the action,
            // so enabled state and tooltip are set again right after.
            jActionButton.setAction(tip.action);
            // Because of the short-circuit, the current world is asked for only when the tip needs
            // an editable one.
            boolean allowed = !tip.requiresEditableWorld || Directory.getCurrentWorld().isEditable();
            jActionButton.setEnabled(allowed);
            // A disabled button's tooltip says why it can't be used; an enabled one shows the
            // action's own short description.
            jActionButton.setToolTipText(allowed ? (String) tip.action.getValue(javax.swing.Action.SHORT_DESCRIPTION)
                    : "Create or open your own editable world first.");
        }

        revalidate();
        repaint();
    }

    private void jActionButtonActionPerformed(ActionEvent evt)
    {
        // The tip's own action already ran as the button's action; here the tip is marked as
        // done and the overlay moves on or closes.
        Tips.performedAction(tip);

        // The tip's flag decides between moving on to another tip and closing the overlay.
        if (tip != null && tip.goToNextTipAfterAction)
        {
            showNextTip();
        }
        else
        {
            close();
        }
    }

    private void jNextButtonActionPerformed(ActionEvent evt)
    {
        showNextTip();
    }

    private void jCloseButtonActionPerformed(ActionEvent evt)
    {
        close();
    }

    /** Moves to the next tip in order, skipping the one shown now. */
    private void showNextTip()
    {
        Tips.Tip next = Tips.next();
        // An identity check. When the sequence hands back the tip already shown, one more call is
        // made, and whatever that call returns is shown, even the same tip again or null.
        if (next == tip)
        {
            next = Tips.next();
        }
        setTip(next);
    }

    private void close()
    {
        // The old and new values differ, so the event fires on every close; nothing here hides the
        // overlay.
        firePropertyChange("CLOSE_EVENT", false, true);
    }

    /** The overlay sits centred at the bottom of the layer, above the map controls. */
    @Override
    public void setWorldControlLayer(WorldControlLayer worldControlLayer)
    {
        super.setWorldControlLayer(worldControlLayer);

        if (worldControlLayer != null)
        {
            // The width stays between 200 and 440 pixels and leaves 20 on each side when there is
            // room. On a 1000x800 layer the overlay is 440 wide at x 280, y 610; on a 300 pixel
            // wide layer it is 260 wide at x 20.
            int w = Math.min(WIDTH, Math.max(200, worldControlLayer.getWidth() - 40));
            setBounds((worldControlLayer.getWidth() - w) / 2,
                    Math.max(0, worldControlLayer.getHeight() - HEIGHT - BOTTOM_MARGIN), w, HEIGHT);
            revalidate();
            repaint();
        }
    }

    @Override
    public boolean getShouldBlockObjectSelections()
    {
        // The card covers a corner of the map only; clicks elsewhere still select objects.
        return false;
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        // A rounded, slightly transparent card, as the other map overlays draw.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // An alpha of 0.92 lets the map show faintly through the card.
        g2.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, 0.92f));
        g2.setColor(getBackground());
        // Width and height minus one keep the rounded outline inside the component's bounds.
        g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
        g2.setColor(new Color(180, 180, 180));
        g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
        g2.dispose();
    }
}
