/*
 * Client-side singleton holding the reference data (modalities, facilities, procedures, exams) and
 * the current orders, plus JVM-wide static session and calendar-view settings. Orders come in only
 * through mergeOrders, which empties the indexes, files each order as scheduled (by id, and by
 * date then modality) or unscheduled, and then notifies the registered DBModelListeners;
 * getOrdersFor reads date ranges back out. Each reference setter builds a new map and swaps it in
 * whole. SELECTEDMODALITIES is created by the constructor, so getInstance must have run before the
 * selected-modality methods are used.
 */
package com.hs.erad.client;

import com.hs.erad.model.Exam;
import com.hs.erad.model.Facility;
import com.hs.erad.model.FacilityComparator;
import com.hs.erad.model.ModalityComparator;
import com.hs.erad.model.ModalityInterface;
import com.hs.erad.model.ModelObject;
import com.hs.erad.model.Order;
import com.hs.erad.model.OrderStartTimeComparator;
import com.hs.erad.model.Procedure;
import com.hs.util.CalendarFactory;
import com.hs.util.DateTimeUtilities;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DBModel {

	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static DBModel INSTANCE;

	/**
	 * Set to the construction time by the constructor; both calendars are replaced by setLocale.
	 */
	private static GregorianCalendar CALENDAR = CalendarFactory.getGregorianCalendarInstance();
	/**
	 * Day cursor for getOrdersFor, which resets it on each call and advances it one day per step.
	 */
	private static GregorianCalendar CALENDAR2 = CalendarFactory.getGregorianCalendarInstance();
	/**
	 * Read and written only through isInitialized and setInitialized; this class itself never sets
	 * it to true.
	 */
	private static boolean INITIALIZED = false;
	private static int CALENDARMODE;
	private static int CALENDARSCALE;
	private static int CALENDARORDER;
	private static int CALENDARDAY;
	private static int CALENDARMONTH;
	private static int CALENDARYEAR;
	private static boolean CALENDARINFO;
	private static Point CALENDARPOINT;
	private static int CALENDARINFOTABINDEX;
	private static int CALENDARLISTTABINDEX;

	/**
	 * setContext rejects a zero-length value, so once it has been set it cannot return to its
	 * starting value.
	 */
	private static String CONTEXT = "";
	private static String SERVERBASE;
	private static String USERRIGHTS;
	private static String USERID;
	private static String ADMINVERSION;

	private static long SERVERTIME;
	private static List<ModelObject> SELECTEDMODALITIES;
	/**
	 * Warning code to message; registering the same code again replaces the earlier message.
	 */
	private static Map<String, String> ORDERSWARNINGS = new HashMap<String, String>();
	private static boolean FOLLOWORDER = false;
	private static Order SELECTEDORDER;

	private static String TIMEFORMAT = "";
	/**
	 * Changed only through setDateFormat, which also passes the format to DateTimeUtilities.
	 */
	private static String DATEFORMAT = "mmm dd, yyyy";

	
	/**
	 * Only grows: addReason skips null, blank and already present entries.
	 */
	private static List<String> REASONS = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Refilled by setLists; getLists hands out this live list rather than a copy.
	 */
	private static List<String> LISTS = Collections.synchronizedList(new ArrayList<String>());
	private static String SELECTEDLIST;

	/**
	 * Together with ISACCESSED, records when access was last touched and whether that touch came
	 * from updateLastAccess.
	 */
	private static long LASTACCESS = System.currentTimeMillis();
	private static boolean ISACCESSED = true;

	/**
	 * Reference maps are not final because each setter replaces the whole map instead of editing
	 * it.
	 */
	private Map<String, ModalityInterface> m_modalityMap;
	private Map<String, Facility> m_facilityMap;
	private Map<String, Procedure> m_procedureMap;
	private Map<String, Exam> m_examMap;
	private final Map<String, Order> m_ordersMap;
	private final List<Order> m_unscheduledOrders;
	/**
	 * Scheduled orders indexed by date key, then modality, with each list kept in start-time order
	 * by m_comparator.
	 */
	private final Map<Date, Map<ModalityInterface, List<Order>>> m_ordersMapByDate;
	private final Date m_started;
	private final OrderStartTimeComparator m_comparator;
	public static FacilityComparator FACILITYCOMPARATOR = new FacilityComparator();
	public static ModalityComparator MODALITYCOMPARATOR = new ModalityComparator();

	public static void updateLastAccess() {
		// Both methods refresh the time; only this one sets the flag, so hadUserAction stays true
		// until resetLastAccess is called.
		LASTACCESS = System.currentTimeMillis();
		ISACCESSED = true;
	}
	
	public static void resetLastAccess() {
		LASTACCESS = System.currentTimeMillis();
		ISACCESSED = false;
	}

	public static long getLastAccessedTime() {
		return LASTACCESS;
	}
	public static boolean hadUserAction() {
		return ISACCESSED;
	}

	public static DBModel getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new DBModel();
		}

		return INSTANCE;
	}

	/**
	 * Besides building the synchronized containers, this resets the static calendar settings to
	 * defaults; CALENDARMONTH and CALENDARYEAR keep their default 0 until set.
	 */
	private DBModel() {
		m_started = new Date();
		CALENDAR.setTime(m_started);
		m_modalityMap = Collections.synchronizedMap(new HashMap<String, ModalityInterface>());
		m_facilityMap = Collections.synchronizedMap(new HashMap<String, Facility>());
		m_procedureMap = Collections.synchronizedMap(new HashMap<String, Procedure>());
		m_examMap = Collections.synchronizedMap(new HashMap<String, Exam>());
		m_unscheduledOrders = Collections.synchronizedList(new ArrayList<Order>());
		m_ordersMap = Collections.synchronizedMap(new HashMap<String, Order>());
		m_ordersMapByDate = Collections.synchronizedMap(new HashMap<Date, Map<ModalityInterface, List<Order>>>());
		m_comparator = new OrderStartTimeComparator();
		CALENDARMODE = SchedulerConstants.CALENDAR_MODE_DAY;
		CALENDARSCALE = SchedulerConstants.DEFAULT_MINUTE_SCALE;
		CALENDARORDER = SchedulerConstants.ORDER_DATE_ITEM;
		CALENDARDAY = -1;
		CALENDARINFO = true;
		CALENDARPOINT = new Point(0, 0);
		CALENDARINFOTABINDEX = 0;
		CALENDARLISTTABINDEX = 1;

		SELECTEDMODALITIES = new ArrayList<ModelObject>();
		FOLLOWORDER = false;
	}
	
	public static void addSelectedModality(ModelObject modality) {
		// The duplicate check relies on ModelObject.equals; this throws if the constructor has not
		// yet created the list.
		if (!SELECTEDMODALITIES.contains(modality)) SELECTEDMODALITIES.add(modality);
	}	
	
	public static void setFollowOrder(boolean follow) {
		FOLLOWORDER = follow;
	}
	
	public static boolean getFollowOrder() {
		return FOLLOWORDER;
	}
	
	public static void cleanSelectedModalities() {
		SELECTEDMODALITIES.clear();		
	}
	
	public static List<ModelObject> getSelectedModalities() {
		// Returns a copy, so callers cannot change the stored selection through it.
		return new ArrayList<ModelObject>(SELECTEDMODALITIES);
	}
	
	void setLocale(final Locale locale) {
		CalendarFactory.changeLocale(locale);
		// Both calendars are replaced after the factory locale changes, so later date work uses
		// the new locale; CALENDAR2's position does not need carrying over because getOrdersFor
		// resets it.
		CALENDAR = CalendarFactory.getGregorianCalendarInstance();
		CALENDAR2 = CalendarFactory.getGregorianCalendarInstance();
	}

	
	private static void addReason(String reason) {
		// Only the trimmed length is checked and the untrimmed string is stored, so "a" and " a"
		// are kept as two distinct reasons.
		if ((reason != null) && (reason.trim().length() > 0) && (REASONS.contains(reason) == false)) {
			REASONS.add(reason);
		}
	}
	
   public static void registerWarning(String warningCode, String warningMessage) {
      ORDERSWARNINGS.put(warningCode, warningMessage);
   }
	
   public static String getRegisteredWarning(String warningCode) {
      return ORDERSWARNINGS.get(warningCode);
   }

	public static void addReasons(String[] reasons) {
		// The array itself must not be null; null elements are skipped by addReason.
		for (int i = 0; i < reasons.length; i++ ) addReason(reasons[i]);		
	}	
	
	public static void setLists(String[] lists, String selected) {
		// Replaces the whole set of lists, dropping duplicates: ["A","B","A"] becomes [A, B]. The
		// selected value is not checked against the list.
		LISTS.clear();
		for (int i = 0; i < lists.length; i++) {
			if (!LISTS.contains(lists[i])) LISTS.add(lists[i]);
		}
		SELECTEDLIST = selected;
		
		// Goes through getInstance, so it creates the singleton if needed, then fires
		// selectedListChanged to every listener.
		DBModel.getInstance().fireSelectedListChanged();
	}

	public static String getSelectedList() {
		return SELECTEDLIST;
	}
	
	public static List<String> getLists() {
		return LISTS;
	}
	
	public static String[] getReasons() {
		return REASONS.toArray(new String[0]);		
	}

	public void setFacilities(final Collection<Facility> facilities) {
		// The new map is filled before the field is swapped, so readers see either the old or the
		// complete new map; a repeated facility code keeps the last facility.
		final Map<String, Facility> facilityMap = Collections.synchronizedMap(new HashMap<String, Facility>());

		for (Facility facility : facilities) {
			facilityMap.put(facility.getFacilityCode(), facility);
		}

		m_facilityMap = facilityMap;
	}

	public void setModalities(Collection<ModalityInterface> modalities) {
		Map<String, ModalityInterface> modalityMap = Collections.synchronizedMap(new HashMap<String, ModalityInterface>());

		for (ModalityInterface modality : modalities) {
			modalityMap.put(modality.getModalityID(), modality);
		}

		m_modalityMap = modalityMap;
	}

	public void setProcedures(Collection<Procedure> procedures) {
		final Map<String, Procedure> procedureMap = Collections.synchronizedMap(new HashMap<String, Procedure>());

		for (Procedure procedure : procedures) {
			procedureMap.put(procedure.getProcedureID(), procedure);
		}

		m_procedureMap = procedureMap;
	}

	public void setExams(Collection<Exam> exams) {
		final Map<String, Exam> examMap = Collections.synchronizedMap(new HashMap<String, Exam>());

		for (Exam exam : exams) {
			examMap.put(exam.getID(), exam);
		}

		m_examMap = examMap;
	}

	static boolean isInitialized() {
		return INITIALIZED;
	}

	static void setInitialized(final boolean initialized) {
		INITIALIZED = initialized;
	}

	private void addScheduled(final Order order) {
		// An id already indexed is ignored, so the first order with a given id wins within one
		// merge.
		if (m_ordersMap.containsKey(order.getID())) return;

		m_ordersMap.put(order.getID(), order);// put it in the id/order map

		// Orders are bucketed by the date DateTimeUtilities.extractDate gives for the scheduled
		// start; getOrdersFor must produce equal Date values to find them.
		final Date key = new Date(DateTimeUtilities.extractDate(order.getScheduledStartTime()));
		final ModalityInterface modality = order.getModality();

		Map<ModalityInterface, List<Order>> modalityMap = m_ordersMapByDate.get(key);
		if (modalityMap == null) {
			modalityMap = Collections.synchronizedMap(new HashMap<ModalityInterface, List<Order>>());
			m_ordersMapByDate.put(key, modalityMap);
		}

		// modalityMap ===> ModalityInterface : List<Order>
		List<Order> orders = modalityMap.get(modality);
		if (orders == null) {
			orders = Collections.synchronizedList(new ArrayList<Order>());
			modalityMap.put(modality, orders);
		}

		orders.add(order);

		// Re-sorting after each insert keeps the per-modality list in start-time order regardless
		// of arrival order.
		Collections.sort(orders, m_comparator);
	}

	/**
	 * Adds the unscheduled order
	 * 
	 * @param order order to be added
	 */
	private void addUnscheduled(final Order order) {
		m_unscheduledOrders.add(order);
	}

	public boolean mergeOrders(Collection<Order> orders) {
		// Despite the name, this replaces all orders: the returned flag is true only when the
		// collection was non-empty, and listeners are notified even when it was empty.
		boolean added = false;

		// Clearing and refilling under the instance lock keeps getOrdersFor and
		// getUnscheduledOrders from seeing a half-built index.
		synchronized (this) {
			m_ordersMapByDate.clear();
			m_ordersMap.clear();
			m_unscheduledOrders.clear();

			for (Order order : orders) {
				added = true;
				// Routing depends only on the status's isScheduled, so every order must have a
				// non-null status.
				if (isScheduled(order)) {
					addScheduled(order);
				}
				else {
					addUnscheduled(order);
				}
			}
			modelChanged();
		}
		return added;
	}
	
	public Collection<ModalityInterface> getModalitiesForFacility(final Facility facility) {
		final Collection<ModalityInterface> retVal = new ArrayList<ModalityInterface>();
		// A null facility gives an empty list instead of matching modalities without a facility.
		if (facility == null) return retVal;
		final Collection<ModalityInterface> modalities = this.m_modalityMap.values();
		// Iterating a view of a Collections.synchronizedMap must be done while holding the view's
		// lock, as the library requires.
		synchronized (modalities) {
			for (final ModalityInterface modality : modalities) {
				final Facility f = modality.getFacility();
				if ((f != null) && f.equals(facility)) {
					retVal.add(modality);
				}
			}
		}
		return retVal;
	}

	public Facility[] getFacilities() {
		Facility[] facilities = this.m_facilityMap.values().toArray(new Facility[0]);
		// Sorted on a fresh array, so the map's order is untouched.
		Arrays.sort(facilities, FACILITYCOMPARATOR);
		return facilities;
	}

	/**
	 * Groups exams by modality, keeping only those whose procedure mayBeBlocked; exams with no
	 * procedure or no modality are left out.
	 */
	public Map<ModalityInterface, List<Exam>> getBlockableDevices() {
		
		final Map<ModalityInterface, List<Exam>> retVal = new HashMap<ModalityInterface, List<Exam>>();
		// toArray on the synchronized view copies under the map's lock, so the loop needs no
		// synchronized block.
		final Exam[] exams = m_examMap.values().toArray(new Exam[0]);
		for (int i = 0; i < exams.length; i++) {
			final Procedure proc = exams[i].getProcedure();
			if (proc != null && proc.mayBeBlocked()) {
				final ModalityInterface modality = exams[i].getModality();
				if (modality != null) {
					if (!retVal.containsKey(modality)) retVal.put(modality, new ArrayList<Exam>());
					retVal.get(modality).add(exams[i]);
				}
			}
		}
		return retVal;
	}

	/**
	 * Same procedure filter as getBlockableDevices, but as a flat list that also keeps exams with
	 * no modality.
	 */
	public List<Exam> getBlockableExamsList() {

		final List<Exam> retVal = new ArrayList<Exam>();
		final Exam[] exams = m_examMap.values().toArray(new Exam[0]);
		for (int i = 0; i < exams.length; i++) {
			Procedure proc=exams[i].getProcedure();
			if (proc!=null)
			{
				if (proc.mayBeBlocked()) {
					retVal.add(exams[i]);
				}
			}
		}
		return retVal;
	}
	
	/**
	 * Groups all exams by modality with no blockable filter; only exams without a modality are
	 * dropped.
	 */
	public Map<ModalityInterface, List<Exam>> getBlockableDevicesTest() {
		
		final Map<ModalityInterface, List<Exam>> retVal = new HashMap<ModalityInterface, List<Exam>>();
		final Exam[] exams = m_examMap.values().toArray(new Exam[0]);
		for (int i = 0; i < exams.length; i++) {
			final ModalityInterface modality = exams[i].getModality();
			if (modality != null) {
				if (!retVal.containsKey(modality)) retVal.put(modality, new ArrayList<Exam>());
				retVal.get(modality).add(exams[i]);
			}			
		}				
		return retVal;
	}
	
	public Exam[] getExams() {
		return m_examMap.values().toArray(new Exam[0]);
	}
	
	/**
	 * Values come out in hash-map order, unsorted.
	 */
	public Object[] getProcedures() {
		return m_procedureMap.values().toArray();
	}

	private boolean isScheduled(final Order order) {
		return order.getStatus().isScheduled();
	}

	public Collection<Order> getUnscheduledOrders() {
		synchronized (this) {
			// The unmodifiable view wraps the live list, so it reflects later merges; the lock
			// only covers creating the view.
			return Collections.unmodifiableCollection(m_unscheduledOrders);
		}
	}

	public Object[] getProcedureNames(String startValue) {
		final Object[] retVal;
		final Collection<Procedure> procedures = this.m_procedureMap.values();
		synchronized (procedures) {
			// One extra slot: index 0 holds startValue and the rest hold each procedure's
			// toString, so two procedures give an array of length 3.
			retVal = new Object[procedures.size() + 1];
			retVal[0] = new String(startValue);
			int index = 1;
			final Iterator<Procedure> iterator = procedures.iterator();
			while (iterator.hasNext()) {
				retVal[index++] = new String(iterator.next().toString());
			}
		}
		return retVal;
	}

	/**
	 * Returns the orders for a given period of time and the specified modalities.
	 * 
	 * @param refTime time whose date starts the period
	 * @param daysPeriod number of days ahead to search orders.
	 * @param modalities modalities that the orders belong to
	 * @return orders for a given period time
	 */
	public Collection<Order> getOrdersFor(final long refTime, final int daysPeriod, final Collection<ModalityInterface> modalities) {
		final Collection<Order> orders;
		synchronized (this) {
			// The range starts at the date DateTimeUtilities.extractDate gives for refTime, the
			// same kind of key addScheduled stores.
			final Date startDate = new Date(DateTimeUtilities.extractDate(refTime));
			// Copy on the way out
			orders = new ArrayList<Order>();
			// CALENDAR2 is static and shared; holding the instance lock keeps concurrent calls
			// from moving it under one another.
			CALENDAR2.setTime(startDate);
			List<Order> list;
			ModalityInterface modality;
			Order order;
			// A daysPeriod of 0 or less returns an empty list; 3 checks the start date and the two
			// following days.
			for (int i = 0; i < daysPeriod; i++) {
				// A bucket is found only when this Date equals a stored key to the millisecond,
				// since Date equality compares milliseconds.
				final Date key = CALENDAR2.getTime();
				System.out.println("Key for order searching: " +  key);
				final Map<ModalityInterface, List<Order>> modalityMap = m_ordersMapByDate.get(key);
				if (modalityMap != null) {
					final Set<ModalityInterface> modalityKeys = modalityMap.keySet();
					synchronized (modalityKeys) {
						final Iterator<ModalityInterface> mapIterator = modalityKeys.iterator();
						while (mapIterator.hasNext()) {
							modality = mapIterator.next();

							// Membership uses the passed collection's contains, so modalities must
							// match by equals.
							if (modalities.contains(modality)) {
								list = modalityMap.get(modality);

								if (list != null) {
									final Iterator<Order> listIterator = list.iterator();
									while (listIterator.hasNext()) {
										order = listIterator.next();
										// Orders whose isUnscheduled is true are skipped and
										// logged instead of returned.
										if (!order.isUnscheduled()) {
											orders.add(order);
										}
										else {
											System.out.println("DBModel.getordersFor WTF: Order is unscheduled: " + order);
										}
									}
								}
							}
						}
					}
				}
				CALENDAR2.add(Calendar.DAY_OF_YEAR, 1);
			}
		}
		return orders;
	}

	/**
	 * Matches the procedure by identity (==), not equals; a modality appears once for each of its
	 * matching exams.
	 */
	public ModalityInterface[] getModalitiesByProcedure(Procedure procedure) {
		final List<ModalityInterface> list = new ArrayList<ModalityInterface>();
		final Collection<Exam> exams = m_examMap.values();
		synchronized (exams) {
			final Iterator<Exam> iterator = exams.iterator();
			while (iterator.hasNext()) {
				Exam exam = iterator.next();
				if (exam.getProcedure() == procedure) {
					final ModalityInterface modality = exam.getModality();
					if (modality != null) list.add(modality);
				}
			}
		}
		return list.toArray(new ModalityInterface[0]);
	}

	/**
	 * Returns the first exam, in map iteration order, for which equalsFor accepts the pair, or
	 * null when none does.
	 */
	public Exam findExam(final ModalityInterface modality, final Procedure procedure) {
		Collection<Exam> exams = m_examMap.values();
		synchronized (exams) {
			final Iterator<Exam> iterator = exams.iterator();
			while (iterator.hasNext()) {
				final Exam exam = iterator.next();
				if (exam.equalsFor(modality, procedure)) return exam;
			}
		}
		return null;
	}

	/**
	 * Unlike getModalitiesByProcedure, this matches by equals; a null procedure returns null at
	 * once.
	 */
	public Exam findExamForProcedure(final Procedure procedure) {
		if (procedure == null) return null;

		Collection<Exam> exams = m_examMap.values();
		synchronized (exams) {
			final Iterator<Exam> iterator = exams.iterator();
			while (iterator.hasNext()) {
				final Exam exam = iterator.next();
				if (procedure.equals(exam.getProcedure())) return exam;
			}
		}
		return null;
	}

	/**
	 * Copy-on-write iteration works on a snapshot, so listeners added during a notification do not
	 * disturb the loop.
	 */
	List<DBModelListener> listeners = new java.util.concurrent.CopyOnWriteArrayList<DBModelListener>();

	public void addModelListener(DBModelListener dbModelListener) {
		listeners.add(dbModelListener);
	}

	/**
	 * Called by mergeOrders while it holds the instance lock, so listeners run with that lock
	 * held.
	 */
	void modelChanged() {
		for (DBModelListener listener : listeners) {
			listener.modelChanged();
		}
	}
	
	private void fireSelectedListChanged() {
		for (DBModelListener listener : listeners) {
			listener.selectedListChanged();
		}		
	}

	/**
	 * Stores the three values as given, with no range check.
	 */
	static void setCalendarDate(int year, int month, int day) {
		CALENDARDAY = day;
		CALENDARMONTH = month;
		CALENDARYEAR = year;

	}

	static int getCalendarMode() {
		return CALENDARMODE;
	}

	static void setCalendarMode(int mode) {
		CALENDARMODE = mode;
	}

	static int getCalendarOrder() {
		return CALENDARORDER;
	}

	static void setCalendarOrder(int order) {
		CALENDARORDER = order;
	}

	static int getCalendarScale() {
		return CALENDARSCALE;
	}

	static void setCalendarScale(int scale) {
		CALENDARSCALE = scale;
	}

	static int getCalendarDay() {
		return CALENDARDAY;
	}

	static void setCalendarDay(int day) {
		CALENDARDAY = day;
	}

	static int getCalendarMonth() {
		return CALENDARMONTH;
	}

	static void setCalendarMonth(int month) {
		CALENDARMONTH = month;
	}

	static int getCalendarYear() {
		return CALENDARYEAR;
	}

	static void setCalendarYear(int year) {
		CALENDARYEAR = year;
	}

	static boolean isCalendarInfo() {
		return CALENDARINFO;
	}

	static void setCalendarInfo(boolean info) {
		CALENDARINFO = info;
	}

	static int getCalendarInfoTabIndex() {
		return CALENDARINFOTABINDEX;
	}

	static void setCalendarInfoTabIndex(int index) {
		CALENDARINFOTABINDEX = index;
	}

	static int getCalendarListTabIndex() {
		return CALENDARLISTTABINDEX;
	}

	static void setCalendarListTabIndex(int index) {
		CALENDARLISTTABINDEX = index;
	}

	static Point getCalendarPoint() {
		return CALENDARPOINT;
	}

	/**
	 * Returns the earliest getOperatingFrom(day) among modalities whose isWorkingDay(day - 1) is
	 * true, or 1440 when none qualifies; modalities at 480 and 420 give 420.
	 */
	int getOperatingFrom(int day) {
		Collection<ModalityInterface> col = m_modalityMap.values();
		int openingTime = 1440;
		
		synchronized (col) {
			Iterator<ModalityInterface> iterator = col.iterator();
			while (iterator.hasNext()) {
				ModalityInterface modality = iterator.next();
				if ((modality.isWorkingDay(day - 1)) && (modality.getOperatingFrom(day) < openingTime)) openingTime = modality.getOperatingFrom(day);
			}
		}
		return openingTime;
	}

	static void setCalendarPoint(Point point) {
		CALENDARPOINT = point;
	}

	static String getContext() {
		return CONTEXT;
	}

	static void setContext(String context) {
		// A zero-length context throws; a null one fails on the length call.
		if (context.length() == 0) throw new RuntimeException("Invalid Context.");

		System.out.println("DBModel: context set to \"" + context + "\"");
		CONTEXT = context;
	}

	static void setServerBase(final String serverBase) {
		SERVERBASE = serverBase;
	}

	static String getServerBase() {
		return SERVERBASE;
	}

	static void setUserRights(final String userRights) {
		USERRIGHTS = userRights;
	}

	static String getUserRights() {
		return USERRIGHTS;
	}

	static void setUserID(final String userID) {
		USERID = userID;
	}

	static String getUserID() {
		return USERID;
	}

	static void setAdminVersion(final String adminVersion) {
		System.out.println("Setting AdminVersion to " + adminVersion);
		ADMINVERSION = adminVersion;
	}

	static String getAdminVersion() {
		return ADMINVERSION;
	}

	public static long getServerTime() {
		return SERVERTIME;
	}

	public static void setServerTime(long serverTime) {
		SERVERTIME = serverTime;
	}

	public static Order getSelectedOrder() {
		return SELECTEDORDER;
	}

	public static void setSelectedOrder(Order order) {
		SELECTEDORDER = order;
	}

	public static String getDateFormat() {
		return DATEFORMAT;
	}
	
	public static void setDateFormat(String format) {
		// The utility is updated first, so if it throws, DATEFORMAT keeps its previous value.
		DateTimeUtilities.setERadHumanDateFormat(format);
		
		DATEFORMAT = format;		
	}

	public static String getTimeFormat() {
		return TIMEFORMAT;
	}
	
	public static void setTimeFormat(String format) {
		// As with setDateFormat, the stored value changes only after DateTimeUtilities accepts the
		// format.
		DateTimeUtilities.setERadHumanTimeFormat(format);
		
		TIMEFORMAT = format;
	}
}
