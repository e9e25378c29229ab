package cloud.tormevex.ninjas.heaphunter.junit;

import cloud.tormevex.ninjas.heaphunter.Analyser;
import cloud.tormevex.ninjas.heaphunter.Parameters;
import cloud.tormevex.ninjas.heaphunter.Snapshotter;

import com.sun.tools.hat.internal.model.Snapshot;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Hook into the Test lifecycle and perform a heap analysis post-test. This rule should
 * be combined with the {@link GenerateHeapAnalysis} annotation.
 * </p>
 *
 * <p>
 * For example :
 * <pre>
 * 
 * public class LocalHostTest {
 *   {@literal @}Rule
 *   public HeapAnalysisRule ruleTestClassName =
 *   	new HeapAnalysisRule(new HeapAnalysisRule.LocalTomcatProcessPidSupplier(8888));
 *   
 *   {@literal @}Test
 *   {@literal @}GenerateHeapAnalysis("SHARK")
 *   public void testClassName() {
 *       // do something here that you think might cause a memory leak
 *   }
 * 
 * }
 * 
 * </pre>
 * </p>
 * 
 * <p/>
 * This rule can also be used as a {@code ClassRule}.
 *
 * @see GenerateHeapAnalysis
 */
public class HeapAnalysisRule implements TestRule {
	/** 
	 * Set system property {@code heapanalysis.output.dir} to control where heap files
	 * are written to, note that this is ignored if an output location is supplied via the {@link #HeapAnalysisRule(Supplier, Path)} constructor.
	 */
    private static final String OUTPUT_LOCATION_SYSPROP = "heapanalysis.output.dir";
    private static final Logger log = LoggerFactory.getLogger(HeapAnalysisRule.class);
    private final Supplier<String> pidSupplier;
    private final Path outputLocation;

    /**
     * Create a new instance writing hprof files to a unique temporary directory. The
     * {@code pidSupplier} parameter must not be {@code null}.
     */
    public HeapAnalysisRule(@Nonnull Supplier<String> pidSupplier) {
        this(pidSupplier, null);
    }

    /**
     * Create a new instance writing hprof files to the specified
     * {@code outputDirectory}. The {@code outputDirectory} is not validated by this
     * method, so exceptions may occur when this rule is applied to individual tests.
     * <p/>
     * The {@code outputDirectory} parameter may be {@code null}. The
     * {@code pidSupplier} parameter must not be {@code null}.
     */
    @SuppressWarnings("WeakerAccess")
	public HeapAnalysisRule(@Nonnull Supplier<String> pidSupplier, @Nullable Path outputDirectory) {
    	this.pidSupplier = Objects.requireNonNull(pidSupplier, "A PID supplier is required");
        this.outputLocation = outputDirectory;
    }

    /**
     * Writes out a heap dump of the running application's heap, and performs an
     * analysis on the dump as specified in
     * {@link GenerateHeapAnalysis}. If a test is executed which doesn't have a
     * {@link GenerateHeapAnalysis} annotation, this statement is a no-op.
     */
    @Override
    public Statement apply(Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // The test body runs first so the dump shows the heap it leaves behind. If the
                // test throws, no dump or analysis happens.
                base.evaluate();

                final GenerateHeapAnalysis generateAnalysis = description.getAnnotation(GenerateHeapAnalysis.class);
                // Tests without the annotation get only the plain test run.
                if (generateAnalysis == null)
                    return;

                String pid = pidSupplier.get();
                // A null PID means no process was found. The test still passes, just without
                // analysis.
                if (pid == null) {
                	log.debug("No PID found. Skipping heap analysis");
                    return;
                }

                // This is resolved for each test. With no constructor directory and no system
                // property, every annotated test gets a new temporary directory.
                final Path outputDirectory = getOutputLocation();
                // The name is built from the test class, the method and a 17-digit UTC stamp. The
                // same test run twice within one millisecond would reuse the name.
                String filename = String.format("%s-%s-%s.hprof",
                        description.getTestClass().getSimpleName(),
                        description.getMethodName(),
                        timestamp());
                File heapFile = outputDirectory.resolve(filename).toFile();
                Snapshot snapshot = Snapshotter.snapshot(pid, heapFile);
                
                Analyser analyser = new Analyser(snapshot, Parameters.create()
                		.withHeapFile(heapFile.getCanonicalPath())
                		.walkToDepth(generateAnalysis.maxDepth())
                		.searchingFor(generateAnalysis.value())
                		.build());
                // The dump is deleted only after run returns. An exception from the snapshot or
                // the analysis leaves the file on disk.
                analyser.run();
                
                // remove the heap dump
                heapFile.delete();
            }
        };
    }

    /**
     * Precedence is the constructor directory, then the system property, then a new temporary
     * directory. The property is read on every call.
     */
    private Path getOutputLocation() throws Exception {
        if (outputLocation != null) {
            return outputLocation;
        }

        String outputLoc = System.getProperty(OUTPUT_LOCATION_SYSPROP);
        if (outputLoc == null) {
            return Files.createTempDirectory("heapanalysis");
        } else {
            return Paths.get(outputLoc);
        }
    }

    private static String timestamp() {
        // UTC keeps file names independent of the host time zone.
        return LocalDateTime.now(Clock.systemUTC()).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS"));
    }
    
    /**
     * Supplies the PID by scanning {@code lsof} for the process listening on the specified (or supplied) port.
     */
    public static Supplier<String> localTomcatProcess(Supplier<Integer> portSupplier) {
    	return new LocalTomcatProcessPidSupplier(portSupplier);
    }
    
    /**
     * The port supplier is read on every get, so a port that changes between tests is picked up.
     */
    public static class LocalTomcatProcessPidSupplier implements Supplier<String> {
    	private Supplier<Integer> portSupplier;
    	
    	public LocalTomcatProcessPidSupplier(int port) {
    		this(() -> port);
    	}
    	
    	public LocalTomcatProcessPidSupplier(Supplier<Integer> portSupplier) {
			this.portSupplier = portSupplier;
		}

		@Override
		public String get() {
			// This runs outside the try, so a null port from the supplier throws on unboxing
			// instead of returning null.
			int port = portSupplier.get();
			// -t makes lsof print bare PIDs, one per line. -i TCP:port with -sTCP:LISTEN selects
			// processes listening on that port, not clients connected to it.
			String[] commands = { "lsof", "-t", "-i", "TCP:" + port, "-sTCP:LISTEN" };

			Runtime rt = Runtime.getRuntime();
			try {
				Process proc = rt.exec(commands);

				// A non-zero exit, such as when nothing uses the port, gives null, which apply
				// treats as skip.
				if (proc.waitFor() != 0) {
					log.debug("Unable to find PID. Abnormal exit from lsof command.");
					return null;
				}
				
				try (BufferedReader stdInput = new BufferedReader(
						new InputStreamReader(proc.getInputStream()))) {
					// Only the first PID is used. Empty output gives null.
					return stdInput.readLine();
				}
			}
			catch (Exception e) {
				log.warn(String.format("Unable to determine PID for port %d", port), e);
				return null;
			}
		}
    	
    }
}
