package shz.core.msg;

import shz.core.PRException;

/**
 * 客户端(调用方)失败信息
 */
public final class ClientFailureMsg {
    private ClientFailureMsg() {
        throw new IllegalStateException();
    }

    /**
     * 条件成立时抛出带有该信息的异常
     *
     * @param condition 失败条件
     * @param msg       信息
     */
    public static void requireNon(boolean condition, String msg) {
        // The condition describes the failure, not the requirement, so true throws.
        if (condition) throw new PRException(msg);
    }
}
