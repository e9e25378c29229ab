/*
 * Visitor for reference trees, where the accept methods of CandidateString and TreeObject call the
 * matching visit overload and then recurse into their referrers. WriterVisitor turns that walk
 * into a text report: a header for the matched string, then one line per referrer node.
 */
package cloud.tormevex.ninjas.heaphunter.model;

import cloud.tormevex.ninjas.heaphunter.util.Util;

import java.io.Writer;

public interface TreeVisitor {
	public void visit(CandidateString o) throws Exception;
	
	public void visit(TreeObject o) throws Exception;

	class WriterVisitor implements TreeVisitor {
	    private final Writer writer;
	    private final int valueSampleSize; // how much of the String value to show
	    
	    public WriterVisitor(Writer writer, int valueSampleSize) {
	        this.writer = writer;
	        this.valueSampleSize = valueSampleSize;
	    }
	    
	    
	    
	    @Override
	    public void visit(CandidateString o) throws Exception {
	        writer.write(new StringBuilder()
	            .append("value: ")
	            .append(getValueContext(o))
	            .append('\n')
	            .append("source: ")
	            .append(o.getObject().getIdString())
	            .append('\n')
	            .append("referrers: ")
	            .append('\n')
	            .toString()
	        );        
	    }
	    
	    /**
	     * Builds the value shown from the source object's string form, the search string and the
	     * sample size, then escapes newlines in the result.
	     */
	    private String getValueContext(CandidateString o) {
	        return Util.escapeNewlines(
	            Util.window(
	                o.getObject().getSource().toString(),
	                o.getSearchString(),
	                valueSampleSize)
	        );
	    }
	
	    @Override
	    public void visit(TreeObject o) throws Exception {
	        writer.write(Util.padLeft(o.getObject().getIdString(), 2 * o.depth()));
	        if (o.getObject().isClazz()) {
	            writer.write(" <Class>");
	        }
	        writer.write(" --> " + o.getObject().getReference());
	        // A terminated node's referrers were never expanded, so an extra line indented one
	        // level deeper marks where the walk stopped.
	        if (o.isTerminated()) {
	            writer.write("\n" + Util.padLeft("...", 2*(o.depth()+1)));
	        }
	        writer.write("\n");
	    }
	}
}
