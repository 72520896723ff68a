package org.cymetix.manager.util.selector;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Name;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.Directory;
import org.cymetix.manager.util.SelectionEvent;
import org.cymetix.manager.util.SelectionListener;

/**
 * PrepositionalPhraseSelector. Allows the creation of
 * phrases such as: "at [some place]"; "known as: White Stallion"
 * 
 */
public final class PrepositionalPhraseSelector extends JPanel
{
	private void initComponents()
	{
		jPrepositionComboBox = new JComboBox<>();
		jWhenToUseLabel = new JLabel();
		jLinkPanel = new JPanel();
		jObjectSearchSelector = new SearchSelector();
		jCoordinateSelector = new CoordinateSelector();
		jKnownAsTextField = new JTextField();
		jRemoveButton = new JButton();

		setMinimumSize(new Dimension(230, 42));
		setPreferredSize(new Dimension(280, 54));
		setLayout(new GridBagLayout());

		jPrepositionComboBox.setFont(new Font("Helvetica Neue", 0, 12)); // NOI18N
		// Placeholder items only; setEventClass replaces them with the event class's annotated
		// prepositions.
		jPrepositionComboBox.setModel(new DefaultComboBoxModel<>(new String[]{"against", "known as", "by", "for", "from", "at"}));
		jPrepositionComboBox.setMinimumSize(new Dimension(95, 27));
		jPrepositionComboBox.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent evt)
			{
				jPrepositionComboBoxItemStateChanged(evt);
			}
		});
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		add(jPrepositionComboBox, gridBagConstraints);

		jWhenToUseLabel.setFont(new Font("Helvetica", 0, 11)); // NOI18N
		jWhenToUseLabel.setForeground(new Color(102, 102, 102));
		// Placeholder hint; each preposition change rewrites or clears it.
		jWhenToUseLabel.setText("<html><body>Use if the emperor's name is known.");
		jWhenToUseLabel.setToolTipText("Use if the emperor's name is known.");
		jWhenToUseLabel.setVerticalAlignment(SwingConstants.TOP);
		jWhenToUseLabel.setVerticalTextPosition(SwingConstants.TOP);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 5;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(4, 10, 4, 2);
		add(jWhenToUseLabel, gridBagConstraints);

		// The card names "Object", "At" and "KnownAs" must match the names passed to card.show.
		jLinkPanel.setLayout(new CardLayout());

		jObjectSearchSelector.setFont(new Font("Helvetica Neue", 0, 12)); // NOI18N
		jObjectSearchSelector.setMinimumSize(new Dimension(200, 30));
		jObjectSearchSelector.setPreferredSize(new Dimension(250, 35));
		jLinkPanel.add(jObjectSearchSelector, "Object");

		jCoordinateSelector.addPropertyChangeListener(new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				jCoordinateSelectorPropertyChange(evt);
			}
		});
		jLinkPanel.add(jCoordinateSelector, "At");

		jKnownAsTextField.setFont(new Font("Helvetica", 0, 12)); // NOI18N
		jLinkPanel.add(jKnownAsTextField, "KnownAs");

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		// This weight gives the link panel nearly all the extra width over the combo box and the
		// remove button.
		gridBagConstraints.weightx = 10.0;
		add(jLinkPanel, gridBagConstraints);

		jRemoveButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/close_small.png"))); // NOI18N
		jRemoveButton.setToolTipText("Remove this phrase.");
		jRemoveButton.setBorderPainted(false);
		jRemoveButton.setContentAreaFilled(false);
		jRemoveButton.setHorizontalAlignment(SwingConstants.RIGHT);
		jRemoveButton.setHorizontalTextPosition(SwingConstants.RIGHT);
		jRemoveButton.setIconTextGap(0);
		jRemoveButton.setMargin(new Insets(0, 0, 0, 0));
		jRemoveButton.setVerticalAlignment(SwingConstants.TOP);
		jRemoveButton.setVerticalTextPosition(SwingConstants.TOP);
		jRemoveButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				jRemoveButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(0, 4, 0, 8);
		add(jRemoveButton, gridBagConstraints);
	}

	/**
	 * Runs for every item event, deselection included. It rebuilds the hint,
	 * requiredReferenceClass and the visible card from the current selection, then notifies the
	 * change listeners.
	 */
	private void jPrepositionComboBoxItemStateChanged(ItemEvent evt)
	{
		String preposition = getSelectedPreposition();

		// For this interaction to work properly, a valid event class has to have been set
		if(preposition == null) return;

		// "knownAs" displays a different component (textbox)
		if(preposition.equals("known as")) preposition = "knownAs";

		// Find the appropriate "Preposition" annotation via reflection on the passed event class
		jWhenToUseLabel.setText("");
		requiredReferenceClass = null;
		// Every public method with this name is scanned, not only annotated ones. With overloads,
		// the last match returned by getMethods that has parameters sets requiredReferenceClass.
		for(Method m : eclass.getMethods())
		{
			if(m.getName().equals(preposition))
			{
				// Extract any meta-data information from the annotation
				if(m.isAnnotationPresent(MetaDataAnnotations.WhenToUse.class))
				{
					MetaDataAnnotations.WhenToUse meta = m.getAnnotation(MetaDataAnnotations.WhenToUse.class);
					String whenToUse = meta.value();
					
					jWhenToUseLabel.setText("<html><body>" + whenToUse);
				}

				// This is the rightful handler for the preposition;
				// Use the first parameter type to determine the component to display
				if(m.getParameterTypes().length > 0)
					requiredReferenceClass = m.getParameterTypes()[0];
			}
		}

		// Display the right component for the class of the first parameter
		CardLayout card = (CardLayout) jLinkPanel.getLayout();
		// "known as" shows the text field. "at" taking a Coordinate shows the coordinate selector.
		// Every other case shows the search selector, including "at" taking an RRObject.
		if(preposition.equals("knownAs")) { card.show(jLinkPanel, "KnownAs"); }
		else
			if(preposition.equals("at") &&
			   requiredReferenceClass == Coordinate.class) { card.show(jLinkPanel, "At"); }
			else
				if(preposition.equals("at") &&
				   requiredReferenceClass == RRObject.class) { card.show(jLinkPanel, "Object"); }
				else card.show(jLinkPanel, "Object");

		// This fires even when the change came from setEventClass or setSelectedPreposition.
		fireChangeEvent();
	}
	
	private void jRemoveButtonActionPerformed(ActionEvent evt)
	{
		// Fire any associated removal listeners
		if(removalListener != null) removalListener.actionPerformed(
			new ActionEvent(this, 0, "Remove"));
	}

	private void jCoordinateSelectorPropertyChange(PropertyChangeEvent evt)
	{
		fireChangeEvent();
	}

	/******** Integration with PrepositionalPhraseSelector ************/

	/**
	 * Set the event class by introspecting the class' methods for properly annotated
	 * preposition handlers. Sets the phrase selector's collection of prepositions to the list
	 * found (uses the name of the method as the listed value).
	 *
	 * @param eclass custom event class to be introspected
	 */
	private Class<? extends RREvent> eclass = null;
	public void setEventClass(Class<? extends RREvent> eclass)
	{
		// Assign the class before refilling the combo box, because removing and adding items fires
		// the item listener, and that listener reads eclass.
		this.eclass = eclass;

		jPrepositionComboBox.removeAllItems();
		// Only methods carrying the Preposition annotation are listed. Names are lowercased, so
		// "knownAs" becomes "knownas" and is then shown as "known as".
		for(Method m : eclass.getMethods())
		{
			if(m.isAnnotationPresent(MetaDataAnnotations.Preposition.class))
			{
				// Add the preposition name to the list
				String preposition = m.getName().toLowerCase().intern();

				// Special case: "knownAs" --> "known as"
				if(preposition.equals("knownas")) preposition = "known as";

				jPrepositionComboBox.addItem(preposition);
			}
		}
		// With no annotated methods the list stays empty and nothing is selected. toFactoidFormat
		// and isInputValid then throw on the null preposition.
		if(jPrepositionComboBox.getItemCount() > 0)
			jPrepositionComboBox.setSelectedIndex(0);
	}

	/**
	 * Selects the preposition method found in the event class based on a reference passed-in.
	 * pre: setEventClass()
	 *
	 * @param prepositionHandlerMethod the reference (handler) of the preposition method
	 */
	public void setSelectedPreposition(Method prepositionHandlerMethod)
	{
		// Find the annotation, then the spelling, then select
		String preposition = prepositionHandlerMethod.getName().toLowerCase().intern();

		// Special case: "knownAs" --> "known as"
		if(preposition.equals("knownas")) preposition = "known as";
		
		// A non-editable JComboBox ignores a name that is not in its list and keeps the current
		// selection.
		jPrepositionComboBox.setSelectedItem(preposition);

		// Special case --> if there is an "at" clause, prevent it from being removed
		if(preposition.equals("at") &&
		   RREvent.HasEventLocation.class.isAssignableFrom(eclass))
			setRemovable(false);
	}

	/**
	 * Selects the preposition method found in the event class based on a reference passed-in.
	 * pre: setEventClass()
	 *
	 * @param preposition the name of the preposition handler method 
	 */
	public void setSelectedPreposition(String preposition)
	{
		// Check for the special case for "knownAs"
		if(preposition.equalsIgnoreCase("knownas")) preposition = "known as";
		
		jPrepositionComboBox.setSelectedItem(
			preposition.toLowerCase().intern());

		// Special case --> if there is an "at" clause, prevent it from being removed
		if(preposition.equals("at") &&
		   RREvent.HasEventLocation.class.isAssignableFrom(eclass))
			setRemovable(false);
	}

	public String getSelectedPreposition()
	{
		return (String)jPrepositionComboBox.getSelectedItem();
	}

	public void setSelectedReference(RRObject o)
	{
		jObjectSearchSelector.setText(o.name().getReferenceSpelling());
	}

	public void setSelectedReference(Name name)
	{
		jObjectSearchSelector.setText(name.getReferenceSpelling());
	}

	public void setSelectedReference(String name)
	{
		jObjectSearchSelector.setText(name);
	}

	public String getSelectedReference()
	{
		return jObjectSearchSelector.getText();
	}

	/**
	 * Retrieves the object the preposition requires as a reference.
	 * pre: setEventClass() (for this object), setSelectedPreposition()
	 *
	 * @return the class of the required reference--null if none is required
	 */
	private Class requiredReferenceClass = null;
	public Class getRequiredReferenceClass()
	{
		return requiredReferenceClass;
	}

	/**
	 * Sets the coordinate for this preposition phrase.
	 * pre: setEventClass() (for this object), setSelectedPreposition()
	 *
	 * @param c coordinate to set if this preposition phrase is an "at" reference
	 */
	public void setCoordinate(Coordinate c)
	{
		jCoordinateSelector.setCoordinate(c);
	}

	/**
	 * Gets the coordinate for this preposition phrase.
	 * pre: setEventClass() (for this object), setSelectedPreposition()
	 *
	 * @return the coordinate set for this phrase
	 */
	public Coordinate getCoordinate()
	{
		return jCoordinateSelector.getCoordinate();
	}

	/**
	 * Convert the contents of this preposition phrase selector into factoid format.
	 * pre: setEventClass()
	 *
	 * @return {@link Factoid}-converted string
	 */
	public String toFactoidFormat()
	{
		// Get the preposition for this phrase
		String preposition = getSelectedPreposition();

		// If this is a "known as" --> literal (text box) reference; otherwise an object reference via search box
		if(preposition.equals("known as"))
			return preposition + " [" + jKnownAsTextField.getText() + "]";
		else
			if(preposition.equals("at") &&
			   requiredReferenceClass == Coordinate.class)
				return preposition + " " + jCoordinateSelector.getCoordinate().toFactoidFormat().trim();
			else
				if(preposition.equals("at") &&
				   requiredReferenceClass == RRObject.class)
					return preposition + " [" + jObjectSearchSelector.getText() + "]";
				else
					return preposition + " [" + jObjectSearchSelector.getText() + "]";
	}

	/**
	 * "known as" and object references need non-empty text. Coordinate references defer to the
	 * coordinate selector's own check.
	 */
	public boolean isInputValid()
	{
		// Get the preposition for this phrase
		String preposition = getSelectedPreposition();

		// If this is a "known as" --> literal (text box) reference, otherwise an object reference via search box
		if(preposition.equals("known as"))
		{
			if(jKnownAsTextField.getText() == null ||
			   jKnownAsTextField.getText().length() == 0) return false;
		}
		else
			if(preposition.equals("at") &&
			   requiredReferenceClass == Coordinate.class)
				return jCoordinateSelector.isCoordinateValid();
			else
				if(preposition.equals("at") &&
				   requiredReferenceClass == RRObject.class)
				{
					if(jObjectSearchSelector.getText() == null ||
					   jObjectSearchSelector.getText().length() == 0) return false;
				}
				else
				{
					if(jObjectSearchSelector.getText() == null ||
					   jObjectSearchSelector.getText().length() == 0) return false;
				}

		return true;
	}

	/**
	 * Returns true if the object chosen in this preposition phrase is found;
	 * false otherwise.
	 *
	 * @return whether or not the object requested is found
	 */
	public boolean isInputResolved()
	{
		// Attempt to resolve the object reference and fine tune the conditional
		RRObject found = Directory.getCurrentWorld().object(jObjectSearchSelector.getText());

		return found != null;
	}

	/******** Implementation for ChangeListener pattern ***************/

	private final ArrayList<ChangeListener> listeners = new ArrayList<>();
	public void addChangeListener(ChangeListener listener)
	{
		listeners.add(listener);
	}

	public void removeChangeListener(ChangeListener listener)
	{
		listeners.remove(listener);
	}

	private void fireChangeEvent()
	{
		ChangeEvent ev = new ChangeEvent(this);

		// An exception from one listener is printed and does not stop the listeners after it.
		for(ChangeListener listener : listeners)
			try
			{
			listener.stateChanged(ev);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	}

	/******** Implementation for PrepositionRemovalListener pattern ***/

	private ActionListener removalListener = null;
	/**
	 * There is a single slot, so a second call replaces the first listener.
	 */
	public void addRemovalListener(ActionListener listener)
	{
		removalListener = listener;
	}

	/**
	 * Clears the slot no matter which listener is passed.
	 */
	public void removeRemovalListener(ActionListener listener)
	{
		removalListener = null;
	}

	/******** Overridden methods **************************************/

	@Override
	public boolean isEnabled()
	{
		return jPrepositionComboBox.isEnabled();
	}

	/**
	 * Only the combo box and the search selector change. isEnabled reports the combo box state
	 * alone.
	 */
	@Override
	public void setEnabled(boolean b)
	{
		jPrepositionComboBox.setEnabled(b);
		jObjectSearchSelector.setEnabled(b);
	}

	public boolean isRemovable()
	{
		return jRemoveButton.isEnabled();
	}

	/**
	 * This also makes the combo box editable or fixed. A removable phrase can therefore be given a
	 * name that is not in the list.
	 */
	public void setRemovable(boolean b)
	{
		jPrepositionComboBox.setEditable(b);
		jRemoveButton.setEnabled(b);
	}

	/******** Constructor and initialization **********************************/

	public PrepositionalPhraseSelector()
	{
		initComponents();
		initSelector();
	}

	public PrepositionalPhraseSelector(Class<? extends RREvent> eclass, ChangeListener changeListener,
									   ActionListener removalListener)
	{
		initComponents();
		initSelector();
		// Listeners are added after setEventClass, so the initial selection made there is not
		// reported to them.
		setEventClass(eclass);

		addChangeListener(changeListener);
		addRemovalListener(removalListener);
	}

	public PrepositionalPhraseSelector(Class<? extends RREvent> eclass, String selectedPreposition,
									   String selectedReference, ChangeListener changeListener,
									   ActionListener removalListener)
	{
		initComponents();
		initSelector();
		setEventClass(eclass);

		addChangeListener(changeListener);
		addRemovalListener(removalListener);

		// Listeners are already attached here, so a selection change made by this call reaches
		// them.
		setSelectedPreposition(selectedPreposition);
		setSelectedReference(selectedReference);
	}

	public PrepositionalPhraseSelector(Class<? extends RREvent> eclass,
									   Method selectedPreposition,
									   ChangeListener changeListener,
									   ActionListener removalListener)
	{
		initComponents();
		initSelector();
		setEventClass(eclass);

		addChangeListener(changeListener);
		addRemovalListener(removalListener);

		setSelectedPreposition(selectedPreposition);
	}

	private void initSelector()
	{
		jObjectSearchSelector.setKeepingTextClearAfterSearch(false);
		jObjectSearchSelector.setPopDown(false);
		jObjectSearchSelector.addSelectionListener(new SelectionListener()
		{
			public void objectSelected(SelectionEvent e)
			{
				// Prefers the selected object's name, then the state's object name, then the event
				// source's text.
				if(e.object != null)
					jObjectSearchSelector.setText(e.object.name().toString());
				else if(e.state != null)
					jObjectSearchSelector.setText(e.state.object().name().toString());
				else if(e.getSource() != null)
					jObjectSearchSelector.setText(e.getSource().toString());

				// Fire a change event
				fireChangeEvent();
			}
		});
		jObjectSearchSelector.addObjectNoLocationSelectionListener(new SelectionListener()
		{
			public void objectSelected(SelectionEvent e)
			{
				if(e.object != null)
					jObjectSearchSelector.setText(e.object.name().toString());
				else if(e.state != null)
					jObjectSearchSelector.setText(e.state.object().name().toString());
				else if(e.getSource() != null)
					jObjectSearchSelector.setText(e.getSource().toString());

				// Fire a change event
				fireChangeEvent();
			}
		});
		jObjectSearchSelector.addTextChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				// Fire a change event
				fireChangeEvent();
			}
		});
	}

	/******** Variable declarations *******************************************/

	private CoordinateSelector jCoordinateSelector;
	private JTextField jKnownAsTextField;
	private JPanel jLinkPanel;
	private SearchSelector jObjectSearchSelector;
	/**
	 * Items are always Strings, so the cast in getSelectedPreposition holds.
	 */
	private JComboBox jPrepositionComboBox;
	private JButton jRemoveButton;
	private JLabel jWhenToUseLabel;
}
