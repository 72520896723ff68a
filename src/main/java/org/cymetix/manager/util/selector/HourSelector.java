/*
 * Provides a compact panel for choosing the hour of day at which the application's map display is
 * shown. Every hour change goes through setHour, whether it comes from the constructor, the minus
 * and plus buttons or a preset in the popup button. setHour clamps the hour to 0–23, updates the
 * time label and writes the hour into the calendar date of the display position held by the
 * application frame. Constructing a selector therefore already changes the displayed date, and the
 * application frame and its display must exist first.
 */
package org.cymetix.manager.util.selector;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Calendar;

import javax.swing.JPanel;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.util.ToolButtonAction;
import org.cymetix.manager.util.ToolIcon;
import org.cymetix.manager.util.ToolPopupButton;

public class HourSelector extends JPanel
{
	public HourSelector()
	{
		initComponents();

		// initComponents leaves a placeholder button in jToolPanel. It is removed here and
		// replaced by a popup button with fifteen preset hours: 6, 8 through 20, and 22.
		jToolPanel.removeAll();
		jToolPanel.add(new ToolPopupButton(
				new HourSetAction(6),
				new HourSetAction(8),
				new HourSetAction(9),
				new HourSetAction(10),
				new HourSetAction(11),
				new HourSetAction(12),
				new HourSetAction(13),
				new HourSetAction(14),
				new HourSetAction(15),
				new HourSetAction(16),
				new HourSetAction(17),
				new HourSetAction(18),
				new HourSetAction(19),
				new HourSetAction(20),
				new HourSetAction(22))
			.popDown(),
		BorderLayout.CENTER);

		// Starts from the display's current hour, or from 9 if that hour is 0, and pushes the
		// result back to the display through setHour.
		setHour(inferBestStartingHour());
	}

	public HourSelector(String annotation)
	{
		this();
		// A null annotation fails in setAnnotation when its length is read.
		setAnnotation(annotation);
	}

