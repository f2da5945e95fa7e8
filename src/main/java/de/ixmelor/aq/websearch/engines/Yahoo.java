package de.ixmelor.aq.websearch.engines;

import de.ixmelor.aq.websearch.Query;
import de.ixmelor.aq.websearch.Result;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Yahoo's search engine. An engine runs one search at a time.
 * 
 */
public class Yahoo extends ASearchEngine {
    
    /** Maximum number of available results for each query. */
    public static final int MAX_RESULTS = 1000;
    
    //url parameters
    private static final String STEPSIZE = "count";

    /**
     * Create a new Yahoo search engine object.
     * 
     * @param properties
     *            Properties for this engine.
     */
    public Yahoo(final Properties properties) {
    	super(properties);
    	// The OAuth consumer is built from the consumer_key and consumer_secret properties, and
    	// every request is signed with it.
    	String key = propertiesMap.get(CONSUMER_KEY);
    	String secret = propertiesMap.get(CONSUMER_SECRET);
    	OAuthConsumer consumer = new DefaultOAuthConsumer(key, secret);
    	httpRequest = new YahooHttpRequest(consumer);
    }

    @Override
    public synchronized List<Result> search(final Query query, final int nDocs) {
        // Requests are capped at MAX_RESULTS, so asking for 5000 fetches at most 1000.
        int numDocs = (nDocs < MAX_RESULTS) ? nDocs : MAX_RESULTS;
        // The phrase is URL-encoded, spaces as %20, before the URL is built, and this changes the
        // caller's query.
        query.put("phrase", URLEncoder.encode(query.get("phrase"), StandardCharsets.UTF_8).replace("+", "%20"));
        int stepsize = Integer.valueOf(propertiesMap.get(STEPSIZE));
        int numThread = 1;
        if (numDocs % stepsize == 0) {
            numThread = numDocs / stepsize;
        } else {
            // numThread is the ceiling of numDocs / stepsize, for example 25 documents with a
            // count of 10 give 3 threads and 30 slots.
            numThread = (int) Math.ceil((double) numDocs / stepsize);
        }
        int total = numThread * stepsize;
        // All slots share one empty Result with no "rank", and the list is copied so that set()
        // works.
        final List<Result> collection = Collections.nCopies(total, new Result());
        totalResults = new ArrayList<>(collection);
        // Each thread lowers lowestTotal to the total the engine reports, so the answer never
        // holds more than the reported hits.
        lowestTotal = MAX_RESULTS;
        final CountDownLatch startSignal = new CountDownLatch(1);
        final CountDownLatch stopSignal = new CountDownLatch(numThread);
        int offset = 0;
        for (int i = 0; i < numThread; i++) {
            String strUrl = buildURL(query, filter);
            // The offset reaches the URL only if the built URL contains the literal "&start=0";
            // otherwise every thread sends the same request.
            strUrl = strUrl.replace("&start=0", "&start=" + offset);
            new SearchThread(startSignal, stopSignal, strUrl, offset).start();
            offset += stepsize;
        }
        startSignal.countDown();
        try {
            stopSignal.await();
        } catch (final InterruptedException e) {
            throw new Error(e);
        }
        // No slot or an unranked first slot means no results arrived for the first window.
        final String rank = totalResults.isEmpty() ? null : totalResults.get(0).get("rank");
        if (rank == null) {
            System.err.println("No results found for " + "q="
                    + query.get("phrase"));
            return new ArrayList<>();
        }
        // For example, with 30 slots, nDocs 25 and a reported total of 18, the first min gives 18
        // and the second keeps 18.
        numDocs = Math.min(lowestTotal, totalResults.size());
        numDocs = Math.min(numDocs, nDocs);
        // A window that failed leaves its slots empty, so the list ends before the first of them.
        final int firstEmpty = totalResults.indexOf(new Result());
        numDocs = (firstEmpty == -1) ? numDocs : Math.min(numDocs, firstEmpty);
        return new ArrayList<>(totalResults.subList(0, numDocs));
    }
    
    private List<Result> totalResults;
    
    private int lowestTotal;

    private static final String CONSUMER_KEY = "consumer_key";
    private static final String CONSUMER_SECRET = "consumer_secret";
    /**
     * The names of the credential properties, handed to buildURL as its filter set.
     */
    private final Set<String> filter = new HashSet<>(Arrays.asList(new String[]{CONSUMER_KEY, CONSUMER_SECRET}));
    private final YahooHttpRequest httpRequest;
    private static final int HTTP_STATUS_OK = 200;
    
    // PRIVATE CLASSES

    private class SearchThread extends Thread {

        // PRIVATE CLASS VARIABLES

