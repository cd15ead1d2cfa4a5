/*
 * Changes the given map in place and returns nothing. The order matters: the conversion runs only
 * while no version is stored, and the default step then judges the version that the conversion
 * left.
 */
package indicators;

import java.util.HashMap;
import java.util.List;

/**
 * Brings a saved state map from an older version up to the current one before the chart reads
 * it: a map in the old list-based form is first converted by ConfigUpgrader (version 1), then a
 * map below the current version gets the defaults of DefaultSettings (version 2).
 */
public final class SettingsMigrator {

    /** The version the chart writes under ConfigKeys.version. */
    public static final Integer currentVersion = new Integer(2);

    private SettingsMigrator() {
    }

    public static void migrate(HashMap state) {
        // A null map is ignored.
        if (state == null) {
            return;
        }
        if (state.get(ConfigKeys.version) == null && state.get(ConfigKeys.layersKey) instanceof List) {
            new ConfigUpgrader().upgrade(state);
        }
        Object version = state.get(ConfigKeys.version);
        // A missing or non-Integer version counts as old. For example, a map at version 1 gets the
        // defaults, while one at version 2 is left as it is.
        if (!(version instanceof Integer) || ((Integer) version).intValue() < currentVersion.intValue()) {
            new DefaultSettings().applyDefaults(state);
        }
    }
}
