/*
 * Checks Parameters both as its builder makes it and as JCommander fills it from arguments. The
 * tests cover the results path derived from the heap file, the switch between search and analyse
 * chosen by the object id list, and which command-line defaults the builder keeps.
 */
package cloud.tormevex.ninjas.heaphunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.beust.jcommander.JCommander;

import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

public class ParametersTest {

    @Test
    public void resultsGoNextToTheHeapFile() {
        Parameters params = Parameters.create().withHeapFile("dump.hprof").build();
        // With an object id, "." plus the id goes between the heap file name and ".results".
        assertEquals(Paths.get("dump.hprof.results"), params.getOutputPath());
        assertEquals(Paths.get("dump.hprof.0xab.results"), params.getOutputPath("0xab"));
    }

    @Test
    public void anObjectListSelectsSearchOtherwiseAnalyse() {
        Parameters search = new Parameters();
        // The JCommander constructor parses the arguments straight into the object, and the list
        // converter splits "-o" on commas.
        new JCommander(search, "-f", "dump.hprof", "-o", "0x1,0x2");
        assertTrue(search.isSearchOperation());
        assertEquals(List.of("0x1", "0x2"), search.getSearchObjectIds());

        Parameters analyse = new Parameters();
        // An empty "-o" converts to an empty list, which selects analyse.
        new JCommander(analyse, "-f", "dump.hprof", "-o", "");
        assertTrue(analyse.isAnalyseOperation());
    }

    @Test
    public void builderKeepsTheCommandLineDefaultsButTheTarget() {
        Parameters params = Parameters.create().withHeapFile("dump.hprof").build();
        assertEquals(Integer.valueOf(8), params.getMaxWalkDepth());
        // No target was set through the builder, so the search string stays null.
        assertNull(params.getSearchString());
        assertEquals(List.of("atlassian"), params.getPackagesOfInterest());
        assertTrue(params.isAnalyseOperation());
        // Giving an object id selects search even without a heap file.
        assertTrue(Parameters.create().inspectingObject("0x1").build().isSearchOperation());
    }
}
