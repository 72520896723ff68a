/*
 * Renders list entries: images become centred icons scaled down to a maximum width, and any other
 * non-null value is shown as text.
 */
package org.cymetix.manager.util;

import java.awt.Component;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingConstants;

/**
 * List cell renderer that shows each {@link Image} entry as a thumbnail no wider than
 * {@link #THUMBNAIL_WIDTH}, keeping its aspect ratio. Smaller images are shown at their own size.
 */
public class ThumbnailCellRenderer extends DefaultListCellRenderer
{
    public static final int THUMBNAIL_WIDTH = 260;

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index,
            boolean isSelected, boolean cellHasFocus)
    {
        // Null is passed to the superclass so that it sets only colours and font. Text and icon
        // are then cleared because the same label is reused for every cell.
        JLabel label = (JLabel) super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
        label.setText(null);
        label.setIcon(null);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        if (value instanceof Image image)
        {
            int w = image.getWidth(null);
            int h = image.getHeight(null);
            // An image that has not loaded yet reports -1 and is shown unscaled.
            if (w > THUMBNAIL_WIDTH && h > 0)
            {
                // The height keeps the ratio, so a 520x390 image becomes 260x195. A 10000x10 image
                // would compute a height of 0 and gets 1, so the scaled image always has a valid
                // height.
                image = image.getScaledInstance(THUMBNAIL_WIDTH, Math.max(1, h * THUMBNAIL_WIDTH / w), Image.SCALE_SMOOTH);
            }
            label.setIcon(new ImageIcon(image));
        }
        else if (value != null)
        {
            label.setText(value.toString());
        }

        return label;
    }
}
