// Stand-in for the Paper API: a display's translation, rotation and scale; the getters hand out its own objects.
package org.bukkit.util;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Transformation {
    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;

    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale) {
        this.translation = translation;
        this.leftRotation = leftRotation;
        this.scale = scale;
    }

    public Vector3f getTranslation() {
        return translation;
    }

    public Quaternionf getLeftRotation() {
        return leftRotation;
    }

    public Vector3f getScale() {
        return scale;
    }
}
