/*
 * Sets up one Forge network channel, gives each message class an ID and a direction, and wraps
 * each send in a static helper. Server code uses the helpers that take a ServerPlayer or an entity
 * to push state or open screens on clients. Client code uses the helpers that go through
 * sendToServer. register() must run before any send, because the channel only knows the message
 * classes it has added. Encoding, decoding and handling live in each packet class; the code here
 * only binds them to the channel and picks who receives them.
 */
package com.beldebex.bond;

import com.beldebex.ancient.AncientKwamiAttackPacket;
import com.beldebex.ancient.AncientKwamiInputPacket;
import com.beldebex.ancient.AncientKwamiUsePacket;
import com.beldebex.ancient.OpenAncientKwamiInventoryPacket;
import com.beldebex.ancient.StopAncientKwamiControlPacket;
import com.beldebex.ancient.SyncAncientKwamiControlPacket;
import com.beldebex.conversation.KwamiChatReplyPacket;
import com.beldebex.conversation.SendKwamiChatMessagePacket;
import com.beldebex.guide.OpenKwamiGuidePacket;
import com.beldebex.haywire.StartKwamiHaywirePacket;
import com.beldebex.kwagatama.OpenKwagatamaMenuPacket;
import com.beldebex.kwagatama.ReturnMiraculousPacket;
import com.beldebex.kwagatama.ReturnMiraculousToPlayerPacket;
import com.beldebex.kwagatama.SendMiraculousToPlayerPacket;
import com.beldebex.quiz.AnswerKwamiQuizPacket;
import com.beldebex.quiz.CloseKwamiQuizPacket;
import com.beldebex.quiz.OpenKwamiQuizPacket;
import com.beldebex.quiz.StartKwamiQuizPacket;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class KwamiBondNetwork {
    /**
     * Both sides must report exactly this string to connect, because both acceptance checks below
     * compare with equals.
     */
    private static final String PROTOCOL_VERSION = "2";
    /**
     * The second argument supplies this side's version. The third and fourth are the
     * client-accepted and server-accepted predicates, so any string other than "2" on the other
     * side is rejected.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("kwami_plus", "main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );
    /**
     * IDs come from this counter in register() call order, and it is never reset. The first
     * registration gets 0 and the last gets 28, so reordering or inserting a registration shifts
     * the ID of every message after it.
     */
    private static int messageId;

    private KwamiBondNetwork() {
    }

    /**
     * Adds all 29 message types in a fixed order. Client and server must run the same order so
     * that each ID maps to the same class on both sides. consumerMainThread makes every handler
     * run on the game's main thread rather than the network thread.
     */
    public static void register() {
        CHANNEL.messageBuilder(SyncKwamiBondPacket.class, messageId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncKwamiBondPacket::encode)
                .decoder(SyncKwamiBondPacket::decode)
                .consumerMainThread(SyncKwamiBondPacket::handle)
                .add();
        CHANNEL.messageBuilder(SyncKwamiPerchPacket.class, messageId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncKwamiPerchPacket::encode)
                .decoder(SyncKwamiPerchPacket::decode)
                .consumerMainThread(SyncKwamiPerchPacket::handle)
                .add();
        CHANNEL.messageBuilder(SyncKwamiHeldItemPacket.class, messageId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncKwamiHeldItemPacket::encode)
                .decoder(SyncKwamiHeldItemPacket::decode)
                .consumerMainThread(SyncKwamiHeldItemPacket::handle)
                .add();
        CHANNEL.messageBuilder(SyncWayzzPowerPacket.class, messageId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncWayzzPowerPacket::encode)
                .decoder(SyncWayzzPowerPacket::decode)
                .consumerMainThread(SyncWayzzPowerPacket::handle)
                .add();
        // PLAY_TO_SERVER entries like this are the client-to-server messages; the PLAY_TO_CLIENT
        // ones flow the other way. The direction limits which side may receive each message.
        CHANNEL.messageBuilder(ReleasePerchedKwamiPacket.class, messageId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ReleasePerchedKwamiPacket::encode)
                .decoder(ReleasePerchedKwamiPacket::decode)
                .consumerMainThread(ReleasePerchedKwamiPacket::handle)
                .add();
        CHANNEL.messageBuilder(OpenKwamiBehaviorMenuPacket.class, messageId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpenKwamiBehaviorMenuPacket::encode)
                .decoder(OpenKwamiBehaviorMenuPacket::decode)
                .consumerMainThread(OpenKwamiBehaviorMenuPacket::handle)
                .add();
        CHANNEL.messageBuilder(UpdateKwamiBehaviorPacket.class, messageId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(UpdateKwamiBehaviorPacket::encode)
                .decoder(UpdateKwamiBehaviorPacket::decode)
                .consumerMainThread(UpdateKwamiBehaviorPacket::handle)
                .add();
        CHANNEL.messageBuilder(SendKwamiChatMessagePacket.class, messageId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SendKwamiChatMessagePacket::encode)
                .decoder(SendKwamiChatMessagePacket::decode)
                .consumerMainThread(SendKwamiChatMessagePacket::handle)
                .add();
        CHANNEL.messageBuilder(KwamiChatReplyPacket.class, messageId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(KwamiChatReplyPacket::encode)
                .decoder(KwamiChatReplyPacket::decode)
                .consumerMainThread(KwamiChatReplyPacket::handle)
                .add();
        CHANNEL.messageBuilder(ToggleKwamiFreezePacket.class, messageId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ToggleKwamiFreezePacket::encode)
                .decoder(ToggleKwamiFreezePacket::decode)
                .consumerMainThread(ToggleKwamiFreezePacket::handle)
                .add();
        CHANNEL.messageBuilder(RecoverMissingKwamiPacket.class, messageId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(RecoverMissingKwamiPacket::encode)
                .decoder(RecoverMissingKwamiPacket::decode)
                .consumerMainThread(RecoverMissingKwamiPacket::handle)
                .add();
        CHANNEL.messageBuilder(CheckHungryTransformPacket.class, messageId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(CheckHungryTransformPacket::encode)
                .decoder(CheckHungryTransformPacket::decode)
                .consumerMainThread(CheckHungryTransformPacket::handle)
                .add();
        CHANNEL.messageBuilder(OpenKwagatamaMenuPacket.class, messageId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpenKwagatamaMenuPacket::encode)
                .decoder(OpenKwagatamaMenuPacket::decode)
                .consumerMainThread(OpenKwagatamaMenuPacket::handle)
                .add();
        CHANNEL.messageBuilder(ReturnMiraculousPacket.class, messageId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ReturnMiraculousPacket::encode)
                .decoder(ReturnMiraculousPacket::decode)
                .consumerMainThread(ReturnMiraculousPacket::handle)
                .add();
        CHANNEL.messageBuilder(ReturnMiraculousToPlayerPacket.class, messageId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ReturnMiraculousToPlayerPacket::encode)
                .decoder(ReturnMiraculousToPlayerPacket::decode)
                .consumerMainThread(ReturnMiraculousToPlayerPacket::handle)
                .add();
        CHANNEL.messageBuilder(SendMiraculousToPlayerPacket.class, messageId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SendMiraculousToPlayerPacket::encode)
                .decoder(SendMiraculousToPlayerPacket::decode)
                .consumerMainThread(SendMiraculousToPlayerPacket::handle)
                .add();
        CHANNEL.messageBuilder(OpenKwamiGuidePacket.class, messageId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpenKwamiGuidePacket::encode)
                .decoder(OpenKwamiGuidePacket::decode)
                .consumerMainThread(OpenKwamiGuidePacket::handle)
                .add();
        CHANNEL.messageBuilder(SyncAncientKwamiControlPacket.class, messageId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncAncientKwamiControlPacket::encode)
                .decoder(SyncAncientKwamiControlPacket::decode)
                .consumerMainThread(SyncAncientKwamiControlPacket::handle)
                .add();
        CHANNEL.messageBuilder(AncientKwamiInputPacket.class, messageId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AncientKwamiInputPacket::encode)
                .decoder(AncientKwamiInputPacket::decode)
                .consumerMainThread(AncientKwamiInputPacket::handle)
                .add();
        CHANNEL.messageBuilder(OpenAncientKwamiInventoryPacket.class, messageId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(OpenAncientKwamiInventoryPacket::encode)
                .decoder(OpenAncientKwamiInventoryPacket::decode)
                .consumerMainThread(OpenAncientKwamiInventoryPacket::handle)
                .add();
        CHANNEL.messageBuilder(AncientKwamiAttackPacket.class, messageId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AncientKwamiAttackPacket::encode)
                .decoder(AncientKwamiAttackPacket::decode)
                .consumerMainThread(AncientKwamiAttackPacket::handle)
                .add();
        CHANNEL.messageBuilder(AncientKwamiUsePacket.class, messageId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AncientKwamiUsePacket::encode)
                .decoder(AncientKwamiUsePacket::decode)
                .consumerMainThread(AncientKwamiUsePacket::handle)
                .add();
        CHANNEL.messageBuilder(StopAncientKwamiControlPacket.class, messageId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(StopAncientKwamiControlPacket::encode)
                .decoder(StopAncientKwamiControlPacket::decode)
                .consumerMainThread(StopAncientKwamiControlPacket::handle)
                .add();
        CHANNEL.messageBuilder(StartKwamiQuizPacket.class, messageId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(StartKwamiQuizPacket::encode)
                .decoder(StartKwamiQuizPacket::decode)
                .consumerMainThread(StartKwamiQuizPacket::handle)
                .add();
        CHANNEL.messageBuilder(AnswerKwamiQuizPacket.class, messageId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AnswerKwamiQuizPacket::encode)
                .decoder(AnswerKwamiQuizPacket::decode)
                .consumerMainThread(AnswerKwamiQuizPacket::handle)
                .add();
        CHANNEL.messageBuilder(OpenKwamiQuizPacket.class, messageId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpenKwamiQuizPacket::encode)
                .decoder(OpenKwamiQuizPacket::decode)
                .consumerMainThread(OpenKwamiQuizPacket::handle)
                .add();
        CHANNEL.messageBuilder(CloseKwamiQuizPacket.class, messageId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(CloseKwamiQuizPacket::encode)
                .decoder(CloseKwamiQuizPacket::decode)
                .consumerMainThread(CloseKwamiQuizPacket::handle)
                .add();
        // These two registrations come last, so their IDs are 27 and 28. Moving them would
        // renumber them.
        CHANNEL.messageBuilder(SyncHeldItemPlacementPacket.class, messageId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncHeldItemPlacementPacket::encode)
                .decoder(SyncHeldItemPlacementPacket::decode)
                .consumerMainThread(SyncHeldItemPlacementPacket::handle)
                .add();
        CHANNEL.messageBuilder(StartKwamiHaywirePacket.class, messageId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(StartKwamiHaywirePacket::encode)
                .decoder(StartKwamiHaywirePacket::decode)
                .consumerMainThread(StartKwamiHaywirePacket::handle)
                .add();
    }

    /**
     * Sends the whole bond as the tag from bond.save(), not a diff, so every call resends the
     * complete state to this one player.
     */
    public static void syncTo(ServerPlayer player, KwamiBond bond) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new SyncKwamiBondPacket(bond.save()));
    }

    /**
     * Convenience overload that passes owner.m_20148_() on to the UUID version below.
     */
    public static void syncPerch(LivingEntity kwami, ServerPlayer owner, int slot, boolean perched) {
        syncPerch(kwami, owner.m_20148_(), slot, perched);
    }

    /**
     * The same by the owner's UUID, for a perch released while its owner is offline or elsewhere.
     */
    public static void syncPerch(LivingEntity kwami, UUID ownerId, int slot, boolean perched) {
        // Returns without sending when kwami.m_9236_().m_5776_() is true, so calls made on that
        // side send nothing.
        if (kwami.m_9236_().m_5776_()) {
            return;
        }

        // TRACKING_ENTITY_AND_SELF reaches every player tracking the kwami, plus the kwami itself
        // if it is a player. The packet names the kwami by m_19879_() and carries ownerId, slot
        // and perched as given.
        CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> kwami),
                new SyncKwamiPerchPacket(kwami.m_19879_(), ownerId, slot, perched)
        );
    }

    /**
     * Uses the same m_5776_ guard and the same tracking recipients as syncPerch. The packet gets
     * syncStack, and its count is set to 1 only when m_41619_ returns false.
     */
    public static void syncKwamiHeldItem(LivingEntity kwami, ItemStack stack) {
        if (kwami.m_9236_().m_5776_()) {
            return;
        }

        ItemStack syncStack = stack.m_41777_();
        if (!syncStack.m_41619_()) {
            syncStack.m_41764_(1);
        }

        CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> kwami),
                new SyncKwamiHeldItemPacket(kwami.m_19879_(), syncStack)
        );
    }

    /**
     * The four placement values go unchanged to this one player.
     */
    public static void syncHeldItemPlacement(ServerPlayer player, float drop, float forward, float scale, float unit) {
        CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new SyncHeldItemPlacementPacket(drop, forward, scale, unit)
        );
    }

    public static void syncWayzzPower(ServerPlayer player, boolean available) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new SyncWayzzPowerPacket(available));
    }

    /**
     * Carries no data; the server handler works out which perched kwami is meant.
     */
    public static void sendReleasePerchedKwami() {
        CHANNEL.sendToServer(new ReleasePerchedKwamiPacket());
    }

    /**
     * Builds the menu from the entry's stored fields. The box-emergence flag is instead read from
     * the player's KWAMI_BOND capability for the entry's kwami type.
     */
    public static void openBehaviorMenu(ServerPlayer player, KwamiBond.Entry entry) {
        // When the player has no KWAMI_BOND capability, orElse(true) sends box emergence as
        // enabled.
        boolean boxEmergenceEnabled = player.getCapability(KwamiBondProvider.KWAMI_BOND)
                .map(bond -> bond.isBoxEmergenceEnabled(entry.kwamiType()))
                .orElse(true);
        CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new OpenKwamiBehaviorMenuPacket(
                        entry.kwamiType(),
                        entry.displayName(),
                        entry.percent(),
                        entry.noClipEnabled(),
                        entry.followEnabled(),
                        boxEmergenceEnabled
                )
        );
    }

    /**
     * Sends all three flags every time, not only the one the user changed, so the server gets the
     * full behavior state in one packet.
     */
    public static void sendBehaviorUpdate(
            ResourceLocation kwamiType,
            boolean noClipEnabled,
            boolean followEnabled,
            boolean boxEmergenceEnabled
    ) {
        CHANNEL.sendToServer(new UpdateKwamiBehaviorPacket(kwamiType, noClipEnabled, followEnabled, boxEmergenceEnabled));
    }

    public static void sendKwamiChatMessage(ResourceLocation kwamiType, String message) {
        CHANNEL.sendToServer(new SendKwamiChatMessagePacket(kwamiType, message));
    }

    /**
     * One packet carries the player's original message, the response, the kwami's name and the
     * bond percent together.
     */
    public static void replyKwamiChat(ServerPlayer player, ResourceLocation kwamiType, String kwamiName, String playerMessage, String response, int bondPercent) {
        CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new KwamiChatReplyPacket(kwamiType, kwamiName, playerMessage, response, bondPercent)
        );
    }

    public static void sendToggleKwamiFreeze() {
        CHANNEL.sendToServer(new ToggleKwamiFreezePacket());
    }

    public static void sendRecoverMissingKwami() {
        CHANNEL.sendToServer(new RecoverMissingKwamiPacket());
    }

    public static void sendCheckHungryTransform() {
        CHANNEL.sendToServer(new CheckHungryTransformPacket());
    }

    /**
     * Two-argument form; it opens the menu with quizAvailable set to false.
     */
    public static void openKwagatamaMenu(ServerPlayer player, ResourceLocation kwamiType, String displayName) {
        openKwagatamaMenu(player, kwamiType, displayName, false);
    }

    public static void openKwagatamaMenu(
            ServerPlayer player,
            ResourceLocation kwamiType,
            String displayName,
            boolean quizAvailable
    ) {
        CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new OpenKwagatamaMenuPacket(kwamiType, displayName, quizAvailable)
        );
    }

    public static void sendReturnMiraculous(ResourceLocation kwamiType) {
        CHANNEL.sendToServer(new ReturnMiraculousPacket(kwamiType));
    }

    public static void sendReturnMiraculousToPlayer(ResourceLocation kwamiType) {
        CHANNEL.sendToServer(new ReturnMiraculousToPlayerPacket(kwamiType));
    }

    /**
     * The target player is given by name as a String, not by UUID. Resolving that name is left to
     * the packet's server-side handler.
     */
    public static void sendMiraculousToPlayer(ResourceLocation kwamiType, String playerName) {
        CHANNEL.sendToServer(new SendMiraculousToPlayerPacket(kwamiType, playerName));
    }

    public static void openGuide(ServerPlayer player) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new OpenKwamiGuidePacket());
    }

    /**
     * entityId tells the client which entity it now controls. The stop request travels the other
     * way, via sendStopAncientKwamiControl.
     */
    public static void syncAncientKwamiControl(ServerPlayer player, int entityId) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new SyncAncientKwamiControlPacket(entityId));
    }

    /**
     * Sends one movement snapshot per call. The values go unclamped to AncientKwamiInputPacket, so
     * any range check is up to its handler.
     */
    public static void sendAncientKwamiInput(
            float forward,
            float strafe,
            float vertical,
            float yaw,
            float pitch,
            boolean sprinting
    ) {
        CHANNEL.sendToServer(new AncientKwamiInputPacket(forward, strafe, vertical, yaw, pitch, sprinting));
    }

    public static void sendOpenAncientKwamiInventory() {
        CHANNEL.sendToServer(new OpenAncientKwamiInventoryPacket());
    }

    public static void sendAncientKwamiAttack() {
        CHANNEL.sendToServer(new AncientKwamiAttackPacket());
    }

    public static void sendAncientKwamiUse() {
        CHANNEL.sendToServer(new AncientKwamiUsePacket());
    }

    public static void sendStopAncientKwamiControl() {
        CHANNEL.sendToServer(new StopAncientKwamiControlPacket());
    }

    public static void sendStartKwamiQuiz(ResourceLocation kwamiType) {
        CHANNEL.sendToServer(new StartKwamiQuizPacket(kwamiType));
    }

    /**
     * selectedOption is sent as given, with no range check here.
     */
    public static void sendKwamiQuizAnswer(ResourceLocation kwamiType, int selectedOption) {
        CHANNEL.sendToServer(new AnswerKwamiQuizPacket(kwamiType, selectedOption));
    }

    /**
     * One-argument form; it leaves the mode to StartKwamiHaywirePacket's single-argument
     * constructor, unlike the overload below that passes mode explicitly.
     */
    public static void sendStartKwamiHaywire(ResourceLocation kwamiType) {
        CHANNEL.sendToServer(new StartKwamiHaywirePacket(kwamiType));
    }

    public static void sendStartKwamiHaywire(ResourceLocation kwamiType, String mode) {
        CHANNEL.sendToServer(new StartKwamiHaywirePacket(kwamiType, mode));
    }

    /**
     * Sends one whole question per call. questionNumber, totalQuestions and options pass through
     * unchecked, so the caller must keep them consistent with each other.
     */
    public static void openKwamiQuiz(
            ServerPlayer player,
            ResourceLocation kwamiType,
            String kwamiName,
            int questionNumber,
            int totalQuestions,
            String prompt,
            List<String> options
    ) {
        CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new OpenKwamiQuizPacket(kwamiType, kwamiName, questionNumber, totalQuestions, prompt, options)
        );
    }

    /**
     * Carries no data; it targets only this player, matching how openKwamiQuiz opens the screen.
     */
    public static void closeKwamiQuiz(ServerPlayer player) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new CloseKwamiQuizPacket());
    }
}
