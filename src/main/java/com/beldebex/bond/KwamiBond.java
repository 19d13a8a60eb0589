/*
 * Keeps a player's per-kwami bond state in three insertion-ordered maps: bond entries with a
 * percent and per-kwami flags, box-emergence opt-outs, and kwagatama generation counters. Each
 * public method that takes a kwami type first passes it through normalizeKwamiType, so variant
 * forms read and write the same base key. Bond changes go through addBondProgress, setBond or the
 * update methods, and each of these replaces the immutable Entry record instead of editing it.
 * save writes all three maps into one compound tag and load rebuilds them from it. When there is
 * no Bonds list, load reads the legacy single-bond layout instead.
 */
package com.beldebex.bond;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

public class KwamiBond {
    /**
     * Cap applied by addBondProgress and setBond; setBond also clamps at 0, while addBondProgress
     * only caps the upper end.
     */
    public static final int MAX_BOND_PERCENT = 100;
    /**
     * Percent at which isFriend turns true and updateSettings starts accepting changes;
     * BondChange.becameFriend reports an upward crossing of it.
     */
    public static final int FRIEND_THRESHOLD = 50;

    /**
     * Equal to MAX_BOND_PERCENT, so BondChange.becameAlly can only fire on a change that reaches
     * the cap.
     */
    public static final int ALLY_THRESHOLD = 100;

    /**
     * Keyed by normalized kwami type. LinkedHashMap keeps insertion order for getBonds and save,
     * and a put on an existing key keeps that key's original position.
     */
    private final Map<ResourceLocation, Entry> bonds = new LinkedHashMap<>();

    /**
     * Holds only opt-outs: enabling removes the key and the getter defaults missing keys to true,
     * so a kwami counts as enabled unless it is stored as false.
     */
    private final Map<ResourceLocation, Boolean> boxEmergenceSettings = new LinkedHashMap<>();

    /**
     * Last issued generation per normalized type; a missing key reads as 0, so the first
     * issueKwagatama returns 1.
     */
    private final Map<ResourceLocation, Integer> kwagatamaGenerations = new LinkedHashMap<>();

    public KwamiBond() {
    }

    public boolean hasBond() {
        return !this.bonds.isEmpty();
    }

    /**
     * Needs a positive percent, so an entry at 0 or below counts as no bond here even though
     * hasBond() still counts it.
     */
    public boolean hasBond(ResourceLocation kwamiType) {
        return getBondPercent(kwamiType) > 0;
    }

    /**
     * Returns the map's live values view rather than a copy, in insertion order.
     */
    public Collection<Entry> getBonds() {
        return this.bonds.values();
    }

    public Optional<Entry> getBond(ResourceLocation kwamiType) {
        return Optional.ofNullable(this.bonds.get(normalizeKwamiType(kwamiType)));
    }

    public int kwagatamaGeneration(ResourceLocation kwamiType) {
        return this.kwagatamaGenerations.getOrDefault(normalizeKwamiType(kwamiType), 0);
    }

    /**
     * Reads the counter, adds one, stores it and returns it; with a stored 2 the call saves and
     * returns 3. No bond entry is needed for this.
     */
    public int issueKwagatama(ResourceLocation kwamiType) {
        ResourceLocation normalizedType = normalizeKwamiType(kwamiType);
        int generation = kwagatamaGeneration(normalizedType) + 1;
        this.kwagatamaGenerations.put(normalizedType, generation);
        return generation;
    }

    public boolean isBoxEmergenceEnabled(ResourceLocation kwamiType) {
        return this.boxEmergenceSettings.getOrDefault(normalizeKwamiType(kwamiType), true);
    }

    /**
     * Enabling deletes the key instead of storing true, because the getter's default already
     * yields true; this keeps save writing only the disabled kwamis.
     */
    public void setBoxEmergenceEnabled(ResourceLocation kwamiType, boolean enabled) {
        ResourceLocation normalizedType = normalizeKwamiType(kwamiType);
        if (enabled) {
            this.boxEmergenceSettings.remove(normalizedType);
        } else {
            this.boxEmergenceSettings.put(normalizedType, false);
        }
    }

