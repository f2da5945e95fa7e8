/*
 * Fetches YaCy results for a query by cutting the requested count into windows of a configured
 * size and running one thread per window. search() encodes the phrase, builds a slot list sized to
 * whole windows and starts all threads together through a start latch. It then waits on a stop
 * latch that each thread counts down once. Each thread parses one JSON page, lowers the shared
 * lowestTotal and writes results into slots from its own offset. search() returns the list cut to
 * the smallest of lowestTotal, the slot count and the request.
 */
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
 * The YaCy search engine. An engine runs one search at a time.
 *
 */
public class YaCy extends ASearchEngine {
    
    //url parameters
    private static final String OFFSET = "startRecord";
    private static final String STEPSIZE = "maximumRecords";

    /**
     * Create a new YaCy search engine object.
     * @param properties The properties of the engine.
     */
    public YaCy(final Properties properties) {
        super(properties);
    }
    
    @Override
    public synchronized List<Result> search(final Query query, final int nDocs) {
        int numDocs = nDocs;
        // The caller's query is changed in place; URLEncoder turns spaces into '+'.
        query.put("phrase", URLEncoder.encode(query.get("phrase"), StandardCharsets.UTF_8));
        // A missing or non-numeric property makes Integer.valueOf throw, and a value of zero makes
        // the modulo below throw ArithmeticException.
        int stepsize = Integer.valueOf(propertiesMap.get(STEPSIZE));
        int numThread = 1;
        // Window count rounds up, for example nDocs 25 with stepsize 10 gives 3 threads and 30
        // slots.
        if (numDocs % stepsize == 0) {
            numThread = numDocs / stepsize;
        } else {
            numThread = (int) Math.ceil((double) numDocs / stepsize);
        }
        int total = numThread * stepsize;
        // Every slot starts as one shared empty Result with no "rank", which is how unfilled slots
        // are told apart.
        final List<Result> collection = Collections.nCopies(total, new Result());
        totalResults = new ArrayList<>(collection);
        // Starting at nDocs means the cut below never goes past the request, even if every
        // reported total is larger.
        lowestTotal = nDocs;
        final CountDownLatch startSignal = new CountDownLatch(1);
        final CountDownLatch stopSignal = new CountDownLatch(numThread);
        int offset = 0;
        for (int i = 0; i < numThread; i++) {
            String strUrl = buildURL(query,new HashSet<String>());
            strUrl = strUrl
                    .concat("&")
                    .concat(OFFSET)
                    .concat("=")  
                    .concat(String.valueOf(offset));
            // With the example above, the threads start at offsets 0, 10 and 20.
            new SearchThread(startSignal, stopSignal, strUrl, offset).start();
            offset += stepsize;
        }
        // Releases all threads together, and only after every one has been created.
        startSignal.countDown();
        try {
            stopSignal.await();
        } catch (final InterruptedException e) {
            throw new Error(e);
        }
        // No slot or an unranked first slot means the first window returned nothing, so the
        // caller gets an empty list.
        final String rank = totalResults.isEmpty() ? null : totalResults.get(0).get("rank");
        if (rank == null) {
            System.err.println("No results found for " +
                    "q=" + query.get("phrase"));
            return new ArrayList<>();
        }
        // Example: totals of 18 from YaCy, 30 slots and nDocs 25 give 18 results.
        numDocs = Math.min(lowestTotal, totalResults.size());
        numDocs = Math.min(numDocs, nDocs);
        return new ArrayList<>(totalResults.subList(0, numDocs));
    }
    
    private List<Result> totalResults;
    
    private int lowestTotal;
    
    // PRIVATE CLASSES

    private class SearchThread extends Thread {

        // PRIVATE CLASS VARIABLES

        //JSON element names
        private static final String CHANNELS = "channels";
        private static final String DESCRIPTION = "description";
        private static final String ITEMS = "items";
        private static final String LINK = "link";
        private static final String TOTAL_RESULTS = "totalResults";

        private final CountDownLatch startLatch;
        private final CountDownLatch stopLatch;
        private final String strUrl;
        private final int offset;

        // CONSTRUCTOR

        public SearchThread(final CountDownLatch startLatch,
                final CountDownLatch stopLatch, final String strUrl,
                final int offset) {
            this.startLatch = startLatch;
            this.stopLatch = stopLatch;
            this.strUrl = strUrl;
            this.offset = offset;
        }

        // PUBLIC INSTANCE METHODS

        @Override
        public void run() {
            JSONObject json;
            try {
                startLatch.await();
                String response = getResponse(toURL(strUrl), stopLatch);
                json = new JSONObject(response);
                final JSONArray jarray = json
                        .getJSONArray(CHANNELS);
                json = jarray.getJSONObject(0);
                final String total = json.getString(TOTAL_RESULTS);
                // The threads of a search lower this in turn, under the lock of their slot list.
                synchronized (totalResults) {
                    lowestTotal = Math.min(Integer.valueOf(total), lowestTotal);
                }
                final JSONArray resultsArray = json.getJSONArray(ITEMS);
                for (int rank = 0; rank < resultsArray.length(); rank++) {
                    final Result result = new Result();
                    try {
                        json = resultsArray.getJSONObject(rank);
                    } catch (final JSONException e) {
                        // A non-object item is skipped and its slot keeps the empty Result.
                        continue;
                    }
                    result.put("url", json.getString(LINK));
                    // Rank is 1-based across the whole search, so item 0 of the window at offset
                    // 10 gets rank "11".
                    result.put("rank", String.valueOf((rank + 1) + offset));
                    result.put("source", YaCy.this.getClass().getSimpleName());
                    result.put("title", json.getString("title"));
                    result.put("total", total);
                    result.put("summary", json.getString(DESCRIPTION));
                    if (fetchHTML) {
                        final String htmlText = fetchContent(json.getString(LINK));
                        result.put("html", htmlText);
                    }
                    // Items whose index would fall past the end of the slot list are dropped, and
                    // the loop ends.
                    if (rank + offset >= totalResults.size()) {
                        break;
                    }
                    totalResults.set(rank + offset, result);
                }
            } catch (final InterruptedException e) {
                // Each failure path counts down before rethrowing as an Error, so search() still
                // wakes once every thread has finished or failed.
                stopLatch.countDown();
                throw new Error(e);
            } catch (final JSONException e) {
                stopLatch.countDown();
                throw new Error(e);
            } catch (final Exception e) {
                stopLatch.countDown();
                throw new Error(e);
            }
            // The normal count-down, reached only when the whole page was read without an
            // exception.
            stopLatch.countDown();
        }
    }
}
