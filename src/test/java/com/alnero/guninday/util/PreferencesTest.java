/*
 * Checks Preferences' defaults and its map-based save and clear, with a String value and an
 * Integer value read back by type.
 */
package com.alnero.guninday.util;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void saveAllAndClearAllSplitIntsFromStrings() {
        Preferences preferences = Preferences.getInstatnce(RuntimeEnvironment.getApplication());
        // Emptied first, because stored values outlive a single test.
        preferences.removeAll();
        assertEquals("", preferences.loadString("userInfo"));
        // Defaults once empty: "" for a string key, -1 for an int key.
        assertEquals(-1, preferences.loadInt("widgetType"));

        HashMap<String, Object> data = new HashMap<>();
        data.put("userInfo", "{}");
        data.put("widgetType", 2);
        preferences.saveAll(data);
        assertEquals("{}", preferences.loadString("userInfo"));
        assertEquals(2, preferences.loadInt("widgetType"));

        // clearAll with the same map brings both keys back to their defaults.
        preferences.clearAll(data);
        assertEquals("", preferences.loadString("userInfo"));
        assertEquals(-1, preferences.loadInt("widgetType"));
    }
}
