/*
 * Holds command-line options bound by JCommander through the @Parameter annotations, with defaults
 * in the field initialisers, plus a Builder for making an instance in code. Getters derive output
 * file names from the heap file path and decide the mode: no -o objects means a whole-heap
 * analysis, otherwise a search of the listed objects. Application parses into it, checks output
 * files, then passes it to the chosen Operation.
 */
package cloud.tormevex.ninjas.heaphunter;

import cloud.tormevex.ninjas.heaphunter.util.CsvStringListConverter;

import com.beust.jcommander.Parameter;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Parameters {

    public static Builder create() {
        return new Builder();
    }

    /**
     * Used as the depth limit of the stop condition; 8 unless -d is given.
     */
    @Parameter(names = {"-d", "--depth"}, description = "The maximum depth to walk the referrers tree.")
    private int maxWalkDepth = 8;

    @Parameter(names = {"-f", "--heap"}, required = true,
            description =
                    "The heap file to hunt in. If --pid is not provided, will attempt to open it as a heap file. " +
                            "If --pid is provided, will use it as the location to output the heapdump to.")
    private String heapFile;

    @Parameter(names = "--overwrite", description = "Whether to overwrite existing files or not.")
    private boolean overwrite;

    @Parameter(names = "--pid", description = "The process ID of the process to take the heap dump from.")
    private String pid;

    /**
     * Target used when -t is omitted.
     */
    @Parameter(names = {"-t", "--target"}, description = "The target to hunt for in the heap dump.")
    private String searchString = "SHARK";

    /**
     * The CSV converter turns one -o value into an array; the field stays null when -o is omitted.
     */
    @Parameter(names = {"-o", "--objects"}, converter = CsvStringListConverter.class,
            description = "Specific objects to expand in the heap.")
    private String[] searchObjects;

    @Parameter(names = {"-w", "--window"}, description = "The size of the String snippet to include in the output.")
    private int valueWindowSize = 60;

    @Parameter(names = {"-h", "--help"}, description = "Show this help and exit.", help = true)
    private boolean help;

    @Parameter(names = "--terminatingPackages", converter = CsvStringListConverter.class,
            description = "Comma-separated list of packages to stop at when walking the tree of referrers.")
    private String[] terminatingPackages = {
            "org.apache.xerces.dom",
            "org.apache.catalina.loader"
    };

    @Parameter(names = "--highlightedPackages", converter = CsvStringListConverter.class,
            description = "Comma-separated list of packages of interest to use when extracting paths from the tree.")
    private String[] packagesOfInterest = { "atlassian" };


    public Integer getMaxWalkDepth() {
        return maxWalkDepth;
    }

    /**
     * Null only when no heap file was set; -f is required on the command line, but a Builder
     * without withHeapFile leaves it unset.
     */
    public File getHeapFile() {
        return heapFile == null ? null : new File(heapFile);
    }

    public String getPid() {
        return pid;
    }

    /**
     * Appends .results to the heap file path, e.g. -f dumps/app.hprof gives
     * dumps/app.hprof.results.
     */
    public Path getOutputPath() {
        return FileSystems.getDefault().getPath(getHeapFile() + ".results");
    }

    /**
     * Inserts the object id, e.g. id 0x7f00 gives dumps/app.hprof.0x7f00.results, so each searched
     * object gets its own file.
     */
    public Path getOutputPath(String objectId) {
        return FileSystems.getDefault().getPath(getHeapFile() + "." + objectId + ".results");
    }

    public String getSearchString() {
        return searchString;
    }

    public boolean showHelp() {
        return help;
    }

    public int getValueWindowSize() {
        return valueWindowSize;
    }

    public List<String> getTerminatingPackages() {
        return Arrays.asList(terminatingPackages);
    }

    public List<String> getPackagesOfInterest() {
        return Arrays.asList(packagesOfInterest);
    }

    /**
     * Callers use this only in search mode, since searchObjects is null when -o was not given.
     */
    public List<String> getSearchObjectIds() {
        return Arrays.asList(searchObjects);
    }

    /**
     * An empty array also counts as analysis, e.g. a Builder with no inspectingObject calls.
     */
    public boolean isAnalyseOperation() {
        return searchObjects == null || searchObjects.length == 0;
    }

    public boolean isSearchOperation() {
        return !isAnalyseOperation();
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    /**
     * Sets heap file, depth, target and object ids; other options keep the Parameters initialiser
     * defaults, while an unset target becomes null rather than the parsed default.
     */
    public static class Builder {

        private String file;
        private int depth = 8;
        private String searchString;
        private List<String> objectIds = new ArrayList<>();

        public Builder withHeapFile(String file) {
            this.file = file;
            return this;
        }

        public Builder walkToDepth(int depth) {
            this.depth = depth;
            return this;
        }

        public Builder searchingFor(String searchString) {
            this.searchString = searchString;
            return this;
        }

        public Builder inspectingObject(String objectId) {
            this.objectIds.add(objectId);
            return this;
        }

        public Parameters build() {
            Parameters result = new Parameters();
            result.maxWalkDepth = depth;
            result.heapFile = file;
            result.searchString = searchString;
            // toArray always yields an array, so an empty id list selects analysis mode.
            result.searchObjects = objectIds.toArray(new String[objectIds.size()]);
            return result;
        }
    }
}
