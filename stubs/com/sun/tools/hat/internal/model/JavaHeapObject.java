/*
 * Stand-in for the JDK 8 heap model of jhat (com.sun.tools.hat), which left the JDK with Java 9.
 * It holds only what heaphunter calls and hands the HPROF parsing on to hprof-heap.
 */
package com.sun.tools.hat.internal.model;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import org.netbeans.lib.profiler.heap.Instance;
import org.netbeans.lib.profiler.heap.Value;

/**
 * An object in the heap. The snapshot keeps one per heap id, so objects compare with ==. Used as
 * it is for primitive arrays.
 */
public class JavaHeapObject extends JavaThing {
    final Snapshot snapshot;
    final Instance instance;

    JavaHeapObject(Snapshot snapshot, Instance instance) {
        this.snapshot = snapshot;
        this.instance = instance;
    }

    public JavaClass getClazz() {
        return snapshot.getClass(instance.getJavaClass());
    }

    public String getIdString() {
        return "0x" + Long.toHexString(instance.getInstanceId());
    }

    /**
     * The objects whose instance field, array slot or static field holds this object, each once.
     */
    public Enumeration<JavaHeapObject> getReferers() {
        Set<JavaHeapObject> referers = new LinkedHashSet<>();
        for (Value v : instance.getReferences()) {
            // A static is reported with the class as its defining instance.
            referers.add(snapshot.wrap(v.getDefiningInstance()));
        }
        return Collections.enumeration(referers);
    }

    @Override
    public String toString() {
        return getClazz().getName() + "@" + getIdString();
    }
}
