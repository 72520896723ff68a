/*
 * Renders a member template as a group holding the member, plus, for unit templates, an optional
 * mount or vehicle and equipment, each in its own placement group. UnitTemplatePlacement computes
 * offsets from each part's measured bounds. compose reruns this placement whenever any part's
 * bounds change, such as when a model arrives later. Handheld equipment is wrapped in an LOD that
 * shows an empty group beyond 15 units.
 */
package org.cymetix.manager.display.render3d.element3d;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.shape.Box;

import org.cymetix.api.data.MemberTemplate;
import org.cymetix.api.data.element3d.AssetCatalog;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.element3d.Model;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.data.element3d.UnitTemplatePlacement;
import org.cymetix.manager.display.render3d.Pattern3DController;
import org.cymetix.manager.display.render3d.Pattern3DRenderer;
import org.cymetix.manager.display.render3d.RenderPreparationService;
import org.cymetix.manager.display.render3d.util.LOD;
import org.cymetix.model.organization.military.relationship.UnitsData;

public final class UnitTemplate3DRenderer {
  private static final double HANDHELD_EQUIPMENT_DISTANCE = 15;

  public Group render(
      MemberTemplate template,
      ExternalConditions conditions,
      Consumer<Pattern3DController> controllers,
      RenderPreparationService preparation
  ) {
    Pattern3DRenderer renderer = new Pattern3DRenderer();
    // The member is rendered before the type check, so plain templates return just their pattern.
    Group member = renderPattern(template.template, conditions, controllers, preparation, renderer);
    if (!(template instanceof UnitsData.UnitTemplate unit)) {
      return member;
    }
    if (template.template == null || template.template.isEmpty()) {
      // The box is 1.8 tall and lifted by half its height, so its base sits at y=0.
      Box box = new Box(0.3, 1.8, 0.3);
      box.setTranslateY(0.9);
      member.getChildren().add(box);
    }
    Part human = new Part("member", template.template, member);
    Part ride = unit.mountOrVehicle == null
        ? null
        : new Part(
            "ride",
            unit.mountOrVehicle,
            renderPattern(unit.mountOrVehicle, conditions, controllers, preparation, renderer)
        );
    List<Pattern3D> renderEquipment = unit.equipment;
    // The catalog fallback runs only when equipment is null (not empty) and a date is known. It
    // uses the category's short name or else the condition type, plus the year. An empty result
    // leaves no equipment.
    if (renderEquipment == null && conditions.date != null) {
      String type = unit.category == null ? conditions.type : unit.category.shortName();
      renderEquipment = AssetCatalog.getHandheldWeaponModel(type, conditions.date.getYear())
          .map(model -> List.of(new Pattern3D(model)))
          .orElse(null);
    }
    List<Part> equipment = new ArrayList<>();
    if (renderEquipment != null) {
      for (Pattern3D item : renderEquipment) {
        if (item != null) {
          equipment.add(
              new Part(
                  "equipment",
                  item,
                  renderPattern(item, conditions, controllers, preparation, renderer)
              )
          );
        }
      }
    }
    return compose(human, ride, equipment);
  }

  private Group renderPattern(
      Pattern3D pattern,
      ExternalConditions conditions,
      Consumer<Pattern3DController> controllers,
      RenderPreparationService preparation,
      Pattern3DRenderer renderer
  ) {
    // A fresh group is always returned, so even a null pattern gives a Part whose bounds can be
    // listened to.
    Group group = new Group();
    if (pattern != null) {
      group.getChildren().addAll(
          renderer.render(pattern, conditions, controllers, preparation)
      );
    }
    return group;
  }

