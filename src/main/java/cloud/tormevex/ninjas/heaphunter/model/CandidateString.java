package cloud.tormevex.ninjas.heaphunter.model;

import com.sun.tools.hat.internal.model.JavaObject;

/**
 * Extension of {@link TreeObject} that will match the supplied String value.
 * It should be a leaf of the reference chain.
 */
public class CandidateString extends TreeObject {
	private final String searchString;

	public CandidateString(String searchString, JavaObject source) {
		// With no parent it has depth 0 and starts the walk. Its HeapObject has no parent either,
		// so getReference returns "".
		super(null, source);
		this.searchString = searchString;
	}

	public String getSearchString() {
		return searchString;
	}
	
	@Override
	public void accept(TreeVisitor v) throws Exception {
		// This visits itself through the CandidateString overload. The referrers are then visited
		// through their own accept.
		v.visit(this);
		
		// "walk" the referrers from here as well
		for (TreeObject r : referrers) {
			r.accept(v);
		}
	}
}
