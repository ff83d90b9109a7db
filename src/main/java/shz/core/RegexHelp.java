package shz.core;

import java.util.regex.Pattern;

/**
 * 正则辅助类
 */
public final class RegexHelp {
    private RegexHelp() {
        throw new IllegalStateException();
    }

    /**
     * 去除所有匹配的部分
     *
     * @param s     字符串
     * @param regex 正则
     * @return 结果
     */
    public static String strip(String s, String regex) {
        // The regex is compiled on every call. A null s gives null.
        return s == null ? null : Pattern.compile(regex).matcher(s).replaceAll("");
    }
}
