/*
 * Runs ChatNoir through a ResultSerializer, searching iron and aida with two results each, each
 * phrase twice in a row and iron once more at the end. Results are stored per phrase and count
 * under /tmp/chatnoir, so repeats can load from file.
 */
package de.ixmelor.aq.websearch.usage;

import de.ixmelor.aq.websearch.Query;
import de.ixmelor.aq.websearch.engines.ASearchEngine;
import de.ixmelor.aq.websearch.engines.ChatNoir;
import de.ixmelor.aq.websearch.serializer.ResultSerializer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class ResultSerializerUsage {
  public static void main(final String[] args)
      throws FileNotFoundException, IOException {
    Properties properties = new Properties();
    try (FileInputStream in = new FileInputStream("conf/chatnoir.properties")) {
      properties.load(in);
    }
    ASearchEngine chatnoir = new ChatNoir(properties);
    ResultSerializer serializer = new ResultSerializer(chatnoir);
    System.out.println("First search:");
    serializer.search(new Query("iron"), 2);  // the second only deserializes
    System.out.println("Second search:");
    serializer.search(new Query("iron"), 2);
    System.out.println("Third search:");
    serializer.search(new Query("aida"), 2);  // the second only deserializes
    System.out.println("Fourth search:");
    serializer.search(new Query("aida"), 2);
    System.out.println("Fifth search:");
    // Same phrase and count as the first search, so it maps to the same file, which the aida
    // searches did not touch.
    serializer.search(new Query("iron"), 2);
  }
}
