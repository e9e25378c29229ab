/*
 * Checks the tree model on the shared Leaker dump: the terminate conditions that decide whether a
 * node's referrers get expanded, the loop check in CandidateString.expand, path building by
 * PathBuildingObserver, and the reference and class names of HeapObject. findObjects locates the
 * heap objects once, and every test builds its own tree nodes over them. Each test only reads the
 * dump, so the order in which tests run does not matter.
 */
package cloud.tormevex.ninjas.heaphunter.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cloud.tormevex.ninjas.heaphunter.Leaker;

import com.sun.tools.hat.internal.model.JavaHeapObject;
import com.sun.tools.hat.internal.model.JavaObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs on the shared Leaker dump: string <- interesting.value <- KEPT[0] <- Interesting.KEPT,
 * owner <- KEPT[1] and KEPT <- KEPT[2].
 */
public class ModelTest {
    private static JavaObject string;
    private static JavaHeapObject interesting;
    private static JavaHeapObject kept;
    private static JavaHeapObject owner;

    @BeforeClass
    public static void findObjects() throws Exception {
        interesting = Leaker.find(Leaker.Interesting.class);
        // Interesting has one instance field, value, and Object adds none, so field 0 is the
        // leaked String.
        string = (JavaObject) ((JavaObject) interesting).getFields()[0];
        // The first referrer of the Interesting object is the KEPT array, which holds it in slot
        // 0.
        kept = interesting.getReferers().nextElement();
        owner = Leaker.find(Leaker.Owner.class);
    }

    @Test
    public void terminatorsStopPastMaxDepthOnAPackageAndAtTheFirstRefusal() {
        // Chain: candidate, then first (the Interesting object), then second (the array).
        CandidateString candidate = new CandidateString("shark", string);
        TreeObject first = new TreeObject(candidate, interesting);
        TreeObject second = new TreeObject(first, kept);

        // A limit of 1 lets the node one step from the candidate expand and refuses the node two
        // steps away.
        TerminateCondition depth = new TerminateCondition.MaxDepthTerminator(1);
        assertTrue(depth.expandReferrers(first));
        assertFalse(depth.expandReferrers(second));

        // The package terminator refuses the node whose class name contains "Interesting" and
        // expands the Object[] node.
        TerminateCondition packages = new TerminateCondition.PackageMatchingTerminator("Interesting");
        assertFalse(packages.expandReferrers(first));
        assertTrue(packages.expandReferrers(second));

        assertTrue(new TerminateCondition.ChainingTerminator(depth, packages).expandReferrers(candidate));
        // The second condition throws if it is asked at all, so the depth refusal must end the
        // chain there.
        assertFalse(new TerminateCondition.ChainingTerminator(depth, o -> {
            throw new AssertionError("asked after a refusal");
        }).expandReferrers(second));
    }

    @Test
    public void expandSkipsAReferrerAlreadyOnTheChain() {
        CandidateString candidate = new CandidateString("shark", string);
        // With depth 2 the tree reaches candidate, then the Interesting object, then the array.
        candidate.expand(TreeExpansionObserver.NO_OP, new TerminateCondition.MaxDepthTerminator(2));

        // The array's referrers are the Interesting class (static KEPT) and the array itself (slot
        // 2); the self-reference is already on the chain, so only the class node remains.
        TreeObject keptNode = candidate.referrers.get(0).referrers.get(0);
        assertSame(kept, keptNode.getObject().getSource());
        assertEquals(1, keptNode.referrers.size());
        assertSame(interesting.getClazz(), keptNode.referrers.get(0).getObject().getSource());
    }

    @Test
    public void pathsComeDeepestFirstAndSkipNodesAlreadyOnAPath() throws Exception {
        CandidateString candidate = new CandidateString("shark", string);
        TreeObject onPath = new TreeObject(candidate, interesting);
        TreeObject deepest = new TreeObject(onPath, kept);
        TreeObject apart = new TreeObject(candidate, owner);
        TreeExpansionObserver.PathBuildingObserver observer =
                new TreeExpansionObserver.PathBuildingObserver("Interesting", "Object[]", "Owner");
        // Nodes are offered in the order candidate, onPath, apart, deepest; onPath lies on
        // deepest's chain, so it yields no path of its own.
        for (TreeObject t : List.of(candidate, onPath, apart, deepest)) {
            observer.preExpand(t);
        }

        List<Path> paths = observer.getPaths();
        assertEquals(2, paths.size());
        assertSame(deepest.getObject(), start(paths.get(0)));
        assertSame(apart.getObject(), start(paths.get(1)));
    }

    /**
     * A path visits its starting node first, so the first node accepted is that start.
     */
    private static HeapObject start(Path path) throws Exception {
        List<HeapObject> nodes = new ArrayList<>();
        path.accept((node, depth) -> nodes.add(node));
        return nodes.get(0);
    }

    @Test
    public void referencesAndClassNames() {
        // The second argument is the object the first one holds; the reference is the field, slot
        // or static through which it holds it.
        HeapObject stringNode = new HeapObject(string, null);
        HeapObject keptNode = new HeapObject(kept, new HeapObject(interesting, null));
        HeapObject classNode = new HeapObject(interesting.getClazz(), new HeapObject(kept, null));

        assertEquals("", stringNode.getReference());
        assertEquals("value", new HeapObject(interesting, stringNode).getReference());
        assertEquals("[0]", keptNode.getReference());
        assertEquals("KEPT", classNode.getReference());
        // The Owner object holds no reference to the String, which gives "??".
        assertEquals("??", new HeapObject(owner, stringNode).getReference());

        // The array class shows as "java.lang.Object[]", not as the "[L...;" form, and a class
        // object shows its own name rather than java.lang.Class.
        assertEquals("java.lang.Object[]", keptNode.getClazzName());
        assertEquals(Leaker.Interesting.class.getName(), classNode.getClazzName());
        assertEquals(Leaker.Interesting.class.getName(), new HeapObject(interesting, null).getClazzName());
    }
}
