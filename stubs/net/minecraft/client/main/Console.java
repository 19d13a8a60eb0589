// Stand-in helper (no vanilla counterpart): the game played from text lines. It starts the client with its
// integrated server and logs the player in, then each line is a player's act (HOST.md's verbs), a thin call into the
// stand-ins that fires the events Forge fires for that act; what the game tells the player is printed by the stand-ins.
package net.minecraft.client.main;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.lwjgl.glfw.GLFW;
import top.theillusivec4.curios.api.CurioStacksHandler;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.CuriosInventory;

public class Console {
    public static final long SEED = 20_231_201L;
    private static final String VERBS = "/<command>, tick [n], use [block X Y Z | entity ID], attack ID, place X Y Z, break X Y Z, select SLOT, "
            + "sneak on|off, drop [all], pickup ID, open X Y Z, close, shift SLOT, die, respawn, dimension ID, wear, unwear SLOT, join NAME, "
            + "as NAME, leave [NAME], key NAME, screen, click LABEL, type TEXT, esc, entities, inv, data ID, block X Y Z, player, quit";
    // Keys that screens take by their GLFW code rather than through a key mapping.
    private static final Map<String, Integer> RAW_KEYS = Map.of("enter", GLFW.GLFW_KEY_ENTER, "backspace", GLFW.GLFW_KEY_BACKSPACE,
            "tab", GLFW.GLFW_KEY_TAB, "escape", GLFW.GLFW_KEY_ESCAPE);

    // A line the console cannot play: answered with one line, then the next line is read.
    private static final class Refused extends RuntimeException {
        Refused(String message) {
            super(message);
        }
    }

    private final Minecraft minecraft = Minecraft.m_91087_();
    private final List<KeyMapping> releaseAfterTick = new ArrayList<>();
    private IntegratedServer server;
    private String clientName;
    private String acting;

    // Loads the mods (once per process), starts a new world and logs the player in with this process's client.
    public void start(String playerName) {
        Bootstrap.bootStrap();
        ModLoader.loadMods();
        server = new IntegratedServer(SEED);
        server.start();
        clientName = acting = playerName;
        join(playerName);
    }

    // This process's client joins the world as the player (ClientPlayerNetworkEvent.LoggingIn).
    private void joinClient(ServerPlayer player) {
        for (KeyMapping mapping : minecraft.f_91066_.keyMappings) {
            mapping.release();
        }
        ClientLevel level = new ClientLevel(player.m_284548_());
        LocalPlayer local = new LocalPlayer(level, player.m_36316_());
        local.syncFrom(player);
        minecraft.joinWorld(local, level);
    }

    // The work still queued is done, the client leaves, then the server stops (ServerStoppingEvent).
    public void stop() {
        if (server == null) {
            return;
        }
        NetworkEvent.Context.runQueuedWork();
        if (minecraft.f_91074_ != null) {
            minecraft.leaveWorld();
        }
        server.stop();
        server = null;
        System.out.println("[world] stopped");
    }

    public IntegratedServer server() {
        return server;
    }

    // Plays one line; false once the line is quit.
    public boolean run(String line) {
        System.out.println("> " + line);
        String text = line.trim();
        if (text.equals("quit")) {
            return false;
        }
        if (text.isEmpty() || text.startsWith("#")) {
            return true;
        }
        try {
            play(text);
        } catch (Refused e) {
            System.out.println("error: " + e.getMessage());
        } catch (RuntimeException e) {
            System.out.println("error: " + e + (e.getStackTrace().length > 0 ? " at " + e.getStackTrace()[0] : ""));
            e.printStackTrace();
        }
        syncClient();
        return true;
    }