    public int getBondPercent(ResourceLocation kwamiType) {
        return getBond(kwamiType).map(Entry::percent).orElse(0);
    }

    /**
     * Falls back to the normalized type's namespace:path string when there is no entry or when the
     * stored name is blank.
     */
    public String getBondName(ResourceLocation kwamiType) {
        return getBond(kwamiType)
                .map(Entry::displayName)
                .filter(name -> !name.isBlank())
                .orElseGet(() -> normalizeKwamiType(kwamiType).toString());
    }

    public boolean isFriend(ResourceLocation kwamiType) {
        return getBondPercent(kwamiType) >= FRIEND_THRESHOLD;
    }

    /**
     * Adds amount to the current percent (0 when there is no entry) and caps the sum at 100: 40
     * plus 30 gives 70, and 90 plus 30 gives 100. A new entry starts with noclip on and follow
     * off. An existing entry keeps both flags, but its entity id and name are overwritten. The
     * returned BondChange holds the old and new percent so callers can test threshold crossings.
     */
    public BondChange addBondProgress(ResourceLocation kwamiType, UUID entityId, String name, int amount) {
        ResourceLocation normalizedType = normalizeKwamiType(kwamiType);
        Entry oldEntry = this.bonds.get(normalizedType);

        int oldPercent = oldEntry == null ? 0 : oldEntry.percent();
        int newPercent = Math.min(MAX_BOND_PERCENT, oldPercent + amount);
        boolean noClipEnabled = oldEntry == null || oldEntry.noClipEnabled();
        boolean followEnabled = oldEntry != null && oldEntry.followEnabled();

        Entry newEntry = new Entry(normalizedType, entityId, name, newPercent, noClipEnabled, followEnabled);
        this.bonds.put(normalizedType, newEntry);
        return new BondChange(oldPercent, newPercent);
    }

    /**
     * Clamps percent into 0..100 (150 becomes 100, -5 becomes 0) and removes the entry at 0
     * instead of storing it. Unlike addBondProgress, it resets noclip to on and follow to off even
     * for an existing entry, which is why loadEntry puts the flags back afterwards.
     */
    public void setBond(ResourceLocation kwamiType, UUID entityId, String name, int percent) {
        ResourceLocation normalizedType = normalizeKwamiType(kwamiType);
        int clampedPercent = Math.min(Math.max(percent, 0), MAX_BOND_PERCENT);

        if (clampedPercent <= 0) {
            this.bonds.remove(normalizedType);
            return;
        }

        this.bonds.put(normalizedType, new Entry(normalizedType, entityId, name, clampedPercent, true, false));
    }

    /**
     * Refreshes only the entity id and name and keeps percent and flags; without an existing bond
     * it returns early and creates nothing.
     */
    public void updateKnownKwamiEntity(ResourceLocation kwamiType, UUID entityId, String name) {
        ResourceLocation normalizedType = normalizeKwamiType(kwamiType);
        Entry oldEntry = this.bonds.get(normalizedType);

        if (oldEntry == null) {
            return;
        }

        this.bonds.put(normalizedType, new Entry(
                normalizedType,
                entityId,
                name,
                oldEntry.percent(),
                oldEntry.noClipEnabled(),
                oldEntry.followEnabled()));
    }

    /**
     * Ignored unless a bond exists at FRIEND_THRESHOLD or above, so at 49 percent the noclip and
     * follow flags cannot be changed.
     */
    public void updateSettings(ResourceLocation kwamiType, boolean noClipEnabled, boolean followEnabled) {
        ResourceLocation normalizedType = normalizeKwamiType(kwamiType);
        Entry oldEntry = this.bonds.get(normalizedType);
        if (oldEntry == null || oldEntry.percent() < FRIEND_THRESHOLD) {
            return;
        }

        this.bonds.put(normalizedType, new Entry(
                normalizedType,
                oldEntry.entityId(),
                oldEntry.displayName(),
                oldEntry.percent(),
                noClipEnabled,
                followEnabled));
    }

