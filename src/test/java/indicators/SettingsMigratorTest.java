package indicators;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

/** Saved state maps from an older version are brought up to the current one (F5). */
public class SettingsMigratorTest {

    private static HashMap map(Object... keysAndValues) {
        HashMap m = new HashMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    @Test
    public void oldListBasedMapIsUpgradedThenGetsTheDefaults() {
        // an old map: no version, rows (key 33) and drawings (key 0) keep their options in lists,
        // and the chart options (key 35) are a 17-element list
        HashMap row = map(11, 2, 36, new ArrayList(Arrays.asList("a", "b", "c")));
        HashMap line = map(13, 5, 25, new ArrayList(Arrays.asList("p", "q", "r")));
        ArrayList options = new ArrayList();
        for (int i = 0; i < 17; i++) {
            options.add("o" + i);
        }
        HashMap old = map(33, new ArrayList(Arrays.asList(row)), 0, new ArrayList(Arrays.asList(map(0, line))),
                35, options);

        SettingsMigrator.migrate(old);

        assertEquals(2, old.get(ConfigKeys.version));
        assertEquals(Boolean.FALSE, old.get(ConfigKeys.enabledOption));
        assertEquals(100, old.get(ConfigKeys.primaryPercent));
        assertEquals(100, old.get(ConfigKeys.secondaryPercent));
        assertEquals(map(20000, "a", 20001, "b", 20002, "c"), row.get(36));
        assertEquals(map(200, Arrays.asList("p", "q"), 201, "r"), line.get(25));
        HashMap chartOptions = (HashMap) old.get(35);
        assertEquals(21, chartOptions.size());
        assertEquals("o0", chartOptions.get(101));
        assertEquals("o16", chartOptions.get(117));
        assertEquals(Byte.valueOf((byte) 0), chartOptions.get(118));
        assertEquals(0, chartOptions.get(119));
        assertEquals(Byte.valueOf((byte) 0), chartOptions.get(121));
    }

    private static HashMap currentMap() {
        return map(ConfigKeys.version, 2, 33, new ArrayList(Arrays.asList(map(11, 2, 36, map(20000, "a")))),
                35, map(101, "o0"));
    }

    @Test
    public void currentMapIsUntouchedAndNullIsSafe() {
        HashMap current = currentMap();
        SettingsMigrator.migrate(current);
        assertEquals(currentMap(), current);
        SettingsMigrator.migrate(null);
    }
}
