package cloud.tormevex.ninjas.heaphunter.model;

import java.util.Arrays;
import java.util.List;

/**
 * Abstraction for conditions that will terminate descending a reference tree.
 */
public interface TerminateCondition {

	/**
	 * Takes the current node, evaluates some condition to determine if search should continue or not.
	 * @param o last node accessed
	 * @return {@code true} if search should continue, {@code false} otherwise
	 */
	boolean expandReferrers(TreeObject o);


	/**
	 * Terminate searching after max depth reached
	 */
	class MaxDepthTerminator implements TerminateCondition {
		private final int maxDepth;

		public MaxDepthTerminator(int maxDepth) {
			this.maxDepth = maxDepth;
		}

		@Override
		public boolean expandReferrers(TreeObject o) {
			// The bound is inclusive. With maxDepth 8, nodes at depth 8 still expand, so depth 9
			// nodes are created but not expanded.
			return o.depth() <= maxDepth;
		}
	}

	/**
	 * Terminate searching if heap class matches any of a list of supplied packages
	 */
	class PackageMatchingTerminator implements  TerminateCondition{
		private final List<String> packages;

		public PackageMatchingTerminator(String... packages) {
			// Arrays.asList gives a fixed-size view of the varargs.
			this.packages = Arrays.asList(packages);
		}

		public PackageMatchingTerminator(List<String> packages) {
			this.packages = packages;
		}

		@Override
		public boolean expandReferrers(TreeObject o) {
			for (String p: packages) {
				// This is a substring test on the class name, so "com.foo" also matches
				// "com.foobar" and arrays of matching classes.
				if (o.getObject().getClazzName().contains(p)) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Calls the supplied terminators in the order they are supplied. If any returns false,
	 * search ends.
	 */
	class ChainingTerminator implements  TerminateCondition{
			private final TerminateCondition[] terminators;

			public ChainingTerminator(TerminateCondition...terminators) {
					this.terminators = terminators;
			}

			@Override
			public boolean expandReferrers(TreeObject o) {
					for(TerminateCondition t: terminators) {
							// Evaluation stops at the first false, so later terminators are not
							// consulted. An empty chain always expands.
							if (!t.expandReferrers(o)) return false;
					}
					return true;
			}

	}
}
