/*
 * Integer codes for calendar view modes, order sorting, the top time-scale step and row placement.
 */
package com.hs.erad.client;

public interface SchedulerConstants
{

	public final int CALENDAR_MODE_DAY = 1;

	public final int CALENDAR_MODE_WEEK5 = 2;

	public final int CALENDAR_MODE_WEEK = 3;

	// sorting modes
	static final int ORDER_DATE_ITEM = 1;

	static final int ORDER_ITEM_DATE = 2;

	// top time scale
	static final int MINUTE_SCALE_60 = 1;

	/**
	 * Each scale value counts divisions per hour: 60 / 2 gives 30 minutes here, and 60 / 12 gives
	 * 5.
	 */
	static final int MINUTE_SCALE_30 = 2;

	static final int MINUTE_SCALE_20 = 3;

	static final int MINUTE_SCALE_15 = 4;

	static final int MINUTE_SCALE_10 = 6;

	static final int MINUTE_SCALE_05 = 12;

	static final int MAX_POSITION_IN_ROW = 5;

	public static final int DEFAULT_MINUTE_SCALE = 2; // 30 minutes

	public static final int DEFAULT_MINIMUM_DIVISION = 1; // 60 minutes
}
