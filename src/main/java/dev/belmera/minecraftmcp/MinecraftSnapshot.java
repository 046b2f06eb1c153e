/*
 * Builds Gson JSON views of the client's current game state: mod status, player stats, inventory,
 * crosshair target, nearby blocks and entities, registry ids, recipes and the open container menu.
 * Most public queries begin with requireWorld, which throws IllegalStateException when no player
 * or level is loaded and otherwise bundles the live client, player and level into a Context.
 * Caller-supplied radii and limits are clamped before use, some against McpRuntime.config() and
 * some against fixed bounds. Shared private helpers (itemStack, entity, vec, blockPos,
 * stateProperties) give every query the same JSON shape for stacks, entities and coordinates. No
 * state is kept between calls; each call reads Minecraft.getInstance() afresh.
 */
package dev.belmera.minecraftmcp;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class MinecraftSnapshot {
    /**
     * Private constructor: the class holds only static queries and is never instantiated.
     */
    private MinecraftSnapshot() {
    }

    /**
     * Works without a loaded world, unlike the other queries; in_world is true only when both
     * player and level are present, and screen is null when no screen is open.
     */
    public static JsonObject status() {
        Minecraft mc = Minecraft.getInstance();
        return JsonUtil.object(
                "mod", MinecraftMcpMod.MOD_ID,
                "version", MinecraftMcpMod.VERSION,
                "endpoint", McpRuntime.endpoint(),
                "in_world", mc.player != null && mc.level != null,
                "paused", mc.isPaused(),
                "screen", mc.screen == null ? null : mc.screen.getClass().getName(),
                "baritone_installed", classExists("baritone.api.BaritoneAPI")
        );
    }

    /**
     * Reads every value straight from the local player; game_mode is null when the client has no
     * game mode controller, and dimension is the level's dimension id such as
     * "minecraft:overworld".
     */
    public static JsonObject playerState() {
        Context context = requireWorld();
        LocalPlayer player = context.player;
        Vec3 velocity = player.getDeltaMovement();
        String gameMode = context.minecraft.gameMode == null ? null : context.minecraft.gameMode.getPlayerMode().getName();
        return JsonUtil.object(
                "name", player.getName().getString(),
                "uuid", player.getUUID().toString(),
                "position", vec(player.position()),
                "block_position", blockPos(player.blockPosition()),
                "yaw", player.getYRot(),
                "pitch", player.getXRot(),
                "velocity", vec(velocity),
                "health", player.getHealth(),
                "max_health", player.getMaxHealth(),
                "absorption", player.getAbsorptionAmount(),
                "hunger", player.getFoodData().getFoodLevel(),
                "saturation", player.getFoodData().getSaturationLevel(),
                "air", player.getAirSupply(),
                "max_air", player.getMaxAirSupply(),
                "experience_level", player.experienceLevel,
                "experience_progress", player.experienceProgress,
                "dimension", context.level.dimension().location().toString(),
                "game_mode", gameMode,
                "on_ground", player.onGround(),
                "sprinting", player.isSprinting(),
                "crouching", player.isCrouching(),
                "swimming", player.isSwimming(),
                "fall_distance", player.fallDistance
        );
    }

    /**
     * Walks every inventory slot but emits only non-empty ones, tagging each with its slot index
     * and whether it is the selected hotbar slot; selected_item is always present and renders as
     * {"empty": true} when the hand is empty.
     */
    public static JsonObject inventory() {
        Context context = requireWorld();
        Inventory inventory = context.player.getInventory();
        JsonArray slots = new JsonArray();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty()) {
                JsonObject value = itemStack(stack);
                value.addProperty("slot", slot);
                value.addProperty("selected", slot == inventory.selected);
                slots.add(value);
            }
        }
        return JsonUtil.object(
                "selected_hotbar_slot", inventory.selected,
                "selected_item", itemStack(inventory.getSelected()),
                "slots", slots
        );
    }

    /**
     * A null hit result and a MISS hit both yield {"type": "miss"}; block hits reuse the full
     * inspectBlock output and add the exact hit point and struck face, entity hits reuse entity(),
     * and any other hit type is reported by its lowercased enum name.
     */
    public static JsonObject crosshairTarget() {
        Context context = requireWorld();
        HitResult hit = context.minecraft.hitResult;
        if (hit == null || hit.getType() == HitResult.Type.MISS) {
            return JsonUtil.object("type", "miss");
        }
        if (hit instanceof BlockHitResult blockHit) {
            BlockPos pos = blockHit.getBlockPos();
            JsonObject result = inspectBlock(pos);
            result.addProperty("type", "block");
            result.add("hit_location", vec(blockHit.getLocation()));
            result.addProperty("face", blockHit.getDirection().getName());
            return result;
        }
        if (hit instanceof EntityHitResult entityHit) {
            JsonObject result = entity(entityHit.getEntity(), context.player);
            result.addProperty("type", "entity");
            result.add("hit_location", vec(entityHit.getLocation()));
            return result;
        }
        return JsonUtil.object("type", hit.getType().name().toLowerCase(Locale.ROOT));
    }

    /**
     * Scans a cube centred on the player's block position, keeps blocks passing both the id and
     * tag filters when both are given, sorts all matches nearest first and returns at most the
     * clamped limit; matched counts every hit, so truncated is true when the limit cut the list.
     */
    public static JsonObject scanBlocks(int radius, int limit, String blockId, String tagId, boolean includeProperties) {
        Context context = requireWorld();
        // Radius is clamped to [1, maxScanRadius]; with maxScanRadius 32, a request of 50 becomes
        // 32 and 0 becomes 1, and radius 8 visits 17 × 17 × 17 = 4913 positions.
        int safeRadius = Math.max(1, Math.min(McpRuntime.config().maxScanRadius, radius));
        int safeLimit = Math.max(1, Math.min(McpRuntime.config().maxResults, limit));
        ResourceLocation exactId = blockId == null || blockId.isBlank() ? null : parseId(blockId);
        // A tag may be written with a leading '#', as in "#minecraft:logs", which is stripped
        // before parsing; an unparseable id or tag throws IllegalArgumentException before any
        // scanning.
        TagKey<Block> tag = tagId == null || tagId.isBlank() ? null : TagKey.create(Registries.BLOCK, parseId(stripHash(tagId)));
        BlockPos origin = context.player.blockPosition();
        List<BlockRecord> matches = new ArrayList<>();
        // One mutable cursor is reused for every position to avoid allocating a BlockPos per step.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = origin.getY() - safeRadius; y <= origin.getY() + safeRadius; y++) {
            for (int x = origin.getX() - safeRadius; x <= origin.getX() + safeRadius; x++) {
                for (int z = origin.getZ() - safeRadius; z <= origin.getZ() + safeRadius; z++) {
                    cursor.set(x, y, z);
                    // Positions in unloaded chunks are skipped silently rather than failing the
                    // scan.
                    if (!context.level.hasChunkAt(cursor)) {
                        continue;
                    }
                    BlockState state = context.level.getBlockState(cursor);
                    if (state.isAir()) {
                        continue;
                    }
                    ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
                    if (exactId != null && !exactId.equals(id)) {
                        continue;
                    }
                    if (tag != null && !state.is(tag)) {
                        continue;
                    }
                    // Squared distance between block positions: an offset of (3, 4, 0) gives 25,
                    // reported later as distance 5.
                    double distanceSquared = cursor.distSqr(origin);
                    // immutable() is required because the cursor keeps moving; storing it directly
                    // would leave every record pointing at the last scanned position.
                    matches.add(new BlockRecord(cursor.immutable(), state, id, distanceSquared));
                }
            }
        }
        // List.sort is stable, so blocks at equal distance keep their y, then x, then z scan
        // order.
        matches.sort(Comparator.comparingDouble(BlockRecord::distanceSquared));
        JsonArray blocks = new JsonArray();
        for (BlockRecord match : matches) {
            JsonObject block = JsonUtil.object(
                    "id", match.id.toString(),
                    "position", blockPos(match.pos),
                    "distance", Math.sqrt(match.distanceSquared)
            );
            if (includeProperties) {
                block.add("properties", stateProperties(match.state));
            }
            blocks.add(block);
            // The check runs after adding, so the output never exceeds safeLimit but always has at
            // least one entry when anything matched.
            if (blocks.size() >= safeLimit) {
                break;
            }
        }
        return JsonUtil.object(
                "origin", blockPos(origin),
                "radius", safeRadius,
                "matched", matches.size(),
                "returned", blocks.size(),
                "truncated", matches.size() > blocks.size(),
                "blocks", blocks
        );
    }

    /**
     * Takes raw coordinates for callers outside this class and delegates to the private
     * inspectBlock.
     */
    public static JsonObject inspectBlock(int x, int y, int z) {
        requireWorld();
        return inspectBlock(new BlockPos(x, y, z));
    }

    /**
     * The radius is clamped to a fixed [1, 128] rather than the config; entities come from an
     * axis-aligned box around the player, so corner entities can lie farther than the radius, and
     * the player is excluded by passing it as the entity to skip.
     */
    public static JsonObject nearbyEntities(double radius, int limit) {
        Context context = requireWorld();
        double safeRadius = Math.max(1.0D, Math.min(128.0D, radius));
        int safeLimit = Math.max(1, Math.min(McpRuntime.config().maxResults, limit));
        List<Entity> entities = new ArrayList<>(context.level.getEntities(context.player, context.player.getBoundingBox().inflate(safeRadius)));
        // Sorting by squared distance gives the same order as true distance without square roots.
        entities.sort(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(context.player)));
        JsonArray values = new JsonArray();
        for (Entity entity : entities) {
            values.add(entity(entity, context.player));
            if (values.size() >= safeLimit) {
                break;
            }
        }
        // matched is every entity found in the box; returned is how many survived the limit.
        return JsonUtil.object("radius", safeRadius, "matched", entities.size(), "returned", values.size(), "entities", values);
    }

    /**
     * Needs no world because it reads only built-in registries; the registry name is matched
     * case-insensitively with singular and plural aliases, and an unknown name throws
     * IllegalArgumentException.
     */
    public static JsonObject searchRegistry(String registry, String query, String namespace, int limit) {
        String normalized = query == null ? "" : query.toLowerCase(Locale.ROOT);
        String ns = namespace == null ? "" : namespace.toLowerCase(Locale.ROOT);
        int safeLimit = Math.max(1, Math.min(McpRuntime.config().maxResults, limit));
        JsonArray ids = new JsonArray();
        Iterable<ResourceLocation> keys = switch (registry.toLowerCase(Locale.ROOT)) {
            case "block", "blocks" -> BuiltInRegistries.BLOCK.keySet();
            case "item", "items" -> BuiltInRegistries.ITEM.keySet();
            case "entity", "entities", "entity_type" -> BuiltInRegistries.ENTITY_TYPE.keySet();
            case "fluid", "fluids" -> BuiltInRegistries.FLUID.keySet();
            default -> throw new IllegalArgumentException("registry must be blocks, items, entities, or fluids");
        };
        int matched = 0;
        for (ResourceLocation id : keys) {
            // The namespace filter compares case-insensitively against the id's namespace only, so
            // "minecraft" keeps "minecraft:oak_planks" and drops ids from any other namespace.
            if (!ns.isEmpty() && !id.getNamespace().equalsIgnoreCase(ns)) {
                continue;
            }
            // The query is a substring test on the whole lowercased id, so "oak" matches
            // "minecraft:oak_planks" via its path; an empty query or namespace disables that
            // filter.
            if (!normalized.isEmpty() && !id.toString().toLowerCase(Locale.ROOT).contains(normalized)) {
                continue;
            }
            matched++;
            // Counting continues past the limit, so matched reflects the whole registry while ids
            // holds the first safeLimit in iteration order.
            if (ids.size() < safeLimit) {
                ids.add(id.toString());
            }
        }
        return JsonUtil.object("registry", registry, "matched", matched, "returned", ids.size(), "ids", ids);
    }

    /**
     * Finds recipes whose result item id equals the requested id, ignoring result count; the limit
     * is clamped to a fixed [1, 512], and an invalid id throws before any recipe is read.
     */
    public static JsonObject recipesFor(String itemId, int limit) {
        Context context = requireWorld();
        ResourceLocation desired = parseId(itemId);
        int safeLimit = Math.max(1, Math.min(512, limit));
        JsonArray recipes = new JsonArray();
        int matched = 0;
        for (RecipeHolder<?> holder : context.level.getRecipeManager().getRecipes()) {
            // Each recipe is inspected in its own try block, so one that throws is logged at debug
            // level and skipped without aborting the search; a throw after the matched increment
            // leaves it counted but not returned.
            try {
                Recipe<?> recipe = holder.value();
                ItemStack result = recipe.getResultItem(context.level.registryAccess());
                // Recipes with an empty result have no single output item and can never match.
                if (result.isEmpty()) {
                    continue;
                }
                ResourceLocation resultId = BuiltInRegistries.ITEM.getKey(result.getItem());
                if (!desired.equals(resultId)) {
                    continue;
                }
                matched++;
                if (recipes.size() >= safeLimit) {
                    continue; // Keep counting without retaining every matching recipe.
                }
                JsonArray ingredients = new JsonArray();
                // Each ingredient lists every item stack that can fill it, so a tag-based
                // ingredient shows all its member items as alternatives.
                for (Ingredient ingredient : recipe.getIngredients()) {
                    JsonArray alternatives = new JsonArray();
                    for (ItemStack stack : ingredient.getItems()) {
                        alternatives.add(itemStack(stack));
                    }
                    ingredients.add(JsonUtil.object(
                            "empty", ingredient.isEmpty(),
                            "custom", ingredient.isCustom(),
                            "alternatives", alternatives
                    ));
                }
                recipes.add(JsonUtil.object(
                        "id", holder.id().toString(),
                        "type", BuiltInRegistries.RECIPE_TYPE.getKey(recipe.getType()).toString(),
                        "serializer", BuiltInRegistries.RECIPE_SERIALIZER.getKey(recipe.getSerializer()).toString(),
                        "group", recipe.getGroup(),
                        "special", recipe.isSpecial(),
                        "result", itemStack(result),
                        "ingredients", ingredients
                ));
            } catch (RuntimeException exception) {
                MinecraftMcpMod.LOGGER.debug("Could not inspect recipe {}", holder.id(), exception);
            }
        }
        return JsonUtil.object("item", desired.toString(), "matched", matched, "returned", recipes.size(), "recipes", recipes);
    }

    /**
     * Describes whatever menu the player currently has, reporting every slot including empty ones;
     * menu_slot is the index within the menu while container_slot is the index inside the slot's
     * own container.
     */
    public static JsonObject menu() {
        Context context = requireWorld();
        AbstractContainerMenu menu = context.player.containerMenu;
        JsonArray slots = new JsonArray();
        for (int menuIndex = 0; menuIndex < menu.slots.size(); menuIndex++) {
            Slot slot = menu.slots.get(menuIndex);
            JsonObject value = JsonUtil.object(
                    "menu_slot", menuIndex,
                    "container_slot", slot.getContainerSlot(),
                    "x", slot.x,
                    "y", slot.y,
                    "active", slot.isActive(),
                    "may_pickup", slot.mayPickup(context.player),
                    "item", itemStack(slot.getItem())
            );
            slots.add(value);
        }
        String menuType;
        try {
            menuType = menu.getType() == null ? null : BuiltInRegistries.MENU.getKey(menu.getType()).toString();
        } catch (UnsupportedOperationException noType) {
            // A menu without a type, such as the player's own inventory menu, throws here.
            menuType = null;
        }
        // carried is the stack held on the mouse cursor, shown as {"empty": true} when nothing is
        // held.
        return JsonUtil.object(
                "container_id", menu.containerId,
                "menu_type", menuType,
                "menu_class", menu.getClass().getName(),
                "screen", context.minecraft.screen == null ? null : context.minecraft.screen.getClass().getName(),
                "carried", itemStack(menu.getCarried()),
                "slots", slots
        );
    }

    /**
     * Each part calls requireWorld on its own, so the combined snapshot throws when no world is
     * loaded even though status alone would not.
     */
    public static JsonObject fullSnapshot() {
        return JsonUtil.object(
                "status", status(),
                "player", playerState(),
                "inventory", inventory(),
                "crosshair", crosshairTarget()
        );
    }

    /**
     * Throws IllegalArgumentException for a position in an unloaded chunk instead of reporting a
     * default block; fluid is the fluid registry id of the state's fluid.
     */
    private static JsonObject inspectBlock(BlockPos pos) {
        Context context = requireWorld();
        if (!context.level.hasChunkAt(pos)) {
            throw new IllegalArgumentException("Chunk is not loaded at " + pos.toShortString());
        }
        BlockState state = context.level.getBlockState(pos);
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        JsonObject result = JsonUtil.object(
                "id", id.toString(),
                "position", blockPos(pos),
                "air", state.isAir(),
                "properties", stateProperties(state),
                "destroy_speed", state.getDestroySpeed(context.level, pos),
                "fluid", BuiltInRegistries.FLUID.getKey(state.getFluidState().getType()).toString()
        );
        // Only positions with a block entity get a block_entity section, carrying its type and
        // full NBT as a string.
        BlockEntity blockEntity = context.level.getBlockEntity(pos);
        if (blockEntity != null) {
            JsonObject blockEntityJson = JsonUtil.object("type", BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType()).toString());
            try {
                // A failure while serialising NBT is recorded as nbt_error so the rest of the
                // inspection is still returned.
                blockEntityJson.addProperty("nbt", blockEntity.saveWithFullMetadata(context.level.registryAccess()).toString());
            } catch (RuntimeException exception) {
                blockEntityJson.addProperty("nbt_error", exception.toString());
            }
            // For block entities that are also containers, only non-empty slots are listed, each
            // with its index, while container_size gives the total slot count.
            if (blockEntity instanceof Container container) {
                JsonArray contents = new JsonArray();
                for (int slot = 0; slot < container.getContainerSize(); slot++) {
                    ItemStack stack = container.getItem(slot);
                    if (!stack.isEmpty()) {
                        JsonObject item = itemStack(stack);
                        item.addProperty("slot", slot);
                        contents.add(item);
                    }
                }
                blockEntityJson.add("contents", contents);
                blockEntityJson.addProperty("container_size", container.getContainerSize());
            }
            result.add("block_entity", blockEntityJson);
        }
        return result;
    }

    /**
     * distance is measured from the observer to the entity; living entities also get health values
     * and dropped item entities also get their item stack.
     */
    private static JsonObject entity(Entity entity, LocalPlayer observer) {
        JsonObject result = JsonUtil.object(
                "entity_id", entity.getId(),
                "uuid", entity.getUUID().toString(),
                "type_id", BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString(),
                "name", entity.getName().getString(),
                "position", vec(entity.position()),
                "block_position", blockPos(entity.blockPosition()),
                "velocity", vec(entity.getDeltaMovement()),
                "distance", Math.sqrt(entity.distanceToSqr(observer)),
                "alive", entity.isAlive(),
                "on_ground", entity.onGround()
        );
        if (entity instanceof LivingEntity living) {
            result.addProperty("health", living.getHealth());
            result.addProperty("max_health", living.getMaxHealth());
        }
        if (entity instanceof ItemEntity itemEntity) {
            result.add("item", itemStack(itemEntity.getItem()));
        }
        return result;
    }

    /**
     * Package-private so other classes can share this stack format; null and empty stacks both
     * collapse to {"empty": true}, and components is the component map's plain toString text.
     */
    static JsonObject itemStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return JsonUtil.object("empty", true);
        }
        Item item = stack.getItem();
        return JsonUtil.object(
                "empty", false,
                "id", BuiltInRegistries.ITEM.getKey(item).toString(),
                "name", stack.getHoverName().getString(),
                "count", stack.getCount(),
                "max_stack_size", stack.getMaxStackSize(),
                "damage", stack.getDamageValue(),
                "max_damage", stack.getMaxDamage(),
                "components", stack.getComponents().toString()
        );
    }

    /**
     * Maps each block state property name to its value's serialised name, e.g. a furnace could
     * yield facing: north and lit: false.
     */
    private static JsonObject stateProperties(BlockState state) {
        JsonObject properties = new JsonObject();
        for (Map.Entry<Property<?>, Comparable<?>> entry : state.getValues().entrySet()) {
            properties.addProperty(entry.getKey().getName(), propertyValue(entry.getKey(), entry.getValue()));
        }
        return properties;
    }

    /**
     * Raw types are needed because Property<T>.getName(T) requires the value's exact type, which
     * the wildcard map entries cannot supply together.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String propertyValue(Property property, Comparable value) {
        return property.getName(value);
    }

    private static JsonObject vec(Vec3 vec) {
        return JsonUtil.object("x", vec.x, "y", vec.y, "z", vec.z);
    }

    private static JsonObject blockPos(BlockPos pos) {
        return JsonUtil.object("x", pos.getX(), "y", pos.getY(), "z", pos.getZ());
    }

    /**
     * ResourceLocation.tryParse returns null for malformed text, turned here into
     * IllegalArgumentException; an id without a namespace such as "stone" parses as
     * "minecraft:stone".
     */
    private static ResourceLocation parseId(String value) {
        ResourceLocation id = ResourceLocation.tryParse(value);
        if (id == null) {
            throw new IllegalArgumentException("Invalid resource location: " + value);
        }
        return id;
    }

    /**
     * Removes at most one leading '#'.
     */
    private static String stripHash(String value) {
        return value.startsWith("#") ? value.substring(1) : value;
    }

    /**
     * Loads the class without initialising it, so no static initialisers run just to detect
     * presence.
     */
    private static boolean classExists(String className) {
        try {
            Class.forName(className, false, MinecraftSnapshot.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Captures player and level once so a caller works with one consistent pair for the whole
     * query.
     */
    private static Context requireWorld() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            throw new IllegalStateException("Minecraft is not currently in a world");
        }
        return new Context(minecraft, minecraft.player, minecraft.level);
    }

    /**
     * Bundles the client, player and level checked non-null by requireWorld.
     */
    private record Context(Minecraft minecraft, LocalPlayer player, ClientLevel level) {
    }

    /**
     * One scan match: an immutable position, its state and id, and the squared distance used for
     * sorting and later turned into the reported distance.
     */
    private record BlockRecord(BlockPos pos, BlockState state, ResourceLocation id, double distanceSquared) {
    }
}
