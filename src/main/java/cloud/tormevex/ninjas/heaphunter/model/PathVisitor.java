/*
 * Receives each node of a Path with its depth; WriterVisitor writes one indented line per node
 * naming the object and the reference linking it to its parent.
 */
package cloud.tormevex.ninjas.heaphunter.model;

import cloud.tormevex.ninjas.heaphunter.util.Util;

import java.io.Writer;

public interface PathVisitor {
	public void visit(HeapObject node, int depth) throws Exception;

	class WriterVisitor implements PathVisitor {
		private final Writer writer;

		public WriterVisitor(Writer writer) {
			this.writer = writer;
		}

		@Override
		public void visit(HeapObject node, int depth) throws Exception {
			writer.write(Util.padLeft(node.getIdString(), 2 * depth));
			if (node.isClazz()) {
				writer.write(" <Class>");
			}
			writer.write(" --> " + node.getReference());
			writer.write("\n");
		}
	}
}
