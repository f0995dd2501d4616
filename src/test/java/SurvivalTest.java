/*
 * Plays survival through the menus and checks its state by reading and writing game fields by
 * name: the level banner and one-minute clock, scoring, the restart and menu prompts, the cheat's
 * walk through all fifteen levels to the ending, and Continue. Every test starts at the main menu.
 * The shared waits newRun, banner and results sync on survivalPhase and phaseTimer, so checks run
 * only after the frame that spawned or scored a level. Tests that switch the cheat on switch it
 * off again at their end. sections counts each section's enemies and pickups straight from level
 * 10's text, so the spawned counts can be compared with the script.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

/** Survival: fifteen timed levels in the arena of level 10, one section of its script each. */
public class SurvivalTest extends Phone
{
	@Before
	public void mainMenu() throws Exception
	{
		atMainMenu();
	}

	@Test
	public void aNewRunIsPlayedAgainstTheClockClearedByBeatingEveryEnemyAndScored() throws Exception
	{
		cheat(false);
		assertEquals("a first run", 1, num("survivalUnlocked"));
		// Zeroed so this run's score must become the best, as checked after the results.
		write("GameCanvas", "bestScore", 0);
		newRun();
		banner();
		// the banner: level 1/15, time 1:00
		assertEquals(1, num("survivalLevel"));
		// 600 time units are the 1:00 on the banner, ten units a second, as the bonus check below
		// shows.
		assertEquals(600, num("timeLeft"));
		waitFor(() -> num("survivalPhase") == 1, 10000);
		// the clock counts down
		int time = num("timeLeft");
		waitFor(() -> num("timeLeft") < time, 10000);
		// Taking the first pickup counts it but must leave phaseTimer at 0, since only beating the
		// enemies clears the level.
		Object gem = ((Object[]) game("pickupActors"))[0];
		touch(gem);
		waitFor(() -> num("survivalPickups") == 1, 10000);
		assertEquals("pickups do not clear the level", 0, num("phaseTimer"));
		Object enemy = ((Object[]) game("enemyActors"))[0];
		// At most 30 shots, each placing the player 16 px left of the enemy; the enemy's x and y
		// are divided by 256 for place, so x 102400 gives 400 - 16 = 384.
		for(int i = 0; i < 30 && field(enemy, "health") > 0; i++)
		{
			write("GameCanvas", "tapState", 0);
			place(field(enemy, "x") / 256 - 16, field(enemy, "y") / 256);
			press(FIRE);
		}
		// the cleared banner shows for 10 frames once the beaten enemy is gone
		waitFor(() -> num("survivalPhase") == 1 && num("phaseTimer") > 0, 10000);
		assertEquals(0, num("enemyCount"));
		results();
		// whole seconds left, taken before the next level's 400 time units are added
		int seconds = num("timeBonus");
		// E.g. timeLeft 823 after the add gives (823 - 400) / 10 = 42 seconds.
		assertEquals(seconds, (num("timeLeft") - 400) / 10);
		assertTrue(seconds > 0 && seconds < 60);
		// With 42 seconds this is 1000 + 4200 + 100 = 5300; a first run's score is just this
		// round.
		assertEquals(1000 * 1 + 100 * seconds + 100 * 1, num("roundPoints"));
		assertEquals(num("roundPoints"), num("score"));
		assertEquals(num("score"), num("bestScore"));
		int best = num("bestScore");
		// a first run stops after level 1 with its message
		press(FIRE);
		waitFor(() -> screen() == 20, 10000);
		assertEquals(text(1, 69), game("messageText"));
		sleep(1000);
		press(FIRE);
		waitFor(() -> screen() == 6 && num("currentMenu") == 0, 10000);
		assertEquals(1, num("survivalLevel"));
		assertEquals(best, num("bestScore"));
	}

