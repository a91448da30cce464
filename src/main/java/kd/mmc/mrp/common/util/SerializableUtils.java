/*
 * Turns a Serializable object into text: it writes the object with Java serialization into an
 * in-memory buffer, then Base64-encodes the bytes.
 */
package kd.mmc.mrp.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.Base64;

/**
 * 对象序列化为字符串（Java 序列化后 Base64）
 */
public class SerializableUtils {

    public static String toSerializedString(Serializable obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed before the bytes are read, so buffered data is flushed first; I/O
        // errors surface as UncheckedIOException.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
