/*
 * Checks ResultSerializer, which runs a ChatNoir search and keeps each result list in a file under
 * a "chatnoir" folder of a temporary root. Each file is named after the query and the count, with
 * "_html" added when pages are fetched. Later calls are expected to read the stored file back
 * instead of searching again. A second test expects a query containing "../" to write no file
 * outside that folder.
 */
package de.ixmelor.aq.websearch.serializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.ixmelor.aq.websearch.Query;
import de.ixmelor.aq.websearch.Result;
import de.ixmelor.aq.websearch.StandInTestBase;
import de.ixmelor.aq.websearch.engines.ASearchEngine;
import de.ixmelor.aq.websearch.engines.ChatNoir;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.SearchStandIn;

public class ResultSerializerTest extends StandInTestBase {

  @Rule
  public final TemporaryFolder root = new TemporaryFolder();

  @Test
  public void eachSearchHasItsFileAndIsReadBackFromIt() throws IOException {
    final ASearchEngine chatNoir = new ChatNoir(settings("chatnoir"));
    final ResultSerializer serializer = new ResultSerializer(chatNoir, root.getRoot().getPath());
    final File folder = new File(root.getRoot(), "chatnoir");
    final List<Result> first = serializer.search(new Query("iron"), 2);
    assertEquals(2, first.size());
    serializer.search(new Query("iron"), 3);
    chatNoir.fetchHTML(true);
    // With fetchHTML on, the same query and count need their own "_html" file, and the hits are
    // expected to carry their pages.
    assertNotNull(serializer.search(new Query("iron"), 2).get(0).get(Result.HTML));
    // fetchHTML is switched off again so the following lookups use the plain "iron_2.ser" file.
    chatNoir.fetchHTML(false);
    for (final String name : new String[] {"iron_2.ser", "iron_3.ser", "iron_2_html.ser"}) {
      assertTrue(name, new File(folder, name).isFile());
    }
    // With the server stopped, the only way to get the results is the stored iron_2.ser. The
    // capitalised "Iron" is expected to map to the same file.
    standIn.stop(0);
    try {
      assertEquals(first, serializer.search(new Query("Iron"), 2));
    } finally {
      // The server is restarted on the default port so that later tests in this class and the
      // @AfterClass stop find a running server.
      standIn = SearchStandIn.start(SearchStandIn.DEFAULT_PORT);
    }
  }

  @Test
  public void noFileOutsideItsFolder() throws IOException {
    final ResultSerializer serializer =
        new ResultSerializer(new ChatNoir(settings("chatnoir")), root.getRoot().getPath());
    serializer.search(new Query("../iron"), 2);
    // The query "../iron" must not produce a file in the parent of the engine folder.
    assertFalse(new File(root.getRoot(), "iron_2.ser").exists());
  }

}
