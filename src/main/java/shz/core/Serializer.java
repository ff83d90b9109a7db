/*
 * Round-trips objects through standard Java object streams held in memory, turning IOException and
 * ClassNotFoundException into PRException.
 */
package shz.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java 序列化
 */
public final class Serializer {
    private Serializer() {
        throw new IllegalStateException();
    }

    public static byte[] serialize(Object obj) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
            // Closing the stream at the end of the try flushes its buffer, so toByteArray below
            // sees every byte. An object that is not Serializable raises NotSerializableException,
            // which is wrapped.
            oos.writeObject(obj);
        } catch (IOException e) {
            throw PRException.of(e);
        }
        return baos.toByteArray();
    }

    @SuppressWarnings("unchecked")
    public static <T> T deserialize(byte[] bytes) {
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            // The cast is unchecked, so a wrong T shows up as ClassCastException at the caller's
            // assignment.
            return (T) ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw PRException.of(e);
        }
    }
}
