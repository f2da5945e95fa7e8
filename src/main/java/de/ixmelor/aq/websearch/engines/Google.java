package de.ixmelor.aq.websearch.engines;

import de.ixmelor.aq.websearch.Query;
import de.ixmelor.aq.websearch.Result;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Same paged thread scheme as Bing. Pages are addressed by "start" and sized by the "stepsize"
 * property, and at most 64 hits are requested. An engine runs one search at a time.
 */
public class Google extends ASearchEngine {
  // *** SERVICE REQUIREMENTS
  // The API shall not respond for more than 64 documents.
  
  // Phrasing deltas !!!
  private static final String OFFSET = "start";
  private static final String STEPSIZE = "stepsize";
  private static final int MAX_RESULTS = 64;
  
  private List<Result> totalResults;
  private int lowestTotal; //lowest total reported by the threads, caps the returned results
  
  public Google(final Properties properties) {
    super(properties);
  }

  @Override
  public synchronized List<Result> search(final Query q, final int nDocs) { //TODO: capsule the total results in this function..
    // Requests are capped at MAX_RESULTS (64), but the final trim below still uses the caller's
    // nDocs.
    int numDocs = (nDocs < Google.MAX_RESULTS) ? nDocs : Google.MAX_RESULTS;
    int numThread = 1;
    // The phrase is URL-encoded (spaces become '+') and the caller's Query is changed in place.
    q.put(Query.PHRASE, URLEncoder.encode(q.get(Query.PHRASE), StandardCharsets.UTF_8));
    int stepsize = Integer.valueOf(this.propertiesMap.get(Google.STEPSIZE));
    // One thread per page, rounded up. For example, 20 docs with stepsize 8 gives 3 threads, 24
    // slots and offsets 0, 8 and 16.
    if (numDocs % stepsize == 0) {
      numThread = numDocs / stepsize;
    } else {
      numThread = (int) Math.ceil(numDocs / ((double) stepsize));
    }
    int total = numThread * stepsize;
    // Every slot starts as the same empty Result with no RANK. A slot a thread never fills keeps
    // that placeholder.
    List<Result> collection = Collections.nCopies(total, new Result());
    totalResults = new ArrayList<Result>(collection);
    // Starts at the cap, so any reported total can only lower it.
    lowestTotal = Google.MAX_RESULTS; //TODO: this should result in a cleaner function
    
    // The start latch holds all threads until every one has been created. The stop latch needs one
    // countDown per thread, so each exit of run must count down exactly once.
    CountDownLatch startSignal = new CountDownLatch(1);
    CountDownLatch stopSignal = new CountDownLatch(numThread);
    int offset = 0;
    for (int i = 0; i < numThread; i++) {
      String strUrl = this.buildURL(q, new HashSet<String>());
      //add page param
      strUrl = strUrl.concat("&").concat(Google.OFFSET).concat("=").concat(String.valueOf(offset));
      new Google.SearchThread(startSignal, stopSignal, strUrl, offset).start();
      offset += stepsize;
    }
    startSignal.countDown();
    try {
      stopSignal.await();
    } catch (InterruptedException e) {
      throw new Error(e); //TODO: No possible interaction to this?
    }
    // If there is no slot or slot 0 has no rank, the first page produced nothing and an empty list
    // is returned.
    String rank = totalResults.isEmpty() ? null : totalResults.get(0).get(Result.RANK);
    //catch isNull
    if (rank == null) {
      System.err.println("No results found for q=" + q.get(Query.PHRASE));
      return new ArrayList<Result>();
    }
    //catch remainder documents, assuming they contain no results..
    numDocs = Math.min(lowestTotal, totalResults.size());
    numDocs = Math.min(numDocs, nDocs);
    // A page that failed leaves its slots empty, so the list ends before the first of them.
    int firstEmpty = totalResults.indexOf(new Result());
    numDocs = (firstEmpty == -1) ? numDocs : Math.min(numDocs, firstEmpty);
    return new ArrayList<Result>(totalResults.subList(0, numDocs));
  }

  /**
   * Fetches one page and writes its hits into the shared slots starting at offset.
   */
  private class SearchThread extends Thread {
    
    private static final String CURSOR = "cursor";
    private static final String CONTENT = "content";
    private static final String RESPONSE_DATA = "responseData";
    private static final String RESPONSE_DETAILS = "responseDetails";
    private static final String TITLE = "titleNoFormatting";
    private static final String TOTAL_RESULTS = "estimatedResultCount";
    
    private final CountDownLatch startLatch, stopLatch;
    private final String strUrl;
    private final int offset;
    
    public SearchThread(final CountDownLatch startLatch,
                        final CountDownLatch stopLatch,
                        final String strUrl,
                        final int offset) {
      this.startLatch = startLatch;
      this.stopLatch = stopLatch;
      this.strUrl = strUrl;
      this.offset = offset;
    }
    
    @Override
    public void run() {
      try {
        startLatch.await();
        JSONObject json = new JSONObject(getResponse(toURL(strUrl), this.stopLatch));
        // A null responseData means the request failed. Its responseDetails becomes the Error
        // message once the latch is released.
        if (json.isNull(RESPONSE_DATA)) {
          this.stopLatch.countDown();
          throw new Error(json.getString(RESPONSE_DETAILS));
        }
        JSONObject searchResponse = json.getJSONObject(RESPONSE_DATA);
        JSONObject cursor = searchResponse.getJSONObject(CURSOR);
        String total = cursor.getString(TOTAL_RESULTS);
        // The threads of a search lower this in turn, under the lock of their slot list.
        synchronized (totalResults) {
          lowestTotal = Math.min(Integer.valueOf(total), lowestTotal);
        }
        // Unlike Bing, a page without results is treated as a failure here.
        if (!searchResponse.has(ASearchEngine.RESULTS)) {
          this.stopLatch.countDown();
          throw new Error(json.toString());
        }
        JSONArray resultsArray = searchResponse.getJSONArray(ASearchEngine.RESULTS);
        for (int rank = 0; rank < resultsArray.length(); rank++) {
          json = resultsArray.getJSONObject(rank);
          Result result = new Result();
          // Ranks are 1-based and global. For offset 8, the first hit gets rank "9" and slot 8.
          result.put(Result.RANK, String.valueOf(rank + 1 + offset));
          result.put(Result.SOURCE, Google.this.getClass().getSimpleName());
          result.put(Result.TOTAL, total);
          result.put(Result.TITLE, json.getString(TITLE));
          result.put(Result.URL, json.getString(ASearchEngine.URL));
          if (json.has(CONTENT)) {
            result.put(Result.SUMMARY, json.getString(CONTENT));
          }
          if (fetchHTML) {
            String htmlText = ASearchEngine.fetchContent(json.getString(ASearchEngine.URL));
            result.put(Result.HTML, htmlText);
          }
          //catch OutOfBounds
          if (rank + offset >= totalResults.size()) {
            break; //no need to continue past the preallocated result list
          }
          totalResults.set(rank + offset, result);
        }
      } catch (InterruptedException e) {
        this.stopLatch.countDown();
        throw new Error(e);
      } catch (JSONException | RuntimeException e) {
        this.stopLatch.countDown();
        throw new Error(e);
      }
      this.stopLatch.countDown();
    }
    
  }

}
