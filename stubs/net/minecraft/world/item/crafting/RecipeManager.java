// Stand-in for Minecraft 1.21.1: the recipes the client knows: planks, sticks, crafting table, chest.
package net.minecraft.world.item.crafting;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class RecipeManager {
    private final Map<ResourceLocation, RecipeHolder<?>> recipes = new LinkedHashMap<>();

    /**
     * Four fixed recipes, whose plank-based ones take only oak planks, unlike Minecraft's
     * data-pack recipes, which use the planks tag.
     */
    public RecipeManager() {
        // Shaped here, while Minecraft's oak planks recipe is shapeless over the oak_logs tag.
        add("oak_planks", "planks", 1, 1, Items.OAK_LOG, 1, Items.OAK_PLANKS, 4);
        add("stick", "sticks", 1, 2, Items.OAK_PLANKS, 2, Items.STICK, 4);
        add("crafting_table", "", 2, 2, Items.OAK_PLANKS, 4, Items.CRAFTING_TABLE, 1);
        add("chest", "", 3, 3, Items.OAK_PLANKS, 9, Items.CHEST, 1);
    }

    /** Fills a width x height pattern with one ingredient; the chest pattern leaves its centre empty. */
    private void add(String name, String group, int width, int height, Item ingredient, int filled, Item result, int count) {
        NonNullList<Ingredient> ingredients = NonNullList.create();
        for (int index = 0; index < width * height; index++) {
            ingredients.add(filled == 9 && index == 4 ? Ingredient.EMPTY : Ingredient.of(ingredient));
        }
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        recipes.put(id, new RecipeHolder<>(id, new ShapedRecipe(group, width, height, ingredients, new ItemStack(result, count))));
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return Collections.unmodifiableCollection(recipes.values());
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) {
        return Optional.ofNullable(recipes.get(id));
    }
}
