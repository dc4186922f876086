/*
 * Plain data holder; the constructor sets all six public fields, replacing their zero and
 * empty-string defaults.
 */
package com.belmedex.client.views.vedittext;

public class RecordFormatElement
{
	public int type = 0;
	public int format = 0;
	public int subcode = 0;
	public String data = "";
	public String href = "";
	public String vid = "";
	
	RecordFormatElement(int type, int format, int subcode, String data, String href, String vid) 
	{
		this.type = type;
		this.format = format;
		this.subcode = subcode;
		this.data = data;
		this.href = href;
		this.vid = vid;
	}
}