    private void play(String text) {
        if (text.startsWith("/")) {
            ServerPlayer player = actor();
            server.getCommands().runCommand(new CommandSourceStack(player, player.m_284548_(), player.m_20182_(), server, 4,
                    player.m_36316_().getName()), text);
            return;
        }
        String[] words = text.split("\\s+");
        String rest = text.substring(words[0].length()).trim();
        switch (words[0]) {
            case "help" -> System.out.println("verbs: " + VERBS);
            case "tick" -> tick(words.length > 1 ? integer(words[1], 1, 100_000) : 1);
            case "use" -> use(words);
            case "attack" -> attack(entity(words, 1));
            case "place" -> {
                BlockPos pos = pos(words, 1);
                use(actor(), new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
            }
            case "break" -> System.out.println(actor().f_8941_.destroyBlock(actor(), pos(words, 1)) ? "broken" : "not broken");
            case "open" -> open(pos(words, 1));
            case "close" -> close();
            case "shift" -> shift(integer(arg(words, 1), 0, 1_000));
            case "select" -> actor().m_150109_().f_35977_ = integer(arg(words, 1), 0, 8);
            case "sneak" -> actor().setShiftKeyDown(switch (arg(words, 1)) {
                case "on" -> true;
                case "off" -> false;
                default -> throw new Refused("sneak on|off");
            });
            case "drop" -> {
                System.out.println(actor().dropSelected(words.length > 1 && words[1].equals("all")) ? "dropped" : "nothing was dropped");
            }
            case "pickup" -> pickup(entity(words, 1));
            case "die" -> die();
            case "respawn" -> respawn();
            case "dimension" -> dimension(id(arg(words, 1)));
            case "wear" -> wear();
            case "unwear" -> unwear(arg(words, 1));
            case "join" -> join(arg(words, 1));
            case "as" -> {
                player(arg(words, 1));
                acting = arg(words, 1);
            }
            case "leave" -> leave(words.length > 1 ? words[1] : acting);
            case "key" -> key(arg(words, 1));
            case "screen" -> printScreen();
            case "click" -> click(rest);
            case "type" -> type(rest);
            case "esc" -> esc();
            case "entities" -> entities();
            case "inv" -> inventory(actor());
            case "data" -> {
                System.out.println(entity(words, 1) + " data: " + entity(words, 1).getPersistentData());
                // A living entity's effects too, as its status would show them.
                if (entity(words, 1) instanceof LivingEntity living && !living.activeEffects().isEmpty()) {
                    System.out.println("  effects: " + living.activeEffects());
                }
            }
            case "block" -> block(pos(words, 1));
            case "player" -> describe(actor());
            default -> throw new Refused("unknown verb '" + words[0] + "' (help lists the verbs)");
        }
    }

    // ---- time

    // n game ticks: the server's tick, then the client's (its player in step with the server's, Forge's client tick
    // events with the key mappings, one frame), then the work the packets of that tick queued.
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer();
            syncClient();
            if (minecraft.f_91074_ != null) {
                minecraft.tick();
                minecraft.renderFrame();
                for (KeyMapping mapping : releaseAfterTick) {
                    keyUp(mapping);
                }
                releaseAfterTick.clear();
            }
            NetworkEvent.Context.runQueuedWork();
            server.runQueuedTasks();
        }
    }

    // ---- acts

    private void use(String[] words) {
        ServerPlayer player = actor();
        if (words.length == 1) {
            use(player, BlockHitResult.miss(player.m_146892_(), Direction.UP, player.m_20183_()));
        } else if (words[1].equals("block")) {
            BlockPos pos = pos(words, 2);
            use(player, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        } else if (words[1].equals("entity")) {
            Entity target = entity(words, 2);
            use(player, new EntityHitResult(target, target.m_20182_()));
        } else {
            throw new Refused("use, use block X Y Z or use entity ID");
        }
    }

    // The use key on what the player looks at, as the client and then the server take it: per hand, Forge's
    // InteractionKeyMappingTriggered on the client, then using the entity or block, then the held item.
    private void use(ServerPlayer player, HitResult hit) {
        boolean client = isClientPlayer(player);
        if (client) {
            minecraft.f_91077_ = hit;
        }
        for (InteractionHand hand : InteractionHand.values()) {
            if (client && MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(1, minecraft.f_91066_.keyUse, hand))) {
                System.out.println("use: taken by the client");
                return;
            }
            InteractionResult result = InteractionResult.PASS;
            if (hit instanceof EntityHitResult entityHit) {
                // The game's client first tries interactAt at the hit point and falls back to
                // interact; only the latter is done here.
                result = player.interactOn(entityHit.m_82443_(), hand);
            } else if (hit instanceof BlockHitResult blockHit && hit.m_6662_() == HitResult.Type.BLOCK) {
                result = useItemOn(player, hand, blockHit);
                if (result == InteractionResult.FAIL) {
                    System.out.println("use: " + result);
                    return;
                }
            }
            if (!result.m_19077_() && !player.m_21120_(hand).m_41619_()) {
                result = useItem(player, hand);
            }
            if (result.m_19077_()) {
                System.out.println("use: " + result + " (" + hand + ")");
                return;
            }
        }
        System.out.println("use: nothing happened");
    }

    // ServerPlayerGameMode.useItem: RightClickItem, then the item's use; the hand gets the stack it gives back.
    private InteractionResult useItem(ServerPlayer player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The game's useItem first returns PASS for a spectator; no game-mode check is made here.
        if (player.m_36335_().isOnCooldown(stack.m_41720_())) {
            return InteractionResult.PASS;
        }
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return event.getCancellationResult();
        }
        InteractionResultHolder<ItemStack> result = stack.use(player.m_9236_(), player, hand);
        ItemStack after = result.getObject();
        if (after != player.m_21120_(hand)) {
            player.m_21008_(hand, after.m_41619_() ? ItemStack.f_41583_ : after);
        }
        return result.getResult();
    }

    // ServerPlayerGameMode.useItemOn: RightClickBlock, then the block's use (not when sneaking with something in
    // hand), then the held item's use on the block.
    private InteractionResult useItemOn(ServerPlayer player, InteractionHand hand, BlockHitResult hit) {
        ServerLevel level = player.m_284548_();
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, hit.m_82425_(), hit);
        // Only cancellation is read from the event; Forge's useItemOn also honours its useBlock
        // and useItem results and calls onItemUseFirst before the block's use.
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return event.getCancellationResult();
        }
        boolean holding = !player.m_21205_().m_41619_() || !player.m_21206_().m_41619_();
        // Sneaking skips the block whenever anything is held; Forge lets doesSneakBypassUse on the
        // held stacks keep the block's use.
        if (!(player.m_6144_() && holding)) {
            InteractionResult result = level.m_8055_(hit.m_82425_()).m_60664_(level, player, hand, hit);
            if (result.m_19077_()) {
                return result;
            }
        }
        ItemStack stack = player.m_21120_(hand);
        if (stack.m_41619_() || player.m_36335_().isOnCooldown(stack.m_41720_())) {
            return InteractionResult.PASS;
        }
        return stack.useOn(new UseOnContext(player, hand, hit));
    }

    private void attack(Entity target) {
        ServerPlayer player = actor();
        if (isClientPlayer(player)) {
            minecraft.f_91077_ = new EntityHitResult(target, target.m_20182_());
            if (MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(0, minecraft.f_91066_.keyAttack, InteractionHand.MAIN_HAND))) {
                System.out.println("attack: taken by the client");
                return;
            }
        }
        player.attack(target);
        System.out.println("attack: " + target + (target instanceof LivingEntity living ? ", health " + living.health() : "")
                + (target.m_6084_() ? "" : ", dead"));
    }

    // A container is opened by using its block with the main hand.
    private void open(BlockPos pos) {
        ServerPlayer player = actor();
        use(player, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        if (player.f_36096_ == player.f_36095_) {
            System.out.println("no menu opened");
            return;
        }
        System.out.println("open menu: " + player.f_36096_.getClass().getSimpleName());
        for (Slot slot : player.f_36096_.f_38839_) {
            if (slot.f_40218_ != player.m_150109_() && slot.m_6657_()) {
                System.out.println("  slot " + slot.index + ": " + slot.m_7993_());
            }
        }
    }

    // A shift-click on a slot of the open menu (its index as `open` lists them): the menu's quickMoveStack.
    private void shift(int index) {
        ServerPlayer player = actor();
        if (index >= player.f_36096_.f_38839_.size()) {
            throw new Refused("the open menu has " + player.f_36096_.f_38839_.size() + " slots");
        }
        ItemStack moved = player.f_36096_.m_7648_(player, index);
        System.out.println(moved.m_41619_() ? "nothing moved" : "moved " + moved);
    }

    private void close() {
        ServerPlayer player = actor();
        if (isClientPlayer(player)) {
            minecraft.f_91074_.m_6915_();
        } else {
            player.m_6915_();
        }
    }

    private void pickup(Entity target) {
        if (!(target instanceof ItemEntity item)) {
            throw new Refused(target + " is not an item");
        }
        System.out.println(!item.playerTouch(actor()) ? "not picked up" : item.m_32055_().m_41619_() ? "picked up" : "picked up, left: " + item.m_32055_());
    }

    private void die() {
        ServerPlayer player = actor();
        player.die(player.m_269291_().generic());
        System.out.println(player.m_36316_().getName() + (player.m_6084_() ? " is still alive" : " died"));
    }

    private void respawn() {
        ServerPlayer old = actor();
        if (old.m_6084_()) {
            throw new Refused(old.m_36316_().getName() + " is alive");
        }
        ServerPlayer player = server.respawn(old);
        System.out.println(player.m_36316_().getName() + " respawned at " + at(player.m_20182_()));
    }

    private void dimension(ResourceLocation id) {
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
        if (level == null) {
            throw new Refused("no dimension " + id);
        }
        ServerPlayer player = actor();
        BlockPos spawn = level.m_220360_();
        player.m_8999_(level, spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, player.m_146908_(), player.m_146909_());
        System.out.println(player.m_36316_().getName() + " is in " + id + " at " + at(player.m_20182_()));
    }

    private void wear() {
        ServerPlayer player = actor();
        ItemStack held = player.m_21205_();
        if (held.m_41619_()) {
            throw new Refused("nothing in hand");
        }
        String item = held.m_41720_().toString();
        String slot = curios(player).wear(held);
        System.out.println(slot == null ? "no free curio slot takes " + item : "wearing " + item + " in " + slot);
    }

    private void unwear(String slot) {
        ServerPlayer player = actor();
        ItemStack stack = curios(player).unwear(slot);
        if (stack.m_41619_()) {
            throw new Refused("nothing worn in " + slot);
        }
        String taken = stack.toString();
        if (!player.m_150109_().m_36054_(stack) || !stack.m_41619_()) {
            player.m_36176_(stack, false);
        }
        System.out.println("took off " + taken);
    }

    private static CuriosInventory curios(ServerPlayer player) {
        return CuriosApi.getCuriosInventory(player).resolve().orElseThrow(() -> new Refused("no curios"));
    }

    // ---- players

    private void join(String name) {
        if (server.m_6846_().m_11255_(name) != null) {
            throw new Refused(name + " is already in the world");
        }
        ServerPlayer player = server.login(name);
        // The client's own player coming back brings the client back; other players are the server's only.
        if (name.equalsIgnoreCase(clientName) && minecraft.f_91074_ == null) {
            joinClient(player);
        }
        server.loggedIn(player);
        if (acting == null) {
            acting = name;
        }
        System.out.println("[world] " + name + " joined " + player.m_9236_().m_46472_().m_135782_() + " at " + at(player.m_20182_()));
    }

    private void leave(String name) {
        ServerPlayer player = player(name);
        if (isClientPlayer(player)) {
            minecraft.leaveWorld();
        }
        server.logout(player);
        System.out.println("[world] " + player.m_36316_().getName() + " left");
        if (player.m_36316_().getName().equalsIgnoreCase(acting)) {
            List<ServerPlayer> left = server.m_6846_().m_11314_();
            acting = minecraft.f_91074_ != null ? clientName : left.isEmpty() ? null : left.get(0).m_36316_().getName();
        }
    }

    private ServerPlayer actor() {
        if (acting == null) {
            throw new Refused("no player in the world (join NAME)");
        }
        return player(acting);
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.m_6846_().m_11255_(name);
        if (player == null) {
            throw new Refused("no player " + name + " in the world");
        }
        return player;
    }

    private boolean isClientPlayer(ServerPlayer player) {
        return minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(player.m_20148_());
    }

    // The client's player and level follow its server player (as the server's packets keep them).
    private void syncClient() {
        LocalPlayer local = minecraft.f_91074_;
        ServerPlayer player = local == null || server == null ? null : server.m_6846_().m_11259_(local.m_20148_());
        if (player == null) {
            return;
        }
        if (minecraft.f_91073_.m_46472_() != player.m_9236_().m_46472_()) {
            minecraft.f_91073_ = new ClientLevel(player.m_284548_());
            local.changeLevel(minecraft.f_91073_);
        }
        local.syncFrom(player);
    }

    // ---- keys and screens

    private void key(String name) {
        Integer raw = RAW_KEYS.get(name);
        if (raw != null) {
            minecraft.keyInput(raw, 0, GLFW.GLFW_PRESS);
            minecraft.keyInput(raw, 0, GLFW.GLFW_RELEASE);
            return;
        }
        KeyMapping mapping = minecraft.f_91066_.find(name);
        if (mapping == null) {
            List<String> names = new ArrayList<>();
            minecraft.f_91066_.keyMappings.forEach(m -> names.add(m.getName()));
            throw new Refused("no key mapping " + name + "; there are " + String.join(", ", names) + ", and " + RAW_KEYS.keySet());
        }
        if (mapping.keyType() != com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM) {
            throw new Refused(name + " is a mouse button: use the use and attack verbs");
        }
        // Held down until the next client tick has seen it.
        minecraft.keyInput(mapping.keyCode(), 0, GLFW.GLFW_PRESS);
        releaseAfterTick.add(mapping);
    }

    private void keyUp(KeyMapping mapping) {
        minecraft.keyInput(mapping.keyCode(), 0, GLFW.GLFW_RELEASE);
    }

    private Screen screen() {
        if (minecraft.f_91080_ == null) {
            throw new Refused("no screen is open");
        }
        return minecraft.f_91080_;
    }

    private void printScreen() {
        screen().describe().forEach(System.out::println);
    }

    private void click(String label) {
        for (AbstractWidget widget : new ArrayList<>(screen().widgets())) {
            if (widget.f_93624_ && widget.getMessage().getString().equalsIgnoreCase(label)) {
                minecraft.clickAt(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
                return;
            }
        }
        throw new Refused("no widget labelled '" + label + "' on the screen");
    }

    private void type(String text) {
        screen();
        for (char c : text.toCharArray()) {
            minecraft.charTyped(c);
        }
    }

    private void esc() {
        screen();
        minecraft.keyInput(GLFW.GLFW_KEY_ESCAPE, 0, GLFW.GLFW_PRESS);
        minecraft.keyInput(GLFW.GLFW_KEY_ESCAPE, 0, GLFW.GLFW_RELEASE);
    }

    // ---- state

    private void entities() {
        ServerPlayer player = actor();
        System.out.println("entities in " + player.m_9236_().m_46472_().m_135782_() + ":");
        for (Entity entity : player.m_9236_().allEntities()) {
            System.out.println("  " + ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()) + " " + entity);
        }
    }

    private void inventory(ServerPlayer player) {
        Inventory inventory = player.m_150109_();
        System.out.println(player.m_36316_().getName() + "'s inventory (selected slot " + inventory.f_35977_ + "):");
        for (int slot = 0; slot < inventory.f_35974_.size(); slot++) {
            if (!inventory.f_35974_.get(slot).m_41619_()) {
                System.out.println("  slot " + slot + ": " + inventory.f_35974_.get(slot));
                // What hovering the stack shows, past its name.
                List<Component> tooltip = inventory.f_35974_.get(slot).getTooltipLines(player, TooltipFlag.NORMAL);
                tooltip.stream().skip(1).forEach(line -> System.out.println("    tooltip: " + line.getString()));
            }
        }
        for (int slot = 0; slot < inventory.armor.size(); slot++) {
            if (!inventory.armor.get(slot).m_41619_()) {
                System.out.println("  armor " + slot + ": " + inventory.armor.get(slot));
            }
        }
        if (!inventory.offhand.get(0).m_41619_()) {
            System.out.println("  offhand: " + inventory.offhand.get(0));
        }
        for (CurioStacksHandler handler : curios(player).getCurios().values()) {
            for (int slot = 0; slot < handler.getStacks().getSlots(); slot++) {
                if (!handler.getStacks().getStackInSlot(slot).m_41619_()) {
                    System.out.println("  worn in " + handler.getIdentifier() + ": " + handler.getStacks().getStackInSlot(slot));
                }
            }
        }
    }

    private void block(BlockPos pos) {
        Level level = actor().m_9236_();
        System.out.println("block at " + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_() + ": " + level.m_8055_(pos));
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity != null) {
            System.out.println("  " + blockEntity.getClass().getSimpleName() + " " + blockEntity.saveWithoutMetadata());
        }
    }

    private void describe(ServerPlayer player) {
        System.out.println(player.m_36316_().getName() + " (" + player.m_20148_() + ", entity " + player.m_19879_() + ") in "
                + player.m_9236_().m_46472_().m_135782_() + " at " + at(player.m_20182_()) + ", health " + player.health()
                + (player.m_6084_() ? "" : " (dead)") + ", " + player.f_8941_.m_9290_() + (player.m_6144_() ? ", sneaking" : "")
                + ", holding " + player.m_21205_() + ", menu " + player.f_36096_.getClass().getSimpleName());
    }

    // ---- arguments

    private static String arg(String[] words, int index) {
        if (words.length <= index) {
            throw new Refused(words[0] + ": missing argument (help lists the verbs)");
        }
        return words[index];
    }

    private static int integer(String word, int min, int max) {
        try {
            int value = Integer.parseInt(word);
            if (value >= min && value <= max) {
                return value;
            }
        } catch (NumberFormatException e) {
            // answered below
        }
        throw new Refused("expected a whole number from " + min + " to " + max + ", got '" + word + "'");
    }

    private static BlockPos pos(String[] words, int index) {
        if (words.length < index + 3) {
            throw new Refused(words[0] + ": expected X Y Z");
        }
        return new BlockPos(integer(words[index], -30_000_000, 30_000_000), integer(words[index + 1], -2048, 2048),
                integer(words[index + 2], -30_000_000, 30_000_000));
    }

    private static ResourceLocation id(String word) {
        try {
            return new ResourceLocation(word);
        } catch (RuntimeException e) {
            throw new Refused("bad id '" + word + "'");
        }
    }

    // An entity of any level, by its id.
    private Entity entity(String[] words, int index) {
        int id = integer(arg(words, index), 0, Integer.MAX_VALUE);
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_6815_(id);
            if (entity != null) {
                return entity;
            }
        }
        throw new Refused("no entity " + id);
    }

    private static String at(Vec3 pos) {
        return String.format(java.util.Locale.ROOT, "%.2f, %.2f, %.2f", pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }
}
