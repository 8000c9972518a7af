package com.norbevia.indications;

/**
 * This class converts a <code>LogTraceIndication</code> into 
 * a string representation, based on the indication attributes.
 * It also provides the definition of the order and type of each
 * attribute value.
 */
public class LogTraceRenderer {
    /**
     * Appends message, object, action name and requester after the base columns. An out-of-range
     * action renders as an empty column.
     */
    public static void render(StringBuilder msg,ILogTraceIndication ind){
        LogIndicationRenderer.render(msg, ind);
	     msg.append('\t').append(ind.getMessage());
	     msg.append('\t').append(ind.getObject());
	     msg.append('\t').append(ind.getActionString());
	     msg.append('\t').append(ind.getRequester());
    }
}
