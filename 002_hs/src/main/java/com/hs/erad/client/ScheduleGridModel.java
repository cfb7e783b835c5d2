/*
 * Backs a scheduling grid whose columns are dates crossed with modalities and whose rows are time
 * slots between a start hour and an end hour. Two header levels sit over the columns (dates and
 * modalities, with the calendar order choosing which is outer) and two beside the rows (hours and
 * minute marks). They are rebuilt when the locale, mode, order, modality list, date or minute
 * scale changes, and listeners are told through grid events. Scheduled orders are kept sorted by
 * start time in one list and unscheduled orders in another; an inner table groups the scheduled
 * ones by modality and day to give overlapping orders side-by-side slots. Coordinate helpers map
 * an order to a column and minute row, and map a column and row back to a modality, date, time or
 * order, as a drop does.
 */
package com.hs.erad.client;

import com.hs.erad.model.ModalityInterface;
import com.hs.erad.model.Order;
import com.hs.erad.model.OrderStartTimeComparator;
import com.hs.swingx.event.GridModelEvent;
import com.hs.swingx.grid.AbstractGridModel;
import com.hs.swingx.grid.GridHeader;
import com.hs.swingx.grid.Header;
import com.hs.util.CalendarFactory;
import com.hs.util.DateTimeUtilities;
import com.hs.util.StringUtilities;

