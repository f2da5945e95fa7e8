/*
 * Carries one search request as a string map: the phrase, optionally a language and country taken
 * from a Locale, and any other keys a caller sets, such as the results count read by the engines.
 */
package de.ixmelor.aq.websearch;

import java.util.HashMap;
import java.util.Locale;

public class Query extends HashMap<String, String> {
  private static final long serialVersionUID = 5531509088510399499L;
  
  public static final String URL = "url";
  public static final String LANGUAGE = "language";
  public static final String COUNTRY = "country";
  public static final String OFFSET = "offset";
  public static final String PHRASE = "phrase";
  public static final String RESULTS = "results";
  public static final String PARAMETERS = "parameters";
  
  public Query(final String phrase) {
    this.put(Query.PHRASE, phrase);
  }
  
  /**
   * The locale's language and country codes are stored under their own keys, next to the phrase.
   */
  public Query(final String phrase, final Locale locale) {
    this.put(Query.PHRASE, phrase);
    this.put(Query.LANGUAGE, locale.getLanguage());
    this.put(Query.COUNTRY, locale.getCountry());
  }

}
