package shz.core.msg;

import shz.core.Help;

/**
 * 服务端失败信息
 */
public final class ServerFailureMsg {
    private final String msg;

    /**
     * Private, so instances exist only through fail with an already formatted message.
     */
    private ServerFailureMsg(String msg) {
        this.msg = msg;
    }

    /**
     * 由格式及参数得到失败信息
     *
     * @param format 格式
     * @param args   参数
     * @return 失败信息
     */
    public static ServerFailureMsg fail(String format, Object... args) {
        // Formatting happens once here, and the instance keeps only the resulting text.
        return new ServerFailureMsg(Help.format(format, args));
    }

    public String getMsg() {
        return msg;
    }
}
