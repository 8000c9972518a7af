package com.norbevia.indications;

import com.norbevia.ccl4j.exceptions.CCLIllegalArgumentException;
import com.norbevia.cclcorej.util.CCLResourceCounterSet;

/**
 * This class converts a <code>LogPerfIndication</code> into 
 * a string representation, based on the indication attributes.
 * It also provides the definition of the order and type of each
 * attribute value.
 */

public class LogPerfRenderer {
    /**
     * Appends the perf columns after the base columns: resource id, seven resource columns, then
     * class, method, sequence, execution id, status and log data. ind.getCCLRCS() must return a
     * non-null set.
     */
    public static void render(StringBuilder msg,ILogPerfIndication ind){
        LogIndicationRenderer.render(msg, ind);
	    
        CCLResourceCounterSet rcs = ind.getCCLRCS();
        msg.append('\t').append(rcs.getResourceID());
        // one column per resource type 1 to 7, left empty when unavailable
        try{
		msg.append('\t').append(rcs.resourceToString((byte) 1));
	}catch(CCLIllegalArgumentException e){
		// The tab is appended before the value is asked for, so an unavailable resource leaves
		// its column empty and the later columns keep their positions.
	}
        try{
        	msg.append('\t').append(rcs.resourceToString((byte) 2));
        }catch(CCLIllegalArgumentException e){
        	// column left empty
        }
        try{
        	msg.append('\t').append(rcs.resourceToString((byte) 3));
        }catch(CCLIllegalArgumentException e){
        	// column left empty
        }
        try{
        	msg.append('\t').append(rcs.resourceToString((byte) 4));
        }catch(CCLIllegalArgumentException e){
        	// column left empty
        }
        try{
        	msg.append('\t').append(rcs.resourceToString((byte) 5));
        }catch(CCLIllegalArgumentException e){
        	// column left empty
        }
        try{
        	msg.append('\t').append(rcs.resourceToString((byte) 6));
        }catch(CCLIllegalArgumentException e){
        	// column left empty
        }
        try{
        	msg.append('\t').append(rcs.resourceToString((byte) 7));
        }catch(CCLIllegalArgumentException e){
        	// column left empty
        }
        msg.append('\t').append(ind.getClassId());
        msg.append('\t').append(ind.getMethodId());
        msg.append('\t').append(ind.getSequenceId());
        msg.append('\t').append(ind.getExecutionId());
        msg.append('\t').append(ind.getStatus());
	     msg.append('\t').append(ind.getLogData());
    }
}