	public HourSelector(String annotation, int hour)
	{
		this();
		// this() has already applied the inferred hour, so the display position is written twice
		// and ends with this hour, clamped to 0–23.
		setHour(hour);
		setAnnotation(annotation);
	}

	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents()
	{
		java.awt.GridBagConstraints gridBagConstraints;

		jTimePopupMenu = new javax.swing.JPopupMenu();
		jAnnotationLabel = new javax.swing.JLabel();
		jTimeLabel = new javax.swing.JLabel();
		jMinusButton = new javax.swing.JButton();
		jPlusButton = new javax.swing.JButton();
		jToolPanel = new javax.swing.JPanel();
		jDefaultTimeButton = new javax.swing.JButton();

		setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1), javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED)));
		setMinimumSize(new java.awt.Dimension(180, 30));
		setPreferredSize(new java.awt.Dimension(200, 30));
		setLayout(new java.awt.GridBagLayout());

		jAnnotationLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/026.png"))); // NOI18N
		jAnnotationLabel.setText(org.openide.util.NbBundle.getMessage(HourSelector.class, "HourSelector.jAnnotationLabel.text")); // NOI18N
		jAnnotationLabel.setToolTipText(org.openide.util.NbBundle.getMessage(HourSelector.class, "HourSelector.jAnnotationLabel.toolTipText")); // NOI18N
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
		gridBagConstraints.ipadx = 4;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 4, 0, 0);
		add(jAnnotationLabel, gridBagConstraints);

		jTimeLabel.setFont(new java.awt.Font("Helvetica Neue", 1, 14)); // NOI18N
		jTimeLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		jTimeLabel.setText(org.openide.util.NbBundle.getMessage(HourSelector.class, "HourSelector.jTimeLabel.text")); // NOI18N
		jTimeLabel.setMinimumSize(new java.awt.Dimension(100, 17));
		gridBagConstraints = new java.awt.GridBagConstraints();
		// The time label is the only column with horizontal weight, so it takes any extra width.
		// The skipped column indices between components occupy no space.
		gridBagConstraints.gridx = 5;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		add(jTimeLabel, gridBagConstraints);

		jMinusButton.setText(org.openide.util.NbBundle.getMessage(HourSelector.class, "HourSelector.jMinusButton.text")); // NOI18N
		jMinusButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jMinusButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 7;
		gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(2, 0, 2, 2);
		add(jMinusButton, gridBagConstraints);

		jPlusButton.setText(org.openide.util.NbBundle.getMessage(HourSelector.class, "HourSelector.jPlusButton.text")); // NOI18N
		jPlusButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jPlusButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 8;
		gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(2, 0, 2, 2);
		add(jPlusButton, gridBagConstraints);

		jToolPanel.setLayout(new java.awt.BorderLayout());

		jDefaultTimeButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/disclosure_open.png"))); // NOI18N
		jDefaultTimeButton.setText(org.openide.util.NbBundle.getMessage(HourSelector.class, "HourSelector.jDefaultTimeButton.text")); // NOI18N
		jToolPanel.add(jDefaultTimeButton, java.awt.BorderLayout.CENTER);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 10;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(2, 0, 2, 2);
		add(jToolPanel, gridBagConstraints);
	}// </editor-fold>//GEN-END:initComponents

	private void jMinusButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jMinusButtonActionPerformed
	{//GEN-HEADEREND:event_jMinusButtonActionPerformed
		// setHour clamps, so at hour 0 this stays 0 but still rewrites the display date.
		hour(hour - 1);
	}//GEN-LAST:event_jMinusButtonActionPerformed

	private void jPlusButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jPlusButtonActionPerformed
	{//GEN-HEADEREND:event_jPlusButtonActionPerformed
		// At hour 23 the same clamp keeps it at 23.
		hour(hour + 1);
	}//GEN-LAST:event_jPlusButtonActionPerformed

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JLabel jAnnotationLabel;
	private javax.swing.JButton jDefaultTimeButton;
	private javax.swing.JButton jMinusButton;
	private javax.swing.JButton jPlusButton;
	private javax.swing.JLabel jTimeLabel;
	private javax.swing.JPopupMenu jTimePopupMenu;
	private javax.swing.JPanel jToolPanel;
	// End of variables declaration//GEN-END:variables

	private final ToolIcon jTimeIcon = new ToolIcon("262.png",24);

	/**
	 * Popup entry that applies one fixed hour, and its own hour field shadows the selector's. The
	 * constructor creates these after the field initialisers have run, so jTimeIcon is already set
	 * when the super call reads it.
	 */
	private class HourSetAction extends ToolButtonAction
	{
		int hour;
		public HourSetAction(int hour)
		{
			super("Show map at "+CalendarDate.fromHourToString(hour),jTimeIcon);
			this.hour = hour;
		}

		public void actionPerformed(ActionEvent e)
		{
			HourSelector.this.setHour(hour);
		}
	}

	/**
	 * Holds 9 only until the constructor calls setHour. After that it mirrors the last clamped
	 * hour.
	 */
	private int hour = 9;

	/**
	 * Declared final so the constructor's call cannot reach a subclass override. For example,
	 * setHour(25) stores 23, shows it in the label and sets the display date's hour of day to 23.
	 */
	public final void setHour(int hour)
	{
		if(hour < 0) hour = 0;
		if(hour > 23) hour = 23;

		this.hour = hour;

		jTimeLabel.setText(CalendarDate.fromHourToString(hour));

		DisplayPosition dp = ApplicationFrame
				.getApplicationFrame()
				.getDisplay()
				.getDisplayPosition();

		// The display date is edited through its editable form and then set back. Only the
		// hour-of-day field is assigned here.
		CalendarDate.Editable reviseddate = dp.getCalendarDate().toEditableDate();

		reviseddate.set(Calendar.HOUR_OF_DAY,hour);

		dp.setCalendarDate(reviseddate);
	}

	/**
	 * Chaining form of setHour that returns this selector.
	 */
	public HourSelector hour(int hour)
	{
		setHour(hour);
		return this;
	}

	/**
	 * Treats hour 0 as unset. A display at hour 0 starts the selector at 9, and any other hour is
	 * kept, so 14 stays 14.
	 */
	private int inferBestStartingHour()
	{
		DisplayPosition dp = ApplicationFrame
				.getApplicationFrame()
				.getDisplay()
				.getDisplayPosition();

		if(dp.getCalendarDate().get(Calendar.HOUR_OF_DAY) != 0)
		{
			return dp.getCalendarDate().get(Calendar.HOUR_OF_DAY);
		}
		else
		{
			return 9;
		}
	}

	/**
	 * Width is 175 pixels plus 8 per character, so a five-letter annotation gives 215 by 30. Both
	 * minimum and preferred size are replaced, overriding the 180 and 200 widths from
	 * initComponents.
	 */
	public final void setAnnotation(String annotation)
	{
		this.jAnnotationLabel.setText(annotation);
		setPreferredSize(new Dimension(175+(annotation.length()*8),30));
		setMinimumSize(new Dimension(175+(annotation.length()*8),30));
	}

	/**
	 * Chaining form of setAnnotation that returns this selector.
	 */
	public HourSelector annotate(String annotation)
	{
		setAnnotation(annotation);
		return this;
	}
}
