/*
 * Builds the JavaFX group for a glTF model element. Models nearer than 500 have their file
 * resolved and are prepared through a shared cache, keyed by canonical path, modification time and
 * size. They are then materialized and attached, either inline or in a callback when a preparation
 * service is given. Far models, models with no source, and submissions the service refuses get a
 * silver box placeholder instead. The group keeps the resolved file so singleModelFile can later
 * find the one model under a node.
 */
package org.cymetix.manager.display.render3d.element3d;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.shape.CullFace;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.element3d.Model;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.InstalledFile;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.io.file.GLTFImporter;
import org.cymetix.manager.display.render3d.Pattern3DController;
import org.cymetix.manager.display.render3d.Prepared3DObjectCache;
import org.cymetix.manager.display.render3d.RRJFXMaterial;
import org.cymetix.manager.display.render3d.RenderPreparationService;
import org.cymetix.manager.display.render3d.Renderer3DUtilities;
import org.cymetix.manager.display.render3d.lib.AnimationMixer;
import org.cymetix.manager.display.render3d.util.TextureManagedLOD;

public class Model3DRenderer extends Element3DRenderer<Model> {
  /**
   * One cache shared by every instance, so the same file on disk is parsed only once across
   * renders.
   */
  private static final Prepared3DObjectCache PREPARED_CACHE = Prepared3DObjectCache.shared();

  private static final PhongMaterial PLACEHOLDER_MATERIAL = new RRJFXMaterial(Color.SILVER);

  /**
   * Carries the resolved file; render sets it, and collectModelFiles reads it.
   */
  public static final class ModelGroup extends Group {
    private File modelFile = null;

    public File modelFile() {
      return modelFile;
    }
  }

  /**
   * Modification time and size are part of the key, so a file edited on disk misses the cache and
   * is prepared again.
   */
  private record ModelPreparationKey(
      String source,
      long lastModified,
      long length
  ) {
  }

  @Override
  public Group render(Model element, ExternalConditions externalConditions) {
    return render(element, externalConditions, null);
  }

  public Group render(
      Model element,
      ExternalConditions externalConditions,
      Consumer<Pattern3DController> controllerRegistry
  ) {
    return render(element, externalConditions, controllerRegistry, null);
  }

  public Group render(
      Model element,
      ExternalConditions externalConditions,
      Consumer<Pattern3DController> controllerRegistry,
      RenderPreparationService preparationService
  ) {
    ModelGroup group = new ModelGroup();

    // A missing distance counts as 0, so the model is loaded.
    float distance = externalConditions.properties_number.getOrDefault("distance", 0f).floatValue();

    // For example, distance 499.9 loads the model, while 500 or a null source gives the
    // placeholder.
    if (distance < 500 && element.gltfModelSource != null) {
      try {
        File modelFile = resolveModelFile(element.gltfModelSource);
        group.modelFile = modelFile;

        ModelPreparationKey preparationKey = modelPreparationKey(modelFile);

        // With no service, parsing and materializing both run on the calling thread before render
        // returns.
        if (preparationService == null) {
          PreparedModel3D prepared = prepareModel(modelFile, preparationKey);
          Group model = new GLTFImporter().materialize(prepared.gltf());
          attachModel(group, model, controllerRegistry);
        } else {
          // The group is returned empty here, and the model is added whenever the callback runs.
          boolean submitted = preparationService.submit(
              () -> prepareModel(modelFile, preparationKey),
              preparedModel -> attachModel(
                  group,
                  new GLTFImporter().materialize(preparedModel.gltf()),
                  controllerRegistry
              )
          );
          // A refused submission leaves the box as the only child.
          if (!submitted) {
            addPlaceholder(group);
          }
        }
      } catch (Exception ex) {
        // A failure leaves the group with neither model nor placeholder, but it still gets its
        // transforms below.
        System.out.println("Model Error: " + element.gltfModelSource);
        ex.printStackTrace();
      }
    } else {
      addPlaceholder(group);
    }

    // For example, dx=1, dy=2, dz=3 gives Translate(1, 3, 2).
    group.getTransforms().add(
        new Translate(
            element.dx,
            element.dz, // note, we flip the y and z coordinates for this
            element.dy
        )
    );

    if (element.rx != 0) {
      // rx is taken as radians and negated about the vertical axis, so rx = π/2 gives a -90°
      // rotation.
      group.getTransforms().add(new Rotate(Math.toDegrees(-element.rx), Rotate.Y_AXIS));
    }

    return group;
  }

