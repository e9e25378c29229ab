/*
 * Holds one reference chain as its starting HeapObject and walks parent links until null, either
 * to test whether a class name appears on it or to hand each node and its depth to a PathVisitor.
 */
package cloud.tormevex.ninjas.heaphunter.model;

/**
 * Represents a path to the root node of a reference chain
 */
public class Path {
    private final HeapObject root;

    public Path(HeapObject root) {
        this.root = root;
    }

    public boolean contains(HeapObject test) {
        for(HeapObject node=root; node != null; node=node.getParent()) {
            // Matches by class name rather than identity, so any instance of the same class counts
            // as already on the chain.
            if (node.getClazzName().equals(test.getClazzName())) {
                return true;
            }
        }
        return false;
    }

    public void accept(PathVisitor v) throws Exception {
        int depth=0;
        for(HeapObject node = root; node != null; depth++, node=node.getParent()) {
        	v.visit(node, depth);
        }
    }
    
}