	@Test
	public void deathAndTimeRunningOutOfferRestartFromLevel1OnTheLeftAndTheMenuOnTheRight()
	{
		cheat(true);
		newRun();
		waitFor(() -> num("survivalPhase") == 1, 10000);
		// With the cheat on, '7' goes straight to the results, which the fifteen-level test also
		// relies on.
		press('7');
		results();
		press(FIRE);
		waitFor(() -> num("survivalPhase") == 1 && num("survivalLevel") == 2, 10000);
		// This event brings endState 1, the death of the test's name; time running out below gives
		// endState 2.
		call("GameCanvas", "handleEvent", new Class[] {int.class, int.class}, 241, 100);
		waitFor(() -> num("endState") == 1, 10000);
		// SOFT_LEFT restarts from level 1 with full time, health 100 and score 0.
		press(SOFT_LEFT);
		banner();
		assertEquals(1, num("survivalLevel"));
		assertEquals(600, num("timeLeft"));
		assertEquals(100, num("playerActor.health"));
		assertEquals(0, num("score"));
		waitFor(() -> num("survivalPhase") == 1, 10000);
		assertEquals(0, num("endState"));
		assertNotEquals(9, num("playerActor.state"));
		// Five units is half a second at ten a second, so the clock runs out almost at once.
		write("GameCanvas", "timeLeft", 5);
		waitFor(() -> num("endState") == 2, 10000);
		// the prompt's soft keys are labelled Restart (left) and Main menu (right)
		assertEquals("Main menu", text(0, 24));
		assertEquals("Restart", text(0, 23));
		press(SOFT_RIGHT);
		// back in the survival menu that started the run, which is over
		waitFor(() -> screen() == 6 && num("currentMenu") == 2, 10000);
		assertEquals(1, num("survivalLevel"));
		press(SOFT_RIGHT);
		cheat(false);
	}

	@Test
	public void withTheCheatEachLevelSpawnsItsOwnSectionUpToTheEndingAndCinematic15() throws Exception
	{
		int[][] sections = sections();
		cheat(true);
		newRun();
		for(int level = 1; level <= 15; level++)
		{
			banner();
			assertEquals(level, num("survivalLevel"));
			// Actors spawn on the banner's first frame, so these counts already hold the level's
			// section.
			assertEquals("enemies of level " + level, sections[level][0], num("enemyCount"));
			assertEquals("pickups of level " + level, sections[level][1], num("pickupCount"));
			// fire shortens the banner and the "Fight!" that follows it
			press(FIRE);
			press(FIRE);
			waitFor(() -> num("survivalPhase") == 1, 10000);
			press('7');
			results();
			// Level 15 stops on its results so rewardFlags can be set before they are left.
			if(level == 15)
				break;
			press(FIRE);
		}
		int score = num("score");
		// the ending's cinematic is shown the first time only; the cheat has set every reward bit
		write("GameCanvas", "rewardFlags", 0xffff & ~0x100);
		press(FIRE);
		waitFor(() -> num("survivalPhase") == 3 && num("phaseTimer") == 1, 10000);
		press(FIRE);
		waitFor(() -> screen() == 8, 10000);
		assertEquals(15, num("pageIndex"));
		assertEquals(15, num("rangeEnd"));
		// Bit 0x100 is set again once the ending has been shown, so the replay below skips it.
		assertEquals(0x100, num("rewardFlags") & 0x100);
		press(SOFT_RIGHT);
		waitFor(() -> screen() == 6 && num("currentMenu") == 0, 10000);
		assertEquals(score, num("bestScore"));
		// level 15 again: the ending leads straight to the main menu, the best score stays
		write("GameCanvas", "survivalLevel", 15);
		select(2);
		select(1);
		waitFor(() -> screen() == 14 && num("stateTicks") > 2, 10000);
		press(FIRE);
		waitFor(() -> num("survivalPhase") == 1 && num("survivalLevel") == 15, 10000);
		press('7');
		results();
		// One level scores less than the whole run, so bestScore must keep the earlier total.
		assertTrue(num("score") < score);
		press(FIRE);
		waitFor(() -> num("survivalPhase") == 3 && num("phaseTimer") == 1, 10000);
		press(FIRE);
		waitFor(() -> screen() == 6 && num("currentMenu") == 0, 10000);
		assertEquals(score, num("bestScore"));
		cheat(false);
	}

