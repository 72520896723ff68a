/*
 * Holds one enum choice in Preferences, stored under the given key as the constant's name. The
 * value is read from Preferences on the first call to policy(), cached, and written back by
 * policy(E) only when it changes. The connect methods tie Swing button groups and combo boxes to
 * the stored choice, in both directions.
 */
package org.cymetix.kernal.util;

import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Helper class to encapsulate the storage of a global enum type policy
 * @param <E>
 */
public class EnumPolicy<E extends Enum> {
	private final Class<E> clazz;
	private final Preferences prefs;
	private String name = null;
	private E policy = null;
	private E defaultPolicy = null;
	private boolean isInitialized = false;

	public EnumPolicy(String name, Class<E> clazz, Preferences prefs) {
		this.name = name;
		this.prefs = prefs;
		this.clazz = clazz;
	}

	public EnumPolicy(String name, Class<E> clazz, E defaultPolicy, Preferences prefs) {
		this.name = name;
		this.defaultPolicy = defaultPolicy;
		this.policy = defaultPolicy;
		this.prefs = prefs;
		this.clazz = clazz;
	}

	public E policy() {
		if (!isInitialized) {
			//	Read from prefs
			try {
				// A missing key falls back to the default's name, and an unknown name falls back
				// to the default itself. With the three-argument constructor, defaultPolicy is
				// null, so name() throws and null is returned.
				policy = (E) Enum.valueOf(clazz, prefs.get(name, defaultPolicy.name()));
			} catch (Exception e) {
				policy = defaultPolicy;
			}
		}
		isInitialized = true;

		return policy;
	}

	public void policy(E policy) {
		if (isInitialized && this.policy == policy) {
			return;
		}

		this.policy = policy;

		//	Write updated policy to prefs
		try {
			prefs.put(name, policy.name());
		} catch (Exception e) {
		}

		isInitialized = true;
	}

	public void connectPolicyToButtonGroup(ButtonGroup bg) {
		// Each button's action command must equal a constant's exact name for valueOf; otherwise
		// the listener throws when the button is pressed.
		bg.getElements().asIterator().forEachRemaining(b -> b.addActionListener(e -> policy((E) Enum.valueOf(clazz, b.getActionCommand()))));
		bg.getElements().asIterator().forEachRemaining(b -> {
			// Initial selection compares with toString() while ignoring case, whereas the listener
			// above resolves the choice by name().
			if (b.getActionCommand().equalsIgnoreCase(policy().toString())) {
				bg.setSelected(b.getModel(), true);
			}
		});
	}

	public void connectPolicyToComboBox(JComboBox cb) {
		try {
			DefaultComboBoxModel model = new DefaultComboBoxModel();
			for (Object enumConstant : clazz.getEnumConstants()) {
				model.addElement(((E)enumConstant).toString());
			}
			cb.setModel(model);
			cb.addItemListener(e -> {
				for (E enumConstant : clazz.getEnumConstants()) {
					if (enumConstant.toString().equalsIgnoreCase(cb.getSelectedItem().toString())) {
						policy(enumConstant);
					}
				}
			});

			// Selecting the item fires the listener above, which stores the same value, so
			// policy(E) returns early.
			cb.setSelectedItem(policy().toString());
		} catch (Exception e) {
			//	DoNothing
		}
	}
}
