package com.belmedex.client.model;

import com.belmedex.client.R;

public class VErrorCode
{
	public static final int OK                         = 0x00;
	public static final int LIMIT_REACHED              = 0x01;
	public static final int FORBIDDEN                  = 0x02;
	public static final int SERVER_ERROR               = 0x03;
	public static final int RATE_USAGE_OVER            = 0x04;
	public static final int UNAUTHORIZED_FORBIDDEN     = 0x05;
	public static final int TOO_BIG_DATA               = 0x06;
	
	/**
	 * Maps an error code to its description string resource. OK and unknown codes give -1, which
	 * callers must check before using it as a resource id.
	 */
	public static
	int getDescriptionResId(int errorCode)
	{
		switch (errorCode)
		{
			case 0x01:
				return R.string.error_code_limit_reached_description;
			case 0x02:
				return R.string.error_code_forbidden_description;
			case 0x03:
				return R.string.error_code_server_error_description;
			case 0x04:
				return R.string.error_code_rate_usage_over_description;
			case 0x05:
				return R.string.error_code_unauthorized_forbidden_description;
			case 0x06:
				return R.string.error_code_too_big_data_description;
		}
		return -1;
	}
}
