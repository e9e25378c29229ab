/*
 * Runs the command-line entry point from start to finish and checks the results files it writes.
 * Most tests share the heap dump that Leaker.dump() writes once from a child JVM. The live-pid and
 * help tests start child JVMs of their own. Object labels are matched by regex as a class name
 * followed by "@0x" and hex digits, because ids differ from one dump to the next.
 */
package cloud.tormevex.ninjas.heaphunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApplicationTest {
    private static final String ID = "@0x\\p{XDigit}+";
    /**
     * Quoted because the nested class name holds '.' and '$', which a regex would otherwise treat
     * as metacharacters.
     */
    private static final String INTERESTING = Pattern.quote(Leaker.Interesting.class.getName()) + ID;
    /**
     * Quoted so "[]" is not read as a character class.
     */
    private static final String ARRAY = Pattern.quote("java.lang.Object[]") + ID;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The results file sits next to the heap file under the same name plus a suffix, e.g.
     * "leaker.hprof" + ".results".
     */
    private static String read(File heap, String suffix) throws Exception {
        return Files.readString(Path.of(heap + suffix));
    }

    /**
     * find() lets the pattern match anywhere in the file, and the regex itself is the failure
     * message.
     */
    private static void assertFinds(String regex, String text) {
        assertTrue(regex, Pattern.compile(regex).matcher(text).find());
    }

    @Test
    public void analyseWritesEachMatchWithItsReferrersAndPaths() throws Exception {
        File heap = Leaker.dump();
        Application.main(new String[] { "-f", heap.getPath(), "-t", "shark", "-d", "2",
                "--terminatingPackages", "Stopper", "--highlightedPackages", "Interesting" });

        String results = read(heap, ".results");
        // (?m) makes ^ match at each line start, so this counts one "value: " line for each of the
        // two leaked Strings.
        assertEquals(2, Pattern.compile("(?m)^value: ").matcher(results).results().count());
        assertFinds("(?m)^value: Leaked SHARK fin$", results);
        // Referrers are indented two spaces per level: the String's holder through field value,
        // then the array through slot [0], then the Interesting class through its static KEPT.
        assertFinds("\n  " + INTERESTING + " --> value\n    " + ARRAY + " --> \\[0\\]\n      "
                + INTERESTING + " <Class> --> KEPT\n", results);
        // The paths section runs the same chain the other way, from the class root down to the
        // String, whose own reference is empty.
        assertFinds("paths:\n" + INTERESTING + " <Class> --> KEPT\n  " + ARRAY + " --> \\[0\\]\n    "
                + INTERESTING + " --> value\n      java.lang.String" + ID + " --> \n", results);
        // The Stopper is not expanded past, so its Owner never shows.
        assertFinds("value: stopped shark\n(.*\n){2}  " + Pattern.quote(Leaker.Stopper.class.getName()) + ID
                + " --> value\n    \\.\\.\\.\n", results);
        assertFalse(results.contains("Owner"));
    }

    @Test
    public void objectIdsEachGetTheirOwnResults() throws Exception {
        File heap = Leaker.dump();
        // Every run reads the same dump file, so an id taken from the shared snapshot names the
        // same object in this run.
        String id = Leaker.find(Leaker.Interesting.class).getIdString();
        // Two ids are given, and only the first names an object: it gets its own results file and
        // the second gets none.
        Application.main(new String[] { "-f", heap.getPath(), "-o", id + ",0x1", "-d", "1" });

        assertFinds("source: " + INTERESTING + "\nreferrers: \n  " + ARRAY + " --> \\[0\\]\n",
                read(heap, "." + id + ".results"));
        assertFalse(new File(heap + ".0x1.results").exists());
    }

    @Test
    public void pidDumpsTheLiveJvmAndAnalysesIt() throws Exception {
        // The child builds its leaks, then prints its port and blocks until its standard input
        // closes.
        Process leaker = Leaker.start(Leaker.class.getName(), "listen");
        try {
            // Reading the port waits until the leaks exist, so the dump taken next contains them.
            Leaker.readPort(leaker);
            // The "live" folder is not created beforehand, yet the dump is expected to appear
            // there.
            File heap = new File(folder.getRoot(), "live/live.hprof");
            Application.main(new String[] { "--pid", String.valueOf(leaker.pid()), "-f", heap.getPath(),
                    "-t", "shark", "-d", "1" });

            assertTrue(heap.exists());
            assertTrue(read(heap, ".results").contains("value: Leaked SHARK fin\n"));
        }
        finally {
            // Destroyed in finally so the blocked child does not outlive a failed assertion.
            leaker.destroy();
        }
    }

    @Test
    public void helpExitsZeroAndAnExistingResultsFileIsInvalidUsage() throws Exception {
        // Run in a child JVM so its exit status can be read with waitFor.
        Process help = Leaker.start(Application.class.getName(), "-h");
        // Output is read fully before waitFor, so the child cannot stall on a full pipe.
        assertTrue(new String(help.getInputStream().readAllBytes()).contains("Usage:"));
        assertEquals(0, help.waitFor());

        File heap = folder.newFile("taken.hprof");
        // A results file that already exists makes the run refuse with "Invalid usage" and status
        // 1.
        folder.newFile("taken.hprof.results");
        Process refused = Leaker.start(Application.class.getName(), "-f", heap.getPath());
        assertTrue(new String(refused.getInputStream().readAllBytes()).contains("Invalid usage"));
        assertEquals(1, refused.waitFor());
    }
}
