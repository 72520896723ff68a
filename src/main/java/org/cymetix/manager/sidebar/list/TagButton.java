/*
 * A grey button shows one tag and carries the same text as its action command, so a single
 * ActionListener shared by several buttons can tell which tag was pressed.
 */
package org.cymetix.manager.sidebar.list;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public final class TagButton extends JButton {

    public TagButton(String tag) {

        setBackground(new Color(230, 230, 230));
        setFont(new Font("Helvetica Neue", 0, 14)); // NOI18N
        setText(tag);
        setActionCommand(tag);
        // A 3-pixel border in the panel background colour blends into the surrounding panel and
        // acts as spacing between buttons.
        setBorder(BorderFactory.createLineBorder(UIManager.getDefaults().getColor("Panel.background"),3));
        setHorizontalAlignment(SwingConstants.RIGHT);
        setHorizontalTextPosition(SwingConstants.LEADING);
        setMargin(new Insets(5, 5, 5, 5));
        setOpaque(true);
        setName("non-preset"); // NOI18N

    }

}
