/*
 * Plays level 0 and its pause menu with real keys and direct placement. Before each test, the
 * first run goes main menu, Story, New game and the loading screen; later runs restart the level
 * from the pause menu. Either way the test waits for screen 16 with level 0 loaded and skips the
 * opening scene. Tests then move the player with place or touch, read actor fields and GameCanvas
 * statics, and put back any setting they change, because all tests share the running level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Playing level 0 and pausing it. Tests place the player beside what they try. */
public class PlayTest extends Phone
{
	@Before
	public void playLevelZero() throws Exception
	{
		if(canvas == null)
		{
			startToMainMenu();
			select(1);
			select(2);
			waitFor(() -> screen() == 15 && num("stateTicks") > 2, 10000);
			press(FIRE);
		} else
		{
			pause();
			// Row 4 of the pause menu restarts the current level, which gives each test a fresh
			// level 0.
			select(4);
		}
		waitFor(() -> screen() == 16 && num("loadedLevel") == 0, 5000);
		// the opening scene runs at once
		waitFor(() -> flag("inGameScene"), 2000);
		skipScene();
		sleep(500);
	}

	@Test
	public void theLevelStartsWithFullBarsAndThePlayerWalksJumpsAndStopsAtWalls()
	{
		assertEquals(100, num("playerActor.health"));
		assertEquals(100, energy());
		int x = num("playerActor.x");
		int y = num("playerActor.y");
		// With 256 units per map unit, the walk must cover more than 16 map units in 0.7 s.
		hold(RIGHT, 700);
		assertTrue("walks right", num("playerActor.x") > x + 16 * 256);
		assertEquals("on the floor", y, num("playerActor.y"));
		key("keyPressed", UP);
		// Bit 0x20000 of flags is set while he rises and clears once he has landed, as the two
		// waits show.
		waitFor(() -> (num("playerActor.flags") & 0x20000) != 0 && num("playerActor.y") < y - 16 * 256, 2000);
		key("keyReleased", UP);
		waitFor(() -> (num("playerActor.flags") & 0x20000) == 0, 3000);
		assertEquals("lands on the floor again", y, num("playerActor.y"));
		hold(LEFT, 3000);
		// column 0 is wall: his 6 unit half width stops him at x 22
		assertEquals(22 * 256, num("playerActor.x"));
		// Bit 0 of flags is 1 while he faces left.
		assertEquals("faces left", 1, num("playerActor.flags") & 1);
	}

	@Test
	public void pickupsAreCountedAndShownOnce()
	{
		Object gem = ((Object[]) game("pickupActors"))[0];
		int pickups = num("pickupCount");
		touch(gem);
		waitFor(() -> num("collectedCount") == 1, 2000);
		assertEquals(pickups - 1, num("pickupCount"));
		// hudMessage 65 is the message shown for this pickup. The later check shows that
		// collectedCount does not count the same gem twice.
		assertEquals(65, num("hudMessage"));
		sleep(500);
		assertEquals(1, num("collectedCount"));
	}

	@Test
	public void hintsShowInTheirZoneOnlyWhileHintsAreOn()
	{
		// the hint zone at column 6
		place(6 * 16 + 8, 20 * 16);
		// hintIndex is 0 inside the zone at column 6 and -1 outside it. Columns are 16 map units
		// wide, so + 8 is the column's middle.
		waitFor(() -> num("hintIndex") == 0, 2000);
		place(3 * 16 + 8, 20 * 16);
		waitFor(() -> num("hintIndex") == -1, 2000);
		pause();
		select(2);
		// Pause menu row 2 opens Options, and its row 2 toggles hints. SOFT_RIGHT then backs out,
		// and row 1 resumes play.
		select(2);
		assertFalse(flag("hintsOn"));
		press(SOFT_RIGHT);
		select(1);
		waitFor(() -> screen() == 16, 2000);
		place(6 * 16 + 8, 20 * 16);
		sleep(700);
		assertEquals(-1, num("hintIndex"));
		pause();
		// The same steps turn hints back on for later tests.
		select(2);
		select(2);
		press(SOFT_RIGHT);
		select(1);
	}

	@Test
	public void enemiesHitThePlayerAndAreBeatenByHisStrikes()
	{
		Object enemy = ((Object[]) game("enemyActors"))[0];
		int enemies = num("enemyCount");
		// stand left of the first enemy, facing it
		place(field(enemy, "x") / 256 - 20, field(enemy, "y") / 256);
		waitFor(() -> num("playerActor.health") < 100, 5000);
		assertTrue("the screen shakes", num("shakeTicks") >= 0);
		((int[]) game("playerActor.stats"))[5] = 50;
		for(int i = 0; i < 30 && num("enemyCount") == enemies; i++)
		{
			// tapState is cleared before each strike, and the player is placed 16 units left of
			// the enemy, so every press lands as a fresh strike. At most 30 tries are made.
			write("GameCanvas", "tapState", 0);
			place(field(enemy, "x") / 256 - 16, field(enemy, "y") / 256);
			press(FIRE);
		}
		assertEquals(enemies - 1, num("enemyCount"));
		waitFor(() -> num("bonusCount") == 1, 3000);
		assertTrue("beating it gives energy", energy() > 50);
	}

