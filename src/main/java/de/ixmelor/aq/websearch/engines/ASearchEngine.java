/*
 * Base for the search engines. The constructor turns dotted property keys into a map without their
 * prefix, and buildURL joins that map with the query phrase into a request URL. Subclasses
 * implement search(q, nDocs). The one-argument search and getJSONString read the hit count from
 * the query's results key, or fall back to DEFAULT_RESULTS. getResponse fetches the reply text,
 * and any I/O or URL failure is rethrown as an Error.
 */
package de.ixmelor.aq.websearch.engines;

import de.ixmelor.aq.websearch.Query;
import de.ixmelor.aq.websearch.Result;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ASearchEngine {

  /**
   * Filled once, in the constructor, and read later by buildURL and by the subclasses.
   */
  protected final Map<String, String> propertiesMap;
  protected final Properties properties;

  public static final String QUERY = "query";
  public static final String RESULTS = "results";
  public static final String URL = "url";
  public static final int DEFAULT_RESULTS = 100;

  protected boolean fetchHTML = false;

  public ASearchEngine(final Properties properties) {
    assert properties != null;
    this.properties = properties;
    this.propertiesMap = new HashMap<String, String>();
    // With no properties, the map stays empty.
    if (!properties.keySet().isEmpty()) {
      this.loadProperties();
    }
  }

  private void loadProperties() {
    for (final Object key: this.properties.keySet()) {
      String strKey;
      String originalKey = (String) key;
      // Keys without a dot are skipped, so they never reach a request URL.
      if (originalKey.indexOf(".") == -1) {
        continue;
      }
      // Drops the first dotted token and rejoins the rest: "bing.Web.Count" becomes "Web.Count",
      // "google.url" becomes "url". If two keys leave the same remainder, the one iterated later
      // wins.
      String[] tokens = originalKey.split("\\.");
      strKey = tokens[1];
      for (int i = 2; i < tokens.length; i++) {
        strKey = strKey.concat(".").concat(tokens[i]);
      }
      this.propertiesMap.put(strKey, this.properties.getProperty(originalKey));
    }
  }

  public abstract List<Result> search(final Query q, final int nDocs);

  public final List<Result> search(final Query q) {
    // The results value must parse as an int, or Integer.valueOf throws NumberFormatException.
    String nDocs = q.get(ASearchEngine.RESULTS);
    if (nDocs == null) {
      return this.search(q, DEFAULT_RESULTS);
    }
    else {
      return this.search(q, Integer.valueOf(nDocs));
    }
  }
  
  public final String getJSONString(final Query query) {
    String nDocs = query.get(ASearchEngine.RESULTS);
    if (nDocs == null) {
      return this.getJSONString(query, DEFAULT_RESULTS);
    }
    else {
      return this.getJSONString(query, Integer.valueOf(nDocs));
    }
  }
  
  /**
   * Produces {"query": phrase, "results": [ {...}, ... ]}, one object per Result. The phrase is
   * read before search runs, so the output shows it as given even though the subclasses encode it
   * in place. JSONException becomes an Error.
   */
  public final String getJSONString(final Query query, final int nDocs) {
    JSONObject answer = new JSONObject();
    try {
      answer.put(ASearchEngine.QUERY, query.get(Query.PHRASE));
      JSONArray results = new JSONArray();
      final Iterable<Result> searchResults = this.search(query, nDocs);
      for (final Result searchResult : searchResults) {
        JSONObject result = new JSONObject();
        for (final String key : searchResult.keySet()) {
          result.put(key, searchResult.get(key));
        }
        results.put(result);
      }
      answer.put(ASearchEngine.RESULTS, results);
    } catch (JSONException e) {
      throw new Error(e);
    }
    return answer.toString();
  }
  
  /**
   * The subclasses read this flag per hit and then fetch each page's content into Result.HTML,
   * which costs one extra request per hit.
   */
  public void fetchHTML(final boolean value) {
    this.fetchHTML = value;
  }
  
  public final boolean isFetchingHTML() {
    return this.fetchHTML;
  }

  // Implementation
  protected final String getResponse(final URL url) {
    // Each line gets '\n' appended, so a non-empty reply ends with a newline. Bytes are decoded
    // with the platform default charset.
    StringBuilder response = new StringBuilder();
    String line = null;
    
    try {
      URLConnection connection = url.openConnection();
      InputStream stream = connection.getInputStream();
      InputStreamReader input = new InputStreamReader(stream);
      BufferedReader reader = new BufferedReader(input);

      while ((line = reader.readLine()) != null) {
          response.append(line).append('\n');
      }
      reader.close();
    } catch(IOException e) {
      throw new Error(e);
    }
    
    return response.toString();
  }
  
  /**
   * Like getResponse, but a failed request first releases the stop latch, so search does not wait
   * forever on the thread that sent it.
   */
  protected final String getResponse(final URL url, final CountDownLatch stopLatch) {
    try {
      return this.getResponse(url);
    } catch (Error e) {
      stopLatch.countDown();
      throw e;
    }
  }
  
  protected final String buildURL(final Query query, final Set<String> filter) {
    StringBuilder sb = new StringBuilder();
    sb.append(this.propertiesMap.get(Query.URL)); //pre-load the 'endpoint' url (everything but query)
    // the query string h should be set inside the subclass
    sb.append(query.get(Query.PHRASE));

    for (final String key : this.propertiesMap.keySet()) {
      if (key.endsWith(ASearchEngine.URL) || filter.contains(key)) {
        continue;
      }
      String value = this.propertiesMap.get(key);
      sb.append("&").append(key).append("=").append(value);
    }
    return sb.toString();
  }
  
  /**
   * A malformed string ends the search with an Error rather than a checked exception.
   */
  protected final URL toURL(final String strUrl) {
    try {
      return new URL(strUrl);
    } catch (MalformedURLException e) {
      throw new Error(e);
    }
  }
  
  /**
   * Like getResponse, this keeps the line breaks, but on IOException it logs and returns ""
   * instead of failing.
   */
  public static final String fetchContent(final String strUrl) {
    try {
      final URL url = new URL(strUrl);
      final URLConnection connection = url.openConnection();
      final InputStreamReader is = new InputStreamReader(connection.getInputStream());
      final BufferedReader in = new BufferedReader(is);
      String inputLine = null;
      StringBuilder htmlText = new StringBuilder();
      while ((inputLine = in.readLine()) != null) {
        htmlText.append(inputLine).append('\n');
      }
      in.close();
      return htmlText.toString();
    } catch (IOException e) {
      System.err.println(e.getMessage());
      return "";
    }
    
  }

}
