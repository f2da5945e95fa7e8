package de.ixmelor.aq.websearch.usage;

import de.ixmelor.aq.websearch.Query;
import de.ixmelor.aq.websearch.engines.ASearchEngine;
import de.ixmelor.aq.websearch.engines.Bing;
import de.ixmelor.aq.websearch.engines.ChatNoir;
import de.ixmelor.aq.websearch.engines.Google;
import de.ixmelor.aq.websearch.engines.Wikipedia;
import de.ixmelor.aq.websearch.engines.YaCy;
import de.ixmelor.aq.websearch.engines.Yahoo;

import java.io.IOException;
import java.util.Properties;

/**
 * This class can be used for demonstration of the {@link de.ixmelor.aq.websearch} API.
 */
public class Main {

  /** Lists the search engines currently supported by this package. */
  private enum Searcher {
    BING, CHATNOIR, ETOOLS, GOOGLE, YACY, YAHOO, WIKIPEDIA
  }

  public static final String CONF_BING = "/bing.properties";

  public static final String CONF_CHATNOIR = "/chatnoir.properties";

  public static final String CONF_GOOGLE = "/google.properties";

  public static final String CONF_YAHOO = "/yahoo.properties";

  public static final String CONF_YACY = "/yacy.properties";

  public static final String CONF_WIKIPEDIA = "/wikipedia.properties";

  /**
   * Demonstrates the usage of the {@link de.ixmelor.aq.websearch} API.
   * The results are outputted in JSON format.
   *
   * @param args The first element is the query to search for.
   * The second one is an optional parameter to specify the number of results.
   * The third one defines the search engine from which the results shall be
   * received.
   */
  public static void main(final String[] args) {

    // Defaults apply when the optional arguments are omitted.
    String numberResults = "10";          // default number of documents
    Searcher searcher = Searcher.CHATNOIR;  // default search engine

    try {

      // setup query
      String query = args[0];
      Query q = new Query(query);
      if (args.length > 1) {
        numberResults = args[1];
      }
      // The count is passed on as a string and is not parsed here.
      q.put("results", numberResults);

      if (args.length > 2) {
        // get search engine
        searcher = Searcher.valueOf(args[2]);
      }

      // create search engine
      final boolean fetchHTML = false;
      ASearchEngine searchEngine = null;
      Properties properties = new Properties();
      switch (searcher) {
        case BING:
          // The leading slash resolves the file from the classpath root, not the working
          // directory.
          properties.load(Main.class.getResourceAsStream(
              CONF_BING));
          searchEngine = new Bing(properties);
          break;
        case CHATNOIR:
          properties.load(Main.class.getResourceAsStream(
              CONF_CHATNOIR));
          searchEngine = new ChatNoir(properties);
          break;
        case GOOGLE:
          properties.load(Main.class.getResourceAsStream(
              CONF_GOOGLE));
          searchEngine = new Google(properties);
          break;
        case YACY:
          properties.load(Main.class.getResourceAsStream(CONF_YACY));
          searchEngine = new YaCy(properties);
          break;
        case YAHOO:
          properties.load(Main.class.getResourceAsStream(
              CONF_YAHOO));
          searchEngine = new Yahoo(properties);
          break;
        case WIKIPEDIA:
          properties.load(Main.class.getResourceAsStream(CONF_WIKIPEDIA));
          searchEngine = new Wikipedia(properties);
          break;
        default:
          // A listed engine without a class is reported as unknown.
          throw new IllegalArgumentException(searcher.toString());
      }

      // HTML fetching stays off, so the output holds only what the engine returns without page
      // content.
      searchEngine.fetchHTML(fetchHTML);
      System.out.println(searchEngine.getJSONString(q));
    } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
      System.err.println("Usage: java -jar websearch.jar <query> [<numResults>] [<searchEngine>] \n"
                  + "searchEngine := {BING, CHATNOIR, GOOGLE, YACY, YAHOO, WIKIPEDIA}");
    } catch (IllegalArgumentException e) {
      System.err.println("Unknown search engine " + args[2] + ".\n"
                  + "Use {BING, CHATNOIR, GOOGLE, YACY, YAHOO, WIKIPEDIA}");
    } catch (IOException e) {
      // searcher holds the engine whose properties file failed to load.
      System.err.println("Can't find properties file for the "
                         + searcher.toString() + " search engine.");
    }
  }
}
