package cloud.tormevex.ninjas.heaphunter.model;

import cloud.tormevex.ninjas.heaphunter.util.Util;

import com.sun.tools.hat.internal.model.JavaHeapObject;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a Java Heap object in order to walk upstream through the references
 * to the GC Root. Child/parent relationships reflect that relationship.
 */
public class TreeObject {
    private static final Logger log = LoggerFactory.getLogger(TreeObject.class);
    private final TreeObject parent;
    private boolean terminated = false;
    private final HeapObject object;
    /**
     * This is package-private so that CandidateString.accept can walk the same list.
     */
    final List<TreeObject> referrers = new ArrayList<>();
    private final int depth;

    TreeObject(TreeObject parent, JavaHeapObject source) {
        this.parent = parent;
        // The HeapObject's parent mirrors the tree parent, so getReference names the link from
        // this referrer to the object it was found from.
        this.object = new HeapObject(source, parent == null ? null : parent.getObject());
        // Depth counts hops from the start node: 0 with no parent, otherwise the parent's depth
        // plus one.
        this.depth = parent == null ? 0 : parent.depth() + 1;
    }

    /**
     * Expand all the referrers of this object recursively, inspecting each one.
     * @param observer notified before and after expansion and on termination
     * @param terminator decides whether referrers of a node are expanded
     */
    public void expand(TreeExpansionObserver observer, TerminateCondition terminator) {
    	log.debug("Expanding referrers at depth {}", depth);
    	// preExpand fires for every node, including those the terminator then refuses to expand.
    	observer.preExpand(this);
        if (!terminator.expandReferrers(this)) {
            log.debug("Termination condition reached at depth {}. Not expanding.", depth);
            // This flag lets report writers mark the chain as cut off here.
            this.terminated = true;
            observer.terminated(this);
            return;
        }

        // All direct referrers are created before any is expanded. Each one is then expanded
        // depth-first in list order.
        Util.toStream(object.getSource().getReferers()).forEach(r -> {
           
            if (hasAncestor(r)) {
                log.debug("Cycle detected.");
                return;
            }
            TreeObject t = new TreeObject(this, r);
            referrers.add(t);
        });

        referrers.forEach(r -> r.expand(observer, terminator));
        observer.postExpand(this);
    }

    public int depth() { return depth; }
    public boolean hasAncestor(JavaHeapObject obj) {
        // This is an identity check against this node and every node above it.
        return object.getSource() == obj || (parent != null && parent.hasAncestor(obj));
    }
    
    public HeapObject getObject() { return object; }
    
    public boolean isTerminated() {
    	return terminated;
    }
    
    // support the visitor pattern
    public void accept(TreeVisitor v) throws Exception {
        // The order is pre-order: this node, then each referrer's whole subtree.
        v.visit(this);
        
        // we "walk" the tree from here
        for (TreeObject r : referrers) {
            r.accept(v);
        }
    }    
}
