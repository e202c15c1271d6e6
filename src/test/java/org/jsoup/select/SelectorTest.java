/*
 * Checks jsoup's CSS selection and its node traversal on small parsed documents, comparing
 * concatenated texts or the visit order against fixed expectations.
 */
package org.jsoup.select;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.junit.Test;

public class SelectorTest {

	/**
	 * Parsing places these in body: div#a holds p.x '1' and section > p '2', and p.x '3' and span
	 * '4' follow it.
	 */
	private final Document doc = Jsoup.parse("<div id=a><p class=x>1</p><section><p>2</p></section></div><p class=x>3</p><span>4</span>");

	private static String texts(Elements elements) {
		StringBuilder texts = new StringBuilder();
		for (Element element : elements) {
			texts.append(element.text());
		}
		return texts.toString();
	}

	@Test
	public void selectsDescendantsGroupsAndCombinedQueries() {
		assertEquals("12", texts(doc.select("div p")));
		assertEquals("1", texts(doc.select("div > p")));
		assertEquals("1234", texts(doc.select("p, span")));
		assertEquals("13", texts(doc.select("p.x")));
		// Only '3' matches, because p.x '1' is a child of div, not of body.
		assertEquals("3", texts(doc.select("body > p.x")));
		assertEquals("2", texts(doc.select("#a").select("section p")));
	}

	@Test
	public void traversesHeadBeforeChildrenAndTailAfter() {
		List<String> visits = new ArrayList<String>();
		new NodeTraversor(new NodeVisitor() {
			public void head(Node node, int depth) {
				visits.add("+" + node.nodeName() + depth);
			}

			public void tail(Node node, int depth) {
				visits.add("-" + node.nodeName() + depth);
			}
		}).traverse(Jsoup.parse("<b>x</b><i></i>").body());
		// Depth starts at 0 for the traversal root, and each tail comes after its node's children.
		assertEquals(List.of("+body0", "+b1", "+#text2", "-#text2", "-b1", "+i1", "-i1", "-body0"), visits);
	}
}
