package indicators;

public class ConfigException extends Exception {
    public ConfigException(String message) {
        super(TextRegistry.getProvider().getTextById(LabelKeys.CONFIG_ERROR_PREFIX)+message);
        }
    }
