// Stand-in for org.jsoup.nodes.Document (obfuscated; the app never names this type), handing the work on to the real jsoup.
package org.jsoup.nodes;

public class g {
    private final Document document;

    public g(Document document) {
        this.document = document;
    }

    /** body() */
    public h b() {
        return new h(document.body());
    }
}
