/*
 * Unit tests for BeanHelp: building objects through constructors, converting strings and other
 * values to target types, filling beans from maps, copying fields between objects and maps with an
 * optional name filter and a CopyStrategy, and merging a list of beans in place. The nested
 * classes are fixtures: Person and PersonDto differ in one field's type to exercise conversion,
 * Nested and Flat differ in shape to exercise AddrStrategy, and Group and Item nest lists for
 * merge. Fields are package-private, so the assertions read them directly.
 */
package shz.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import shz.core.constant.NullConstant;
import shz.core.enums.IEnum;

public class BeanHelpTest {
    /**
     * instances() expects BeanHelp.of on this interface to return a Square, its only
     * implementation in this class.
     */
    public interface Shape {
    }

    public static class Square implements Shape {
    }

    /**
     * Constructors taking zero, one and two arguments let instances() check that of picks the
     * constructor that matches the arguments given.
     */
    public static class Person {
        String name;
        int age;
        LocalDate birth;

        Person() {
        }

        Person(String name) {
            this.name = name;
        }

        Person(String name, int age) {
            this.name = name;
            this.age = age;
        }
    }

    /**
     * Same field names as Person, but age is a String, so a copy must turn 12 into "12".
     */
    public static class PersonDto {
        String name;
        String age;
    }

    /**
     * Has no constructor with zero or one argument; instances() expects of to return null for such
     * calls rather than throw.
     */
    public static class NoDefault {
        NoDefault(int a, int b, int c) {
        }
    }

    public static class Addr {
        String city;
        String street;
    }

    public static class Nested {
        int id;
        Addr addr;
    }

    public static class Flat {
        int id;
        String city;
        String street;
    }

    /** 源字段 addr 拆为目标平铺字段, 目标字段 addr 由平铺源字段构建 */
    static class AddrStrategy extends BeanHelp.CopyStrategy {
        /**
         * Keys equal values, so the mapping reads the same whichever side is taken as the key.
         */
        final Map<String, String> names = new HashMap<>();

        AddrStrategy() {
            names.put("city", "city");
            names.put("street", "street");
        }

        /**
         * Receives a source key and its value; returns the city/street mapping only for addr, and
         * null for every other key.
         */
        @Override
        public Map<String, String> desSrcFieldNameMap(String key, Object v) {
            return key.equals("addr") ? names : null;
        }

        /**
         * Field-based variant with the same rule: the mapping for a field named addr, null
         * otherwise.
         */
        @Override
        public Map<String, String> desSrcFieldNameMap(Field field) {
            return field.getName().equals("addr") ? names : null;
        }
    }

    /**
     * Plain enum; parseAndCast expects a name to match regardless of case, and an unknown name to
     * give null.
     */
    public enum Level {LOW, HIGH}

    /**
     * Implements IEnum so that parse can match a constant by name, by code or by value, as the
     * three Color assertions show.
     */
    public enum Color implements IEnum<String, String> {
        RED("r", "红"), GREEN("g", "绿");
        final String code, value;

        Color(String code, String value) {
            this.code = code;
            this.value = value;
        }

