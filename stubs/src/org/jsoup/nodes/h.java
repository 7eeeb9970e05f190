// Stand-in for org.jsoup.nodes.Element (obfuscated name `org.jsoup.nodes.h`), handing the work on to the real jsoup.
package org.jsoup.nodes;

public class h {
    private final Element element;

    public h(Element element) {
        this.element = element;
    }

    /** wholeText(): the text with its line breaks, which the caller splits into lines */
    public String o() {
        return element.wholeText();
    }

    /** getElementsByTag(String) */
    public org.a.c.b_2 c(String tag) {
        return new org.a.c.b_2(element.getElementsByTag(tag));
    }
}
