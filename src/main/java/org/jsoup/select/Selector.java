package org.jsoup.select;

import java.util.Collection;
import java.util.LinkedHashSet;

import org.jsoup.helper.Validate;
import org.jsoup.nodes.Element;

/**
 * Selects a set of elements from a root element, using a CSS selector.
 */
public class Selector {
	private final Evaluator evaluator;
	private final Element root;

	private Selector(String query, Element root) {
		Validate.notNull(query);
		// Trimming before notEmpty rejects a whitespace-only query such as "  ".
		query = query.trim();
		Validate.notEmpty(query);
		Validate.notNull(root);

		this.evaluator = QueryParser.parse(query);
		this.root = root;
	}

	/**
	 * Find elements matching the supplied CSS query, with this element as the starting context (effectively as if this
	 * element were the root for a document containing the specified query). This method is generally used to find a
	 * unique element by ID ({@code #logo}) or to find elements by class (<code>.masthead</code>) or attribute
	 * (<code>a[href]</code>) in the current context.
	 *
	 * @param cssQuery a jsoup {@link QueryParser} query
	 * @param element the root element that establishes scope context for this search
	 * @return the matching elements, empty if none match
	 */
	public static Elements select(String cssQuery, Element element) {
		return new Selector(cssQuery, element).select();
	}

	/**
	 * Find elements matching the supplied CSS query, with the specified elements as the starting context. This method is
	 * generally used to find unique elements in a set.
	 *
	 * @param cssQuery a jsoup {@link QueryParser} query
	 * @param elements the root elements that establish scope context for this search
	 * @return the matching elements, empty if none match
	 */
	public static Elements select(String cssQuery, Iterable<Element> elements) {
		// This overload does not trim. With no elements it returns an empty result without ever
		// parsing the query.
		Validate.notEmpty(cssQuery);
		Validate.notNull(elements);

		// Elements reached from more than one root, e.g. nested roots, are kept once at their
		// first-found position.
		LinkedHashSet<Element> elementSet = new LinkedHashSet<Element>();

		// dedupe elements by original order
		for (Element el: elements) {
			Elements found = select(cssQuery, el);
			elementSet.addAll(found);
		}
		return new Elements(elementSet);
	}

	private Elements select() {
		return Collector.collect(evaluator, root);
	}

	/**
	 * Filters out {@code remove} elements from the {@code source} elements. This emulates the CSS :not selector - with
	 * the difference that the source elements do not need to be in the same HTML tree structure. This allows them to be
	 * in the set {@code body *} but not in the set {@code div}.
	 * 
	 * @param source the original source elements for the initial query
	 * @param remove the elements that were selected from {@code source} that are to be removed (:not)
	 * @return the filtered elements
	 */
	static Elements filterOut(Collection<Element> source, Collection<Element> remove) {
		Elements output = new Elements();

		outer: for (Element el : source) {
			for (Element filter : remove) {
				// Removal compares each pair with equals, so the cost is source size times remove
				// size.
				if (el.equals(filter))
					continue outer;
			}
			output.add(el);
		}
		return output;
	}

	/**
	 * Exception to throw when a selector in invalid.
	 */
	public static class SelectorParseException extends IllegalStateException {
		public SelectorParseException(String msg, Object... params) {
			// msg is a String.format pattern, so a literal percent sign in it must be written as
			// %%.
			super(String.format(msg, params));
		}
	}
}
