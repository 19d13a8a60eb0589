// Stand-in for Minecraft 1.20.1's CreativeModeTab (net.minecraft.world.item): title, icon, the tabs it comes after,
// and the generator that lists its items.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component title;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private final List<ResourceKey<CreativeModeTab>> tabsBefore;

    private CreativeModeTab(Builder builder) {
        this.title = builder.title;
        this.iconGenerator = builder.iconGenerator;
        this.displayItemsGenerator = builder.displayItemsGenerator;
        this.tabsBefore = List.copyOf(builder.tabsBefore);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Component getDisplayName() {
        return title;
    }

    public ItemStack getIconItem() {
        // Asks the supplier again on each call, unlike Minecraft, which builds the icon once and
        // keeps it.
        return iconGenerator.get();
    }

    public List<ResourceKey<CreativeModeTab>> tabsBefore() {
        return tabsBefore;
    }

    // Runs the generator and returns the stacks it gave, in order.
    public List<ItemStack> getDisplayItems(boolean hasPermissions) {
        // Runs the generator again on each call and takes only the permission flag, unlike
        // Minecraft, which builds the tab's contents from fuller parameters and keeps them until
        // they are rebuilt.
        List<ItemStack> items = new ArrayList<>();
        displayItemsGenerator.accept(new ItemDisplayParameters(hasPermissions), items::add);
        return items;
    }

    public record ItemDisplayParameters(boolean hasPermissions) {
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack);

        default void m_246326_(ItemLike item) {
            accept(new ItemStack(item));
        }
    }

    public static class Builder {
        private Component title = Component.m_237113_("");
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.f_41583_;
        private DisplayItemsGenerator displayItemsGenerator = (parameters, output) -> {
        };
        private final List<ResourceKey<CreativeModeTab>> tabsBefore = new ArrayList<>();

        @SafeVarargs
        public final Builder withTabsBefore(ResourceKey<CreativeModeTab>... tabs) {
            tabsBefore.addAll(List.of(tabs));
            return this;
        }

        public Builder m_257941_(Component title) {
            this.title = title;
            return this;
        }

        public Builder m_257737_(Supplier<ItemStack> iconGenerator) {
            this.iconGenerator = iconGenerator;
            return this;
        }

        public Builder m_257501_(DisplayItemsGenerator generator) {
            this.displayItemsGenerator = generator;
            return this;
        }

        public CreativeModeTab m_257652_() {
            return new CreativeModeTab(this);
        }
    }
}
