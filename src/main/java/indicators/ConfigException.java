/*
 * Checked error whose message is prefixed with the localized configuration-error text.
 */
package indicators;

public class ConfigException extends Exception {
    public ConfigException(String message) {
        super(Messages.getProvider().getText(LabelKeys.CONFIG_ERROR_PREFIX)+message);
        }
    }
