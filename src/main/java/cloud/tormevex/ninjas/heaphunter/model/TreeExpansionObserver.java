package cloud.tormevex.ninjas.heaphunter.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Observes node expansion in a tree object
 */
public interface TreeExpansionObserver {
	/**
	 * This relies entirely on the default methods.
	 */
	TreeExpansionObserver NO_OP = new TreeExpansionObserver() {};

	default void preExpand(TreeObject t) { }

	default void postExpand(TreeObject t) { }

	default void terminated(TreeObject t) { }

	/**
	 * Captures all the paths that pass through packages of interest
	 */
	public static class PathBuildingObserver implements TreeExpansionObserver {
		private static final Logger log = LoggerFactory.getLogger(PathBuildingObserver.class);
		private final Set<String> packagesOfInterest = new HashSet<>();
		/**
		 * Keys are in reverse order, so getPaths handles the deepest nodes first.
		 */
		private final TreeMap<Integer,Collection<HeapObject>> nodes = new TreeMap<>(Comparator.reverseOrder());
		private List<Path> paths;

		public PathBuildingObserver(String... packagesOfInterest) {
			this.packagesOfInterest.addAll(Arrays.asList(packagesOfInterest));
		}

		public PathBuildingObserver(Collection<String> packagesOfInterest) {
			this.packagesOfInterest.addAll(packagesOfInterest);
		}

		@Override
		public void preExpand(TreeObject t) {
			// This is checked in preExpand, so nodes are recorded even when the terminator then
			// stops their expansion.
			if (isOfInterest(t)) {
				log.debug("Object of interest found at depth {}", t.depth());
				addNode(t);
			}
		}

		private void addNode(TreeObject t) {
			if (!nodes.containsKey(t.depth())) {
				nodes.put(t.depth(), new ArrayList<>());
			}
			nodes.get(t.depth()).add(t.getObject());
		}

		private boolean isOfInterest(TreeObject t) {
			for (String p: packagesOfInterest) {
				if (t.getObject().getClazzName().contains(p)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Returns a list of paths through the heap that contain an object of interest
		 * @return list of paths starting at an instance (or clazz) of interest, deepest first
		 */
		public List<Path> getPaths() {
			// The result is cached after the first call. Nodes recorded by later expansion are not
			// reflected.
			if (paths != null) {
				return paths;
			}
			paths = new ArrayList<>();

			nodes.entrySet().forEach(e -> e.getValue().forEach(o -> {
				// Deeper nodes come first, so a shallower node whose class already appears on an
				// earlier path gets no path of its own.
				if (!alreadyInPath(o)) {
					paths.add(new Path(o));
				}
			}));		
			return paths;
		}
		
		private boolean alreadyInPath(HeapObject o) {
			if (paths == null) return false;
			for (Path p: paths) {
				if (p.contains(o)) return true;
			}
			return false;
		}
	}
}
