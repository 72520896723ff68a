/*
 * Checks asset paths against the file system relative to a citation root. A path that names a
 * regular file is kept, a missing one is replaced by the picker's answer, and an empty answer
 * drops the entry. One method edits an Asset list in place; the other rebuilds a JSON array.
 * Picker answers are remembered per instance, so each missing file is asked about once across
 * calls to either method.
 */
package org.cymetix.manager.object.edit;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.cymetix.api.data.element3d.Asset;

/**
 * Repairs 3D-model asset paths that no longer point to a file, asking for a
 * replacement once per missing path and dropping assets left unresolved.
 */
final class ModelMetadataRepairs {

    /**
     * Keyed by the normalized absolute path, so "x/../a.obj" and "a.obj" share one answer; paths
     * that exist are never stored here.
     */
    private final Map<Path, Optional<String>> resolutions = new HashMap<>();

    /**
     * Returns true if any asset was removed or re-pointed; assets with a null path are skipped
     * untouched.
     */
    boolean repairBaseline(
        List<Asset> assets,
        Path citationRoot,
        Function<String, Optional<String>> picker
    ) {
        boolean modified = false;
        ListIterator<Asset> iterator = assets.listIterator();

        while (iterator.hasNext()) {
            Asset asset = iterator.next();

            if (asset.asset == null) {
                continue;
            }

            Optional<String> resolved = this.resolve(citationRoot, asset.asset, picker);

            if (resolved.isEmpty()) {
                iterator.remove();
                modified = true;
            } else if (!Objects.equals(asset.asset, resolved.get())) {
                // Only the path changes; conditions, description and cite carry over.
                iterator.set(new Asset(
                    asset.conditions,
                    resolved.get(),
                    asset.description,
                    asset.cite
                ));
                modified = true;
            }
        }

        return modified;
    }

    JsonArray repairCached(
        JsonArray metadata,
        Path citationRoot,
        Function<String, Optional<String>> picker
    ) {
        JsonArrayBuilder builder = Json.createArrayBuilder();
        boolean modified = false;

        for (JsonValue value : metadata) {
            // Entries that are not objects, or have no string "asset" member, are copied
            // unchanged.
            if (!(value instanceof JsonObject object)) {
                builder.add(value);

                continue;
            }

            String path = object.getString("asset", null);

            if (path == null) {
                builder.add(value);

                continue;
            }

            Optional<String> resolved = this.resolve(citationRoot, path, picker);

            // An empty resolution leaves the entry out of the rebuilt array.
            if (resolved.isEmpty()) {
                modified = true;
            } else if (Objects.equals(path, resolved.get())) {
                builder.add(value);
            } else {
                builder.add(Json.createObjectBuilder(object)
                    .add("asset", resolved.get())
                    .build());
                modified = true;
            }
        }

        // When nothing changed, the original metadata instance is returned instead of the copy.
        return modified ? builder.build() : metadata;
    }

    private Optional<String> resolve(
        Path citationRoot,
        String citation,
        Function<String, Optional<String>> picker
    ) {
        Path resolved = citationRoot.resolve(citation).toAbsolutePath().normalize();

        if (Files.isRegularFile(resolved)) {
            return Optional.of(citation);
        }

        // Stores the picker's answer, empty included, so a declined path is not offered again by
        // this instance.
        return this.resolutions.computeIfAbsent(resolved, ignored -> picker.apply(citation));
    }
}
