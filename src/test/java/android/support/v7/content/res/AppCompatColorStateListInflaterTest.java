/*
 * Compares the inflater with the framework's own parsing of the same resources under Robolectric:
 * both ColorStateLists must give the same color for each fixed state and the same default color.
 */
package android.support.v7.content.res;

import static org.junit.Assert.assertEquals;

import android.content.res.ColorStateList;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppCompatColorStateListInflaterTest {
	/**
	 * The states are the empty set, enabled cleared, and enabled with focus plus pressed, selected
	 * or neither, so that different items of a selector can win.
	 */
	private static final int[][] STATES = {
			{},
			{-android.R.attr.state_enabled},
			{android.R.attr.state_enabled, android.R.attr.state_window_focused, android.R.attr.state_pressed},
			{android.R.attr.state_enabled, android.R.attr.state_window_focused, android.R.attr.state_selected},
			{android.R.attr.state_enabled, android.R.attr.state_window_focused},
	};

	private final Resources res = RuntimeEnvironment.getApplication().getResources();

	private void assertSameColors(int id, Resources.Theme theme) throws Exception {
		ColorStateList expected = res.getColorStateList(id, theme);
		// res.getXml gives a new parser positioned before the document start, which is where
		// createFromXml expects to begin.
		ColorStateList parsed = AppCompatColorStateListInflater.createFromXml(res, res.getXml(id), theme);
		for (int[] state : STATES) {
			// Each side returns 0 when no item matches, so a missed match must agree too.
			assertEquals(expected.getColorForState(state, 0), parsed.getColorForState(state, 0));
		}
		assertEquals(expected.getDefaultColor(), parsed.getDefaultColor());
	}

	@Test
	public void statesWithoutTheme() throws Exception {
		assertSameColors(android.R.color.primary_text_dark, null);
		assertSameColors(android.R.color.secondary_text_light, null);
	}

	@Test
	public void themeAttributesAndAlpha() throws Exception {
		Resources.Theme theme = res.newTheme();
		theme.applyStyle(android.R.style.Theme_DeviceDefault, true);
		// A non-null theme sends attribute lookups through theme.obtainStyledAttributes.
		assertSameColors(android.R.color.system_on_surface_disabled, theme);
	}
}
