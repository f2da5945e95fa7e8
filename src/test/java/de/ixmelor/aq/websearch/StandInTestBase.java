package de.ixmelor.aq.websearch;

import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.SearchStandIn;

/**
 * Starts the search stand-in from stubs/ on the settings' port around the tests of a class.
 */
public abstract class StandInTestBase {

  protected static HttpServer standIn;

  @BeforeClass
  public static void startStandIn() throws IOException {
    standIn = SearchStandIn.start(SearchStandIn.DEFAULT_PORT);
  }

  @AfterClass
  public static void stopStandIn() {
    standIn.stop(0);
  }

  /** Loads conf/<engine>.properties as SearchEngineUsage does. */
  protected static Properties settings(final String engine) throws IOException {
    final Properties properties = new Properties();
    try (FileInputStream in = new FileInputStream("conf/" + engine + ".properties")) {
      properties.load(in);
    }
    return properties;
  }

}