  /**
   * The IOException is wrapped so the importer call fits the supplier; on the inline path it
   * reaches render's catch.
   */
  private PreparedModel3D prepareModel(File modelFile, ModelPreparationKey key) {
    return PREPARED_CACHE.getOrPrepare(
        key,
        PreparedModel3D.class,
        () -> {
          try {
            return new PreparedModel3D(modelFile, new GLTFImporter().prepare(modelFile));
          } catch (IOException ex) {
            throw new UncheckedIOException(ex);
          }
        }
    );
  }

  /**
   * Canonicalizing lets different spellings of one path share a cache entry.
   */
  private ModelPreparationKey modelPreparationKey(File modelFile) throws IOException {
    File canonicalFile = modelFile.getCanonicalFile();
    return new ModelPreparationKey(
        canonicalFile.toURI().toString(),
        canonicalFile.lastModified(),
        canonicalFile.length()
    );
  }

  private File resolveModelFile(String modelSource) throws IOException {
      // The leading slash is dropped only for the installed and user-cache lookups.
      final String cacheRelativeModelSource = modelSource.startsWith("/")
          ? modelSource.substring(1)
          : modelSource;
      File modelFile = new InstalledFile(modelSource).toFile();
      // For example, "/assets/models/a.glb" tries installed "assets/models/a.glb", then
      // userPath/caches/assets/models/a.glb, and otherwise throws.
      if (modelSource.startsWith("/assets/models/") || modelSource.startsWith("assets/models/")) {
        File installedModelFile = new InstalledFile(cacheRelativeModelSource).toFile();
        File cacheModelFile = new File(
            IOUtilities.getUserPath(),
            "caches/" + cacheRelativeModelSource
        );
        if (installedModelFile.exists()) {
          modelFile = installedModelFile;
        } else if (cacheModelFile.exists()) {
          modelFile = cacheModelFile;
        } else {
          throw new FileNotFoundException(modelSource);
        }
      } else if (
          modelSource.startsWith(IOUtilities.getOSRoot()) ||
              modelSource.startsWith("file://") ||
              modelSource.startsWith("~/")
      ) {
        modelFile = new Source(modelSource).toFile();
      }

      return modelFile;
  }

  private void attachModel(
      ModelGroup container,
      Group model,
      Consumer<Pattern3DController> controllerRegistry
  ) {
    // A controller is registered only when someone collects controllers and the model has rigging.
    if (controllerRegistry != null && Renderer3DUtilities.hasRigging(model)) {
      Pattern3DController controller = new Pattern3DController(model);
      controller.init(model).add(new AnimationMixer(model));
      controllerRegistry.accept(controller);
    }
    container.getChildren().add(model);
    // This runs after the add so that the enclosing LOD nodes see the new content.
    notifyTextureLod(container);
  }

  private void notifyTextureLod(Node node) {
    Parent parent = node.getParent();
    // Every TextureManagedLOD ancestor is notified, not just the nearest one.
    while (parent != null) {
      if (parent instanceof TextureManagedLOD textureManagedLOD) {
        textureManagedLOD.contentChanged();
      }
      parent = parent.getParent();
    }
  }

  private void addPlaceholder(Group container) {
    final Box box = new Box(0.3, 2, 0.3);
    box.setMaterial(PLACEHOLDER_MATERIAL);
    box.setCullFace(CullFace.FRONT);
    container.getChildren().add(box);
  }

  /**
   * Distinct files are counted, so zero or several files give null.
   */
  public static File singleModelFile(Node node) {
    Set<File> modelFiles = new LinkedHashSet<>();
    collectModelFiles(node, modelFiles);
    // For example, two ModelGroups pointing to the same file still count as one.
    return modelFiles.size() == 1 ? modelFiles.iterator().next() : null;
  }

  private static void collectModelFiles(Node node, Set<File> modelFiles) {
    if (
        node instanceof ModelGroup modelGroup &&
            modelGroup.modelFile() != null
    ) {
      // Paths are made absolute and normalized, so relative and dotted spellings of one file
      // collapse into one entry.
      modelFiles.add(
          modelGroup.modelFile()
              .toPath()
              .toAbsolutePath()
              .normalize()
              .toFile()
      );
    }
    // The search recurses through all descendants of any Parent.
    if (node instanceof Parent parent) {
      parent.getChildrenUnmodifiable()
          .forEach(child -> collectModelFiles(child, modelFiles));
    }
  }
}
