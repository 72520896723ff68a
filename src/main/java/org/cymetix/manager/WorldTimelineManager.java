/*
 * Presents the date-navigation strip and the collapsible world detail area for one world at a
 * time. Every date control (arrow buttons, held-button repeats, function and bracket keys, and the
 * date popup) copies the date held by jTimelineSelector, shifts the copy and writes it back. The
 * selector's property-change events then drive syncCurrentDate, which redraws the month, day and
 * year labels. setWorld swaps the world this panel listens to, updates labels and the global
 * current world, and starts a load when the world is empty. worldEventListener reacts to load
 * events, and setDetailPanelExpanded animates the panel height on a Swing timer guarded by an
 * interlock flag.
 */
package org.cymetix.manager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.world.World;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.api.world.WorldListener;
import org.cymetix.kernal.Directory;
import org.cymetix.manager.util.TimelineStatusRenderer;
import org.cymetix.manager.util.selector.DateSelector;
import org.cymetix.manager.util.selector.TimelineDateSelector;
import org.cymetix.manager.util.selector.WorldFileSelector;
import org.cymetix.manager.util.tools.Tips;
import org.cymetix.manager.util.tools.WorldBrancher;

/**
 * The world timeline manager is the main control interface for specifying and
 * manipulating the currently loaded world.  This panel contains controls for
 * switching timelines, switching the context date/span, and so forth.
 */
public final class WorldTimelineManager extends JPanel
{

	/*
	 * UI ELEMENTS
	 */

	// Base Panel
	private javax.swing.JPanel jMainPanel; // Holds timeline and adjustment panel
	/**
	 * Vertical filler with a maximum height of 32767, placed with row weight 1 in the expanded
	 * panel, so it absorbs spare height below the branch row and keeps the rows above packed at
	 * the top.
	 */
	private Box.Filler filler1;
	/**
	 * Detail area placed in the CENTER of this panel. It is made visible when an expansion starts
	 * and hidden only when a collapse animation reaches its goal height, so it stays on screen
	 * while it shrinks.
	 */
	private javax.swing.JPanel jExpandedPanel;
	private javax.swing.JPanel jHangdownPanel; // Holds the button that expands/collapses the detail panel
	/**
	 * Its item listener flips the expansion state on every selection change. The wm_show icon is
	 * used while unselected and wm_hide while selected, so the icon follows the toggle and not the
	 * animation.
	 */
	private javax.swing.JToggleButton jShowExpandedPanelButton;

	// Selected World Detail Panel
	private javax.swing.JButton jOpenWorldButton;
	/**
	 * setWorld fills this with an unsaved-edits warning for transient worlds, empty text for
	 * editable worlds, or READ ONLY for the rest.
	 */
	private javax.swing.JLabel jWorldReadWriteStatusLabel;
	/**
	 * setWorld sets both the name text and the small icon from the world it receives; the
	 * design-time text is replaced on the first call.
	 */
	private javax.swing.JLabel jWorldNameLabel;
	private javax.swing.JLabel jCurrentWorldLabel;
	/**
	 * Receives the world in setWorld so it can draw that world's timeline status next to the name.
	 */
	private TimelineStatusRenderer jTimelineStatusRenderer;
	private javax.swing.JPanel jSelectedWorldDetailsPanel;

	// Alternate Worlds Panels
	private javax.swing.JPanel jAlternateWorldPanel;
	/**
	 * Caption for the alternate slots; the constructor hides it together with
	 * jAlternateWorldPanel.
	 */
	private javax.swing.JLabel jAlternateWorldLabel;

	/**
	 * First of five fixed slots, each pairing a switch button with a status renderer.
	 * reconfigureListOfOtherWorlds hides all five together.
	 */
	private javax.swing.JPanel jAlternateWorldPanel1;
	/**
	 * Its action handler searches the directory for a world whose name equals the button's action
	 * command.
	 */
	private javax.swing.JButton jSwitchToAlternateWorldButton1;
	private TimelineStatusRenderer jTimelineStatusRenderer1;

	private javax.swing.JPanel jAlternateWorldPanel2;
	private javax.swing.JButton jSwitchToAlternateWorldButton2;
	private TimelineStatusRenderer jTimelineStatusRenderer2;

	private javax.swing.JPanel jAlternateWorldPanel3;
	private javax.swing.JButton jSwitchToAlternateWorldButton3;
	private TimelineStatusRenderer jTimelineStatusRenderer3;

	private javax.swing.JPanel jAlternateWorldPanel4;
	private javax.swing.JButton jSwitchToAlternateWorldButton4;
	private TimelineStatusRenderer jTimelineStatusRenderer4;

	private javax.swing.JPanel jAlternateWorldPanel5;
	private javax.swing.JButton jSwitchToAlternateWorldButton5;
	private TimelineStatusRenderer jTimelineStatusRenderer5;

	// Branch Panel/Buttons
	private javax.swing.JPanel jBranchPanel;
	/**
	 * Enabled state is cleared by setWorld while an empty world loads and restored by
	 * worldEventListener on a load event, along with the other three link buttons.
	 */
	private javax.swing.JButton jBranchButton; // Normal branch button
	private javax.swing.JButton jBranchPersonalButton; // Personal/genealogy branch button
	/**
	 * Its handler runs the same brancher dialog steps as the other two branch buttons.
	 */
	private javax.swing.JButton jBranchAltHistButton;
	/**
	 * Note text placed 405 pixels in from the left edge of the branch row.
	 */
	private javax.swing.JLabel jLabel1;

	// Date Adjust Panel
	private javax.swing.JPanel jAdjustPanel;
	/**
	 * Down buttons occupy grid columns 0 to 4 of jAdjustPanel. The date panel is in column 10, and
	 * the up buttons are in columns 20 to 24.
	 */
	private javax.swing.JButton jDown1CenturyButton;
	private javax.swing.JButton jDown1DecadeButton;
	private javax.swing.JButton jDown1YearButton;
	private javax.swing.JButton jDown1MonthButton;
	private javax.swing.JButton jDown1DayButton;
	/**
	 * Holds the month, slash, day, slash and year labels. Clicking any of the three value labels
	 * opens the date popup anchored beneath this panel.
	 */
	private javax.swing.JPanel jCurrentDatePanel;
	/**
	 * Text comes from syncCurrentDate and colour from syncCurrentDateButtons. Its neighbours
	 * jCurrentDayLabel and jCurrentYearLabel follow the same split.
	 */
	private javax.swing.JLabel jCurrentMonthLabel;
	private javax.swing.JLabel jCurrentDateSlashLabel1;
	private javax.swing.JLabel jCurrentDayLabel;
	private javax.swing.JLabel jCurrentDateSlashLabel2;
	private javax.swing.JLabel jCurrentYearLabel;
	private javax.swing.JButton jUp1DayButton;
	private javax.swing.JButton jUp1MonthButton;
	private javax.swing.JButton jUp1YearButton;
	private javax.swing.JButton jUp1DecadeButton;
	private javax.swing.JButton jUp1CenturyButton;
	/**
	 * Holds the current date for this panel. Every date control writes into it, and its property
	 * changes trigger syncCurrentDate.
	 */
	private TimelineDateSelector jTimelineSelector;

	// Date Editor Popup
	private javax.swing.JPanel jDateEditorPanel;
	/**
	 * Month spinner limited to 1 through 12, starting at 12.
	 */
	private javax.swing.JSpinner jSpinner1;
	private javax.swing.JLabel jCurrentDateSlashLabel3;
	/**
	 * Day spinner limited to 1 through 31, starting at 30.
	 */
	private javax.swing.JSpinner jSpinner2;
	private javax.swing.JLabel jCurrentDateSlashLabel4;
	/**
	 * Year spinner limited to 0 through 2500, starting at 2000.
	 */
	private javax.swing.JSpinner jSpinner3;
	/**
	 * Era spinner stepping through the two strings AD and BC.
	 */
	private javax.swing.JSpinner jSpinner4;

	/**
	 * Popup whose first child, added in initDatePopup, is the DateSelector that openDatePopup
	 * reads back by index and casts.
	 */
	private javax.swing.JPopupMenu jDatePopupMenu;

// CONSTRUCTION

	/**
	 * Constructs a world timeline manager.
	 */
	public WorldTimelineManager()
	{
		// Must run before anything else here, because every listener and setVisible call below
		// dereferences components it creates. Field initializers, including the arrow icons and
		// worldEventListener declared further down, have already run by this point, since Java
		// runs them before the constructor body.
		initComponents(); // Init the UI elements.

		// Sync the displayed date whenever a property of the selector changes.
		jTimelineSelector.addPropertyChangeListener(new PropertyChangeListener()
		{

			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				// Any property change of the selector triggers a full label refresh, not only a
				// change of the date.
				syncCurrentDate();
			}
		});

		// Hovering the selector's date handle colours the year label orange and shows normal
		// arrows. Leaving the handle ghosts every arrow and returns all labels to yellow.
		jTimelineSelector.addAdjustDateHandleMouseListener(new MouseAdapter()
		{

			@Override
			public void mouseExited(MouseEvent evt)
			{
				// Passing false ghosts all ten arrows whatever the second argument is; null also
				// leaves every label yellow.
				syncCurrentDateButtons(false, null);
			}

			@Override
			public void mouseEntered(MouseEvent
				evt)
			{
				// The selector counts as a year control in syncCurrentDateButtons, so this call
				// colours the year label and highlights no arrow.
				syncCurrentDateButtons(true, jTimelineSelector);
			}

		});

		// Hide the branch and open world buttons
		jBranchButton.setVisible(false);
		// All three branch buttons and the open-world button start hidden. setWorld and
		// worldEventListener later toggle only their enabled state, never their visibility.
		jBranchPersonalButton.setVisible(false);
		jBranchAltHistButton.setVisible(false);
		jOpenWorldButton.setVisible(false);

		// Hide the alternate world list
		jAlternateWorldLabel.setVisible(false);
		// With the alternate list hidden, the expanded area shows only the current-world details
		// and the branch row.
		jAlternateWorldPanel.setVisible(false);

		// Set date adjuster arrows to default states
		syncCurrentDateButtons(false, null);

		// Setup the date selector menu
		initDatePopup();

