/*
 * Scans every object in a heap snapshot for String instances whose text contains the search
 * target, ignoring case, and writes one report per match to a single results file. For each match
 * it expands the referrer tree under a combined package and depth stop rule, gathers paths through
 * packages of interest during that expansion, then writes the tree followed by the paths. The stop
 * rule and both writers are built once and shared by all matches, while a new path builder is made
 * for each match. Returns the number of matches written.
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
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Analyser implements Operation {

    private static final Logger log = LoggerFactory.getLogger(Analyser.class);

    private final Parameters params;
    private final Snapshot snapshot;

    public Analyser(Snapshot snapshot, Parameters params) {
        this.snapshot = snapshot;
        this.params = params;
    }

    @Override
    public int run() throws Exception {

        // CREATE with TRUNCATE_EXISTING replaces any earlier results file; Application stops
        // before this point if the file exists and --overwrite was not given.
        BufferedWriter writer = Files.newBufferedWriter(params.getOutputPath(), StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING);

        // Joins the terminating-package rule and the max-depth rule into the one stop condition
        // used for every match.
        TerminateCondition terminator =
                new TerminateCondition.ChainingTerminator(
                        new TerminateCondition.PackageMatchingTerminator(params.getTerminatingPackages()),
                        new TerminateCondition.MaxDepthTerminator(params.getMaxWalkDepth()));

        TreeVisitor treeWriter = new TreeVisitor.WriterVisitor(writer, params.getValueWindowSize());
        PathVisitor pathWriter = new PathVisitor.WriterVisitor(writer);

        log.info("Scanning for {}s...", params.getSearchString());
        Enumeration<JavaHeapObject> allTheThings = snapshot.getThings();

        // Counts matching strings only; skipped heap objects are not counted.
        int count = 0;
        while (allTheThings.hasMoreElements()) {
            JavaHeapObject o = allTheThings.nextElement();
            if (!isCandidate(o)) continue;
            TreeExpansionObserver.PathBuildingObserver pathBuilder =
                    new TreeExpansionObserver.PathBuildingObserver(params.getPackagesOfInterest());

            CandidateString candidateString = new CandidateString(params.getSearchString(), (JavaObject) o);
            log.info("Found {}", candidateString.getObject().getIdString());
            // expand feeds pathBuilder as it walks the referrers, so getPaths is read only
            // afterwards; accept then writes the expanded tree.
            candidateString.expand(pathBuilder, terminator);
            candidateString.accept(treeWriter);

            writer.write("paths:\n");
            List<Path> paths = pathBuilder.getPaths();
            if (paths.size() == 0) {
                writer.write("<none>");
            }
            for (Path p : paths) {
                p.accept(pathWriter);
                writer.write("\n");
            }
            // Blank lines separate one match's report from the next in the shared file.
            writer.write("\n\n");
            ++count;
        }

        log.info("Found {} candidates.", count);
        log.info("Output written to '{}'", params.getOutputPath());
        writer.flush();
        writer.close();

        return count;

    }


    /**
     * Both sides are upper-cased before contains, so a target of shark matches text containing
     * SHARK or Shark; only plain objects whose class is String qualify.
     */
    private boolean isCandidate(JavaHeapObject o) {
        return (o instanceof JavaObject) &&
                o.getClazz().isString() && o.toString().toUpperCase()
                        .contains(this.params.getSearchString().toUpperCase());
    }
}
