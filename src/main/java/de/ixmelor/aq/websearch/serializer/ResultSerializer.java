package de.ixmelor.aq.websearch.serializer;

import de.ixmelor.aq.websearch.Query;
import de.ixmelor.aq.websearch.Result;
import de.ixmelor.aq.websearch.engines.ASearchEngine;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Wrapper for a given search engine that serializes the search results.
 * If a query has been searched for before the results are retrieved via
 * deserialization.
 */
public class ResultSerializer extends ASerializer<List<Result>>{

  private final ASearchEngine searchEngine;

  private final String serializationPath;

  /** Each search engine has its own subfolder in this folder. */
  public static final String DEFAULT_PATH = "/tmp";

  public static final String SEP = File.separator;

  /**
   * Wrap the given {@link ASearchEngine} in a ResultSerializer.
   * Uses the default serialization path {@code /tmp/<searchEngineId>/}.
   */
  public ResultSerializer(final ASearchEngine searchEngine) {
    this(searchEngine, DEFAULT_PATH);
  }

  /**
   * Wrap the given {@link ASearchEngine} in a ResultSerializer.
   */
  public ResultSerializer(final ASearchEngine searchEngine,
                          final String serializationPath) {
    assert searchEngine != null;
    assert serializationPath != null;
    this.searchEngine = searchEngine;
    this.serializationPath = serializationPath;
  }

  /**
   * Returns stored results for the same engine, lower-cased phrase, count and HTML mode if a file
   * exists, otherwise searches and stores them.
   */
  public List<Result> search(final Query query, final int nDocs) {
    // adjust path to where the serialized result will be saved to/loaded from
    final File folder = new File(this.serializationPath + SEP
                                 + this.getSearchEngineId());
    if (!folder.exists()) {
      // The result of mkdirs is not used; existence is checked again so a folder made by another
      // process also counts.
      folder.mkdirs();
      if (!folder.exists()) {
        throw new RuntimeException("Could not mkdirs " + folder);
      }
    }

    boolean fetchedHTML = this.searchEngine.isFetchingHTML();
    String fileSuffix = "";
    if (fetchedHTML) {
      fileSuffix = "_html";
    }

    // File name is phrase, count and HTML suffix, e.g. "Iron", 2 without HTML gives "iron_2.ser";
    // phrases differing only in case share a file.
    File path = new File(this.serializationPath + SEP + this.getSearchEngineId()
                    + SEP + query.get("phrase").toLowerCase() + "_"
                    + String.valueOf(nDocs) + fileSuffix + ".ser");

    // results whose file would lie outside the folder are not stored
    if (!isInside(folder, path)) {
      return this.searchEngine.search(query, nDocs);
    }

    // use existing results (if possible) or perform new search
    List<Result> searchResults =
        this.deserialize(path.getAbsolutePath());
    // Null means nothing could be read for this file, so a fresh search is run and written.
    if (searchResults == null) {
      searchResults = this.searchEngine.search(query, nDocs);
      this.serialize(path.getAbsolutePath(), searchResults);
    }
    return searchResults;
  }

  private static boolean isInside(final File folder, final File file) {
    try {
      final String base = folder.getCanonicalPath();
      final String target = file.getCanonicalPath();
      // The trailing separator keeps a sibling such as "/tmp/bing2" from matching "/tmp/bing"; a
      // path that cannot be resolved counts as outside.
      return target.startsWith(base.endsWith(SEP) ? base : base + SEP);
    } catch (IOException e) {
      return false;
    }
  }

  public ASearchEngine getSearchEngine() {
    return this.searchEngine;
  }

  public String getSearchEngineId() {
    // For example Bing gives "bing", so its folder is "/tmp/bing".
    return this.searchEngine.getClass().getSimpleName().toLowerCase();
  }
}