	@Test
	public void afterDeathRetryStartsFromTheCheckpointWithoutTheTakenPickups()
	{
		Object gem = ((Object[]) game("pickupActors"))[0];
		touch(gem);
		waitFor(() -> num("collectedCount") == 1, 2000);
		// the checkpoint at column 26
		place(26 * 16 + 8, 20 * 16);
		// Reaching the checkpoint moves spawnX to its middle in fixed point, (26 * 16 + 8) * 256.
		waitFor(() -> num("spawnX") == (26 * 16 + 8) * 256, 2000);
		int pickups = num("pickupCount");
		// The event 241 with 100 is handled as a killing blow here: the player ends in state 9 and
		// endState becomes 1.
		call("GameCanvas", "handleEvent", new Class[] {int.class, int.class}, 241, 100);
		waitFor(() -> num("endState") == 1, 10000);
		assertEquals(9, num("playerActor.state"));
		// SOFT_LEFT on the death screen retries from the checkpoint with full health. The gem
		// taken before the checkpoint is not put back.
		press(SOFT_LEFT);
		waitFor(() -> num("endState") == 0, 2000);
		assertEquals(1, num("deathCount"));
		assertEquals(100, num("playerActor.health"));
		assertEquals((26 * 16 + 8) * 256, num("playerActor.x"));
		assertEquals("the taken gem stays gone", pickups, num("pickupCount"));
	}

	@Test
	public void theEventZoneOpensTheDoorThroughItsScene()
	{
		Object door = null;
		// The last actor of kind 6 is taken as the door; its state is 0 while closed and 1 once
		// open.
		for(Object actor : (Object[]) game("actors"))
			if(actor != null && field(actor, "kind") == 6)
				door = actor;
		assertEquals("closed", 0, field(door, "state"));
		// Standing in the zone at column 44 starts a scene, and the door is open once the scene
		// ends.
		place(44 * 16 + 8, 20 * 16);
		waitFor(() -> flag("inGameScene"), 2000);
		waitFor(() -> !flag("inGameScene"), 15000);
		assertEquals("open", 1, field(door, "state"));
	}

	@Test
	public void poundFreezesTimeWhileEnergyLasts()
	{
		// POUND sets Actor.frozen and letterboxMode 1 or 2 while energy drains. A second POUND
		// ends it, and letterboxMode is then no longer 1.
		press(POUND);
		assertTrue((Boolean) read("Actor", "frozen"));
		assertEquals(true, num("letterboxMode") == 1 || num("letterboxMode") == 2);
		int energy = energy();
		sleep(500);
		assertTrue("drains", energy() < energy);
		press(POUND);
		assertFalse((Boolean) read("Actor", "frozen"));
		assertNotEquals(1, num("letterboxMode"));
	}

	@Test
	public void pauseMenuResumesShowsOptionsAndHelpAndHideNotifyAndAStallPause()
	{
		pause();
		assertEquals(5, num("currentMenu"));
		select(1);
		waitFor(() -> screen() == 16, 2000);
		pause();
		select(2);
		assertEquals(3, num("currentMenu"));
		press(SOFT_RIGHT);
		select(3);
		waitFor(() -> screen() == 9, 2000);
		press(SOFT_RIGHT);
		assertEquals(17, screen());
		select(1);
		waitFor(() -> screen() == 16, 2000);
		// hideNotify from play opens the pause menu on screen 17; showNotify alone does not
		// resume, so row 1 is selected.
		invoke(canvas, "hideNotify");
		assertEquals(17, screen());
		invoke(canvas, "showNotify");
		select(1);
		waitFor(() -> screen() == 16, 2000);
		// more than 2 s between two frames
		int depth = num("stackDepth");
		// Moving lastPaintTime 3 s back makes the next frame look like a stall, which pushes the
		// pause menu and adds one to stackDepth.
		write("GameCanvas", "lastPaintTime", System.currentTimeMillis() - 3000);
		waitFor(() -> screen() == 17, 2000);
		assertEquals(5, num("currentMenu"));
		assertEquals(depth + 1, num("stackDepth"));
		select(1);
		waitFor(() -> screen() == 16, 2000);
	}

	static int energy()
	{
		return ((int[]) game("playerActor.stats"))[5];
	}

}
