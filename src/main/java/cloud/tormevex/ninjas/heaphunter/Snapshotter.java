/*
 * Obtains a parsed heap snapshot either by attaching to a running JVM and dumping its live heap to
 * a file, or by reading an existing dump. snapshot writes the dump through the HotSpot attach API,
 * logs the tool's output, detaches, then hands the file to open. open reads and resolves the dump
 * with System.out redirected to a sink that discards everything.
 */
package cloud.tormevex.ninjas.heaphunter;

import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.hat.internal.model.Snapshot;
import com.sun.tools.hat.internal.parser.Reader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.tools.attach.HotSpotVirtualMachine;

public class Snapshotter {

    private static final Logger log = LoggerFactory.getLogger(Snapshotter.class);
    /**
     * Discards every byte written, used to silence System.out while the heap file is read.
     */
    private static final PrintStream DEV_NULL = new PrintStream(new OutputStream() {
        @Override
        public void write(int b) {
        }
    });

    public static Snapshot snapshot(String pid, File outputFile) throws Exception {
        log.info("Generating heapdump...");
        // Any existing dump is deleted first; if deletion fails it is only logged and the dump is
        // still attempted.
        if (outputFile != null && outputFile.exists()) {
            log.debug("Deleting file {}", outputFile.getCanonicalPath());
            boolean deleted = outputFile.delete();
            if (!deleted) {
                log.warn("Unable to delete output file '{}'.", outputFile.getCanonicalPath());
            }
        }
        // The cast requires the attached JVM to be a HotSpot one, which provides dumpHeap.
        HotSpotVirtualMachine vm = (HotSpotVirtualMachine) VirtualMachine.attach(pid);
        File heapDumpFile;
        try {
            // With no output file the dump goes to a temp file named heapdump-<pid>-...hprof.
            heapDumpFile = outputFile == null ?
                    Files.createTempFile("heapdump-" + pid + "-", ".hprof").toFile() :
                    outputFile;
            // getAbsoluteFile ensures a parent exists even for a bare file name, so missing
            // directories are created before dumping.
            Files.createDirectories(heapDumpFile.getAbsoluteFile().toPath().getParent());
            // The -live option dumps only objects still reachable.
            InputStream in = vm.dumpHeap(heapDumpFile.getCanonicalPath(), "-live");
            drain(vm, in);
        } catch (Exception e) {
            // Detach here on failure; on success drain detaches after reading the output.
            vm.detach();
            throw e;
        }
        log.info("Heapdump written to '{}'", heapDumpFile.getCanonicalPath());
        return Snapshotter.open(heapDumpFile);
    }

    public static Snapshot open(File heapDumpFile) throws Exception {
        log.info("Reading heapdump...");
        if (!heapDumpFile.exists()) {
            throw new FileNotFoundException(String.format("Heapdump file '%s' does not exist.", heapDumpFile));
        }
        PrintStream sysout = System.out;
        System.setOut(DEV_NULL);
        try {
            Snapshot s = Reader.readFile(heapDumpFile.getCanonicalPath(), true, 0);
            // Restored briefly so the log call between reading and resolving runs with the real
            // System.out.
            System.setOut(sysout);
            log.info("Building index...");
            System.setOut(DEV_NULL);
            s.resolve(true);
            return s;
        } finally {
            // Runs on exceptions too, so System.out is never left pointing at the sink.
            System.setOut(sysout);
        }
    }


    /**
     * Reads 256-byte chunks and logs each decoded as UTF-8 until read returns 0 or -1, then closes
     * the stream and detaches from the JVM.
     */
    private static void drain(VirtualMachine vm, InputStream in) throws IOException {
        int n;
        byte[] b = new byte[256];
        do {
            n = in.read(b);
            if (n > 0) {
                String s = new String(b, 0, n, "UTF-8");
                log.info(s);
            }
        } while (n > 0);
        in.close();
        vm.detach();
    }
}
