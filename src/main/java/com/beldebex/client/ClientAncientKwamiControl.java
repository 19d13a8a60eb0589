/*
 * Holds the client's record of which entity id an ancient kwami control session drives, as static
 * state shared by all callers. A negative id means no control, and setControlledEntityId and reset
 * are what change it. setCameraToControlledEntity passes the entity to m_91118_, and
 * matchControlledRotationToPlayer copies the player's view angles onto it. clearIfMissing ends
 * control once the id fails to resolve for 60 calls in a row.
 */
package com.beldebex.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class ClientAncientKwamiControl {
    /**
     * The value is -1 when nothing is controlled, and any negative value counts as not
     * controlling.
     */
    private static int controlledEntityId = -1;
    /**
     * Counts consecutive clearIfMissing calls that failed to find controlledEntityId; setting a
     * new id zeroes it.
     */
    private static int missingEntityTicks = 0;

    private ClientAncientKwamiControl() {
    }

    public static void setControlledEntityId(int entityId) {
        controlledEntityId = entityId;
        missingEntityTicks = 0;
        Minecraft minecraft = Minecraft.m_91087_();
        // Only a negative id with a player present passes the player back to m_91118_; reset
        // clears the same state without making that call.
        if (entityId < 0 && minecraft.f_91074_ != null) {
            minecraft.m_91118_(minecraft.f_91074_);
        }
    }

    public static int controlledEntityId() {
        return controlledEntityId;
    }

    public static void reset() {
        controlledEntityId = -1;
        missingEntityTicks = 0;
    }

    public static boolean isControlling() {
        return controlledEntityId >= 0;
    }

    public static void setCameraToControlledEntity() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }

        if (controlledEntityId < 0) {
            return;
        }

        Entity controlledEntity = minecraft.f_91073_.m_6815_(controlledEntityId);
        // m_91118_ is called only when m_91288_ is not already the entity; an id not yet found in
        // the level is skipped and tried again on the next call.
        if (controlledEntity != null && minecraft.m_91288_() != controlledEntity) {
            minecraft.m_91118_(controlledEntity);
        }
    }

    public static void matchControlledRotationToPlayer(LocalPlayer player) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || controlledEntityId < 0) {
            return;
        }

        Entity controlledEntity = minecraft.f_91073_.m_6815_(controlledEntityId);
        if (controlledEntity == null) {
            return;
        }

        float yaw = player.m_146908_();
        float pitch = player.m_146909_();
        controlledEntity.m_146922_(yaw);
        // The previous-rotation fields are set equal to the current ones so the entity does not
        // interpolate from older angles.
        controlledEntity.f_19859_ = yaw;
        controlledEntity.m_146926_(pitch);
        controlledEntity.f_19860_ = pitch;
        if (controlledEntity instanceof LivingEntity living) {
            // Living entities carry extra yaw fields, current and previous, that would otherwise
            // keep their own angle.
            living.f_20885_ = yaw;
            living.f_20886_ = yaw;
            living.f_20883_ = yaw;
            living.f_20884_ = yaw;
        }
    }

    public static void clearIfMissing() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || controlledEntityId < 0) {
            return;
        }

        // Give up control after the entity has been missing for 60 consecutive checks
        if (minecraft.f_91073_.m_6815_(controlledEntityId) == null) {
            missingEntityTicks++;
            // For example, 59 failed calls followed by a found entity reset the count to 0, while
            // a 60th failed call in a row ends control and passes the player back to m_91118_.
            if (missingEntityTicks >= 60) {
                controlledEntityId = -1;
                missingEntityTicks = 0;
                minecraft.m_91118_(minecraft.f_91074_);
            }
        } else {
            missingEntityTicks = 0;
        }
    }
}
