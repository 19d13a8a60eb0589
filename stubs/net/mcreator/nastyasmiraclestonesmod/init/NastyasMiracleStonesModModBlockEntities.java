// Stand-in for the base mod's block entity types: the Miracle Box's.
package net.mcreator.nastyasmiraclestonesmod.init;

import net.mcreator.nastyasmiraclestonesmod.NastyasMiracleStonesModMod;
import net.mcreator.nastyasmiraclestonesmod.block.entity.MiracleBoxBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class NastyasMiracleStonesModModBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> REGISTRY = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, NastyasMiracleStonesModMod.MODID);
    public static final RegistryObject<BlockEntityType<MiracleBoxBlockEntity>> MIRACLE_BOX = REGISTRY.register("miracle_box",
            () -> BlockEntityType.Builder.m_155273_(MiracleBoxBlockEntity::new,
                    NastyasMiracleStonesModModBlocks.MIRACLE_BOX_CLASSIC.get(),
                    NastyasMiracleStonesModModBlocks.MIRAGE_MIRACLE_BOX.get(),
                    NastyasMiracleStonesModModBlocks.SEAWING_BOX.get(),
                    NastyasMiracleStonesModModBlocks.NATIVE_RUSSIAN_MIRACLE_BOX.get()).m_58966_(null));
}
