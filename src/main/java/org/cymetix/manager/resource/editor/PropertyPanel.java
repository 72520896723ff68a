/*
 * Shows one key/value Pair as an editable row: a key field, a separator label, and a value field
 * that takes the remaining width. setPair fills both fields, converting the value to text by its
 * type. It renders link-like entries (web-address strings, coordinates, calendar dates, movement
 * data) in the look-and-feel link color with an underlined font derived in the constructor.
 * Pressing Enter in the key field moves focus to the value field, and Enter in the value field
 * fires a "PropertyUpdated" event to the single registered listener. getUpdatedPair rebuilds a
 * Pair from the two texts and returns the original instance when they compare equal.
 */
package org.cymetix.manager.resource.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Optional;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.openide.util.NbBundle;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.manager.util.Pair;
import org.cymetix.model.world.location.relationship.MovementData;

public class PropertyPanel extends javax.swing.JPanel {
    public PropertyPanel() {
        super();
        initComponents();
        
        // Fonts are captured after initComponents, once the key field exists. The underlined
        // variant copies the field font's attributes and adds UNDERLINE_ON, so family and size
        // stay the same.
        font_normal = jKeyTextField.getFont();
        var attributes = new HashMap(font_normal.getAttributes());
        attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        font_underline = font_normal.deriveFont(attributes);
    }
    
    public PropertyPanel(Pair pair) {
        this();
        setPair(pair);
        // Transparent fields let whatever is painted behind the row show through.
        jKeyTextField.setOpaque(false);
        jValueTextField.setOpaque(false);
    }

    private void initComponents() {
        jKeyTextField = new JTextField();
        jLabel1 = new JLabel();
        jValueTextField = new JTextField();

        setOpaque(false);
        setPreferredSize(new Dimension(250, 24));
        setLayout(new GridBagLayout());

        jKeyTextField.setBackground(Color.WHITE);
        jKeyTextField.setText(NbBundle.getMessage(PropertyPanel.class, "PropertyPanel.jKeyTextField.text")); // NOI18N
        jKeyTextField.setMinimumSize(new Dimension(75, 23));
        jKeyTextField.setPreferredSize(new Dimension(75, 23));
        jKeyTextField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jKeyTextFieldActionPerformed(evt);
            }
        });
        // The key field sits in column 0 at a fixed 75-pixel width and the label in column 1. The
        // value field in column 2 is the only cell with weightx, so it absorbs all extra width.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add(jKeyTextField, gridBagConstraints);

        jLabel1.setText(NbBundle.getMessage(PropertyPanel.class, "PropertyPanel.jLabel1.text")); // NOI18N
        jLabel1.setToolTipText(NbBundle.getMessage(PropertyPanel.class, "PropertyPanel.jLabel1.toolTipText")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add(jLabel1, gridBagConstraints);

        jValueTextField.setBackground(Color.WHITE);
        jValueTextField.setText(NbBundle.getMessage(PropertyPanel.class, "PropertyPanel.jValueTextField.text")); // NOI18N
        jValueTextField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jValueTextFieldActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        add(jValueTextField, gridBagConstraints);
    }

    private void jValueTextFieldActionPerformed(ActionEvent evt) {
        // With no listener registered this does nothing. The event's source is this panel, not the
        // text field.
        listener.ifPresent(l -> l.actionPerformed(new ActionEvent(this,0,"PropertyUpdated")));
    }

    private void jKeyTextFieldActionPerformed(ActionEvent evt) {
        // Enter in the key field moves on to the value instead of committing the edit.
        jValueTextField.requestFocus();
    }

    private Pair originalPair = null;
    private Font font_normal = null;
    private Font font_underline = null;

    public void setPair(Pair pair) {
        originalPair = pair;
        // The key is shown via toString, so a null key would throw here.
        jKeyTextField.setText(pair.key().toString());
        jKeyTextField.setForeground(isLink(pair.key()) ? UIManager.getColor("Component.linkColor") : Color.BLACK);
        jKeyTextField.setFont(isLink(pair.key()) ? font_underline : font_normal);
        jValueTextField.setText(
            switch (pair.value()) {
                case null -> "";
                case String s -> s;
                case Coordinate c -> c.toFactoidFormat();
                case CalendarDate d -> d.toString();
                case MovementData md -> md.date()+":"+md.location().toFactoidFormat();
                default -> pair.value().toString();
            });
        // Color and font are chosen separately for key and value, so only the link-like side is
        // underlined.
        jValueTextField.setForeground(isLink(pair.value()) ? UIManager.getColor("Component.linkColor") : Color.BLACK);
        jValueTextField.setFont(isLink(pair.value()) ? font_underline : font_normal);
    }

    public Pair getUpdatedPair() {
        // Both parts of the rebuilt pair are Strings, whatever types the original held. When
        // Pair.equals reports a match the original object is returned, so callers can detect "no
        // change" by identity.
        var updatedPair = new Pair(jKeyTextField.getText(),jValueTextField.getText());
        if (updatedPair.equals(originalPair)) {
            return originalPair;
        } else {
            return updatedPair;
        }
    }

    public Pair getOriginalPair() {
        return originalPair;
    }

    /**
     * Null is never a link. Any other object counts if its text starts with one of the two web
     * schemes, or if it is a Coordinate, MovementData or CalendarDate.
     */
    private boolean isLink(Object o) {
        if (null == o) {
            return false;
        }
        return o.toString().startsWith("http://") || o.toString().startsWith("https://") || o instanceof Coordinate || o instanceof MovementData || o instanceof CalendarDate;
    }

    public void setEditable(boolean b) {
        // The key stays read-only whenever setIsKeyEditable(false) was called, even if b is true.
        // Both borders are removed regardless of b.
        jKeyTextField.setEditable(b && isKeyEditable);
        jKeyTextField.setBorder(null);
        jValueTextField.setEditable(b);
        jValueTextField.setBorder(null);
    }

    private boolean isKeyEditable = true;

    public void setIsKeyEditable(boolean b) {
        isKeyEditable = b;
        // Reuses the value field's current editability as the last requested flag, so changing key
        // editability leaves the value field as it was.
        setEditable(jValueTextField.isEditable());
    }

    public void setForeground(Color c) {
        super.setForeground(c);
        if (null != jKeyTextField) {
            jKeyTextField.setForeground(c);
        }
        // A link-valued row keeps its link color on the value field. This reads originalPair, so
        // setPair must have been called first.
        if (null != jValueTextField && !isLink(originalPair.getValue())) {
            jValueTextField.setForeground(c);
        }
    }

    public void setBackground(Color c) {
        super.setBackground(c);
        if (null != jKeyTextField) {
            jKeyTextField.setBackground(c);
        }
        if (null != jValueTextField) {
            jValueTextField.setBackground(c);
        }
    }

    private javax.swing.JTextField jKeyTextField;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JTextField jValueTextField;

    private Optional<ActionListener> listener = Optional.empty();

    /**
     * Only one listener is kept: a new call replaces the previous one, and null clears it.
     */
    public void addActionListener(ActionListener listener) {
        this.listener = Optional.ofNullable(listener);
    }
}