  static Group compose(Part human, Part ride, List<Part> equipment) {
    Group group = new Group(human.placement);
    if (ride != null) {
      group.getChildren().add(ride.placement);
    }
    for (Part part : equipment) {
      group.getChildren().add(part.placement);
    }
    // There is one attachment per equipment part, in the same order; position pairs them by index.
    List<GltfAttachment3D> attachments = equipment.stream()
        .map(equipmentPart -> new GltfAttachment3D(
            human.content,
            equipmentPart.content,
            equipmentPart.placement,
            group
        ))
        .toList();
    Runnable position = () -> position(human, ride, equipment, attachments);
    ChangeListener<javafx.geometry.Bounds> changed = (observable, oldBounds, newBounds) ->
        position.run();
    // The listeners are added to content, whose bounds change when models attach, and they are
    // never removed.
    human.content.boundsInLocalProperty().addListener(changed);
    if (ride != null) {
      ride.content.boundsInLocalProperty().addListener(changed);
    }
    for (Part part : equipment) {
      part.content.boundsInLocalProperty().addListener(changed);
    }
    // This sets the initial placement before any bounds change.
    position.run();
    return group;
  }

  private static void position(
      Part human,
      Part ride,
      List<Part> equipment,
      List<GltfAttachment3D> attachments
  ) {
    // placement.equipment must match the equipment list in size and order.
    UnitTemplatePlacement.Placement placement =
        UnitTemplatePlacement.resolve(
            human.component(),
            ride == null ? null : ride.component(),
            equipment.stream().map(Part::component).toList()
        );
    human.move(placement.member);
    if (ride != null) {
      ride.move(placement.ride);
    }
    for (int i = 0; i < equipment.size(); i++) {
      // The LOD wrapping is settled before the attachment places the part.
      equipment.get(i).handheldDetail(placement.equipment.get(i).attachment.isHand());
      attachments.get(i).place(placement.equipment.get(i));
    }
  }

  static final class Part {
    final String assetNames;
    final Group content;
    final Group placement;
    final boolean explicitlyPositioned;
    private LOD handheldDetail;

    Part(String role, Pattern3D pattern, Group content) {
      // For example, models "a" and "b" give " a b"; a pattern with no models gives "".
      assetNames = pattern == null ? "" : pattern.getElements().stream()
          .filter(Model.class::isInstance)
          .map(Model.class::cast)
          .map(model -> model.gltfModelSource == null ? "" : model.gltfModelSource)
          .reduce("", (a, b) -> a + " " + b);
      this.content = content;
      this.placement = new Group(content);
      this.placement.setId(role);
      // The part counts as explicitly positioned when any element has a nonzero offset.
      explicitlyPositioned = pattern != null && pattern.getElements().stream()
          .anyMatch(element -> element.dx != 0 || element.dy != 0 || element.dz != 0);
    }

    UnitTemplatePlacement.Component component() {
      javafx.geometry.Bounds bounds = GltfAttachment3D.geometryBounds(content);
      if (bounds != null) {
        // Bounds are moved from content coordinates into those of the placement group.
        bounds = content.localToParent(bounds);
      }
      // The scene's y and z are swapped back into the placement's axes; null means no geometry was
      // found.
      UnitTemplatePlacement.Bounds measured = bounds == null ? null :
          new UnitTemplatePlacement.Bounds(
              bounds.getMinX(),
              bounds.getMinZ(),
              bounds.getMinY(),
              bounds.getWidth(),
              bounds.getDepth(),
              bounds.getHeight()
          );
      return new UnitTemplatePlacement.Component(assetNames, measured, explicitlyPositioned);
    }

    void move(UnitTemplatePlacement.Offset offset) {
      // Offset y goes to JavaFX z, and offset z goes to JavaFX y.
      placement.setTranslateX(offset.x);
      placement.setTranslateY(offset.z);
      placement.setTranslateZ(offset.y);
    }

    void handheldDetail(boolean handheld) {
      // Wrapping and unwrapping happen only on a state change, so repeated calls with the same
      // flag do nothing.
      if (handheld && handheldDetail == null) {
        placement.getChildren().remove(content);
        handheldDetail = new LOD()
            .addLevel(content, 0)
            .addLevel(new Group(), HANDHELD_EQUIPMENT_DISTANCE);
        placement.getChildren().add(handheldDetail);
      } else if (!handheld && handheldDetail != null) {
        // The content is detached from the LOD, set visible, and put back directly under the
        // placement group.
        handheldDetail.removeLevel(content);
        placement.getChildren().remove(handheldDetail);
        handheldDetail = null;
        content.setVisible(true);
        placement.getChildren().add(content);
      }
    }
  }
}
