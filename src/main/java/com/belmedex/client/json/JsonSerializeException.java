/*
 * Checked exception for JSON mapping failures, either wrapping a caught exception or carrying a
 * message.
 */
package com.belmedex.client.json;

public class JsonSerializeException extends Exception{

	private static final long serialVersionUID = 1L;
	
	public JsonSerializeException(Exception e) {
		super(e);
	}
	
	public JsonSerializeException(String str) {
		super(str);
	}
}