		// Setup the panel's key bindings
		initKeyBindings();

	};

	/**
	 * Initializes and sets up the date selector popup which the user sees when
	 * clicking on the month, day or year text above the current date timeline slider.
	 */
	private void initDatePopup()
	{
		// The DateSelector must be the popup's first component, because openDatePopup retrieves it
		// with getComponent(0) and casts it to DateSelector.
		jDatePopupMenu.add(new org.cymetix.manager.util.selector.DateSelector());
		// All three callbacks have empty bodies, so opening, closing or cancelling the popup
		// causes nothing in this class.
		jDatePopupMenu.addPopupMenuListener(new PopupMenuListener()
		{

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent evt)
			{
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent evt)
			{
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent evt)
			{
			}
		});
	};

	/**
	 * Inits the panel's key bindings.
	 */
	private void initKeyBindings()
	{

		// F1-F6: Jump to remembered date
		this.getInputMap().put(KeyStroke.getKeyStroke("F1"), "RememberedDate1");
		// getInputMap() with no argument returns the WHEN_FOCUSED map, so these keys act only
		// while this panel itself owns keyboard focus. Each key stroke maps to an action name, and
		// the action map binds that name to its step.
		this.getActionMap().put("RememberedDate1", new AbstractAction()
		{

			@Override
			public void actionPerformed(ActionEvent
				e)
			{
				// F1 to F6 read remembered slots 1 to 6 through DateSelector's static
				// getRememberedDate. An empty slot yields null, and the key then does nothing. The
				// slot is fetched twice, once for the test and once for the conversion.
				if (DateSelector.getRememberedDate(1) != null)
				{
					// toEditableDate produces the CalendarDate.Editable form that setCurrentDate
					// takes. The selector's property change then refreshes the labels.
					jTimelineSelector.setCurrentDate(DateSelector.getRememberedDate(1).toEditableDate());
				};
			}

		});
		// F2 follows the F1 pattern for remembered slot 2.
		this.getInputMap().put(KeyStroke.getKeyStroke("F2"), "RememberedDate2");
		this.getActionMap().put("RememberedDate2", new AbstractAction()
		{

			@Override
			public void actionPerformed(ActionEvent
				e)
			{
				if (DateSelector.getRememberedDate(2) != null)
				{
					jTimelineSelector.setCurrentDate(DateSelector.getRememberedDate(2).toEditableDate());
				};
			}

		});
		// F3 recalls slot 3 in the same way.
		this.getInputMap().put(KeyStroke.getKeyStroke("F3"), "RememberedDate3");
		this.getActionMap().put("RememberedDate3", new AbstractAction()
		{

			@Override
			public void actionPerformed(ActionEvent
				e)
			{
				if (DateSelector.getRememberedDate(3) != null)
				{
					jTimelineSelector.setCurrentDate(DateSelector.getRememberedDate(3).toEditableDate());
				};
			}

		});
		// F4 recalls slot 4.
		this.getInputMap().put(KeyStroke.getKeyStroke("F4"), "RememberedDate4");
		this.getActionMap().put("RememberedDate4", new AbstractAction()
		{

			@Override
			public void actionPerformed(ActionEvent
				e)
			{
				if (DateSelector.getRememberedDate(4) != null)
				{
					jTimelineSelector.setCurrentDate(DateSelector.getRememberedDate(4).toEditableDate());
				};
			}

		});
		// F5 recalls slot 5.
		this.getInputMap().put(KeyStroke.getKeyStroke("F5"), "RememberedDate5");
		this.getActionMap().put("RememberedDate5", new AbstractAction()
		{

			@Override
			public void actionPerformed(ActionEvent
				e)
			{
				if (DateSelector.getRememberedDate(5) != null)
				{
					jTimelineSelector.setCurrentDate(DateSelector.getRememberedDate(5).toEditableDate());
				};
			}

		});
		// F6 recalls slot 6, the last remembered slot bound to a key.
		this.getInputMap().put(KeyStroke.getKeyStroke("F6"), "RememberedDate6");
		this.getActionMap().put("RememberedDate6", new AbstractAction()
		{

			@Override
			public void actionPerformed(ActionEvent
				e)
			{
				if (DateSelector.getRememberedDate(6) != null)
				{
					jTimelineSelector.setCurrentDate(DateSelector.getRememberedDate(6).toEditableDate());
				};
			}

		});

		// [ / ]: Move back/forward a year
		this.getInputMap().put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_OPEN_BRACKET, 0), "-1y");
		// Each step copies the selector's date, shifts the copy with add and hands it back.
		// Because add returns the edited date, the whole step fits in one expression.
		this.getActionMap().put("-1y", new AbstractAction()
		{

			@Override
			public void actionPerformed(ActionEvent
				e)
			{

				// Key steps apply no special rule for years below -1,000,000. The open bracket
				// always moves exactly one year back, unlike the year button's click handler.
				jTimelineSelector.setCurrentDate(jTimelineSelector.copyCurrentDate().add(Calendar.YEAR, -1));
			}

		});
		// The close bracket without modifiers moves one year forward.
		this.getInputMap().put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_CLOSE_BRACKET, 0), "+1y");
		this.getActionMap().put("+1y", new AbstractAction()
		{

			@Override
			public void actionPerformed(ActionEvent
				e)
			{
				jTimelineSelector.setCurrentDate(jTimelineSelector.copyCurrentDate().add(Calendar.YEAR, 1));
			}

		});
		// SHIFT { / }: Move back/forward a decade
		this.getInputMap().put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_BRACELEFT, java.awt.event.KeyEvent.SHIFT_DOWN_MASK), "-10y");
		// Bound to the brace key codes with SHIFT held, for ten-year steps.
		this.getActionMap().put("-10y", new AbstractAction()
		{

			@Override
			public void actionPerformed(ActionEvent
				e)
			{
				// A plain ten-year step backward with no deep-past threshold. For example, 1990AD
				// becomes 1980AD.
				jTimelineSelector.setCurrentDate(jTimelineSelector.copyCurrentDate().add(Calendar.YEAR, -10));
			}

		});
		this.getInputMap().put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_BRACERIGHT, java.awt.event.KeyEvent.SHIFT_DOWN_MASK), "+10y");
		// The forward decade counterpart, also without a threshold.
		this.getActionMap().put("+10y", new AbstractAction()
		{

			@Override
			public void actionPerformed(ActionEvent
				e)
			{
				jTimelineSelector.setCurrentDate(jTimelineSelector.copyCurrentDate().add(Calendar.YEAR, 10));
			}

		});
		// ALT [ / ]: Move back/forward a century
		this.getInputMap().put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_OPEN_BRACKET, java.awt.event.KeyEvent.ALT_DOWN_MASK), "-100y");
		// ALT with the open bracket gives hundred-year steps. For example, 1950AD becomes 1850AD.
		this.getActionMap().put("-100y", new AbstractAction()
		{

			@Override
			public void actionPerformed(ActionEvent
				e)
			{
				jTimelineSelector.setCurrentDate(jTimelineSelector.copyCurrentDate().add(Calendar.YEAR, -100));
			}

		});
		this.getInputMap().put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_CLOSE_BRACKET, java.awt.event.KeyEvent.ALT_DOWN_MASK), "+100y");
		// ALT with the close bracket moves a century forward.
		this.getActionMap().put("+100y", new AbstractAction()
		{

			@Override
			public void actionPerformed(ActionEvent
				e)
			{
				jTimelineSelector.setCurrentDate(jTimelineSelector.copyCurrentDate().add(Calendar.YEAR, 100));
			}

		});
		// Arrows: Move back/forward a day
		this.getInputMap().put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_LEFT, 0), "-1d");
		// The left arrow steps back one day through Calendar.DATE.
		this.getActionMap().put("-1d", new AbstractAction()
		{

			@Override
			public void actionPerformed(ActionEvent
				e)
			{
				jTimelineSelector.setCurrentDate(jTimelineSelector.copyCurrentDate().add(Calendar.DATE, -1));
			}

		});
		this.getInputMap().put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_RIGHT, 0), "+1d");
		// The right arrow steps forward one day.
		this.getActionMap().put("+1d", new AbstractAction()
		{

			@Override
			public void actionPerformed(ActionEvent
				e)
			{
				jTimelineSelector.setCurrentDate(jTimelineSelector.copyCurrentDate().add(Calendar.DATE, 1));
			}

		});
	};

	/**
	 * Loads the current date into the popup's DateSelector and shows the popup centred under the
	 * date labels. The x offset is half the panel width minus half the popup width: a 162-pixel
	 * panel and a 200-pixel popup give 81 - 100 = -19, so the popup overhangs 19 pixels to the
	 * left. The y offset of height minus 5 (23 for the 28-pixel panel) overlaps the labels' bottom
	 * edge by 5 pixels. Focus then goes to the selector so it takes keyboard input at once.
	 */
	private void openDatePopup()
	{
		((org.cymetix.manager.util.selector.DateSelector) jDatePopupMenu.getComponent(0)).setCalendarDate(getCurrentDate());
		jDatePopupMenu.show(jCurrentDatePanel, jCurrentDatePanel.getWidth() / 2 - jDatePopupMenu.getPreferredSize().width / 2, jCurrentDatePanel.getHeight() - 5);
		jDatePopupMenu.getComponent(0).requestFocusInWindow();
	};

	/**
	 * Builds and lays out every child component and wires each listener to a private handler
	 * method. This panel uses BorderLayout: the date strip goes in NORTH, the detail area in
	 * CENTER and the expand toggle in SOUTH. Initial visibility, arrow icons, the popup contents
	 * and key bindings are set afterwards by the constructor.
	 */
	private void initComponents()
	{

		// All components are created before any is configured, so the layout code below can refer
		// to any of them in any order.
		jDateEditorPanel = new javax.swing.JPanel();
		jSpinner1 = new javax.swing.JSpinner();
		jCurrentDateSlashLabel3 = new javax.swing.JLabel();
		jSpinner2 = new javax.swing.JSpinner();
		jCurrentDateSlashLabel4 = new javax.swing.JLabel();
		jSpinner3 = new javax.swing.JSpinner();
		jSpinner4 = new javax.swing.JSpinner();
		jDatePopupMenu = new javax.swing.JPopupMenu();
		jMainPanel = new javax.swing.JPanel();
		jAdjustPanel = new javax.swing.JPanel();
		jDown1CenturyButton = new javax.swing.JButton();
		jDown1DecadeButton = new javax.swing.JButton();
		jDown1YearButton = new javax.swing.JButton();
		jDown1MonthButton = new javax.swing.JButton();
		jDown1DayButton = new javax.swing.JButton();
		jCurrentDatePanel = new javax.swing.JPanel();
		jCurrentMonthLabel = new javax.swing.JLabel();
		jCurrentDateSlashLabel1 = new javax.swing.JLabel();
		jCurrentDayLabel = new javax.swing.JLabel();
		jCurrentDateSlashLabel2 = new javax.swing.JLabel();
		jCurrentYearLabel = new javax.swing.JLabel();
		jUp1DayButton = new javax.swing.JButton();
		jUp1MonthButton = new javax.swing.JButton();
		jUp1YearButton = new javax.swing.JButton();
		jUp1DecadeButton = new javax.swing.JButton();
		jUp1CenturyButton = new javax.swing.JButton();
		jTimelineSelector = new org.cymetix.manager.util.selector.TimelineDateSelector();
		jExpandedPanel = new javax.swing.JPanel();
		jSelectedWorldDetailsPanel = new javax.swing.JPanel();
		jWorldNameLabel = new javax.swing.JLabel();
		jTimelineStatusRenderer = new org.cymetix.manager.util.TimelineStatusRenderer();
		jCurrentWorldLabel = new javax.swing.JLabel();
		jWorldReadWriteStatusLabel = new javax.swing.JLabel();
		jAlternateWorldPanel = new javax.swing.JPanel();
		jAlternateWorldLabel = new javax.swing.JLabel();
		jAlternateWorldPanel1 = new javax.swing.JPanel();
		jSwitchToAlternateWorldButton1 = new javax.swing.JButton();
		jTimelineStatusRenderer1 = new org.cymetix.manager.util.TimelineStatusRenderer();
		jAlternateWorldPanel2 = new javax.swing.JPanel();
		jSwitchToAlternateWorldButton2 = new javax.swing.JButton();
		jTimelineStatusRenderer2 = new org.cymetix.manager.util.TimelineStatusRenderer();
		jAlternateWorldPanel3 = new javax.swing.JPanel();
		jSwitchToAlternateWorldButton3 = new javax.swing.JButton();
		jTimelineStatusRenderer3 = new org.cymetix.manager.util.TimelineStatusRenderer();
		jAlternateWorldPanel4 = new javax.swing.JPanel();
		jSwitchToAlternateWorldButton4 = new javax.swing.JButton();
		jTimelineStatusRenderer4 = new org.cymetix.manager.util.TimelineStatusRenderer();
		jAlternateWorldPanel5 = new javax.swing.JPanel();
		jSwitchToAlternateWorldButton5 = new javax.swing.JButton();
		jTimelineStatusRenderer5 = new org.cymetix.manager.util.TimelineStatusRenderer();
		jBranchPanel = new javax.swing.JPanel();
		jLabel1 = new javax.swing.JLabel();
		jBranchButton = new javax.swing.JButton();
		jBranchPersonalButton = new javax.swing.JButton();
		jBranchAltHistButton = new javax.swing.JButton();
		jOpenWorldButton = new javax.swing.JButton();
		filler1 = new Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 32767));
		jHangdownPanel = new javax.swing.JPanel();
		jShowExpandedPanelButton = new javax.swing.JToggleButton();

		// The four spinners and two slash labels are added to jDateEditorPanel in left-to-right
		// order: month, slash, day, slash, year, era.
		jSpinner1.setFont(new java.awt.Font("Arial", 1, 14)); // NOI18N
		jSpinner1.setModel(new javax.swing.SpinnerNumberModel(12, 1, 12, 1));
		jDateEditorPanel.add(jSpinner1);

		jCurrentDateSlashLabel3.setFont(new java.awt.Font("Arial", 1, 14)); // NOI18N
		jCurrentDateSlashLabel3.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		jCurrentDateSlashLabel3.setText("/");
		jCurrentDateSlashLabel3.setFocusable(false);
		jCurrentDateSlashLabel3.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		jCurrentDateSlashLabel3.setIconTextGap(0);
		jCurrentDateSlashLabel3.setMaximumSize(new java.awt.Dimension(100, 20));
		jCurrentDateSlashLabel3.setMinimumSize(new java.awt.Dimension(0, 20));
		jCurrentDateSlashLabel3.setRequestFocusEnabled(false);
		jCurrentDateSlashLabel3.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
		jDateEditorPanel.add(jCurrentDateSlashLabel3);

		jSpinner2.setFont(new java.awt.Font("Arial", 1, 14)); // NOI18N
		jSpinner2.setModel(new javax.swing.SpinnerNumberModel(30, 1, 31, 1));
		jDateEditorPanel.add(jSpinner2);

		jCurrentDateSlashLabel4.setFont(new java.awt.Font("Arial", 1, 14)); // NOI18N
		jCurrentDateSlashLabel4.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		jCurrentDateSlashLabel4.setText("/");
		jCurrentDateSlashLabel4.setFocusable(false);
		jCurrentDateSlashLabel4.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		jCurrentDateSlashLabel4.setIconTextGap(0);
		jCurrentDateSlashLabel4.setMaximumSize(new java.awt.Dimension(100, 20));
		jCurrentDateSlashLabel4.setMinimumSize(new java.awt.Dimension(0, 20));
		jCurrentDateSlashLabel4.setRequestFocusEnabled(false);
		jCurrentDateSlashLabel4.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
		jDateEditorPanel.add(jCurrentDateSlashLabel4);

		jSpinner3.setFont(new java.awt.Font("Arial", 1, 14)); // NOI18N
		jSpinner3.setModel(new javax.swing.SpinnerNumberModel(2000, 0, 2500, 1));
		jDateEditorPanel.add(jSpinner3);

		jSpinner4.setFont(new java.awt.Font("Arial", 1, 14)); // NOI18N
		// A SpinnerListModel with a ListEditor shows the era strings as text and steps between
		// them with the arrows.
		jSpinner4.setModel(new javax.swing.SpinnerListModel(new String[]
		{
			"AD", "BC"
		}));
		jSpinner4.setEditor(new javax.swing.JSpinner.ListEditor(jSpinner4));
		jDateEditorPanel.add(jSpinner4);

		// The fixed preferred height of 65 matches jMainPanel's. setDetailPanelExpanded later
		// replaces this size on every animation tick.
		setBackground(new java.awt.Color(255, 51, 51));
		setMinimumSize(new java.awt.Dimension(480, 30));
		setOpaque(false);
		setPreferredSize(new java.awt.Dimension(800, 65));
		// Clicks on the panel background go to formMouseClicked, whose body is empty.
		addMouseListener(new java.awt.event.MouseAdapter()
		{
			public void mouseClicked(java.awt.event.MouseEvent evt)
			{
				formMouseClicked(evt);
			}
		});
		setLayout(new java.awt.BorderLayout());

		// GridBag columns 1 and 3 hold the adjust panel and the timeline selector. Only the
		// selector has weightx, so it takes all extra horizontal space.
		jMainPanel.setBackground(new java.awt.Color(0, 0, 0));
		jMainPanel.setPreferredSize(new java.awt.Dimension(483, 65));
		jMainPanel.setLayout(new java.awt.GridBagLayout());

		jAdjustPanel.setBackground(new java.awt.Color(0, 0, 0));
		jAdjustPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(8, 8, 8, 8));
		jAdjustPanel.setFocusable(false);
		jAdjustPanel.setMaximumSize(new java.awt.Dimension(400, 30));
		jAdjustPanel.setMinimumSize(new java.awt.Dimension(375, 30));
		jAdjustPanel.setOpaque(false);
		jAdjustPanel.setPreferredSize(new java.awt.Dimension(375, 30));
		jAdjustPanel.setRequestFocusEnabled(false);
		jAdjustPanel.setVerifyInputWhenFocusTarget(false);
		// Entering the adjust panel shows normal arrows, and leaving it ghosts them. The buttons'
		// own enter and exit handlers refine this while the pointer is over one of them.
		jAdjustPanel.addMouseListener(new java.awt.event.MouseAdapter()
		{
			public void mouseExited(java.awt.event.MouseEvent evt)
			{
				jAdjustPanelMouseExited(evt);
			}

			public void mouseEntered(java.awt.event.MouseEvent evt)
			{
				jAdjustPanelMouseEntered(evt);
			}
		});
		jAdjustPanel.setLayout(new java.awt.GridBagLayout());

		jDown1CenturyButton.setFont(new java.awt.Font("Arial Narrow", 0, 7)); // NOI18N
		jDown1CenturyButton.setForeground(new java.awt.Color(30, 30, 30));
		// Each arrow icon is loaded from the classpath at construction, so the PNG files must be
		// present at these paths.
		jDown1CenturyButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_left.png"))); // NOI18N
		jDown1CenturyButton.setText("100");
		jDown1CenturyButton.setToolTipText("Move back one century");
		jDown1CenturyButton.setBorderPainted(false);
		jDown1CenturyButton.setContentAreaFilled(false);
		jDown1CenturyButton.setFocusPainted(false);
		jDown1CenturyButton.setFocusable(false);
		jDown1CenturyButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		jDown1CenturyButton.setIconTextGap(0);
		jDown1CenturyButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
		jDown1CenturyButton.setMaximumSize(new java.awt.Dimension(24, 22));
		jDown1CenturyButton.setMinimumSize(new java.awt.Dimension(30, 22));
		jDown1CenturyButton.setPreferredSize(new java.awt.Dimension(40, 22));
		jDown1CenturyButton.setRolloverIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_left_highlight.png"))); // NOI18N
		// Every arrow button gets four mouse handlers: press starts the repeat timer, release
		// stops it, and enter and exit redraw the highlight icons. The separate action listener
		// performs the single step of an ordinary click.
		jDown1CenturyButton.addMouseListener(new java.awt.event.MouseAdapter()
		{
			public void mousePressed(java.awt.event.MouseEvent evt)
			{
				jDown1CenturyButtonMousePressed(evt);
			}

			public void mouseReleased(java.awt.event.MouseEvent evt)
			{
				jDown1CenturyButtonMouseReleased(evt);
			}

			public void mouseExited(java.awt.event.MouseEvent evt)
			{
				jDown1CenturyButtonMouseExited(evt);
			}

			public void mouseEntered(java.awt.event.MouseEvent evt)
			{
				jDown1CenturyButtonMouseEntered(evt);
			}
		});
		jDown1CenturyButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jDown1CenturyButtonActionPerformed(evt);
			}
		});
		// The down-century and down-decade buttons anchor EAST with weightx 0.5, and the up-decade
		// and up-century buttons anchor WEST with the same weight. Spare width therefore collects
		// at the outer edges, and the ten buttons stay packed around the date.
		java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
		gridBagConstraints.weightx = 0.5;
		gridBagConstraints.insets = new java.awt.Insets(4, 0, 0, 0);
		jAdjustPanel.add(jDown1CenturyButton, gridBagConstraints);

		jDown1DecadeButton.setFont(new java.awt.Font("Arial Narrow", 0, 7)); // NOI18N
		jDown1DecadeButton.setForeground(new java.awt.Color(30, 30, 30));
		jDown1DecadeButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_left.png"))); // NOI18N
		jDown1DecadeButton.setText("10");
		jDown1DecadeButton.setToolTipText("Move back one decade");
		jDown1DecadeButton.setBorderPainted(false);
		jDown1DecadeButton.setContentAreaFilled(false);
		jDown1DecadeButton.setFocusPainted(false);
		jDown1DecadeButton.setFocusable(false);
		jDown1DecadeButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		jDown1DecadeButton.setIconTextGap(0);
		jDown1DecadeButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
		jDown1DecadeButton.setMaximumSize(new java.awt.Dimension(26, 22));
		jDown1DecadeButton.setMinimumSize(new java.awt.Dimension(26, 22));
		jDown1DecadeButton.setPreferredSize(new java.awt.Dimension(26, 22));
		jDown1DecadeButton.setRolloverIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_left_highlight.png"))); // NOI18N
		jDown1DecadeButton.addMouseListener(new java.awt.event.MouseAdapter()
		{
			public void mousePressed(java.awt.event.MouseEvent evt)
			{
				jDown1DecadeButtonMousePressed(evt);
			}

			public void mouseReleased(java.awt.event.MouseEvent evt)
			{
				jDown1DecadeButtonMouseReleased(evt);
			}

			public void mouseExited(java.awt.event.MouseEvent evt)
			{
				jDown1DecadeButtonMouseExited(evt);
			}

			public void mouseEntered(java.awt.event.MouseEvent evt)
			{
				jDown1DecadeButtonMouseEntered(evt);
			}
		});
		jDown1DecadeButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jDown1DecadeButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
		gridBagConstraints.weightx = 0.5;
		gridBagConstraints.insets = new java.awt.Insets(4, 0, 0, 0);
		jAdjustPanel.add(jDown1DecadeButton, gridBagConstraints);

		jDown1YearButton.setFont(new java.awt.Font("Arial Narrow", 0, 8)); // NOI18N
		jDown1YearButton.setForeground(new java.awt.Color(30, 30, 30));
		jDown1YearButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_left.png"))); // NOI18N
		jDown1YearButton.setText("Y");
		jDown1YearButton.setToolTipText("Move back one year");
		jDown1YearButton.setBorderPainted(false);
		jDown1YearButton.setContentAreaFilled(false);
		jDown1YearButton.setFocusPainted(false);
		jDown1YearButton.setFocusable(false);
		jDown1YearButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		jDown1YearButton.setIconTextGap(-8);
		jDown1YearButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
		jDown1YearButton.setMaximumSize(new java.awt.Dimension(22, 22));
		jDown1YearButton.setMinimumSize(new java.awt.Dimension(20, 22));
		jDown1YearButton.setPreferredSize(new java.awt.Dimension(22, 22));
		jDown1YearButton.setRolloverIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_left_highlight.png"))); // NOI18N
		jDown1YearButton.addMouseListener(new java.awt.event.MouseAdapter()
		{
			public void mousePressed(java.awt.event.MouseEvent evt)
			{
				jDown1YearButtonMousePressed(evt);
			}

			public void mouseReleased(java.awt.event.MouseEvent evt)
			{
				jDown1YearButtonMouseReleased(evt);
			}

			public void mouseExited(java.awt.event.MouseEvent evt)
			{
				jDown1YearButtonMouseExited(evt);
			}

			public void mouseEntered(java.awt.event.MouseEvent evt)
			{
				jDown1YearButtonMouseEntered(evt);
			}
		});
		jDown1YearButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jDown1YearButtonActionPerformed(evt);
			}
		});
		// The year, month and day buttons carry no weight or anchor, so they keep their 22-pixel
		// preferred width next to the date.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = new java.awt.Insets(4, 0, 0, 0);
		jAdjustPanel.add(jDown1YearButton, gridBagConstraints);

		jDown1MonthButton.setFont(new java.awt.Font("Arial Narrow", 0, 8)); // NOI18N
		jDown1MonthButton.setForeground(new java.awt.Color(30, 30, 30));
		jDown1MonthButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_left.png"))); // NOI18N
		jDown1MonthButton.setText("M");
		jDown1MonthButton.setToolTipText("Move back one month");
		jDown1MonthButton.setBorderPainted(false);
		jDown1MonthButton.setContentAreaFilled(false);
		jDown1MonthButton.setFocusPainted(false);
		jDown1MonthButton.setFocusable(false);
		jDown1MonthButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		jDown1MonthButton.setIconTextGap(-8);
		jDown1MonthButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
		jDown1MonthButton.setMaximumSize(new java.awt.Dimension(22, 22));
		jDown1MonthButton.setMinimumSize(new java.awt.Dimension(20, 22));
		jDown1MonthButton.setPreferredSize(new java.awt.Dimension(22, 22));
		jDown1MonthButton.setRolloverIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_left_highlight.png"))); // NOI18N
		jDown1MonthButton.addMouseListener(new java.awt.event.MouseAdapter()
		{
			public void mousePressed(java.awt.event.MouseEvent evt)
			{
				jDown1MonthButtonMousePressed(evt);
			}

			public void mouseReleased(java.awt.event.MouseEvent evt)
			{
				jDown1MonthButtonMouseReleased(evt);
			}

			public void mouseExited(java.awt.event.MouseEvent evt)
			{
				jDown1MonthButtonMouseExited(evt);
			}

			public void mouseEntered(java.awt.event.MouseEvent evt)
			{
				jDown1MonthButtonMouseEntered(evt);
			}
		});
		jDown1MonthButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jDown1MonthButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = new java.awt.Insets(4, 0, 0, 0);
		jAdjustPanel.add(jDown1MonthButton, gridBagConstraints);

		jDown1DayButton.setFont(new java.awt.Font("Arial Narrow", 0, 8)); // NOI18N
		jDown1DayButton.setForeground(new java.awt.Color(30, 30, 30));
		jDown1DayButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_left.png"))); // NOI18N
		jDown1DayButton.setText("D");
		jDown1DayButton.setToolTipText("Move back one day");
		jDown1DayButton.setBorderPainted(false);
		jDown1DayButton.setContentAreaFilled(false);
		jDown1DayButton.setFocusPainted(false);
		jDown1DayButton.setFocusable(false);
		jDown1DayButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		jDown1DayButton.setIconTextGap(-8);
		jDown1DayButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
		jDown1DayButton.setMaximumSize(new java.awt.Dimension(22, 22));
		jDown1DayButton.setMinimumSize(new java.awt.Dimension(20, 22));
		jDown1DayButton.setPreferredSize(new java.awt.Dimension(22, 22));
		jDown1DayButton.setRolloverIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_left_highlight.png"))); // NOI18N
		jDown1DayButton.addMouseListener(new java.awt.event.MouseAdapter()
		{
			public void mousePressed(java.awt.event.MouseEvent evt)
			{
				jDown1DayButtonMousePressed(evt);
			}

			public void mouseReleased(java.awt.event.MouseEvent evt)
			{
				jDown1DayButtonMouseReleased(evt);
			}

			public void mouseExited(java.awt.event.MouseEvent evt)
			{
				jDown1DayButtonMouseExited(evt);
			}

			public void mouseEntered(java.awt.event.MouseEvent evt)
			{
				jDown1DayButtonMouseEntered(evt);
			}
		});
		jDown1DayButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jDown1DayButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 4;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = new java.awt.Insets(4, 0, 0, 0);
		jAdjustPanel.add(jDown1DayButton, gridBagConstraints);

		jCurrentDatePanel.setMaximumSize(new java.awt.Dimension(162, 28));
		jCurrentDatePanel.setMinimumSize(new java.awt.Dimension(162, 28));
		jCurrentDatePanel.setOpaque(false);
		jCurrentDatePanel.setPreferredSize(new java.awt.Dimension(162, 28));
		// FlowLayout with zero gaps keeps the five labels touching, centred inside the fixed
		// 162-pixel width.
		jCurrentDatePanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 0, 0));

		jCurrentMonthLabel.setFont(new java.awt.Font("Helvetica Neue", 1, 24));
		jCurrentMonthLabel.setForeground(new java.awt.Color(255, 255, 0));
		jCurrentMonthLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		jCurrentMonthLabel.setText("12");
		jCurrentMonthLabel.setFocusable(false);
		jCurrentMonthLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		jCurrentMonthLabel.setIconTextGap(0);
		jCurrentMonthLabel.setMaximumSize(new java.awt.Dimension(100, 20));
		jCurrentMonthLabel.setMinimumSize(new java.awt.Dimension(0, 20));
		jCurrentMonthLabel.setRequestFocusEnabled(false);
		jCurrentMonthLabel.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
		// Clicking the month, day or year value opens the date popup. The slash labels have no
		// click handler.
		jCurrentMonthLabel.addMouseListener(new java.awt.event.MouseAdapter()
		{
			public void mouseClicked(java.awt.event.MouseEvent evt)
			{
				jCurrentMonthLabelMouseClicked(evt);
			}
		});
		jCurrentDatePanel.add(jCurrentMonthLabel);

		jCurrentDateSlashLabel1.setFont(new java.awt.Font("Helvetica Neue", 1, 24));
		jCurrentDateSlashLabel1.setForeground(new java.awt.Color(255, 255, 0));
		jCurrentDateSlashLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		jCurrentDateSlashLabel1.setText("/");
		jCurrentDateSlashLabel1.setFocusable(false);
		jCurrentDateSlashLabel1.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		jCurrentDateSlashLabel1.setIconTextGap(0);
		jCurrentDateSlashLabel1.setMaximumSize(new java.awt.Dimension(100, 20));
		jCurrentDateSlashLabel1.setMinimumSize(new java.awt.Dimension(0, 20));
		jCurrentDateSlashLabel1.setRequestFocusEnabled(false);
		jCurrentDateSlashLabel1.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
		jCurrentDatePanel.add(jCurrentDateSlashLabel1);

		jCurrentDayLabel.setFont(new java.awt.Font("Helvetica Neue", 1, 24));
		jCurrentDayLabel.setForeground(new java.awt.Color(255, 255, 0));
		jCurrentDayLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		jCurrentDayLabel.setText("30");
		jCurrentDayLabel.setFocusable(false);
		jCurrentDayLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		jCurrentDayLabel.setIconTextGap(0);
		jCurrentDayLabel.setMaximumSize(new java.awt.Dimension(100, 20));
		jCurrentDayLabel.setMinimumSize(new java.awt.Dimension(0, 20));
		jCurrentDayLabel.setRequestFocusEnabled(false);
		jCurrentDayLabel.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
		jCurrentDayLabel.addMouseListener(new java.awt.event.MouseAdapter()
		{
			public void mouseClicked(java.awt.event.MouseEvent evt)
			{
				jCurrentDayLabelMouseClicked(evt);
			}
		});
		jCurrentDatePanel.add(jCurrentDayLabel);

		jCurrentDateSlashLabel2.setFont(new java.awt.Font("Helvetica Neue", 1, 24));
		jCurrentDateSlashLabel2.setForeground(new java.awt.Color(255, 255, 0));
		jCurrentDateSlashLabel2.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		jCurrentDateSlashLabel2.setText("/");
		jCurrentDateSlashLabel2.setFocusable(false);
		jCurrentDateSlashLabel2.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		jCurrentDateSlashLabel2.setIconTextGap(0);
		jCurrentDateSlashLabel2.setMaximumSize(new java.awt.Dimension(100, 20));
		jCurrentDateSlashLabel2.setMinimumSize(new java.awt.Dimension(0, 20));
		jCurrentDateSlashLabel2.setRequestFocusEnabled(false);
		jCurrentDateSlashLabel2.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
		jCurrentDatePanel.add(jCurrentDateSlashLabel2);

		jCurrentYearLabel.setFont(new java.awt.Font("Helvetica Neue", 1, 24));
		jCurrentYearLabel.setForeground(new java.awt.Color(255, 255, 0));
		jCurrentYearLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		jCurrentYearLabel.setText("2000AD");
		jCurrentYearLabel.setFocusable(false);
		jCurrentYearLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		jCurrentYearLabel.setIconTextGap(0);
		jCurrentYearLabel.setMaximumSize(new java.awt.Dimension(100, 20));
		jCurrentYearLabel.setMinimumSize(new java.awt.Dimension(0, 20));
		jCurrentYearLabel.setRequestFocusEnabled(false);
		jCurrentYearLabel.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
		jCurrentYearLabel.addMouseListener(new java.awt.event.MouseAdapter()
		{
			public void mouseClicked(java.awt.event.MouseEvent evt)
			{
				jCurrentYearLabelMouseClicked(evt);
			}
		});
		jCurrentDatePanel.add(jCurrentYearLabel);

		// Column 10 has no weight, so the date panel keeps its fixed 162 by 28 size. The unused
		// columns between 4 and 10 and between 10 and 20 hold no components and take no width.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 10;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
		jAdjustPanel.add(jCurrentDatePanel, gridBagConstraints);

		jUp1DayButton.setFont(new java.awt.Font("Arial Narrow", 0, 8)); // NOI18N
		jUp1DayButton.setForeground(new java.awt.Color(30, 30, 30));
		jUp1DayButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_right.png"))); // NOI18N
		jUp1DayButton.setText("D");
		jUp1DayButton.setToolTipText("Move forward one day");
		jUp1DayButton.setBorderPainted(false);
		jUp1DayButton.setContentAreaFilled(false);
		jUp1DayButton.setFocusPainted(false);
		jUp1DayButton.setFocusable(false);
		// With the default trailing text position, the -13 gap pulls the letter back so it
		// overlaps the arrow image.
		jUp1DayButton.setIconTextGap(-13);
		jUp1DayButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
		jUp1DayButton.setMaximumSize(new java.awt.Dimension(22, 22));
		jUp1DayButton.setMinimumSize(new java.awt.Dimension(20, 22));
		jUp1DayButton.setPreferredSize(new java.awt.Dimension(22, 22));
		jUp1DayButton.setRolloverIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_right_highlight.png"))); // NOI18N
		jUp1DayButton.addMouseListener(new java.awt.event.MouseAdapter()
		{
			public void mousePressed(java.awt.event.MouseEvent evt)
			{
				jUp1DayButtonMousePressed(evt);
			}

			public void mouseReleased(java.awt.event.MouseEvent evt)
			{
				jUp1DayButtonMouseReleased(evt);
			}

			public void mouseExited(java.awt.event.MouseEvent evt)
			{
				jUp1DayButtonMouseExited(evt);
			}

			public void mouseEntered(java.awt.event.MouseEvent evt)
			{
				jUp1DayButtonMouseEntered(evt);
			}
		});
		jUp1DayButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jUp1DayButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 20;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = new java.awt.Insets(4, 0, 0, 0);
		jAdjustPanel.add(jUp1DayButton, gridBagConstraints);

		jUp1MonthButton.setFont(new java.awt.Font("Arial Narrow", 0, 8)); // NOI18N
		jUp1MonthButton.setForeground(new java.awt.Color(30, 30, 30));
		jUp1MonthButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_right.png"))); // NOI18N
		jUp1MonthButton.setText("M");
		jUp1MonthButton.setToolTipText("Move forward one month");
		jUp1MonthButton.setBorderPainted(false);
		jUp1MonthButton.setContentAreaFilled(false);
		jUp1MonthButton.setFocusPainted(false);
		jUp1MonthButton.setFocusable(false);
		jUp1MonthButton.setIconTextGap(-13);
		jUp1MonthButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
		jUp1MonthButton.setMaximumSize(new java.awt.Dimension(22, 22));
		jUp1MonthButton.setMinimumSize(new java.awt.Dimension(20, 22));
		jUp1MonthButton.setPreferredSize(new java.awt.Dimension(22, 22));
		jUp1MonthButton.setRolloverIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_right_highlight.png"))); // NOI18N
		jUp1MonthButton.addMouseListener(new java.awt.event.MouseAdapter()
		{
			public void mousePressed(java.awt.event.MouseEvent evt)
			{
				jUp1MonthButtonMousePressed(evt);
			}

			public void mouseReleased(java.awt.event.MouseEvent evt)
			{
				jUp1MonthButtonMouseReleased(evt);
			}

			public void mouseExited(java.awt.event.MouseEvent evt)
			{
				jUp1MonthButtonMouseExited(evt);
			}

			public void mouseEntered(java.awt.event.MouseEvent evt)
			{
				jUp1MonthButtonMouseEntered(evt);
			}
		});
		jUp1MonthButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jUp1MonthButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 21;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = new java.awt.Insets(4, 0, 0, 0);
		jAdjustPanel.add(jUp1MonthButton, gridBagConstraints);

		jUp1YearButton.setFont(new java.awt.Font("Arial Narrow", 0, 8)); // NOI18N
		jUp1YearButton.setForeground(new java.awt.Color(30, 30, 30));
		jUp1YearButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_right.png"))); // NOI18N
		jUp1YearButton.setText("Y");
		jUp1YearButton.setToolTipText("Move forward one year");
		jUp1YearButton.setBorderPainted(false);
		jUp1YearButton.setContentAreaFilled(false);
		jUp1YearButton.setFocusPainted(false);
		jUp1YearButton.setFocusable(false);
		jUp1YearButton.setIconTextGap(-13);
		jUp1YearButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
		jUp1YearButton.setMaximumSize(new java.awt.Dimension(22, 22));
		jUp1YearButton.setMinimumSize(new java.awt.Dimension(20, 22));
		jUp1YearButton.setPreferredSize(new java.awt.Dimension(22, 22));
		jUp1YearButton.setRolloverIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_right_highlight.png"))); // NOI18N
		jUp1YearButton.addMouseListener(new java.awt.event.MouseAdapter()
		{
			public void mousePressed(java.awt.event.MouseEvent evt)
			{
				jUp1YearButtonMousePressed(evt);
			}

			public void mouseReleased(java.awt.event.MouseEvent evt)
			{
				jUp1YearButtonMouseReleased(evt);
			}

			public void mouseExited(java.awt.event.MouseEvent evt)
			{
				jUp1YearButtonMouseExited(evt);
			}

			public void mouseEntered(java.awt.event.MouseEvent evt)
			{
				jUp1YearButtonMouseEntered(evt);
			}
		});
		jUp1YearButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jUp1YearButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 22;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = new java.awt.Insets(4, 0, 0, 0);
		jAdjustPanel.add(jUp1YearButton, gridBagConstraints);

		jUp1DecadeButton.setFont(new java.awt.Font("Arial Narrow", 0, 7)); // NOI18N
		jUp1DecadeButton.setForeground(new java.awt.Color(30, 30, 30));
		jUp1DecadeButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_right.png"))); // NOI18N
		jUp1DecadeButton.setText("10");
		jUp1DecadeButton.setToolTipText("Move forward one decade");
		jUp1DecadeButton.setBorderPainted(false);
		jUp1DecadeButton.setContentAreaFilled(false);
		jUp1DecadeButton.setFocusPainted(false);
		jUp1DecadeButton.setFocusable(false);
		jUp1DecadeButton.setIconTextGap(-14);
		jUp1DecadeButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
		jUp1DecadeButton.setMaximumSize(new java.awt.Dimension(26, 22));
		jUp1DecadeButton.setMinimumSize(new java.awt.Dimension(26, 22));
		jUp1DecadeButton.setPreferredSize(new java.awt.Dimension(26, 22));
		jUp1DecadeButton.setRolloverIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_right_highlight.png"))); // NOI18N
		jUp1DecadeButton.addMouseListener(new java.awt.event.MouseAdapter()
		{
			public void mousePressed(java.awt.event.MouseEvent evt)
			{
				jUp1DecadeButtonMousePressed(evt);
			}

			public void mouseReleased(java.awt.event.MouseEvent evt)
			{
				jUp1DecadeButtonMouseReleased(evt);
			}

			public void mouseExited(java.awt.event.MouseEvent evt)
			{
				jUp1DecadeButtonMouseExited(evt);
			}

			public void mouseEntered(java.awt.event.MouseEvent evt)
			{
				jUp1DecadeButtonMouseEntered(evt);
			}
		});
		jUp1DecadeButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jUp1DecadeButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 23;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 0.5;
		gridBagConstraints.insets = new java.awt.Insets(4, 0, 0, 0);
		jAdjustPanel.add(jUp1DecadeButton, gridBagConstraints);

		jUp1CenturyButton.setFont(new java.awt.Font("Arial Narrow", 0, 7)); // NOI18N
		jUp1CenturyButton.setForeground(new java.awt.Color(30, 30, 30));
		jUp1CenturyButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_right.png"))); // NOI18N
		jUp1CenturyButton.setText("100");
		jUp1CenturyButton.setToolTipText("Move forward one century");
		jUp1CenturyButton.setBorderPainted(false);
		jUp1CenturyButton.setContentAreaFilled(false);
		jUp1CenturyButton.setFocusPainted(false);
		jUp1CenturyButton.setFocusable(false);
		jUp1CenturyButton.setIconTextGap(-14);
		jUp1CenturyButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
		jUp1CenturyButton.setMaximumSize(new java.awt.Dimension(30, 22));
		jUp1CenturyButton.setMinimumSize(new java.awt.Dimension(30, 22));
		jUp1CenturyButton.setPreferredSize(new java.awt.Dimension(40, 22));
		jUp1CenturyButton.setRolloverIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_right_highlight.png"))); // NOI18N
		jUp1CenturyButton.addMouseListener(new java.awt.event.MouseAdapter()
		{
			public void mousePressed(java.awt.event.MouseEvent evt)
			{
				jUp1CenturyButtonMousePressed(evt);
			}

			public void mouseReleased(java.awt.event.MouseEvent evt)
			{
				jUp1CenturyButtonMouseReleased(evt);
			}

			public void mouseExited(java.awt.event.MouseEvent evt)
			{
				jUp1CenturyButtonMouseExited(evt);
			}

			public void mouseEntered(java.awt.event.MouseEvent evt)
			{
				jUp1CenturyButtonMouseEntered(evt);
			}
		});
		jUp1CenturyButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jUp1CenturyButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 24;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 0.5;
		gridBagConstraints.insets = new java.awt.Insets(4, 0, 0, 0);
		jAdjustPanel.add(jUp1CenturyButton, gridBagConstraints);

		// ipady 20 makes the adjust panel 20 pixels taller than its preferred 30.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.ipady = 20;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
		jMainPanel.add(jAdjustPanel, gridBagConstraints);

		// The timeline selector uses fill BOTH with weightx 1, so it stretches over the remaining
		// width. A top inset of 10 drops it below the panel edge.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 0);
		jMainPanel.add(jTimelineSelector, gridBagConstraints);

		add(jMainPanel, java.awt.BorderLayout.NORTH);

		// Preferred height 260 is only a layout hint. The height actually visible while expanded
		// comes from the animation in setDetailPanelExpanded.
		jExpandedPanel.setBackground(new java.awt.Color(30, 30, 30));
		jExpandedPanel.setMinimumSize(new java.awt.Dimension(463, 260));
		jExpandedPanel.setPreferredSize(new java.awt.Dimension(1000, 260));
		jExpandedPanel.setLayout(new java.awt.GridBagLayout());

		jSelectedWorldDetailsPanel.setBackground(new java.awt.Color(0, 0, 0));
		jSelectedWorldDetailsPanel.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0), 2));
		jSelectedWorldDetailsPanel.setMinimumSize(new java.awt.Dimension(460, 50));
		jSelectedWorldDetailsPanel.setPreferredSize(new java.awt.Dimension(460, 50));
		jSelectedWorldDetailsPanel.setLayout(new java.awt.GridBagLayout());

		// The name label, the CURRENT WORLD caption and the status label all share grid cell 0,0.
		// They are told apart only by their top insets of 8, 4 and 39 pixels, so they are drawn as
		// layered text in one cell.
		jWorldNameLabel.setBackground(new java.awt.Color(0, 0, 0));
		jWorldNameLabel.setFont(new java.awt.Font("Helvetica Neue", 1, 16));
		jWorldNameLabel.setForeground(new java.awt.Color(255, 255, 255));
		jWorldNameLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/world_explore_small.png"))); // NOI18N
		jWorldNameLabel.setText("Reality - Working Copy");
		jWorldNameLabel.setMaximumSize(new java.awt.Dimension(355, 30));
		jWorldNameLabel.setMinimumSize(new java.awt.Dimension(355, 30));
		jWorldNameLabel.setPreferredSize(new java.awt.Dimension(370, 30));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipady = 6;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(8, 16, 12, 0);
		jSelectedWorldDetailsPanel.add(jWorldNameLabel, gridBagConstraints);

		// Column 2 with weightx 1 and fill BOTH lets the status renderer stretch across the rest
		// of the details row.
		jTimelineStatusRenderer.setPreferredSize(new java.awt.Dimension(200, 26));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(8, 30, 0, 27);
		jSelectedWorldDetailsPanel.add(jTimelineStatusRenderer, gridBagConstraints);

		jCurrentWorldLabel.setFont(new java.awt.Font("Helvetica", 1, 10)); // NOI18N
		jCurrentWorldLabel.setForeground(new java.awt.Color(80, 80, 80));
		jCurrentWorldLabel.setText("CURRENT WORLD");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(4, 53, 2, 0);
		jSelectedWorldDetailsPanel.add(jCurrentWorldLabel, gridBagConstraints);

		jWorldReadWriteStatusLabel.setFont(new java.awt.Font("Helvetica", 1, 10)); // NOI18N
		jWorldReadWriteStatusLabel.setForeground(new java.awt.Color(153, 0, 51));
		jWorldReadWriteStatusLabel.setText("READ ONLY");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(39, 53, 2, 0);
		jSelectedWorldDetailsPanel.add(jWorldReadWriteStatusLabel, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		jExpandedPanel.add(jSelectedWorldDetailsPanel, gridBagConstraints);

		jAlternateWorldPanel.setOpaque(false);
		jAlternateWorldPanel.setLayout(new java.awt.GridBagLayout());

		jAlternateWorldLabel.setFont(new java.awt.Font("Helvetica", 1, 10)); // NOI18N
		jAlternateWorldLabel.setForeground(new java.awt.Color(40, 40, 40));
		jAlternateWorldLabel.setText("WORLD TIMELINE BRANCHES");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(2, 54, 0, 0);
		jAlternateWorldPanel.add(jAlternateWorldLabel, gridBagConstraints);

		// Each of the five alternate slots repeats this setup: a dark grey row holding a
		// left-anchored switch button and a status renderer that fills the remaining width.
		jAlternateWorldPanel1.setBackground(new java.awt.Color(30, 30, 30));
		jAlternateWorldPanel1.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 50));
		jAlternateWorldPanel1.setMinimumSize(new java.awt.Dimension(463, 0));
		jAlternateWorldPanel1.setPreferredSize(new java.awt.Dimension(463, 40));
		jAlternateWorldPanel1.setLayout(new java.awt.GridBagLayout());

		jSwitchToAlternateWorldButton1.setFont(new java.awt.Font("Helvetica Neue", 1, 14));
		jSwitchToAlternateWorldButton1.setForeground(new java.awt.Color(102, 102, 102));
		jSwitchToAlternateWorldButton1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/world_explore_small.png"))); // NOI18N
		jSwitchToAlternateWorldButton1.setText("World: Reality");
		jSwitchToAlternateWorldButton1.setBorderPainted(false);
		jSwitchToAlternateWorldButton1.setContentAreaFilled(false);
		jSwitchToAlternateWorldButton1.setFocusPainted(false);
		jSwitchToAlternateWorldButton1.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
		jSwitchToAlternateWorldButton1.setMaximumSize(new java.awt.Dimension(370, 44));
		jSwitchToAlternateWorldButton1.setMinimumSize(new java.awt.Dimension(370, 44));
		jSwitchToAlternateWorldButton1.setPreferredSize(new java.awt.Dimension(351, 44));
		// When no action command is set, the button's action command is its text. The handler
		// compares that string with world names.
		jSwitchToAlternateWorldButton1.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jSwitchToAlternateWorldButton1ActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		jAlternateWorldPanel1.add(jSwitchToAlternateWorldButton1, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(5, 23, 5, 30);
		jAlternateWorldPanel1.add(jTimelineStatusRenderer1, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 0);
		jAlternateWorldPanel.add(jAlternateWorldPanel1, gridBagConstraints);

		jAlternateWorldPanel2.setBackground(new java.awt.Color(30, 30, 30));
		jAlternateWorldPanel2.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 50));
		jAlternateWorldPanel2.setMinimumSize(new java.awt.Dimension(463, 0));
		jAlternateWorldPanel2.setPreferredSize(new java.awt.Dimension(463, 40));
		jAlternateWorldPanel2.setLayout(new java.awt.GridBagLayout());

		jSwitchToAlternateWorldButton2.setFont(new java.awt.Font("Helvetica Neue", 1, 14));
		jSwitchToAlternateWorldButton2.setForeground(new java.awt.Color(102, 102, 102));
		jSwitchToAlternateWorldButton2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/world_explore_small.png"))); // NOI18N
		jSwitchToAlternateWorldButton2.setText("World: Reality");
		jSwitchToAlternateWorldButton2.setBorderPainted(false);
		jSwitchToAlternateWorldButton2.setContentAreaFilled(false);
		jSwitchToAlternateWorldButton2.setFocusPainted(false);
		jSwitchToAlternateWorldButton2.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
		jSwitchToAlternateWorldButton2.setMaximumSize(new java.awt.Dimension(370, 44));
		jSwitchToAlternateWorldButton2.setMinimumSize(new java.awt.Dimension(370, 44));
		jSwitchToAlternateWorldButton2.setPreferredSize(new java.awt.Dimension(370, 44));
		jSwitchToAlternateWorldButton2.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jSwitchToAlternateWorldButton2ActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		jAlternateWorldPanel2.add(jSwitchToAlternateWorldButton2, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(5, 23, 5, 30);
		jAlternateWorldPanel2.add(jTimelineStatusRenderer2, gridBagConstraints);

		// Leaving gridy unset keeps it RELATIVE, so slots 2 to 5 each go into the next row of
		// column 0.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 0);
		jAlternateWorldPanel.add(jAlternateWorldPanel2, gridBagConstraints);

		jAlternateWorldPanel3.setBackground(new java.awt.Color(30, 30, 30));
		jAlternateWorldPanel3.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 50));
		jAlternateWorldPanel3.setMinimumSize(new java.awt.Dimension(463, 0));
		jAlternateWorldPanel3.setPreferredSize(new java.awt.Dimension(463, 40));
		jAlternateWorldPanel3.setLayout(new java.awt.GridBagLayout());

		jSwitchToAlternateWorldButton3.setFont(new java.awt.Font("Helvetica Neue", 1, 14));
		jSwitchToAlternateWorldButton3.setForeground(new java.awt.Color(102, 102, 102));
		jSwitchToAlternateWorldButton3.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/world_explore_small.png"))); // NOI18N
		jSwitchToAlternateWorldButton3.setText("World: Reality");
		jSwitchToAlternateWorldButton3.setBorderPainted(false);
		jSwitchToAlternateWorldButton3.setContentAreaFilled(false);
		jSwitchToAlternateWorldButton3.setFocusPainted(false);
		jSwitchToAlternateWorldButton3.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
		jSwitchToAlternateWorldButton3.setMaximumSize(new java.awt.Dimension(370, 44));
		jSwitchToAlternateWorldButton3.setMinimumSize(new java.awt.Dimension(370, 44));
		jSwitchToAlternateWorldButton3.setPreferredSize(new java.awt.Dimension(370, 44));
		jSwitchToAlternateWorldButton3.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jSwitchToAlternateWorldButton3ActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		jAlternateWorldPanel3.add(jSwitchToAlternateWorldButton3, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(5, 23, 5, 30);
		jAlternateWorldPanel3.add(jTimelineStatusRenderer3, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 0);
		jAlternateWorldPanel.add(jAlternateWorldPanel3, gridBagConstraints);

		jAlternateWorldPanel4.setBackground(new java.awt.Color(30, 30, 30));
		jAlternateWorldPanel4.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 50));
		jAlternateWorldPanel4.setMinimumSize(new java.awt.Dimension(463, 0));
		jAlternateWorldPanel4.setPreferredSize(new java.awt.Dimension(463, 40));
		jAlternateWorldPanel4.setLayout(new java.awt.GridBagLayout());

		jSwitchToAlternateWorldButton4.setFont(new java.awt.Font("Helvetica Neue", 1, 14));
		jSwitchToAlternateWorldButton4.setForeground(new java.awt.Color(102, 102, 102));
		jSwitchToAlternateWorldButton4.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/world_explore_small.png"))); // NOI18N
		jSwitchToAlternateWorldButton4.setText("World: Reality");
		jSwitchToAlternateWorldButton4.setBorderPainted(false);
		jSwitchToAlternateWorldButton4.setContentAreaFilled(false);
		jSwitchToAlternateWorldButton4.setFocusPainted(false);
		jSwitchToAlternateWorldButton4.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
		jSwitchToAlternateWorldButton4.setMaximumSize(new java.awt.Dimension(370, 44));
		jSwitchToAlternateWorldButton4.setMinimumSize(new java.awt.Dimension(370, 44));
		jSwitchToAlternateWorldButton4.setPreferredSize(new java.awt.Dimension(370, 44));
		jSwitchToAlternateWorldButton4.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jSwitchToAlternateWorldButton4ActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		jAlternateWorldPanel4.add(jSwitchToAlternateWorldButton4, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(5, 23, 5, 30);
		jAlternateWorldPanel4.add(jTimelineStatusRenderer4, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 0);
		jAlternateWorldPanel.add(jAlternateWorldPanel4, gridBagConstraints);

		jAlternateWorldPanel5.setBackground(new java.awt.Color(30, 30, 30));
		jAlternateWorldPanel5.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 50));
		jAlternateWorldPanel5.setMinimumSize(new java.awt.Dimension(463, 0));
		jAlternateWorldPanel5.setPreferredSize(new java.awt.Dimension(463, 40));
		jAlternateWorldPanel5.setLayout(new java.awt.GridBagLayout());

		jSwitchToAlternateWorldButton5.setFont(new java.awt.Font("Helvetica Neue", 1, 14));
		jSwitchToAlternateWorldButton5.setForeground(new java.awt.Color(102, 102, 102));
		jSwitchToAlternateWorldButton5.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/world_explore_small.png"))); // NOI18N
		jSwitchToAlternateWorldButton5.setText("World: Reality");
		jSwitchToAlternateWorldButton5.setBorderPainted(false);
		jSwitchToAlternateWorldButton5.setContentAreaFilled(false);
		jSwitchToAlternateWorldButton5.setFocusPainted(false);
		jSwitchToAlternateWorldButton5.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
		jSwitchToAlternateWorldButton5.setMaximumSize(new java.awt.Dimension(370, 44));
		jSwitchToAlternateWorldButton5.setMinimumSize(new java.awt.Dimension(370, 44));
		jSwitchToAlternateWorldButton5.setPreferredSize(new java.awt.Dimension(370, 44));
		jSwitchToAlternateWorldButton5.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jSwitchToAlternateWorldButton5ActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		jAlternateWorldPanel5.add(jSwitchToAlternateWorldButton5, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(5, 23, 5, 30);
		jAlternateWorldPanel5.add(jTimelineStatusRenderer5, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 0);
		jAlternateWorldPanel.add(jAlternateWorldPanel5, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
		gridBagConstraints.weightx = 1.0;
		jExpandedPanel.add(jAlternateWorldPanel, gridBagConstraints);

		// The branch row holds the note label and four link-styled buttons, all anchored WEST in a
		// single row.
		jBranchPanel.setBackground(new java.awt.Color(0, 0, 0));
		jBranchPanel.setLayout(new java.awt.GridBagLayout());

		jLabel1.setFont(new java.awt.Font(".SF NS Text", 0, 11));
		jLabel1.setForeground(new java.awt.Color(102, 102, 102));
		jLabel1.setText("Note: Other worlds are now listed in the World menu.");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 405, 8, 0);
		jBranchPanel.add(jLabel1, gridBagConstraints);

		jBranchButton.setFont(new java.awt.Font("Helvetica Neue", 1, 12));
		jBranchButton.setForeground(new java.awt.Color(102, 102, 255));
		jBranchButton.setText("Create branch...");
		jBranchButton.setToolTipText("Create a branch of the world's timeline for adding in history data.");
		jBranchButton.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
		jBranchButton.setBorderPainted(false);
		jBranchButton.setContentAreaFilled(false);
		jBranchButton.setMargin(new java.awt.Insets(2, 5, 2, 5));
		jBranchButton.setPreferredSize(new java.awt.Dimension(140, 32));
		jBranchButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jBranchButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.ipadx = 6;
		gridBagConstraints.ipady = 6;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(2, 0, 5, 0);
		jBranchPanel.add(jBranchButton, gridBagConstraints);

		jBranchPersonalButton.setFont(new java.awt.Font("Helvetica Neue", 1, 12));
		jBranchPersonalButton.setForeground(new java.awt.Color(102, 102, 255));
		jBranchPersonalButton.setToolTipText("Create a branch of the world's timeline to add personal, experimental, or non-factual data.");
		jBranchPersonalButton.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
		jBranchPersonalButton.setBorderPainted(false);
		jBranchPersonalButton.setContentAreaFilled(false);
		// setLabel is the older AbstractButton alias for setText, so this sets the button's
		// visible caption.
		jBranchPersonalButton.setLabel("Create personal/genealogy branch...");
		jBranchPersonalButton.setMargin(new java.awt.Insets(2, 5, 2, 5));
		jBranchPersonalButton.setPreferredSize(new java.awt.Dimension(250, 32));
		jBranchPersonalButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jBranchPersonalButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.ipadx = 6;
		gridBagConstraints.ipady = 6;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(2, 0, 5, 0);
		jBranchPanel.add(jBranchPersonalButton, gridBagConstraints);

		jBranchAltHistButton.setFont(new java.awt.Font("Helvetica Neue", 1, 12));
		jBranchAltHistButton.setForeground(new java.awt.Color(102, 102, 255));
		jBranchAltHistButton.setText("Create alt-history branch...");
		jBranchAltHistButton.setToolTipText("Create a branch of the world's timeline that truncates historical data on a given date and goes a different way.");
		jBranchAltHistButton.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
		jBranchAltHistButton.setBorderPainted(false);
		jBranchAltHistButton.setContentAreaFilled(false);
		jBranchAltHistButton.setMargin(new java.awt.Insets(2, 5, 2, 5));
		jBranchAltHistButton.setMaximumSize(new java.awt.Dimension(400, 36));
		jBranchAltHistButton.setPreferredSize(new java.awt.Dimension(200, 32));
		jBranchAltHistButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jBranchAltHistButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.ipadx = 6;
		gridBagConstraints.ipady = 6;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(2, 0, 5, 0);
		jBranchPanel.add(jBranchAltHistButton, gridBagConstraints);

		jOpenWorldButton.setFont(new java.awt.Font("Helvetica Neue", 1, 12));
		jOpenWorldButton.setForeground(new java.awt.Color(102, 102, 255));
		jOpenWorldButton.setText("Open existing world...");
		jOpenWorldButton.setToolTipText("");
		jOpenWorldButton.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
		jOpenWorldButton.setBorderPainted(false);
		jOpenWorldButton.setContentAreaFilled(false);
		jOpenWorldButton.setMargin(new java.awt.Insets(2, 5, 2, 5));
		jOpenWorldButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jOpenWorldButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.ipadx = 6;
		gridBagConstraints.ipady = 6;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(2, 0, 5, 30);
		jBranchPanel.add(jOpenWorldButton, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		jExpandedPanel.add(jBranchPanel, gridBagConstraints);

		// The filler gets gridx 0 and a relative gridy, so it lands below the branch panel in
		// column 0. With weighty 1 it takes the leftover height.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
		gridBagConstraints.weighty = 1.0;
		jExpandedPanel.add(filler1, gridBagConstraints);

		add(jExpandedPanel, java.awt.BorderLayout.CENTER);

		// The SOUTH row holds only the toggle button, flush left with no gaps.
		jHangdownPanel.setBackground(new java.awt.Color(0, 255, 0));
		jHangdownPanel.setOpaque(false);
		jHangdownPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));

		jShowExpandedPanelButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/wm_show.png"))); // NOI18N
		jShowExpandedPanelButton.setBorder(null);
		jShowExpandedPanelButton.setBorderPainted(false);
		jShowExpandedPanelButton.setContentAreaFilled(false);
		jShowExpandedPanelButton.setFocusPainted(false);
		jShowExpandedPanelButton.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
		jShowExpandedPanelButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
		jShowExpandedPanelButton.setIconTextGap(0);
		jShowExpandedPanelButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
		jShowExpandedPanelButton.setMaximumSize(new java.awt.Dimension(150, 12));
		jShowExpandedPanelButton.setMinimumSize(new java.awt.Dimension(150, 12));
		jShowExpandedPanelButton.setPreferredSize(new java.awt.Dimension(150, 12));
		jShowExpandedPanelButton.setSelectedIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/wm_hide.png"))); // NOI18N
		jShowExpandedPanelButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		// A click changes the toggle's selection once, which fires one item event and so one
		// expansion toggle.
		jShowExpandedPanelButton.addItemListener(new java.awt.event.ItemListener()
		{
			public void itemStateChanged(java.awt.event.ItemEvent evt)
			{
				jShowExpandedPanelButtonItemStateChanged(evt);
			}
		});
		jHangdownPanel.add(jShowExpandedPanelButton);

		add(jHangdownPanel, java.awt.BorderLayout.SOUTH);
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * Steps the date back ten years on a plain click. Below year -1,000,000 the step grows to
	 * 10,000,000 years, so -2,000,000 reaches -12,000,000. The repeat step started on mouse press
	 * always uses -10.
	 */
	private void jDown1DecadeButtonActionPerformed(java.awt.event.ActionEvent evt)
	{ //GEN-FIRST:event_jDown1DecadeButtonActionPerformed

		// Changes are made to a copy from copyCurrentDate and only take effect when the copy is
		// passed back to setCurrentDate.
		CalendarDate.Editable newDate = jTimelineSelector.copyCurrentDate();

		if (newDate.year() < -1000000)
		{
			newDate.add(Calendar.YEAR,
				-10000000);
		}
		else
		{
			newDate.add(Calendar.YEAR, -10); // Move down ten years
		}

		jTimelineSelector.setCurrentDate(newDate); //
	}//GEN-LAST:event_jDown1DecadeButtonActionPerformed

	/**
	 * Steps back one year, or 1,000,000 years when the year is already below -1,000,000. For
	 * example, -1,500,000 becomes -2,500,000.
	 */
	private void jDown1YearButtonActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_jDown1YearButtonActionPerformed

		CalendarDate.Editable newDate = jTimelineSelector.copyCurrentDate();

		if (newDate.year() < -1000000)
		{
			newDate.add(Calendar.YEAR,
				-1000000);
		}
		else
		{
			newDate.add(Calendar.YEAR, -1); // Move down a year
		}

		jTimelineSelector.setCurrentDate(newDate); //
	}//GEN-LAST:event_jDown1YearButtonActionPerformed

	/**
	 * Steps back one month on a copy of the date. No year threshold applies to months.
	 */
	private void jDown1MonthButtonActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_jDown1MonthButtonActionPerformed

		CalendarDate.Editable newDate = jTimelineSelector.copyCurrentDate();

		newDate.add(Calendar.MONTH, -1);

		jTimelineSelector.setCurrentDate(newDate); //
	}//GEN-LAST:event_jDown1MonthButtonActionPerformed

	/**
	 * One-day step back on click. The held-button repeat for the same step is started in
	 * jDown1DayButtonMousePressed.
	 */
	private void jDown1DayButtonActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_jDown1DayButtonActionPerformed
		CalendarDate.Editable newDate = jTimelineSelector.copyCurrentDate();

		newDate.add(Calendar.DATE, -1);

		jTimelineSelector.setCurrentDate(newDate); //
	}//GEN-LAST:event_jDown1DayButtonActionPerformed

	/**
	 * One-day step forward on click. Holding the button also runs the repeat from
	 * jUp1DayButtonMousePressed.
	 */
	private void jUp1DayButtonActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_jUp1DayButtonActionPerformed
		CalendarDate.Editable newDate = jTimelineSelector.copyCurrentDate();

		newDate.add(Calendar.DATE, 1);

		jTimelineSelector.setCurrentDate(newDate); //
	}//GEN-LAST:event_jUp1DayButtonActionPerformed

	/**
	 * One-month step forward on click, with no year threshold.
	 */
	private void jUp1MonthButtonActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_jUp1MonthButtonActionPerformed
		CalendarDate.Editable newDate = jTimelineSelector.copyCurrentDate();

		newDate.add(Calendar.MONTH, 1);

		jTimelineSelector.setCurrentDate(newDate); //
	}//GEN-LAST:event_jUp1MonthButtonActionPerformed

	/**
	 * Mirror of the down-year step: +1 normally, or +1,000,000 below year -1,000,000. For example,
	 * -1,500,000 becomes -500,000.
	 */
	private void jUp1YearButtonActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_jUp1YearButtonActionPerformed
		CalendarDate.Editable newDate = jTimelineSelector.copyCurrentDate();

		if (newDate.year() < -1000000)
		{
			newDate.add(Calendar.YEAR,
				1000000);
		}
		else
		{
			newDate.add(Calendar.YEAR,
				1); // Move up a year
		}

		jTimelineSelector.setCurrentDate(newDate); //
	}//GEN-LAST:event_jUp1YearButtonActionPerformed

	/**
	 * Adds 10 years, or 10,000,000 when the year is below -1,000,000. For example, -15,000,000
	 * becomes -5,000,000.
	 */
	private void jUp1DecadeButtonActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_jUp1DecadeButtonActionPerformed

		CalendarDate.Editable newDate = jTimelineSelector.copyCurrentDate();

		if (newDate.year() < -1000000)
		{
			newDate.add(Calendar.YEAR,
				10000000);
		}
		else
		{
			newDate.add(Calendar.YEAR, 10); // Move up ten years
		}

		jTimelineSelector.setCurrentDate(newDate); //
	}//GEN-LAST:event_jUp1DecadeButtonActionPerformed

	/**
	 * Leaving the adjust panel ghosts every arrow and returns the labels to yellow.
	 */
	private void jAdjustPanelMouseExited(java.awt.event.MouseEvent evt)
	{ //GEN-FIRST:event_jAdjustPanelMouseExited
		syncCurrentDateButtons(false, null);
	}//GEN-LAST:event_jAdjustPanelMouseExited

	/**
	 * Entering the panel shows normal arrows with none highlighted.
	 */
	private void jAdjustPanelMouseEntered(java.awt.event.MouseEvent evt)
	{ //GEN-FIRST:event_jAdjustPanelMouseEntered
		syncCurrentDateButtons(true, null);
	}//GEN-LAST:event_jAdjustPanelMouseEntered

	private void formMouseClicked(java.awt.event.MouseEvent evt)
	{ //GEN-FIRST:event_formMouseClicked
	}//GEN-LAST:event_formMouseClicked

	/**
	 * Toggles relative to isDetailPanelExpanded, which changes only when an animation reaches its
	 * goal. Requests arriving mid-animation are sorted out by the interlock in
	 * setDetailPanelExpanded. The open-world-menu tip is marked as performed on every toggle.
	 */
	private void jShowExpandedPanelButtonItemStateChanged(
		java.awt.event.ItemEvent evt)
	{ //GEN-FIRST:event_jShowExpandedPanelButtonItemStateChanged

		setDetailPanelExpanded(!getDetailPanelExpanded());
		Tips.performedAction(Tips.Tip.OPEN_WORLD_MENU);
	}//GEN-LAST:event_jShowExpandedPanelButtonItemStateChanged

	/**
	 * Ignored while any world is loading, so a switch cannot start on top of a load. Otherwise
	 * every directory world whose name equals the action command is passed to setWorld. If two
	 * worlds share a name, each match is set in turn and the last stays current.
	 */
	private void jSwitchToAlternateWorldButton1ActionPerformed(
		java.awt.event.ActionEvent evt)
	{ //GEN-FIRST:event_jSwitchToAlternateWorldButton1ActionPerformed

		if (org.cymetix.kernal.io.WorldPersistence.isAnyWorldLoading())
		{
			return;
		}

		for (World w : Directory.getWorlds())
		{
			if (w.name().equals(evt.getActionCommand()))
			{
				setWorld(w);
			}
		}

	}//GEN-LAST:event_jSwitchToAlternateWorldButton1ActionPerformed

	/**
	 * Same loading check and name lookup as the first slot's handler.
	 */
	private void jSwitchToAlternateWorldButton2ActionPerformed(
		java.awt.event.ActionEvent evt)
	{ //GEN-FIRST:event_jSwitchToAlternateWorldButton2ActionPerformed

		if (org.cymetix.kernal.io.WorldPersistence.isAnyWorldLoading())
		{
			return;
		}

		for (World w : Directory.getWorlds())
		{
			if (w.name().equals(evt.getActionCommand()))
			{
				setWorld(w);
			}
		}

	}//GEN-LAST:event_jSwitchToAlternateWorldButton2ActionPerformed

	/**
	 * Same lookup for slot 3.
	 */
	private void jSwitchToAlternateWorldButton3ActionPerformed(
		java.awt.event.ActionEvent evt)
	{ //GEN-FIRST:event_jSwitchToAlternateWorldButton3ActionPerformed

		if (org.cymetix.kernal.io.WorldPersistence.isAnyWorldLoading())
		{
			return;
		}

		for (World w : Directory.getWorlds())
		{
			if (w.name().equals(evt.getActionCommand()))
			{
				setWorld(w);
			}
		}

	}//GEN-LAST:event_jSwitchToAlternateWorldButton3ActionPerformed

	/**
	 * Same lookup for slot 4.
	 */
	private void jSwitchToAlternateWorldButton4ActionPerformed(
		java.awt.event.ActionEvent evt)
	{ //GEN-FIRST:event_jSwitchToAlternateWorldButton4ActionPerformed

		if (org.cymetix.kernal.io.WorldPersistence.isAnyWorldLoading())
		{
			return;
		}

		for (World w : Directory.getWorlds())
		{
			if (w.name().equals(evt.getActionCommand()))
			{
				setWorld(w);
			}
		}

	}//GEN-LAST:event_jSwitchToAlternateWorldButton4ActionPerformed

	/**
	 * Same lookup for slot 5.
	 */
	private void jSwitchToAlternateWorldButton5ActionPerformed(
		java.awt.event.ActionEvent evt)
	{ //GEN-FIRST:event_jSwitchToAlternateWorldButton5ActionPerformed

		if (org.cymetix.kernal.io.WorldPersistence.isAnyWorldLoading())
		{
			return;
		}

		for (World w : Directory.getWorlds())
		{
			if (w.name().equals(evt.getActionCommand()))
			{
				setWorld(w);
			}
		}

	}//GEN-LAST:event_jSwitchToAlternateWorldButton5ActionPerformed

	/**
	 * Highlights this button's left arrow and colours the year label, because decade steps count
	 * as year changes for the label colouring.
	 */
	private void jDown1DecadeButtonMouseEntered(java.awt.event.MouseEvent evt)
	{ //GEN-FIRST:event_jDown1DecadeButtonMouseEntered
		syncCurrentDateButtons(true, this.jDown1DecadeButton);
	}//GEN-LAST:event_jDown1DecadeButtonMouseEntered

	/**
	 * Passing true keeps the arrows normal. If the pointer has also left the adjust panel, that
	 * panel's exit handler ghosts them.
	 */
	private void jDown1DecadeButtonMouseExited(java.awt.event.MouseEvent evt)
	{ //GEN-FIRST:event_jDown1DecadeButtonMouseExited
		syncCurrentDateButtons(true, null);
	}//GEN-LAST:event_jDown1DecadeButtonMouseExited

	/**
	 * Highlights the year arrow and the year label.
	 */
	private void jDown1YearButtonMouseEntered(java.awt.event.MouseEvent evt)
	{ //GEN-FIRST:event_jDown1YearButtonMouseEntered
		syncCurrentDateButtons(true, jDown1YearButton);
	}//GEN-LAST:event_jDown1YearButtonMouseEntered

	private void jDown1YearButtonMouseExited(java.awt.event.MouseEvent evt)
	{ //GEN-FIRST:event_jDown1YearButtonMouseExited
		syncCurrentDateButtons(true, null);
	}//GEN-LAST:event_jDown1YearButtonMouseExited

	/**
	 * Highlights the month arrow and colours the month label.
	 */
	private void jDown1MonthButtonMouseEntered(java.awt.event.MouseEvent evt)
	{ //GEN-FIRST:event_jDown1MonthButtonMouseEntered
		syncCurrentDateButtons(true, jDown1MonthButton);
	}//GEN-LAST:event_jDown1MonthButtonMouseEntered

	private void jDown1MonthButtonMouseExited(java.awt.event.MouseEvent evt)
	{ //GEN-FIRST:event_jDown1MonthButtonMouseExited
		syncCurrentDateButtons(true, null);
	}//GEN-LAST:event_jDown1MonthButtonMouseExited

	/**
	 * Highlights the day arrow and colours the day label.
	 */
	private void jDown1DayButtonMouseEntered(java.awt.event.MouseEvent evt)
	{ //GEN-FIRST:event_jDown1DayButtonMouseEntered
		syncCurrentDateButtons(true, jDown1DayButton);
	}//GEN-LAST:event_jDown1DayButtonMouseEntered

	private void jDown1DayButtonMouseExited(java.awt.event.MouseEvent evt)
	{ //GEN-FIRST:event_jDown1DayButtonMouseExited
		syncCurrentDateButtons(true, null);
	}//GEN-LAST:event_jDown1DayButtonMouseExited

	/**
	 * Right-side counterpart for the day arrow.
	 */
	private void jUp1DayButtonMouseEntered(java.awt.event.MouseEvent evt)
	{ //GEN-FIRST:event_jUp1DayButtonMouseEntered
		syncCurrentDateButtons(true, jUp1DayButton);
	}//GEN-LAST:event_jUp1DayButtonMouseEntered

	private void jUp1DayButtonMouseExited(java.awt.event.MouseEvent evt)
	{ //GEN-FIRST:event_jUp1DayButtonMouseExited
		syncCurrentDateButtons(true, null);
	}//GEN-LAST:event_jUp1DayButtonMouseExited

	/**
	 * Right-side counterpart for the month arrow.
	 */
	private void jUp1MonthButtonMouseEntered(java.awt.event.MouseEvent evt)
	{ //GEN-FIRST:event_jUp1MonthButtonMouseEntered
		syncCurrentDateButtons(true, jUp1MonthButton);
	}//GEN-LAST:event_jUp1MonthButtonMouseEntered

	private void jUp1MonthButtonMouseExited(java.awt.event.MouseEvent evt)
	{ //GEN-FIRST:event_jUp1MonthButtonMouseExited
		syncCurrentDateButtons(true, null);
	}//GEN-LAST:event_jUp1MonthButtonMouseExited

	/**
	 * Right-side counterpart for the year arrow.
	 */
	private void jUp1YearButtonMouseEntered(java.awt.event.MouseEvent evt)
	{ //GEN-FIRST:event_jUp1YearButtonMouseEntered
		syncCurrentDateButtons(true, jUp1YearButton);
	}//GEN-LAST:event_jUp1YearButtonMouseEntered

	private void jUp1YearButtonMouseExited(java.awt.event.MouseEvent evt)
	{ //GEN-FIRST:event_jUp1YearButtonMouseExited
		syncCurrentDateButtons(true, null);
	}//GEN-LAST:event_jUp1YearButtonMouseExited

	/**
	 * Right-side counterpart for the decade arrow, which also colours the year label.
	 */
	private void jUp1DecadeButtonMouseEntered(java.awt.event.MouseEvent evt)
	{ //GEN-FIRST:event_jUp1DecadeButtonMouseEntered
		syncCurrentDateButtons(true, jUp1DecadeButton);
	}//GEN-LAST:event_jUp1DecadeButtonMouseEntered

	private void jUp1DecadeButtonMouseExited(java.awt.event.MouseEvent evt)
	{ //GEN-FIRST:event_jUp1DecadeButtonMouseExited
		syncCurrentDateButtons(true, null);
	}//GEN-LAST:event_jUp1DecadeButtonMouseExited

	/**
	 * Pressing starts a repeat that steps forward a day after two seconds and then once a second
	 * until release. The click action adds its own step on release. Holding for 3.5 seconds
	 * therefore moves three days: timer ticks at 2 and 3 seconds, plus the click.
	 */
	private void jUp1DayButtonMousePressed(java.awt.event.MouseEvent evt)
	{ //GEN-FIRST:event_jUp1DayButtonMousePressed

		// Start timing, step forward if the user holds it down
		doDelayedTimestep(new ActionListener()
		{

			@Override
			public void actionPerformed(
				java.awt.event.ActionEvent evt)
			{

				// Qualifying with WorldTimelineManager.this reaches the same field as the bare
				// name used in the decade handler.
				CalendarDate.Editable newDate = WorldTimelineManager.this.jTimelineSelector.copyCurrentDate();

				newDate.add(Calendar.DATE, 1);

				WorldTimelineManager.this.jTimelineSelector.setCurrentDate(newDate); //
			}
		});
	}//GEN-LAST:event_jUp1DayButtonMousePressed

	/**
	 * Swing delivers the release to the component that received the press, even if the pointer has
	 * moved off it, so the repeat stops however the press ends.
	 */
	private void jUp1DayButtonMouseReleased(java.awt.event.MouseEvent evt)
	{//GEN-FIRST:event_jUp1DayButtonMouseReleased
		// ALWAYS cancel delayed timestep!
		cancelDelayedTimestep();
	}//GEN-LAST:event_jUp1DayButtonMouseReleased

	/**
	 * Same repeat scheme as the day button, one month per tick.
	 */
	private void jUp1MonthButtonMousePressed(java.awt.event.MouseEvent evt)
	{ //GEN-FIRST:event_jUp1MonthButtonMousePressed

		// Start timing, step forward if the user holds it down
		this.doDelayedTimestep(new ActionListener()
		{

			@Override
			public void actionPerformed(
				java.awt.event.ActionEvent evt)
			{

				CalendarDate.Editable newDate = WorldTimelineManager.this.jTimelineSelector.copyCurrentDate();

				newDate.add(Calendar.MONTH, 1);

				WorldTimelineManager.this.jTimelineSelector.setCurrentDate(newDate);
			}
		});
	}//GEN-LAST:event_jUp1MonthButtonMousePressed

	private void jUp1MonthButtonMouseReleased(java.awt.event.MouseEvent evt)
	{ //GEN-FIRST:event_jUp1MonthButtonMouseReleased

		// ALWAYS cancel delayed timestep!
		cancelDelayedTimestep();
	}//GEN-LAST:event_jUp1MonthButtonMouseReleased

	/**
	 * Same repeat scheme, one year per tick, without the deep-past threshold of the click handler.
	 */
	private void jUp1YearButtonMousePressed(java.awt.event.MouseEvent evt)
	{ //GEN-FIRST:event_jUp1YearButtonMousePressed

		// Start timing, step forward if the user holds it down
		this.doDelayedTimestep(new ActionListener()
		{

			@Override
			public void actionPerformed(
				java.awt.event.ActionEvent evt)
			{

				CalendarDate.Editable newDate = WorldTimelineManager.this.jTimelineSelector.copyCurrentDate();
				newDate.add(Calendar.YEAR, 1);
				WorldTimelineManager.this.jTimelineSelector.setCurrentDate(newDate);
			}
		});
	}//GEN-LAST:event_jUp1YearButtonMousePressed

	private void jUp1YearButtonMouseReleased(java.awt.event.MouseEvent evt)
	{//GEN-FIRST:event_jUp1YearButtonMouseReleased
		// ALWAYS cancel delayed timestep!
		cancelDelayedTimestep();
	}//GEN-LAST:event_jUp1YearButtonMouseReleased

	/**
	 * Same repeat scheme, ten years per tick, without the click handler's threshold.
	 */
	private void jUp1DecadeButtonMousePressed(java.awt.event.MouseEvent evt)
	{//GEN-FIRST:event_jUp1DecadeButtonMousePressed
		// Start timing, step forward if the user holds it down
		this.doDelayedTimestep(new ActionListener()
		{

			@Override
			public void actionPerformed(
				java.awt.event.ActionEvent evt)
			{

				CalendarDate.Editable newDate = jTimelineSelector.copyCurrentDate();
				newDate.add(Calendar.YEAR, 10);
				jTimelineSelector.setCurrentDate(newDate);
			}
		});
	}//GEN-LAST:event_jUp1DecadeButtonMousePressed

	private void jUp1DecadeButtonMouseReleased(java.awt.event.MouseEvent evt)
	{ //GEN-FIRST:event_jUp1DecadeButtonMouseReleased
		// ALWAYS cancel delayed timestep!
		cancelDelayedTimestep();
	}//GEN-LAST:event_jUp1DecadeButtonMouseReleased

	/**
	 * Backward day repeat. It replaces any repeat still running, because all buttons share one
	 * timer.
	 */
	private void jDown1DayButtonMousePressed(java.awt.event.MouseEvent evt)
	{ //GEN-FIRST:event_jDown1DayButtonMousePressed

		// Start timing, step back if the user holds it down
		doDelayedTimestep(new ActionListener()
		{

			@Override
			public void actionPerformed(
				java.awt.event.ActionEvent evt)
			{

				CalendarDate.Editable newDate = WorldTimelineManager.this.jTimelineSelector.copyCurrentDate();

				newDate.add(Calendar.DATE, -1);

				WorldTimelineManager.this.jTimelineSelector.setCurrentDate(newDate); //
			}
		});
	}//GEN-LAST:event_jDown1DayButtonMousePressed

	private void jDown1DayButtonMouseReleased(java.awt.event.MouseEvent evt)
	{//GEN-FIRST:event_jDown1DayButtonMouseReleased
		// ALWAYS cancel delayed timestep!
		cancelDelayedTimestep();
	}//GEN-LAST:event_jDown1DayButtonMouseReleased

	/**
	 * Backward month repeat.
	 */
	private void jDown1MonthButtonMousePressed(java.awt.event.MouseEvent evt)
	{ //GEN-FIRST:event_jDown1MonthButtonMousePressed

		// Start timing, step back if the user holds it down
		this.doDelayedTimestep(new ActionListener()
		{

			@Override
			public void actionPerformed(
				java.awt.event.ActionEvent evt)
			{

				CalendarDate.Editable newDate = WorldTimelineManager.this.jTimelineSelector.copyCurrentDate();

				newDate.add(Calendar.MONTH, -1);

				WorldTimelineManager.this.jTimelineSelector.setCurrentDate(newDate);
			}
		});
	}//GEN-LAST:event_jDown1MonthButtonMousePressed

	private void jDown1MonthButtonMouseReleased(java.awt.event.MouseEvent evt)
	{ //GEN-FIRST:event_jDown1MonthButtonMouseReleased

		// ALWAYS cancel delayed timestep!
		cancelDelayedTimestep();
	}//GEN-LAST:event_jDown1MonthButtonMouseReleased

	/**
	 * The repeat step is a plain -1 year with no -1,000,000 threshold, unlike
	 * jDown1YearButtonActionPerformed.
	 */
	private void jDown1YearButtonMousePressed(java.awt.event.MouseEvent evt)
	{//GEN-FIRST:event_jDown1YearButtonMousePressed

		// Start timing, step back if the user holds it down
		this.doDelayedTimestep(new ActionListener()
		{

			@Override
			public void actionPerformed(
				java.awt.event.ActionEvent evt)
			{

				CalendarDate.Editable newDate = WorldTimelineManager.this.jTimelineSelector.copyCurrentDate();
				newDate.add(Calendar.YEAR,
					-1);
				WorldTimelineManager.this.jTimelineSelector.setCurrentDate(newDate);
			}
		});
	}//GEN-LAST:event_jDown1YearButtonMousePressed

	private void jDown1YearButtonMouseReleased(java.awt.event.MouseEvent evt)
	{//GEN-FIRST:event_jDown1YearButtonMouseReleased
		// ALWAYS cancel delayed timestep!
		cancelDelayedTimestep();
	}//GEN-LAST:event_jDown1YearButtonMouseReleased

	/**
	 * The repeat step is a plain -10 years. Only the click handler switches to the large deep-past
	 * step.
	 */
	private void jDown1DecadeButtonMousePressed(java.awt.event.MouseEvent evt)
	{//GEN-FIRST:event_jDown1DecadeButtonMousePressed
		// Start timing, step back if the user holds it down
		this.doDelayedTimestep(new ActionListener()
		{

			@Override
			public void actionPerformed(
				java.awt.event.ActionEvent evt)
			{

				CalendarDate.Editable newDate = WorldTimelineManager.this.jTimelineSelector.copyCurrentDate();
				newDate.add(Calendar.YEAR,
					-10);
				WorldTimelineManager.this.jTimelineSelector.setCurrentDate(newDate);
			}
		});
	}//GEN-LAST:event_jDown1DecadeButtonMousePressed

	/**
	 * Stops the decade repeat. This is the same call every release handler makes.
	 */
	private void jDown1DecadeButtonMouseReleased(java.awt.event.MouseEvent evt)
	{ //GEN-FIRST:event_jDown1DecadeButtonMouseReleased
		cancelDelayedTimestep();
	}//GEN-LAST:event_jDown1DecadeButtonMouseReleased

	/**
	 * All three date labels open the same popup through openDatePopup.
	 */
	private void jCurrentYearLabelMouseClicked(java.awt.event.MouseEvent evt)
	{//GEN-FIRST:event_jCurrentYearLabelMouseClicked

		openDatePopup();
	}//GEN-LAST:event_jCurrentYearLabelMouseClicked

	private void jCurrentDayLabelMouseClicked(java.awt.event.MouseEvent evt)
	{//GEN-FIRST:event_jCurrentDayLabelMouseClicked

		openDatePopup();
	}//GEN-LAST:event_jCurrentDayLabelMouseClicked

	private void jCurrentMonthLabelMouseClicked(java.awt.event.MouseEvent evt)
	{//GEN-FIRST:event_jCurrentMonthLabelMouseClicked

		openDatePopup();
	}//GEN-LAST:event_jCurrentMonthLabelMouseClicked

	/**
	 * Backward century repeat, 100 years per tick after the two-second wait.
	 */
	private void jDown1CenturyButtonMousePressed(java.awt.event.MouseEvent evt)
	{//GEN-FIRST:event_jDown1CenturyButtonMousePressed
		// Start timing, step back the century if the user holds it down
		this.doDelayedTimestep(new ActionListener()
		{

			@Override
			public void actionPerformed(
				java.awt.event.ActionEvent evt)
			{

				CalendarDate.Editable newDate = WorldTimelineManager.this.jTimelineSelector.copyCurrentDate();
				newDate.add(Calendar.YEAR,
					-100);
				WorldTimelineManager.this.jTimelineSelector.setCurrentDate(newDate);
			}
		});
	}//GEN-LAST:event_jDown1CenturyButtonMousePressed

	private void jDown1CenturyButtonMouseReleased(java.awt.event.MouseEvent evt)
	{//GEN-FIRST:event_jDown1CenturyButtonMouseReleased

		// ALWAYS cancel delayed timestep!
		cancelDelayedTimestep();
	}//GEN-LAST:event_jDown1CenturyButtonMouseReleased

	/**
	 * Keeps normal arrows on exit; the adjust panel's own handler ghosts them if the pointer
	 * leaves the panel as well.
	 */
	private void jDown1CenturyButtonMouseExited(java.awt.event.MouseEvent evt)
	{//GEN-FIRST:event_jDown1CenturyButtonMouseExited

		syncCurrentDateButtons(true, null);
	}//GEN-LAST:event_jDown1CenturyButtonMouseExited

	private void jDown1CenturyButtonMouseEntered(java.awt.event.MouseEvent evt)
	{//GEN-FIRST:event_jDown1CenturyButtonMouseEntered

		syncCurrentDateButtons(true, jDown1CenturyButton);
	}//GEN-LAST:event_jDown1CenturyButtonMouseEntered

	/**
	 * The century click step has no threshold. syncCurrentDate hides the century buttons once the
	 * year reaches -1,000,000 or less.
	 */
	private void jDown1CenturyButtonActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_jDown1CenturyButtonActionPerformed

		CalendarDate.Editable newDate = jTimelineSelector.copyCurrentDate();

		newDate.add(Calendar.YEAR, -100); // Move down a one century

		jTimelineSelector.setCurrentDate(newDate); //
	}//GEN-LAST:event_jDown1CenturyButtonActionPerformed

	/**
	 * Forward century repeat, 100 years per tick.
	 */
	private void jUp1CenturyButtonMousePressed(java.awt.event.MouseEvent evt)
	{//GEN-FIRST:event_jUp1CenturyButtonMousePressed
		// Start timing, step forward the century if the user holds it down
		this.doDelayedTimestep(new ActionListener()
		{

			@Override
			public void actionPerformed(
				java.awt.event.ActionEvent evt)
			{

				CalendarDate.Editable newDate = WorldTimelineManager.this.jTimelineSelector.copyCurrentDate();
				newDate.add(Calendar.YEAR,
					100);
				WorldTimelineManager.this.jTimelineSelector.setCurrentDate(newDate);
			}
		});
	}//GEN-LAST:event_jUp1CenturyButtonMousePressed

	private void jUp1CenturyButtonMouseReleased(java.awt.event.MouseEvent evt)
	{//GEN-FIRST:event_jUp1CenturyButtonMouseReleased
		// ALWAYS cancel delayed timestep!
		cancelDelayedTimestep();
	}//GEN-LAST:event_jUp1CenturyButtonMouseReleased

	private void jUp1CenturyButtonMouseExited(java.awt.event.MouseEvent evt)
	{//GEN-FIRST:event_jUp1CenturyButtonMouseExited
		syncCurrentDateButtons(true, null);
	}//GEN-LAST:event_jUp1CenturyButtonMouseExited

	private void jUp1CenturyButtonMouseEntered(java.awt.event.MouseEvent evt)
	{//GEN-FIRST:event_jUp1CenturyButtonMouseEntered
		syncCurrentDateButtons(true, jUp1CenturyButton);
	}//GEN-LAST:event_jUp1CenturyButtonMouseEntered

	/**
	 * One-century step forward on click.
	 */
	private void jUp1CenturyButtonActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_jUp1CenturyButtonActionPerformed
		CalendarDate.Editable newDate = jTimelineSelector.copyCurrentDate();

		newDate.add(Calendar.YEAR,
			100); // Move up a century

		jTimelineSelector.setCurrentDate(newDate);
	}//GEN-LAST:event_jUp1CenturyButtonActionPerformed

	/**
	 * Marks the branch tip as done, opens a WorldBrancher in a dialog over this root pane, and
	 * makes the branch it reports the global current world. The listener casts the event to
	 * WorldIdentifiedEvent, so the brancher must report completion with that event type.
	 */
	private void jBranchButtonActionPerformed(java.awt.event.ActionEvent evt)
	{ //GEN-FIRST:event_jBranchButtonActionPerformed
		org.cymetix.manager.util.tools.Tips.performedAction(
			org.cymetix.manager.util.tools.Tips.Tip.BRANCH_WORLD);

		WorldBrancher brancher = new WorldBrancher();

		brancher.addCompletionListener(new WorldListener()
		{

			@Override
			public void worldChanged(WorldEvent e)
			{
				Directory.setCurrentWorld(((WorldEvent.WorldIdentifiedEvent) e).getWorld());
			}

		});

		org.cymetix.manager.util.DialogFrame.show(brancher, this.getRootPane(), "Branch the Current World's Timeline");
	}//GEN-LAST:event_jBranchButtonActionPerformed

	/**
	 * Identical steps to jBranchButtonActionPerformed: same tip, same brancher, same listener and
	 * same dialog title.
	 */
	private void jBranchPersonalButtonActionPerformed(java.awt.event.ActionEvent evt)
	{ //GEN-FIRST:event_jBranchPersonalButtonActionPerformed
		org.cymetix.manager.util.tools.Tips.performedAction(
			org.cymetix.manager.util.tools.Tips.Tip.BRANCH_WORLD);

		WorldBrancher brancher = new WorldBrancher();

		brancher.addCompletionListener(new WorldListener()
		{

			@Override
			public void worldChanged(WorldEvent e)
			{
				Directory.setCurrentWorld(((WorldEvent.WorldIdentifiedEvent) e).getWorld());
			}

		});

		org.cymetix.manager.util.DialogFrame.show(brancher, this.getRootPane(), "Branch the Current World's Timeline");
	}//GEN-LAST:event_jBranchPersonalButtonActionPerformed

	/**
	 * Same steps again for the alt-history button.
	 */
	private void jBranchAltHistButtonActionPerformed(java.awt.event.ActionEvent evt)
	{ //GEN-FIRST:event_jBranchAltHistButtonActionPerformed
		org.cymetix.manager.util.tools.Tips.performedAction(
			org.cymetix.manager.util.tools.Tips.Tip.BRANCH_WORLD);

		WorldBrancher brancher = new WorldBrancher();

		brancher.addCompletionListener(new WorldListener()
		{

			@Override
			public void worldChanged(WorldEvent e)
			{
				Directory.setCurrentWorld(((WorldEvent.WorldIdentifiedEvent) e).getWorld());
			}

		});

		org.cymetix.manager.util.DialogFrame.show(brancher, this.getRootPane(), "Branch the Current World's Timeline");
	}//GEN-LAST:event_jBranchAltHistButtonActionPerformed

	/**
	 * Opens the world file selector. The world it reports becomes the global current world, with
	 * the same WorldIdentifiedEvent cast as the branch handlers.
	 */
	private void jOpenWorldButtonActionPerformed(java.awt.event.ActionEvent evt)
	{ //GEN-FIRST:event_jOpenWorldButtonActionPerformed
		WorldFileSelector.open(new WorldListener()
		{
			@Override
			public void worldChanged(WorldEvent e)
			{
				Directory.setCurrentWorld(((WorldEvent.WorldIdentifiedEvent) e).getWorld());
			}

		});
	}//GEN-LAST:event_jOpenWorldButtonActionPerformed

	/**
	 * Whether the detail panel is currently expanded.
	 */
	private boolean isDetailPanelExpanded = false;

	/**
	 * Set while an expansion animation is running.
	 */
	private boolean interlock_setDetailPanelExpanded = false;

	/**
	 * Used to issue a reversal to the panel when the reversal is not able to
	 * be performed immediatly due to a current animation interrupting doing so.
	 */
	private boolean isDetailPanelExpansionReversalRequested = false;

	/**
	 * Returns <code>true</code> if the detail panel is expanded.
	 */
	public boolean getDetailPanelExpanded()
	{
		// Reports the state the last animation finished in, not the goal of one still running.
		return isDetailPanelExpanded;
	}

	/**
	 * Sets the expanded/hidden state of the details panel.
	 * //TODO: extract into an animation object
	 */
	public synchronized void setDetailPanelExpanded(
		boolean goalExpandedState)
	{

		// The method is synchronized, so the flag is tested and set under this object's monitor
		// and only one caller starts an animation. Later callers take the else branch until the
		// timer's final tick clears the flag.
		if (interlock_setDetailPanelExpanded == false)
		{
			interlock_setDetailPanelExpanded = true;
		}
		else
		{
			// The request is compared with the detail area's current visibility. A request that
			// differs is remembered and replayed after the running animation ends. A matching
			// request is dropped.
			if (goalExpandedState != jExpandedPanel.isVisible())
			{
				/*
				 * An animation is running and the request reverses it, so the
				 * reversal is queued and performed once the running animation ends.
				 */
				isDetailPanelExpansionReversalRequested = true;
			}

			// The early return leaves the running animation and the interlock untouched.
			return;
		};

		// A fresh animation starts with no reversal pending.
		isDetailPanelExpansionReversalRequested = false;

		if (goalExpandedState)
		{
			// When expanding, the area must be visible before the height grows so it is laid out
			// during the animation. When collapsing, it stays visible until the final tick.
			jExpandedPanel.setVisible(goalExpandedState); // Show it; the height is animated below
		};

		/*
		 * We animate the expanded panel up (and back down).
		 */
		final javax.swing.Timer animator = new javax.swing.Timer(10, null);

		// A Swing timer ticks on the event dispatch thread, so the listener can resize components
		// directly. The listener's fields are computed once, when this anonymous object is created
		// at the start of the animation.
		animator.addActionListener(new ActionListener()
		{

			// Closed height is jMainPanel's preferred height plus 12: 65 + 12 = 77 with the size
			// set in initComponents. The 12 matches the hangdown toggle's preferred height.
			int height_closed = jMainPanel.getPreferredSize().height + 12;
			// Expanded height adds the branch row's preferred height and 62 more pixels. With a
			// 40-pixel branch row it is 65 + 40 + 62 = 167.
			int height_expanded = jMainPanel.getPreferredSize().height + jBranchPanel.getPreferredSize().height + 62;
			// The start height is taken from the finished state: the expanded height if
			// isDetailPanelExpanded is set, otherwise the closed height. Both arms of the goal
			// test pick the same way.
			int height_start = goalExpandedState == true ? ((isDetailPanelExpanded == true) ? height_expanded : height_closed)
				: ((isDetailPanelExpanded == true) ? height_expanded : height_closed);
			int height_goal = goalExpandedState == true ? height_expanded : height_closed;
			// The step is an integer quarter of the distance. From 77 to 167 it is 90 / 4 = 22,
			// giving heights 99, 121, 143 and 165, then 187, which passes 167 and snaps to the
			// goal on the fifth tick. The two heights differ by at least 50, so a real move steps
			// at least 12 pixels.
			int height_step = (height_goal - height_start) / 4;
			int height_current = height_start;

			// One Dimension object is reused for every tick, and only its height changes. The 3000
			// width is passed unchanged to all three size setters.
			Dimension d = new Dimension(3000, height_current);

			@Override
			public void actionPerformed(ActionEvent e)
			{

				height_current += height_step;

				// Overshooting either end of the range snaps to the goal. This is how the last
				// partial step lands exactly on height_goal.
				if (height_current < height_closed || height_current > height_expanded)
					height_current = height_goal;

				d.height = height_current;

				// Preferred and minimum sizes steer the parent's layout, and setSize applies the
				// new height at once before the validate below.
				setPreferredSize(d);
				setMinimumSize(d);
				setSize(d);

				// When start equals goal, for example when expanding an already expanded panel,
				// the step is 0 and this branch runs on the first tick.
				if (height_current == height_goal)
				{

					// A collapse hides the detail area only now, after the height has shrunk.
					jExpandedPanel.setVisible(goalExpandedState); // Truly hide it if we're hiding it

					// The stored state changes only here, which is why getDetailPanelExpanded lags
					// behind a running animation.
					isDetailPanelExpanded = goalExpandedState; // The new state is reached

					animator.stop();

					// The interlock is cleared before a queued reversal is replayed, so the
					// recursive call below starts a new animation instead of being dropped.
					interlock_setDetailPanelExpanded = false;

					if (isDetailPanelExpansionReversalRequested)
					{
						isDetailPanelExpansionReversalRequested = false;
						// The replayed request goes the opposite way from the animation that just
						// ended.
						setDetailPanelExpanded(!goalExpandedState);
					}
				};

				// The application frame is revalidated on every tick so surrounding components
				// reflow around the new height.
				validate(); // Revalidate this panel
				ApplicationFrame.getApplicationFrame().validate();
				repaint();
			}
		});

		// start returns immediately. The expansion state and the interlock change only on the
		// final tick.
		animator.start();
	}

	/**
	 * Returns the timeline date selector.
	 */
	public TimelineDateSelector getTimelineDateSelector()
	{
		// Exposes the selector itself, so callers can also change the date through it without
		// calling setCurrentDate.
		return jTimelineSelector;
	}

	/**
	 * Gets the current date
	 */
	public CalendarDate getCurrentDate()
	{
		// Delegates to the selector, since this class keeps no date field of its own.
		return jTimelineSelector.getCurrentDate();
	}

	/**
	 * Sets the current date.
	 *
	 * @param currentDate the new current date
	 */
	public void setCurrentDate(
		CalendarDate.Editable currentDate)
	{
		jTimelineSelector.setCurrentDate(currentDate);
		// Refreshes the labels directly, in addition to the refresh triggered by the selector's
		// property-change listener.
		syncCurrentDate(); // Sync us up with the selector
	}

	/**
	 * Updates indicators related to how the current date is displayed - e.g.
	 * whether centuries, months, are displayed, the day and year text and so forth.
	 */
	private void syncCurrentDate()
	{

		CalendarDate currentDate = jTimelineSelector.getCurrentDate();

		// getYear is read from the stored date. The click handlers use year() on the editable copy
		// with the same -1,000,000 threshold.
		int year = currentDate.getYear();
		// Years above -1,000,000 show month, day and year. At exactly -1,000,000 and below, only
		// the year is shown. For example, -44 displays as 44BC, 1999 as 1999AD and 0 as 0AD, since
		// only negative years get the BC suffix.
		if (year > -1000000)
		{

			// We can display normal units on the date
			int month = currentDate.get(Calendar.MONTH);
			int day = currentDate.get(Calendar.DATE);

			jCurrentMonthLabel.setText(Integer.toString(month));
			jCurrentDayLabel.setText(Integer.toString(day));
			jCurrentYearLabel.setText(Math.abs(year) + (year < 0 ? "BC"
				: "AD"));
		}
		else
		{

			// Months and days aren't shown this far back
			jCurrentMonthLabel.setText("");
			// Blank month and day labels stay in the flow layout, so the year text moves towards
			// the centre.
			jCurrentDayLabel.setText("");
			jCurrentYearLabel.setText(Math.abs(year) + (year < 0 ? "BC"
				: "AD"));
		}

		// Double check that we aren't showing what we would rather not show
		jDown1CenturyButton.setVisible(year > -1000000);
		// Month, day and century buttons and both slashes follow the same test. In the deep-past
		// range only the decade and year arrows remain, and their click handlers switch to their
		// large steps there.
		jDown1MonthButton.setVisible(year > -1000000);
		jDown1DayButton.setVisible(year > -1000000);
		jUp1CenturyButton.setVisible(year > -1000000);
		jUp1MonthButton.setVisible(year > -1000000);
		jUp1DayButton.setVisible(year > -1000000);
		jCurrentDateSlashLabel1.setVisible(year > -1000000);
		jCurrentDateSlashLabel2.setVisible(year > -1000000);

	}

	/**
	 * Highlighted left arrow, shown on the down button under the pointer.
	 */
	private ImageIcon lh = new ImageIcon(getClass().getResource(
		"/org/cymetix/manager/palette/iconset1/arrow_left_highlight.png"));
	/**
	 * Normal left arrow, shown while the pointer is inside the adjust area but not on that button.
	 */
	private ImageIcon ln = new ImageIcon(getClass().getResource(
		"/org/cymetix/manager/palette/iconset1/arrow_left.png"));
	/**
	 * Ghosted left arrow, shown on every down button once the pointer leaves the adjust area.
	 */
	private ImageIcon lg = new ImageIcon(getClass().getResource(
		"/org/cymetix/manager/palette/iconset1/arrow_left_ghosted.png"));
	/**
	 * Highlighted right arrow for the hovered up button.
	 */
	private ImageIcon rh = new ImageIcon(getClass().getResource(
		"/org/cymetix/manager/palette/iconset1/arrow_right_highlight.png"));
	/**
	 * Normal right arrow.
	 */
	private ImageIcon rn = new ImageIcon(getClass().getResource(
		"/org/cymetix/manager/palette/iconset1/arrow_right.png"));
	/**
	 * Ghosted right arrow.
	 */
	private ImageIcon rg = new ImageIcon(getClass().getResource(
		"/org/cymetix/manager/palette/iconset1/arrow_right_ghosted.png"));
	/**
	 * Default label yellow, the same colour initComponents gives the date labels.
	 */
	private Color cn = new Color(255, 255, 0);
	/**
	 * Orange marking the date field that the hovered control changes.
	 */
	private Color ch = new Color(255, 128, 0);

	/**
	 * Sets every arrow's icon and every date label's colour from two inputs. With in false, all
	 * ten arrows are ghosted. With in true, the arrows are normal and only the one equal to button
	 * is highlighted. Labels turn orange when button is one of their controls, whatever in is. For
	 * example, (true, jUp1MonthButton) highlights that right arrow and colours the month label,
	 * and (false, null) ghosts everything and leaves the labels yellow.
	 */
	private void syncCurrentDateButtons(boolean in, JComponent button)
	{

		// Display highlight icons where we should
		jDown1CenturyButton.setIcon((in) ? ((button == jDown1CenturyButton) ? lh : ln) : lg);
		jDown1DecadeButton.setIcon((in) ? ((button == jDown1DecadeButton) ? lh : ln) : lg);
		jDown1YearButton.setIcon((in) ? ((button == jDown1YearButton) ? lh : ln) : lg);
		jDown1MonthButton.setIcon((in) ? ((button == jDown1MonthButton) ? lh : ln) : lg);
		jDown1DayButton.setIcon((in) ? ((button == jDown1DayButton) ? lh : ln) : lg);
		jUp1CenturyButton.setIcon((in) ? ((button == jUp1CenturyButton) ? rh : rn) : rg);
		jUp1DecadeButton.setIcon((in) ? ((button == jUp1DecadeButton) ? rh : rn) : rg);
		jUp1YearButton.setIcon((in) ? ((button == jUp1YearButton) ? rh : rn) : rg);
		jUp1MonthButton.setIcon((in) ? ((button == jUp1MonthButton) ? rh : rn) : rg);
		jUp1DayButton.setIcon((in) ? ((button == jUp1DayButton) ? rh : rn) : rg);

		// Display highlight colors on labels where needed
		boolean cd = (button == jDown1DayButton) || (button == jUp1DayButton);
		boolean cm = (button == jDown1MonthButton) || (button == jUp1MonthButton);
		// Decade, century and the timeline selector all count as year controls, so the year label
		// lights up for any of them.
		boolean cy = (button == jDown1YearButton) || (button == jUp1YearButton)
			|| (button == jDown1DecadeButton) || (button == jUp1DecadeButton)
			|| (button == jDown1CenturyButton) || (button == jUp1CenturyButton)
			|| (button == this.jTimelineSelector);

		jCurrentMonthLabel.setForeground(cm ? ch : cn);
		jCurrentDayLabel.setForeground(cd ? ch : cn);
		jCurrentYearLabel.setForeground(cy ? ch : cn);
	};

	/**
	 * One shared repeat timer serves all ten arrow buttons. Pressing one replaces any repeat still
	 * running from another. It stays null until the first press.
	 */
	private javax.swing.Timer timer = null;

	/**
	 * Starts repeating the given timestep after an initial delay, replacing any
	 * timestep already running.
	 *
	 * @param newTimestepAction the step to repeat
	 */
	private void doDelayedTimestep(ActionListener newTimestepAction)
	{

		// Remove last timer
		if (timer != null)
		{
			// Stopping the old timer first keeps two repeats from ever running at once.
			timer.stop();
		}

		// Install new timer
		timer = new javax.swing.Timer(2000, newTimestepAction);
		// The constructor's 2000 sets both delays. These two lines then make the repeat interval
		// one second while keeping the two-second wait before the first repeat.
		timer.setDelay(1000); // One second delay between timesteps
		timer.setInitialDelay(2000); // Two seconds delay before performing timestep

		// Start it
		timer.start();

	};

	private void cancelDelayedTimestep()
	{

		// Does nothing before the first press, while timer is still null. Stopping an already
		// stopped timer has no effect.
		if (timer != null)
		{
			timer.stop();
		}
	}

	// Edits the properties of the world detail panel and sets up the enclosing panel
	// to show the details of whatever we're set to.
	private World world = null;

	/**
	 * Lock resivced on setWorld to prevent stack overflow through assinments.  This
	 * is needed because when we assign a world, it fires a WorldSwitch event, which
	 * updates the same panel with the current world - i.e. the same world we started
	 * with!  This creates an infinite loop of update - switch - update - switch
	 * - update....
	 */
	private boolean interlock_setWorld = false;

	/**
	 * Returns the world currently associated with this panel
	 */
	public World getWorld()
	{
		// Null until the first setWorld call.
		return world;
	}

	/**
	 * Sets the specified world as the one we're representing in this panel.
	 *
	 * TODO: extract listeners.
	 */
	public synchronized void setWorld(World w)
	{

		// Check: do not allow re-interlock
		if (interlock_setWorld == true)
		{
			// A reentrant call, such as one triggered by the world switch from inside this method,
			// returns without changing anything.
			return;
		}
		else
		{
			interlock_setWorld = true;
		};

		// A) Remove ourselves from the prior world, if we have one
		World priorWorld = world;
		// w is our new world
		if (priorWorld != w)
		{
			// Only a different prior world is detached: its object-specific layer content is
			// removed and this panel stops listening to it. Setting the same world again skips
			// this block but still runs steps B to D.
			if (priorWorld != null)
			{
				ApplicationFrame.getApplicationFrame().getWorldControlLayer().removeAllObjectSpecific(); // Erase prior world
				priorWorld.removeWorldListener(worldEventListener);
			};
		};

		// B) Switch context to the new world
		world = w;
		// w is used without a null check from here on, so callers must pass a non-null world.
		Directory.setCurrentWorld(w); // Switch the global current world
		// The listener is attached to each world passed in. Setting the same world twice registers
		// it again on that world.
		w.addWorldListener(worldEventListener); // Make sure w knows we care about it
		jWorldNameLabel.setText(w.name());
		jWorldNameLabel.setIcon(w.getSmallIcon());
		// Transient worlds show the unsaved warning even when they are editable. Otherwise
		// editable worlds show no text, and all others show READ ONLY.
		jWorldReadWriteStatusLabel.setText(
			(w.isTransient())
			&& (true)
			? "EDITS ARE NOT SAVED BETWEEN SESSIONS"
			: (w.isEditable() == true
			? ""
			: "READ ONLY"));
		this.jTimelineStatusRenderer.setWorld(w);

		// The application frame is told about the new world after this panel's own labels are
		// updated.
		ApplicationFrame.getApplicationFrame().setWorld(w);

		// C) Determine if we need to reconfigure the list of worlds we can switch to
		reconfigureListOfOtherWorlds();

		// D) If the world is empty, expand the detail panel and load it.
		if (world.isEmpty() == true)
		{

			// Disable buttons so we don't alter a currently loading world
			jBranchButton.setEnabled(false);
			// The four link buttons stay disabled until worldEventListener receives
			// WorldLoadedEvent or WorldLoadedExceptionEvent and enables them again.
			jBranchPersonalButton.setEnabled(false);
			jBranchAltHistButton.setEnabled(false);
			jOpenWorldButton.setEnabled(false);

			// Clear the old world unless it's the baseline
			if (priorWorld != null)
			{
				// When switching to an empty world, a non-baseline prior world is cleared, while
				// the baseline keeps its data.
				if (priorWorld.isBaseline() == false)
				{
					priorWorld.clear();
				}
			};

			try
			{
				// This only starts the expansion animation and returns, so loading begins without
				// waiting for it.
				this.setDetailPanelExpanded(true);

				// load is skipped if the model is already loading, so a repeated switch does not
				// start a second load.
				if (world.persistence().isModelLoading() == false)
				{
					world.persistence().load();
				}
			}
			catch (Exception ex)
			{
				// Failures are only printed. The interlock is still released below, and the
				// buttons stay disabled unless a load event later arrives.
				ex.printStackTrace();
			}
		};

		// The lock is released last, so any callback into setWorld during steps A to D is ignored.
		interlock_setWorld = false; // Unlock set World.
	}

	private int worldCount = 1;

	public int getWorldCount()
	{
		return worldCount;
	}

	/**
	 * Attached by setWorld to the shown world and removed from the prior one; it maps event types
	 * to panel reactions. A switch expands the details and reruns setWorld with the directory's
	 * current world. A load result enables the buttons again and expands or collapses the details.
	 * A list or identification change rebuilds the alternate list.
	 */
	private final org.cymetix.api.world.WorldListener worldEventListener = new org.cymetix.api.world.WorldListener()
	{

		@Override
		public void worldChanged(org.cymetix.api.world.WorldEvent e)
		{

			// Detect when the current world has been switched
			if (e instanceof org.cymetix.api.world.WorldEvent.WorldSwitchEvent)
			{
				WorldTimelineManager.this.setDetailPanelExpanded(true); // Expand the detail
				// When the switch came from setWorld itself, the interlock turns this call into a
				// no-op.
				WorldTimelineManager.this.setWorld(org.cymetix.kernal.Directory.getCurrentWorld());
			}
			else if (e instanceof org.cymetix.api.world.WorldEvent.WorldLoadedExceptionEvent)
			{
				// A failed load leaves the details open while restoring the controls.
				WorldTimelineManager.this.setDetailPanelExpanded(true); // Expand the details panel.

				// Re-enable buttons
				jBranchButton.setEnabled(true);
				jBranchPersonalButton.setEnabled(true);
				jBranchAltHistButton.setEnabled(true);
				jOpenWorldButton.setEnabled(true);
			}
			else if (e instanceof org.cymetix.api.world.WorldEvent.WorldLoadedEvent)
			{

				// Collapse the details panel
				WorldTimelineManager.this.setDetailPanelExpanded(false);

				// Re-enable buttons
				jBranchButton.setEnabled(true);
				// A successful load collapses the details and restores the same four buttons as
				// the failure path.
				jBranchPersonalButton.setEnabled(true);
				jBranchAltHistButton.setEnabled(true);
				jOpenWorldButton.setEnabled(true);

			}
			else if (e instanceof org.cymetix.api.world.WorldEvent.WorldListEvent)
			{

				// Update the list of other worlds to add/remove
				reconfigureListOfOtherWorlds();

			}
			else if (e instanceof org.cymetix.api.world.WorldEvent.WorldIdentifiedEvent)
			{

				// Update the list of other worlds to add/remove
				reconfigureListOfOtherWorlds();

			}
		}

	};

	/**
	 * Hides all five alternate-world slots. Nothing here makes a slot visible again, whatever
	 * number of worlds exists.
	 */
	private void reconfigureListOfOtherWorlds()
	{

		// Hide all alternate world panels
		JPanel[] switchPanels =
		{
			jAlternateWorldPanel1,
			jAlternateWorldPanel2,
			jAlternateWorldPanel3,
			jAlternateWorldPanel4,
			jAlternateWorldPanel5
		};

		for (JPanel sp : switchPanels)
		{
			sp.setVisible(false);
		}

	}

}
