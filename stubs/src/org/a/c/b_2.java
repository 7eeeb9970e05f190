// Stand-in for org.jsoup.select.Elements (obfuscated name `org.a.c.b_2`), handing the work on to the real jsoup.
package org.a.c;

public class b_2 {
    private final org.jsoup.select.Elements elements;

    public b_2(org.jsoup.select.Elements elements) {
        this.elements = elements;
    }

    /** text() */
    public String b() {
        return elements.text();
    }
}
