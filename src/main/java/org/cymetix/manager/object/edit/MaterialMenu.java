/*
 * Builds the material category menus and syncs a button group's selection with a material; the
 * class holds no state and cannot be instantiated.
 */
package org.cymetix.manager.object.edit;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JMenu;

import org.cymetix.api.data.material.Material;

/**
 * Shared material category menus and selection helper.
 */
final class MaterialMenu {

    private MaterialMenu() {
    }

    /**
     * Returns four empty menus keyed by their lowercase category, kept in insertion order; each
     * title is the key with its first letter upper-cased, so "walls" becomes "Walls".
     */
    static Map<String, JMenu> categories() {
        Map<String, JMenu> menus = new LinkedHashMap<>();

        for (String category : new String[]{"walls", "doors", "windows", "roofs"}) {
            JMenu menu = new JMenu(Character.toUpperCase(category.charAt(0))
                + category.substring(1));

            menus.put(category, menu);
        }

        return menus;
    }

    /**
     * Clears the group, then selects the buttons whose action command equals material.name(); a
     * null or unmatched material leaves nothing selected.
     */
    static void select(ButtonGroup group, Material material) {
        group.clearSelection();

        Enumeration<AbstractButton> elements = group.getElements();

        while (elements.hasMoreElements()) {
            AbstractButton item = elements.nextElement();

            if (material != null && material.name().equals(item.getActionCommand())) {
                item.setSelected(true);
            }
        }
    }
}