    /**
     * Drops only the bond entry; the box-emergence setting and kwagatama generation for that kwami
     * remain.
     */
    public void clearBond(ResourceLocation kwamiType) {
        this.bonds.remove(normalizeKwamiType(kwamiType));
    }

    public void clear() {
        this.bonds.clear();
        this.boxEmergenceSettings.clear();
        this.kwagatamaGenerations.clear();
    }

    /**
     * Replaces all three maps with the other object's contents. The shared Entry records are
     * immutable, so later changes to either object do not affect the other. Keys are copied as
     * stored, without normalizing them again.
     */
    public void copyFrom(KwamiBond other) {
        this.bonds.clear();
        for (Entry entry : other.bonds.values()) {
            this.bonds.put(entry.kwamiType(), entry);
        }
        this.boxEmergenceSettings.clear();
        this.kwagatamaGenerations.clear();
        this.boxEmergenceSettings.putAll(other.boxEmergenceSettings);
        this.kwagatamaGenerations.putAll(other.kwagatamaGenerations);
    }

    /**
     * Writes three lists under Bonds, BoxEmergenceSettings and KwagatamaGenerations, with one
     * compound per map entry and the kwami type stored as its string form. Entries at 0 percent or
     * below are skipped, and KwamiEntityId is written only for a non-null id.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag entries = new ListTag();

        for (Entry entry : this.bonds.values()) {
            if (entry.percent() <= 0) {
                continue;
            }

            CompoundTag entryTag = new CompoundTag();
            entryTag.m_128359_("KwamiType", entry.kwamiType().toString());
            if (entry.entityId() != null) {
                entryTag.m_128362_("KwamiEntityId", entry.entityId());
            }
            entryTag.m_128359_("KwamiName", entry.displayName());
            entryTag.m_128405_("BondPercent", entry.percent());
            entryTag.m_128379_("NoClipEnabled", entry.noClipEnabled());
            entryTag.m_128379_("FollowEnabled", entry.followEnabled());

            entries.add(entryTag);
        }

        tag.m_128365_("Bonds", entries);

        ListTag boxSettings = new ListTag();
        for (Map.Entry<ResourceLocation, Boolean> setting : this.boxEmergenceSettings.entrySet()) {
            CompoundTag settingTag = new CompoundTag();
            settingTag.m_128359_("KwamiType", setting.getKey().toString());
            settingTag.m_128379_("Enabled", setting.getValue());
            boxSettings.add(settingTag);
        }
        tag.m_128365_("BoxEmergenceSettings", boxSettings);

        ListTag generations = new ListTag();
        for (Map.Entry<ResourceLocation, Integer> generation : this.kwagatamaGenerations.entrySet()) {
            CompoundTag generationTag = new CompoundTag();
            generationTag.m_128359_("KwamiType", generation.getKey().toString());
            generationTag.m_128405_("Generation", generation.getValue());
            generations.add(generationTag);
        }
        tag.m_128365_("KwagatamaGenerations", generations);

        return tag;
    }

    /**
     * Clears all three maps first, so a load fully replaces the current state rather than merging
     * into it.
     */
    public void load(CompoundTag tag) {
        this.bonds.clear();
        this.boxEmergenceSettings.clear();
        this.kwagatamaGenerations.clear();

        // 9 = list tag, 10 = compound tag
        if (tag.m_128425_("Bonds", 9)) {
            ListTag entries = tag.m_128437_("Bonds", 10);

            for (int i = 0; i < entries.size(); i++) {
                loadEntry(entries.m_128728_(i));
            }
        } else {
            loadLegacySingleBond(tag);
        }

        if (tag.m_128425_("KwagatamaGenerations", 9)) {
            ListTag generations = tag.m_128437_("KwagatamaGenerations", 10);
            for (int i = 0; i < generations.size(); i++) {
                CompoundTag generationTag = generations.m_128728_(i);
                // Keys are normalized on load so that saved variant names merge into the base
                // type; when two saved types normalize to the same key, the later list element
                // wins.
                ResourceLocation kwamiType = ResourceLocation.m_135820_(generationTag.m_128461_("KwamiType"));
                if (kwamiType != null) {
                    this.kwagatamaGenerations.put(
                            normalizeKwamiType(kwamiType),
                            generationTag.m_128451_("Generation")
                    );
                }
            }
        }

        if (tag.m_128425_("BoxEmergenceSettings", 9)) {
            ListTag settings = tag.m_128437_("BoxEmergenceSettings", 10);
            for (int i = 0; i < settings.size(); i++) {
                CompoundTag settingTag = settings.m_128728_(i);
                ResourceLocation kwamiType = ResourceLocation.m_135820_(settingTag.m_128461_("KwamiType"));
                if (kwamiType != null) {
                    // Goes through the setter, so a stored true is dropped and only false is kept,
                    // which matches what save produces.
                    setBoxEmergenceEnabled(kwamiType, settingTag.m_128471_("Enabled"));
                }
            }
        }
    }

