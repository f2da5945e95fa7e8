/*
 * Stand-in for the six web search services (Bing, ChatNoir, Google, Wikipedia, YaCy, Yahoo), which
 * no machine here reaches. One small HTTP server answers each service's path in the JSON form that
 * its engine reads, computed from the request over the documents of stubs/corpus.txt (one a line:
 * title, tab, text), and serves each document as a page at /page/<line>.
 *
 * Start from the project root: java -cp target/websearch.jar stubs/standin/SearchStandIn.java [port]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchStandIn {

  public static final int DEFAULT_PORT = 8090;

  public static final String CORPUS = "stubs/corpus.txt";

  private final List<String> titles = new ArrayList<String>();
  private final List<String> texts = new ArrayList<String>();

  private SearchStandIn(final List<String> lines) {
    for (final String line : lines) {
      final String[] fields = line.split("\t", 2);
      this.titles.add(fields[0]);
      this.texts.add(fields[1]);
    }
  }

  public static void main(final String[] args) throws IOException {
    final int port = (args.length > 0) ? Integer.parseInt(args[0]) : DEFAULT_PORT;
    start(port);
    System.out.println("Search stand-in listening on http://localhost:" + port);
  }

  /** Starts the stand-in on the given port over the corpus in the working directory. */
  public static HttpServer start(final int port) throws IOException {
    final SearchStandIn standIn = new SearchStandIn(Files.readAllLines(Paths.get(CORPUS)));
    final HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
    server.createContext("/", standIn::answer);
    server.start();
    return server;
  }

  private void answer(final HttpExchange exchange) throws IOException {
    final URI uri = exchange.getRequestURI();
    final String path = uri.getPath();
    final Map<String, String> params = params(uri.getRawQuery());
    final String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
    int status = 200;
    Object body;
    try {
      if (path.startsWith("/page/")) {
        final int line = Integer.parseInt(path.substring("/page/".length()));
        if (line < 1 || line > this.titles.size()) {
          status = 404;
          body = "No page " + line;
        } else {
          body = this.html(line - 1);
        }
      } else if (path.equals("/json.aspx")) {
        body = this.bing(params, host);
      } else if (path.equals("/chatnoir")) {
        body = this.chatNoir(params, host);
      } else if (path.equals("/ajax/services/search/web")) {
        body = this.google(params, host);
      } else if (path.equals("/w/api.php")) {
        body = "parse".equals(params.get("action")) ? this.parse(params) : this.wikipedia(params);
      } else if (path.equals("/yacysearch.json")) {
        body = this.yaCy(params, host);
      } else if (path.equals("/ysearch/web")) {
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Unlike the real Yahoo BOSS service, which verifies the OAuth signature, this check only
        // requires the header to start with "OAuth ".
        if (authorization == null || !authorization.startsWith("OAuth ")) {
          status = 401;
          body = "Missing OAuth authorization";
        } else if (phrase(params, "q").isEmpty()) {
          status = 400;
          body = "Missing query";
        } else {
          body = this.yahoo(params, host);
        }
      } else {
        status = 404;
        body = "Unknown path " + path;
      }
    } catch (JSONException e) {
      throw new IOException(e);
    }
    final byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private JSONObject bing(final Map<String, String> params, final String host)
      throws JSONException {
    final String phrase = phrase(params, "Query");
    final JSONObject response = new JSONObject();
    if (phrase.isEmpty()) {
      response.put("Errors", new JSONArray().put(new JSONObject().put("Message", "Query is empty")));
    } else {
      final List<Integer> hits = this.hits(phrase);
      response.put("Web", new JSONObject().put("Total", hits.size()).put("Results",
          this.items(page(hits, params, "Web.Offset", "Web.Count"), host,
                     "Title", "Url", "Description")));
    }
    return new JSONObject().put("SearchResponse", response);
  }

  private JSONObject chatNoir(final Map<String, String> params, final String host)
      throws JSONException {
    final List<Integer> page = page(this.hits(phrase(params, "query")), params, null,
                                    "resultlength");
    final JSONArray items = this.items(page, host, "HTMLTitle", "WarcTargetURI", null);
    for (int i = 0; i < page.size(); i++) {
      items.getJSONObject(i).put("WarcTrecID", String.format("standin-%05d", page.get(i) + 1));
    }
    return new JSONObject().put("Page", items);
  }

  private JSONObject google(final Map<String, String> params, final String host)
      throws JSONException {
    final String phrase = phrase(params, "q");
    if (phrase.isEmpty()) {
      return new JSONObject().put("responseData", JSONObject.NULL)
          .put("responseDetails", "invalid query").put("responseStatus", 400);
    }
    final List<Integer> hits = this.hits(phrase);
    final JSONObject data = new JSONObject()
        .put("cursor", new JSONObject().put("estimatedResultCount", String.valueOf(hits.size())))
        .put("results", this.items(page(hits, params, "start", "stepsize"), host,
                                   "titleNoFormatting", "url", "content"));
    return new JSONObject().put("responseData", data).put("responseDetails", JSONObject.NULL);
  }

  private JSONObject wikipedia(final Map<String, String> params) throws JSONException {
    final String phrase = phrase(params, "srsearch");
    if (phrase.isEmpty()) {
      return new JSONObject().put("error", new JSONObject().put("code", "nosrsearch")
          .put("info", "The srsearch parameter must be set"));
    }
    final List<Integer> hits = this.hits(phrase);
    final JSONObject query = new JSONObject()
        .put("searchinfo", new JSONObject().put("totalhits", hits.size()))
        .put("search", this.items(page(hits, params, "sroffset", "srlimit"), null,
                                  "title", null, "snippet"));
    return new JSONObject().put("query", query);
  }

  private JSONObject parse(final Map<String, String> params) throws JSONException {
    final int line = this.titles.indexOf(params.getOrDefault("page", "").replace('_', ' '));
    if (line < 0) {
      return new JSONObject().put("error", new JSONObject().put("code", "missingtitle"));
    }
    return new JSONObject().put("parse", new JSONObject().put("title", this.titles.get(line))
        .put("text", new JSONObject().put("*", this.html(line))));
  }

  private JSONObject yaCy(final Map<String, String> params, final String host)
      throws JSONException {
    final List<Integer> hits = this.hits(phrase(params, "query"));
    final JSONObject channel = new JSONObject()
        .put("totalResults", String.valueOf(hits.size()))
        .put("items", this.items(page(hits, params, "startRecord", "maximumRecords"), host,
                                 "title", "link", "description"));
    return new JSONObject().put("channels", new JSONArray().put(channel));
  }

  private JSONObject yahoo(final Map<String, String> params, final String host)
      throws JSONException {
    final List<Integer> hits = this.hits(phrase(params, "q"));
    final JSONObject web = new JSONObject()
        .put("totalresults", String.valueOf(hits.size()))
        .put("results", this.items(page(hits, params, "start", "count"), host,
                                   "title", "url", "abstract"));
    return new JSONObject().put("bossresponse", new JSONObject().put("web", web));
  }

  /** The lines, in corpus order, of the documents that hold every word of the phrase. */
  private List<Integer> hits(final String phrase) {
    final List<String> wanted = words(phrase);
    final List<Integer> hits = new ArrayList<Integer>();
    for (int line = 0; line < this.titles.size(); line++) {
      final Set<String> words = new HashSet<String>(
          words(this.titles.get(line) + " " + this.texts.get(line)));
      // Unlike the real search services, which rank hits by relevance, a hit here is any document
      // holding every query word, in corpus order. Counts and order therefore depend only on
      // corpus.txt.
      if (words.containsAll(wanted)) {
        hits.add(line);
      }
    }
    return hits;
  }

  /** The hits in [offset, offset + size), read from the named parameters. */
  private static List<Integer> page(final List<Integer> hits, final Map<String, String> params,
                                    final String offsetName, final String sizeName) {
    final int offset = Math.min(Integer.parseInt(params.getOrDefault(offsetName, "0")), hits.size());
    final int size = Integer.parseInt(params.getOrDefault(sizeName, "10"));
    return hits.subList(offset, Math.min(offset + size, hits.size()));
  }

  /** One object a hit under the engine's names; a null name leaves that field out. */
  private JSONArray items(final List<Integer> page, final String host, final String titleName,
                          final String urlName, final String textName) throws JSONException {
    final JSONArray items = new JSONArray();
    for (final int line : page) {
      final JSONObject item = new JSONObject().put(titleName, this.titles.get(line));
      if (urlName != null) {
        item.put(urlName, host + "/page/" + (line + 1));
      }
      if (textName != null) {
        item.put(textName, this.texts.get(line));
      }
      items.put(item);
    }
    return items;
  }

  private String html(final int line) {
    final String title = this.titles.get(line);
    return "<html>\n<head><title>" + title + "</title></head>\n<body>\n<h1>" + title
        + "</h1>\n<p>" + this.texts.get(line) + "</p>\n</body>\n</html>\n";
  }

  private static String phrase(final Map<String, String> params, final String name) {
    return params.getOrDefault(name, "").trim();
  }

  private static List<String> words(final String text) {
    final List<String> words = new ArrayList<String>(
        Arrays.asList(text.toLowerCase().split("\\W+")));
    words.remove("");
    return words;
  }

  private static Map<String, String> params(final String rawQuery) {
    final Map<String, String> params = new HashMap<String, String>();
    if (rawQuery != null) {
      for (final String pair : rawQuery.split("&")) {
        final String[] parts = pair.split("=", 2);
        params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                   (parts.length > 1) ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
      }
    }
    return params;
  }
}
