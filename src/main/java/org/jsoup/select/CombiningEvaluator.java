package org.jsoup.select;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Element;

/**
 * Base combining (and, or) evaluator.
 */
abstract class CombiningEvaluator extends Evaluator {
	/**
	 * Evaluators run in list order, and And and Or stop at the first result that decides the
	 * outcome, so earlier entries are tested first.
	 */
	final List<Evaluator> evaluators;

	CombiningEvaluator() {
		super();
		evaluators = new ArrayList<Evaluator>();
	}

	CombiningEvaluator(Collection<Evaluator> evaluators) {
		this();
		this.evaluators.addAll(evaluators);
	}

	static final class And extends CombiningEvaluator {
		And(Collection<Evaluator> evaluators) {
			super(evaluators);
		}

		And(Evaluator... evaluators) {
			this(Arrays.asList(evaluators));
		}

		@Override
			public boolean matches(Element root, Element node) {
				// An And with no evaluators matches every node because the loop never returns
				// false.
				for (Evaluator evaluator : evaluators) {
					if (!evaluator.matches(root, node))
						return false;
				}
				return true;
			}

		@Override
			public String toString() {
				// Evaluators print joined by single spaces, e.g. tag then class gives "div .x".
				return StringUtil.join(evaluators, " ");
			}
	}

	static final class Or extends CombiningEvaluator {
		/**
		 * Creates an Or evaluator from the initial evaluators. More than one of them are first combined into a
		 * single And evaluator, so that all of them must pass for that branch; further alternatives are added
		 * with {@link #add(Evaluator)}.
		 *
		 * @param evaluators initial evaluators
		 */
		Or(Collection<Evaluator> evaluators) {
			// With [a, b] this stores one And branch, so matches means a AND b; a later add(c)
			// gives (a AND b) OR c.
			if (evaluators.size() > 1)
				this.evaluators.add(new And(evaluators));
			else // 0 or 1
				this.evaluators.addAll(evaluators);
		}

		public void add(Evaluator e) {
			evaluators.add(e);
		}

		@Override
			public boolean matches(Element root, Element node) {
				// An Or built from an empty collection matches nothing.
				for (Evaluator evaluator : evaluators) {
					if(evaluator.matches(root, node))
						return true;
				}
				return false;
			}

		@Override
			public String toString() {
				String format = ":or%s";
				return String.format(format, evaluators);
			}
	}
}
