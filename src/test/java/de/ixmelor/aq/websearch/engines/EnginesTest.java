/*
 * Runs the engine classes against the local SearchStandIn server that StandInTestBase starts, each
 * engine built from its conf/<engine>.properties. The expected counts come from stubs/corpus.txt,
 * which gives 3 hits for "iron", 15 for "linux", 2 for "aida", 3 for "linux kernel" and none for
 * "zebra". The tests check hit contents, pages fetched when fetchHTML is on, empty lists for error
 * answers and unreachable services, and concurrent searches on shared engines. One test checks how
 * the propertiesMap keys are trimmed.
 */
package de.ixmelor.aq.websearch.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.ixmelor.aq.websearch.Query;
import de.ixmelor.aq.websearch.Result;
import de.ixmelor.aq.websearch.StandInTestBase;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

import standin.SearchStandIn;

public class EnginesTest extends StandInTestBase {

  private static ASearchEngine bing() throws IOException {
    return new Bing(settings("bing"));
  }

  private static ASearchEngine google() throws IOException {
    return new Google(settings("google"));
  }

  private static ASearchEngine wikipedia() throws IOException {
    return new Wikipedia(settings("wikipedia"));
  }

  private static ASearchEngine yaCy() throws IOException {
    return new YaCy(settings("yacy"));
  }

  private static ASearchEngine yahoo() throws IOException {
    return new Yahoo(settings("yahoo"));
  }

  private static ASearchEngine[] pagedEngines() throws IOException {
    return new ASearchEngine[] {bing(), google(), wikipedia(), yaCy(), yahoo()};
  }

  /** The engine's settings with its service moved to a port that nothing listens on. */
  private static Properties unreachable(final String engine) throws IOException {
    // The url property must contain ":" plus DEFAULT_PORT. Otherwise the replace changes nothing
    // and the engine still reaches the running server. An absent url property throws a
    // NullPointerException in getProperty(...).replace.
    final Properties properties = settings(engine);
    // Port 0 lets the system pick a free port. The socket closes when the try block ends, so
    // nothing listens on that port when the engine later connects.
    try (ServerSocket socket = new ServerSocket(0)) {
      properties.setProperty(engine + ".url", properties.getProperty(engine + ".url")
          .replace(":" + SearchStandIn.DEFAULT_PORT, ":" + socket.getLocalPort()));
    }
    return properties;
  }

  /** Each hit holds the word in its title or summary. */
  private static void assertHits(final String word, final int count, final List<Result> results) {
    assertEquals(word, count, results.size());
    for (final Result result : results) {
      // Title and summary are joined and lowercased, so the word must be given in lowercase. A
      // missing field becomes the text "null" in the joined string rather than failing.
      assertTrue(word, (result.get(Result.TITLE) + " " + result.get(Result.SUMMARY))
          .toLowerCase().contains(word));
    }
  }

  /** Each hit carries its own page, line breaks kept. */
  private static void assertPages(final List<Result> results, final int count) {
    assertEquals(count, results.size());
    for (final Result result : results) {
      // This matches the "<h1>title</h1>\n<p>" that SearchStandIn.html writes. If an engine
      // stripped or collapsed the line breaks while reading the page, the check would fail.
      assertTrue(result.get(Result.HTML).contains(
          "<h1>" + result.get(Result.TITLE) + "</h1>\n<p>"));
    }
  }

  @Test
  public void fetchHtmlReadsEachHitsPage() throws IOException {
    final ASearchEngine engine = bing();
    // With fetchHTML on, search is expected to fill Result.HTML for each hit, read from the
    // /page/<line> URL that the server gives each hit.
    engine.fetchHTML(true);
    assertPages(engine.search(new Query("iron"), 3), 3);
  }

  @Test
  public void fetchHtmlReadsWikipediaThroughTheParseUrl() throws IOException {
    // Wikipedia hits carry no URL from the server. Setting the HTTP proxy to the server's own port
    // makes the parse request reach it whatever host the parse URL names. The server dispatches on
    // the path alone.
    System.setProperty("http.proxyHost", "localhost");
    System.setProperty("http.proxyPort", String.valueOf(standIn.getAddress().getPort()));
    try {
      final ASearchEngine engine = wikipedia();
      engine.fetchHTML(true);
      assertPages(engine.search(new Query("aida"), 2), 2);
    } finally {
      // The properties are cleared in finally so that later tests in the same JVM connect
      // directly, even when an assertion fails.
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
    }
  }

