/*
 * Marks the configuration as version 2 and writes three fixed default settings into the given map,
 * replacing any earlier values for those keys.
 */
package indicators;

import java.util.HashMap;

public class DefaultSettings {
  public void applyDefaults(HashMap hashCfg) {
    hashCfg.put(ConfigKeys.version, new Integer(2));
    hashCfg.put(ConfigKeys.enabledOption, new Boolean(false));
    hashCfg.put(ConfigKeys.primaryPercent, new Integer(100));
    hashCfg.put(ConfigKeys.secondaryPercent, new Integer(100));
  }
}
