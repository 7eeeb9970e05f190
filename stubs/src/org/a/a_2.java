// Stand-in for org.jsoup.Jsoup (obfuscated name `org.a.a_2`), handing the work on to the real jsoup.
package org.a;

public class a_2 {
    /** parse(String) */
    public static org.jsoup.nodes.g a(String html) {
        return new org.jsoup.nodes.g(org.jsoup.Jsoup.parse(html));
    }
}
