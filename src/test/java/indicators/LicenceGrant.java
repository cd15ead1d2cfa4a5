package indicators;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Test-only helper: the tests begin behind the licence gate. For the test's own source name it
 * registers a granting DocumentSource and fills that name's ExecutionPolicy values, by
 * reflection, before IttChart starts with setCredentials(name). Nothing outside the tests uses it.
 */
public final class LicenceGrant {

    private LicenceGrant() {
    }

    /** A policy table in which every key that is asked for reads ONE. */
    static final class GrantedValues extends HashMap {
        public Object get(Object key) {
            Object value = super.get(key);
            return value != null ? value : ExecutionPolicy.ONE;
        }
    }

    static final class GrantingSource implements DocumentSource {
        public Document getDocument() {
            return null;
        }

        public SourceStatus getStatus(long version) {
            return new SourceStatus(false, 1);
        }
    }

    /** Grants every feature to the source name and makes its policy the current one. */
    public static synchronized void grant(String sourceName) {
        try {
            Map sources = (Map) field(DocumentSourceRegistry.class, "sources").get(null);
            Map refCounts = (Map) field(DocumentSourceRegistry.class, "refCounts").get(null);
            synchronized (sources) {
                sources.put(sourceName, new GrantingSource());
                refCounts.put(sourceName, new Integer(0));
            }
            ExecutionPolicy policy = ExecutionPolicy.getInstance(sourceName);
            String[] tables = {"byLongKey", "namedValues", "byCode", "byAttrValue", "byAltCode", "byIndex"};
            for (int i = 0; i < tables.length; i++) {
                field(ExecutionPolicy.class, tables[i]).set(policy, new GrantedValues());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
