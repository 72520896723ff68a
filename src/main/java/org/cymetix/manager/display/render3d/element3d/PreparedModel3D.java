/*
 * Cache entry pairing a model file with its prepared glTF, sized by the glTF's estimate, or 0 when
 * it is absent.
 */
package org.cymetix.manager.display.render3d.element3d;

import java.io.File;

import org.cymetix.kernal.io.file.GLTFImporter;
import org.cymetix.manager.display.render3d.Prepared3DObject;

public record PreparedModel3D(
    File sourceFile,
    GLTFImporter.PreparedGLTF gltf
) implements Prepared3DObject {
  @Override
  public long approximateBytes() {
    return gltf == null ? 0 : gltf.approximateBytes();
  }
}
