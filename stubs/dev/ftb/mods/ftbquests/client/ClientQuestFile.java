// Stand-in for FTB Quests: the client's quest book, read with gson, and the book screen.
package dev.ftb.mods.ftbquests.client;

import com.google.gson.Gson;
import dev.ftb.mods.ftblibrary.ui.Button;
import dev.ftb.mods.ftblibrary.ui.Panel;
import dev.ftb.mods.ftblibrary.ui.ScreenWrapper;
import dev.ftb.mods.ftbquests.quest.QuestObject;
import dev.ftb.mods.ftbquests.quest.QuestObject.Chapter;
import dev.ftb.mods.ftbquests.quest.QuestObject.ChapterGroup;
import dev.ftb.mods.ftbquests.quest.QuestObject.Quest;
import dev.ftb.mods.ftbquests.quest.TeamData;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ClientQuestFile {
    public List<ChapterGroup> groups = new ArrayList<>();
    public List<Chapter> chapters = new ArrayList<>(); // chapters in no group
    private final transient Map<Long, QuestObject> objects = new LinkedHashMap<>();
    private transient Chapter selected;

    static ClientQuestFile load(Path path) {
        ClientQuestFile file;
        try (Reader reader = Files.newBufferedReader(path)) {
            file = new Gson().fromJson(reader, ClientQuestFile.class);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        for (ChapterGroup group : file.groups) {
            file.add(group, null);
            group.chapters.forEach(chapter -> file.addChapter(chapter, group));
        }
        file.chapters.forEach(chapter -> file.addChapter(chapter, null));
        for (QuestObject object : file.objects.values()) {
            if (!(object instanceof Quest quest)) continue;
            for (String id : quest.dependencies) {
                Quest dependency = file.getQuest(Long.parseUnsignedLong(id, 16));
                quest.dependencyQuests.add(dependency);
                dependency.dependants.add(quest);
            }
        }
        file.selected = file.getAllChapters().stream().findFirst().orElse(null);
        return file;
    }

    private void add(QuestObject object, QuestObject parent) {
        object.parent = parent;
        objects.put(object.getId(), object);
    }

    private void addChapter(Chapter chapter, ChapterGroup group) {
        add(chapter, group);
        for (Quest quest : chapter.quests) {
            add(quest, chapter);
            quest.tasks.forEach(task -> add(task, quest));
            quest.rewards.forEach(reward -> add(reward, quest));
        }
    }

    public List<ChapterGroup> getChapterGroups() {
        return groups;
    }

    public List<Chapter> getAllChapters() {
        return Stream.concat(groups.stream().flatMap(group -> group.chapters.stream()), chapters.stream()).toList();
    }

    public boolean isChapterSelected(Chapter chapter) {
        return chapter == selected;
    }

    public Chapter getChapter(long id) {
        return objects.get(id) instanceof Chapter chapter ? chapter : null;
    }

    public Quest getQuest(long id) {
        return objects.get(id) instanceof Quest quest ? quest : null;
    }

    // Selects the chapter holding the object (if any) and opens the book.
    public static void openBookToQuestObject(long id) {
        ClientQuestFile file = FTBQuestsClient.getClientQuestFile();
        for (QuestObject object = file.objects.get(id); object != null; object = object.parent) {
            if (object instanceof Chapter chapter) file.selected = chapter;
        }
        file.openBook();
    }

    // The book: a panel of chapter buttons and a panel of the selected chapter's visible quests.
    void openBook() {
        Panel chapterPanel = new Panel(Component.literal("Chapters"), 0, 0, 100, 240);
        Panel questPanel = new Panel(Component.literal("Quests"), 100, 0, 300, 240);
        List<Chapter> all = getAllChapters();
        for (int index = 0; index < all.size(); index++) {
            Chapter chapter = all.get(index);
            chapterPanel.widgets.add(new Button(chapter.getTitle(), 4, 4 + index * 22, 92, 20, () -> {
                selected = chapter;
                showQuests(questPanel);
            }));
        }
        showQuests(questPanel);
        Minecraft.getInstance().setScreen(new ScreenWrapper(new Panel(Component.literal("Quest Book"), 0, 0, 400, 240, chapterPanel, questPanel)));
    }

    private void showQuests(Panel panel) {
        panel.widgets.clear();
        if (selected == null) return;
        TeamData data = FTBQuestsClient.getClientPlayerData();
        for (Quest quest : selected.quests) {
            if (data != null && !quest.isVisible(data)) continue;
            int size = (int) (20 * quest.size);
            panel.widgets.add(new Button(quest.getTitle(), 120 + (int) (quest.x * 24), 20 + (int) (quest.y * 24), size, size, () -> {}));
        }
    }
}
