/*
 * Builds a panel that mimics a three-tab pane: a row of three flat buttons on top and a CardLayout
 * below with three cards, FactoidsCard, TypesCard and CitationsCard. Each button shows its card
 * and marks itself as current by painting its border and turning opaque while clearing the other
 * two. Callers supply the three titles and contents directly or take them from an existing
 * JTabbedPane. A resize listener holds the height at the maximum size, and clicks on the panel
 * itself are consumed.
 */
package org.cymetix.manager.util;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class ThreeTabPanel extends JPanel
{

	/** Creates new form ThreeTabPanel */
	public ThreeTabPanel()
	{
		initComponents();
	}

	/** Creates new form ThreeTabPanel */
	public ThreeTabPanel(String text1, JPanel panel1, String text2, JPanel panel2, String text3, JPanel panel3)
	{
		initComponents();
		jButton1.setText(text1);
		jButton2.setText(text2);
		jButton3.setText(text3);
		// Each content panel goes into the CENTER of its card's BorderLayout, so it fills the
		// card.
		jPanel1.add(panel1, BorderLayout.CENTER);
		jPanel2.add(panel2, BorderLayout.CENTER);
		jPanel3.add(panel3, BorderLayout.CENTER);
	}

	/** Creates new form ThreeTabPanel */
	public ThreeTabPanel(JTabbedPane existingPanel)
	{
		initComponents();
		// The tabbed pane needs at least three tabs: getTitleAt throws for a missing index.
		jButton1.setText(existingPanel.getTitleAt(0));
		jButton2.setText(existingPanel.getTitleAt(1));
		jButton3.setText(existingPanel.getTitleAt(2));
		// The first three children are paired with tabs 0 to 2 by index; adding each to a card
		// takes it out of the tabbed pane, since a component has only one parent.
		Component[] c = existingPanel.getComponents();
		jPanel1.add(c[0], BorderLayout.CENTER);
		jPanel2.add(c[1], BorderLayout.CENTER);
		jPanel3.add(c[2], BorderLayout.CENTER);
	}

	private void initComponents()
	{
		jSelectorPanel = new JPanel();
		jButton1 = new JButton();
		jButton2 = new JButton();
		jButton3 = new JButton();
		jContentPanel = new JPanel();
		jPanel1 = new JPanel();
		jPanel2 = new JPanel();
		jPanel3 = new JPanel();

		// Width is capped at 250 though the preferred width is 300; the 32767 height cap is
		// applied by the resize handler.
		setMaximumSize(new Dimension(250, 32767));
		setMinimumSize(new Dimension(200, 30));
		setPreferredSize(new Dimension(300, 462));
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt)
			{
				formMouseClicked(evt);
			}
		});
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent evt)
			{
				formComponentResized(evt);
			}
		});
		setLayout(new BorderLayout());

		jSelectorPanel.setOpaque(false);
		jSelectorPanel.setLayout(new GridBagLayout());

		// Only this button starts opaque, matching the Factoids card, which CardLayout shows first
		// because it is added first.
		jButton1.setBackground(new Color(255, 255, 255));
		jButton1.setFont(new Font("Helvetica Neue", 1, 13));
		jButton1.setText("Factoids");
		jButton1.setToolTipText("");
		jButton1.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		jButton1.setBorderPainted(false);
		jButton1.setContentAreaFilled(false);
		jButton1.setOpaque(true);
		jButton1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				jButton1ActionPerformed(evt);
			}
		});
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.ipady = 8;
		gridBagConstraints.weightx = 0.33;
		jSelectorPanel.add(jButton1, gridBagConstraints);

		jButton2.setBackground(new Color(255, 255, 255));
		jButton2.setFont(new Font("Helvetica Neue", 1, 13));
		jButton2.setText("Types");
		jButton2.setToolTipText("");
		jButton2.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		jButton2.setBorderPainted(false);
		jButton2.setContentAreaFilled(false);
		jButton2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				jButton2ActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.ipady = 8;
		gridBagConstraints.weightx = 0.33;
		jSelectorPanel.add(jButton2, gridBagConstraints);

		jButton3.setBackground(new Color(255, 255, 255));
		jButton3.setFont(new Font("Helvetica Neue", 1, 13));
		jButton3.setText("Citations");
		jButton3.setToolTipText("");
		jButton3.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		jButton3.setBorderPainted(false);
		jButton3.setContentAreaFilled(false);
		jButton3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				jButton3ActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipady = 8;
		gridBagConstraints.weightx = 0.33;
		jSelectorPanel.add(jButton3, gridBagConstraints);

		add(jSelectorPanel, BorderLayout.NORTH);

		jContentPanel.setBackground(new Color(255, 255, 255));
		jContentPanel.setLayout(new CardLayout());

		jPanel1.setOpaque(false);
		jPanel1.setLayout(new BorderLayout());
		// Card names must match the strings the button handlers pass to CardLayout.show; an
		// unknown name makes show leave the current card in place.
		jContentPanel.add(jPanel1, "FactoidsCard");

		jPanel2.setOpaque(false);
		jPanel2.setLayout(new BorderLayout());
		jContentPanel.add(jPanel2, "TypesCard");

		jPanel3.setOpaque(false);
		jPanel3.setLayout(new BorderLayout());
		jContentPanel.add(jPanel3, "CitationsCard");

		add(jContentPanel, BorderLayout.CENTER);
	}//GEN-END:initComponents

	private void formMouseClicked(MouseEvent evt) //GEN-FIRST:event_formMouseClicked
	{

		// Clicks on the panel's own area are consumed and otherwise ignored.
		evt.consume();
	}//GEN-LAST:event_formMouseClicked

	private void formComponentResized(ComponentEvent evt) //GEN-FIRST:event_formComponentResized
	{

		// Clamps height to the maximum, e.g. a panel resized to 40000 pixels high is set back to
		// 32767 and laid out again; at or below the cap nothing happens, so the event raised by
		// setBounds does not loop.
		int h = Math.min(getHeight(), getMaximumSize().height);
		if (h != getHeight()) {
			setBounds(getX(), getY(), getWidth(), h);
			revalidate();
			repaint();
		}

	}//GEN-LAST:event_formComponentResized

	private void jButton3ActionPerformed(ActionEvent evt) //GEN-FIRST:event_jButton3ActionPerformed
	{//GEN-HEADEREND:event_jButton3ActionPerformed

		// The cast holds because initComponents set this layout to a CardLayout.
		CardLayout cl = (CardLayout)jContentPanel.getLayout();
		cl.show(jContentPanel, "CitationsCard");
		// Selection look: the chosen button paints its border and turns opaque, the other two do
		// neither.
		jButton1.setBorderPainted(false);
		jButton1.setOpaque(false);
		jButton1.repaint();
		jButton2.setBorderPainted(false);
		jButton2.setOpaque(false);
		jButton3.setBorderPainted(true);
		jButton3.setOpaque(true);

	}//GEN-LAST:event_jButton3ActionPerformed

	private void jButton1ActionPerformed(ActionEvent evt) //GEN-FIRST:event_jButton1ActionPerformed
	{//GEN-HEADEREND:event_jButton1ActionPerformed

		CardLayout cl = (CardLayout)jContentPanel.getLayout();
		cl.show(jContentPanel, "FactoidsCard");
		// Same highlighting as the Citations handler, with Factoids as the chosen button.
		jButton1.setBorderPainted(true);
		jButton1.setOpaque(true);
		jButton1.repaint();
		jButton2.setBorderPainted(false);
		jButton2.setOpaque(false);
		jButton3.setBorderPainted(false);
		jButton3.setOpaque(false);

	}//GEN-LAST:event_jButton1ActionPerformed

	private void jButton2ActionPerformed(ActionEvent evt) //GEN-FIRST:event_jButton2ActionPerformed
	{//GEN-HEADEREND:event_jButton2ActionPerformed

		CardLayout cl = (CardLayout)jContentPanel.getLayout();
		cl.show(jContentPanel, "TypesCard");
		// Same highlighting, with Types as the chosen button.
		jButton1.setBorderPainted(false);
		jButton1.setOpaque(false);
		jButton1.repaint();
		jButton2.setBorderPainted(true);
		jButton2.setOpaque(true);
		jButton3.setBorderPainted(false);
		jButton3.setOpaque(false);

	}//GEN-LAST:event_jButton2ActionPerformed

	// Variables declaration
	private JButton jButton1;
	private JButton jButton2;
	private JButton jButton3;
	/**
	 * Host of the three cards; the handlers switch it by card name.
	 */
	private JPanel jContentPanel;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JPanel jPanel3;
	/**
	 * Holds the three buttons in one GridBag row, each weighted 0.33 so extra width is split
	 * evenly.
	 */
	private JPanel jSelectorPanel;
	// End of variables declaration

}
