/*
 * Converts many time forms to a ZonedDateTime in the system default zone and derives Instant,
 * LocalDateTime, Date and LocalTime from it. toZdt checks known object types first. For a string,
 * it trims it and tries each entry of PARSERS in order, returning the first result that parses.
 * Every derived method returns null whenever toZdt does.
 */
package shz.core;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

/**
 * 时间转换辅助类<br>
 * 支持 {@link Date}, {@link Instant}, {@link LocalDateTime}, {@link ZonedDateTime}, {@link LocalDate}, {@link LocalTime},
 * 毫秒时间戳, 以及 "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "HH:mm:ss" 或 ISO-8601 格式的字符串, 需要时区时使用系统时区
 */
public final class TimeHelp {
    private TimeHelp() {
        throw new IllegalStateException();
    }

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** 字符串的解析方式, 依次尝试 */
    private static final List<Function<String, ZonedDateTime>> PARSERS = Arrays.asList(
            s -> LocalDateTime.parse(s, DATE_TIME).atZone(ZoneId.systemDefault()),
            s -> LocalDate.parse(s).atStartOfDay(ZoneId.systemDefault()),
            s -> LocalTime.parse(s).atDate(LocalDate.now()).atZone(ZoneId.systemDefault()),
            ZonedDateTime::parse,
            s -> LocalDateTime.parse(s).atZone(ZoneId.systemDefault()));

    /** 转为 {@link ZonedDateTime}, 无法识别时为 {@code null} */
    public static ZonedDateTime toZdt(Object o) {
        final ZoneId zone = ZoneId.systemDefault();
        // A ZonedDateTime keeps its own zone; every other input gets the system zone.
        if (o instanceof ZonedDateTime) return (ZonedDateTime) o;
        if (o instanceof Date) return Instant.ofEpochMilli(((Date) o).getTime()).atZone(zone);
        // Any Number is read as epoch milliseconds, and longValue truncates fractions, so 1.9
        // becomes 1 ms.
        if (o instanceof Number) return Instant.ofEpochMilli(((Number) o).longValue()).atZone(zone);
        if (o instanceof Instant) return ((Instant) o).atZone(zone);
        if (o instanceof LocalDateTime) return ((LocalDateTime) o).atZone(zone);
        if (o instanceof LocalDate) return ((LocalDate) o).atStartOfDay(zone);
        // A LocalTime is placed on today's date, so the result depends on the day of the call.
        if (o instanceof LocalTime) return ((LocalTime) o).atDate(LocalDate.now()).atZone(zone);
        if (!(o instanceof String)) return null;
        final String s = ((String) o).trim();
        // A string with an offset fails the first three parsers and is read by
        // ZonedDateTime.parse, which keeps its zone. An ISO local date-time with 'T' only reaches
        // the last parser. Only DateTimeException, which includes parse failures, moves on to the
        // next parser.
        for (Function<String, ZonedDateTime> parser : PARSERS) {
            try {
                return parser.apply(s);
            } catch (DateTimeException ignored) {
            }
        }
        // Strings that no parser accepts, including the empty string after trimming, end here.
        return null;
    }

    public static Instant toInstant(Object o) {
        final ZonedDateTime zdt = toZdt(o);
        return zdt == null ? null : zdt.toInstant();
    }

    public static LocalDateTime toLdt(Object o) {
        final ZonedDateTime zdt = toZdt(o);
        return zdt == null ? null : zdt.toLocalDateTime();
    }

    public static Date toDate(Object o) {
        final Instant instant = toInstant(o);
        // Date.from throws IllegalArgumentException for an instant outside the range Date can
        // hold.
        return instant == null ? null : Date.from(instant);
    }

    public static LocalTime toLt(Object o) {
        final ZonedDateTime zdt = toZdt(o);
        return zdt == null ? null : zdt.toLocalTime();
    }
}
