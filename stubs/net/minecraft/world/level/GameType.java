// Stand-in for Minecraft 1.20.1's GameType (net.minecraft.world.level): the game modes with their ids.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL(0, "survival"),
    CREATIVE(1, "creative"),
    ADVENTURE(2, "adventure"),
    SPECTATOR(3, "spectator");

    private final int id;
    private final String name;

    GameType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int m_46392_() {
        return id;
    }

    public String getName() {
        return name;
    }

    // An unknown id gives survival, as vanilla's byId does.
    public static GameType m_46393_(int id) {
        for (GameType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return SURVIVAL;
    }

    /**
     * Unknown names give null here; vanilla's byName gives survival.
     */
    public static GameType byName(String name) {
        for (GameType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return null;
    }
}
