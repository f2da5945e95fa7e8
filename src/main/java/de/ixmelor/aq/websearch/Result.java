/*
 * Holds one search hit as a string map; engines fill it under the keys below, and getJSONString
 * copies each entry into a JSON object.
 */
package de.ixmelor.aq.websearch;

import java.util.HashMap;

public class Result extends HashMap<String, String> {

  private static final long serialVersionUID = 5060847225207834058L;
  
  public static final String RANK = "rank";
  
  public static final String SOURCE = "source";
  public static final String SUMMARY = "summary";
  public static final String TITLE = "title";
  public static final String TOTAL = "total";
  public static final String URL = "url";
  
  public static final String HTML = "html";

}
