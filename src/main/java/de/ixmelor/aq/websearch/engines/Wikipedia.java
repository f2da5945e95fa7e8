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
 * Same paged thread scheme, using sroffset and srlimit, but with no fixed cap on nDocs. An engine
 * runs one search at a time.
 */
public class Wikipedia extends ASearchEngine {

  private static final String OFFSET = "sroffset";
  private static final String STEPSIZE = "srlimit";
  
  private List<Result> totalResults;
  private int lowestTotal; //lowest total reported by the threads, caps the returned results
  
  public Wikipedia(final Properties properties) {
    super(properties);
  }
  
  @Override
  public synchronized List<Result> search(final Query q, final int nDocs) { //TODO: capsule the total results in this function..
    // No cap is applied, so the number of threads grows with nDocs divided by srlimit.
    int numDocs = nDocs;
    int numThread = 1;
    // The phrase is URL-encoded (spaces become '+') and the caller's Query is changed in place.
    q.put(Query.PHRASE, URLEncoder.encode(q.get(Query.PHRASE), StandardCharsets.UTF_8));
    int stepsize = Integer.valueOf(this.propertiesMap.get(Wikipedia.STEPSIZE));
    // One thread per page, rounded up. For example, 25 docs with srlimit 10 gives 3 threads, 30
    // slots and offsets 0, 10 and 20.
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
    // Starts at nDocs, so the final size never exceeds the request even if the reported total is
    // larger.
    lowestTotal = nDocs; //TODO: this should result in a cleaner function
    
    // The start latch holds all threads until every one has been created. The stop latch needs one
    // countDown per thread, so each exit of run must count down exactly once.
    CountDownLatch startSignal = new CountDownLatch(1);
    CountDownLatch stopSignal = new CountDownLatch(numThread);
    int offset = 0;
    for (int i = 0; i < numThread; i++) {
      String strUrl = this.buildURL(q, new HashSet<String>());
      //add page param
      strUrl = strUrl.concat("&").concat(Wikipedia.OFFSET).concat("=").concat(String.valueOf(offset));
      new Wikipedia.SearchThread(startSignal, stopSignal, strUrl, offset, nDocs).start();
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
   * Fetches one search page. Each hit's URL points at the parse API for that title, not at the
   * article page.
   */
  private class SearchThread extends Thread {
    
    private static final String ASTERIX = "*";
    private static final String DOWNLOAD_URL = "http://en.wikipedia.org/w/api.php?action=parse&format=json&page=";
    private static final String ERRORS = "error";
    private static final String PARSE = "parse";
    private static final String QUERY = "query";
    private static final String SEARCH = "search";
    private static final String SEARCHINFO = "searchinfo";
    private static final String SNIPPET = "snippet";
    private static final String TITLE = "title";
    private static final String TEXT = "text";
    private static final String TOTAL_RESULTS = "totalhits";
    
    private final CountDownLatch startLatch, stopLatch;
    private final String strUrl;
    private final int offset, nDocs;
    
    public SearchThread(final CountDownLatch startLatch,
                        final CountDownLatch stopLatch,
                        final String strUrl,
                        final int offset,
                        final int nDocs) {
      this.startLatch = startLatch;
      this.stopLatch = stopLatch;
      this.strUrl = strUrl;
      this.offset = offset;
      this.nDocs = nDocs;
    }
    
    @Override
    public void run() {
      try {
        startLatch.await();
        JSONObject json = new JSONObject(getResponse(toURL(strUrl), this.stopLatch));
        // An "error" entry becomes the Error message once the latch is released.
        if (json.has(Wikipedia.SearchThread.ERRORS)) {
          this.stopLatch.countDown();
          throw new Error(json.getString(Wikipedia.SearchThread.ERRORS));
        }
        JSONObject searchResponse = json.getJSONObject(Wikipedia.SearchThread.QUERY);
        JSONObject sourceResponse = searchResponse.getJSONObject(Wikipedia.SearchThread.SEARCHINFO);
        String total = sourceResponse.getString(Wikipedia.SearchThread.TOTAL_RESULTS);
        // The threads of a search lower this in turn, under the lock of their slot list.
        synchronized (totalResults) {
          lowestTotal = Math.min(Integer.valueOf(total), lowestTotal);
        }
        // A page without a search array counts as empty, not as a failure.
        if (!searchResponse.has(Wikipedia.SearchThread.SEARCH)) {
          this.stopLatch.countDown();
          return;
        }
        JSONArray resultsArray = searchResponse.getJSONArray(Wikipedia.SearchThread.SEARCH);
        for (int rank = 0; rank < resultsArray.length(); rank++) {
          json = resultsArray.getJSONObject(rank);
          Result result = new Result();
          // Ranks are 1-based and global. For offset 10, the first hit gets rank "11" and slot 10.
          result.put(Result.RANK, String.valueOf(rank + 1 + offset));
          result.put(Result.SOURCE, Wikipedia.this.getClass().getSimpleName());
          result.put(Result.TOTAL, total);
          result.put(Result.TITLE, json.getString(Wikipedia.SearchThread.TITLE));
          // Titles turn into page names by replacing spaces with underscores, then are URL-encoded.
          String url = Wikipedia.SearchThread.DOWNLOAD_URL.concat(URLEncoder.encode(json.getString(Wikipedia.SearchThread.TITLE).replaceAll(" ", "_"), StandardCharsets.UTF_8));
          result.put(Result.URL, url);
          if (json.has(Wikipedia.SearchThread.SNIPPET)) {
            result.put(Result.SUMMARY, json.getString(Wikipedia.SearchThread.SNIPPET));
          }
          if (fetchHTML) {
            // The parse response nests the page HTML under parse.text["*"]. If fetchContent
            // returns "", the JSON parse fails and the whole thread ends with an Error.
            json = new JSONObject(ASearchEngine.fetchContent(url));
            json = json.getJSONObject(Wikipedia.SearchThread.PARSE);
            json = json.getJSONObject(Wikipedia.SearchThread.TEXT);
            String htmlText = json.getString(Wikipedia.SearchThread.ASTERIX);
            result.put(Result.HTML, htmlText);
          }
          // The slot is written before the bound check, so the check only limits later hits on
          // this page.
          totalResults.set(rank + offset, result);
          if (rank + offset > this.nDocs) { //deepPaging ommitting any foreign threads
            break;
          }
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
