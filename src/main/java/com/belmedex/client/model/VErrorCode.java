/*
 * Defines the numeric result codes and maps each non-OK code to the string resource id of its
 * user-facing description.
 */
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
	 * OK and any unknown code fall through to -1, so callers must check the result before using it
	 * as a resource id.
	 */
	public static
	int getDescriptionResId(int errorCode)
	{
		switch (errorCode)
		{
			case LIMIT_REACHED:
				return R.string.error_code_limit_reached_description;
			case FORBIDDEN:
				return R.string.error_code_forbidden_description;
			case SERVER_ERROR:
				return R.string.error_code_server_error_description;
			case RATE_USAGE_OVER:
				return R.string.error_code_rate_usage_over_description;
			case UNAUTHORIZED_FORBIDDEN:
				return R.string.error_code_unauthorized_forbidden_description;
			case TOO_BIG_DATA:
				return R.string.error_code_too_big_data_description;
		}
		return -1;
	}
}
