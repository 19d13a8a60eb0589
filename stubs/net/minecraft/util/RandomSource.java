// Stand-in for Minecraft 1.20.1's RandomSource: a seedable random (java.util.Random underneath).
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public int m_188502_() {
                return random.nextInt();
            }

            @Override
            public int m_188503_(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public float m_188501_() {
                return random.nextFloat();
            }

            @Override
            public double m_188500_() {
                return random.nextDouble();
            }

            @Override
            public boolean m_188499_() {
                return random.nextBoolean();
            }
        };
    }

    static RandomSource create() {
        return create(new Random().nextLong());
    }

    int m_188502_();

    int m_188503_(int bound);

    float m_188501_();

    double m_188500_();

    boolean m_188499_();
}