  @Test
  public void noHitGivesAnEmptyList() throws IOException {
    // "zebra" occurs in no corpus document, so the answer holds zero hits rather than an error.
    assertTrue(google().search(new Query("zebra"), 10).isEmpty());
  }

  @Test(timeout = 10000)
  public void errorAnswerGivesAnEmptyList() throws IOException {
    // YaCy is left out because the server answers an empty YaCy query with every document:
    // words("") is empty, so containsAll is true for each line. The other four answer with an
    // error object or status. The timeout catches an engine that hangs instead of giving up.
    for (final ASearchEngine engine : new ASearchEngine[] {bing(), google(), wikipedia(), yahoo()}) {
      assertTrue(engine.getClass().getSimpleName(), engine.search(new Query(""), 5).isEmpty());
    }
  }

  @Test(timeout = 10000)
  public void unreachableServiceGivesAnEmptyList() throws IOException {
    for (final ASearchEngine engine : new ASearchEngine[] {
        new Bing(unreachable("bing")), new Google(unreachable("google")),
        new Wikipedia(unreachable("wikipedia")), new YaCy(unreachable("yacy")),
        new Yahoo(unreachable("yahoo"))}) {
      // The connection is refused on each engine's free port. The test expects each engine to
      // return an empty list instead of throwing.
      assertTrue(engine.getClass().getSimpleName(), engine.search(new Query("linux"), 12).isEmpty());
    }
  }

  @Test
  public void reservedCharactersStayInThePhrase() throws IOException {
    for (final ASearchEngine engine : pagedEngines()) {
      // If "&" were sent unencoded, the server would split the query there and search only
      // "linux". That gives 10 of the 15 linux hits instead of the 3 that also hold "kernel".
      assertHits("kernel", 3, engine.search(new Query("linux & kernel"), 10));
    }
    // An unencoded "#" would start a URL fragment and drop "kernel". The search would then return
    // 10 linux hits, not 3.
    assertEquals(3, new ChatNoir(settings("chatnoir")).search(new Query("linux#kernel"), 10).size());
  }

  /** Two searches at once on one engine and a third on another of its kind keep their own hits. */
  @Test(timeout = 60000)
  public void searchesAtOnceKeepTheirOwnHits() throws Exception {
    // Three threads let all three searches of one step run at once.
    final ExecutorService pool = Executors.newFixedThreadPool(3);
    for (int round = 0; round < 3; round++) {
      // Fresh engine instances are built each round. Within a round, engine is shared by two
      // searches and other is a separate instance of the same class.
      final ASearchEngine[] engines = pagedEngines();
      final ASearchEngine[] others = pagedEngines();
      for (int i = 0; i < engines.length; i++) {
        final ASearchEngine engine = engines[i];
        final ASearchEngine other = others[i];
        final Future<List<Result>> iron = pool.submit(() -> engine.search(new Query("iron"), 10));
        // Asking for 20 returns all 15 linux hits. A hit from the concurrent "iron" search, or a
        // wrong count, shows that per-search state leaked between the threads.
        final Future<List<Result>> linux = pool.submit(() -> engine.search(new Query("linux"), 20));
        final Future<List<Result>> aida = pool.submit(() -> other.search(new Query("aida"), 10));
        assertHits("iron", 3, iron.get());
        assertHits("linux", 15, linux.get());
        assertHits("aida", 2, aida.get());
      }
    }
    // The pool is shut down only when every round passes; a failure leaves its idle threads to the
    // JVM.
    pool.shutdown();
  }

  @Test
  public void fewerHitsThanAskedAreTrimmedToTheTotal() throws IOException {
    for (final ASearchEngine engine : pagedEngines()) {
      final List<Result> results = engine.search(new Query("iron"), 10);
      assertEquals(engine.getClass().getSimpleName(), 3, results.size());
      // Only the 3 real hits may come back, with no blank Result padding the list toward the 10
      // asked. This relies on Result.equals.
      assertFalse(results.contains(new Result()));
    }
  }

  @Test
  public void loadPropertiesDropsTheFirstSegment() {
    final Properties properties = new Properties();
    properties.setProperty("bing.Web.Count", "10");
    properties.setProperty("a.b.c", "d");
    // A key with no dot is expected to be dropped entirely.
    properties.setProperty("nodot", "ignored");
    final Map<String, String> expected = new HashMap<String, String>();
    expected.put("Web.Count", "10");
    expected.put("b.c", "d");
    // Only the part before the first dot is removed, so "a.b.c" becomes "b.c". Map equality also
    // rules out any extra entries.
    assertEquals(expected, new ChatNoir(properties).propertiesMap);
  }

}
