// Stand-in for FTB Quests: the player's quest progress, computed from the inventory, never stored.
package dev.ftb.mods.ftbquests.quest;

import dev.ftb.mods.ftbquests.quest.QuestObject.Quest;
import dev.ftb.mods.ftbquests.quest.QuestObject.Reward;
import dev.ftb.mods.ftbquests.quest.QuestObject.Task;
import java.util.UUID;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.Item;

public class TeamData {
    private final LocalPlayer player;

    public TeamData(LocalPlayer player) {
        this.player = player;
    }

    // An item task counts that item in the inventory, up to the task's count.
    public long getProgress(Task task) {
        Item item = QuestObject.item(task.item);
        return item == null ? 0 : Math.min(task.count, player.getInventory().countItem(item));
    }

    public boolean isStarted(QuestObject object) {
        return object instanceof Task task ? getProgress(task) > 0 : object.children().stream().anyMatch(this::isStarted);
    }

    public boolean isCompleted(QuestObject object) {
        return object instanceof Task task ? getProgress(task) >= task.count : object.children().stream().allMatch(this::isCompleted);
    }

    // Percent, 0..100; a container averages its children.
    public int getRelativeProgress(QuestObject object) {
        if (object instanceof Task task) return (int) (getProgress(task) * 100 / task.count);
        return (int) object.children().stream().mapToInt(this::getRelativeProgress).average().orElse(100);
    }

    public boolean canStartTasks(Quest quest) {
        return quest.areDependenciesComplete(this);
    }

    /**
     * The player argument is ignored here, while FTB Quests keeps reward claims per player.
     */
    public boolean isRewardClaimed(UUID player, Reward reward) {
        return reward.claimed;
    }
}
