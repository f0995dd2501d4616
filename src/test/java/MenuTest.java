/*
 * Drives the menu screens from JUnit through Phone. Each test starts at the main menu via
 * atMainMenu, presses keys, then reads GameCanvas statics such as currentMenu, menuSelection and
 * screenState by reflection. All tests in the class share one running game, so each must leave it
 * back at the main menu, which is why most end with SOFT_RIGHT presses or a wait for screen 6.
 * Some tests write game statics such as highScores and unlockMask directly to reach states that
 * would take long to earn by playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The menu screens: navigation, options, high scores, help, cinematics, credits and the cheat. */
public class MenuTest extends Phone
{
	@Before
	public void mainMenu() throws Exception
	{
		atMainMenu();
	}

	@Test
	public void navigationWrapsSkipsDisabledItemsAndGoesBack()
	{
		moveTo(1);
		press(UP);
		// Row 1 is the first item and row 7 the last. UP from 1 therefore wraps to 7, and moveTo,
		// which only presses DOWN, relies on the same wrap to reach rows above the cursor.
		assertEquals("up from the first item wraps to Quit", 7, num("menuSelection"));
		press(DOWN);
		assertEquals(1, num("menuSelection"));
		press(FIRE);
		assertEquals(1, num("currentMenu"));
		// Continue is disabled on a new profile, so the cursor stays on New game
		assertEquals(2, num("menuSelection"));
		press(UP);
		assertEquals(2, num("menuSelection"));
		press(DOWN);
		assertEquals(2, num("menuSelection"));
		// Backing out returns to menu 0 and restores the row it was left from, not the first row.
		press(SOFT_RIGHT);
		assertEquals(0, num("currentMenu"));
		assertEquals("the selection comes back", 1, num("menuSelection"));
		// Row 7 opens confirmation menu 6 with No preselected on row 2. Firing No returns to menu
		// 0 on screen 6 without quitting.
		select(7);
		assertEquals(6, num("currentMenu"));
		assertEquals("No is preselected", 2, num("menuSelection"));
		press(FIRE);
		assertEquals(0, num("currentMenu"));
		assertEquals(6, screen());
	}

	@Test
	public void optionsToggleSoundAndHintsAndSaveAtOnce()
	{
		select(3);
		assertEquals(3, num("currentMenu"));
		// getMenuLabel builds its text from the live settings; items 12 and 16 are the Sound and
		// Hints lines, as these asserts show.
		assertEquals("Sound: off", call("GameCanvas", "getMenuLabel", new Class[] {int.class}, 12));
		assertEquals("Hints: on", call("GameCanvas", "getMenuLabel", new Class[] {int.class}, 16));
		select(2);
		assertFalse(flag("hintsOn"));
		assertEquals("Hints: off", call("GameCanvas", "getMenuLabel", new Class[] {int.class}, 16));
		// record() goes through the game's saving and loading, so a zero hints byte right after
		// the toggle shows that Options saves without leaving the menu.
		assertEquals("saved at once", 0, record()[1]);
		select(1);
		assertTrue(flag("soundOn"));
		assertEquals(1, record()[0]);
		// The cursor is still on row 1, so this toggles sound back off, and hints are then turned
		// back on, so later tests see the starting settings.
		press(FIRE);
		select(2);
		assertTrue(flag("hintsOn"));
		press(SOFT_RIGHT);
		assertEquals(0, num("currentMenu"));
	}

	@Test
	public void highScoresShowTenRowsAndTheBestSurvivalScore()
	{
		((int[]) game("highScores"))[4] = 2500;
		select(4);
		// High scores open on screen 7 after a transition, so the test waits instead of asserting
		// at once.
		waitFor(() -> screen() == 7, 2000);
		assertEquals(10, ((int[]) game("highScores")).length);
		assertEquals("Best survival score: ", text(1, 55));
		// row 4 is level 2.2; 2500 lies between its rank thresholds
		assertEquals("Warrior", text(1, 108));
		press(SOFT_RIGHT);
		waitFor(() -> screen() == 6, 2000);
	}

	@Test
	public void helpPagesTurnBothWaysAndWrap()
	{
		select(5);
		assertEquals(4, num("currentMenu"));
		select(3);
		waitFor(() -> screen() == 9, 2000);
		// Help always opens on page 0 and its three pages wrap both ways: RIGHT from 2 goes to 0,
		// LEFT from 0 goes to 2.
		assertEquals(0, num("pageIndex"));
		press(RIGHT);
		press(RIGHT);
		assertEquals(2, num("pageIndex"));
		press(RIGHT);
		assertEquals(0, num("pageIndex"));
		press(LEFT);
		assertEquals(2, num("pageIndex"));
		// Help page texts sit in bank 1 from index 77, so page 2 is index 79.
		assertTrue(text(1, 77 + 2).startsWith("Help 3"));
		// The first back returns to help menu 4 on screen 6, and the second reaches the main menu.
		press(SOFT_RIGHT);
		assertEquals(6, screen());
		assertEquals(4, num("currentMenu"));
		press(SOFT_RIGHT);
	}

