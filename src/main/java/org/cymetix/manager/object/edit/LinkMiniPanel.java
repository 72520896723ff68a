/*
 * Builds a labelled combo box of link candidates. The constructor fills it once from the given
 * nearby objects, keeping only those whose type is exactly the given type. getSelectedLink turns
 * the current choice into an Optional. The list is not refreshed afterwards, so a new panel is
 * needed for different nearby objects.
 */
package org.cymetix.manager.object.edit;

import java.awt.BorderLayout;
import java.util.List;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.manager.object.view.list.TypeCellRenderer;

/**
 * A small panel offering the nearby objects of one type as the object that a new object links to,
 * for example the army that a new military unit belongs to. The blank first entry means no link.
 */
@SuppressWarnings("serial")
public class LinkMiniPanel extends JPanel {

    private final JComboBox<RRObject> jLinkComboBox = new JComboBox<>();

    public LinkMiniPanel(List<RRObject> nearby, RRObjectType type) {
        super(new BorderLayout(4, 0));
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));

        DefaultComboBoxModel<RRObject> model = new DefaultComboBoxModel<>();
        // The null entry is the blank choice, and nothing is selected at first, which reads as no
        // link until the user picks one.
        model.addElement(null);
        // Types are compared with ==, and objects keep the order of the nearby list.
        nearby.stream().filter(o -> o.type() == type).forEach(model::addElement);
        jLinkComboBox.setModel(model);
        jLinkComboBox.setRenderer(new TypeCellRenderer());

        // The label is built from the type's short name, lowercased, for example "Part of army:".
        add(new JLabel("Part of " + type.shortName().toLowerCase() + ":"), BorderLayout.WEST);
        add(jLinkComboBox, BorderLayout.CENTER);
    }

    /** {@return the object chosen to link to, or empty when the blank entry is chosen} */
    public Optional<RRObject> getSelectedLink() {
        // A null selection, meaning the blank entry, becomes an empty Optional.
        return Optional.ofNullable((RRObject) jLinkComboBox.getSelectedItem());
    }
}
