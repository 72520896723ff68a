/*
 * Turns a glTF animation into a flat list of keyframe tracks, one for each channel whose target
 * node has a name, and records the clip length as the largest final keyframe time among those
 * channels. Tracks can also be built by hand. In that case KeyframeTrack splits a combined name
 * such as "Hips.position" into a target and a path, and renames "position" and "quaternion" to the
 * glTF path names, so tracks from both sources use the same path names.
 */
package org.cymetix.manager.display.render3d.lib;

import de.javagl.jgltf.model.AnimationModel;
import de.javagl.jgltf.model.NodeModel;

import java.util.ArrayList;
import java.util.List;

import org.cymetix.kernal.io.file.GLTFImporter;

/**
 * Simplified AnimationClip matching THREE.AnimationClip for keyframe playback.
 * Stores keyframe tracks for translation, rotation, and scale.
 */
public class AnimationClip {
    private final String name;
    private final float duration;
    private final List<KeyframeTrack> tracks;

    /**
     * Creates an AnimationClip from a GLTF AnimationModel.
     */
    public AnimationClip(AnimationModel animationModel) {
        // Uses the model's own name; the other constructor lets a caller give a different one.
        this(animationModel, animationModel.getName());
    }

    public AnimationClip(AnimationModel animationModel, String name) {
        this.name = name;
        this.tracks = new ArrayList<>();
        float maxTime = 0.0f;

        // Extract tracks from animation model
        for (var channel : animationModel.getChannels()) {
            NodeModel node = channel.getNodeModel();
            String targetName = node != null ? node.getName() : null;

            // Channels with no node or an unnamed node are dropped entirely and do not count
            // toward the duration.
            if (targetName == null) continue;

            String path = channel.getPath(); // "translation", "rotation", "scale", "weights"
            // Input times are in seconds per glTF, and the last one is taken below as this
            // channel's end, which relies on glTF keeping inputs in ascending order; e.g. inputs
            // 0, 0.5, 1.25 make the channel end at 1.25.
            float[] times = GLTFImporter.getFloatArray(channel.getSampler().getInput());
            float[] values = GLTFImporter.getFloatArray(channel.getSampler().getOutput());
            AnimationModel.Interpolation interpolation = channel.getSampler().getInterpolation();
            
            // Track max time
            maxTime = Math.max(maxTime, times[times.length - 1]);
            
            KeyframeTrack track = new KeyframeTrack(targetName, path, times, values, interpolation);
            tracks.add(track);
        }
        
        // Set only after every channel has been seen; for channels ending at 1.25 and 2.0 the clip
        // lasts 2.0, and with no usable channels it stays 0.
        this.duration = maxTime;
    }

    /**
     * Keeps the given list as is, so later changes the caller makes to it show up in getTracks.
     */
    public AnimationClip(List<KeyframeTrack> tracks, float duration, String name) {
        this.name = name;
        this.duration = duration;
        this.tracks = tracks;
    }

    public String getName() {
        return name;
    }
    
    public float getDuration() {
        return duration;
    }
    
    public List<KeyframeTrack> getTracks() {
        return tracks;
    }

    /**
     * Simplified KeyframeTrack matching THREE.KeyframeTrack.
     */
    public static class KeyframeTrack {
        private final String targetName;
        private final String path; // "translation", "rotation", "scale", "weights"
        private final float[] times;
        private final float[] values;
        private final AnimationModel.Interpolation interpolation;

        /**
         * With no path, the name is split at its last dot, e.g. "Arm.quaternion" becomes target
         * "Arm" and path "rotation".
         */
        public KeyframeTrack(String trackName, float[] times, float[] values) {
            this(trackName, null, times, values, AnimationModel.Interpolation.LINEAR);
        }

        public KeyframeTrack(String targetName, String path, float[] times, float[] values) {
            this(targetName, path, times, values, AnimationModel.Interpolation.LINEAR);
        }

        public KeyframeTrack(String targetName, String path, float[] times, float[] values,
                             AnimationModel.Interpolation interpolation) {
            this.targetName = normalizeTargetName(targetName, path);
            this.path = normalizePath(targetName, path);
            this.times = times;
            this.values = values;
            // A null interpolation falls back to LINEAR, so getInterpolation never returns null.
            this.interpolation = interpolation == null ? AnimationModel.Interpolation.LINEAR : interpolation;
        }

        private static String normalizeTargetName(String targetName, String path) {
            // A given path leaves the name untouched; a leading dot (index 0) or no dot also keeps
            // the whole name, while "Hips." becomes "Hips".
            if (path == null && targetName != null) {
                int separator = targetName.lastIndexOf('.');
                return separator > 0 ? targetName.substring(0, separator) : targetName;
            }
            return targetName;
        }

        private static String normalizePath(String targetName, String path) {
            String normalizedPath = path;
            if (normalizedPath == null && targetName != null) {
                int separator = targetName.lastIndexOf('.');
                // The path is taken only when text follows the dot, so "Hips." and ".x" leave it
                // null.
                if (separator > 0 && separator < targetName.length() - 1) {
                    normalizedPath = targetName.substring(separator + 1);
                }
            }
            if (normalizedPath == null) return null;
            // Renaming also applies to paths given explicitly, so "position" from either source
            // becomes "translation"; other values such as "scale" pass through unchanged.
            return switch (normalizedPath) {
                case "position" -> "translation";
                case "quaternion" -> "rotation";
                default -> normalizedPath;
            };
        }

        public String getTargetName() {
            return targetName;
        }

        public String getPath() {
            return path;
        }
        
        public float[] getTimes() {
            return times;
        }
        
        public float[] getValues() {
            return values;
        }

        public AnimationModel.Interpolation getInterpolation() {
            return interpolation;
        }
    }
}
