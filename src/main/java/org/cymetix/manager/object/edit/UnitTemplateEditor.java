/*
 * Edits one unit template through a slot combo box: slot 0 is the member pattern, slot 1 the mount
 * or vehicle, and slot 2 onward one equipment pattern each. A single Pattern3DSidebarEditor is
 * handed the selected slot's pattern object, and factoidValue later reads those same objects to
 * rebuild a UnitTemplate with the chosen category and weight. Pattern edits, category and weight
 * changes all go through fireDataChanged to one listener, which stays silent while the slot list
 * is being rebuilt.
 */
package org.cymetix.manager.object.edit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.api.data.MemberTemplate;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.model.demography.Person;
import org.cymetix.model.organization.military.relationship.UnitsData;
import org.cymetix.model.technology.vehicle.Archer;
import org.cymetix.model.technology.vehicle.Artillery;
import org.cymetix.model.technology.vehicle.Cavalry;
import org.cymetix.model.technology.vehicle.Infantry;

/**
 * Edit one {@link UnitsData.UnitTemplate}: navigate between its member,
 * mount/vehicle, and repeating equipment patterns while using
 * {@link Pattern3DSidebarEditor} for actual Pattern3D editing, and edit the
 * template's scalar selection fields.
 */
final class UnitTemplateEditor extends TemplateFactoidEditor {
	private final Pattern3DSidebarEditor patternEditor;
	private final JComboBox<String> slotEditor = new JComboBox<>();
	private final JButton addEquipmentButton = new JButton("Add equipment");
	private final JButton removeEquipmentButton = new JButton("Remove equipment");
	private final JComboBox<CategoryOption> categoryEditor = new JComboBox<>();
	/**
	 * Minimum 1 and step 1; the template's weight is written into it when a template is given.
	 */
	private final JSpinner weightEditor = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));
	/**
	 * Falls back to the constraint default from Pattern3DValidator when there is no template or it
	 * has no member pattern.
	 */
	private final Pattern3D member;
	/**
	 * Starts as an empty pattern rather than null, so factoidValue can always call isEmpty on it.
	 */
	private Pattern3D mount;
	/**
	 * Null entries from the template are skipped when filling this, so equipment slots never hand
	 * the editor a null pattern.
	 */
	private final List<Pattern3D> equipment = new ArrayList<>();
	private final Relationship.Pattern3DConstraints constraints;
	/**
	 * Combo index of the slot shown; equipment entry i sits at slot i + 2.
	 */
	private int selectedSlot;
	/**
	 * True while refreshSlots rebuilds the combo, so the item events fired by removeAllItems and
	 * addItem neither switch slots nor report a data change.
	 */
	private boolean changingSlot;
	/**
	 * Only one listener is kept; a later addDataEditListener call replaces the earlier one.
	 */
	private ChangeListener dataChangeListener;

	UnitTemplateEditor(RRObject object, DisplayPosition parentDisplayPosition,
					   Relationship.Pattern3DConstraints constraints, MemberTemplate template) {
		super(new BorderLayout(0, 6));
		setOpaque(false);
		this.constraints = constraints;
		this.mount = new Pattern3D();
		this.member = template == null || template.template == null
				? Pattern3DValidator.newPatternFor(constraints) : template.template;
		if (template != null) {
			weightEditor.setValue(template.relativeWeight);
		}
		if (template instanceof UnitsData.UnitTemplate ut) {
			if (ut.mountOrVehicle != null) {
				this.mount = ut.mountOrVehicle;
			}
			if (ut.equipment != null) {
				ut.equipment.stream().filter(pattern -> pattern != null).forEach(equipment::add);
			}
		}

		var controls = new JPanel(new FlowLayout(FlowLayout.LEADING, 6, 0));
		controls.setOpaque(false);
		controls.add(new JLabel("Editing:"));
		controls.add(slotEditor);
		controls.add(addEquipmentButton);
		controls.add(removeEquipmentButton);
		controls.add(new JLabel("Category:"));
		categoryEditor.addItem(new CategoryOption("Any", null));
		categoryEditor.addItem(new CategoryOption("Person", Person.TYPE));
		categoryEditor.addItem(new CategoryOption("Infantry", Infantry.TYPE));
		categoryEditor.addItem(new CategoryOption("Cavalry", Cavalry.TYPE));
		categoryEditor.addItem(new CategoryOption("Artillery", Artillery.TYPE));
		categoryEditor.addItem(new CategoryOption("Archer", Archer.TYPE));
		// Categories match by identity; a null category matches "Any", which is also the default
		// selection.
		if (template instanceof UnitsData.UnitTemplate ut) {
			for (int i = 0; i < categoryEditor.getItemCount(); i++) {
				if (categoryEditor.getItemAt(i).type == ut.category) {
					categoryEditor.setSelectedIndex(i);
				}
			}
		}
		controls.add(categoryEditor);
		controls.add(new JLabel("Relative weight:"));
		controls.add(weightEditor);
		add(controls, BorderLayout.NORTH);

		patternEditor = new Pattern3DSidebarEditor(object, parentDisplayPosition)
				.constraints(constraints);
		// Without both an object and a display position the sidebar editor gets only the
		// constraints, no catalog conditions.
		if (object != null && parentDisplayPosition != null) {
			patternEditor.externalConditions(new ExternalConditions()
					.type(object.type().shortName())
					.subtype(object.subtype() == null ? null : object.subtype().shortName())
					.date(parentDisplayPosition.getCalendarDate()));
		}
		// Shows the member first, matching the initial selectedSlot of 0.
		patternEditor.pattern3D(member);
		patternEditor.addDataEditListener(e -> fireDataChanged());
		add(patternEditor, BorderLayout.CENTER);

		// Called before the item listener is added, so filling the combo here cannot trigger
		// selectSlot.
		refreshSlots();
		slotEditor.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				selectSlot(slotEditor.getSelectedIndex());
			}
		});
		addEquipmentButton.addActionListener(e -> addEquipment());
		removeEquipmentButton.addActionListener(e -> removeEquipment());
		categoryEditor.addItemListener(e -> fireDataChanged());
		weightEditor.addChangeListener(e -> fireDataChanged());
	}

	private void refreshSlots() {
		changingSlot = true;
		slotEditor.removeAllItems();
		slotEditor.addItem("Member");
		slotEditor.addItem("Mount / vehicle");
		for (int i = 0; i < equipment.size(); i++) {
			slotEditor.addItem("Equipment " + (i + 1));
		}
		// Clamps to the last index, e.g. selectedSlot 5 with one equipment entry (three items)
		// becomes 2.
		selectedSlot = Math.min(selectedSlot, slotEditor.getItemCount() - 1);
		slotEditor.setSelectedIndex(selectedSlot);
		removeEquipmentButton.setEnabled(selectedSlot >= 2);
		changingSlot = false;
	}

	private void selectSlot(int slot) {
		// A negative slot occurs while the combo is empty during a rebuild.
		if (changingSlot || slot < 0) {
			return;
		}
		selectedSlot = slot;
		removeEquipmentButton.setEnabled(slot >= 2);
		patternEditor.pattern3D(patternForSlot(slot));
	}

	private Pattern3D patternForSlot(int slot) {
		return slot == 0 ? member : slot == 1 ? mount : equipment.get(slot - 2);
	}

	private void addEquipment() {
		equipment.add(Pattern3DValidator.newPatternFor(constraints));
		// Equipment entry i is slot i + 2, so the new last entry is size + 1, e.g. three entries
		// put it at slot 4, "Equipment 3".
		selectedSlot = equipment.size() + 1;
		refreshSlots();
		// refreshSlots suppresses selectSlot, so the editor must be pointed at the new pattern
		// here.
		patternEditor.pattern3D(patternForSlot(selectedSlot));
		fireDataChanged();
	}

	private void removeEquipment() {
		if (selectedSlot < 2) {
			return;
		}
		// Converts the slot index back to its list index before removing.
		equipment.remove(selectedSlot - 2);
		// Returns to the member slot, since the removed slot's index may no longer exist.
		selectedSlot = 0;
		refreshSlots();
		patternEditor.pattern3D(member);
		fireDataChanged();
	}

	@Override
	String factoidValue() {
		// Empty equipment patterns are dropped, and an empty mount or an empty equipment list is
		// written as null.
		var filteredEquipment = equipment.stream().filter(pattern -> pattern != null && !pattern.isEmpty()).toList();
		var template = new UnitsData.UnitTemplate(member, mount.isEmpty() ? null : mount,
				filteredEquipment.isEmpty() ? null : filteredEquipment,
				((Integer) weightEditor.getValue()).intValue());
		// The "Any" option carries a null type, so it writes a null category.
		template.category = ((CategoryOption) categoryEditor.getSelectedItem()).type;
		return template.toFactoidFormat();
	}

	@Override
	void setTemplateEditable(boolean editable) {
		patternEditor.setEditable(editable);
		slotEditor.setEnabled(editable);
		addEquipmentButton.setEnabled(editable);
		// Removal only makes sense with an equipment slot selected.
		removeEquipmentButton.setEnabled(editable && selectedSlot >= 2);
		categoryEditor.setEnabled(editable);
		weightEditor.setEnabled(editable);
	}

	@Override
	void addDataEditListener(ChangeListener listener) {
		this.dataChangeListener = listener;
	}

	private void fireDataChanged() {
		if (changingSlot || dataChangeListener == null) {
			return;
		}
		dataChangeListener.stateChanged(new ChangeEvent(this));
	}

	@Override
	public boolean isShowingInMapEditor() {
		return patternEditor.isShowingInMapEditor();
	}

	@Override
	public void setShowingInMapEditor(boolean showInMapEditor) {
		patternEditor.setShowingInMapEditor(showInMapEditor);
	}

	@Override
	public void addInMapEditorListener(ChangeListener listener) {
		patternEditor.addInMapEditorListener(listener);
	}

	@Override
	public InMapEditor getInMapEditor() {
		return patternEditor.getInMapEditor();
	}

	@Override
	public List<Component> getToolbarTools() {
		return patternEditor.getToolbarTools();
	}

	private record CategoryOption(String label, RRObjectType type) {
		@Override
		public String toString() {
			// The combo box displays this label instead of the record's default text.
			return label;
		}
	}
}
