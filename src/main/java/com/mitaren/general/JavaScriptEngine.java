package com.mitaren.general;

import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * JavaScript engines from Nashorn, since Java 17 has none of its own.
 */
public class JavaScriptEngine {

	/**
	 * A new engine on each call, so that threads never share one.
	 */
	public static ScriptEngine getNewScriptEngineInstanceForThread() {
		// The factory comes from the standalone Nashorn library, not from javax.script discovery.
		return new NashornScriptEngineFactory().getScriptEngine();
	}
}
