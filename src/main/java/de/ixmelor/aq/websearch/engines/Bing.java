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
 * Splits a request into pages of Web.Count hits, one thread per page. Results go into the engine's
 * slot list indexed by absolute rank, so an engine runs one search at a time.
 */
public class Bing extends ASearchEngine {
  // *** SERVICE REQUIREMENTS
  // Bing does only allow a certain amount of documents per call.
  // Bing does only allow for searches up to a certain hit,
  // so no deep paging after X anyway.
  // ***
  
  // Phrasing deltas !!!
  private static final String OFFSET = "Web.Offset";
  private static final String STEPSIZE = "Web.Count";
  private static final int MAX_RESULTS = 500;
  
  private List<Result> totalResults;
  private int lowestTotal; //lowest total reported by the threads, caps the returned results
  
  public Bing(final Properties properties) {
    super(properties);
  }

  @Override
  public synchronized List<Result> search(final Query q, final int nDocs) {
    // Requests are capped at MAX_RESULTS (500), but the final trim below still uses the caller's
    // nDocs.
    int numDocs = (nDocs < Bing.MAX_RESULTS) ? nDocs : Bing.MAX_RESULTS;
    int numThread = 1;
    // The phrase is URL-encoded (spaces become '+') and the caller's Query is changed in place.
    q.put(Query.PHRASE, URLEncoder.encode(q.get(Query.PHRASE), StandardCharsets.UTF_8));
    int stepsize = Integer.valueOf(this.propertiesMap.get(Bing.STEPSIZE));
    // One thread per page, rounded up. For example, 130 docs with stepsize 50 gives 3 threads, 150
    // slots and offsets 0, 50 and 100.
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
    // Starts at the cap, so any total reported by a thread can only lower it.
    lowestTotal = Bing.MAX_RESULTS;
    
    // The start latch holds all threads until every one has been created. The stop latch needs one
    // countDown per thread, so each exit of run must count down exactly once.
    CountDownLatch startSignal = new CountDownLatch(1);
    CountDownLatch stopSignal = new CountDownLatch(numThread);
    int offset = 0;
    for (int i = 0; i < numThread; i++) {
      String strUrl = this.buildURL(q, new HashSet<String>());
      //add page param
      strUrl = strUrl.concat("&").concat(Bing.OFFSET).concat("=").concat(String.valueOf(offset));
      new Bing.SearchThread(startSignal, stopSignal, strUrl, offset).start();
      offset += stepsize;
    }
    startSignal.countDown();
    try {
      stopSignal.await();
    } catch (InterruptedException e) {
      throw new Error(e);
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
        
    private static final String DESCRIPTION = "Description";
    private static final String ERRORS = "Errors";
    private static final String RESPONSE = "SearchResponse";
    private static final String RESULTS = "Results";
    
    private static final String TITLE = "Title";
    private static final String TOTAL_RESULTS = "Total";
    private static final String URL = "Url";
    private static final String WEB = "Web";
    
    private final CountDownLatch startLatch;
    private final CountDownLatch stopLatch;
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
        JSONObject searchResponse = json.getJSONObject(RESPONSE);
        // The latch is released before the Error so that search does not wait forever on this
        // thread.
        if (searchResponse.has(ERRORS)) {
          this.stopLatch.countDown();
          throw new Error(searchResponse.getString(ERRORS));
        }
        JSONObject sourceResponse = searchResponse.getJSONObject(Bing.SearchThread.WEB);
        String total = sourceResponse.getString(TOTAL_RESULTS);
        // The threads of a search lower this in turn, under the lock of their slot list.
        synchronized (totalResults) {
          lowestTotal = Math.min(Integer.valueOf(total), lowestTotal);
        }
        // A page without Results counts as empty, not as a failure.
        if (!sourceResponse.has(RESULTS)) {
          this.stopLatch.countDown();
          return;
        }
        JSONArray resultsArray = sourceResponse.getJSONArray(RESULTS);
        for (int rank = 0; rank < resultsArray.length(); rank++) {
          json = resultsArray.getJSONObject(rank);
          Result result = new Result();
          // Ranks are 1-based and global. For offset 50, the third hit gets rank "53" and slot 52.
          result.put(Result.RANK, String.valueOf(rank + 1 + offset));
          result.put(Result.SOURCE, Bing.this.getClass().getSimpleName());
          result.put(Result.TOTAL, total);
          result.put(Result.TITLE, json.getString(TITLE));
          result.put(Result.URL, json.getString(URL));
          if (json.has(DESCRIPTION)) {
            result.put(Result.SUMMARY, json.getString(DESCRIPTION));
          }
          if (fetchHTML) {
            String htmlText = ASearchEngine.fetchContent(json.getString(URL));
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
