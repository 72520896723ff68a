/*
 * Swing panel that draws Factoid values in both JTable and JList cells, with one instance reused
 * for every cell. Both renderer entry points set opacity from the selection state and then rewrite
 * the labels through configureForFactoid or configureForOther. Unlike the editor, content is shown
 * as a single label with its brackets intact and no jump buttons, and factoids flagged as errors
 * get a dark red content color.
 */
package org.cymetix.manager.object.view.list;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

import org.cymetix.api.data.Factoid;

/**
 * Renderer for {@link Factoid} objects.
 *
 */
public class FactoidCellRenderer extends JPanel 
    implements ListCellRenderer, TableCellRenderer {

    /** 
     * Creates new form FactoidCellRenderer 
     */
    public FactoidCellRenderer() 
    {
        initComponents();
    }
    
    /** 
     * This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings({ "unchecked", "checkstyle:MethodLength" })
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents()
    {
        java.awt.GridBagConstraints gridBagConstraints;

        jDateLabel = new javax.swing.JLabel();
        jFactoidLabel = new javax.swing.JLabel();
        jContentLabel = new javax.swing.JLabel();
        jCitationLabel = new javax.swing.JLabel();

        // This background is painted only while the panel is opaque, which the renderer methods
        // set only for selected cells.
        setBackground(new java.awt.Color(180, 180, 165));
        setMinimumSize(new java.awt.Dimension(400, 30));
        setPreferredSize(new java.awt.Dimension(800, 30));
        setLayout(new java.awt.GridBagLayout());

        jDateLabel.setFont(new java.awt.Font("Helvetica Neue", 1, 12)); // NOI18N
        jDateLabel.setText("01/01/2007AD");
        jDateLabel.setMaximumSize(new java.awt.Dimension(100, 20));
        jDateLabel.setMinimumSize(new java.awt.Dimension(100, 20));
        // Fixed at 100 pixels, so dates of any length keep the content column aligned from row to
        // row.
        jDateLabel.setPreferredSize(new java.awt.Dimension(100, 20));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(1, 8, 1, 10);
        add(jDateLabel, gridBagConstraints);

        jFactoidLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid.png"))); 
        jFactoidLabel.setMaximumSize(new java.awt.Dimension(35, 33));
        jFactoidLabel.setMinimumSize(new java.awt.Dimension(35, 33));
        jFactoidLabel.setPreferredSize(new java.awt.Dimension(35, 33));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 0.001;
        add(jFactoidLabel, gridBagConstraints);

        jContentLabel.setFont(new java.awt.Font("Helvetica Neue", 0, 12)); // NOI18N
        jContentLabel.setText("the factoid content");
        jContentLabel.setMaximumSize(new java.awt.Dimension(10000, 20));
        jContentLabel.setMinimumSize(new java.awt.Dimension(107, 20));
        jContentLabel.setPreferredSize(new java.awt.Dimension(107, 20));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 2.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 4, 0, 2);
        add(jContentLabel, gridBagConstraints);

        jCitationLabel.setBackground(new java.awt.Color(211, 211, 211));
        jCitationLabel.setFont(new java.awt.Font("Helvetica Neue", 0, 10)); // NOI18N
        jCitationLabel.setForeground(new java.awt.Color(51, 51, 51));
        jCitationLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/021.png"))); 
        jCitationLabel.setText("Citation");
        jCitationLabel.setToolTipText("This factoid's citation.");
        jCitationLabel.setBorder(BorderFactory.createLineBorder(new java.awt.Color(102, 102, 102)));
        jCitationLabel.setMaximumSize(new java.awt.Dimension(130, 24));
        jCitationLabel.setMinimumSize(new java.awt.Dimension(130, 24));
        jCitationLabel.setPreferredSize(new java.awt.Dimension(130, 24));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(1, 0, 1, 4);
        add(jCitationLabel, gridBagConstraints);
    }// </editor-fold>                        


    // Variables declaration 
    private javax.swing.JLabel jCitationLabel;
    private javax.swing.JLabel jContentLabel;
    private javax.swing.JLabel jDateLabel;
    private javax.swing.JLabel jFactoidLabel;
    // End of variables declaration 
    

    Color selectedColor = 
        UIManager.getDefaults().getColor("List.selectionBackground");
    Color bkg1Color = 
        UIManager.getDefaults().getColor("List.background");
    Color bkg2Color = 
        UIManager.getDefaults().getColor("Label.background");
    /**
     * Content color used when a factoid's isError flag is set; otherwise content is black.
     */
    Color errorColor = new Color(90, 0, 0);

    Icon iFactoid = new javax.swing.ImageIcon(getClass().getResource(
        "/org/cymetix/manager/palette/iconset1/factoid.png"));
    Icon iFactoid_user = new javax.swing.ImageIcon(getClass().getResource(
        "/org/cymetix/manager/palette/iconset1/factoid_user.png"));
    Icon iFactoid_auto = new javax.swing.ImageIcon(getClass().getResource(
        "/org/cymetix/manager/palette/iconset1/factoid_auto.png"));

    /**
     * Implements {@link TableCellRenderer}.
     */
    @Override
    public Component getTableCellRendererComponent(
        JTable table,
        Object value,
        boolean isSelected,
        boolean hasFocus,
        int row,
        int column)
    {
        // Opaque only when selected, so the panel's own background marks the selection and
        // unselected cells let the table background show through.
        setOpaque(isSelected);
      if(value instanceof Factoid) {
        configureForFactoid((Factoid)value);
      } else {
        configureForOther();
      }
        
      return this;
    }
     
    /**
     * Implements {@link ListCellRenderer}.
     */
    @Override
    public Component getListCellRendererComponent(
        JList list, 
        Object value, 
        int index, 
        boolean isSelected, 
        boolean cellHasFocus) 
    {
        // Same selection rule as the table path; the index and focus arguments are ignored.
        setOpaque(isSelected);
        if(value instanceof Factoid) {
            configureForFactoid((Factoid)value);
        } else {
            configureForOther();
        }
            return this;
    }
     
    /**
     * Configure the GUI for the given {@link Factoid}.
     */
    private void configureForFactoid(Factoid f)
    {
        jContentLabel.setForeground(Color.BLACK);
        try {
            // The exact negation of the editor's tokenized test: content that starts with type,
            // altname, color or flag, and not with '[', gets no date. For example, "flag set"
            // shows no date, while "[Rome] fell" shows f.date.
            if(!f.content.startsWith("[") 
                && (f.content.startsWith("type")
                    || f.content.startsWith("altname")
                    || f.content.startsWith("color")
                    || f.content.startsWith("flag")))
            {
                // Prefix-typed content shows no date but still shows its citation text, or NO
                // CITATION when the citation is null.
                jDateLabel.setText("");
                jFactoidLabel.setIcon(f.getIcon());
                jContentLabel.setText(f.content);
                if(f.citation == null) {
                    jCitationLabel.setText("NO CITATION");
                } else {
                    jCitationLabel.setText(f.citation.cite);
                }
                jContentLabel.setForeground((f.isError ? errorColor : Color.BLACK));
            } else {
                // Dated content goes into one label, brackets included; a null date leaves the
                // date column blank.
                if(f.date == null) {
                    jDateLabel.setText("");
                } else {
                    jDateLabel.setText(f.date.toString());
                }
                jFactoidLabel.setIcon(f.getIcon());
                jContentLabel.setText(f.content);
                jCitationLabel.setVisible(true);
                if(f.citation == null) {
                    jCitationLabel.setText("NO CITATION");
                } else {
                    jCitationLabel.setText(f.citation.cite);
                }
                jContentLabel.setForeground((f.isError ? errorColor : Color.BLACK));
            }
        } catch(Exception e) {
            // Any exception, such as null content, shows BAD FACTOID in black and hides the
            // citation, while the icon keeps whatever the previous cell set.
            jDateLabel.setText("");
            jContentLabel.setText("BAD FACTOID");
            jContentLabel.setForeground(Color.BLACK);
            jCitationLabel.setVisible(false);
            jCitationLabel.setText("");
        }
    }
     
    /**
     * Configure the GUI for other Object types.
     * This gets called when the cell isn't a {@link Factoid}.
     */
    private void configureForOther()
    {
        // Placeholder for a non-Factoid value, matching the editor's dark gray "new..." row with
        // no icon, date or citation.
        jDateLabel.setText("");
        jFactoidLabel.setIcon(null);
        jContentLabel.setForeground(Color.DARK_GRAY);
        jContentLabel.setText("new...");
        jCitationLabel.setVisible(false);
    }

}
