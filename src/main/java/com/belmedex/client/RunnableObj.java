/*
 * Callback taking one object, such as a send handler or null.
 */
package com.belmedex.client;

public interface RunnableObj {
	    public void run(Object obj);
}
