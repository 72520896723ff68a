/*
 * Shows a CalendarDate as a label with its text before a jump-arrow icon and the full date as
 * tooltip. How much of the date shows, and the fixed width, both follow
 * RenderPolicy.DateDetail.policy() as read at construction. An optional click queues a new
 * DisplayPositionAction on the application display. Detailed always shows the full date at a fixed
 * 100x12.
 */
package org.cymetix.manager.object.view.list;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPositionAction;
import org.cymetix.manager.display.render2d.RenderPolicy;
import org.cymetix.manager.util.UIReference;

public class DateLabel extends JLabel {

	private CalendarDate date;

	public DateLabel(final CalendarDate date) {
		this.date=date;

		final String date_as_year = Integer.toString(Math.abs(date.getYear())) + (date.getYear() > 0 ? "AD" : "BC");

		this.setFont(UIReference.FONT_EVENTDATE);
		this.setForeground(UIReference.COLOR_EVENTDATE);
		this.setIcon(new ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_jump.png")));
		this.setToolTipText(date.toString());
		this.setHorizontalTextPosition(SwingConstants.LEADING);
		this.setIconTextGap(1);

		// These switches list every policy with no default, so each must cover all constants of
		// the enum. Under SHOW_FULL_IF_NOT_JAN1 only 1 January is shortened to the year.
		this.setText(
				switch (RenderPolicy.DateDetail.policy()) {
				case SHOW_FULL_IF_NOT_JAN1 -> date.month()==1 && date.day()==1 ?
						date.toYearString() :
							date.toString();
				case SHOW_FULL -> date.toString();
				case SHOW_YEAR -> date.toYearString();
				});

		// Policy is read again here; width is fixed by setting minimum, preferred and maximum
		// alike (80, 90 or 60 by 12).
		final int width = switch (RenderPolicy.DateDetail.policy()) {
		case SHOW_FULL_IF_NOT_JAN1 -> 80;
		case SHOW_FULL -> 90;
		case SHOW_YEAR -> 60;
		};

		this.setMinimumSize(new Dimension(width, 12));
		this.setPreferredSize(new Dimension(width, 12));
		this.setMaximumSize(new Dimension(width, 12));
	}

	public DateLabel(final CalendarDate date, final DisplayPositionAction dpa) {
		this(date);

		// Unlike ContentLabel, a null action adds no listener at all.
		if (dpa!=null) this.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent evt) {
				ApplicationFrame.getApplicationFrame().getDisplay()
				.getDisplayPosition()
				.addAction(new DisplayPositionAction(dpa));
			}
		});

	}

	public static class Detailed extends DateLabel {

		public Detailed(final CalendarDate date) {
			super(date);

			// Replaces the policy-based text set by the parent constructor; the size overrides
			// below also ignore the sizes it set.
			this.setText(date.toString());
		}

		public Detailed(final CalendarDate date, final DisplayPositionAction dpa) {
			super(date, dpa);

			this.setText(date.toString());
		}

		@Override
		public Dimension getMinimumSize() {
			return new Dimension(100, 12);
		}

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(100, 12);
		}

		@Override
		public Dimension getMaximumSize() {
			return new Dimension(100, 12);
		}

	}

	public CalendarDate getDate() {
		return date;
	}
}
