// Stand-in for Curios' ICurioStacksHandler: the stacks of one slot type.
package top.theillusivec4.curios.api;

public class CurioStacksHandler {
    private final String identifier;
    private final CurioStacks stacks;

    CurioStacksHandler(String identifier, CurioStacks stacks) {
        this.identifier = identifier;
        this.stacks = stacks;
    }

    public String getIdentifier() {
        return identifier;
    }

    public CurioStacks getStacks() {
        return stacks;
    }
}
