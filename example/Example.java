/*
 * Shows a few of the library's helpers in one main method. It fills a Properties object with flat
 * and dotted keys and asks PropHelp.toBean to build a Config from it. It copies that Config into a
 * Summary whose port field is a String, prints an MD5 digest and a base-62 sum, and groups words
 * with ToMap.topN. The three nested classes only give these calls fields to read and write.
 */
package example;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import shz.core.BeanHelp;
import shz.core.Coder;
import shz.core.PropHelp;
import shz.core.ToMap;
import shz.core.model.tag.ixx.ILTag;
import shz.core.structure.StringDigit;

/** shz-core 的简短示例: java -cp target/classes example/Example.java */
public class Example {
    public static class Db {
        String url;
        int pool;
    }

    public static class Config {
        String name;
        int port;
        Db db;
    }

    public static class Summary {
        String name;
        String port;
    }

    public static void main(String[] args) {
        Properties prop = new Properties();
        prop.setProperty("name", "demo");
        prop.setProperty("port", "8080");
        prop.setProperty("db.url", "jdbc:demo");
        prop.setProperty("db.pool", "4");
        // The dotted keys "db.url" and "db.pool" are meant for the nested Db field. The print
        // below reads config.db directly, so it throws NullPointerException if db comes back null.
        Config config = PropHelp.toBean(Config.class, prop);
        System.out.println("toBean: name=" + config.name + " port=" + config.port + " db.url=" + config.db.url + " db.pool=" + config.db.pool);

        // Config.port is an int and Summary.port is a String, so the quoted output shows what the
        // copy stored for 8080.
        Summary summary = BeanHelp.copy(config, Summary.class);
        System.out.println("copy: name=" + summary.name + " port=\"" + summary.port + "\"");

        System.out.println("md5(\"abc\"): " + Coder.md5("abc".getBytes(StandardCharsets.UTF_8)));
        System.out.println("base62 zz + 1: " + StringDigit.C62.plus("zz", "1"));

        List<String> words = Arrays.asList("apple", "avocado", "banana", "apricot", "blueberry", "cherry");
        // For each word the lambda builds a tag holding its first character and the number 2. The
        // comparator orders by length, so "blueberry" (9) ranks above "banana" (6).
        Map<Character, List<String>> top = ToMap.topN(words, w -> {
            ILTag<Character> tag = new ILTag<>();
            tag.setData(w.charAt(0));
            tag.setTag(2);
            return tag;
        }, null, (a, b) -> a.length() - b.length());
        System.out.println("two longest words by first letter: " + top);
    }
}
