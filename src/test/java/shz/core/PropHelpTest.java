package shz.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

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

    private static Properties props() {
        String text = "name=app\nport=8080\ndb.url=jdbc:x\ndb.pool=4\nblank=  \n";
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
        assertEquals(4, prop.size());
        check(PropHelp.toBean(Config.class, prop));
        Config c = new Config();
        assertSame(c, PropHelp.toBean(c, prop));
        check(c);
        Map<String, String> map = new HashMap<>();
        prop.stringPropertyNames().forEach(k -> map.put(k, prop.getProperty(k)));
        check(PropHelp.toBean(Config.class, map));
        List<Config> list = PropHelp.toBean(Config.class, Arrays.asList(map, Collections.singletonMap("db.url", "jdbc:y")));
        check(list.get(0));
        assertEquals("jdbc:y", list.get(1).db.url);
    }

    @Test
    public void flatten() {
        Map<String, Class<?>> classes = PropHelp.fieldClassMap(Config.class);
        assertEquals(4, classes.size());
        assertEquals(Config.class, classes.get("port"));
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
        expected.put("db.pool", "0");
        expected.put("tags", "[a,b]");
        expected.put("extra.k", "1");
        assertEquals(expected, values);
    }
}
