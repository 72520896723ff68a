package org.cymetix.manager.display.render3d.lib;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.Parent;

/**
 * AnimationMixer - Central coordinator for animations on a 3D object.
 *
 * Matches THREE.AnimationMixer API for familiar patterns.
 * Features:
 * - Factory for AnimationActions
 * - Batch stop operations
 * - Named property storage
 */
public class AnimationMixer {
    
    /**
     * AnimationClip has no equals override, so there is one action per clip instance, not per clip
     * content.
     */
    private final Map<AnimationClip, AnimationAction> actions = new HashMap<>();
    private final Map<String, Object> properties = new HashMap<>();
    private Parent root;
    public double time = 0.0;
    
    public AnimationMixer(Parent root) {
        this.root = root;
    }
    
    /**
     * Creates or retrieves an AnimationAction for a clip.
     * @param clip The animation clip
     * @return AnimationAction for playback control
     */
    public AnimationAction clipAction(AnimationClip clip) {
        // After dispose() the root is null, so no new actions can be created.
        if (root == null) {
            throw new IllegalStateException("AnimationMixer has been disposed.");
        }

        // Calling this again with the same clip instance returns the same action, so its playback
        // state is kept.
        return actions.computeIfAbsent(clip, c -> new AnimationAction(c, root));
    }
    
    /**
     * Stops all actions managed by this mixer.
     */
    public void stopAll() {
        for (AnimationAction action : actions.values()) {
            action.stop();
        }
    }

    /**
     * Compatibility alias matching THREE.AnimationMixer.
     */
    public void stopAllAction() {
        stopAll();
    }
    
    /**
     * Sets a property value for animation binding.
     */
    public void setProperty(String property, Object value) {
        properties.put(property, value);
    }
    
    /**
     * Gets a property value.
     */
    public Object getProperty(String property) {
        return properties.get(property);
    }
    
    /**
     * Checks if a property exists.
     */
    public boolean hasProperty(String property) {
        return properties.containsKey(property);
    }
    
    /**
     * Gets the root object this mixer is attached to.
     */
    public Parent getRoot() {
        return root;
    }

    /**
     * Disposes this mixer when the given object is its root; otherwise
     * does nothing.
     *
     * @param candidate the object being removed
     */
    public void uncacheRoot(Parent candidate) {
        if (candidate != root) {
            return;
        }
        dispose();
    }

    /**
     * Disposes of all references in this mixer.
     */
    public void dispose() {
        // Actions are disposed before the map is cleared, so each one can release its own
        // references first.
        for (AnimationAction action : actions.values()) {
            action.dispose();
        }
        actions.clear();
        properties.clear();
        root = null;
        time = 0;
    }
    
    /**
     * Updates all actions.
     * @param deltaTime Time elapsed since last frame (in seconds)
     */
    public void update(double deltaTime) {
        // Time accumulates even when there are no actions. Each action gets the same deltaTime,
        // unscaled.
        time += deltaTime;
        for (AnimationAction action : actions.values()) {
            action.update(deltaTime);
        }
    }
}
