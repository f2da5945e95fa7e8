package de.ixmelor.aq.websearch.serializer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Base class for the serializers: writes an object to a file with Java serialization and reads it
 * back.
 */
public abstract class ASerializer<T> {

  /**
   * Writes the object to the file at path, replacing what was there.
   */
  public void serialize(final String path, final T object) {
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
      out.writeObject(object);
    } catch (IOException e) {
      throw new Error(e);
    }
  }

  /**
   * Reads the object stored at path, or returns null when nothing can be read there.
   */
  @SuppressWarnings("unchecked")
  public T deserialize(final String path) {
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
      return (T) in.readObject();
    } catch (IOException | ClassNotFoundException e) {
      return null;
    }
  }

}
