/*
 * Searches a fixed query, linux with 10 results, on one engine chosen by a hard-coded Searcher
 * value and prints the WarcTrecID of each result. The engine's settings come from a properties
 * file under conf relative to the working directory, HTML fetching is turned off, and IO errors
 * propagate out of main instead of being caught as in Main.
 */
package de.ixmelor.aq.websearch.usage;

import de.ixmelor.aq.websearch.Query;
import de.ixmelor.aq.websearch.Result;
import de.ixmelor.aq.websearch.engines.ASearchEngine;
import de.ixmelor.aq.websearch.engines.Bing;
import de.ixmelor.aq.websearch.engines.ChatNoir;
import de.ixmelor.aq.websearch.engines.Google;
import de.ixmelor.aq.websearch.engines.Wikipedia;
import de.ixmelor.aq.websearch.engines.YaCy;
import de.ixmelor.aq.websearch.engines.Yahoo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.Properties;

/**
 * This class can be used for demonstration of the Websearch API.
 */
public class SearchEngineUsage {

  /** Lists the search engines currently supported by this package. */
  private enum Searcher {
    /**
     * ETOOLS has no case in the switch below, so selecting it reaches default and throws
     * IllegalArgumentException.
     */
    BING, CHATNOIR, ETOOLS, GOOGLE, YACY, YAHOO, WIKIPEDIA
  }

  public static final String CONF_BING = "conf/bing.properties";

  public static final String CONF_CHATNOIR = "conf/chatnoir.properties";

  public static final String CONF_GOOGLE = "conf/google.properties";

  public static final String CONF_YAHOO = "conf/yahoo.properties";

  public static final String CONF_YACY = "conf/yacy.properties";

  public static final String CONF_WIKIPEDIA = "conf/wikipedia.properties";

  /**
   * Demonstrates the usage of the {@link de.ixmelor.aq.websearch} API.
   * Searches a fixed query and prints the WarcTrecID of each result.
   */
  public static void main(final String[] args)
      throws FileNotFoundException, IOException {

    // Only this value picks the engine; no command-line argument overrides it.
    Searcher searcher = Searcher.CHATNOIR;
    String query = "linux";

    // setup query
    Query q = new Query(query);
    String numberResults = "10";
    // The result count travels inside the query as a string under "results"; search(q) below takes
    // no separate count.
    q.put("results", numberResults);

    // create search engine
    final boolean fetchHTML = false;
    // Every matching case assigns an engine and default throws, so searchEngine is non-null when
    // fetchHTML is called.
    ASearchEngine searchEngine = null;
    Properties properties = new Properties();
    switch (searcher) {
      case BING:
        properties.load(new FileInputStream(CONF_BING));
        searchEngine = new Bing(properties);
        break;
      case CHATNOIR:
        // The branch taken with the default selector; a missing conf/chatnoir.properties throws
        // FileNotFoundException, which main declares, so the program stops here.
        properties.load(new FileInputStream(CONF_CHATNOIR));
        searchEngine = new ChatNoir(properties);
        break;
      case GOOGLE:
        properties.load(new FileInputStream(CONF_GOOGLE));
        searchEngine = new Google(properties);
        break;
      case YACY:
        properties.load(new FileInputStream(CONF_YACY));
        searchEngine = new YaCy(properties);
        break;
      case YAHOO:
        properties.load(new FileInputStream(CONF_YAHOO));
        searchEngine = new Yahoo(properties);
        break;
      case WIKIPEDIA:
        properties.load(new FileInputStream(CONF_WIKIPEDIA));
        searchEngine = new Wikipedia(properties);
        break;
      default:
        throw new IllegalArgumentException("Unknown search engine " + searcher + ".");
    }

    searchEngine.fetchHTML(fetchHTML);
    Collection<Result> results = searchEngine.search(q);
    // use or save web pages
    for (Result r : results) {
      System.out.println(r.get("WarcTrecID"));
    }
  }
}
