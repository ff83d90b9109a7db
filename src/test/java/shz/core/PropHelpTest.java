/*
 * Unit tests for PropHelp: loading Properties from a stream, building beans whose dotted keys such
 * as db.url reach nested fields, flattening a bean back to dotted keys, and filling Set, List and
 * Map fields from keys with an extra segment. fieldClassMap maps each leaf path to the class that
 * declares the field.
 */
package shz.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.Test;

public class PropHelpTest {
    public static class Db {
        String url;
        int pool;
    }

    public static class Config {
        String name;
        int port;
        Db db;
    }

    public static class Report {
        String title;
        Db db;
        List<String> tags;
        Map<String, Object> extra;
    }

    public static class Cluster {
        Set<Db> dbs;
        List<String> hosts;
        Map<String, Db> named;
        Map<String, Integer> weights;
    }

    public static class Node {
        int val;
        Node next;
    }

    private static Properties props() {
        // Five lines, but blank has only spaces as its value.
        String text = "name=app\nport=8080\ndb.url=jdbc:x\ndb.pool=4\nblank=  \n";
        // ISO-8859-1 is the encoding Properties.load assumes for byte streams.
        return PropHelp.getProp(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)));
    }

    private static void check(Config c) {
        assertEquals("app", c.name);
        assertEquals(8080, c.port);
        assertEquals("jdbc:x", c.db.url);
        assertEquals(4, c.db.pool);
    }

    @Test
    public void toBean() {
        Properties prop = props();
        // Four entries, so the whitespace-only blank is dropped.
        assertEquals(4, prop.size());
        // The dotted keys db.url and db.pool fill a Db built for the db field.
        check(PropHelp.toBean(Config.class, prop));
        Config c = new Config();
        assertSame(c, PropHelp.toBean(c, prop));
        check(c);
        Map<String, String> map = new HashMap<>();
        prop.stringPropertyNames().forEach(k -> map.put(k, prop.getProperty(k)));
        check(PropHelp.toBean(Config.class, map));
        // The second map sets only db.url, so its Config gets a Db with just url.
        List<Config> list = PropHelp.toBean(Config.class, Arrays.asList(map, Collections.singletonMap("db.url", "jdbc:y")));
        check(list.get(0));
        assertEquals("jdbc:y", list.get(1).db.url);
    }

    @Test
    public void flatten() {
        Map<String, Class<?>> classes = PropHelp.fieldClassMap(Config.class);
        // Leaf paths only (name, port, db.url and db.pool); the db field itself has no entry.
        assertEquals(4, classes.size());
        assertEquals(Config.class, classes.get("port"));
        // db.url maps to Db, the class declaring url, not to Config.
        assertEquals(Db.class, classes.get("db.url"));
        Report r = new Report();
        r.title = "t";
        r.db = new Db();
        r.db.url = "jdbc:x";
        r.tags = Arrays.asList("b", "a");
        r.extra = Collections.singletonMap("k", 1);
        Map<String, String> values = PropHelp.fieldValueMap(r);
        Map<String, String> expected = new HashMap<>();
        expected.put("title", "t");
        expected.put("db.url", "jdbc:x");
        // The unset int pool appears as 0.
        expected.put("db.pool", "0");
        // Tags b, a come out sorted as [a,b], without spaces.
        expected.put("tags", "[a,b]");
        // Map entries flatten like fields, as extra.k.
        expected.put("extra.k", "1");
        assertEquals(expected, values);
    }

    @Test
    public void collectionsAndMaps() {
        Map<String, String> map = new HashMap<>();
        // For a Set of beans, the middle segment only groups keys; a and b give two Db elements.
        map.put("dbs.a.url", "u1");
        map.put("dbs.a.pool", "1");
        map.put("dbs.b.url", "u2");
        // Numbered keys fill a List; the test checks contents, not order.
        map.put("hosts.0", "h1");
        map.put("hosts.1", "h2");
        // For a Map of beans, the middle segment becomes the map key.
        map.put("named.main.url", "m");
        map.put("named.main.pool", "2");
        map.put("named.backup.url", "b");
        // Map values convert to Integer.
        map.put("weights.x", "1");
        map.put("weights.y", "2");
        Cluster c = PropHelp.toBean(Cluster.class, map);
        assertEquals(2, c.dbs.size());
        assertTrue(c.dbs.stream().anyMatch(d -> d.url.equals("u1") && d.pool == 1));
        assertTrue(c.dbs.stream().anyMatch(d -> d.url.equals("u2")));
        assertEquals(2, c.hosts.size());
        assertTrue(c.hosts.containsAll(Arrays.asList("h1", "h2")));
        assertEquals(2, c.named.size());
        assertEquals(2, c.named.get("main").pool);
        assertEquals("b", c.named.get("backup").url);
        Map<String, Integer> weights = new HashMap<>();
        weights.put("x", 1);
        weights.put("y", 2);
        assertEquals(weights, c.weights);
        // 字段类型为自身的类
        assertEquals(Collections.singletonMap("val", Node.class), PropHelp.fieldClassMap(Node.class));
    }
}
