// Stand-in for Mojang's math Axis: rotations about an axis as joml quaternions.
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@FunctionalInterface
public interface Axis {
    Axis f_252529_ = radians -> new Quaternionf().rotationX(radians);
    Axis f_252436_ = radians -> new Quaternionf().rotationY(radians);
    Axis f_252403_ = radians -> new Quaternionf().rotationZ(radians);

    Quaternionf rotation(float radians);

    default Quaternionf m_252977_(float degrees) {
        return rotation(degrees * ((float) Math.PI / 180.0F));
    }
}
