/*
 * Provides a Swing panel for entering a date as month / day / year plus an AD/BC era, and for
 * either moving the application display to that date or just recording it. getCalendarDate parses
 * the four text fields into a CalendarDate, or null if they don't parse. setCalendarDate does the
 * reverse and also pushes the date into a static, Preferences-backed recent list of five entries
 * that every instance shares. Six remembered dates, also static and stored under keys
 * RememberedDate1 to RememberedDate6, load lazily on the first getRememberedDate call. A slot is
 * assigned by entering function-key selection mode and clicking an F-label. The jumpToSelectedDate
 * flag picks between moving the display and recording the date. showPopupDateSelector clears that
 * flag and reports the date to a listener when its popup closes.
 */
package org.cymetix.manager.util.selector;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.util.RecentListPersistent;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;

/**
 * Panel whose child components are all created in initComponents, so each constructor calls that
 * first, before anything reads the component fields.
 */
public class DateSelector extends JPanel {

	public DateSelector() {
		// Leaves the fields showing the design-time text set in initComponents (12 / 31 / 2011 AD)
		// and adds nothing to the recent list. The recent buttons keep their placeholder text
		// until the shared list fires a change or updateRecentDateButtons runs.
		initComponents();

		// Init remembered date buttons since we aren't setting anything below
		initRememberedDateButtons();
		
		// Auto update recent buttons.
		recentDates.addListener(recentDateChangeListener);
	}
	
	public DateSelector(CalendarDate date) {
		// A null date is shown as CalendarDate.NOW. setCalendarDate refreshes the recent buttons
		// itself, because the change listener is registered only afterwards, at the end of this
		// constructor.
		initComponents();

		// Init date
		setCalendarDate(date);
		
		// Init remembered date buttons
		initRememberedDateButtons();

		// Auto update recent buttons.
		recentDates.addListener(recentDateChangeListener);
	}
	
	@Override
	public void addNotify() {
		super.addNotify();

		jMonthTextField.requestFocusInWindow();
		jMonthTextField.setText(jMonthTextField.getText());
		jMonthTextField.selectAll();
	}

	@Override
	public boolean requestFocusInWindow() {
		super.requestFocusInWindow();
		
		jMonthTextField.setText(jMonthTextField.getText());
		jMonthTextField.selectAll();
		
		return jMonthTextField.requestFocusInWindow();
	}

	/**
	 * Every component field below is assigned once in initComponents and never reassigned.
	 */
	private javax.swing.Box.Filler filler1;
	private javax.swing.Box.Filler filler2;
	private javax.swing.Box.Filler filler3;
	/**
	 * Text in the month, day and year fields is read by getCalendarDate with Integer.parseInt on
	 * the raw text, not through the formatter's value.
	 */
	private javax.swing.JFormattedTextField jDayTextField;
	private javax.swing.JButton jEraButton;
	/**
	 * Holds the era as "AD" or "BC". getCalendarDate treats only the exact text "BC" as before the
	 * common era.
	 */
	private javax.swing.JTextField jEraTextField;
	private javax.swing.JButton jJumpButton;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JLabel jLabel4;
	private javax.swing.JPanel jMainSelectionPanel;
	/**
	 * Memory buttons 1 to 6 pair with remembered_date indexes 0 to 5 and with labels F1 to F6.
	 */
	private javax.swing.JButton jMemoryButton1;
	private javax.swing.JButton jMemoryButton2;
	private javax.swing.JButton jMemoryButton3;
	private javax.swing.JButton jMemoryButton4;
	private javax.swing.JButton jMemoryButton5;
	private javax.swing.JButton jMemoryButton6;
	private javax.swing.JLabel jMemoryLabel1;
	private javax.swing.JLabel jMemoryLabel2;
	private javax.swing.JLabel jMemoryLabel3;
	private javax.swing.JLabel jMemoryLabel4;
	private javax.swing.JLabel jMemoryLabel5;
	private javax.swing.JLabel jMemoryLabel6;
	private javax.swing.JPanel jMemoryPanel;
	private javax.swing.JButton jMemorySetButton;
	private javax.swing.JFormattedTextField jMonthTextField;
	private javax.swing.JPanel jPanel1;
	/**
	 * Recent buttons 0 to 4 show recentDates entries 0 to 4.
	 */
	private javax.swing.JButton jRecentButton0;
	private javax.swing.JButton jRecentButton1;
	private javax.swing.JButton jRecentButton2;
	private javax.swing.JButton jRecentButton3;
	private javax.swing.JButton jRecentButton4;
	private javax.swing.JPanel jRecentPanel;
	private javax.swing.JSeparator jSeparator1;
	private javax.swing.JSeparator jSeparator2;
	private javax.swing.JFormattedTextField jYearTextField;

