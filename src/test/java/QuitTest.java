/*
 * Launches the game with a file record store under a fresh temporary user.home and changes hints,
 * a high score, levelsUnlocked and bestScore. It quits through the menu, then launches again in
 * the same JVM and checks that every value was read back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quitting saves, and the next start reads the settings and progress back. */
public class QuitTest extends Phone
{
	@Test
	public void quitSavesAndTheNextStartReadsItBack() throws Exception
	{
		// A fresh home directory means no record is left from earlier runs.
		System.setProperty("user.home", Files.createTempDirectory("phone").toString());
		launch("file");
		toMainMenu();
		select(3);
		select(2);
		assertFalse(flag("hintsOn"));
		press(SOFT_RIGHT);
		((int[]) game("highScores"))[3] = 4321;
		write("GameCanvas", "levelsUnlocked", 4);
		write("GameCanvas", "bestScore", 777);
		select(7);
		select(1);
		// Quit menu row 7 and Yes, row 1, end the MIDlet, which is seen when cMIDlet stops being
		// current.
		waitFor(() -> !"cMIDlet".equals(MIDletBridge.getCurrentMIDlet().getClass().getName()), 5000);
		ClassLoader first = loader;
		launch("file");
		// A new class loader means new statics, so the values can only have come from the store.
		assertNotEquals("a new start", first, loader);
		waitFor(() -> screen() == 6 && num("currentMenu") == 7, 60000);
		assertFalse(flag("hintsOn"));
		assertEquals(4321, ((int[]) game("highScores"))[3]);
		assertEquals(4, num("levelsUnlocked"));
		assertEquals(777, num("bestScore"));
		assertTrue("sound question preselects the saved no", num("menuSelection") == 2);
	}
}