        public String getCode() {
            return code;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Groups that share a name are merged by merge(); the varargs are copied into an ArrayList,
     * which, unlike Arrays.asList, supports removal.
     */
    public static class Group {
        String name;
        List<Item> items;

        Group(String name, Item... items) {
            this.name = name;
            this.items = new ArrayList<>(Arrays.asList(items));
        }
    }

    /**
     * Items with the same key are merged and their vs lists combined.
     */
    public static class Item {
        String key;
        List<String> vs;

        Item(String key, String... vs) {
            this.key = key;
            this.vs = new ArrayList<>(Arrays.asList(vs));
        }
    }

    @Test
    public void instances() {
        // A primitive class yields its default value, boxed.
        assertEquals(Integer.valueOf(0), BeanHelp.of(int.class));
        assertEquals(Boolean.FALSE, BeanHelp.of(boolean.class));
        assertEquals("Tom", BeanHelp.<Person>of(Person.class, "Tom").name);
        // Two arguments select the (String, int) constructor.
        Person p = BeanHelp.of(Person.class, "Tom", 3);
        assertEquals(3, p.age);
        assertTrue(BeanHelp.of(Shape.class) instanceof Square);
        // NoDefault has no matching constructor for either call, and both calls are expected to
        // give null.
        assertNull(BeanHelp.of(NoDefault.class));
        assertNull(BeanHelp.of(NoDefault.class, 1));
    }

    @Test
    public void parseAndCast() {
        // Booleans parse from 0 and 1 as well as from TRUE, for both wrapper and primitive
        // targets.
        assertEquals(false, BeanHelp.parse("0", Boolean.class));
        assertEquals(true, BeanHelp.parse("1", boolean.class));
        assertEquals(true, BeanHelp.parse("TRUE", Boolean.class));
        assertEquals((byte) 7, BeanHelp.parse("7", byte.class));
        // A longer string gives its first character.
        assertEquals('x', BeanHelp.parse("xy", Character.class));
        assertEquals((short) 7, BeanHelp.parse("7", Short.class));
        assertEquals(7L, BeanHelp.parse("7", long.class));
        assertEquals(1.5, BeanHelp.parse("1.5", Double.class));
        assertEquals(1.5F, BeanHelp.parse("1.5", float.class));
        // Twenty digits exceed the range of long, so this needs arbitrary-precision parsing.
        assertEquals(new BigInteger("12345678901234567890"), BeanHelp.parse("12345678901234567890", BigInteger.class));
        // BigDecimal.equals compares scale, so this also checks that the trailing zero of 1.10 is
        // kept.
        assertEquals(new BigDecimal("1.10"), BeanHelp.parse("1.10", BigDecimal.class));
        assertEquals(Level.HIGH, BeanHelp.parse("high", Level.class));
        assertNull(BeanHelp.parse("none", Level.class));
        // Color matches by name ignoring case, by its code g, and by its value.
        assertEquals(Color.RED, BeanHelp.parse("red", Color.class));
        assertEquals(Color.GREEN, BeanHelp.parse("g", Color.class));
        assertEquals(Color.GREEN, BeanHelp.parse("绿", Color.class));
        LocalDateTime ldt = LocalDateTime.of(2024, 1, 2, 3, 4, 5);
        // The zoned result is expected in the system default zone; the same zone turns ldt into
        // the Instant and the Date below.
        ZonedDateTime zdt = ldt.atZone(ZoneId.systemDefault());
        assertEquals(ldt, BeanHelp.parse("2024-01-02 03:04:05", LocalDateTime.class));
        assertEquals(zdt, BeanHelp.parse("2024-01-02 03:04:05", ZonedDateTime.class));
        // A LocalDateTime source converts to Instant, not only a string.
        assertEquals(zdt.toInstant(), BeanHelp.parse(ldt, Instant.class));
        // A long is read as epoch milliseconds.
        assertEquals(Date.from(zdt.toInstant()), BeanHelp.parse(zdt.toInstant().toEpochMilli(), Date.class));
        assertEquals(Instant.parse("2024-01-02T03:04:05Z"), BeanHelp.parse("2024-01-02T03:04:05Z", Instant.class));
        assertEquals(LocalDate.of(2024, 1, 2), BeanHelp.parse("2024-01-02", LocalDate.class));
        assertEquals(LocalTime.of(3, 4, 5), BeanHelp.parse("03:04:05", LocalTime.class));
        // Unparsable text gives null, even for the primitive int target.
        assertNull(BeanHelp.parse("soon", LocalDateTime.class));
        assertNull(BeanHelp.parse("x", int.class));
        // An unsupported target gives the NullConstant.OBJECT sentinel, which is distinct from
        // null, while cast gives null for the same input.
        assertSame(NullConstant.OBJECT, BeanHelp.parse("x", List.class));
        assertEquals(Integer.valueOf(12), BeanHelp.cast("12", Integer.class));
        assertNull(BeanHelp.cast("x", List.class));
    }

    @Test
    public void fromMaps() {
        Map<String, Object> map = new HashMap<>();
        map.put("name", "Tom");
        map.put("age", "12");
        map.put("birth", "2012-03-04");
        // String values are converted to each field's type: age to int, and birth to LocalDate
        // from an ISO date.
        Person p = BeanHelp.of(Person.class, map);
        assertEquals("Tom", p.name);
        assertEquals(12, p.age);
        assertEquals(LocalDate.of(2012, 3, 4), p.birth);
        Person q = new Person("Ann");
        // Filling an existing instance returns that same instance and leaves fields absent from
        // the map unchanged.
        assertSame(q, BeanHelp.of(q, Collections.singletonMap("age", 5)));
        assertEquals("Ann", q.name);
        assertEquals(5, q.age);
        // One bean per map, in list order.
        List<Person> list = BeanHelp.of(Person.class, Arrays.<Map<String, ?>>asList(map, Collections.singletonMap("name", "Bo")));
        assertEquals("Bo", list.get(1).name);
        // Target Integer with a one-entry map: the expected result is that entry's value,
        // converted.
        assertEquals(Integer.valueOf(5), BeanHelp.of(Integer.class, Collections.singletonMap("x", "5")));
    }

    @Test
    public void copy() {
        Person p = new Person("Tom", 12);
        p.birth = LocalDate.of(2012, 3, 4);
        // Expects a new instance with equal field values.
        Person c = BeanHelp.copy(p);
        assertNotSame(p, c);
        assertEquals(p.birth, c.birth);
        assertEquals(12, c.age);
        // The int 12 lands in the String field as "12".
        PersonDto dto = BeanHelp.copy(p, new PersonDto());
        assertEquals("12", dto.age);
        assertEquals("Tom", BeanHelp.copy(p, PersonDto.class).name);
        Map<String, Object> map = new HashMap<>();
        map.put("name", "Ann");
        map.put("age", 3);
        // A Map source also converts: Integer 3 becomes "3".
        assertEquals("3", BeanHelp.copy(map, PersonDto.class).age);
        // The predicate receives each field name; age is excluded, so the target keeps null there;
        // the strategy argument is null.
        dto = BeanHelp.copy(p, new PersonDto(), n -> !n.equals("age"), null);
        assertEquals("Tom", dto.name);
        assertNull(dto.age);
        // fieldMap holds exactly Person's three declared fields.
        assertEquals(new java.util.HashSet<>(Arrays.asList("name", "age", "birth")), BeanHelp.fieldMap(Person.class).keySet());

        Nested n = new Nested();
        n.id = 9;
        n.addr = new Addr();
        n.addr.city = "Rome";
        n.addr.street = "Via";
        // With AddrStrategy, Nested.addr spreads into Flat's city and street, while id copies by
        // name.
        Flat f = BeanHelp.copy(n, new Flat(), null, new AddrStrategy());
        assertEquals(9, f.id);
        assertEquals("Rome", f.city);
        assertEquals("Via", f.street);
        // 来源为 Map 时不改动调用者的 Map
        Map<String, Object> src = new HashMap<>();
        src.put("id", 9);
        src.put("addr", n.addr);
        // An unmodifiable map makes any write to the source throw UnsupportedOperationException,
        // which would fail the test.
        f = BeanHelp.copy(Collections.unmodifiableMap(src), new Flat(), null, new AddrStrategy());
        assertEquals(9, f.id);
        assertEquals("Rome", f.city);
        // Reverse direction: Flat's city and street are gathered into an Addr for Nested.addr.
        Nested back = BeanHelp.copy(f, new Nested(), null, new AddrStrategy());
        assertEquals(9, back.id);
        assertEquals("Rome", back.addr.city);
        assertEquals("Via", back.addr.street);
    }

    @Test
    public void merge() {
        // Two groups named a and two named b; item x appears in both a groups, and x0 in both x
        // items.
        List<Group> groups = new ArrayList<>(Arrays.asList(new Group("a", new Item("x", "x0", "x1")), new Group("b", new Item("z")),
                new Group("a", new Item("x", "x2", "x0"), new Item("y")), new Group("b", new Item("w"))));
        BeanHelp.merge(groups);
        // Merged in place to one group per name, in order of first appearance.
        assertEquals(2, groups.size());
        assertEquals("a", groups.get(0).name);
        // Items merge by key: a keeps x and gains y, and b keeps z and gains w.
        assertEquals(Arrays.asList("x", "y"), keys(groups.get(0).items));
        assertEquals(Arrays.asList("z", "w"), keys(groups.get(1).items));
        // vs lists combine in first-seen order with duplicates dropped: x0, x1 followed by x2, x0
        // gives x0, x1, x2.
        assertEquals(Arrays.asList("x0", "x1", "x2"), groups.get(0).items.get(0).vs);
    }

    /**
     * Item keys in list order, for comparison with expected lists.
     */
    private static List<String> keys(List<Item> items) {
        List<String> keys = new ArrayList<>();
        items.forEach(i -> keys.add(i.key));
        return keys;
    }
}
