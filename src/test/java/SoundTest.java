/*
 * Checks which of the game's players 0 to 14 play by reading each player's state from the
 * GameCanvas players array. The class starts once with sound on and records the title music's
 * state right after the yes. Each test then rebuilds the players from resource /d2 and ends back
 * at the main menu with sound on and the cheat off. The roles come from the tests: 5 is level 0's
 * music, 13 the pickup chime, 6 the death tune, and 8 to 12 and 14 are effects that wait for
 * higher sounds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sound: players 0-14 play MIDI through Java Sound (the build gives the test JVM ALSA's null
 * device, so the sequencer opens). A player's state is 400, STARTED, while its piece plays.
 */
public class SoundTest extends Phone
{
	static final int STARTED = 400;
	static int titleMusic;

	/** Starts the suite, answers the sound question with yes and leaves the title with a key. */
	@BeforeClass
	public static void startWithSound() throws Exception
	{
		start();
		waitFor(() -> screen() == 6 && num("currentMenu") == 7, 60000);
		select(1);
		// The state is read at once, because the piece may end and its player close before any
		// test runs.
		titleMusic = state(2);
		waitFor(() -> screen() == 5, 10000);
		press(FIRE);
	}

	/**
	 * MicroEmulator closes a player for good at the end of its piece, so each test starts with the
	 * players a start builds.
	 */
	@Before
	public void mainMenuWithFreshPlayers()
	{
		waitFor(() -> screen() == 6 && num("currentMenu") == 0, 10000);
		// Old players are stopped first. createPlayers reads from the resource opened just before
		// it, which must then be closed.
		call("GameCanvas", "stopSounds", new Class[0]);
		call("GameCanvas", "openResource", new Class[] {String.class, boolean.class}, "/d2", false);
		call("GameCanvas", "createPlayers", new Class[0]);
		call("GameCanvas", "closeResource", new Class[0]);
	}

	/** Back to the main menu with sound on and the cheat off, also after a failed test. */
	@After
	public void backToTheMainMenu()
	{
		leave();
		// The field is written directly, so no save is made, unlike a toggle in Options.
		write("GameCanvas", "soundOn", true);
		// A failed test may leave the cheat on, which would change which levels later tests can
		// open.
		cheat(false);
		call("GameCanvas", "stopSounds", new Class[0]);
	}

	@Test
	public void yesAtTheSoundQuestionPlaysTheTitleMusic()
	{
		assertTrue(flag("soundOn"));
		assertEquals(STARTED, titleMusic);
	}

	@Test
	public void eachLevelPlaysTheMusicStartLevelPicksForIt()
	{
		cheat(true);
		// level, its music: 5 for levels 0 and 1, 4 for levels 4 and 7, 3 for the others
		for(int[] level : new int[][] {{0, 5}, {4, 4}, {2, 3}})
		{
			openLevel(level[0]);
			// Exactly one of the 15 players, the level's music, may be started: each comparison
			// expects started only where i equals that music.
			for(int i = 0; i <= 14; i++)
				assertEquals("level " + level[0] + ", player " + i, i == level[1], state(i) == STARTED);
			leave();
		}
	}

	@Test
	public void aPickupPlaysItsChimeOverTheMusic()
	{
		newGame();
		assertEquals(STARTED, state(5));
		touch(((Object[]) game("pickupActors"))[0]);
		waitFor(() -> num("collectedCount") == 1, 10000);
		// The chime starts during a frame, so the test waits for a full frame after the
		// collection.
		frameAfter(System.currentTimeMillis());
		assertEquals(STARTED, state(13));
		assertNotEquals("the chime stops the music first", STARTED, state(5));
	}

	@Test
	public void soundOffStopsEverythingAndNothingPlaysWhileItIsOff()
	{
		select(3);
		// Row 1 of Options toggles sound, here from on to off.
		select(1);
		assertFalse("off in Options", flag("soundOn"));
		press(SOFT_RIGHT);
		newGame();
		Object gem = ((Object[]) game("pickupActors"))[0];
		touch(gem);
		waitFor(() -> num("collectedCount") == 1, 10000);
		frameAfter(System.currentTimeMillis());
		assertFalse("no music, no chime", isAnyPlaying());
		// sound on, and a restart brings the level's music back; sound off stops it
		pause();
		select(2);
		select(1);
		assertTrue("on in the pause menu's Options", flag("soundOn"));
		press(SOFT_RIGHT);
		// Row 4 of the pause menu restarts the level, whose music starts again now that sound is
		// on.
		select(4);
		waitFor(() -> state(5) == STARTED, 10000);
		skipScene();
		pause();
		select(2);
		select(1);
		assertFalse("off in the pause menu's Options", flag("soundOn"));
		assertFalse("sound off stops the music", isAnyPlaying());
	}

