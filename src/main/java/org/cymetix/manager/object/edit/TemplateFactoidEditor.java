/*
 * Base panel for editing one template factoid value: subclasses supply the factoid text,
 * editability, data-change and in-map-editor listeners, and toolbar tools, while the static
 * newTemplateFor builds a starting template. It asks ArrangementRenderResolver for the preview
 * choices for the state and appearance, picks one with index 0 and a seed drawn from the object's
 * name randomizer, and rebuilds it from clones of its patterns with relative weight 1.
 */
package org.cymetix.manager.object.edit;

import java.awt.Component;
import java.awt.LayoutManager;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.MemberTemplate;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.object.State;
import org.cymetix.model.organization.military.relationship.UnitsData;
import org.cymetix.model.world.location.relationship.ArrangementRenderResolver;

/**
 * Edit one MemberTemplate factoid value. Template editors reuse the same
 * {@link Pattern3DSidebarEditor} used by ordinary/object appearance editing; a
 * {@link UnitsData.UnitTemplate} simply adds slot navigation plus scalar
 * template fields.
 */
abstract class TemplateFactoidEditor extends JPanel {
	protected TemplateFactoidEditor(LayoutManager layout) {
		super(layout);
	}

	static MemberTemplate newTemplateFor(State state, Appearance.HasArrangementData appearance) {
		var choices = ArrangementRenderResolver.templatesForPreview(state, appearance);
		// A null state gives the fixed seed 0 rather than a draw from the randomizer.
		var seed = state == null ? 0L : state.object().name().getRandomizer().nextLong();
		var template = ArrangementRenderResolver.templateFor(choices, 0, seed);
		// Null when the resolver yields no template for these choices.
		return template == null ? null : copyTemplate(template);
	}

	private static MemberTemplate copyTemplate(MemberTemplate template) {
		// A unit template keeps its mount, its category and its equipment list with each entry
		// cloned (a null list stays null); any other template keeps only its member pattern.
		if (template instanceof UnitsData.UnitTemplate ut) {
			var unit = new UnitsData.UnitTemplate(copyPattern(ut.template), copyPattern(ut.mountOrVehicle),
					ut.equipment == null ? null : ut.equipment.stream().map(TemplateFactoidEditor::copyPattern).toList(), 1);
			unit.category = ut.category;
			return unit;
		} else {
			return new MemberTemplate(copyPattern(template.template), 1);
		}
	}

	private static Pattern3D copyPattern(Pattern3D pattern) {
		return pattern == null ? null : (Pattern3D) pattern.clone();
	}

	abstract String factoidValue();

	abstract void setTemplateEditable(boolean editable);

	abstract void addDataEditListener(ChangeListener listener);

	abstract boolean isShowingInMapEditor();

	abstract void setShowingInMapEditor(boolean showInMapEditor);

	abstract void addInMapEditorListener(ChangeListener listener);

	abstract InMapEditor getInMapEditor();

	abstract List<Component> getToolbarTools();
}
