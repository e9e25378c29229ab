/*
 * Stand-in for the JDK 8 heap model of jhat (com.sun.tools.hat), which left the JDK with Java 9.
 * It holds only what heaphunter calls and hands the HPROF parsing on to hprof-heap.
 */
package com.sun.tools.hat.internal.parser;

import com.sun.tools.hat.internal.model.Snapshot;

import java.io.File;
import java.io.IOException;

import org.netbeans.lib.profiler.heap.HeapFactory;

public class Reader {

    private Reader() {
    }

    /**
     * Opens an HPROF heap dump. Call stacks and debug output are not read, so callStack and
     * debugLevel have no effect.
     */
    public static Snapshot readFile(String heapFile, boolean callStack, int debugLevel) throws IOException {
        return new Snapshot(HeapFactory.createHeap(new File(heapFile)));
    }
}