	@Test
	public void anEffectNeverCutsOffMusicOrAHigherSound()
	{
		// playSound is called directly. Player 7 is started first, and every effect must then
		// leave it running and not start.
		play(7);
		assertEquals(STARTED, state(7));
		effectsWaitFor(7);
		// the death tune stops the music; effects wait for it too
		play(6);
		assertNotEquals(STARTED, state(7));
		effectsWaitFor(6);
		call("GameCanvas", "stopSounds", new Class[0]);
		// With all players stopped, effect 9 starts, which shows that the earlier refusals came
		// from the running player.
		play(9);
		assertEquals("with nothing playing an effect plays", STARTED, state(9));
	}

	/** Each effect, played while the given player runs, leaves it on and does not start. */
	static void effectsWaitFor(int playing)
	{
		for(int effect : new int[] {8, 9, 10, 11, 12, 14})
		{
			play(effect);
			assertEquals("effect " + effect + " leaves player " + playing + " on", STARTED, state(playing));
			assertNotEquals("effect " + effect + " waits", STARTED, state(effect));
		}
	}

	static int state(int player)
	{
		// Each player's state is 400 while its piece plays, as STARTED says.
		return field(((Object[]) game("players"))[player], "state");
	}

	static boolean isAnyPlaying()
	{
		return (Boolean) call("GameCanvas", "isAnyPlaying", new Class[0]);
	}

	static void play(int index)
	{
		call("GameCanvas", "playSound", new Class[] {int.class}, index);
	}

	/** Story, New game, level 0 started. */
	static void newGame()
	{
		select(1);
		select(2);
		waitFor(() -> screen() == 15 && num("stateTicks") > 2, 10000);
		press(FIRE);
		waitFor(() -> screen() == 16 && num("loadedLevel") == 0, 10000);
		skipScene();
	}

	/** Story, New game, the level's chapter and the level, started (needs the cheat). */
	static void openLevel(int level)
	{
		select(1);
		select(2);
		waitFor(() -> screen() == 11, 10000);
		// Chapters hold three levels each, so level / 3 gives the chapter: level 4 is in chapter
		// 1, then DOWN moves until selectedLevel is 4.
		for(int i = 0; i < 4 && num("chapter") != level / 3; i++)
			press(DOWN);
		press(FIRE);
		waitFor(() -> screen() == 12, 10000);
		for(int i = 0; i < 3 && num("selectedLevel") != level; i++)
			press(DOWN);
		press(FIRE);
		waitFor(() -> screen() == 15 && num("stateTicks") > 2, 10000);
		assertEquals(level, num("loadedLevel"));
		press(FIRE);
		waitFor(() -> screen() == 16, 10000);
		frameAfter(System.currentTimeMillis());
	}

	/** From play, the pause menu or a submenu back to the main menu. */
	static void leave()
	{
		// Each step works from wherever the last test stopped: in play, in the pause menu with a
		// submenu open, or deep in the main menu tree.
		if(screen() == 16)
		{
			skipScene();
			pause();
		}
		// Menu 5 is the pause menu itself. Another menu open on screen 17 is closed first, then
		// row 5 quits the level.
		if(screen() == 17 && num("currentMenu") != 5)
			press(SOFT_RIGHT);
		if(screen() == 17)
			select(5);
		for(int i = 0; i < 6 && !(screen() == 6 && num("currentMenu") == 0); i++)
		{
			// Screen 20 shows a message, such as the cheat's, and keys are not sent until it has
			// gone. At most six backs climb to the main menu.
			waitFor(() -> screen() != 20, 10000);
			press(SOFT_RIGHT);
		}
		waitFor(() -> screen() == 6 && num("currentMenu") == 0, 10000);
	}
}
