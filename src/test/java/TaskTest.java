import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.util.Arrays;

import app.task.TaskStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The old man npc1 (map 0, tile 8,4) and his task 0, in one session. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TaskTest {

	static int taskState() throws Exception {
		return ((Number) Emu.call(Emu.loader.loadClass("app.task.TaskStore"), "getTaskState", 0)).intValue();
	}

	static int activeTasks() throws Exception {
		return ((Number) Emu.call(Emu.loader.loadClass("app.task.TaskStore"), "getActiveCount")).intValue();
	}

	/** Waits for the op 69 prompt "接受任务？" (messageState 1). */
	static void awaitPrompt() throws Exception {
		assertTrue("prompt", Emu.until(new Emu.Check() {
			public boolean ok() throws Exception {
				return ((Number) Emu.get(Play.script(), "messageState")).intValue() == 1;
			}
		}, 3000));
	}

	/** FIRE beside npc1, then FIRE through its two lines up to the task prompt. */
	static void talkToPrompt() throws Exception {
		Emu.key(Emu.FIRE);
		Play.await("headActive", true);
		Play.page();
		Play.page();
		awaitPrompt();
		assertFalse(Play.flag("headActive"));
	}

	/** Closes the text box an answer shows and waits for the scripts to end. */
	static void closeAnswer() throws Exception {
		Play.await("textBoxActive", true);
		Play.page();
		Play.await("textBoxActive", false);
		assertTrue("script over", Emu.until(new Emu.Check() {
			public boolean ok() throws Exception {
				return !(Boolean) Emu.get("ScriptHandler", "inPlay");
			}
		}, 3000));
	}

	/** Outside the emulator, which rewrites every resource lookup: a task file is found through the game's own class, and its finish value keeps all 16 bits. */
	@Test
	public void t0TaskFileOutsideTheEmulator() throws Exception {
		// One type 2 task: title "t", finish npc 19 sub 1 value 300, no script, description "d".
		FileOutputStream out = new FileOutputStream("target/test-classes/t300.dat");
		out.write(new byte[] { 1, 0, 6, 0, 0, 0, 1, 't', 2, 19, 0, 1, 44, 1, 1, 'n', 1, 'd', 0, 0 });
		out.close();
		TaskStore.allocate(1, 1, 1);
		TaskStore.loadTask("/t300.dat", 0);
		TaskStore.activateTask(0);
		assertEquals(1, TaskStore.getTaskStatusFor(19, 1, 300));
	}

	/** P4: with the leader on npc1, FIRE opens his dialogue with a portrait; FIRE pages on and closes it. */
	@Test
	public void t1TalkShowsTheDialogue() throws Exception {
		Play.newGame();
		assertTrue(Play.walkToColumn(8));
		assertTrue("beside npc1", Play.walkUpToNpc());
		Emu.key(Emu.FIRE);
		Play.await("headActive", true);
		assertTrue(Emu.get(Play.script(), "headImage") != null);
		Emu.shot("p4-dialogue");
		Play.page();
		assertTrue("second line", Play.flag("headActive"));
		Play.page();
		Play.await("headActive", false);
	}

	/** P5: the right soft key declines the task at the prompt: task 0 does not run. */
	@Test
	public void t2DeclineTheTask() throws Exception {
		awaitPrompt();
		Emu.shot("p5-prompt");
		Emu.key(Emu.SOFT_RIGHT);
		closeAnswer();
		assertEquals(0, activeTasks());
		assertTrue(taskState() != 2 && taskState() != 3);
	}

	/** P5: talking again and FIRE at the prompt accepts: task 0 (an event task) is done at once. */
	@Test
	public void t3AcceptTheTask() throws Exception {
		talkToPrompt();
		Emu.key(Emu.FIRE);
		closeAnswer();
		assertEquals(1, activeTasks());
		assertEquals(3, taskState());
	}

	/** P10: the menu's third entry opens the task journal, which lists the active task. */
	@Test
	public void t4JournalListsTheTask() throws Exception {
		Emu.key(Emu.SOFT_LEFT);
		Emu.key(Emu.DOWN);
		Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		assertEquals(3, ((Number) Emu.get(Emu.canvas(), "menuPage")).intValue());
		Class<?> tasks = Emu.loader.loadClass("app.task.TaskStore");
		assertEquals(0, ((Number) Emu.call(tasks, "getActiveTaskId", 0)).intValue());
		Emu.shot("p10-journal");
		Emu.key(Emu.SOFT_RIGHT);
		Emu.key(Emu.SOFT_RIGHT);
		assertEquals(-1, ((Number) Emu.get(Emu.canvas(), "menuPage")).intValue());
	}

	/** P5: talking once more hands the task in: the reward potion (item 100) and the task closed. */
	@Test
	public void t5FinishTheTaskForItsReward() throws Exception {
		assertEquals(0, Play.amount(100));
		Emu.key(Emu.FIRE);
		Play.await("headActive", true);
		Play.page();
		Play.await("headActive", false);
		assertTrue("reward", Emu.until(new Emu.Check() {
			public boolean ok() throws Exception {
				return Play.amount(100) == 1;
			}
		}, 3000));
		Emu.sleep(200);
		assertEquals(0, activeTasks());
		assertEquals(4, taskState());
	}

	/** Task 1 loaded again keeps its slot 0; with every slot taken a new task is not loaded; a READY task whose slot was freed is not activated, also by a script's op. */
	@Test
	public void t6LoadAndActivateEdges() throws Exception {
		Class<?> tasks = Emu.loader.loadClass("app.task.TaskStore");
		Object[] slots = (Object[]) Emu.get("app.task.TaskStore", "tasks");
		assertEquals(0, Emu.call(tasks, "loadTask", "/mission.dat", 1));
		Object loaded = slots[0];
		assertEquals(0, Emu.call(tasks, "loadTask", "/mission.dat", 1));
		assertSame(loaded, slots[0]);
		Arrays.fill(slots, loaded);
		assertEquals(-1, Emu.call(tasks, "loadTask", "/mission.dat", 0));
		Arrays.fill(slots, 1, slots.length, null);
		Emu.call(tasks, "removeAbandonedTasks");
		Emu.call(Emu.get(Emu.canvas(), "script"), "handleMission", 1);
		assertEquals(0, activeTasks());
	}
}
