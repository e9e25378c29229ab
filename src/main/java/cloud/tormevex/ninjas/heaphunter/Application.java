package cloud.tormevex.ninjas.heaphunter;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;
import com.sun.tools.hat.internal.model.Snapshot;

import java.io.File;
import java.nio.file.Path;

public class Application {

    /**
     * With --pid a live dump is taken into the heap file first; otherwise the existing file is
     * opened. A non-empty --objects list selects Searcher, otherwise Analyser. Any failure exits
     * with status 1.
     */
    public static void main(String[] args) throws Exception {
        try {
            Parameters params = parseCmdLineArgs(args);
            Snapshot snapshot =
                    params.getPid() != null ? // means we want to snapshot first
                            Snapshotter.snapshot(params.getPid(), params.getHeapFile()) :
                            Snapshotter.open(params.getHeapFile());

            Operation operation =
                    params.isSearchOperation() ? new Searcher(snapshot, params) : new Analyser(snapshot, params);

            operation.run();
        }
        catch (ParameterException e) {
            System.out.println("Invalid usage. Run with -h for help.");
            System.out.println(">> " + e.getMessage());
            System.exit(1);
        }
        catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }


    /**
     * File checks run here, before any dump or scan, so an existing file stops the run early and
     * is reported as invalid usage.
     */
    private static Parameters parseCmdLineArgs(String[] args) throws ParameterException {
        Parameters params = new Parameters();
        JCommander jCommander = new JCommander(params, args);
        // Help exits with status 0 before any file check.
        if (params.showHelp()) {
            jCommander.usage();
            System.exit(0);
        }
        if (!params.isOverwrite()) {
            // A dump would replace the heap file, so it must not already exist.
            if (params.getPid() != null) {
                // if doing a Snapshot and we don't want to overwrite, better check it!
                failIfFileExists(params.getHeapFile());
            }
            if (params.isAnalyseOperation()) {
                // if doing a default, overall analysis, then just check that results file does not exist
                failIfFileExists(params.getOutputPath());
            }
            else {
                // if doing a List (specific object search, then we need to check output file for
                // each object we are going to scan
                for (String oid : params.getSearchObjectIds()) {
                    failIfFileExists(params.getOutputPath(oid));
                }
            }
        }
        return params;
    }

    private static void failIfFileExists(Path file) {
        failIfFileExists(file.toFile());
    }

    private static void failIfFileExists(File file) {
        if (file.exists()) {
            throw new ParameterException(String.format(
                    "File '%s' already exists. Use --overwrite to overwrite existing files.", file));
        }
    }

}
