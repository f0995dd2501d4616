/*
 * Follows the game from launch to the sound question, recording each distinct screenState in order
 * and the highest loadPhase, and hides and shows the canvas once during loading. It then answers
 * no, checks the title prompt and the main menu's seven labelled items, and checks that sound is
 * off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** From launch through the intro, about pages, loading and sound question to the main menu. */
public class StartTest extends Phone
{
	@Test
	public void launchReachesTheMainMenuThroughEveryStartScreen() throws Exception
	{
		start();
		List<Integer> seen = new ArrayList<>();
		int maxLoad = 0;
		boolean hidden = false;
		long end = System.currentTimeMillis() + 60000;
		while(!(screen() == 6 && num("currentMenu") == 7) && System.currentTimeMillis() < end)
		{
			int state = screen();
			// Only changes are recorded, so the list holds each screen once per visit.
			if(seen.isEmpty() || seen.get(seen.size() - 1) != state)
				seen.add(state);
			maxLoad = Math.max(maxLoad, num("loadPhase"));
			if(state == 4 && !hidden)
			{
				// the phone hides the canvas while the loading bar is up, then shows it again
				invoke(canvas, "hideNotify");
				invoke(canvas, "showNotify");
				hidden = true;
			}
			sleep(10);
		}
		// intro, about pages, loading bar, then the sound question
		assertEquals(List.of(1, 2, 4), seen.subList(seen.indexOf(1), seen.size()));
		// The bar is 31 * loadPhase / 48 steps wide, so this holds only once loadPhase reaches 48.
		assertTrue("loading bar filled", 31 * maxLoad / 48 >= 31);
		assertTrue(hidden);
		assertEquals("Enable sound?", text(0, ((int[]) game("menuItems"))[0]));
		select(2);
		waitFor(() -> screen() == 5, 5000);
		assertEquals("Press any key", text(1, 159));
		press(FIRE);
		waitFor(() -> screen() == 6 && num("currentMenu") == 0, 5000);
		assertEquals(7, num("menuVisibleCount"));
		assertEquals(1, num("menuSelection"));
		int[] items = (int[]) game("menuItems");
		for(int i = 1; i <= 7; i++)
			assertTrue(text(0, items[i]).length() > 0);
		assertEquals(false, flag("soundOn"));
	}
}
