package org.cymetix.manager.resource.layout.edit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Creates the tooltip-like popup used to display card descriptions.
 */
public final class CardInfoPopup {

  private static final int WIDTH = 420;
  private static final Color BACKGROUND = new Color(255, 255, 235);

  private CardInfoPopup() {
  }

  /**
   * Creates a content popup panel for a card description.
   *
   * @param heading optional heading shown above the card description
   * @param description description text to display
   * @param textFont font used by the description text
   * @param textColor foreground color used by the description text
   * @return popup menu containing the description panel
   */
  public static JPopupMenu create(String heading, String description, Font textFont, Color textColor) {
    JPopupMenu popup = new JPopupMenu();
    popup.setLayout(new BorderLayout());

    // A null or blank heading adds no label, and the text area fills the popup alone.
    if (heading != null && !heading.isBlank()) {
      JLabel heading_label = new JLabel(heading);
      heading_label.setFont(textFont.deriveFont(Font.BOLD));
      heading_label.setForeground(textColor);
      heading_label.setOpaque(true);
      heading_label.setBackground(BACKGROUND);
      heading_label.setBorder(BorderFactory.createEmptyBorder(8, 10, 0, 10));
      popup.add(heading_label, BorderLayout.NORTH);
    }

    JTextArea textArea = new JTextArea(description);
    textArea.setEditable(false);
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    textArea.setFont(textFont);
    textArea.setForeground(textColor);
    textArea.setBackground(BACKGROUND);
    // The heading label has no bottom padding, so the text's 4 px top pad forms the gap below it.
    // Without a heading the text takes the full 8 px top pad.
    textArea.setBorder(BorderFactory.createEmptyBorder(heading != null && !heading.isBlank() ? 4 : 8, 10, 8, 10));
    // Sizing the text area to the popup width first makes getPreferredSize report the height of
    // the wrapped text. Without it the height would be that of unwrapped lines.
    textArea.setSize(WIDTH, 10_000);

    JScrollPane scroll_pane = new JScrollPane(textArea);
    // Height follows the wrapped text, kept between 80 and 450 pixels. For example, 30 px of text
    // gives 80 and 900 px gives 450, with the rest scrolled.
    scroll_pane.setPreferredSize(new Dimension(WIDTH, Math.min(450, Math.max(80, textArea.getPreferredSize().height))));
    popup.add(scroll_pane, BorderLayout.CENTER);
    return popup;
  }
}
