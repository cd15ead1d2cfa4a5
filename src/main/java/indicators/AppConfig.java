/*
 * Eagerly built singleton that reads settings from a ResourceProperties source and offers
 * single-key lookups plus one boolean flag.
 */
package indicators;

import java.util.Properties;

public class AppConfig {
    private static AppConfig INSTANCE=new AppConfig();
    private Properties       properties=new ResourceProperties(decode(""));

    private AppConfig() {
        }

    public static final AppConfig getInstance() {
        return INSTANCE;
        }

    public String getProperty(String key) {
        return properties.getProperty(key);
        }

    /**
     * Boolean.parseBoolean gives true only for the text "true" in any letter case, so a missing
     * key or any other value reads as disabled.
     */
    public boolean isEnabled() {
        return Boolean.parseBoolean(properties.getProperty(decode("")));
        }

private static String decode(String s){char[] chars=s.toCharArray();
for(int i=0,length=chars.length;i<length;i++)switch(i%5){case 0:chars[i]^=0x0C;break;case 1:chars[i]^=0x42;break;case 2:chars[i]^=0x60;break;case 3:chars[i]^=0x30;break;default:chars[i]^=0x3C;break;}return new String(chars);}}
