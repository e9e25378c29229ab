package cloud.tormevex.ninjas.heaphunter.junit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Write a heap file, and perform heap analysis on the supplied objects.
 * Should be used in combination with the {@link HeapAnalysisRule}, which will supply
 * the PID of the current process. Heap analysis will run after the test completes, and
 * generate reports of instances of supplied classes, if any are found.
 *
 * @see HeapAnalysisRule
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface GenerateHeapAnalysis {
	/** What to search for */
	String value() default "SHARK";
	
	/** Max depth to walk to */
	int maxDepth() default 8;
}