    // Maps variant forms of a kwami to its base type so all forms share one bond.
    public static ResourceLocation normalizeKwamiType(ResourceLocation kwamiType) {
        // Types in any other namespace are returned unchanged.
        if (!"nastyas_miracle_stones_mod".equals(kwamiType.m_135827_())) {
            return kwamiType;
        }

        // Each listed variant builds a new location with the same namespace and the base path, so
        // a path of aqua_plagg becomes plagg. Base paths and unknown paths hit default and return
        // the same object.
        return switch (kwamiType.m_135815_()) {
            case "tikki_sad", "cosmo_tikki", "cosmo_tikky", "aqua_tikki", "revealed_tikki" ->
                    new ResourceLocation(kwamiType.m_135827_(), "tikki");
            case "plagg_sad", "astro_plagg", "aqua_plagg", "revealed_plagg" ->
                    new ResourceLocation(kwamiType.m_135827_(), "plagg");
            case "nooroo_sad", "cosmo_nooroo", "aqua_nooroo", "revealed_nooroo" ->
                    new ResourceLocation(kwamiType.m_135827_(), "nooroo");
            case "duusu_sad", "cosmo_duusu", "aqua_duusu", "revealed_duusu" ->
                    new ResourceLocation(kwamiType.m_135827_(), "duusu");
            case "sad_pollen", "cosmo_pollen", "aqua_pollen", "revealed_pollen" ->
                    new ResourceLocation(kwamiType.m_135827_(), "pollen");
            case "sad_trixx", "uni_trixx", "unitrixx", "cosmo_trixx", "aqua_trixx", "revealed_trixx" ->
                    new ResourceLocation(kwamiType.m_135827_(), "trixx");
            case "wayzz_sad", "gala_wayzz", "aqua_wayzz", "revealed_wayzz" ->
                    new ResourceLocation(kwamiType.m_135827_(), "wayzz");
            case "luuna_sad", "aqua_luuna" ->
                    new ResourceLocation(kwamiType.m_135827_(), "luuna");
            case "sad_mei_shi", "aqua_mei_shi" ->
                    new ResourceLocation(kwamiType.m_135827_(), "mei_shi");
            case "croaak_sad", "aqua_croaak" ->
                    new ResourceLocation(kwamiType.m_135827_(), "croaak");
            case "sass_sad", "aqua_sass" ->
                    new ResourceLocation(kwamiType.m_135827_(), "sass");
            case "wexx_sad", "aqua_wexx" ->
                    new ResourceLocation(kwamiType.m_135827_(), "wexx");
            default -> kwamiType;
        };
    }

