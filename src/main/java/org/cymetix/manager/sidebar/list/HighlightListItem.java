package org.cymetix.manager.sidebar.list;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.api.world.Highlight;
import org.cymetix.kernal.server.WebSite;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPositionAction;
import org.cymetix.manager.sidebar.HighlightPane;
import org.cymetix.manager.sidebar.action.SidebarActions;
import org.cymetix.manager.util.tools.Tips;

/**
 * A Swing component which displays a single highlight inside a scrollable list.
 */
public class HighlightListItem extends JPanel {

    /**
     * Create a {@link HighlightListItem} which does not have an underlying
     * highlight.
     * 
     * @see {@link #HighlightListItem(Highlight)}
     */
    public HighlightListItem() {
        initComponents();
    }
    
    /**
     * Create a {@link HighlightListItem} representing the given {@link Highlight}.
     * 
     * @param h a non-null {@link Highlight} object
     */
    public HighlightListItem(Highlight h) {
        // h must be non-null: its action, date, description, thumbnail and title are all read
        // here.
        initComponents();

        this.h = h;
        
        // create a display position which, when performed, goes to this highlight
        dpa = h.createAction();
        
        // The year is cached once from the goal date. Items built without a highlight report the
        // default 2000.
        year = dpa.getGoalCalendarDate().getYear();
        
        // The HTML prefix makes the label wrap the description inside its bounds.
        jDescriptionLabel.setText("<html><body>" + h.description);
        // Passing imageDownloadListener lets a later download replace this icon. Both paths scale
        // to 80x80 to match the label's fixed size.
        jThumbnailLabel.setIcon(new ImageIcon(h.getThumbnailImage(imageDownloadListener).getScaledInstance(80, 80, Image.SCALE_SMOOTH)));
        // A null title becomes "Highlight", and "AD" is stripped from the year, so a year string
        // "1862AD" gives "Cold Harbor in 1862".
        jTitleLabel.setText( (h.title==null?"Highlight" : h.title) +" in " + dpa.getGoalCalendarDate().toYearString().replace("AD", ""));           
    }

    private Highlight h = null;
    
    private int year = 2000;
    
    public int getYear() { return year; }
    
    private DisplayPositionAction dpa = null;
        
    /**
     * Gets the {@link DisplayPositionAction} which is used as a goal to get the
     * view to the area the highlight represents.
     * 
     * @return a non-null DisplayPositionAction if this object was created via
     * the {@link #HighlightListItem(Highlight)} constructor
     */
    public DisplayPositionAction getDisplayPositionAction() { return dpa; }  
    
    /**
     * Gets the {@link Highlight} this component was constructed with
     * @return a non-null Highlight or null if this object was constructed
     * without a given highlight such as in {@link #HighlightListItem()} 
     */
    public Highlight getHighlight() { return h; }
    
    /**
     * invokeLater keeps the icon swap, repaint and listener call on the event dispatch thread,
     * whatever thread the download callback arrives on.
     */
    private final WebSite.DownloadedImageListener imageDownloadListener = new WebSite.DownloadedImageListener() {
        public void downloadCompleted(int id, final BufferedImage updatedimage) {
            SwingUtilities.invokeLater(new Runnable() { public void run() {
                jThumbnailLabel.setIcon(new ImageIcon((updatedimage).getScaledInstance(80, 80, Image.SCALE_SMOOTH)));

                repaint();
                // Notifies the single registered listener so the containing list can re-layout or
                // repaint after the thumbnail changes.
                if (imageChangeListener != null)
                    imageChangeListener.stateChanged(new ChangeEvent(HighlightListItem.this));
            } } );        
        }
    };
    
    /**
     * Holds one listener only: each add replaces the previous one, and null turns notification
     * off.
     */
    ChangeListener imageChangeListener = null;
    public void addImageChangeListener(ChangeListener listener) {
        imageChangeListener = listener;
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jTitleLabel = new JLabel();
        jDescriptionLabel = new JLabel();
        jThumbnailLabel = new JLabel();

        setBackground(new Color(255, 255, 255));
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
        setMaximumSize(new Dimension(280, 200));
        setMinimumSize(new Dimension(280, 112));
        setPreferredSize(new Dimension(280, 112));
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                formMouseClicked(evt);
            }
            public void mouseExited(MouseEvent evt) {
                formMouseExited(evt);
            }
            public void mouseEntered(MouseEvent evt) {
                formMouseEntered(evt);
            }
        });
        setLayout(new GridBagLayout());

        jTitleLabel.setFont(new Font("Helvetica Neue", 1, 14)); // NOI18N
        jTitleLabel.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/highlight.png"))); // NOI18N
        jTitleLabel.setText("Cold Harbor in 1862AD");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 4, 0, 2);
        add(jTitleLabel, gridBagConstraints);

        jDescriptionLabel.setFont(new Font("Helvetica Neue", 0, 12)); // NOI18N
        jDescriptionLabel.setForeground(new Color(51, 51, 51));
        jDescriptionLabel.setText("<html><body>The Battle of Cold Harbor was part of Grant's campaign to capture Richmond, VA, late in the American Civil War.");
        jDescriptionLabel.setVerticalAlignment(SwingConstants.TOP);
        jDescriptionLabel.setMaximumSize(new Dimension(110, 90));
        jDescriptionLabel.setMinimumSize(new Dimension(100, 80));
        jDescriptionLabel.setPreferredSize(new Dimension(105, 60));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
        gridBagConstraints.weightx = 2.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(2, 3, 2, 3);
        add(jDescriptionLabel, gridBagConstraints);

        jThumbnailLabel.setHorizontalAlignment(SwingConstants.CENTER);
        jThumbnailLabel.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/highlights/thumbnail100.png"))); // NOI18N
        jThumbnailLabel.setMaximumSize(new Dimension(80, 80));
        jThumbnailLabel.setMinimumSize(new Dimension(80, 80));
        jThumbnailLabel.setPreferredSize(new Dimension(80, 80));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(3, 24, 2, 2);
        add(jThumbnailLabel, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Handling a click needs both h and dpa, which only the Highlight constructor sets.
     */
    private void formMouseClicked(MouseEvent evt) {//GEN-FIRST:event_formMouseClicked
        // the central action to take to perform the highlight is to queue up this display position action
        DisplayPositionAction dpa_copy = new DisplayPositionAction(dpa);
        ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition().addAction(dpa_copy);           
        
        // we also want to display the details pane if we have details
        if (h.details != null && h.details.length() > 0) {
            HighlightPane hp = new HighlightPane(h);
            SidebarActions.getSidebar().setSidebarPane( hp );
        }
        
        // tell the tip system we've seen a highlight
        Tips.performedAction(Tips.Tip.SEE_HIGHLIGHTS);
    }//GEN-LAST:event_formMouseClicked

    private void formMouseEntered(MouseEvent evt) {//GEN-FIRST:event_formMouseEntered
        // The hover border is 2 px, the same as the empty border it replaces, so the contents do
        // not shift on hover.
        setBorder(BorderFactory.createLineBorder(new Color(200, 100, 0),2));
    }//GEN-LAST:event_formMouseEntered

    private void formMouseExited(MouseEvent evt) {//GEN-FIRST:event_formMouseExited
        setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
    }//GEN-LAST:event_formMouseExited


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel jDescriptionLabel;
    JLabel jThumbnailLabel;
    private JLabel jTitleLabel;
    // End of variables declaration//GEN-END:variables

 
}
