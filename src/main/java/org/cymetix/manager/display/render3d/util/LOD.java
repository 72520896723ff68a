/*
 * Keeps one of several level nodes visible at a time, chosen by the distance from a camera
 * position to an anchor point in this group. Levels are held sorted by rising threshold distance,
 * and the children are rebuilt in that same order after each add. Every add, remove or update ends
 * in setActiveLevel, which makes only the active level's node visible. update picks the last level
 * whose threshold the distance has reached. updateSubtree walks a node tree and updates each LOD
 * it finds.
 */
package org.cymetix.manager.display.render3d.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;

import org.cymetix.manager.display.render3d.Display3D;

public class LOD extends Group {

    /**
     * distance is the camera distance at which this level starts to apply; addLevel clamps
     * negative values to 0.
     */
    public record Level(Node object, double distance) {}

    private final List<Level> levels = new ArrayList<>();
    /**
     * -1 means no level is active, which is the case before the first add and after the last
     * remove.
     */
    private int activeLevelIndex = -1;
    /**
     * Anchor in this group's local coordinates; a null anchor maps to the origin.
     */
    private Point3D distanceAnchor = Point3D.ZERO;

    public LOD distanceAnchor(Point3D distanceAnchor){
        this.distanceAnchor = distanceAnchor == null ? Point3D.ZERO : distanceAnchor;
        return this;
    }

    public LOD addLevel(Node object, double distance) {
        if (object == null) {
            return this;
        }

        Level level = new Level(object, Math.max(0.0, distance));
        levels.add(level);
        levels.sort(Comparator.comparingDouble(Level::distance));

        // Children are rebuilt so their order matches the sorted levels.
        getChildren().clear();
        for (Level currentLevel : levels) {
            getChildren().add(currentLevel.object());
        }

        if (activeLevelIndex < 0) {
            setActiveLevel(0);
        } else {
            // The index is kept but only clamped, so after sorting it may name a different node
            // until the next update.
            setActiveLevel(Math.min(activeLevelIndex, levels.size() - 1));
        }

        return this;
    }

    public boolean removeLevel(Node object) {
        if (object == null) {
            return false;
        }

        // Nodes are matched by identity, and every level holding the node is removed.
        boolean removed = levels.removeIf(level -> level.object() == object);
        if (!removed) {
            return false;
        }

        getChildren().remove(object);

        if (levels.isEmpty()) {
            activeLevelIndex = -1;
        } else {
            // Clamping keeps an index that pointed past the new end on the last remaining level.
            setActiveLevel(Math.min(activeLevelIndex, levels.size() - 1));
        }

        return true;
    }

    public List<Level> levels() {
        return List.copyOf(levels);
    }

    public int activeLevelIndex() {
        return activeLevelIndex;
    }

    public void update(Display3D map) {
        if (map == null) {
            return;
        }

        update(map.getCameraPositionInScene());
    }

    public void update(Point3D cameraScenePosition) {
        if (cameraScenePosition == null || levels.isEmpty()) {
            return;
        }

        Point3D lodScenePosition = distanceAnchorInScene();
        if (lodScenePosition == null) {
            return;
        }

        double distance = lodScenePosition.distance(cameraScenePosition);

        // Level 0's threshold is never checked, so it applies at any distance below level 1's. For
        // thresholds 0, 50 and 200 at distance 120, i=1 passes (50 ≤ 120), i=2 stops (200 > 120),
        // and level 1 is chosen.
        int nextLevelIndex = 0;
        for (int i = 1; i < levels.size(); i++) {
            Level candidate = levels.get(i);
            if (distance >= candidate.distance()) {
                nextLevelIndex = i;
            } else {
                break;
            }
        }

        setActiveLevel(nextLevelIndex);
    }

    /**
     * Point used for LOD distance in scene coordinates.
     *
     * <p>Default is the distance anchor converted through {@link #localToScene(Point3D)}.
     * Subclasses can override this to measure from a different point.</p>
     */
    protected Point3D distanceAnchorInScene() {
        return localToScene(distanceAnchor);
    }

    public static void updateSubtree(Node node, Display3D map) {
        if (node == null || map == null) {
            return;
        }

        updateSubtree(node, map.getCameraPositionInScene());
    }

    public static void updateSubtree(Node node, Point3D cameraScenePosition) {
        if (node == null || cameraScenePosition == null) {
            return;
        }

        if (node instanceof LOD lod) {
            lod.update(cameraScenePosition);
        }

        // Because an LOD is a Group, its level nodes are walked too, so nested LODs update even
        // while hidden.
        if (node instanceof Group group) {
            for (Node child : group.getChildren()) {
                updateSubtree(child, cameraScenePosition);
            }
        }
    }

    private void setActiveLevel(int levelIndex) {
        // An out-of-range index is ignored and leaves visibility unchanged.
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
