/*
 * Deep-copies an object graph by writing it with Java serialization to an in-memory byte array and
 * reading it back.
 */
package tv.galderel.vod.utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** Java serialization helpers. */
public class SerializationUtils {

    /** A deep copy of the object, made by serializing and deserializing it. */
    public static Object deepCopy(Serializable object) {
        // Null gives null without serializing anything.
        if (object == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            // Closed before reading so the whole object is flushed into the byte array.
            out.close();
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException | ClassNotFoundException e) {
            // Every object reachable from the argument must be Serializable; a
            // NotSerializableException, which is an IOException, ends up here as an unchecked
            // error.
            throw new IllegalStateException("deepCopy failed for " + object.getClass().getName(), e);
        }
    }
}
