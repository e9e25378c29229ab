package cloud.tormevex.ninjas.heaphunter;

import cloud.tormevex.ninjas.heaphunter.util.Util;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.sun.tools.hat.internal.model.JavaHeapObject;
import com.sun.tools.hat.internal.model.Snapshot;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

/**
 * A JVM that leaks two Strings holding "shark": Interesting.KEPT[0] -> Interesting.value, and
 * Interesting.KEPT[1] -> Owner.held -> Stopper.value; KEPT[2] holds KEPT itself. Run as
 * "dump FILE" it dumps its own heap and exits; as "listen" it prints the port it listens on and
 * waits for its standard input to close.
 */
public class Leaker {

    public static class Interesting {
        static Object[] KEPT;
        Object value;
    }

    public static class Stopper {
        Object value;
    }

    public static class Owner {
        Object held;
    }

    private static File dump;
    private static Snapshot snapshot;

    public static void main(String[] args) throws Exception {
        Interesting interesting = new Interesting();
        // Built at run time, so no constant in the class file holds the target.
        interesting.value = new StringBuilder("Leaked SHA").append("RK fin").toString();
        Stopper stopper = new Stopper();
        stopper.value = new StringBuilder("stopped sh").append("ark").toString();
        Owner owner = new Owner();
        owner.held = stopper;
        Interesting.KEPT = new Object[] { interesting, owner, null };
        Interesting.KEPT[2] = Interesting.KEPT;
        if (args[0].equals("dump")) {
            ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(args[1], true);
            return;
        }
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.out.println(socket.getLocalPort());
            System.in.read();
        }
    }

    /**
     * Starts Leaker or another main class in a child JVM on the test class path.
     */
    public static Process start(String... mainAndArgs) throws Exception {
        String[] command = new String[mainAndArgs.length + 3];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        System.arraycopy(mainAndArgs, 0, command, 3, mainAndArgs.length);
        return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    }

    /**
     * The port that a Leaker started with "listen" prints.
     */
    public static int readPort(Process listener) throws Exception {
        return Integer.parseInt(new BufferedReader(new InputStreamReader(listener.getInputStream())).readLine());
    }

    /**
     * One dump for the whole test run, in a temporary folder.
     */
    public static synchronized File dump() throws Exception {
        if (dump == null) {
            File file = Files.createTempDirectory("leaker").resolve("leaker.hprof").toFile();
            if (start(Leaker.class.getName(), "dump", file.getPath()).waitFor() != 0) {
                throw new IllegalStateException("The Leaker JVM failed to dump its heap.");
            }
            dump = file;
        }
        return dump;
    }

    public static synchronized Snapshot snapshot() throws Exception {
        if (snapshot == null) {
            snapshot = Snapshotter.open(dump());
        }
        return snapshot;
    }

    /**
     * The first object of the given class in the shared dump.
     */
    public static JavaHeapObject find(Class<?> type) throws Exception {
        return Util.toStream(snapshot().getThings())
                .filter(o -> o.getClazz().getName().equals(type.getName()))
                .findFirst().orElseThrow();
    }
}
