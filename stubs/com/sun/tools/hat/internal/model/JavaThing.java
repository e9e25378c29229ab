/*
 * Stand-in for the JDK 8 heap model of jhat (com.sun.tools.hat), which left the JDK with Java 9.
 * It holds only what heaphunter calls and hands the HPROF parsing on to hprof-heap.
 */
package com.sun.tools.hat.internal.model;

/**
 * Anything a field, array slot or static can hold. A value that is not an object reference is
 * given as null.
 */
public abstract class JavaThing {
}
