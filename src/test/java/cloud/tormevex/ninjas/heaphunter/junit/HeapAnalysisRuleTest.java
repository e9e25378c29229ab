/*
 * Drives HeapAnalysisRule directly, with an empty test statement, against a live child JVM that
 * the pid supplier locates by its listening port. A test description without GenerateHeapAnalysis
 * must leave the output folder empty. One that carries it must leave only a results file, with no
 * dump beside it, containing the leaked String.
 */
package cloud.tormevex.ninjas.heaphunter.junit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cloud.tormevex.ninjas.heaphunter.Leaker;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public class HeapAnalysisRuleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Never called; it exists only so its annotation can be read reflectively and attached to a
     * test description.
     */
    @GenerateHeapAnalysis(value = "shark", maxDepth = 1)
    private void annotated() {
    }

    @Test
    public void onlyAnAnnotatedTestLeavesResultsAndNoDump() throws Throwable {
        Process leaker = Leaker.start(Leaker.class.getName(), "listen");
        // The port is how the pid supplier tells the child JVM apart.
        int port = Leaker.readPort(leaker);
        // This JVM holds a connection to the port too: the listening Leaker must be the one dumped.
        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // Results are written to the temporary folder, which starts empty.
            HeapAnalysisRule rule = new HeapAnalysisRule(
                    new HeapAnalysisRule.LocalTomcatProcessPidSupplier(port),
                    folder.getRoot().toPath());
            Statement test = new Statement() {
                @Override
                public void evaluate() {
                }
            };

            // This description has no annotation, so the rule must do nothing.
            rule.apply(test, Description.createTestDescription(getClass(), "plain")).evaluate();
            assertArrayEquals(new String[0], folder.getRoot().list());

            rule.apply(test, Description.createTestDescription(getClass(), "leaks",
                    getClass().getDeclaredMethod("annotated").getAnnotation(GenerateHeapAnalysis.class))).evaluate();
            File[] left = folder.getRoot().listFiles();
            // Exactly one file remains: the results, while the .hprof it was made from is gone.
            assertEquals(1, left.length);
            assertTrue(left[0].getName().endsWith(".hprof.results"));
            assertTrue(Files.readString(left[0].toPath()).contains("value: Leaked SHARK fin\n"));
        }
        finally {
            // The child waits on standard input, so it is destroyed here or it would keep running.
            leaker.destroy();
        }
    }
}
