package com.amazon.inapp.purchasing;

import java.util.Date;

/**
 * STAND-IN for the Amazon in-app purchasing SDK's subscription period (the SDK is not served by a
 * public package registry): the start and end that purchasing/Receipt reads. The end is null
 * while the subscription runs.
 */
public class SubscriptionPeriod
{
	private final Date _startDate;
	private final Date _endDate;

	public SubscriptionPeriod(Date startDate, Date endDate)
	{
		_startDate = startDate;
		_endDate = endDate;
	}

	public Date getStartDate()
	{
		return _startDate;
	}

	public Date getEndDate()
	{
		return _endDate;
	}
}