import java.awt.Point;
import java.awt.Rectangle;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ScheduleGridModel extends AbstractGridModel {

	/**
	 * Formatters for the three text lines of each date header (weekday name, two-digit day, month
	 * and year), recreated whenever the locale changes.
	 */
	private SimpleDateFormat m_formatDayOfWeek;
	private SimpleDateFormat m_formatDayOfMonth;
	private SimpleDateFormat m_formatMonth;

	/**
	 * Column modalities in display order; an index into this list is the modality part of every
	 * column number.
	 */
	private final List<ModalityInterface> m_modalities;
	private final int m_istartHour;
	private final int m_iendHour;
	/**
	 * Sub-rows per hour, which is also the number of minute labels each hour gets in the left
	 * header.
	 */
	private int m_iminutesScale;

	/**
	 * Cached size of m_modalities, refreshed whenever the list is replaced.
	 */
	private int m_imodalitiesCount;
	/**
	 * Indexed [level][column]; a header spanning several columns is the same object stored in each
	 * of them.
	 */
	private Header[][] m_topHeaders;
	private Header[][] m_leftHeaders;
	/**
	 * Shared by header building, which advances it day by day, and by the date setters, so it is
	 * repositioned before each rebuild.
	 */
	private Calendar m_calendar;

  List<Order> m_orders; // sorted from earliest to latest.
  private final List<Order> m_unscheduledOrders; // sorted from earliest to latest.

  /**
   * Used to sort both order lists and again inside OrdersTable.addAll.
   */
  OrderStartTimeComparator m_comparator = new OrderStartTimeComparator();
	
	/**
	 * Preferable and suitable modalities arrive together with a server time through
	 * setSuitableModalities; this model only stores and returns them.
	 */
	private ModalityInterface m_preferableModality;
  private ModalityInterface[] m_suitableModalities;
  private long m_lserverTime;
	/**
	 * Top header level (0 or 1) holding modalities and the one holding dates, set from the
	 * calendar order by setRowIndexes.
	 */
	private int m_imodalityLevelIndex;
	private int m_idatesLevelIndex;
	private int m_icalendarOrder;

	private int m_icalendarMode;
	/**
	 * Anchor date the visible days are computed from; m_lfirstDate is the date of the leftmost
	 * date column, set in makeDateHeaders and used by every coordinate conversion.
	 */
	private long m_lcurrentDate;
	private long m_lfirstDate;
	private final OrdersTable m_positionTable;
  private final OrderFilter m_filter;

	public ScheduleGridModel(Locale locale,
	    Collection<ModalityInterface> modalities,
			int calendarMode, int calendarOrder,
			int startHour, int endHour, int minutesScale) {
  	m_orders = new ArrayList<Order>();
  	m_unscheduledOrders = new ArrayList<Order>();
    m_modalities = new ArrayList<ModalityInterface>();
    m_modalities.addAll(modalities);
    m_imodalitiesCount = m_modalities.size();
    m_icalendarMode = calendarMode;
    m_icalendarOrder = calendarOrder;
    
    // Level indexes must be set before makeTopHeader, which addresses m_topHeaders through them.
    setRowIndexes();
		m_istartHour = startHour;
		m_iendHour = endHour;
		m_iminutesScale = minutesScale;

		// The calendar and formatters must exist before the calendar is positioned on the next
		// lines.
		initCalendar(locale);

		long ctm = new Date().getTime();
		m_calendar.setTimeInMillis(ctm);
		m_lcurrentDate = ctm;

		// Building the top header also sets m_lfirstDate from the current date.
		makeTopHeader();
		makeLeftHeader();
		m_positionTable = new OrdersTable();
    m_filter = OrderFilter.getInstance();
	}
  
  public OrderFilter getFilter() {
    return m_filter;
  }

	private void initCalendar(Locale locale) {
		m_calendar = CalendarFactory.getGregorianCalendarInstance(locale);
		m_calendar.set(Calendar.AM_PM, Calendar.PM);
		m_formatDayOfWeek = new SimpleDateFormat("EEEE", locale);
		m_formatDayOfMonth = new SimpleDateFormat("dd", locale);
		m_formatMonth = new SimpleDateFormat("MMMM yyyy", locale);
	}

	/**
	 * CalendarFactory's locale is changed too, then the calendar and formatters are recreated;
	 * only the top headers hold text that depends on the locale, so the left headers are kept.
	 */
	public void setLocale(Locale locale) {
		CalendarFactory.changeLocale(locale);
		initCalendar(locale);
		makeTopHeader();
		fireGridChanged(new GridModelEvent(this));
	}

	/**
	 * Returns the smallest operating-from value over all days shown, starting at the weekday of
	 * the first date and wrapping numbers past 7 back to 1. In week mode starting on day 5 it
	 * checks 5, 6, 7, 1, 2, 3, 4; the five-day mode checks four more days and the day mode checks
	 * none.
	 */
	int getOperatingFrom() {
		int day = DateTimeUtilities.getDayOfWeek(getFirstDate());
		int m = DBModel.getInstance().getOperatingFrom(day);
		if (getCalendarMode() != SchedulerConstants.CALENDAR_MODE_DAY) {
			int max = getCalendarMode() == SchedulerConstants.CALENDAR_MODE_WEEK5 ? 4 : 6;
			for (int i = 0; i < max; i++) {
				day++;
				if (day > 7)
					day = 1;
				m = Math.min(m, DBModel.getInstance().getOperatingFrom(day));
			}
		}
		return m;
	}

	private void makeDateHeaders(Header[] row) {
		int shift = getFirstColumnOffset();
		// The calendar moves by the offset and then by one more day before each date, so the first
		// date is current date + offset + 1.
		m_calendar.add(Calendar.DATE, shift);
		int count = getDatesCount();
		for (int day = 0; day < count; day++) {
			m_calendar.add(Calendar.DATE, 1);
			Date dt = m_calendar.getTime();
			String[] text = new String[] { m_formatDayOfWeek.format(dt),
					m_formatDayOfMonth.format(dt), m_formatMonth.format(dt), };
			long date = DateTimeUtilities.extractDate(dt.getTime());
			if (day == 0)
				m_lfirstDate = date;
			// Date-major: one header spans all modality columns of its day, so with 2 modalities
			// day 3 covers columns 6 and 7. Modality-major: each modality group gets its own
			// one-column copy, so day 3 under modality 1 with 5 dates is column 8.
			if (m_icalendarOrder == SchedulerConstants.ORDER_DATE_ITEM) {
				int scount = getSubColumnsCount();
				DateHeader h = new DateHeader(text, date, m_idatesLevelIndex,
						(day * scount), 1, scount);
				for (int i = 0; i < scount; i++)
					row[i + (day * scount)] = h;
			} else {
				int dcount = getDatesCount();
				for (int mi = 0; mi < m_imodalitiesCount; mi++) {
					row[day + mi * dcount] = new DateHeader(text, date,
							m_idatesLevelIndex, day + mi * dcount, 1, 1);
				}
			}
		}
  }

  public void setSuitableModalities(ModalityInterface pm, ModalityInterface[] sm, long serverTime) {
    m_preferableModality = pm;
    m_suitableModalities = sm;
    m_lserverTime = serverTime;
    fireGridChanged(new GridModelEvent(this));
  }
  
  public long getServerTime() {
    return m_lserverTime;
  }

	/**
	 * Mirrors makeDateHeaders with the roles swapped: modality-major gives each modality one
	 * header spanning its date columns, date-major repeats a one-column modality header inside
	 * every day group.
	 */
	private void makeModalityHeaders(Header[] row) {
		for (int mi = 0; mi < m_imodalitiesCount; mi++) {
			if (m_icalendarOrder == SchedulerConstants.ORDER_ITEM_DATE) {
				int scount = getSubColumnsCount();
				GridHeader h = new GridHeader(m_modalities.get(mi),
						m_imodalityLevelIndex, (mi * scount), 1, scount);
				for (int i = 0; i < scount; i++)
					row[i + (mi * scount)] = h;
			} else {
				int mcount = getModalitiesCount();
				for (int day = 0; day < getDatesCount(); day++) {
					row[mi + day * mcount] = new GridHeader(
							m_modalities.get(mi), m_imodalityLevelIndex, mi
									+ day * mcount, 1, 1);
				}
			}
		}
	}

	/**
	 * With hours 8 to 18 and a scale of 4 there are 40 rows, and header "08" covers rows 0 to 3,
	 * "09" rows 4 to 7, and so on.
	 */
	private void makeHourHeaders(Header[] row) {
		int scount = getSubRowsCount();
		for (int i = 0; i < (m_iendHour - m_istartHour); i++) {
			String text = StringUtilities.formatNumber1_4(m_istartHour + i, 2);
			GridHeader h = new GridHeader(text, 0, i * scount, 1, scount);
			for (int j = 0; j < scount; j++)
				row[j + (i * scount)] = h;
		}
	}

	private void makeMinutesHeaders(Header[] row) {
		int scount = getSubRowsCount();
		for (int i = 0; i < (m_iendHour - m_istartHour); i++) {
			for (int j = 0; j < scount; j++) {
				// Labels step by 60 / scale with integer division: a scale of 4 gives 00, 15, 30,
				// 45, and a scale of 7 gives steps of 8 up to 48.
				String text = StringUtilities.formatNumber1_4(
						j * (60 / scount), 2);
				row[j + (i * scount)] = new GridHeader(text, 1, (i * scount)
						+ j, 1, 1);
			}
		}
	}

	private void makeTopHeader() {
		// Date headers are computed from the calendar, which an earlier build left advanced by
		// several days.
		resetCalendar();
		int columnCount = getColumnCount();
		m_topHeaders = new Header[2][];
		m_topHeaders[m_idatesLevelIndex] = new Header[columnCount];
		m_topHeaders[m_imodalityLevelIndex] = new Header[columnCount];
		// With no modalities there are no columns, so the header arrays stay empty and no event is
		// fired here.
		if (columnCount > 0) {
			makeDateHeaders(m_topHeaders[m_idatesLevelIndex]);
			makeModalityHeaders(m_topHeaders[m_imodalityLevelIndex]);
			fireGridChanged(new GridModelEvent(this));
		}
	}

	private void makeLeftHeader() {
		int rowCount = getRowCount();
		m_leftHeaders = new Header[2][];
		m_leftHeaders[0] = new Header[rowCount];
		m_leftHeaders[1] = new Header[rowCount];
		if (rowCount > 0) {
			makeHourHeaders(m_leftHeaders[0]);
			makeMinutesHeaders(m_leftHeaders[1]);
			fireGridChanged(new GridModelEvent(this));
		}
	}

	private void resetCalendar() {
		m_calendar.setTimeInMillis(m_lcurrentDate);
		m_calendar.set(Calendar.AM_PM, Calendar.AM);
	}

	protected void setCurrentDate(int year, int month, int day) {
		// Only the year, month and day fields change; headers are not rebuilt here, which setDate
		// does afterwards.
		m_calendar.set(year, month, day);
		m_lcurrentDate = m_calendar.getTimeInMillis();
	}

	protected void setCurrentDate(long date) {
		m_calendar.setTimeInMillis(date);
		m_lcurrentDate = date;
	}

	// calendar mode 1 shows one day, 2 five days, 3 seven days.
	public int getDatesCount() {
		// A mode matching none of the cases falls back to a single date.
		int datesCount = 1;
		switch (m_icalendarMode) {
		case SchedulerConstants.CALENDAR_MODE_DAY:
			datesCount = 1;
			break;
		case SchedulerConstants.CALENDAR_MODE_WEEK5:
			datesCount = 5;
			break;
		case SchedulerConstants.CALENDAR_MODE_WEEK:
			datesCount = 7;
			break;
		}
		return datesCount;
	}

	/**
	 * Returns the day offset applied before the per-day increment in makeDateHeaders. The five-day
	 * mode lands on Monday: for Wednesday (4) the offset is -3, then +1 gives -2; a Sunday (1)
	 * gives -7 + 1, the Monday six days before. The seven-day mode starts on Sunday when that is
	 * the calendar's first weekday and otherwise uses the Monday rule.
	 */
	private int getFirstColumnOffset() {
		int shift = -1;
		switch (m_icalendarMode) {
		case SchedulerConstants.CALENDAR_MODE_DAY:
			shift = -1;
			break;
		case SchedulerConstants.CALENDAR_MODE_WEEK5:
			if (getDayOfWeek() == Calendar.SUNDAY) {
				shift = -7;
			} else {
				shift = (getDayOfWeek() * -1) + 1;
			}
			break;
		case SchedulerConstants.CALENDAR_MODE_WEEK:
			if (m_calendar.getFirstDayOfWeek() == Calendar.SUNDAY) {
				shift = getDayOfWeek() * -1;
			} else {
				if (getDayOfWeek() == Calendar.SUNDAY) {
					shift = -7;
				} else {
					shift = (getDayOfWeek() * -1) + 1;
				}
			}
			break;
		}
		return shift;
	}

	private void setRowIndexes() {
		switch (m_icalendarOrder) {
		case SchedulerConstants.ORDER_DATE_ITEM:
			m_idatesLevelIndex = 0;
			m_imodalityLevelIndex = 1;
			break;
		// Any order other than date-major, not just item-date, puts modalities on the top level.
		default:
			m_idatesLevelIndex = 1;
			m_imodalityLevelIndex = 0;
			break;
		}
	}

	private int getDayOfWeek() {
		return m_calendar.get(Calendar.DAY_OF_WEEK);
	}

	public Header getColumnHeader(int row, int col) {
		return m_topHeaders[row][col];
	}

	public int getColumnHeaderLevelCount() {
		return 2;
	}

	public int getMajorColumnsCount() {
		// Counts the outer column groups, the groups that the first header level spans.
		if (m_icalendarOrder == SchedulerConstants.ORDER_DATE_ITEM) {
			return getDatesCount();
		} else {
			return m_imodalitiesCount;
		}
	}

	public int getMajorRowsCount() {
		return m_iendHour - m_istartHour;
	}

	public int getMinorColumnsCount() {
		return getDatesCount() * m_imodalitiesCount;
	}

	public int getMinorRowsCount() {
		// Row count in sub-row units: 10 hours at a scale of 4 give 40 rows.
		return (m_iendHour - m_istartHour) * m_iminutesScale;
	}

	// time division is 1 minute.
	public int getMinutesDivisionsCount() {
		return (m_iendHour - m_istartHour) * 60;
	}

	public Header getRowHeader(int row, int col) {
		return m_leftHeaders[row][col];
	}

	public int getRowHeaderLevelCount() {
		return 2;
	}

	public int getSubColumnsCount() {
		// Columns inside one outer group, the complement of getMajorColumnsCount.
		if (m_icalendarOrder == SchedulerConstants.ORDER_DATE_ITEM) {
			return m_imodalitiesCount;
		} else {
			return getDatesCount();
		}
	}

	public int getSubRowsCount() {
		return m_iminutesScale;
	}

	/**
	 * Dates times modalities whatever the order, so the count is the same in both layouts.
	 */
	public int getColumnCount() {
		return getMinorColumnsCount();
	}

	public int getRowCount() {
		return getMinorRowsCount();
	}

	/**
	 * makeLeftHeader already fires an event when rows exist, so listeners can see two events.
	 */
	public void setMinutesScale(int value) {
		m_iminutesScale = value;
		makeLeftHeader();
		fireGridChanged(new GridModelEvent(this));
	}

	public void setCalendarMode(int calendarMode) {
		m_icalendarMode = calendarMode;
		setRowIndexes();
		makeTopHeader();
		fireGridChanged(new GridModelEvent(this));
	}

	/**
	 * The order is not checked for being unscheduled, and it is added to the position table
	 * without normalize, so its slot count stays 1 until a later addAll.
	 */
	public void addOrder(Order order) {
    if (order != null) {
      m_orders.add(order);
      Collections.sort(m_orders, m_comparator);
      m_positionTable.add(order);
      fireGridChanged(new GridModelEvent(this, "orderadded", order));
    }
	}

	/**
	 * The order is taken out and put back so the sort reflects its new start time, then the whole
	 * position table is rebuilt; no grid event is fired.
	 */
	public Order addChangedOrder(Order order, long time) {
    if (order != null) {
      m_orders.remove(order);
      order.setScheduledStartTime(time);
      m_orders.add(order);      
      Collections.sort(m_orders, m_comparator);
      m_positionTable.addAll();
    }
    return order;
  }
  
  public void setOrders(Collection<Order> orders) {
		if (orders != null) {
      m_orders.clear();
      m_unscheduledOrders.clear();
      // Unscheduled orders are kept out of m_orders, so they get no grid position and are never
      // found by getOrdersAt.
      for (Order order : orders) 
        if (order.isUnscheduled()) {
          m_unscheduledOrders.add(order);
        } else { 
          m_orders.add(order);
        }   			
      Collections.sort(m_orders, m_comparator);
      Collections.sort(m_unscheduledOrders, m_comparator);
      
      m_positionTable.clear();
      m_positionTable.addAll();
			fireGridChanged(new GridModelEvent(this, "ordersadded", orders));
		}
	}

	/**
	 * Unlike setOrders nothing is cleared first, so the new orders are merged into both sorted
	 * lists.
	 */
	public void addOrders(Collection<Order> orders) {
		if (orders != null) {
      for (Order order : orders) 
        if (order.isUnscheduled()) {
          m_unscheduledOrders.add(order);
        } else { 
          m_orders.add(order);
        }
      Collections.sort(m_orders, m_comparator);
      Collections.sort(m_unscheduledOrders, m_comparator);
      
      m_positionTable.addAll();
			fireGridChanged(new GridModelEvent(this, "ordersadded", orders));
		}
	}

	public void removeOrder(Order order) {
		if (order != null) {
			// Only the scheduled list is touched; the position table is rebuilt from what remains.
			m_orders.remove(order);
			m_positionTable.addAll();
			fireGridChanged(new GridModelEvent(this, "orderremoved",
					order));
		}
	}

	/**
	 * Width is one column and height is the duration in whole minutes, truncated, so rows here are
	 * minute rows rather than sub-rows. The column is -1 when the modality is null or not shown.
	 */
	public Rectangle getLogicalBounds(Order o, Rectangle bounds) {
		ModalityInterface m = o.getModality();
		long start = o.getScheduledStartTime();
		long duration = o.getDuration() / 60000;
		bounds.setBounds(getColumnFor(start, m), getRowFor(start), 1,
				(int) duration);
		return bounds;
	}

	/**
	 * Checks the modality-level header of the column against each given modality; a null array
	 * gives false.
	 */
	public boolean isHeaderContain(int col, ModalityInterface[] modalities) {
		Object headerValue = m_topHeaders[m_imodalityLevelIndex][col].getValue();
		if (modalities != null) {
			for (int i = 0; i < modalities.length; i++) {
				if (headerValue.equals(modalities[i])) {
					return true;
				}
			}
		}

		return false;
	}
	public boolean isHeaderContain(int col, ModalityInterface m) {
		Object headerValue = m_topHeaders[m_imodalityLevelIndex][col].getValue();
		if (m != null && m.equals(headerValue))
      return true;
		return false;
	}

  // Take modality, and return # col within all cols. 
	private int getColumnFor(long start, ModalityInterface modality) {
		int c = -1;
    int mi = -1;
    if (modality == null)
      return c;

		// Days between the order's start and the first shown date give the date part of the
		// column.
		int dayCount = DateTimeUtilities.differenceInDay(start, m_lfirstDate);
    mi = m_modalities.indexOf(modality);
    if (mi == -1)
      return c;
		// With 3 modalities, day 2 and modality 1, date-major gives 2 * 3 + 1 = 7; modality-major
		// with 7 dates gives 1 * 7 + 2 = 9.
		if (m_icalendarOrder == SchedulerConstants.ORDER_DATE_ITEM) {
			c = dayCount * m_imodalitiesCount + mi;
		} else {
			c = mi * getDatesCount() + dayCount;
		}
		return c;
	}
  
  // Given start, return # row within all rows.
	private int getRowFor(long start) {
		// A 9:30 start has 570 minutes of day, so with a start hour of 8 the row is 570 - 480 =
		// 90.
		return DateTimeUtilities.minutes(start) - m_istartHour * 60;
	}

	public List<Order> getOrders() {
		return m_orders;
	}
  
  // Given y (row), x (column in grid), return order present there, or null.
	public Order getOrdersAt(int y, int x) {
		int mi = 0;
    int day = 0;
    if (m_modalities.size() == 0)
      return null;
    // The column is decoded as in getColumnFor: date-major with 3 modalities turns x = 7 into
    // modality 1 of day 2.
    if (m_icalendarOrder == SchedulerConstants.ORDER_DATE_ITEM) {
			mi = x % m_modalities.size();
			day = x / m_modalities.size();
		} else {
			mi = x / getDatesCount();
			day = x % getDatesCount();
		}
    // Absolute minutes of that day plus the row offset, the same units as order start and end
    // divided by 60000.
    long date = DateTimeUtilities.minutesTotal(DateTimeUtilities.addDays(m_lfirstDate, day));
    long m = y + (m_istartHour * 60) + date;
		ModalityInterface modality = m_modalities.get(mi);
		for (Order order : m_orders) {
			// Turn order start and end into # of minutes, compare into m.
			if (!modality.equals(order.getModality())) 
				continue;
			long orderStart = order.getScheduledStartTime() / 60000;
			long orderEnd = order.getScheduledEndTime() / 60000; 
			// Both ends are inclusive, and the first matching order in start-time order wins.
			if (m >= orderStart && m <= orderEnd) {
				return order;
			}
		}
		return null;
	}

	public ModalityInterface getModalityAt(int x) {
    // An empty modality list gives zero columns; it passes the range check and then returns null
    // on the size test.
    int colCount = m_modalities.size() * getDatesCount();
    if (x < 0 || x > colCount)
      return null;
		int mi = 0;
    if (m_modalities.size() == 0)
      return null;
    if (m_icalendarOrder == SchedulerConstants.ORDER_DATE_ITEM) {
			mi = x % m_modalities.size();
		} else {
			mi = x / getDatesCount();
		}
    return m_modalities.get(mi);
	}
  
	// Given cellX, cellY returns long
	public long getDateTimeAt(int cellX, int cellY, int rowHeight) {
		int day = 0;
		// The same column decoding as getOrdersAt, but the row is snapped to rowHeight before it
		// becomes a time.
		if (m_icalendarOrder == SchedulerConstants.ORDER_DATE_ITEM) {
			day = cellX / m_modalities.size();
		} else {
			day = cellX % getDatesCount();
		}
		return DateTimeUtilities.addDays(m_lfirstDate, day) + getTimeAt(cellY, rowHeight);
	}
	
	public long getDateAt(int x) {
		int day = 0;
		if (m_icalendarOrder == SchedulerConstants.ORDER_DATE_ITEM) {
			day = x / m_modalities.size();
		} else {
			day = x % getDatesCount();
		}
		return DateTimeUtilities.addDays(m_lfirstDate, day);
	}

  /**
   * With cx 37 and rh 15, snap gives 30 minutes; adding a start hour of 8 gives 510 minutes, or
   * 30,600,000 ms after midnight.
   */
  public long getTimeAt(int cx, int rh) {
    return (snap(cx, rh) + m_istartHour * 60) * 60L * 1000L;
  }

  protected long snap(long time, int scale) {
    // Rounds to the nearest multiple of scale: 37 with scale 15 is 2.47, rounded to 2, giving 30.
    return Math.round((double) time / (double) scale) * scale;
  }

	// used to drop an order, return the order coming with a change.
	public Order doDrop(Order order, int y, int x) {
		int mi = 0;
	  int day = 0;
    if (m_modalities.size() == 0)
      return null;
    if (m_icalendarOrder == SchedulerConstants.ORDER_DATE_ITEM) {
			mi = x % m_modalities.size();
			day = x / m_modalities.size();
		} else {
			mi = x / getDatesCount();
			day = x % getDatesCount();
		}
    // X values are like 0, 1, 2, 3 or rather are index into the columns.
		long date = DateTimeUtilities.addDays(m_lfirstDate, day);
    ModalityInterface modality = m_modalities.get(mi);
    // y counts minutes from the start hour, so y 90 with start hour 8 puts the start at 570
    // minutes, 34,200,000 ms after the date.
    long start = date + (y + m_istartHour * 60) * 60 * 1000;
		// The given order is changed in place; m_orders and the position table are not re-sorted
		// here, which addChangedOrder does.
		order.setScheduledStartTime(start);
    order.setModality(modality);
    return order;
	}

	public int getModalitiesCount() {
		return m_imodalitiesCount;
	}

  public long getFirstDate() {
    return m_lfirstDate;
  }

  public void setModalitiesList(Collection<ModalityInterface> modalities) {
    m_modalities.clear();
    m_modalities.addAll(modalities);
    // Unlike the constructor, which keeps the given order, this sorts the modalities with the
    // database model's comparator.
    Collections.sort(m_modalities, DBModel.MODALITYCOMPARATOR);
    m_imodalitiesCount = m_modalities.size();
    makeTopHeader();
    fireGridChanged(new GridModelEvent(this));
  }

	/**
	 * Returns one point per modality for the chosen date, computed after the rebuild has set
	 * m_lfirstDate.
	 */
	public Collection<Point> setDate(int year, int month, int day) {
		setCurrentDate(year, month, day);
		makeTopHeader();
		Collection<Point> result = getHeadersFor(year, month, day);
		fireGridChanged(new GridModelEvent(this));
		return result;
	}
  
	private Collection<Point> getHeadersFor(int year, int month, int day) {
		// The rebuild moved the calendar by days, so it is set back to the chosen date before the
		// day difference is taken.
		m_calendar.set(year, month, day);
		return getDateHeadersForCurrentDate();
	}

  private Collection<Point> getDateHeadersForCurrentDate() {
    Collection<Point> points = new ArrayList<Point>();
    long start = m_calendar.getTimeInMillis();
    int dayC = -1;
    dayC = DateTimeUtilities.differenceInDay(start, m_lfirstDate);
    // Date-major gives every modality the same day index, while modality-major gives the real
    // column of that day under modality i; y always holds the modality count, and no modalities
    // give an empty collection.
    for (int i = 0; i < m_imodalitiesCount; i++) {
      if (m_icalendarOrder == SchedulerConstants.ORDER_DATE_ITEM) {
        points.add(new Point(dayC, m_imodalitiesCount));
      } else {
        points.add(new Point(dayC + i * getDatesCount(), m_imodalitiesCount));
      }
    }
    return points;
  }

  public int getCalendarMode() {
    return m_icalendarMode;
  }

  public int getCalendarOrder() {
    return m_icalendarOrder;
  }

  public void setCalendarOrder(int calendarOrder) {
    m_icalendarOrder = calendarOrder;
    setRowIndexes();
    makeTopHeader();
    fireGridChanged(new GridModelEvent(this));
  }

  public List<ModalityInterface> getModalities() {
    return m_modalities;
  }

  /**
   * Layout entry of one order in its modality and day: the slot it takes among overlapping orders
   * and how many slots its group uses.
   */
  class OrderPosition {
    Order m_order;
    int m_iposition;
    int m_iparts;

    public OrderPosition(Order order, int position) {
      m_order = order;
      m_iposition = position;
      m_iparts = 1;
    }

    public int getPosition() {
      return m_iposition;
    }

    public void setPosition(int position) {
      m_iposition = position;
    }

    public Order getOrder() {
      return m_order;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((m_order == null) ? 0 : m_order.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      OrderPosition other = (OrderPosition) obj;
      if (m_order == null) {
        if (other.m_order != null)
          return false;
      } else if (!m_order.equals(other.m_order))
        return false;
      return true;
    }

    public int getParts() {
      return m_iparts;
    }

    public void setParts(int parts) {
      m_iparts = parts;
    }
  }

  /**
   * Sets x to the slot and y to the slot count; an order not in the table leaves the point
   * unchanged.
   */
  public Point getPosition(Order order, Point result) {
    OrderPosition op = m_positionTable.getOrderPosition(order);
    if (op != null)
      result.setLocation(op.getPosition(), op.getParts());
    return result;
  }

  /**
   * Buckets scheduled orders by modality and then by the start day, turned into a string key; an
   * order running past midnight stays in its start day's bucket.
   */
  class OrdersTable {
    private final Map<ModalityInterface, Map<String, List<OrderPosition>>> m_map;

    public OrdersTable() {
      m_map = new HashMap<ModalityInterface, Map<String, List<OrderPosition>>>();
    }

    /**
     * Expects orders in start order. A new order takes the slot after the last entry covering its
     * start and is inserted just after it; with no overlap it takes slot 0 at the front. With A
     * 9:00 to 10:00, B 9:30 to 10:30 and C 11:00 to 12:00 the list becomes C0, A0, B1.
     */
    public void add(Order order) {
      ModalityInterface modality = order.getModality();
      String key;
      Map<String, List<OrderPosition>> dateMap = m_map.get(modality);
      if (dateMap == null) {
        dateMap = new HashMap<String, List<OrderPosition>>();
        m_map.put(modality, dateMap);
      }
      key = String.valueOf(DateTimeUtilities.extractDate(order.getScheduledStartTime()));
      List<OrderPosition> orderList = dateMap.get(key);
      if (orderList == null) {
        orderList = new ArrayList<OrderPosition>();
        dateMap.put(key, orderList);
      }
      int position = -1;
      int insertionPoint = -1;
      for (OrderPosition op : orderList) {
        if (op.getOrder().getScheduledStartTime() <= order.getScheduledStartTime()
            && op.getOrder().getScheduledEndTime() > order.getScheduledStartTime()) {
          position = op.getPosition();
          insertionPoint = orderList.indexOf(op);
        }
      }
      // The new position and parts are a bit tricky, and is corrected in normalize of this class.
      OrderPosition orderPosition = new OrderPosition(order, position + 1);
      orderList.add(insertionPoint + 1, orderPosition);
    }

    /**
     * Walks each bucket from the end. An entry met with the counter at zero starts a group of its
     * slot + 1 parts, and the counter then counts down slots, giving the same parts to earlier
     * entries. For C0, A0, B1: B starts a group of 2, A also gets 2, and C starts a new group of
     * 1.
     */
    public void normalize() {
      // attention, reverse order!
      for (Map<String, List<OrderPosition>> dateMap : m_map.values()) {
        for (List<OrderPosition> orderList : dateMap.values()) {
          int parts = 1;
          int endTime = 0;
          int currentPosition = 0;
          for (int i = orderList.size() - 1; i >= 0; i--) {
            OrderPosition orderPosition = orderList.get(i);
            if (endTime == 0) {
              endTime = orderPosition.getPosition();
              currentPosition = endTime + 1;
              parts = currentPosition;
            } else if (endTime > 0) {
              parts = currentPosition;
              endTime--;
            }
            orderPosition.setParts(parts);
          }
        }
      }
    }

    /**
     * Rebuilds from scratch from the sorted scheduled list, since add relies on start order, and
     * finishes with normalize to set slot counts.
     */
    public void addAll() {
      m_map.clear();
      Collections.sort(m_orders, m_comparator);
      for (Order order : m_orders) {
        add(order);
      }
      normalize();
    }

    public void clear() {
      m_map.clear();
    }

    /**
     * An order with no bucket or no entry reports slot 0.
     */
    public int getPosition(Order order) {
      ModalityInterface modality = order.getModality();
      Map<String, List<OrderPosition>> dateMap = m_map.get(modality);
      if (dateMap == null)
        return 0;
      String key = String.valueOf(DateTimeUtilities.extractDate(order.getScheduledStartTime()));
      List<OrderPosition> orderList = dateMap.get(key);
      if (orderList == null)
        return 0;
      int index = orderList.indexOf(new OrderPosition(order, 0));
      return index == -1 ? 0 : orderList.get(index).getPosition();
    }

    public OrderPosition getOrderPosition(Order order) {
      ModalityInterface modality = order.getModality();
      Map<String, List<OrderPosition>> dateMap = m_map.get(modality);
      if (dateMap == null)
        return null;
      String key = String.valueOf(DateTimeUtilities.extractDate(order.getScheduledStartTime()));
      List<OrderPosition> orderList = dateMap.get(key);
      if (orderList == null)
        return null;
      int index = orderList.indexOf(new OrderPosition(order, 0));
      return index == -1 ? null : orderList.get(index);
    }

    /**
     * The entry is found by order equality in its start-day bucket; entries after it have their
     * slots shifted down before it is removed.
     */
    public void remove(Order order) {
      ModalityInterface modality = order.getModality();
      Map<String, List<OrderPosition>> dateMap = m_map.get(modality);
      if (dateMap == null)
        return;
      long longKey = DateTimeUtilities.extractDate(order.getScheduledStartTime());
      String key = String.valueOf(longKey);
      List<OrderPosition> orderList = dateMap.get(key);
      if (orderList == null)
        return;
      OrderPosition orderPosition = new OrderPosition(order, 0);
      int position = orderList.indexOf(orderPosition);
      int count = orderList.size();
      if (position < count - 1) {
        for (int i = position + 1; i < count; i++) {
          OrderPosition o = orderList.get(i);
          int p = o.getPosition();
          o.setPosition(p == 0 ? 5 : p - 1);
        }
      }
      orderList.remove(orderPosition);
    }
  }

	public ModalityInterface getPreferableModality() {
		return m_preferableModality;
	}

  public ModalityInterface[] getSuitableModalities() {
		return m_suitableModalities;
	}

}
