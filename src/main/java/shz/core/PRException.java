/*
 * The one unchecked exception type the library throws. The of factories wrap a cause without
 * nesting one PRException inside another, or build one from a failure message or a fixed text.
 */
package shz.core;

import shz.core.msg.ServerFailureMsg;

/**
 * 项目统一的运行时异常
 */
public class PRException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PRException(String message) {
        super(message);
    }

    /**
     * The constructor is private so wrapping goes through of(Throwable), which returns an existing
     * PRException instead of wrapping it again.
     */
    private PRException(Throwable cause) {
        super(cause);
    }

    /** 包装异常, 已是 {@link PRException} 的原样返回 */
    public static PRException of(Throwable cause) {
        // A null cause is not an instance of anything, so it yields a new PRException with no
        // cause.
        return cause instanceof PRException ? (PRException) cause : new PRException(cause);
    }

    /** 服务端失败信息 */
    public static PRException of(ServerFailureMsg msg) {
        return new PRException(msg.getMsg());
    }

    /** 不可能到达的分支 */
    public static PRException impossible() {
        return new PRException("不可能发生");
    }
}
