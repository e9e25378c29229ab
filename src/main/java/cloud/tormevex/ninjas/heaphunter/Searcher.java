/*
 * Expands the referrer tree of each object named by id with -o and writes each result to its own
 * file beside the heap file. For each id it looks the object up in the snapshot, skips anything
 * that is not a plain object, expands it under depth and package stop rules while collecting
 * paths, then writes the tree and the paths. run sums the per-object results, so it returns the
 * number of ids that resolved to objects.
 */
package cloud.tormevex.ninjas.heaphunter;

import cloud.tormevex.ninjas.heaphunter.model.CandidateString;
import cloud.tormevex.ninjas.heaphunter.model.Path;
import cloud.tormevex.ninjas.heaphunter.model.PathVisitor;
import cloud.tormevex.ninjas.heaphunter.model.TerminateCondition;
import cloud.tormevex.ninjas.heaphunter.model.TreeExpansionObserver;
import cloud.tormevex.ninjas.heaphunter.model.TreeVisitor;

import com.sun.tools.hat.internal.model.JavaHeapObject;
import com.sun.tools.hat.internal.model.JavaObject;
import com.sun.tools.hat.internal.model.Snapshot;

import java.io.BufferedWriter;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Searcher implements Operation {

    private static final Logger log = LoggerFactory.getLogger(Searcher.class);
    private final Parameters params;
    private final Snapshot snapshot;

    public Searcher(Snapshot snapshot, Parameters params) {
        this.params = params;
        this.snapshot = snapshot;
    }

    @Override
    public int run() throws Exception {
        int count = 0;
        for (String o : params.getSearchObjectIds()) {
            count += doSearch(o);
        }
        return count;
    }

    private int doSearch(String objectId) throws Exception {
        log.info("Expanding referrers tree for {}", objectId);
        // A null result fails the instanceof test below, so an unresolved id is logged and counted
        // as 0 like any non-object.
        JavaHeapObject heapObject = snapshot.findThing(objectId);
        if (!(heapObject instanceof JavaObject)) {
            log.error("Heap item {} is not an Object.", objectId);
            return 0;
        }

        TerminateCondition terminator =
                new TerminateCondition.ChainingTerminator(
                        new TerminateCondition.MaxDepthTerminator(params.getMaxWalkDepth()),
                        new TerminateCondition.PackageMatchingTerminator(params.getTerminatingPackages()));

        TreeExpansionObserver.PathBuildingObserver pathBuilder =
                new TreeExpansionObserver.PathBuildingObserver(params.getPackagesOfInterest());
        // Wrapped without a target so the same expansion and writing code used for string matches
        // can be reused for an arbitrary object.
        CandidateString object = new CandidateString(null, (JavaObject) heapObject);
        object.expand(pathBuilder, terminator);
        // Opened only after expansion, so skipped ids get no file and an exception during
        // expansion leaves none behind.
        BufferedWriter writer = Files.newBufferedWriter(params.getOutputPath(objectId), StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING);
        // Snippet width is fixed at 80 here rather than taken from -w.
        object.accept(new TreeVisitor.WriterVisitor(writer, 80));

        List<Path> paths = pathBuilder.getPaths();

        log.info("Found {} paths", paths.size());
        writer.write("paths:\n");
        for (Path p : paths) {
            p.accept(new PathVisitor.WriterVisitor(writer));
            writer.write("\n\n");
        }

        writer.flush();
        writer.close();
        // Each expanded object counts 1 however many paths it had.
        return 1;
    }
}
