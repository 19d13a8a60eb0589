// Stand-in for the base mod's blocks: the Miracle Boxes and the blocks its powers leave (shelters, cataclysmed).
package net.mcreator.nastyasmiraclestonesmod.init;

import net.mcreator.nastyasmiraclestonesmod.NastyasMiracleStonesModMod;
import net.mcreator.nastyasmiraclestonesmod.block.MiracleBoxBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class NastyasMiracleStonesModModBlocks {
    public static final DeferredRegister<Block> REGISTRY = DeferredRegister.create(ForgeRegistries.BLOCKS, NastyasMiracleStonesModMod.MODID);

    // The classic box has a slot per kwami it keeps (slots 0-11); mirage and seawing boxes hold a single
    // miraculous; the native Russian box holds Luuna's, Croaak's and Wexx's.
    public static final RegistryObject<Block> MIRACLE_BOX_CLASSIC = REGISTRY.register("miracle_box_classic", () -> new MiracleBoxBlock(12));
    public static final RegistryObject<Block> MIRAGE_MIRACLE_BOX = REGISTRY.register("mirage_miracle_box", () -> new MiracleBoxBlock(1));
    public static final RegistryObject<Block> SEAWING_BOX = REGISTRY.register("seawing_box", () -> new MiracleBoxBlock(1));
    public static final RegistryObject<Block> NATIVE_RUSSIAN_MIRACLE_BOX = REGISTRY.register("native_russian_miracle_box", () -> new MiracleBoxBlock(3));

    public static final RegistryObject<Block> SHELLTER_BLOCK = plain("shellter_block", Blocks.f_50069_);
    public static final RegistryObject<Block> SHELLTER_STONE = plain("shellter_stone", Blocks.f_50069_);
    public static final RegistryObject<Block> SHELLTER_DIRT = plain("shellter_dirt", Blocks.f_50493_);
    public static final RegistryObject<Block> CATACLYSMED_STONE = plain("cataclysmed_stone", Blocks.f_50069_);
    public static final RegistryObject<Block> CATACLYSMED_PLANKS = plain("cataclysmed_planks", Blocks.f_50705_);
    public static final RegistryObject<Block> CATACLYSMED_LOG = plain("cataclysmed_log", Blocks.f_50705_);
    public static final RegistryObject<Block> CATACLYSMED_IRON = plain("cataclysmed_iron", Blocks.f_50075_);
    public static final RegistryObject<Block> CATACLYSMED_DIRT = plain("cataclysmed_dirt", Blocks.f_50493_);
    public static final RegistryObject<Block> CATACLYSMED_BLOCK = plain("cataclysmed_block", Blocks.f_50069_);

    private static RegistryObject<Block> plain(String id, Block look) {
        return REGISTRY.register(id, () -> new Block(BlockBehaviour.Properties.m_60926_(look)));
    }
}
