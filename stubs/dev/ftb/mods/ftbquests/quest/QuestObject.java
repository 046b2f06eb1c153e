// Stand-in for FTB Quests: the quest book's objects (chapter groups, chapters, quests, tasks, rewards).
package dev.ftb.mods.ftbquests.quest;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public abstract class QuestObject {
    public String id; // hex
    public String title;
    public transient QuestObject parent;

    public long getId() {
        return Long.parseUnsignedLong(id, 16);
    }

    public long getParentID() {
        return parent == null ? 0L : parent.getId();
    }

    public Component getTitle() {
        return Component.literal(title == null ? "" : title);
    }

    public abstract String getObjectType();

    public boolean isVisible(TeamData data) {
        return true;
    }

    // What progress is computed from.
    List<? extends QuestObject> children() {
        return List.of();
    }

    static Item item(String id) {
        return id == null ? null : BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
    }

    static ItemStack stack(String id, long count) {
        Item item = item(id);
        return item == null ? null : new ItemStack(item, (int) count);
    }

    public static class ChapterGroup extends QuestObject {
        public List<Chapter> chapters = new ArrayList<>();

        public String getObjectType() { return "chapter_group"; }
        public boolean isGuiCollapsed() { return false; }
        public List<Chapter> getChapters() { return chapters; }
        List<Chapter> children() { return chapters; }
    }

    public static class Chapter extends QuestObject {
        public String filename;
        public List<Quest> quests = new ArrayList<>();

        public String getObjectType() { return "chapter"; }
        public ChapterGroup getGroup() { return (ChapterGroup) parent; }
        public String getFilename() { return filename; }
        public List<Quest> getQuests() { return quests; }
        /**
         * Always empty in this stub, whereas FTB Quests chapters can hold quest links and images.
         */
        public List<Object> getQuestLinks() { return List.of(); }
        public List<Object> getImages() { return List.of(); }
        List<Quest> children() { return quests; }
    }

    public static class Quest extends QuestObject {
        public double x, y, size = 1;
        public String shape = "circle";
        public List<String> description = new ArrayList<>();
        public List<String> dependencies = new ArrayList<>(); // hex ids of quests
        public boolean optional, hidden;
        public List<Task> tasks = new ArrayList<>();
        public List<Reward> rewards = new ArrayList<>();
        public transient List<Quest> dependencyQuests = new ArrayList<>(), dependants = new ArrayList<>();

        public String getObjectType() { return "quest"; }
        public Chapter getChapter() { return (Chapter) parent; }
        public double getX() { return x; }
        public double getY() { return y; }
        public double getSize() { return size; }
        public String getShape() { return shape; }
        public boolean isOptional() { return optional; }
        /**
         * Always false in this stub, whereas FTB Quests lets a quest be set repeatable.
         */
        public boolean canBeRepeated() { return false; }
        public boolean isVisible(TeamData data) { return !hidden || areDependenciesComplete(data); }
        public Stream<Quest> streamDependencies() { return dependencyQuests.stream(); }
        public List<Quest> getDependants() { return dependants; }
        public List<Task> getTasksAsList() { return tasks; }
        public List<Reward> getRewards() { return rewards; }
        List<Task> children() { return tasks; }

        public boolean areDependenciesComplete(TeamData data) {
            return dependencyQuests.stream().allMatch(quest -> data != null && data.isCompleted(quest));
        }

        public boolean areDependenciesVisible(TeamData data) {
            return dependencyQuests.stream().allMatch(quest -> data == null || quest.isVisible(data));
        }

        public List<Component> getDescription() {
            return description.stream().map(Component::literal).toList();
        }
    }

    public static class Task extends QuestObject {
        public String type = "item";
        public String item;
        public long count = 1;

        public String getObjectType() { return "task"; }
        public String getType() { return type; }
        public long getMaxProgress() { return count; }
        public String formatProgress(TeamData data, long progress) { return progress + "/" + count; }
        public boolean consumesResources() { return false; }
        public ItemStack getItemStack() { return stack(item, count); }
    }

    public static class Reward extends QuestObject {
        public String type = "item";
        public String item;
        public int count = 1;
        public boolean claimed;

        public String getObjectType() { return "reward"; }
        public String getType() { return type; }
        public ItemStack getItem() { return stack(item, count); }
    }
}
