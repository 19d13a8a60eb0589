/*
 * Sets a kwami's animation on the server through reflection, skips repeats, and holds "eating" for
 * at least 34 ticks before another animation may replace it. The current name comes from
 * getSyncedAnimation when available, else from the last name stored in persistent data.
 */
package com.beldebex.kwami;

import java.lang.reflect.Method;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

public final class KwamiAnimations {
	private static final String EATING = "eating";
	private static final String LAST_SET_KEY = "BeldeBexLastAnimation";
	private static final String EATING_SINCE_KEY = "BeldeBexEatingSince";
	private static final int EATING_HOLD_TICKS = 34;

	private KwamiAnimations() {
	}

	public static void set(LivingEntity kwami, String animation) {
		if (kwami == null || animation == null || kwami.m_9236_().m_5776_()) {
			return;
		}

		CompoundTag data = kwami.getPersistentData();
		long now = kwami.m_9236_().m_46467_();
		String current = current(kwami, data);

		if (EATING.equals(current)) {
			long since = data.m_128454_(EATING_SINCE_KEY);

			// A missing key reads as 0, and a value ahead of the clock is also reset, so the hold
			// restarts from now. With eating since tick 100, a request at 120 is dropped (20 < 34)
			// and one at 134 goes through.
			if (since <= 0L || since > now) {
				since = now;

				data.m_128356_(EATING_SINCE_KEY, since);
			}

			if (!EATING.equals(animation) && now - since < EATING_HOLD_TICKS) {
				return;
			}
		} else if (data.m_128441_(EATING_SINCE_KEY)) {
			data.m_128473_(EATING_SINCE_KEY);
		}

		if (animation.equals(current)) {
			return;
		}

		data.m_128359_(LAST_SET_KEY, animation);

		if (EATING.equals(animation)) {
			data.m_128356_(EATING_SINCE_KEY, now);
		}

		apply(kwami, animation);
	}

	private static String current(LivingEntity kwami, CompoundTag data) {
		try {
			Method getter = kwami.getClass().getMethod("getSyncedAnimation");
			Object value = getter.invoke(kwami);

			if (value != null) {
				return value.toString();
			}
		} catch (ReflectiveOperationException ignored) {
		}

		// Used when the entity has no such getter, or the call fails or returns null.
		return data.m_128461_(LAST_SET_KEY);
	}

	private static void apply(LivingEntity kwami, String animation) {
		try {
			Method method = kwami.getClass().getMethod("setAnimation", String.class);
			method.invoke(kwami, animation);
		} catch (ReflectiveOperationException ignored) {
		}
	}
}