        //JSON element names
        private static final String ABSTRACT = "abstract";
        private static final String BOSS = "bossresponse";
        private static final String RESULTS = "results";
        private static final String TOTAL_RESULTS = "totalresults";
        private static final String WEB = "web";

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
                String response;
                try {
                    response = setupURL(strUrl);
                } catch (final Error e) {
                    // A refused request releases the latch too, so search() does not wait forever.
                    stopLatch.countDown();
                    throw e;
                }
                json = new JSONObject(response);
                final JSONObject searchResponse = json
                        .getJSONObject(BOSS);
                final JSONObject sourceResponse = searchResponse
                        .getJSONObject(WEB);
                final String total = sourceResponse
                        .getString(TOTAL_RESULTS);
                // The threads of a search lower this in turn, under the lock of their slot list.
                synchronized (totalResults) {
                    lowestTotal = Math.min(Integer.valueOf(total), lowestTotal);
                }
                // The stop latch is released before this throw, so search() does not block on a
                // reply that has no results array.
                if (!sourceResponse.has(RESULTS)) {
                    stopLatch.countDown();
                    throw new Error(json.toString());
                }
                final JSONArray resultsArray = sourceResponse
                        .getJSONArray(RESULTS);
                for (int rank = 0; rank < resultsArray.length(); rank++) {
                    json = resultsArray.getJSONObject(rank);
                    final Result result = new Result();
                    // Ranks are 1-based across windows, so item 0 at offset 10 gets rank "11".
                    result.put("rank", String.valueOf((rank + 1) + offset));
                    result.put("source", Yahoo.this.getClass().getSimpleName());
                    result.put("total", total);
                    result.put("title", json.getString("title"));
                    result.put("url", json.getString("url"));
                    // The abstract is optional, and a result without one has no "summary" entry.
                    if (json.has(ABSTRACT)) {
                        result.put("summary", json.getString(ABSTRACT));
                    }
                    if (fetchHTML) {
                        final String htmlText = fetchContent(json.getString("url"));
                        result.put("html", htmlText);
                    }
                    // A reply longer than the count stops here instead of writing past the slots.
                    if (rank + offset >= totalResults.size()) {
                        break;
                    }
                    totalResults.set(rank + offset, result);
                }
            } catch (final InterruptedException e) {
                stopLatch.countDown();
                throw new Error(e);
            } catch (final JSONException | RuntimeException e) {
                stopLatch.countDown();
                throw new Error(e);
            }
            stopLatch.countDown();
        }
    }

    /**
     * All threads share one httpRequest, whose responseBody holds only the last reply.
     * Synchronizing on it keeps each send and read together, so requests run one at a time.
     */
    private final String setupURL(String strUrl) {
        synchronized (httpRequest) {
            int responseCode = httpRequest.sendGetRequest(strUrl);
            if (responseCode != HTTP_STATUS_OK) {
                throw new Error("Response: " + String.valueOf(responseCode));
            }
            return httpRequest.getResponseBody();
        }
    }

    
    /**
     * This class creates a HTTP connection and sends a HTTP GET request
     **/
    private class YahooHttpRequest {

        // PRIVATE INSTANCE VARIABLES

        private String responseBody = "";
        private final OAuthConsumer consumer;

        // CONSTRUCTOR

        /**
         * Creates a request object that signs its connections with the given consumer
         **/
        public YahooHttpRequest(final OAuthConsumer consumer) {
            this.consumer = consumer;
        }

        // PUBLIC INSTANCE METHODS

        /**
         * Create a connection object
         * @param url the request URL
         * @return the connection
         */
        public HttpURLConnection getConnection(final String url) {
            try {
                final URL u = new URL(url);
                final HttpURLConnection uc = (HttpURLConnection) u.openConnection();

                // Without a consumer the connection is returned unsigned and not yet connected;
                // getResponseCode() connects it later.
                if (consumer == null) {
                    return uc;
                }

                try {
                    // Signing must come before connect(), because request headers cannot be added
                    // once the connection is open.
                    consumer.sign(uc);
                } catch (final OAuthMessageSignerException e) {
                    throw new Error(e);
                } catch (final OAuthExpectationFailedException e) {
                    throw new Error(e);
                } catch (final OAuthCommunicationException e) {
                    throw new Error(e);
                }

                uc.connect();
                return uc;
            } catch (final IOException e) {
                throw new Error(e);
            }
        }

        /**
         * send the get request to the server
         * @param url the request URL
         * @return the HTTP response code
         */
        public int sendGetRequest(final String url) {
            // Any status other than 200, 401 or 404 returns 500 here, and responseBody then keeps
            // the previous reply.
            int responseCode = 500;
            try {
                final HttpURLConnection uc = getConnection(url);
                responseCode = uc.getResponseCode();
                // For 401 and 404 the body is read from the error stream. setupURL still throws,
                // because only 200 is accepted.
                if ((HTTP_STATUS_OK == responseCode)
                        || (401 == responseCode) || (404 == responseCode)) {
                    InputStream is = null;
                    if (responseCode == HTTP_STATUS_OK) {
                        is = uc.getInputStream();
                    } else {
                        is = uc.getErrorStream();
                    }
                    final InputStreamReader isr = new InputStreamReader(is);
                    final BufferedReader reader = new BufferedReader(isr);
                    final StringBuffer sb = new StringBuffer();
                    String line = null;
                    // readLine() drops line breaks, so the stored body is the lines joined without
                    // separators.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();
                    responseBody = sb.toString();
                    return responseCode;
                }
            } catch (final MalformedURLException e) {
                throw new Error(e);
            } catch (final IOException e) {
                throw new Error(e);
            }
            return responseCode;
        }

        /**
         * Get the response body
         * @return the body of the last read response
         */
        public String getResponseBody() {
            return responseBody;
        }
    }
}
