/*
 * Shows a tutorial as a small card with its title, a description and a Start Tutorial button.
 * setProjectTutorial fills the labels from the tutorial. Pressing the button hides a popup menu
 * that holds the card, searching up to three levels up, and then asks the application frame to
 * open the tutorial overlay for the stored tutorial.
 */
package org.cymetix.manager.resource.project;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import org.cymetix.api.world.Tutorial;
import org.cymetix.manager.ApplicationFrame;

public class ProjectTutorialPanel extends JPanel {

  private Tutorial tutorial;

  public ProjectTutorialPanel() {
    initComponents();
  }

  public ProjectTutorialPanel(Tutorial tutorial) {
    this();
    setProjectTutorial(tutorial);
  }

  /**
   * Builds a light-blue card with a preferred size of 175 by 120, capped at 175 by 175. The
   * description label aligns its text to the top and takes any extra vertical space, starting from
   * 45 pixels, so the button stays at the bottom.
   */
  @SuppressWarnings("unchecked")
  private void initComponents() {

    jTitleLabel = new JLabel();
    jDescriptionLabel = new JLabel();
    jOpenButton = new JButton();

    setBackground(new Color(219, 238, 255));
    setBorder(BorderFactory.createEtchedBorder());
    setMaximumSize(new Dimension(175, 175));
    setPreferredSize(new Dimension(175, 120));

    jTitleLabel.setFont(new Font("Helvetica Neue", Font.BOLD, 14)); // NOI18N
    jTitleLabel.setText("Tutorial");

    jDescriptionLabel.setFont(new Font("Helvetica Neue", Font.PLAIN, 12)); // NOI18N
    jDescriptionLabel.setText("Description");
    jDescriptionLabel.setVerticalAlignment(SwingConstants.TOP);

    jOpenButton.setText("Start Tutorial");
    jOpenButton.setToolTipText("");
    jOpenButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        jOpenButtonActionPerformed(evt);
      }
    });

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(layout.createSequentialGroup()
          .addContainerGap()
          .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jOpenButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jTitleLabel, GroupLayout.DEFAULT_SIZE, 159, Short.MAX_VALUE)
            .addComponent(jDescriptionLabel, GroupLayout.DEFAULT_SIZE, 159, Short.MAX_VALUE))
          .addContainerGap())
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(layout.createSequentialGroup()
          .addContainerGap()
          .addComponent(jTitleLabel)
          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
          .addComponent(jDescriptionLabel, GroupLayout.DEFAULT_SIZE, 45, Short.MAX_VALUE)
          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
          .addComponent(jOpenButton)
          .addContainerGap())
    );
  }

  /**
   * Checks the parent, grandparent and great-grandparent in turn and hides the first one that is a
   * popup menu. A popup nested deeper than that stays open. The overlay is opened after that
   * check, using the tutorial last set on this card.
   */
  private void jOpenButtonActionPerformed(ActionEvent evt) {
    if (getParent() instanceof JPopupMenu) {
      ((JPopupMenu)getParent()).setVisible(false);
    } else if (getParent().getParent() instanceof JPopupMenu) {
      ((JPopupMenu)getParent().getParent()).setVisible(false);
    } else if (getParent().getParent().getParent() instanceof JPopupMenu) {
      ((JPopupMenu)getParent().getParent().getParent()).setVisible(false);
    }

    ApplicationFrame.getApplicationFrame().openTutorialOverlay(tutorial);
  }

  public Tutorial getProjectTutorial() {
    return tutorial;
  }

  /**
   * Declared final because a constructor calls it. The description gets an html body prefix so the
   * JLabel renders it as HTML, which wraps long text at the label width instead of keeping it on
   * one line.
   */
  public final void setProjectTutorial(Tutorial tutorial) {
    this.tutorial = tutorial;
    jTitleLabel.setText(tutorial.getTitle());
    jDescriptionLabel.setText("<html><body>" + tutorial.getDescription());
  }

  private JLabel jDescriptionLabel;

  private JButton jOpenButton;

  private JLabel jTitleLabel;
}