	@Test
	public void continueResumesTheSavedLevelWithItsHealthEnergyTimeAndScore()
	{
		cheat(true);
		newRun();
		waitFor(() -> num("survivalPhase") == 1, 10000);
		// Health 63 and energy (stats[5]) 41 differ from a fresh start, so matching them later
		// proves they came from the save.
		Object player = game("playerActor");
		set(player, "health", 63);
		((int[]) game("playerActor.stats"))[5] = 41;
		press('7');
		results();
		int health = num("playerActor.health");
		int energy = ((int[]) game("playerActor.stats"))[5];
		int time = num("timeLeft");
		int score = num("score");
		press(FIRE);
		waitFor(() -> num("survivalPhase") == 1 && num("survivalLevel") == 2, 10000);
		set(player, "health", 30);
		sleep(500);
		// The health of 30 set in level 2 must not reach the save; pause menu item 5 leads back to
		// the survival menu.
		pause();
		select(5);
		waitFor(() -> screen() == 6 && num("currentMenu") == 2, 10000);
		select(1);
		waitFor(() -> screen() == 14 && num("stateTicks") > 2, 10000);
		press(FIRE);
		banner();
		assertEquals(2, num("survivalLevel"));
		assertTrue("hurt in level 1", health < 100);
		assertEquals(health, num("playerActor.health"));
		assertEquals(energy, ((int[]) game("playerActor.stats"))[5]);
		assertEquals(time, num("timeLeft"));
		assertEquals(score, num("score"));
		waitFor(() -> num("survivalPhase") == 1, 10000);
		pause();
		select(5);
		waitFor(() -> screen() == 6 && num("currentMenu") == 2, 10000);
		press(SOFT_RIGHT);
		cheat(false);
	}

	/** Survival, New run, and a key on the loading screen. */
	static void newRun()
	{
		select(2);
		select(2);
		waitFor(() -> screen() == 14 && num("stateTicks") > 2, 10000);
		press(FIRE);
		waitFor(() -> screen() == 16, 10000);
	}

	/** Waits for the banner of a level, after its actors have been spawned on the banner's first frame. */
	static void banner()
	{
		// phaseTimer above 1 means the banner's first frame, where actors spawn, has passed;
		// results take phaseTimer 1 as their first frame.
		waitFor(() -> num("survivalPhase") == 0 && num("phaseTimer") > 1, 10000);
	}

	/** Waits for the results screen, after they have been counted on its first frame. */
	static void results()
	{
		waitFor(() -> num("survivalPhase") == 2 && num("phaseTimer") == 1, 10000);
		frameAfter(System.currentTimeMillis());
	}

	/** Enemies and pickups of each section of level 10's actor script. */
	static int[][] sections() throws Exception
	{
		// Row s holds the enemy and pickup counts of section s, 1..15; row 0 takes actors listed
		// before the first section line.
		int[][] counts = new int[16][2];
		boolean actors = false;
		int section = 0;
		for(String line : Files.readAllLines(Paths.get("src/main/data/level10.txt")))
		{
			// Comments are cut before the line is judged, so a line holding only a comment is
			// skipped.
			line = line.replaceAll("//.*", "").trim();
			if(line.startsWith("["))
				actors = line.equals("[actors]");
			else if(actors && !line.isEmpty())
			{
				String[] words = line.split("\\s+");
				// Commands match by name or number (17 section, 1 enemy, 9 pickup); the section
				// number is the fourth word, the first param after column and row.
				if(words[0].equals("section") || words[0].equals("17"))
					section = Integer.parseInt(words[3]);
				if(words[0].equals("enemy") || words[0].equals("1"))
					counts[section][0]++;
				if(words[0].equals("pickup") || words[0].equals("9"))
					counts[section][1]++;
			}
		}
		return counts;
	}
}
