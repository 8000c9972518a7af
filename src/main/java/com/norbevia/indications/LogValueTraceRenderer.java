/*
 * Appends a tab with the indication's name and another tab with its value after the trace text
 * LogTraceRenderer writes.
 */
package com.norbevia.indications;

public class LogValueTraceRenderer {
	private LogValueTraceRenderer() {

	}

	public static void render(StringBuilder msg, ILogValueTraceIndication ind) {
		LogTraceRenderer.render(msg, ind);

		msg.append('\t')
			.append(ind.getName());

		msg.append('\t')
			.append(ind.getValue());

	}
}
