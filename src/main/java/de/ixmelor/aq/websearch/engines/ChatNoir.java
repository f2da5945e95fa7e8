/*
 * Searches in one request. The URL comes from the properties and the encoded phrase, with
 * resultlength=nDocs appended. Each entry in the reply's "Page" array becomes a Result with rank,
 * source, title, URL and WarcTrecID, plus the page HTML when fetching is on.
 */
package de.ixmelor.aq.websearch.engines;

import de.ixmelor.aq.websearch.Query;
import de.ixmelor.aq.websearch.Result;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatNoir extends ASearchEngine {

  /**
   * Copied from each hit into its Result under this same key, next to the shared Result keys.
   */
  public static final String WARC_TREC_ID = "WarcTrecID";
  
  private static final String NDOCS = "resultlength";
  private static final String PAGE = "Page";
  private static final String TITLE = "HTMLTitle";
  private static final String URL = "WarcTargetURI";
  
  public ChatNoir(final Properties properties) {
    super(properties);
  }

  @Override
  public List<Result> search(final Query q, final int nDocs) {
    // The phrase is URL-encoded, spaces as "%20", and the caller's Query is changed in place.
    q.put(Query.PHRASE, URLEncoder.encode(q.get(Query.PHRASE), StandardCharsets.UTF_8).replace("+", "%20"));
    String strUrl = this.buildURL(q, new HashSet<String>());
    // nDocs is sent unchanged, with no cap here, so the service decides how many hits come back.
    strUrl = strUrl.concat("&").concat(ChatNoir.NDOCS).concat("=").concat(String.valueOf(nDocs));
    List<Result> results = new ArrayList<Result>();
    try {
      // A failed request raises Error from getResponse. A reply without "Page" or a required field
      // raises JSONException, which is rethrown as Error, and any hits already collected are
      // dropped.
      JSONObject json = new JSONObject(getResponse(toURL(strUrl)));
      JSONArray resultsArray = json.getJSONArray(ChatNoir.PAGE);
      for (int rank = 0; rank < resultsArray.length(); rank++) {
        json = resultsArray.getJSONObject(rank);
        Result result = new Result();
        result.put(Result.URL, json.getString(ChatNoir.URL));
        // Ranks are 1-based in array order: the third entry gets "3". No summary or total is set.
        result.put(Result.RANK, String.valueOf(rank + 1));
        result.put(Result.SOURCE, this.getClass().getSimpleName());
        result.put(Result.TITLE, json.getString(ChatNoir.TITLE));
        result.put(ChatNoir.WARC_TREC_ID, json.getString(ChatNoir.WARC_TREC_ID));
        // fetchContent returns "" on an IOException, so one page that cannot be reached does not
        // stop the loop.
        if (this.fetchHTML) {
          String url = json.getString(ChatNoir.URL);
          String htmlText = ASearchEngine.fetchContent(url);
          result.put(Result.HTML, htmlText);
        }
        results.add(result);
      }
    } catch (JSONException e) {
      throw new Error(e);
    }
    return results;
  }

}
