/*
 * Reads one jar entry fully into memory and returns it as a byte-array stream. An absent entry is
 * reported with a client failure message naming the jar and the path.
 */
package shz.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import shz.core.msg.ClientFailureMsg;

/**
 * 压缩文件辅助类
 */
public final class ZipHelp {
    private ZipHelp() {
        throw new IllegalStateException();
    }

    /**
     * 读取jar文件中的条目
     *
     * @param jarFile  jar文件
     * @param path     条目路径
     * @param dataSize 读取时的字节数组长度
     * @return 条目内容
     */
    public static InputStream getIsFromJarFile(JarFile jarFile, String path, int dataSize) {
        final JarEntry entry = jarFile.getJarEntry(path);
        ClientFailureMsg.requireNon(entry == null, Help.format("%s中不存在%s", jarFile.getName(), path));
        try {
            // The entry is read completely into a byte array first, so reading from the returned
            // stream does not touch the jar. dataSize is passed to IOHelp.read as its buffer
            // length.
            return new ByteArrayInputStream(IOHelp.read(jarFile.getInputStream(entry), dataSize, null));
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }
}
