/*
 * Runs the command-line Main and SearchEngineUsage with standard output and error captured. For
 * each engine, the test parses the printed JSON and checks the query, the count, the ranks counted
 * from 1 and the source name. It also checks the usage and unknown-engine messages on standard
 * error, and the WARC/TREC ids that SearchEngineUsage prints.
 */
package de.ixmelor.aq.websearch.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.ixmelor.aq.websearch.StandInTestBase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MainTest extends StandInTestBase {

  private interface Program {
    void run() throws Exception;
  }

  /** Runs the program and returns what it printed: standard output, then standard error. */
  private static String[] capture(final Program program) throws Exception {
    // The original streams are kept so they can be restored in finally. Otherwise a failing
    // program would leave later tests printing into a dead buffer.
    final PrintStream out = System.out;
    final PrintStream err = System.err;
    final ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
    final ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
    // Autoflush is on, so everything printed is in the buffers by the time toString reads them.
    System.setOut(new PrintStream(outBytes, true));
    System.setErr(new PrintStream(errBytes, true));
    try {
      program.run();
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    return new String[] {outBytes.toString(), errBytes.toString()};
  }

  /** Runs the command line and checks its hits for "linux", which fill more than one page. */
  private static void assertHits(final String source, final int count, final String... args)
      throws Exception {
    // Only standard output is parsed, and it must hold exactly one JSON object.
    final JSONObject answer = new JSONObject(capture(() -> Main.main(args))[0]);
    assertEquals("linux", answer.getString("query"));
    final JSONArray results = answer.getJSONArray("results");
    assertEquals(count, results.length());
    for (int i = 0; i < count; i++) {
      final JSONObject hit = results.getJSONObject(i);
      // Ranks are strings counted from 1, so the first hit has rank "1".
      assertEquals(String.valueOf(i + 1), hit.getString("rank"));
      assertEquals(source, hit.getString("source"));
    }
  }

  @Test
  public void bing() throws Exception {
    // Asking for 12 of the 15 linux hits checks that the count is kept across more than one page.
    assertHits("Bing", 12, "linux", "12", "BING");
  }

  @Test
  public void chatNoir() throws Exception {
    assertHits("ChatNoir", 12, "linux", "12", "CHATNOIR");
  }

  @Test
  public void chatNoirAndTenHitsByDefault() throws Exception {
    // With only the query given, the command line is expected to use ChatNoir and 10 hits.
    assertHits("ChatNoir", 10, "linux");
  }

  @Test
  public void google() throws Exception {
    assertHits("Google", 12, "linux", "12", "GOOGLE");
  }

  @Test
  public void wikipedia() throws Exception {
    assertHits("Wikipedia", 12, "linux", "12", "WIKIPEDIA");
  }

  @Test
  public void yaCy() throws Exception {
    assertHits("YaCy", 12, "linux", "12", "YACY");
  }

  @Test
  public void yahoo() throws Exception {
    assertHits("Yahoo", 12, "linux", "12", "YAHOO");
  }

  @Test
  public void usageAndUnknownEngine() throws Exception {
    assertTrue(capture(() -> Main.main(new String[0]))[1]
        .startsWith("Usage: java -jar websearch.jar <query> [<numResults>] [<searchEngine>]"));
    // A count that is not a number is expected to give the usage text rather than an exception.
    assertTrue(capture(() -> Main.main(new String[] {"linux", "five"}))[1].startsWith("Usage: "));
    assertTrue(capture(() -> Main.main(new String[] {"linux", "5", "ALTAVISTA"}))[1]
        .startsWith("Unknown search engine ALTAVISTA."));
    // ETOOLS is expected to count as unknown too, with the same message as a made-up name.
    assertTrue(capture(() -> Main.main(new String[] {"linux", "5", "ETOOLS"}))[1]
        .startsWith("Unknown search engine ETOOLS."));
  }

  @Test
  public void searchEngineUsagePrintsWarcTrecIds() throws Exception {
    // With no arguments, SearchEngineUsage is expected to print 10 ids, one per line. The server
    // builds each id as "standin-" plus the corpus line number padded to five digits, so the first
    // corpus document gives "standin-00001".
    final String[] ids = capture(() -> SearchEngineUsage.main(new String[0]))[0].split("\n");
    assertEquals(10, ids.length);
    assertEquals("standin-00001", ids[0]);
    assertTrue(Arrays.stream(ids).allMatch(id -> id.startsWith("standin-")));
  }

}