	@Test
	public void cinematicsPlayTheirScenesAndRewardPagesStayLockedUntilTheirBit()
	{
		select(5);
		select(1);
		// The first cinematic plays as an in-game scene on screen 8; the wait allows for its
		// loading.
		waitFor(() -> screen() == 8 && flag("inGameScene"), 3000);
		assertEquals(0, num("pageIndex"));
		assertTrue(flag("cardReady"));
		press(LEFT);
		assertEquals("wraps to the last page of group 0", 6, num("pageIndex"));
		assertTrue(flag("inGameScene"));
		press(SOFT_RIGHT);
		assertEquals(4, num("currentMenu"));
		// Item 2 opens the group that starts at page 7, which is open from the start. Page 8 stays
		// not ready while its unlock bit is clear.
		select(2);
		waitFor(() -> screen() == 8 && num("pageIndex") == 7, 3000);
		assertTrue("page 7 is open from the start", flag("cardReady"));
		press(RIGHT);
		assertEquals(8, num("pageIndex"));
		waitFor(() -> !flag("cardReady"), 2000);
		press(SOFT_RIGHT);
		// unlockMask 3 adds the bit of value 2 that page 8 waits for. It is written back to 1
		// afterwards so later tests start with it locked.
		write("Actor", "unlockMask", 3);
		select(2);
		press(RIGHT);
		waitFor(() -> num("pageIndex") == 8 && flag("cardReady"), 2000);
		press(SOFT_RIGHT);
		write("Actor", "unlockMask", 1);
		press(SOFT_RIGHT);
	}

	@Test
	public void creditsScrollFasterWhileAKeyIsHeldAndShowTheVersion()
	{
		select(6);
		waitFor(() -> screen() == 10, 2000);
		assertEquals("1.0.0", game("appVersion"));
		// creditsScroll grows on its own each frame; its gain over one second without keys is the
		// baseline.
		int start = num("creditsScroll");
		sleep(1000);
		int slow = num("creditsScroll") - start;
		assertTrue("scrolls on its own", slow > 0);
		// Only keyPressed is sent, so the key stays held. The 300 ms pause lets the faster rate
		// begin before the measuring starts.
		key("keyPressed", DOWN);
		sleep(300);
		int held = num("creditsScroll");
		sleep(1000);
		held = num("creditsScroll") - held;
		key("keyReleased", DOWN);
		assertTrue("held " + held + " slow " + slow, held > 2 * slow);
		press(SOFT_RIGHT);
		assertEquals(6, screen());
	}

	@Test
	public void cheatOnTheMainMenuTogglesEverythingUnlocked()
	{
		// The same four keys switch the cheat on and off. Each time a message shows on screen 20,
		// bank 1 text 73 when turning it on and 74 when turning it off, before the game returns to
		// screen 6.
		cheatKeys();
		assertTrue(flag("cheatUnlocked"));
		assertEquals(20, screen());
		assertEquals(text(1, 73), game("messageText"));
		waitFor(() -> screen() == 6, 5000);
		// With the cheat on, every level, every survival stage and every unlockMask bit are open.
		// Turning it off puts levelsUnlocked and unlockMask back to 1.
		assertEquals(10, num("levelsUnlocked"));
		assertEquals(15, num("survivalUnlocked"));
		assertEquals(65535, ((Number) read("Actor", "unlockMask")).intValue());
		select(1);
		// Continue is no longer disabled, so entering menu 1 leaves the cursor on row 1 rather
		// than skipping to New game.
		assertEquals("Continue is enabled", 1, num("menuSelection"));
		press(SOFT_RIGHT);
		cheatKeys();
		assertFalse(flag("cheatUnlocked"));
		assertEquals(text(1, 74), game("messageText"));
		waitFor(() -> screen() == 6, 5000);
		assertEquals(1, num("levelsUnlocked"));
		assertEquals(1, ((Number) read("Actor", "unlockMask")).intValue());
	}

	/** The saved record, read back through the game's own loader. */
	static byte[] record()
	{
		// The live settings are remembered first, because reading the record this way overwrites
		// soundOn and hintsOn. They are written back after the saved values are copied into the
		// array: element 0 is sound, element 1 is hints.
		boolean sound = flag("soundOn");
		boolean hints = flag("hintsOn");
		call("GameCanvas", "saveProgress", new Class[] {boolean.class}, false);
		byte[] record = {(byte) (flag("soundOn") ? 1 : 0), (byte) (flag("hintsOn") ? 1 : 0)};
		write("GameCanvas", "soundOn", sound);
		write("GameCanvas", "hintsOn", hints);
		return record;
	}
}
