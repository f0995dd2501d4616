/*
 * Drives the story campaign with real keys and direct placement. It finishes level 0 and checks
 * its score, unlocks and one-time reward cinematic, checks the chapter and level menus' limits,
 * and uses the cheat's refill and finish keys. The helpers chain together: starting a loaded level
 * (play), finishing level 0, finding actors by kind and quitting back to the main menu, each
 * waiting on screenState before its next key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The story campaign, choosing a chapter and level, and the cheat in play. */
public class StoryTest extends Phone
{
	@Before
	public void mainMenu() throws Exception
	{
		atMainMenu();
	}

	@Test
	public void aFinishedLevelShowsItsStoryTheSummaryItsCinematicOnceAndTheNextLevel()
	{
		select(1);
		select(2);
		finishLevelZero();
		assertEquals(num("levelScore"), ((int[]) game("highScores"))[0]);
		// The score is 1000 less a tenth of levelTime: levelTime 2350 gives 1000 - 235 = 765.
		assertEquals(1000 - num("levelTime") / 10, num("levelScore"));
		// Finishing level 0 opens level 1 as well, so two levels are unlocked.
		assertEquals(2, num("levelsUnlocked"));
		press(FIRE);
		// the reward cinematic, the first time only
		waitFor(() -> screen() == 8, 3000);
		assertEquals(8, num("rangeStart"));
		// Bit 1 of rewardFlags marks this cinematic as seen, so the second finish below goes
		// straight on to the next level.
		assertEquals(2, num("rewardFlags") & 2);
		press(SOFT_RIGHT);
		play(1);
		// level 1 ends through its scene 0
		touch(actor(524304, 400));
		waitFor(() -> flag("inGameScene"), 3000);
		waitFor(() -> screen() == 18, 30000);
		quitToMenuFromStory();
		// level 0 again: the summary leads straight on to level 1
		select(1);
		select(2);
		waitFor(() -> screen() == 11, 3000);
		press(FIRE);
		waitFor(() -> screen() == 12, 3000);
		while(num("selectedLevel") != 0)
			press(UP);
		press(FIRE);
		finishLevelZero();
		press(FIRE);
		waitFor(() -> screen() == 15, 3000);
		// With the cinematic already seen, FIRE on the summary loads level 1 directly.
		assertEquals(1, num("selectedLevel"));
		play(1);
		pauseAndQuit();
	}

	@Test
	public void chapterAndLevelMenusOfferOnlyUnlockedLevels()
	{
		write("GameCanvas", "levelsUnlocked", 5);
		write("GameCanvas", "selectedLevel", 0);
		select(1);
		select(2);
		waitFor(() -> screen() == 11, 3000);
		// levelsUnlocked 5 opens levels 0 to 4, which fill chapters 0 and 1, so maxChapter is 1
		// and DOWN twice wraps back to 0.
		assertEquals(1, num("maxChapter"));
		press(DOWN);
		press(DOWN);
		assertEquals("wraps within the open chapters", 0, num("chapter"));
		press(UP);
		assertEquals(1, num("chapter"));
		press(FIRE);
		waitFor(() -> screen() == 12, 3000);
		// Chapter 1 opens on its first level, 3. Level 5 is still locked, so DOWN from 4 wraps
		// back to 3.
		assertEquals(3, num("selectedLevel"));
		press(DOWN);
		assertEquals(4, num("selectedLevel"));
		press(DOWN);
		assertEquals("level 5 is still locked", 3, num("selectedLevel"));
		press(SOFT_RIGHT);
		waitFor(() -> screen() == 11, 3000);
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		// This restores the fresh-profile value so later tests see only level 0 open.
		write("GameCanvas", "levelsUnlocked", 1);
	}

	@Test
	public void withTheCheatStarRefillsAndSevenFinishesTheLastLevelIntoTheCredits()
	{
		cheat(true);
		select(1);
		select(2);
		waitFor(() -> screen() == 11, 3000);
		// UP from chapter 0 wraps to chapter 3, the last one.
		while(num("chapter") != 3)
			press(UP);
		press(FIRE);
		play(9);
		// Setting this low lets the finish show it being raised to 15.
		write("GameCanvas", "survivalUnlocked", 1);
		Object player = game("playerActor");
		set(player, "health", 40);
		press(STAR);
		assertEquals(100, num("playerActor.health"));
		// With the cheat on, '7' finishes the level. Three story pages follow, then the summary,
		// two messages on screen 21, and the credits on screen 10.
		press('7');
		waitFor(() -> screen() == 18, 3000);
		for(int page = 0; page < 3; page++)
			press(FIRE);
		waitFor(() -> screen() == 19, 3000);
		press(FIRE);
		waitFor(() -> screen() == 21, 3000);
		assertEquals(text(1, 71), game("messageText"));
		press(FIRE);
		waitFor(() -> screen() == 21 && text(1, 70).equals(game("messageText")), 3000);
		assertEquals(15, num("survivalUnlocked"));
		press(FIRE);
		waitFor(() -> screen() == 10, 3000);
		press(SOFT_RIGHT);
		waitFor(() -> screen() == 6, 3000);
		cheat(false);
	}

	/** Plays level 0 to its exit, then through its four story pages to the summary. */
	static void finishLevelZero()
	{
		play(0);
		// An event of -1 matches the first actor of this kind, whatever its params.
		touch(actor(196621, -1));
		waitFor(() -> screen() == 18, 3000);
		for(int page = 0; page < 4; page++)
			press(FIRE);
		waitFor(() -> screen() == 19, 3000);
	}

	/** Waits for the level to load, starts it and skips an opening scene. */
	static void play(int level)
	{
		waitFor(() -> screen() == 15 && num("stateTicks") > 2, 10000);
		assertEquals(level, num("loadedLevel"));
		press(FIRE);
		waitFor(() -> screen() == 16, 3000);
		skipScene();
	}

	/** The first actor of a kind in the main list; for event zones, the one firing the event. */
	static Object actor(int kind, int event)
	{
		for(Object actor : (Object[]) game("actors"))
		{
			// For event zones, params[0] holds the event number that is compared with event.
			if(actor != null && field(actor, "kind") == kind && (event < 0 || ints(actor, "params")[0] == event))
				return actor;
		}
		throw new AssertionError("no actor of kind " + kind);
	}

	static void quitToMenuFromStory()
	{
		while(screen() == 18)
			press(FIRE);
		waitFor(() -> screen() == 19, 3000);
		press(FIRE);
		// A reward cinematic may follow the summary, and back skips it.
		if(screen() == 8)
			press(SOFT_RIGHT);
		play(2);
		pauseAndQuit();
	}

	static void pauseAndQuit()
	{
		pause();
		select(5);
		// back in the menu that started the game, then back to the main menu
		waitFor(() -> screen() == 6 || screen() == 12, 5000);
		while(screen() != 6 || num("currentMenu") != 0)
			press(SOFT_RIGHT);
	}
}