	private void initComponents() {
		// Builds the layout top to bottom: date entry row, separator, recent-dates panel,
		// separator, remembered-dates panel. Each listener is an anonymous adapter that just
		// delegates to a private handler further down.
		jMainSelectionPanel = new javax.swing.JPanel();
		// Spacer that is 12 px wide at minimum and preferred size and can stretch to 15 px. It
		// keeps the fields off the panel's left edge.
		filler3 = new javax.swing.Box.Filler(new java.awt.Dimension(12, 0), new java.awt.Dimension(12, 0), new java.awt.Dimension(15, 32767));
		jMonthTextField = new javax.swing.JFormattedTextField();
		jLabel1 = new javax.swing.JLabel();
		jDayTextField = new javax.swing.JFormattedTextField();
		jLabel2 = new javax.swing.JLabel();
		jYearTextField = new javax.swing.JFormattedTextField();
		jPanel1 = new javax.swing.JPanel();
		jEraButton = new javax.swing.JButton();
		jEraTextField = new javax.swing.JTextField();
		filler1 = new javax.swing.Box.Filler(new java.awt.Dimension(10, 0), new java.awt.Dimension(10, 0), new java.awt.Dimension(10, 32767));
		jJumpButton = new javax.swing.JButton();
		filler2 = new javax.swing.Box.Filler(new java.awt.Dimension(12, 0), new java.awt.Dimension(12, 0), new java.awt.Dimension(15, 32767));
		jSeparator1 = new javax.swing.JSeparator();
		jRecentPanel = new javax.swing.JPanel();
		jLabel3 = new javax.swing.JLabel();
		jRecentButton0 = new javax.swing.JButton();
		jRecentButton1 = new javax.swing.JButton();
		jRecentButton2 = new javax.swing.JButton();
		jRecentButton3 = new javax.swing.JButton();
		jRecentButton4 = new javax.swing.JButton();
		jSeparator2 = new javax.swing.JSeparator();
		jMemoryPanel = new javax.swing.JPanel();
		jLabel4 = new javax.swing.JLabel();
		jMemorySetButton = new javax.swing.JButton();
		jMemoryButton1 = new javax.swing.JButton();
		jMemoryLabel1 = new javax.swing.JLabel();
		jMemoryButton2 = new javax.swing.JButton();
		jMemoryLabel2 = new javax.swing.JLabel();
		jMemoryButton3 = new javax.swing.JButton();
		jMemoryLabel3 = new javax.swing.JLabel();
		jMemoryButton4 = new javax.swing.JButton();
		jMemoryLabel4 = new javax.swing.JLabel();
		jMemoryButton5 = new javax.swing.JButton();
		jMemoryLabel5 = new javax.swing.JLabel();
		jMemoryButton6 = new javax.swing.JButton();
		jMemoryLabel6 = new javax.swing.JLabel();

		setFocusCycleRoot(true);
		setPreferredSize(new java.awt.Dimension(352, 165));
		setLayout(new java.awt.GridBagLayout());

		jMainSelectionPanel.setFocusCycleRoot(true);
		// Centred flow with 2 px between components and 8 px above and below them, so the date
		// fields, era and Jump button sit on one line at the preferred panel width.
		jMainSelectionPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 2, 8));
		jMainSelectionPanel.add(filler3);

		// The "#0" pattern has no grouping, so the formatter never inserts separators that
		// Integer.parseInt would reject.
		jMonthTextField.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("#0"))));
		jMonthTextField.setHorizontalAlignment(javax.swing.JFormattedTextField.CENTER);
		// Placeholder value, overwritten by setCalendarDate when the date constructor is used.
		jMonthTextField.setText("12");
		jMonthTextField.setFont(new java.awt.Font("Helvetica Neue", 0, 18)); // NOI18N
		jMonthTextField.setMinimumSize(new java.awt.Dimension(40, 32));
		jMonthTextField.setPreferredSize(new java.awt.Dimension(40, 32));
		// Selecting all on focus means tabbing or clicking into the field lets the next keystroke
		// replace the whole value.
		jMonthTextField.addFocusListener(new java.awt.event.FocusAdapter() {
			@Override
			public void focusGained(java.awt.event.FocusEvent evt) {
				jMonthTextFieldFocusGained(evt);
			}
		});
		// On key release the typed character is already in the text, so the handler can see a
		// trailing "/" and treat it as a move to the next field.
		jMonthTextField.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyReleased(java.awt.event.KeyEvent evt) {
				jMonthTextFieldKeyReleased(evt);
			}
		});
		jMainSelectionPanel.add(jMonthTextField);

		jLabel1.setFont(new java.awt.Font("Helvetica Neue", 0, 18)); // NOI18N
		jLabel1.setText("/");
		jLabel1.setFocusable(false);
		jMainSelectionPanel.add(jLabel1);

		jDayTextField.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("#0"))));
		jDayTextField.setHorizontalAlignment(javax.swing.JFormattedTextField.CENTER);
		jDayTextField.setText("31");
		jDayTextField.setFont(new java.awt.Font("Helvetica Neue", 0, 18)); // NOI18N
		jDayTextField.setMinimumSize(new java.awt.Dimension(40, 32));
		jDayTextField.setPreferredSize(new java.awt.Dimension(40, 32));
		jDayTextField.addFocusListener(new java.awt.event.FocusAdapter() {
			@Override
			public void focusGained(java.awt.event.FocusEvent evt) {
				jDayTextFieldFocusGained(evt);
			}
		});
		jDayTextField.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyReleased(java.awt.event.KeyEvent evt) {
				jDayTextFieldKeyReleased(evt);
			}
		});
		jMainSelectionPanel.add(jDayTextField);

		jLabel2.setFont(new java.awt.Font("Helvetica Neue", 0, 18)); // NOI18N
		jLabel2.setText("/");
		jLabel2.setFocusable(false);
		jMainSelectionPanel.add(jLabel2);

		// "###0" has no grouping, so a year such as 2011 stays "2011" instead of becoming "2,011",
		// which Integer.parseInt would reject.
		jYearTextField.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("###0"))));
		jYearTextField.setHorizontalAlignment(javax.swing.JFormattedTextField.CENTER);
		jYearTextField.setText("2011");
		jYearTextField.setFont(new java.awt.Font("Helvetica Neue", 0, 18)); // NOI18N
		jYearTextField.setMinimumSize(new java.awt.Dimension(60, 32));
		jYearTextField.setPreferredSize(new java.awt.Dimension(60, 32));
		jYearTextField.addFocusListener(new java.awt.event.FocusAdapter() {
			@Override
			public void focusGained(java.awt.event.FocusEvent evt) {
				jYearTextFieldFocusGained(evt);
			}
		});
		jYearTextField.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyReleased(java.awt.event.KeyEvent evt) {
				jYearTextFieldKeyReleased(evt);
			}
		});
		jMainSelectionPanel.add(jYearTextField);

		jPanel1.setLayout(new java.awt.GridBagLayout());

		// Icon-only button that flips the era. Because it is not focusable, Tab moves from the
		// year field straight on without stopping at it.
		jEraButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/203.png"))); // NOI18N
		jEraButton.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
		jEraButton.setBorderPainted(false);
		jEraButton.setContentAreaFilled(false);
		jEraButton.setFocusable(false);
		jEraButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jEraButtonActionPerformed(evt);
			}
		});
		// The era button and the era field below both use grid cell 0,0 of jPanel1, so they share
		// one cell. The button is anchored to the cell's east edge with a 4 px right inset.
		java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 4);
		jPanel1.add(jEraButton, gridBagConstraints);

		jEraTextField.setFont(new java.awt.Font("Helvetica Neue", 0, 18)); // NOI18N
		jEraTextField.setText("AD");
		jEraTextField.setToolTipText("");
		jEraTextField.setMinimumSize(new java.awt.Dimension(64, 32));
		jEraTextField.setPreferredSize(new java.awt.Dimension(64, 32));
		// The era field reacts to focus loss, mouse click, Enter, key press and key typed; each
		// handler rewrites the text to "AD" or "BC".
		jEraTextField.addFocusListener(new java.awt.event.FocusAdapter() {
			@Override
			public void focusLost(java.awt.event.FocusEvent evt) {
				jEraTextFieldFocusLost(evt);
			}
		});
		jEraTextField.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				jEraTextFieldMouseClicked(evt);
			}
		});
		jEraTextField.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jEraTextFieldActionPerformed(evt);
			}
		});
		jEraTextField.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyPressed(java.awt.event.KeyEvent evt) {
				jEraTextFieldKeyPressed(evt);
			}
			@Override
			public void keyTyped(java.awt.event.KeyEvent evt) {
				jEraTextFieldKeyTyped(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		jPanel1.add(jEraTextField, gridBagConstraints);

		jMainSelectionPanel.add(jPanel1);
		jMainSelectionPanel.add(filler1);

		// The Jump button's label becomes "Set" when setJumpToSelectedDate(false) is called, as
		// the popup variant does.
		jJumpButton.setFont(new java.awt.Font("Helvetica Neue", 0, 14)); // NOI18N
		jJumpButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_jump.png"))); // NOI18N
		jJumpButton.setText("Jump");
		jJumpButton.setToolTipText("Jump to the selected date.");
		jJumpButton.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
		jJumpButton.setIconTextGap(6);
		jJumpButton.setMargin(new java.awt.Insets(2, 6, 2, 6));
		jJumpButton.setMaximumSize(new java.awt.Dimension(72, 32));
		jJumpButton.setMinimumSize(new java.awt.Dimension(72, 32));
		jJumpButton.setPreferredSize(new java.awt.Dimension(72, 32));
		jJumpButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jJumpButtonActionPerformed(evt);
			}
		});
		jMainSelectionPanel.add(jJumpButton);
		jMainSelectionPanel.add(filler2);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		// Date entry row at grid row 0, stretched across the panel width.
		add(jMainSelectionPanel, gridBagConstraints);

		jSeparator1.setMinimumSize(new java.awt.Dimension(5, 5));
		jSeparator1.setPreferredSize(new java.awt.Dimension(5, 5));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		// ipady adds 5 px to the separator's height. weighty 1.0 gives the separators any spare
		// vertical space, so the panels between them keep their preferred heights.
		gridBagConstraints.ipady = 5;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		add(jSeparator1, gridBagConstraints);

		// With a nonzero row count GridLayout ignores the column argument and derives the columns
		// itself: 6 components over 2 rows gives ceil(6/2) = 3 columns. The label and the first
		// two buttons form the top row, and the other three buttons form the bottom row.
		jRecentPanel.setLayout(new java.awt.GridLayout(2, 4));

		jLabel3.setFont(new java.awt.Font("Helvetica Neue", 1, 11)); // NOI18N
		jLabel3.setForeground(new java.awt.Color(102, 102, 102));
		jLabel3.setText(" Recent dates:");
		jRecentPanel.add(jLabel3);

		jRecentButton0.setFont(new java.awt.Font("Helvetica Neue", 0, 11)); // NOI18N
		jRecentButton0.setForeground(new java.awt.Color(102, 102, 102));
		jRecentButton0.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_jump.png"))); // NOI18N
		// Placeholder text, replaced with a stored date or an empty string by
		// updateRecentDateButtons.
		jRecentButton0.setText("1/1/1200BC");
		jRecentButton0.setToolTipText("Jump to this recently selected date.");
		jRecentButton0.setBorderPainted(false);
		jRecentButton0.setContentAreaFilled(false);
		jRecentButton0.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
		jRecentButton0.setMargin(new java.awt.Insets(0, 0, 0, 0));
		jRecentButton0.setMaximumSize(new java.awt.Dimension(150, 18));
		jRecentButton0.setMinimumSize(new java.awt.Dimension(92, 18));
		jRecentButton0.setPreferredSize(new java.awt.Dimension(92, 18));
		jRecentButton0.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jRecentButton0ActionPerformed(evt);
			}
		});
		jRecentPanel.add(jRecentButton0);

		jRecentButton1.setFont(new java.awt.Font("Helvetica Neue", 0, 11)); // NOI18N
		jRecentButton1.setForeground(new java.awt.Color(102, 102, 102));
		jRecentButton1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_jump.png"))); // NOI18N
		jRecentButton1.setText("1/1/500BC");
		jRecentButton1.setToolTipText("Jump to this recently selected date.");
		jRecentButton1.setBorderPainted(false);
		jRecentButton1.setContentAreaFilled(false);
		jRecentButton1.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
		jRecentButton1.setMargin(new java.awt.Insets(0, 0, 0, 0));
		jRecentButton1.setMaximumSize(new java.awt.Dimension(150, 18));
		jRecentButton1.setMinimumSize(new java.awt.Dimension(92, 18));
		jRecentButton1.setPreferredSize(new java.awt.Dimension(92, 18));
		jRecentButton1.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jRecentButton1ActionPerformed(evt);
			}
		});
		jRecentPanel.add(jRecentButton1);

		jRecentButton2.setFont(new java.awt.Font("Helvetica Neue", 0, 11)); // NOI18N
		jRecentButton2.setForeground(new java.awt.Color(102, 102, 102));
		jRecentButton2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_jump.png"))); // NOI18N
		jRecentButton2.setText("1/1/500BC");
		jRecentButton2.setToolTipText("Jump to this recently selected date.");
		jRecentButton2.setBorderPainted(false);
		jRecentButton2.setContentAreaFilled(false);
		jRecentButton2.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
		jRecentButton2.setMargin(new java.awt.Insets(0, 0, 0, 0));
		jRecentButton2.setMaximumSize(new java.awt.Dimension(150, 18));
		jRecentButton2.setMinimumSize(new java.awt.Dimension(92, 18));
		jRecentButton2.setPreferredSize(new java.awt.Dimension(92, 18));
		jRecentButton2.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jRecentButton2ActionPerformed(evt);
			}
		});
		jRecentPanel.add(jRecentButton2);

		jRecentButton3.setFont(new java.awt.Font("Helvetica Neue", 0, 11)); // NOI18N
		jRecentButton3.setForeground(new java.awt.Color(102, 102, 102));
		jRecentButton3.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_jump.png"))); // NOI18N
		jRecentButton3.setText("1/1/500BC");
		jRecentButton3.setToolTipText("Jump to this recently selected date.");
		jRecentButton3.setBorderPainted(false);
		jRecentButton3.setContentAreaFilled(false);
		jRecentButton3.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
		jRecentButton3.setMargin(new java.awt.Insets(0, 0, 0, 0));
		jRecentButton3.setMaximumSize(new java.awt.Dimension(150, 18));
		jRecentButton3.setMinimumSize(new java.awt.Dimension(92, 18));
		jRecentButton3.setPreferredSize(new java.awt.Dimension(92, 18));
		jRecentButton3.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jRecentButton3ActionPerformed(evt);
			}
		});
		jRecentPanel.add(jRecentButton3);

		jRecentButton4.setFont(new java.awt.Font("Helvetica Neue", 0, 11)); // NOI18N
		jRecentButton4.setForeground(new java.awt.Color(102, 102, 102));
		jRecentButton4.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_jump.png"))); // NOI18N
		jRecentButton4.setText("1/1/500BC");
		jRecentButton4.setToolTipText("Jump to this recently selected date.");
		jRecentButton4.setBorderPainted(false);
		jRecentButton4.setContentAreaFilled(false);
		jRecentButton4.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
		jRecentButton4.setMargin(new java.awt.Insets(0, 0, 0, 0));
		jRecentButton4.setMaximumSize(new java.awt.Dimension(150, 18));
		jRecentButton4.setMinimumSize(new java.awt.Dimension(92, 18));
		jRecentButton4.setPreferredSize(new java.awt.Dimension(92, 18));
		jRecentButton4.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jRecentButton4ActionPerformed(evt);
			}
		});
		jRecentPanel.add(jRecentButton4);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		// Recent panel at grid row 2, directly under the first separator.
		add(jRecentPanel, gridBagConstraints);

		jSeparator2.setMinimumSize(new java.awt.Dimension(5, 5));
		jSeparator2.setPreferredSize(new java.awt.Dimension(5, 5));
		gridBagConstraints = new java.awt.GridBagConstraints();
		// gridy is left at its RELATIVE default, so this separator and then the memory panel are
		// placed in the next rows down, below the recent panel.
		gridBagConstraints.gridx = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipady = 5;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		add(jSeparator2, gridBagConstraints);

		// Memory buttons with explicit columns sit at gridx 1 and 5, each followed by its F-label
		// at gridx 2 or 6. weightx 0.5 on the buttons splits extra width equally between the two
		// button columns.
		jMemoryPanel.setLayout(new java.awt.GridBagLayout());

		jLabel4.setFont(new java.awt.Font("Helvetica Neue", 1, 11)); // NOI18N
		jLabel4.setForeground(new java.awt.Color(102, 102, 102));
		jLabel4.setText(" Remembered dates:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridy = 0;
		gridBagConstraints.ipady = 4;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 1, 0, 0);
		jMemoryPanel.add(jLabel4, gridBagConstraints);

		jMemorySetButton.setFont(new java.awt.Font("Helvetica Neue", 0, 10)); // NOI18N
		jMemorySetButton.setForeground(new java.awt.Color(0, 0, 255));
		// Toggles function-key selection mode. While the mode is on, the F-labels are blue, and
		// clicking one stores the current field date in that slot.
		jMemorySetButton.setText("Assign date to fn key");
		jMemorySetButton.setToolTipText("Assign the current date to one of the function keys on your keyboard.");
		jMemorySetButton.setActionCommand("Assign to fn key");
		jMemorySetButton.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
		jMemorySetButton.setBorderPainted(false);
		jMemorySetButton.setContentAreaFilled(false);
		jMemorySetButton.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
		jMemorySetButton.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
		jMemorySetButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
		jMemorySetButton.setMinimumSize(new java.awt.Dimension(92, 18));
		jMemorySetButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jMemorySetButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 0);
		jMemoryPanel.add(jMemorySetButton, gridBagConstraints);

		jMemoryButton1.setFont(new java.awt.Font("Helvetica Neue", 0, 11)); // NOI18N
		jMemoryButton1.setForeground(new java.awt.Color(102, 102, 102));
		// Placeholder text, replaced by initRememberedDateButtons with the stored date or an empty
		// string.
		jMemoryButton1.setText("1/1/500BC");
		jMemoryButton1.setToolTipText("Jump to this remembered date. (You can use the function keys too.)");
		jMemoryButton1.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
		jMemoryButton1.setBorderPainted(false);
		jMemoryButton1.setContentAreaFilled(false);
		jMemoryButton1.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		jMemoryButton1.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
		jMemoryButton1.setMargin(new java.awt.Insets(0, 0, 0, 0));
		jMemoryButton1.setMaximumSize(new java.awt.Dimension(150, 18));
		jMemoryButton1.setMinimumSize(new java.awt.Dimension(100, 18));
		jMemoryButton1.setPreferredSize(new java.awt.Dimension(100, 18));
		jMemoryButton1.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jMemoryButton1ActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 0.5;
		jMemoryPanel.add(jMemoryButton1, gridBagConstraints);

		jMemoryLabel1.setBackground(new java.awt.Color(153, 153, 153));
		jMemoryLabel1.setFont(new java.awt.Font("Helvetica Neue", 1, 11)); // NOI18N
		jMemoryLabel1.setForeground(new java.awt.Color(255, 255, 255));
		jMemoryLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		jMemoryLabel1.setText("F1");
		jMemoryLabel1.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		jMemoryLabel1.setOpaque(true);
		// A label click only does something while selection mode is on; otherwise it is ignored.
		jMemoryLabel1.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				jMemoryLabel1MouseClicked(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
		gridBagConstraints.ipadx = 4;
		gridBagConstraints.ipady = 4;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(1, 1, 1, 1);
		jMemoryPanel.add(jMemoryLabel1, gridBagConstraints);

		jMemoryButton2.setFont(new java.awt.Font("Helvetica Neue", 0, 11)); // NOI18N
		jMemoryButton2.setForeground(new java.awt.Color(102, 102, 102));
		jMemoryButton2.setText("1/1/500BC");
		jMemoryButton2.setToolTipText("Jump to this remembered date. (You can use the function keys too.)");
		jMemoryButton2.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
		jMemoryButton2.setBorderPainted(false);
		jMemoryButton2.setContentAreaFilled(false);
		jMemoryButton2.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		jMemoryButton2.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
		jMemoryButton2.setMargin(new java.awt.Insets(0, 0, 0, 0));
		jMemoryButton2.setMaximumSize(new java.awt.Dimension(150, 18));
		jMemoryButton2.setMinimumSize(new java.awt.Dimension(100, 18));
		jMemoryButton2.setPreferredSize(new java.awt.Dimension(100, 18));
		jMemoryButton2.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jMemoryButton2ActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 5;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 0.5;
		jMemoryPanel.add(jMemoryButton2, gridBagConstraints);

		jMemoryLabel2.setBackground(new java.awt.Color(153, 153, 153));
		jMemoryLabel2.setFont(new java.awt.Font("Helvetica Neue", 1, 11)); // NOI18N
		jMemoryLabel2.setForeground(new java.awt.Color(255, 255, 255));
		jMemoryLabel2.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		jMemoryLabel2.setText("F2");
		jMemoryLabel2.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		jMemoryLabel2.setOpaque(true);
		jMemoryLabel2.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				jMemoryLabel2MouseClicked(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 6;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.ipadx = 4;
		gridBagConstraints.ipady = 4;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(1, 1, 1, 1);
		jMemoryPanel.add(jMemoryLabel2, gridBagConstraints);

		jMemoryButton3.setFont(new java.awt.Font("Helvetica Neue", 0, 11)); // NOI18N
		jMemoryButton3.setForeground(new java.awt.Color(102, 102, 102));
		jMemoryButton3.setText("1/1/500BC");
		jMemoryButton3.setToolTipText("Jump to this remembered date. (You can use the function keys too.)");
		jMemoryButton3.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
		jMemoryButton3.setBorderPainted(false);
		jMemoryButton3.setContentAreaFilled(false);
		jMemoryButton3.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		jMemoryButton3.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
		jMemoryButton3.setMargin(new java.awt.Insets(0, 0, 0, 0));
		jMemoryButton3.setMaximumSize(new java.awt.Dimension(150, 18));
		jMemoryButton3.setMinimumSize(new java.awt.Dimension(100, 18));
		jMemoryButton3.setPreferredSize(new java.awt.Dimension(100, 18));
		jMemoryButton3.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jMemoryButton3ActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 0.5;
		jMemoryPanel.add(jMemoryButton3, gridBagConstraints);

		jMemoryLabel3.setBackground(new java.awt.Color(153, 153, 153));
		jMemoryLabel3.setFont(new java.awt.Font("Helvetica Neue", 1, 11)); // NOI18N
		jMemoryLabel3.setForeground(new java.awt.Color(255, 255, 255));
		jMemoryLabel3.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		jMemoryLabel3.setText("F3");
		jMemoryLabel3.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		jMemoryLabel3.setOpaque(true);
		jMemoryLabel3.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				jMemoryLabel3MouseClicked(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
		gridBagConstraints.ipadx = 4;
		gridBagConstraints.ipady = 4;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(1, 1, 1, 1);
		jMemoryPanel.add(jMemoryLabel3, gridBagConstraints);

		jMemoryButton4.setFont(new java.awt.Font("Helvetica Neue", 0, 11)); // NOI18N
		jMemoryButton4.setForeground(new java.awt.Color(102, 102, 102));
		jMemoryButton4.setText("1/1/500BC");
		jMemoryButton4.setToolTipText("Jump to this remembered date. (You can use the function keys too.)");
		jMemoryButton4.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
		jMemoryButton4.setBorderPainted(false);
		jMemoryButton4.setContentAreaFilled(false);
		jMemoryButton4.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		jMemoryButton4.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
		jMemoryButton4.setMargin(new java.awt.Insets(0, 0, 0, 0));
		jMemoryButton4.setMaximumSize(new java.awt.Dimension(150, 18));
		jMemoryButton4.setMinimumSize(new java.awt.Dimension(100, 18));
		jMemoryButton4.setPreferredSize(new java.awt.Dimension(100, 18));
		jMemoryButton4.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jMemoryButton4ActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 5;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 0.5;
		jMemoryPanel.add(jMemoryButton4, gridBagConstraints);

		jMemoryLabel4.setBackground(new java.awt.Color(153, 153, 153));
		jMemoryLabel4.setFont(new java.awt.Font("Helvetica Neue", 1, 11)); // NOI18N
		jMemoryLabel4.setForeground(new java.awt.Color(255, 255, 255));
		jMemoryLabel4.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		jMemoryLabel4.setText("F4");
		jMemoryLabel4.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		jMemoryLabel4.setOpaque(true);
		jMemoryLabel4.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				jMemoryLabel4MouseClicked(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.ipadx = 4;
		gridBagConstraints.ipady = 4;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(1, 1, 1, 1);
		jMemoryPanel.add(jMemoryLabel4, gridBagConstraints);

		jMemoryButton5.setFont(new java.awt.Font("Helvetica Neue", 0, 11)); // NOI18N
		jMemoryButton5.setForeground(new java.awt.Color(102, 102, 102));
		jMemoryButton5.setText("1/1/500BC");
		jMemoryButton5.setToolTipText("Jump to this remembered date. (You can use the function keys too.)");
		jMemoryButton5.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
		jMemoryButton5.setBorderPainted(false);
		jMemoryButton5.setContentAreaFilled(false);
		jMemoryButton5.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		jMemoryButton5.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
		jMemoryButton5.setMargin(new java.awt.Insets(0, 0, 0, 0));
		jMemoryButton5.setMaximumSize(new java.awt.Dimension(150, 18));
		jMemoryButton5.setMinimumSize(new java.awt.Dimension(100, 18));
		jMemoryButton5.setPreferredSize(new java.awt.Dimension(100, 18));
		jMemoryButton5.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jMemoryButton5ActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 0.5;
		jMemoryPanel.add(jMemoryButton5, gridBagConstraints);

		jMemoryLabel5.setBackground(new java.awt.Color(153, 153, 153));
		jMemoryLabel5.setFont(new java.awt.Font("Helvetica Neue", 1, 11)); // NOI18N
		jMemoryLabel5.setForeground(new java.awt.Color(255, 255, 255));
		jMemoryLabel5.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		jMemoryLabel5.setText("F5");
		jMemoryLabel5.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		jMemoryLabel5.setOpaque(true);
		jMemoryLabel5.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				jMemoryLabel5MouseClicked(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
		gridBagConstraints.ipadx = 4;
		gridBagConstraints.ipady = 4;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(1, 1, 1, 1);
		jMemoryPanel.add(jMemoryLabel5, gridBagConstraints);

		jMemoryButton6.setFont(new java.awt.Font("Helvetica Neue", 0, 11)); // NOI18N
		jMemoryButton6.setForeground(new java.awt.Color(102, 102, 102));
		jMemoryButton6.setText("1/1/500BC");
		jMemoryButton6.setToolTipText("Jump to this remembered date. (You can use the function keys too.)");
		jMemoryButton6.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
		jMemoryButton6.setBorderPainted(false);
		jMemoryButton6.setContentAreaFilled(false);
		jMemoryButton6.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		jMemoryButton6.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
		jMemoryButton6.setMargin(new java.awt.Insets(0, 0, 0, 0));
		jMemoryButton6.setMaximumSize(new java.awt.Dimension(150, 18));
		jMemoryButton6.setMinimumSize(new java.awt.Dimension(100, 18));
		jMemoryButton6.setPreferredSize(new java.awt.Dimension(100, 18));
		jMemoryButton6.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jMemoryButton6ActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 5;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 0.5;
		jMemoryPanel.add(jMemoryButton6, gridBagConstraints);

		jMemoryLabel6.setBackground(new java.awt.Color(153, 153, 153));
		jMemoryLabel6.setFont(new java.awt.Font("Helvetica Neue", 1, 11)); // NOI18N
		jMemoryLabel6.setForeground(new java.awt.Color(255, 255, 255));
		jMemoryLabel6.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		jMemoryLabel6.setText("F6");
		jMemoryLabel6.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		jMemoryLabel6.setOpaque(true);
		jMemoryLabel6.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				jMemoryLabel6MouseClicked(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 6;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.ipadx = 4;
		gridBagConstraints.ipady = 4;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(1, 1, 1, 1);
		jMemoryPanel.add(jMemoryLabel6, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		add(jMemoryPanel, gridBagConstraints);
	}

	private void jJumpButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// Reads the fields. A null result means a field failed to parse or CalendarDate rejected
		// the values, and only a warning is shown.
		CalendarDate date = getCalendarDate();
		if (date == null) {
			JOptionPane.showMessageDialog(getParent(), "The date is invalid.", "Date Format Error", JOptionPane.WARNING_MESSAGE);
		} else {
			// In jump mode the display position is moved, and the date is not added to the recent
			// list here. In set mode it is only recorded, and the shared list's change listener
			// refreshes the recent buttons of registered selectors.
			if (jumpToSelectedDate) {
				DisplayPosition dp = ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition();
				dp.setCalendarDate(date);
			} else {
				recentDates.add(date);
			}
			// Hiding an enclosing JPopupMenu, whether it is the direct parent or the grandparent,
			// closes the popup. That in turn makes showPopupDateSelector report the date to its
			// listener.
			if (getParent() instanceof JPopupMenu) {
				getParent().setVisible(false);
			}
			if (getParent().getParent() instanceof JPopupMenu) {
				getParent().getParent().setVisible(false);
			}
		}
	}

	private void jDayTextFieldKeyReleased(java.awt.event.KeyEvent evt) {
		// Typing "/" in the day field acts as a separator: "31/" becomes "31", and focus and
		// selection move to the year field.
		if (jDayTextField.getText().endsWith("/")) {
			jDayTextField.setText(jDayTextField.getText().substring(0, jDayTextField.getText().length()-1));
			jYearTextField.requestFocusInWindow();
			jYearTextField.selectAll();
		}
	}

	private void jMonthTextFieldKeyReleased(java.awt.event.KeyEvent evt) {
		// Same separator behaviour as the day field: "12/" becomes "12", and focus moves to the
		// day field with its text selected.
		if (jMonthTextField.getText().endsWith("/")) {
			jMonthTextField.setText(jMonthTextField.getText().substring(0, jMonthTextField.getText().length()-1));
			jDayTextField.requestFocusInWindow();
			jDayTextField.selectAll();
		}
	}

	private void jYearTextFieldKeyReleased(java.awt.event.KeyEvent evt) {
		// "/" moves focus on to the era field. Its text is not selected, because era input is
		// handled by that field's own key handlers.
		if (jYearTextField.getText().endsWith("/")) {
			jYearTextField.setText(jYearTextField.getText().substring(0, jYearTextField.getText().length()-1));
			jEraTextField.requestFocusInWindow();
		}
		// A leading minus means BC: typing "-500" leaves "500" in the field and sets the era to
		// "BC".
		if (jYearTextField.getText().startsWith("-")) {
			jYearTextField.setText(jYearTextField.getText().substring(1));
			jEraTextField.setText("BC");
		}
		// Enter, or any action key such as an arrow or function key, triggers the Jump button.
		// This works only from the year field, because the month and day handlers have no such
		// check.
		if (evt.isActionKey() || evt.getKeyCode() == KeyEvent.VK_ENTER) jJumpButton.doClick();
	}

	private void jRecentButton0ActionPerformed(java.awt.event.ActionEvent evt) {
		// get returns an Optional; when fewer than one entry exists nothing happens, matching the
		// disabled state set by updateRecentDateButtons.
		recentDates.get(0).ifPresent(date -> setCalendarDateFromButton(date));
	}

	private void jRecentButton1ActionPerformed(java.awt.event.ActionEvent evt) {
		recentDates.get(1).ifPresent(date -> setCalendarDateFromButton(date));
	}

	private void jRecentButton2ActionPerformed(java.awt.event.ActionEvent evt) {
		recentDates.get(2).ifPresent(date -> setCalendarDateFromButton(date));
	}

	private void jRecentButton3ActionPerformed(java.awt.event.ActionEvent evt) {
		recentDates.get(3).ifPresent(date -> setCalendarDateFromButton(date));
	}

	private void jRecentButton4ActionPerformed(java.awt.event.ActionEvent evt) {
		recentDates.get(4).ifPresent(date -> setCalendarDateFromButton(date));
	}

	private void jMemoryButton1ActionPerformed(java.awt.event.ActionEvent evt) {
		// An empty button text marks an empty slot, as set by initRememberedDateButtons and the
		// label handlers. The date is read straight from remembered_date index 0.
		if (jMemoryButton1.getText().length() > 0) setCalendarDateFromButton(remembered_date[0]);
	}

	private void jMemoryButton2ActionPerformed(java.awt.event.ActionEvent evt) {
		if (jMemoryButton2.getText().length() > 0) setCalendarDateFromButton(remembered_date[1]);
	}

	private void jMemoryButton3ActionPerformed(java.awt.event.ActionEvent evt) {
		if (jMemoryButton3.getText().length() > 0) setCalendarDateFromButton(remembered_date[2]);
	}

	private void jMemoryButton4ActionPerformed(java.awt.event.ActionEvent evt) {
		if (jMemoryButton4.getText().length() > 0) setCalendarDateFromButton(remembered_date[3]);
	}

	private void jMemorySetButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// Each click flips the mode, so a second click leaves selection mode without assigning
		// anything.
		setInFunctionKeySelectionMode(!isInFunctionKeySelectionMode);
	}

	private void jMemoryLabel1MouseClicked(java.awt.event.MouseEvent evt) {
		// Stores whatever the fields currently parse to in slot 1. A null from getCalendarDate
		// clears the slot, leaving the button empty and disabled. Selection mode ends after one
		// assignment.
		if (isInFunctionKeySelectionMode) {
			CalendarDate date = getCalendarDate(); // could be null
			saveRememberedDate(date, 1);
			jMemoryButton1.setText(getRememberedDate(1) != null ? getRememberedDate(1).toString() : "");
			jMemoryButton1.setEnabled(getRememberedDate(1) != null);
			setInFunctionKeySelectionMode(false);
		}
	}

	private void jMemoryLabel2MouseClicked(java.awt.event.MouseEvent evt) {
		// Same as the F1 handler, for slot 2 and its button.
		if (isInFunctionKeySelectionMode) {
			CalendarDate date = getCalendarDate(); // could be null
			saveRememberedDate(date, 2);
			jMemoryButton2.setText(getRememberedDate(2) != null ? getRememberedDate(2).toString() : "");
			jMemoryButton2.setEnabled(getRememberedDate(2) != null);
			setInFunctionKeySelectionMode(false);
		}
	}

	private void jMemoryLabel3MouseClicked(java.awt.event.MouseEvent evt) {
		// Same as the F1 handler, for slot 3 and its button.
		if (isInFunctionKeySelectionMode) {
			CalendarDate date = getCalendarDate(); // could be null
			saveRememberedDate(date, 3);
			jMemoryButton3.setText(getRememberedDate(3) != null ? getRememberedDate(3).toString() : "");
			jMemoryButton3.setEnabled(getRememberedDate(3) != null);
			setInFunctionKeySelectionMode(false);
		}
	}

	private void jMemoryLabel4MouseClicked(java.awt.event.MouseEvent evt) {
		// Same as the F1 handler, for slot 4 and its button.
		if (isInFunctionKeySelectionMode) {
			CalendarDate date = getCalendarDate(); // could be null
			saveRememberedDate(date, 4);
			jMemoryButton4.setText(getRememberedDate(4) != null ? getRememberedDate(4).toString() : "");
			jMemoryButton4.setEnabled(getRememberedDate(4) != null);
			setInFunctionKeySelectionMode(false);
		}
	}

	private void jMemoryButton5ActionPerformed(java.awt.event.ActionEvent evt) {
		// Jumps to or records slot 5 (array index 4) when its button shows a date.
		if (jMemoryButton5.getText().length() > 0) setCalendarDateFromButton(remembered_date[4]);
	}

	private void jMemoryLabel5MouseClicked(java.awt.event.MouseEvent evt) {
		// Same as the F1 handler, for slot 5 and its button.
		if (isInFunctionKeySelectionMode) {
			CalendarDate date = getCalendarDate(); // could be null
			saveRememberedDate(date, 5);
			jMemoryButton5.setText(getRememberedDate(5) != null ? getRememberedDate(5).toString() : "");
			jMemoryButton5.setEnabled(getRememberedDate(5) != null);
			setInFunctionKeySelectionMode(false);
		}
	}

	private void jMemoryButton6ActionPerformed(java.awt.event.ActionEvent evt) {
		// Jumps to or records slot 6 (array index 5) when its button shows a date.
		if (jMemoryButton6.getText().length() > 0) setCalendarDateFromButton(remembered_date[5]);
	}

	private void jMemoryLabel6MouseClicked(java.awt.event.MouseEvent evt) {
		// Same as the F1 handler, for slot 6 and its button.
		if (isInFunctionKeySelectionMode) {
			CalendarDate date = getCalendarDate(); // could be null
			saveRememberedDate(date, 6);
			jMemoryButton6.setText(getRememberedDate(6) != null ? getRememberedDate(6).toString() : "");
			jMemoryButton6.setEnabled(getRememberedDate(6) != null);
			setInFunctionKeySelectionMode(false);
		}
	}

	private void jMonthTextFieldFocusGained(java.awt.event.FocusEvent evt) {
		// invokeLater runs the selection after the current focus event has finished, so it applies
		// after any processing the field does for that same event. The month field relies on the
		// deferred call alone.
		SwingUtilities.invokeLater(() -> {
			jMonthTextField.requestFocusInWindow();
			jMonthTextField.selectAll();
			jMonthTextField.repaint();
		});
	}

	private void jDayTextFieldFocusGained(java.awt.event.FocusEvent evt) {
		// The day field selects its text twice: once now, and once more from the deferred task
		// after this focus event completes.
		SwingUtilities.invokeLater(() -> {
			jDayTextField.requestFocusInWindow();
			jDayTextField.selectAll();
			jDayTextField.repaint();
		});
		jDayTextField.requestFocusInWindow();
		jDayTextField.selectAll();
		jDayTextField.repaint();
	}

	private void jYearTextFieldFocusGained(java.awt.event.FocusEvent evt) {
		// The year field selects its text both immediately and again once the focus event has
		// finished, like the day field.
		SwingUtilities.invokeLater(() -> {
			jYearTextField.requestFocusInWindow();
			jYearTextField.selectAll();
			jYearTextField.repaint();
		});
		jYearTextField.requestFocusInWindow();
		jYearTextField.selectAll();
		jYearTextField.repaint();
	}

	private void jEraButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// Any text other than exactly "BC", including an empty string, becomes "BC"; "BC" becomes
		// "AD".
		jEraTextField.setText(jEraTextField.getText().equals("BC") ? "AD" : "BC");
	}

	private void jEraTextFieldActionPerformed(java.awt.event.ActionEvent evt) {
		// Pressing Enter in the era field flips it the same way the era button does.
		jEraTextField.setText(jEraTextField.getText().equals("BC") ? "AD" : "BC");
	}

	private void jEraTextFieldKeyTyped(java.awt.event.KeyEvent evt) {
		// A or a picks AD and B or b picks BC. Any other typed character flips the era, based on
		// whether the text starts with "BC". For the same keystroke, the key-press handler has
		// already applied this mapping.
		switch (evt.getKeyChar()) {
		case 'A': jEraTextField.setText("AD"); break;
		case 'B': jEraTextField.setText("BC"); break;
		case 'a': jEraTextField.setText("AD"); break;
		case 'b': jEraTextField.setText("BC"); break;
		default: jEraTextField.setText(jEraTextField.getText().startsWith("BC") ? "AD" : "BC"); break;
		}
	}

	private void jEraTextFieldMouseClicked(java.awt.event.MouseEvent evt) {
		// Clicking the era field flips AD and BC, so the mouse alone can change the era without
		// typing.
		jEraTextField.setText(jEraTextField.getText().equals("BC") ? "AD" : "BC");
	}

	private void jEraTextFieldKeyPressed(java.awt.event.KeyEvent evt) {
		// The same mapping as keyTyped, applied on key press. Keys that carry no character, such
		// as Shift, reach the default branch and flip the era.
		switch (evt.getKeyChar()) {
		case 'A': jEraTextField.setText("AD"); break;
		case 'B': jEraTextField.setText("BC"); break;
		case 'a': jEraTextField.setText("AD"); break;
		case 'b': jEraTextField.setText("BC"); break;
		default: jEraTextField.setText(jEraTextField.getText().startsWith("BC") ? "AD" : "BC"); break;
		}
	}

	private void jEraTextFieldFocusLost(java.awt.event.FocusEvent evt) {
		// Normalises on leaving the field: any text starting with "BC" becomes exactly "BC", and
		// anything else, including "" or "xyz", becomes "AD". This keeps getCalendarDate's exact
		// "BC" test meaningful.
		jEraTextField.setText(jEraTextField.getText().startsWith("BC") ? "BC" : "AD");
	}

	/**
	 * Builds a date from the raw field text. Any exception, whether from empty or non-numeric text
	 * or from CalendarDate.Editable, yields null. Callers handle null differently: Jump shows a
	 * warning, the F-label handlers store null, and the popup passes it on as the event source.
	 */
	public final CalendarDate getCalendarDate() {
		try {
			int year = Integer.parseInt(jYearTextField.getText());
			int month = Integer.parseInt(jMonthTextField.getText());
			int dayOfMonth = Integer.parseInt(jDayTextField.getText());
			// BC years are returned as negative numbers: 500 with era "BC" becomes year -500. The
			// month and day are passed as typed.
			if (jEraTextField.getText().equals("BC")) year = -year;
			return new CalendarDate.Editable(year, month, dayOfMonth);
		} catch (Exception e) {
			return null;
		}
	}

	public final void setCalendarDate(CalendarDate date) {
		// A null date is replaced by CalendarDate.NOW, so the fields are always filled and the
		// recent list never receives null from here.
		if (date == null) date = CalendarDate.NOW;
		// The era shows "AD" only when Calendar.ERA equals GregorianCalendar.AD; every other value
		// shows "BC".
		jEraTextField.setText(date.get(Calendar.ERA) == GregorianCalendar.AD ? "AD" : "BC");
		// The year is shown without its sign, because the era field carries it: getYear() of -500
		// is shown as "500" with "BC".
		jYearTextField.setText(Integer.toString(Math.abs(date.getYear())));
		// The month is shown exactly as CalendarDate.get returns it. getCalendarDate passes the
		// typed month straight back to CalendarDate.Editable, so the two must use the same
		// numbering for a round trip to give the same date.
		jMonthTextField.setText(Integer.toString(date.get(Calendar.MONTH)));
		jDayTextField.setText(Integer.toString(date.get(Calendar.DAY_OF_MONTH)));

		// Every programmatic set, including those from recent and memory buttons, records the date
		// in the shared list. The direct refresh also covers a selector still inside its
		// constructor, before its listener is registered.
		recentDates.add(date);
		updateRecentDateButtons();
	}
	
	private void initRememberedDateButtons() {
		// An empty slot gives an empty, disabled button. The first getRememberedDate call here
		// triggers the lazy load of all six slots from Preferences.
		jMemoryButton1.setText(getRememberedDate(1) != null ? getRememberedDate(1).toString() : "");
		jMemoryButton1.setEnabled(getRememberedDate(1) != null);
		jMemoryButton2.setText(getRememberedDate(2) != null ? getRememberedDate(2).toString() : "");
		jMemoryButton2.setEnabled(getRememberedDate(2) != null);
		jMemoryButton3.setText(getRememberedDate(3) != null ? getRememberedDate(3).toString() : "");
		jMemoryButton3.setEnabled(getRememberedDate(3) != null);
		jMemoryButton4.setText(getRememberedDate(4) != null ? getRememberedDate(4).toString() : "");
		jMemoryButton4.setEnabled(getRememberedDate(4) != null);
		jMemoryButton5.setText(getRememberedDate(5) != null ? getRememberedDate(5).toString() : "");
		jMemoryButton5.setEnabled(getRememberedDate(5) != null);
		jMemoryButton6.setText(getRememberedDate(6) != null ? getRememberedDate(6).toString() : "");
		jMemoryButton6.setEnabled(getRememberedDate(6) != null);
	}

	/**
	 * Static, so every selector shares one list of at most five entries, persisted in the "Recent"
	 * preferences node. Dates are stored with toString and read back with
	 * CalendarDate.fromString2, so the two formats must match.
	 */
	private static RecentListPersistent<CalendarDate> recentDates = new RecentListPersistent<>(
			IOUtilities.getPreferences(DateSelector.class, "Recent"),
			5, CalendarDate.class,
			date -> date.toString(),
			s -> CalendarDate.fromString2(s));
	/**
	 * Each selector gets its own listener, added to the shared list in the constructor, so a date
	 * recorded through any selector refreshes the buttons of every registered one.
	 */
	private final ChangeListener recentDateChangeListener = e -> updateRecentDateButtons();
	
	private void updateRecentDateButtons() {
		// A missing entry gives an empty, disabled button, which the matching action handler would
		// ignore anyway because the Optional is empty.
		jRecentButton0.setText(recentDates.get(0).map(date -> date.toString()).orElse(""));
		jRecentButton0.setEnabled(recentDates.get(0).isPresent());
		jRecentButton1.setText(recentDates.get(1).map(date -> date.toString()).orElse(""));
		jRecentButton1.setEnabled(recentDates.get(1).isPresent());
		jRecentButton2.setText(recentDates.get(2).map(date -> date.toString()).orElse(""));
		jRecentButton2.setEnabled(recentDates.get(2).isPresent());
		jRecentButton3.setText(recentDates.get(3).map(date -> date.toString()).orElse(""));
		jRecentButton3.setEnabled(recentDates.get(3).isPresent());
		jRecentButton4.setText(recentDates.get(4).map(date -> date.toString()).orElse(""));
		jRecentButton4.setEnabled(recentDates.get(4).isPresent());
	}
	
	private void setCalendarDateFromButton(CalendarDate date) {
		// Order matters: fields are filled first (this already adds the date to the recent list),
		// then the date is either jumped to or added again and the buttons refreshed, and finally
		// the popup closes. Closing last means the popup listener reads the newly filled fields.
		setCalendarDate(date);
		if (jumpToSelectedDate) {
			DisplayPosition dp = ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition();
			dp.setCalendarDate(date);
		} else {
			recentDates.add(date);
			updateRecentDateButtons();
		}
		// The same two-level popup check as the Jump handler, so choosing a recent or remembered
		// date also closes the popup and reports the date.
		if (getParent() instanceof JPopupMenu) {
			getParent().setVisible(false);
		}
		if (getParent().getParent() instanceof JPopupMenu) {
			getParent().getParent().setVisible(false);
		}
	}
	
	/**
	 * Defaults to moving the application display. The popup variant turns it off so a choice is
	 * only recorded and handed back.
	 */
	private boolean jumpToSelectedDate = true;
	
	public boolean isJumpToSelectedDate() {
		return jumpToSelectedDate;
	}
	
	public void setJumpToSelectedDate(boolean jumpToSelectedDate) {
		this.jumpToSelectedDate = jumpToSelectedDate;
		// Keeps the button label in step with the mode: "Jump" moves the display, "Set" only
		// records.
		jJumpButton.setText(jumpToSelectedDate ? "Jump" : "Set");
	}

	public static void showPopupDateSelector(JComponent location, int xoffset, int yoffset, CalendarDate initialValue, ActionListener listener) {
		// Each popup gets a new selector, filled from initialValue. A null initialValue shows
		// today via setCalendarDate.
		DateSelector jSelector = new DateSelector(initialValue);
		final JPopupMenu jDatePopupMenu = new JPopupMenu();
		jDatePopupMenu.add(jSelector);
		jDatePopupMenu.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent evt) {
				jSelector.updateRecentDateButtons(); // class member RecentLists are shared, we need to manually update selector buttons on popup
			}
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent evt) {
				CalendarDate date = jSelector.getCalendarDate();
				listener.actionPerformed(new ActionEvent(date, 0, "Date"));
			}
			@Override
			public void popupMenuCanceled(PopupMenuEvent evt) {}
		});
		// Centres the popup horizontally on xoffset and places its bottom 4 px above yoffset, in
		// the coordinates of location. For example, a preferred size of 360×173 with offsets
		// 200,300 gives x = 200 − 180 = 20 and y = 300 − 173 − 4 = 123.
		jDatePopupMenu.show(location,
				xoffset - jDatePopupMenu.getPreferredSize().width/2,
				yoffset - jDatePopupMenu.getPreferredSize().height - 4);
		// Switched to set mode after showing, so Jump and the quick-pick buttons record the date
		// rather than move the display. Focus is requested last because requestFocusInWindow needs
		// the field to be showing.
		jSelector.setJumpToSelectedDate(false);
		jSelector.jMonthTextField.requestFocusInWindow();
		jSelector.jMonthTextField.selectAll();
	}
	
	// * REMEMBERED DATE

	private static Preferences prefs = IOUtilities.getPreferences(DateSelector.class);
	
	public static CalendarDate getRememberedDate(int i) {
		// Slots are numbered 1 to 6, matching F1 to F6; any other number returns null. For
		// example, slot 3 reads array index 2. The first valid call loads all six from
		// Preferences.
		if (i <= 0 || i > 6) return null;
		if (!rememberedDatesInitialized) initRememberedDates();
		return remembered_date[i-1]; // could be null
	}
	
	/**
	 * Set only by initRememberedDates. Until then the remembered_date array holds nulls and has
	 * not been read from Preferences.
	 */
	private static boolean rememberedDatesInitialized = false;
	/**
	 * Six static slots shared by all selectors. Index i−1 holds the date for function key i, and
	 * null marks an empty slot.
	 */
	private static CalendarDate remembered_date[] = { null, null, null, null, null, null };
	
	public static void initRememberedDates() {
		// Loads keys RememberedDate1 to RememberedDate6. A missing or empty value leaves its slot
		// unchanged. A value that fails to parse is printed and skipped without stopping the loop,
		// and the flag is set even then.
		for (int i=1; i <= 6; i++) {
			try {
				String date = prefs.get("RememberedDate" + i, null);
				if (date != null && date.length() > 0) {
					remembered_date[i-1] = CalendarDate.fromString2(date);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
 		}
		rememberedDatesInitialized = true;
	}

	public static void saveRememberedDate(CalendarDate date, int i) {
		// An out-of-range slot is ignored. Otherwise the in-memory slot and its preference key are
		// both updated, so a later lazy load reads back the value just written.
		if (i <= 0 || i > 6) return;
		remembered_date[i-1] = date;
		// an empty value is read back as "no remembered date"
		prefs.put("RememberedDate" + i, date != null ? date.toString() : "");
	}
	
	// ** function key selection mode
	
	private boolean isInFunctionKeySelectionMode = false;
	
	private void setInFunctionKeySelectionMode(boolean b) {
		// Blue marks the F-labels as clickable targets. Leaving the mode restores the grey
		// 153,153,153 that initComponents gives them. The labels are opaque, so the background
		// colour is visible.
		isInFunctionKeySelectionMode = b;
		Color c = isInFunctionKeySelectionMode ? Color.BLUE : new Color(153, 153, 153);
		jMemoryLabel1.setBackground(c);
		jMemoryLabel2.setBackground(c);
		jMemoryLabel3.setBackground(c);
		jMemoryLabel4.setBackground(c);
		jMemoryLabel5.setBackground(c);
		jMemoryLabel6.setBackground(c);
	}
	
}
