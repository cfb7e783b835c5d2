/*
 * Fetches scheduling data from a server through a Communicator and keeps the latest reply for
 * callers and a ResultListener. Each request becomes a UnitOfWork that runs either on the caller's
 * thread (startup loads, read back through getResultTable) or on a new thread (order refreshes and
 * edits). The most recently submitted job is recorded in m_currentJob so that setResults drops
 * replies to older requests. A background SchedulerThread re-requests the current period's orders
 * once doStartupRequest has marked the updater ready and the refresh deadline passes, and every
 * order job pushes that deadline back. Replies also update shared DBModel settings such as
 * formats, reasons, lists and server time.
 */
package com.hs.erad.client;

import com.hs.erad.model.Exam;
import com.hs.erad.model.Facility;
import com.hs.erad.model.Format;
import com.hs.erad.model.ModalityInterface;
import com.hs.erad.model.Order;
import com.hs.erad.model.Procedure;
import com.hs.erad.model.Reason;
import com.hs.util.DateTimeUtilities;
import com.hs.util.PatientNameFormatter;
import com.hs.util.StringUtilities;

import java.io.IOException;
import java.text.ParseException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ScheduleModelUpdater
{

	public static final String STATUS_OK = "OK";

	public static final String STATUS_ERROR = "ERROR";

	public static final String STATUS_WARNINGS = "VALIDATEWARNINGS";

	public static final String STATUS_ERRORS = "VALIDATEERRORS";

	public static final String STATUS_OCCUPIED = "OCCUPIED";

	public static final String STATUS_NOTCURRENT = "NOTCURRENT";

	public static final String STATUS_BLOCKED = "BLOCKED";

	public static final String STATUS_DOUBLE = "DOUBLE";

	/**
	 * Static, so the last schedule or unschedule request is shared by every instance and is what
	 * resubmitLastAction rebuilds; it stays null until one of those jobs is submitted.
	 */
	private static String lastAction;

	private static String lastActionOrder;

	Communicator m_communicator;

	Dispatcher m_dispatcher;

	long m_periodStart;

	long m_periodEnd;

	boolean m_statusReady;

	String m_statusText;

	int m_progress;

	String m_resultMessage;

	String m_resultError;

	long m_serverTime;

	private Collection m_resultTable;

	/**
	 * Guards the reply handlers and the write of m_resultTable, so two replies arriving on
	 * different threads are not applied interleaved.
	 */
	private final Object m_resultMutex;

	private ResultListener m_resultListener;

	/**
	 * Identity of the newest submitted job; UnitOfWork does not override equals, so setResults
	 * compares objects by reference.
	 */
	UnitOfWork m_currentJob;

	long m_nextUpdate;

	private final long m_updateInterval;

	WarningsListener m_warningListener;

	private final SchedulerThread m_schedulerThread;

	private boolean loggingOut;

	/**
	 * m_updateInterval must be assigned before delayNextUpdate, otherwise the first deadline would
	 * be the current time plus zero. The poller thread starts early, but m_statusReady is false,
	 * so it sends nothing until doStartupRequest finishes. Dispatcher parameters are then copied
	 * into the shared DBModel; a user ID differing from a previous non-null one restarts the
	 * applet.
	 */
	public ScheduleModelUpdater(Communicator communicator,
			Dispatcher dispatcher)
	{
		m_communicator = communicator;
		m_dispatcher = dispatcher;
		m_updateInterval = communicator.getFrequency();
		delayNextUpdate();
		m_statusReady = false;
		m_resultMutex = new Object();
		// A placeholder job, so the comparison in setResults always has a non-null receiver before
		// the first real submission.
		m_currentJob = new UnitOfWork("", Object.class);
		m_schedulerThread = new SchedulerThread();
		new Thread(m_schedulerThread).start();

		String currentContext = m_dispatcher.getParameter(m_communicator
				.getContextName());
		DBModel.setContext(currentContext == null ? "" : currentContext);
		DBModel.setServerBase(m_dispatcher.getParameter(m_communicator
				.getServerBaseName()));
		DBModel.setUserRights(m_dispatcher.getParameter(m_communicator
				.getUserRightsName()));
		String adminVersion = m_dispatcher
				.getParameter(m_communicator.getAdminVersionName());
		String userID = DBModel.getUserID();
		String newUserID = m_dispatcher.getParameter(m_communicator
				.getUserIDName());
		DBModel.setUserID(newUserID);
		if (userID != null && !userID.equals(newUserID))
		{
			ClientGUIApplet.INSTANCE.restart(false);
		}

		if (DBModel.getAdminVersion() == null)
		{
			DBModel.setAdminVersion(adminVersion);
		}
		else if (DBModel.getAdminVersion().compareTo(adminVersion) < 0)
		{
			DBModel.setInitialized(false);
			DBModel.setAdminVersion(adminVersion);
		}
	}

	public void stopMeNow()
	{
		m_schedulerThread.stopMeNow();
	}

	public void setWarningListener(WarningsListener listener)
	{
		m_warningListener = listener;
	}

	/**
	 * Sets the window that order requests, schedule, unschedule and block jobs use; until it is
	 * called both bounds are zero.
	 */
	public void setPeriod(long startDate, int extraDays)
	{
		m_periodStart = DateTimeUtilities.extractDate(startDate);
		m_periodEnd = DateTimeUtilities.addDays(m_periodStart, extraDays);
	}

	public void setResultListener(ResultListener listener)
	{
		m_resultListener = listener;
	}

	/**
	 * Runs every load synchronously and in a fixed sequence, raising progress from 0 to 95.
	 * Reasons and formats are not stored from their returned tables: handleReasonsArea and
	 * handleFormatsArea apply them to DBModel while the reply is processed. Always returns true,
	 * and it opens the gate for the background poller.
	 */
	public boolean doStartupRequest()
	{
		if (!DBModel.isInitialized())
		{
			// we request all parameters just once.

			setStatusProgress(0);
			DBModel.getInstance().setFacilities(getFacilities());
			setStatusProgress(20);
			DBModel.getInstance().setModalities(getModalities());
			setStatusProgress(40);
			DBModel.getInstance().setProcedures(getProcedures());
			setStatusProgress(60);
			DBModel.getInstance().setExams(getExams());
			setStatusProgress(80);
			getReasons();
			setStatusProgress(90);
			getFormats();
			setStatusProgress(95);
			setStatusText("Initializing GUI...");
			DBModel.setInitialized(true);
		}
		m_statusReady = true;
		return m_statusReady;
	}

	public boolean isReady()
	{
		return m_statusReady;
	}

	public String getStatusText()
	{
		return m_statusText;
	}

	public void setStatusText(String statusText)
	{
		m_statusText = statusText;
	}

	public int getStatusProgress()
	{
		return m_progress;
	}

	public void setStatusProgress(int progress)
	{
		m_progress = progress;
	}

	public int getFrequency()
	{
		return m_communicator.getFrequency();
	}

	/**
	 * submitJob runs the request on this thread, so the reply has been handled before
	 * getResultTable is read. If that reply was discarded (logout, admin version problem or a
	 * newer job), the previously stored table is returned instead. The other getters below follow
	 * the same pattern.
	 */
	public Collection<Facility> getFacilities()
	{
		setStatusText("Loading facilities...");
		submitGetFacilitiesJob();
		return getResultTable();
	}

	public Collection<Reason> getReasons()
	{
		setStatusText("Loading reasons...");
		submitGetReasonsJob();
		return getResultTable();
	}

	public Collection<ModalityInterface> getModalities()
	{
		setStatusText("Loading modalities...");
		submitGetModalitiesJob();
		return getResultTable();
	}

	public Collection<Procedure> getProcedures()
	{
		setStatusText("Loading procedures...");
		submitGetProceduresJob();
		return getResultTable();
	}

	public Collection<Exam> getExams()
	{
		setStatusText("Loading exams...");
		submitGetExamsJob();
		return getResultTable();
	}

	public Collection<Format> getFormats()
	{
		setStatusText("Loading formats...");
		submitGetFormatsJob();
		return getResultTable();
	}

	public Collection<Order> getOrders(long startDate, long endDate)
	{
		setStatusText("Loading orders...");
		submitGetStateJob(startDate, endDate, false);
		return getResultTable();
	}

	public void createBlock(Map<String, Object> additionalParameters)
	{
		submitCreateBlockJob(additionalParameters, m_periodStart, m_periodEnd);
	}

	public void rescheduleOrder(String orderID, long version, String examID,
			long start, long end, String reason)
	{
		submitScheduleJob(orderID, version, examID, start, end,
				m_periodStart, m_periodEnd, reason);
	}

	public void unscheduleOrder(String orderID, long version,
			String reason)
	{
		submitUnscheduleJob(orderID, version, m_periodStart,
				m_periodEnd, reason);
	}

	/**
	 * Unlike getOrders, the request runs on a new thread and this method returns at once; the
	 * reply reaches the listener rather than the caller.
	 */
	public void getOrdersForced(long startDate, int extraDays)
	{
		setPeriod(startDate, extraDays);
		submitGetStateJob(m_periodStart, m_periodEnd, true);
	}

	/**
	 * Synchronized on this, the same lock under which SchedulerThread reads m_nextUpdate.
	 */
	synchronized void delayNextUpdate()
	{
		m_nextUpdate = System.currentTimeMillis() + m_updateInterval;
	}

	/**
	 * errorArea must be non-null because its length is read. A non-empty error area is registered
	 * even when the result is not ERROR.
	 */
	private void handleResultArea(String resultArea, String errorArea)
	{
		m_resultError = errorArea;
		m_resultMessage = resultArea;
		if (STATUS_ERROR.equalsIgnoreCase(resultArea))
		{
			Registry
					.registerException("Result is "
							+ resultArea
							+ System.getProperty("line.separator")
							+ "Error: " + errorArea);
		}
		if (errorArea.length() > 0)
			Registry.registerException("Error:" + errorArea);
	}

	/**
	 * Called after handleResultArea in setResults, so warnings or errors replace the error text
	 * stored there. m_warningListener must be set before any reply carries one of these statuses.
	 */
	private boolean handleWarningsArea(String resultArea, List<String> errors,
			List<String> warnings)
	{
		boolean proceedTimestamp = true;
		m_resultMessage = resultArea;
		if (STATUS_WARNINGS.equalsIgnoreCase(resultArea))
		{
			proceedTimestamp = m_warningListener.warn(warnings);
			m_resultError = StringUtilities.join(warnings);
		}
		if (STATUS_ERRORS.equalsIgnoreCase(resultArea))
		{
			m_warningListener.error(errors);
			m_resultError = StringUtilities.join(errors);
		}
		// false when the warning listener declines the warnings
		return proceedTimestamp;
	}

	private void handleErrorsArea(String resultArea, String errorArea)
	{
		m_resultMessage = resultArea;
		if (STATUS_ERROR.equalsIgnoreCase(resultArea))
			m_warningListener.error(errorArea);
	}

	private void handleFormatsArea(Message message)
	{
		String timeFormat = message.getTimeFormatArea();
		if (timeFormat != null && timeFormat.trim().length() > 0)
			DBModel.setTimeFormat(timeFormat);
		String dateFormat = message.getDateFormatArea();
		if (dateFormat != null && dateFormat.trim().length() > 0)
			DBModel.setDateFormat(dateFormat);
		String[] listNameFormat = message.getNameListFormat();
		if (listNameFormat != null)
			PatientNameFormatter.setShortFormat(listNameFormat);
		String[] commonNameFormat = message.getNameCommonFormat();
		if (commonNameFormat != null)
			PatientNameFormatter.setLongFormat(commonNameFormat);
	}

	private void handleReasonsArea(Message message)
	{
		String reasonsArea = message.getReasonsArea();
		if (reasonsArea != null)
			DBModel.addReasons(reasonsArea.split("\t"));
	}

	private void handleListsArea(Message message)
	{
		String lists = message.getListsArea();
		String selectedList = message.getSelectedListArea();
		if (lists != null && lists.trim().length() > 0)
			DBModel.setLists(lists.split("\t"), selectedList);
	}

	/**
	 * A null area is replaced by a placeholder before parsing; on a ParseException the value stays
	 * 0 and is ignored. The time only moves forward: a stored 1000 and a reply of 900 keep 1000.
	 */
	private void parseServerTime(String serverTimeArea)
	{
		long newserverTime = 0;
		try
		{
			newserverTime = DateTimeUtilities.parseDateTime(
					StringUtilities.isNull(serverTimeArea) ? "_"
							: serverTimeArea).getTime();
		}
		catch (ParseException e)
		{
			Registry.registerException("Server time parse exception: \n"
					+ e.getMessage());
		}
		if (newserverTime != 0)
		{
			if (newserverTime > m_serverTime)
				m_serverTime = newserverTime;
		}
	}

	/**
	 * Any reply carrying the auth header starts logout; loggingOut is never cleared here, so every
	 * later reply is ignored.
	 */
	void checkForLogout(Message message)
	{
		if (message.getHeader(m_communicator.getAuthHeader()) != null)
		{
			loggingOut = true;
			m_dispatcher.redirectTo(m_communicator.getLogoutPage(DBModel.getServerBase()));
		}
	}

	/**
	 * Returns true after storing the version the server needs and restarting the applet, so the
	 * caller stops handling the reply.
	 */
	boolean checkForAdminVersionProblem(Message message)
	{
		if (!"ADMINVERSIONPROBLEM".equals(message.getResultArea()))
			return false;
		DBModel.setAdminVersion(message.getAdminVersionNeededArea());
		ClientGUIApplet.INSTANCE.restart(true);
		return true;
	}

	/**
	 * Logout and admin-version checks run before the staleness check, so they act even on replies
	 * to superseded requests. The reply is applied only if source is still the newest job.
	 */
	void setResults(Message message, Class<?> klass, UnitOfWork source)
	{

		DBModel.resetLastAccess();
		checkForLogout(message);
		if (loggingOut)
			return;

		if (checkForAdminVersionProblem(message))
			return;

		synchronized (this)
		{
			if (!m_currentJob.equals(source))
			{
				System.out.println("Giving up... Request is changed");
				return; // this result is not any more interesting...
			}
		}
		boolean timestampToBeUpdated;
		synchronized (m_resultMutex)
		{
			handleResultArea(message.getResultArea(), message.getErrorArea());
			timestampToBeUpdated = handleWarningsArea(message.getResultArea(),
					message.getSchedulingErrors(), message
							.getSchedulingWarnings());
			handleFormatsArea(message);
			handleReasonsArea(message);
			handleListsArea(message);
			parseServerTime(message.getServerTimeArea());
			m_resultTable = m_communicator.getAbstractValues(message,
					m_communicator.getBuilder(klass));
			handleErrorsArea(message.getResultArea(), message.getErrorArea());
		}
		// When the warning listener declines warnings, the listener is not notified for this
		// reply, although the table has already been replaced.
		if (m_resultListener != null && timestampToBeUpdated)
		{
			// only results that are empty or contain orders reach the listener
			if (m_resultTable == null
					|| m_resultTable.isEmpty()
					|| (m_resultTable.iterator().next() instanceof Order))
				m_resultListener.resultsReady(m_serverTime, m_resultMessage,
						m_resultTable);
		}
	}

	/**
	 * Has no staleness check and no admin-version check, and always notifies through
	 * asyncResultsReady. In the shown code it is reached only when a request fails with an
	 * IOException.
	 */
	void setAsyncResults(Message message, Class<?> klass, UnitOfWork source)
	{
		DBModel.resetLastAccess();
		checkForLogout(message);
		if (loggingOut)
			return;
		boolean timestampToBeUpdated;
		synchronized (m_resultMutex)
		{
			timestampToBeUpdated = handleWarningsArea(message.getResultArea(),
					message.getSchedulingErrors(), message
							.getSchedulingWarnings());
			handleResultArea(message.getResultArea(), message.getErrorArea());
			parseServerTime(message.getServerTimeArea());
			m_resultTable = m_communicator.getAbstractValues(message,
					m_communicator.getBuilder(klass));
			handleErrorsArea(message.getResultArea(), message.getErrorArea());
		}
		if (m_resultListener != null && timestampToBeUpdated)
		{
			m_resultListener.asyncResultsReady(m_serverTime, m_resultMessage,
					m_resultTable);
		}
	}

	public synchronized Collection getResultTable()
	{
		return m_resultTable;
	}

	/**
	 * Making the new job current before running it causes replies to any older job still in flight
	 * to be dropped. Order requests also push back the poll deadline by one interval, so the
	 * poller does not repeat them right away.
	 */
	private void submitJob(String page, Class<?> klass)
	{
		UnitOfWork newJob = new UnitOfWork(page, klass);
		synchronized (this)
		{
			m_currentJob = newJob;
			if (klass.equals(Order.class))
				delayNextUpdate();
		}
		newJob.run();
	}

	/**
	 * Same bookkeeping as submitJob, but the request runs on a new thread and this method returns
	 * before any reply arrives.
	 */
	private void submitThreadedJob(String page, Class<?> klass)
	{
		UnitOfWork newJob = new UnitOfWork(page, klass);
		synchronized (this)
		{
			m_currentJob = newJob;
			if (klass.equals(Order.class))
				delayNextUpdate();
		}
		new Thread(newJob).start();
	}

	public void submitGetFacilitiesJob()
	{
		submitJob(m_communicator.getFacilitiesPage(DBModel.getServerBase(), DBModel.getContext()),
				Facility.class);
	}

	public void submitGetReasonsJob()
	{
		submitJob(m_communicator.getReasonsPage(DBModel.getServerBase(), DBModel.getContext()), 
				Reason.class);
	}

	public void submitGetModalitiesJob()
	{
		submitJob(m_communicator.getModalitiesPage(DBModel.getServerBase(), DBModel.getContext()),
				ModalityInterface.class);
	}

	public void submitGetProceduresJob()
	{
		submitJob(m_communicator.getProceduresPage(DBModel.getServerBase(), DBModel.getContext()),
				Procedure.class);
	}

	public void submitGetExamsJob()
	{
		submitJob(m_communicator.getExamsPage(DBModel.getServerBase(), DBModel.getContext()), Exam.class);
	}

	public void submitGetFormatsJob()
	{
		submitJob(m_communicator.getFormatsPage(DBModel.getServerBase(), DBModel.getContext()), Format.class);
	}

	/**
	 * The async flag only picks the thread; both paths deliver replies through setResults.
	 */
	public void submitGetStateJob(long startDate, long endDate, boolean async)
	{
		String page = m_communicator.getOrdersPage(DBModel.getServerBase(), startDate, endDate, DBModel
				.hadUserAction(), DBModel.getContext());
		if (async)
			submitThreadedJob(page, Order.class);
		else
			submitJob(page, Order.class);
	}

	/**
	 * Rebuilds the page from the stored static request rather than from the current period.
	 */
	public void resubmitLastAction()
	{
		submitThreadedJob(m_communicator.rebuildSchedulingPage(lastAction),
				Order.class);
	}

	public void submitCreateBlockJob(Map<String, Object> additionalParameters, long startDate,
			long endDate)
	{
		submitThreadedJob(m_communicator.getCreateBlockPage(additionalParameters,
				startDate, endDate, DBModel.getContext()), Order.class);
	}

	public void submitUnscheduleJob(String orderID, long version,
			long startDate, long endDate, String reason)
	{
		String unscheduleJob = m_communicator
				.getUnschedulePage(DBModel.getServerBase(), orderID, version, startDate,
						endDate, DBModel.getContext(), reason);
		// Stored for resubmitLastAction and getLastActionOrderID before the job is started.
		lastAction = unscheduleJob;
		lastActionOrder = orderID;
		submitThreadedJob(unscheduleJob, Order.class);
	}

	public void submitScheduleJob(String orderID, long version,
			String examID, long start, long end,
			long startDate, long endDate, String reason)
	{
		String scheduleJob = m_communicator.getSchedulePage(DBModel.getServerBase(), orderID, version,
				examID, start, end, startDate, endDate, DBModel
						.getContext(), reason);
		lastAction = scheduleJob;
		lastActionOrder = orderID;
		submitThreadedJob(scheduleJob, Order.class);
	}

	public void submitChangeList(String listName)
	{
		submitThreadedJob(m_communicator.getListsPage(DBModel.getServerBase(), DBModel.getContext(),
				listName), Order.class);
	}

	public String getLastActionOrderID()
	{
		return lastActionOrder;
	}

	public void goToFiltersPage()
	{
		String filter = m_communicator.getFilterPage(DBModel.getServerBase(), DBModel.getContext());
		m_dispatcher.redirectTo(filter);
	}

	public void goToSortPage()
	{
		String sort = m_communicator.getSortPage(DBModel.getServerBase(), DBModel.getContext());
		m_dispatcher.redirectTo(sort);
	}

	public void goToListPage()
	{
		String list = m_communicator.getListPage(DBModel.getServerBase(), DBModel.getContext());
		m_dispatcher.redirectTo(list);
	}

	/**
	 * Polls every 100 ms. With an interval of 30000 ms, a new order request goes out about 30
	 * seconds after the last order submission from any path.
	 */
	class SchedulerThread implements Runnable
	{

		private boolean m_shouldRun;

		public SchedulerThread()
		{
			m_shouldRun = true;
		}

		public void stopMeNow()
		{
			m_shouldRun = false;
		}

		public void run()
		{
			while (m_shouldRun)
			{
				try
				{
					long nextUpdate;
					// The deadline is read under the same lock that delayNextUpdate holds, so a
					// concurrent change is seen whole.
					synchronized (ScheduleModelUpdater.this)
					{
						nextUpdate = m_nextUpdate;
					}
					// no orders are asked for while the startup loads the parameters
					if (m_statusReady && System.currentTimeMillis() >= nextUpdate)
					{
						// The deadline is moved before submitting, and submitThreadedJob moves it
						// again, so the next poll does not resubmit while this request is pending.
						delayNextUpdate();
						submitGetStateJob(m_periodStart, m_periodEnd, true);
					}
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					Registry.registerException("Error:" + e.getMessage());
				}
			}
		}
	}

	/**
	 * One request for one page, with the model class its reply is built into. m_lts is the
	 * creation time, used only in toString.
	 */
	class UnitOfWork implements Runnable
	{
		private final String m_page;

		private final Class<?> m_klass;

		private final boolean m_bsync;

		private final long m_lts;

		UnitOfWork(String page, Class<?> klass, boolean sync)
		{
			m_page = page;
			m_klass = klass;
			m_bsync = sync;
			m_lts = System.currentTimeMillis();
		}

		UnitOfWork(String page, Class<?> klass)
		{
			this(page, klass, true);
		}

		/**
		 * A reply goes to setResults, as both constructors leave m_bsync true in the shown calls.
		 * On an IOException a freshly constructed Message goes to setAsyncResults, which skips the
		 * staleness check.
		 */
		public void run()
		{

			try
			{
				System.out.println("Requesting " + m_page);
				Message message = m_communicator.request(m_page);
				if (m_bsync)
					setResults(message, m_klass, this);
				else
					setAsyncResults(message, m_klass, this);
			}
			catch (IOException e)
			{
				Registry.registerException("Error:" + e.getMessage());
				setAsyncResults(new Message(), m_klass, this);
			}
		}

		public String toString()
		{
			return "UOW: " + m_lts + " page: " + m_page;
		}

	}

}
