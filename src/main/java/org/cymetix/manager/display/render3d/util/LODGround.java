/*
 * Shows one of several level nodes at a time, chosen by the camera's height above ground as
 * reported by the Display3D. Levels are kept sorted by rising altitude threshold and mirrored as
 * children in that order. update picks the last level whose threshold the height has reached, and
 * updateSubtree applies this to every LODGround in a node tree.
 */
package org.cymetix.manager.display.render3d.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.scene.Group;
import javafx.scene.Node;

import org.cymetix.manager.display.render3d.Display3D;

public class LODGround extends Group {

    /**
     * altitudeMeters is the camera height from which this level applies; negative values are
     * clamped to 0.
     */
    public record Level(Node object, double altitudeMeters) {}

    private final List<Level> levels = new ArrayList<>();
    private int activeLevelIndex = -1;

    public LODGround addLevel(Node object, double altitudeMeters) {
        if (object == null) {
            return this;
        }

        levels.add(new Level(object, Math.max(0.0, altitudeMeters)));
        levels.sort(Comparator.comparingDouble(Level::altitudeMeters));

        getChildren().clear();
        for (Level currentLevel : levels) {
            getChildren().add(currentLevel.object());
        }

        if (activeLevelIndex < 0) {
            setActiveLevel(0);
        } else {
            // The kept index may name a different node after sorting until the next update.
            setActiveLevel(Math.min(activeLevelIndex, levels.size() - 1));
        }

        return this;
    }

    public void update(Display3D map) {
        if (map == null || levels.isEmpty()) {
            return;
        }

        double altitudeMeters = map.getCameraHeightAboveGroundMeters();

        // For thresholds 0 and 1000 at a height of 1500, level 1 is chosen; at 999, level 0 stays.
        int nextLevelIndex = 0;
        for (int i = 1; i < levels.size(); i++) {
            Level candidate = levels.get(i);
            if (altitudeMeters >= candidate.altitudeMeters()) {
                nextLevelIndex = i;
            } else {
                break;
            }
        }

        setActiveLevel(nextLevelIndex);
    }

    public static void updateSubtree(Node node, Display3D map) {
        if (node == null || map == null) {
            return;
        }

        if (node instanceof LODGround lodGround) {
            lodGround.update(map);
        }

        // LODGround is a Group, so its own level nodes are searched for nested instances.
        if (node instanceof Group group) {
            for (Node child : group.getChildren()) {
                updateSubtree(child, map);
            }
        }
    }

    private void setActiveLevel(int levelIndex) {
        if (levelIndex < 0 || levelIndex >= levels.size()) {
            return;
        }

        activeLevelIndex = levelIndex;
        for (int i = 0; i < levels.size(); i++) {
            Node node = levels.get(i).object();
            node.setVisible(i == activeLevelIndex);
        }
    }
}
