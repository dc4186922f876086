/*
 * Plain holder for start, previous and next positions plus skip flag.
 */
package com.belmedex.client.views.vedittext;

class StepPosition {
	public int start 	  = 0;
	public int previous = 0;
	public int next 		  = 0;
	public boolean skipStep = false;
}