    /**
     * Checks the thresholds from highest to lowest, so the first match wins: 60 gives Trusted
     * Holder, 100 or more gives Kwagatama Bond, and anything below 25, negatives included, gives
     * Stranger.
     */
    public static String getRelationshipLabel(int percent) {
        if (percent >= 100) {
            return "Kwagatama Bond";
        }
        if (percent >= 75) {
            return "True Partner";
        }
        if (percent >= 50) {
            return "Trusted Holder";
        }
        if (percent >= 25) {
            return "Holder";
        }
        return "Stranger";
    }

    // Converts the old single-bond format (level 1-5) into a percent bond.
    private void loadLegacySingleBond(CompoundTag tag) {
        // Loads nothing unless HasBond is true and KwamiType is present as a tag of type 8; in
        // that case the maps stay empty after load.
        if (!tag.m_128471_("HasBond") || !tag.m_128425_("KwamiType", 8)) {
            return;
        }

        ResourceLocation loadedType = ResourceLocation.m_135820_(tag.m_128461_("KwamiType"));
        if (loadedType == null) {
            return;
        }

        // Clamps the old level into 1..5 and multiplies it by 20, so level 3 becomes 60 percent
        // and any level above 5 becomes 100.
        int legacyLevel = Math.min(Math.max(tag.m_128451_("BondLevel"), 1), 5);
        int percent = Math.min(MAX_BOND_PERCENT, legacyLevel * 20);

        // No flag keys are read here, so the migrated entry gets setBond's defaults of noclip on
        // and follow off.
        setBond(
                loadedType,
                tag.m_128403_("KwamiEntityId") ? tag.m_128342_("KwamiEntityId") : null,
                tag.m_128461_("KwamiName"),
                percent
        );
    }

    private void loadEntry(CompoundTag tag) {
        // Skips an element that has no KwamiType of type 8 or whose type string does not parse.
        if (!tag.m_128425_("KwamiType", 8)) {
            return;
        }

        ResourceLocation loadedType = ResourceLocation.m_135820_(tag.m_128461_("KwamiType"));
        if (loadedType == null) {
            return;
        }

        // setBond clamps the saved percent, drops it at 0 and applies default flags, so the saved
        // flags are restored in a second step below.
        setBond(
                loadedType,
                tag.m_128403_("KwamiEntityId") ? tag.m_128342_("KwamiEntityId") : null,
                tag.m_128461_("KwamiName"),
                tag.m_128451_("BondPercent")
        );

        // Looks the entry up under the normalized type because setBond stored it there; null means
        // the percent clamped to 0 and nothing was stored.
        Entry loadedEntry = this.bonds.get(normalizeKwamiType(loadedType));
        if (loadedEntry != null) {
            // NoClipEnabled counts as true unless a type-1 key is present and false, so older
            // saves without the key keep noclip on; FollowEnabled is read from the tag directly.
            this.bonds.put(loadedEntry.kwamiType(), new Entry(
                    loadedEntry.kwamiType(),
                    loadedEntry.entityId(),
                    loadedEntry.displayName(),
                    loadedEntry.percent(),
                    !tag.m_128425_("NoClipEnabled", 1) || tag.m_128471_("NoClipEnabled"),
                    tag.m_128471_("FollowEnabled")));
        }
    }

    /**
     * Snapshot of one bond. Each change in this class builds a new Entry and puts it under its
     * kwamiType key. entityId can be null when the saved tag had no id.
     */
    public record Entry(
            ResourceLocation kwamiType,
            UUID entityId,
            String displayName,
            int percent,
            boolean noClipEnabled,
            boolean followEnabled
    ) {
    }

    /**
     * Result of addBondProgress. Each check is true only when this one change crossed its
     * threshold upward: 45 to 55 makes becameFriend true, but 55 to 65 does not.
     */
    public record BondChange(int oldPercent, int newPercent) {
        public boolean becameFriend() {
            return this.oldPercent < FRIEND_THRESHOLD && this.newPercent >= FRIEND_THRESHOLD;
        }

        public boolean becameAlly() {
            return this.oldPercent < ALLY_THRESHOLD && this.newPercent >= ALLY_THRESHOLD;
        }
    }
}
