package mellevex.taskd;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.enumeration.IMTypequ;
import com.hs.erad.Helper;
import mellevex.util.IMStringTokenizer;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Encapsulate Taskd runner.
 */
public class Taskd {

    /**
     * Contains the global task queue dir.
     */
    public static final String TASKDIR = IMEnvBase.getEnv("TASKD_GLOBALQUEUE");

    /**
     * Contains the scheduled dir. Tasks in the queue which have been scheduled.
     *
     */
    public static final String SCHEDULEDDIR = TASKDIR + "/.scheduled";

    /**
     * Contains the retry dir. Tasks waiting for a retry go here.
     * Tasks are moved from here to the SCHEDULEDDIR when their retry time is over.
     */
    public static final String RETRYDIR = TASKDIR + "/.retry";

    /**
     * Contains the failed dir. Tasks go here, when they failed.
     * Tasks will not be moved automatically from here to the TASKDIR.
     * Should be handled by an operator.
     *
     */
    public static final String FAILEDDIR = TASKDIR + "/.failed";

    /**
     * Contains the suspended dir. Tasks go here, when suspend method was called.
     */
    public static final String SUSPENDEDDIR = TASKDIR + "/.suspended";

    /**
     * This object will be used to synch the file handling operations.
     */
    public static final String m_fileHandling = "synch";

    /**
     * This object will not give any CPU thread to any thread.
     * Used to manage threads in the schedule method, getNewObjectForTask and the main loop.
     */
    public static final String m_noStart = "nostart";

    /**
     * The minutes between the periodic table look. STATIC
     */
    private static final int JOBTABLELOOKMINUTES = 10;
   /**
     * Whether the task is stopped. STATIC
     */
    private static boolean IS_STOPPED = false;
    /*****************************************************************************************************************
     * CURR LOC VARIABLES
     *****************************************************************************************************************/
    /**
     * Hashtable contains the TreeSets
     */
    private static Hashtable<String, TreeSet<TaskObject>> m_treeHash;
    /**
     * Scheduled trees, one per scheduled tree name, sorted with COMPARATORTREEPRI. Every tree here
     * is also in m_treeHash.
     */
    public static TreeSet<TreeSet<TaskObject>> m_scheduledTrees;
    /**
     * Tasks waiting for their retry time, sorted with COMPARATORDATE. The main loop looks only at
     * first().
     */
    public static TreeSet<TaskObject> m_retryTree;

    /**
     * Job ID to job entry. The periodic sweep in main removes old entries.
     */
    public static Hashtable<String, JobIDTableObject> m_jobIDTable;
    /**
     * Resource name to its shared thread counters, filled in main before a task is scheduled.
     */
    private static Hashtable<String, ResourceThreadObject> m_resourceThreadTable;
    /**
     * Running TaskThreads under the names addThread gives them.
     */
    private static Hashtable<String, TaskThread> m_threads;
	 /**
	  * Script instances by class name, each created once by getScript.
	  */
	 private static Hashtable<String, IMScript> m_loadedTaskObjects = new Hashtable<String, IMScript>();
    /**
     * Duplicate ID to the tasks carrying it. Sets are never left empty.
     */
    public static Hashtable<String, Set<TaskObject>> m_duplicateMap = new Hashtable<String, Set<TaskObject>>();
    /**
     * Time of the next job-table sweep.
     */
    private static GregorianCalendar m_nextJobTableLook;


    /**
     * Stopped rounds of the main loop. The wait for threads ends at 10.
     */
    private static int m_stopCounter = 0;
    /**
     * Suffix for the next thread name.
     */
    private static int m_threadCounter = 0;
    private static final Comparator<TaskObject> COMPARATORPRI = new TaskPriorityComparator();
    private static final Comparator<TaskObject> COMPARATORDATE = new TaskDateComparator();
    private static final Comparator<TreeSet<TaskObject>> COMPARATORTREEPRI = new TaskTreePriorityComparator();

    
    

/*****************************************************************************************************************
 * UTIL METHODS
 *****************************************************************************************************************/
    
    /**
     * Checks if global variable is stopped.
     * @return true/false
     */
    public static boolean isStopped() {
        return (IS_STOPPED);
    }


    /**
     * Sets global variable stopped to true.
     */
    public static void stop() {
        IS_STOPPED = true;
    }


    /**
     * Methods returns true if the code belongs to an aggregated field.
     * @param code String
     * @return true for every code except 1RPR
     */
     public static boolean isAggregated(String code) {
         if ("1RPR".equals(code)) {
             return false;
         } else {
             return true;
         }
     }


    public static boolean isThereAggregated(String[] codesToReturn) {
        for (int i = 0; i < codesToReturn.length; i++) {
            if (isAggregated(codesToReturn[i])) {
                return true;
            }
        }
        return false;
    }


    /**
     * Gives null when either part is null. Example: "J17" and "3" give "J17__$$__3". The two
     * methods below split on the same separator.
     */
    public static String createfullID(String jobID, String subjobID) {
        if (jobID == null || subjobID == null) {
            return null;
        }

        return jobID + "__$$__" + subjobID;
    }


    public static String getJobIDFromFullID(String fullID) {
        int ind = fullID.indexOf("__$$__");
        if (ind == -1) {
            // An ID without the separator is taken as a plain job ID.
            return fullID;
        } else {
            return fullID.substring(0, ind);
        }
    }


    public static String getSubJobIDFromFullID(String fullID) {
        int ind = fullID.indexOf("__$$__");
        if (ind == -1) {
            return "";
        } else {
            // 6 is the length of the separator "__$$__".
            return fullID.substring(ind + 6);
        }
    }


    /**
     * Moves the files of a legacy queue dir into the global queue dirs.
     * @param legacyDir
     */
    private static void handleLegacy(String legacyDir) {
        // Nothing happens when the legacy dir does not exist. An IOException ends the merge and is
        // only logged.
        File legacyDirFile = new File(legacyDir);
        if (legacyDirFile.exists()) {
            try {

                // The sub-queue dirs are moved and removed first, so the last call moves only the
                // waiting task files of the legacy dir.
                Helper.renameAllFiles(legacyDir + "/.scheduled", SCHEDULEDDIR);
                Helper.removeDirectoryRecursively(legacyDir + "/.scheduled");

                Helper.renameAllFiles(legacyDir + "/.retry", RETRYDIR);
                Helper.removeDirectoryRecursively(legacyDir + "/.retry");

                Helper.renameAllFiles(legacyDir + "/.failed", FAILEDDIR);
                Helper.removeDirectoryRecursively(legacyDir + "/.failed");

                Helper.renameAllFiles(legacyDir + "/.suspended", SUSPENDEDDIR);
                Helper.removeDirectoryRecursively(legacyDir + "/.suspended");

                Helper.renameAllFiles(legacyDir, TASKDIR);

                // try to delete the legacy dir if is possible
                try {
                    legacyDirFile.delete();
                } catch (Exception e) {
                    Helper.DEBUG("Legacy dir couldn't be deleted (maybe it contains unusual directories)");
                }

            } catch (IOException ex) {
                Helper.ERRORLOG("NewTaskd.handleLegacy", "EXCEPTION: " + Helper.toString(ex));
            }
        }

    }


    /**
     * @param filename
     * @return TaskObject objekt from filename without data from file and Linux commands
     */
    public static TaskObject createTaskObjectFromFile(String filename) {
        // Expected name: a 4-digit priority, one separator, a 14-digit date-time, then either
        // "_<retry>." or one separator, then the job ID and optional ".S<subjob>", ".T<task>" and
        // ".R<relPriority>" parts and the extension. Example:
        // "0100_20050321161120_2.J17.S3.T5.R1.class" gives priority 100, retry 2, job J17, subjob
        // 3, task 5, relPriority 1, type class. Names too short for priority and date give null.
        // Numbers that fail to parse stay 0.
        if (filename.length() < 5) {
            return null;
        }
        // #################### PRIORITY (also grouping info) ######################
        String p = filename.substring(0, 4);
        int priority = 0;
        try {
            priority = Integer.parseInt(p);
        } catch (Throwable e) {
        }

        String newFileName = filename.substring(5);
        // At least one character must follow the 14-digit date-time.
        if (newFileName.length() < 15) {
            return null;
        }
        // #################### DATE-TIME ######################
        String dateTime = newFileName.substring(0, 14);
        newFileName = newFileName.substring(14);

        // #################### RETRY-COUNTER ######################
        int retry = 0;
        if (newFileName.startsWith("_")) {

            int ind = newFileName.indexOf('.');
            if (ind != -1) {

                String r = newFileName.substring(1, ind);
                try {
                    retry = Integer.parseInt(r);
                } catch (Throwable e) {
                }

                newFileName = newFileName.substring(ind + 1);
            }

        } else {
            // Without a retry counter, only the single separator after the date-time is skipped.
            newFileName = newFileName.substring(1);
        }
        // #################### JOBID ######################
        String jobID = "";
        if (!"".equals(newFileName)) {
            int ind = newFileName.indexOf('.');
            // A job ID that starts with neither J nor L and has no '-' gets an L prefix, e.g. "17"
            // becomes "L17".
            if (!newFileName.startsWith("J") && !newFileName.startsWith("L") && newFileName.indexOf('-') == -1) {
                jobID = "L";
            }

            if (ind == -1) {
                jobID = jobID + newFileName;
                newFileName = "";
            } else {
                jobID = jobID + newFileName.substring(0, ind);
                newFileName = newFileName.substring(ind + 1);
            }
        }
        // #################### SUBJOBID ######################
        String subjobID = "0";
        if (newFileName.startsWith("S")) {

            int ind = newFileName.indexOf('.');
            if (ind == -1) {
                subjobID = newFileName.substring(1);
                newFileName = "";
            } else {
                subjobID = newFileName.substring(1, ind);
                newFileName = newFileName.substring(ind + 1);
            }

        }
        // #################### TASKID ######################
        String taskID = "";
        if (newFileName.startsWith("T")) {

            int ind = newFileName.indexOf('.');
            if (ind == -1) {
                taskID = newFileName.substring(1);
                newFileName = "";
            } else {
                taskID = newFileName.substring(1, ind);
                newFileName = newFileName.substring(ind + 1);
            }
        }
        // #################### RELATIVE PRIORITY ######################
        int relPriority = 0;
        if (newFileName.startsWith("R")) {
            int ind = newFileName.indexOf('.');
            String rp = "";
            if (ind == -1) {
                rp = newFileName.substring(1);
                newFileName = "";
            } else {
                rp = newFileName.substring(1, ind);
                newFileName = newFileName.substring(ind + 1);
            }
            try {
                relPriority = Integer.parseInt(rp);
            } catch (Throwable e) {
            }

        }

        // #################### TYPE ######################
        String type = "sh";
        // Only the last extension counts. Anything other than "class" gives type "sh".
        int ind = newFileName.indexOf(".");
        while (ind != -1) {
            newFileName = newFileName.substring(ind + 1);
            ind = newFileName.indexOf(".");
        }
        if ("class".equals(newFileName)) {
            type = newFileName;
        }


        return (new TaskObject(filename, priority, dateTime, type, jobID, subjobID, relPriority, taskID, retry));
    }


    /**
     * 
     * @return TaskObject if any object exists OTHERWISE null
     */
    public static TaskObject getTaskObjectFromDir(String directory) throws IOException {
        // Takes only the first listed file per call. Once this succeeds the file is in
        // SCHEDULEDDIR, and all later reads of its data use that dir.
        synchronized (m_fileHandling) {
            String[] fileNames = Helper.getFileNamesNotDirectories(directory);
            if (fileNames == null || fileNames.length < 1) {
                return null;
            }
            String fileName = fileNames[0];
            // TaskObject creation
            TaskObject taskObj = createTaskObjectFromFile(fileName);
            if (taskObj == null) { // not a task file name: out of the way of the others
                Helper.ERRORLOG("ERROR in NewTaskd.getTaskObjectFromDir", "not a task file: " + directory + "/" + fileName + " moved to FAILED");
                Helper.renameTo(new File(directory, fileName), new File(FAILEDDIR, fileName));
                return null;
            }
            // File renaming to scheduled folder
            if (!taskObj.moveFile(directory, SCHEDULEDDIR)) {
                Helper.ERRORLOG("ERROR in NewTaskd.getTaskObjectFromDir", "couldn't rename " + directory + "/" + fileName + " to " + SCHEDULEDDIR + "/" + fileName);
                // After a failed move the file is still in the directory and null is returned.
                return null;
            }
            return taskObj;
        }

    }


    /**
     * Collects the aggregated info of the task files in the given directory.
     */
    public static void getAggregatedInfoFromDir(Hashtable<String, Hashtable<String, Set<String>>> aggregated, String directory, String status, String[] codesToReturn, String objectType, String filterJobID) {
        // has to be synchronized because of "generateDataFromFile"
        synchronized (m_fileHandling) {
            String[] fileNames = Helper.getFileNamesNotDirectories(directory);
            if (fileNames == null || fileNames.length < 1) {
                return;
            }
            // Stops early once the daemon is stopped. A file that throws is logged and skipped, so
            // the other files are still counted.
            for (int i = 0; i < fileNames.length && isStopped() == false; i++) {
                String fileName = fileNames[i];
                try {
                    TaskObject taskObj = createTaskObjectFromFile(fileName);
                    if (taskObj != null) {
                        // A null filterJobID takes every job.
                        if (filterJobID == null || filterJobID.equals(taskObj.getJobID())) {
                            taskObj.generateDataFromFile(directory);
                            taskObj.generateTaskSpecificData();

                            taskObj.getAggregatedInfo(aggregated, codesToReturn, status, objectType);

                        }
                    }
                } catch (Throwable e) {

                    Helper.ERRORLOG("NewTaskd.getAggregatedInfoFromDir", "EXCEPTION : " + Helper.toString(e));
                    Helper.ERRORLOG("NewTaskd.getAggregatedInfoFromDir", "filename: " + fileName);
                }


            }
        }
        return;
    }


    /**
     * @return the info lines of the task files in the given directory
     */
    public static String getInfoFromDir(String directory, String status, String[] codesToReturn) {
        // has to be synchronized because of "generateDataFromFile"
        synchronized (m_fileHandling) {
            // Returns "" for an empty or unlisted dir, otherwise one line per task file whose name
            // parses.
            String[] fileNames = Helper.getFileNamesNotDirectories(directory);
            if (fileNames == null || fileNames.length < 1) {
                return "";
            }

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < fileNames.length && isStopped() == false; i++) {
                String fileName = fileNames[i];
                try {
                    TaskObject taskObj = createTaskObjectFromFile(fileName);
                    if (taskObj != null) {
                        taskObj.generateDataFromFile(directory);
                        taskObj.generateTaskSpecificData();
                        sb.append(taskObj.getInfo(codesToReturn, status) + "\n");
                    }
                } catch (Throwable e) {

                    Helper.ERRORLOG("NewTaskd.getInfoFromDir", "EXCEPTION: " + Helper.toString(e));
                    Helper.ERRORLOG("NewTaskd.getInfoFromDir", "filename: " + fileName);
                }
            }
            return sb.toString();
        }

    }


    /**
     * This method checks if the given TaskObject can be started immediately.
     * It synchronizes on m_resourceThreadTable.
     * @param taskObj
     * @return boolean
     */
    public static boolean isThreadCanBeStarted(TaskObject taskObj) {
        synchronized (m_resourceThreadTable) {
            Helper.DEBUG("NewTaskd", "isThreadCanBeStarted runs, obj file: " + taskObj.getActFileName());
            Iterator<String> i = (taskObj.getResourceNames()).iterator();
            while (i.hasNext()) {
                String resourceName = i.next();
                Helper.DEBUG("NewTaskd", "isThreadCanBeStarted examines resource: " + resourceName);
                ResourceThreadObject obj = m_resourceThreadTable.get(resourceName);
                Helper.DEBUG("NewTaskd", "isThreadCanBeStarted max: " + obj.getMaxThreadNum() + ", act: " + obj.getActThreadNum());
                // THREADNUM_UNDEFINED means no limit for that resource. Example: a maximum of 2
                // with 2 running gives false. Every resource name of the task must already have a
                // table entry, which main registers before scheduling. A task with no resources
                // can always start.
                if (obj.getMaxThreadNum() != ResourceManager.THREADNUM_UNDEFINED && (obj.getActThreadNum() >= obj.getMaxThreadNum())) {
                    return false;
                }
            }
            return true;

        }
    }


    /**
     *  Sets the apropriate thread counts in the resource thread objects of the given TaskObject.
     *  @param taskObj
     */
    public static void countThreadForResources(TaskObject taskObj) {
        // Counterpart of threadOverForResources, which getNewObjectForTask calls for a task that
        // has ended.
        synchronized (m_resourceThreadTable) {
            Iterator<String> i = (taskObj.getResourceNames()).iterator();
            while (i.hasNext()) {
                m_resourceThreadTable.get(i.next()).countThread();
            }
        }
    }


    /**
     * for example: "20050321161120"
     * @param GregorianCalendar object
     * @return
     */
    public static String calcDayTimeStr(GregorianCalendar cal) {
        // Each part is zero-padded to two digits, so a four-digit year gives exactly the 14
        // characters that createTaskObjectFromFile cuts from file names.
        String day = cal.get(Calendar.DAY_OF_MONTH) + "";
        if (day.length() == 1) {
            day = "0" + day;
        }
        String month = (cal.get(Calendar.MONTH) + 1) + ""; //++monthjan : 0
        if (month.length() == 1) {
            month = "0" + month;
        }
        String hour = cal.get(Calendar.HOUR_OF_DAY) + "";
        if (hour.length() == 1) {
            hour = "0" + hour;
        }
        String minute = cal.get(Calendar.MINUTE) + "";
        if (minute.length() == 1) {
            minute = "0" + minute;
        }
        String second = cal.get(Calendar.SECOND) + "";
        if (second.length() == 1) {
            second = "0" + second;
        }

        return cal.get(Calendar.YEAR) + "" + month + day + hour + minute + second;
    }


    /**
     * Example: 90 seconds at 2005-03-21 16:11:20 gives "20050321161250".
     */
    public static String addSecondsToNow(int secondNum) {
        GregorianCalendar now = new GregorianCalendar();
        now.add(Calendar.SECOND, secondNum);
        return calcDayTimeStr(now);
    }


    /*****************************************************************************************************************
     * SCHEDULED FUNCTIONS
     *****************************************************************************************************************/
    /**
     * This function puts the TaskObject into the m_scheduledTrees.
     * It calls the synchronized m_scheduledTrees object, so synchronization is not requiedr in the
     * place where this function is called
     * @param obj
     */
    public static void putIntoScheduledTree(TaskObject obj) throws Throwable {
        synchronized (m_scheduledTrees) {
            // Invariant: every tree in m_scheduledTrees is also in m_treeHash under its tree name,
            // and m_scheduledTrees sorts the trees by their contents. A tree whose contents change
            // must first leave m_scheduledTrees, because a TreeSet cannot find an element whose
            // sort position moved while inside it.
            TreeSet<TaskObject> tree = m_treeHash.get(obj.getScheduledTreeName());
            if (tree == null) {
                tree = new TreeSet<TaskObject>(COMPARATORPRI);
                tree.add(obj);
                m_treeHash.put(obj.getScheduledTreeName(), tree);
                m_scheduledTrees.add(tree);
                Helper.DEBUG("NewTaskd", "Scheduled tree name: " + obj.getScheduledTreeName());
            } else {
                m_scheduledTrees.remove(tree); // the trees are ordered by their first task: put back in place
                tree.add(obj);
                m_scheduledTrees.add(tree);
            }

        }
    }
    /*****************************************************************************************************************
     * BASIC METHODS
     *****************************************************************************************************************/

    public static void startOrPutIntoScheduledTree(TaskObject taskObj) throws Throwable {
        boolean startThread = false;
        taskObj.createDuplicateIDAndPutIntoMap();
        // check if thread can be started immediately
        synchronized (m_resourceThreadTable) {
            // The check and the counting in willBeStarted happen under one lock, so two callers
            // cannot both take the last free slot of a resource.
            startThread = isThreadCanBeStarted(taskObj);
            if (startThread == true) {
                // start the thread
                willBeStarted(taskObj);
            }
        }
        if (startThread) {
            TaskThread taskThread = new TaskThread(taskObj);
            addThread(taskThread);
            (new Thread(null, taskThread, taskThread.getName())).start();
            Helper.DEBUG("NewTaskd", "MAINLOG Thread started for: " + taskObj.getActFileName());
            Helper.DEBUG("NewTaskd", "MAINLOG Thread name: " + taskThread.getName());
        } else {
            putIntoScheduledTree(taskObj);     // put into scheduled tree and don't do the file renaming now, it will happen when thread starts
            Helper.DEBUG("NewTaskd", "MAINLOG Put to scheduled tree: " + taskObj.getActFileName());
        }
    }


    /**
    * Retreive the loaded IMScript from its hashtable.
    * @param className is the name of the class to get.
    */
    public static IMScript getScript(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
	    IMScript script;
	    synchronized (m_loadedTaskObjects) {
		    script = m_loadedTaskObjects.get(className);
		    if ( null == script ) {
			    // One instance is created per class name and then shared by all callers.
			    script = ( IMScript ) Class.forName(className).newInstance();
			    m_loadedTaskObjects.put(className, script);
		    }
	    }
	    return script;
    } ;


    /**
     * Delete the given TaskObject object from a scheduled tree
     * If the tree is empty after it, removes it from the treeHash also.
     * @param taskObj
     * @returns true if object deleted, false if the object was not found
     */
    public static boolean deleteFromScheduled(TaskObject taskObj) {
        boolean deleted = false;
        synchronized (m_scheduledTrees) {
            TreeSet<TaskObject> tree = m_treeHash.get(taskObj.getScheduledTreeName());
            if (tree != null) {
                m_scheduledTrees.remove(tree); // the trees are ordered by their first task: put back in place
                deleted = tree.remove(taskObj);
                // An emptied tree is dropped from m_treeHash and is not put back into
                // m_scheduledTrees, so no empty tree stays registered.
                if (tree.isEmpty()) {
                    m_treeHash.remove(taskObj.getScheduledTreeName());
                } else {
                    m_scheduledTrees.add(tree);
                }
            }
        }

        return deleted;
    }


    public static void deleteFromJobTable(TaskObject obj) {
        synchronized (m_jobIDTable) {
            JobIDTableObject jobObj = m_jobIDTable.get(obj.getJobID());
            if (jobObj != null) {
                jobObj.taskOver();
            }
        }
    }


    /**
     * Handling list of threads
     *
     */
    public static void threadOverForResources(TaskObject taskObj) {
        synchronized (m_resourceThreadTable) {
            Iterator<String> i = (taskObj.getResourceNames()).iterator();
            while (i.hasNext()) {
                m_resourceThreadTable.get(i.next()).threadOver();
            }
        }

    }


    /**
    *	This method prepares all the structures needed when the given TaskObject will be really started.
    *	Structures should contain an instance of the object.
    * @param taskObj
    */
    public static void willBeStarted(TaskObject taskObj) throws Throwable {
        // Counts the resources first. Callers hold m_resourceThreadTable, so the counting follows
        // the isThreadCanBeStarted check with no gap. The command is read from SCHEDULEDDIR, where
        // the file sits while the task waits or runs.
        countThreadForResources(taskObj);
        taskObj.generateCommandFromFile(SCHEDULEDDIR);
        taskObj.generateScriptNameAndArgumentsFromCommand();
    }


    /**
     * Put the taskObject to the duplicateMap if necessary (its duplicateID is valid)
     * @param taskObj
     */
    public static void putIntoDuplicateMap(TaskObject taskObj) {
        String duplicateID = null;
        if (taskObj.getDuplicate() != null) {
            duplicateID = taskObj.getDuplicate().getDuplicateID();
        }

        // Tasks without a duplicate, or whose duplicate ID is null or empty, are not tracked.
        if (duplicateID != null && !"".equals(duplicateID)) {
            synchronized (m_duplicateMap) {
                Set<TaskObject> objSet = m_duplicateMap.get(duplicateID);
                if (objSet == null) {
                    objSet = new HashSet<TaskObject>();
                    m_duplicateMap.put(duplicateID, objSet);
                }
                objSet.add(taskObj);
            }
        }
    }


    public static void removeFromDuplicateMap(TaskObject taskObj) {
        String duplicateID = null;
        if (taskObj.getDuplicate() != null) {
            duplicateID = taskObj.getDuplicate().getDuplicateID();
        }

        if (duplicateID != null && !"".equals(duplicateID)) {
            synchronized (m_duplicateMap) {
                Set<TaskObject> objSet = m_duplicateMap.get(duplicateID);
                if (objSet == null) {
                    return;
                }
                objSet.remove(taskObj);
                // Empty sets are removed, so every ID in the map has at least one task.
                if (objSet.isEmpty()) {
                    m_duplicateMap.remove(duplicateID);
                }
            }
        }

    }


    /**
     * Starts at most one thread, for the first tree whose head task fits its resources. Only tree
     * heads are examined, so no task overtakes the one before it in its own tree.
     */
    public static boolean startNewThreadFromScheduled() throws Throwable {
        synchronized (m_scheduledTrees) {
            Iterator<TreeSet<TaskObject>> iterT = m_scheduledTrees.iterator();
            TreeSet<TaskObject> tree;
            while (iterT.hasNext()) {
                tree = iterT.next();
                if (tree.isEmpty()) {
                    continue;
                }
                TaskObject obj1 = tree.first();
                boolean startThread = false;
                synchronized (m_resourceThreadTable) {
                    startThread = Taskd.isThreadCanBeStarted(obj1);
                    if (startThread == true) {
                        Taskd.willBeStarted(obj1);
                    }
                }
                if (startThread) {

                    TaskThread taskThread = new TaskThread(obj1);
                    addThread(taskThread);
                    (new Thread(null, taskThread, taskThread.getName())).start();
                    Helper.DEBUG("NewTaskd", "MAINLOG startNewThreadFromScheduled - Thread started for: " + obj1.getActFileName());
                    Helper.DEBUG("NewTaskd", "MAINLOG Thread name: " + taskThread.getName());
                    // This returns right after the started object is removed, because
                    // deleteFromScheduled changes m_scheduledTrees and the running iterator cannot
                    // go on. Callers loop to start more threads.
                    deleteFromScheduled(obj1);
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * This function will be called by task threads if they are over
     * Logic:
     * 		o    save info that the thread is over
     * 		o    if the task was OK (0) its file is deleted
     * 		o    if the task failed (less then 0) its file is moved to the failed dir
     * 		o    otherwise the task is put into the retry tree
     * 		o    then the next startable object of the scheduled trees is given to the thread
     * 		o    and new threads are started for further scheduled objects
     * @params TaskObject, int
     * @returns the new TaskObject or null
     */
    public static TaskObject getNewObjectForTask(TaskObject oldObj, int taskPermit, int failedTimeSec) throws Throwable {
        Helper.DEBUG("NewTaskd", "getNewObjectForTask runs(1)");
        TaskObject obj = null;

        // Held for the whole hand-over, so schedule() and the main loop cannot start objects
        // between freeing this task's resources and choosing its next object.
        synchronized (m_noStart) {      // for not giving any thread from the scheduled

            // The old task's slots are freed first, so the search below already counts them as
            // available.
            threadOverForResources(oldObj);

            if (taskPermit == 0) {    // task OK
                oldObj.handleDuplicates(true);
                removeFromDuplicateMap(oldObj);
                synchronized (Taskd.m_fileHandling) {
                    if (!oldObj.deleteFile(Taskd.SCHEDULEDDIR)) {
                        throw new Throwable("getNewObjectForTask: File cannot be deleted: " + oldObj.getActFileName());
                    }
                }
                deleteFromJobTable(oldObj);
            } else if (taskPermit < 0) {     // task failed
                oldObj.handleDuplicates(false);
                removeFromDuplicateMap(oldObj);
                synchronized (Taskd.m_fileHandling) {
                    if (!oldObj.moveFile(Taskd.SCHEDULEDDIR, Taskd.FAILEDDIR, true)) {
                        throw new Throwable("getNewObjectForTask: File cannot be moved: " + oldObj.getActFileName());
                    }
                }
                deleteFromJobTable(oldObj);
            } else {      // schedule again (put into retry tree)
                // filename change and dateTime change
                oldObj.handleDuplicates(false);
                // The new file name carries the incremented retry count and the new date-time, so
                // the file itself records when to retry. Example: failedTimeSec 60 at 2005-03-21
                // 16:11:20 gives "20050321161220".
                oldObj.setRetry(oldObj.getRetry() + 1);
                oldObj.setDateTime(addSecondsToNow(failedTimeSec));
                String newFileName = "";
                synchronized (Taskd.m_fileHandling) {
                    newFileName = oldObj.generateFileName();
                    // The file is renamed before actFileName is updated. If the rename throws,
                    // actFileName still names the file that exists in SCHEDULEDDIR.
                    if (!Helper.renameTo(new File(Taskd.SCHEDULEDDIR + "/" + oldObj.getActFileName()), new File(Taskd.RETRYDIR + "/" + newFileName))) {
                        throw new Throwable("getNewObjectForTask: File cannot be moved: " + oldObj.getActFileName());
                    }
                    oldObj.setActFileName(newFileName);
                }
                // Takes any priority held in the job table for this job or subjob before the
                // object goes into the retry tree.
                updatePriority(oldObj);
                synchronized (m_retryTree) {
                    m_retryTree.add(oldObj);
                }
                Helper.DEBUG("NewTaskd", "MAINLOG Added to retry tree: " + oldObj.getActFileName());
            }

            Helper.DEBUG("NewTaskd", "getNewObjectForTask runs(2)");
            // After stop, no new work is handed out and the calling thread gets null.
            if (isStopped()) {
                return null;
            }
            synchronized (m_scheduledTrees) {
                Iterator<TreeSet<TaskObject>> iterT = m_scheduledTrees.iterator();
                TreeSet<TaskObject> tree;
                while (iterT.hasNext()) {
                    Helper.DEBUG("NewTaskd", "getNewObjectForTask found a tree");
                    tree = iterT.next();
                    if (tree.isEmpty()) {
                        continue;
                    }
                    // Only the first object of each tree is offered, as in
                    // startNewThreadFromScheduled.
                    TaskObject obj1 = tree.first();
                    if (obj1 == null) {
                        continue;
                    }

                    Helper.DEBUG("NewTaskd", "getNewObjectForTask found an object, filename: " + obj1.getActFileName());
                    boolean startThread = false;
                    synchronized (m_resourceThreadTable) {
                        startThread = Taskd.isThreadCanBeStarted(obj1);
                        if (startThread == true) {
                            Taskd.willBeStarted(obj1);
                        }
                    }
                    if (startThread) {
                        Helper.DEBUG("NewTaskd", "getNewObjectForTask can give the object to thread");
                        // deleteFromScheduled changes m_scheduledTrees, so the search must break
                        // here rather than continue with the iterator.
                        deleteFromScheduled(obj1);
                        obj = obj1;
                        break;
                    }
                }
                if (obj != null) {
                    // Runs only when this thread got an object. If no tree head could start, the
                    // same check in startNewThreadFromScheduled would fail too. Each call starts
                    // at most one thread, so the loop repeats until no tree head fits the freed
                    // resources.
                    while (startNewThreadFromScheduled()) {
                    }
                }
                return obj;
            }

        }

    }


    private static void dumpRetryTree() {
        synchronized (m_retryTree) {
            Helper.DEBUG("NewTaskd", "MAINLOG dumpRetryTree STARTS -----------------------------");
            Iterator<TaskObject> iter = m_retryTree.iterator();
            TaskObject obj1;
            while (iter.hasNext()) {
                obj1 = iter.next();
                Helper.DEBUG("NewTaskd", "MAINLOG dumpRetryTree, obj date: " + obj1.getDateTime() + ", actfilename: " + obj1.getActFileName());
            }
            Helper.DEBUG("NewTaskd", "MAINLOG dumpRetryTree -----------------------------  ENDS");
        }

    }


    /**
     * Updates the given taskObj relPriority, if necessary (exists a relPriority in memory)
     *
     */
    public static void updatePriority(TaskObject taskObj) {
        synchronized (m_jobIDTable) {
            JobIDTableObject jobObj = m_jobIDTable.get(taskObj.getJobID());
            if (jobObj != null) {
                // Subjob "0" takes the job's priority. Other subjobs take their own priority
                // unless it is Integer.MAX_VALUE, which counts as not set. For a job missing from
                // the table the task is left unchanged.
                if ("0".equals(taskObj.getSubjobID())) {
                    taskObj.setRelPriority(jobObj.getRelPriority());
                } else {
                    SubjobIDTableObject subObj = jobObj.getSubjobObj(taskObj.getSubjobID());
                    if (subObj != null && subObj.getRelPriority() != Integer.MAX_VALUE) {
                        taskObj.setRelPriority(subObj.getRelPriority());
                    }
                }
            }
        }
    }


    /**
     * This function examines all the Task files below the parameter directory and change their fileNames if they
     * correspond to a given criteria
     * @param directory      the directory which will be traversed along its files
     * @param jobID     we look for TaskObjects with this id
     * @param relPriority the new relative priority
     * @param subjobID (can be null) we look for TasObjects with subjobIDs which are derived from this parameter
     * @param taskID   (can be null) we look for TasObjects with this taskID
     * @throws Throwable			if any error occurs
     */
    public static void changeFileNamesRelPriority(String directory, String jobID, int relPriority, String subjobID, String taskID) throws Throwable {
        synchronized (m_fileHandling) {
            String[] fileNames = Helper.getFileNamesNotDirectories(directory);
            if (fileNames == null) {
                return;
            }
            for (int i = 0; i < fileNames.length; i++) {
                String fileName = fileNames[i];
                TaskObject taskObj = createTaskObjectFromFile(fileName);
                // Objects here are built from the file name alone, and the new name is generated
                // from those parsed fields plus the new priority. jobID must not be null.
                if (taskObj != null && jobID.equals(taskObj.getJobID())) {
                    if (subjobID == null || isDerivedFrom(taskObj.getSubjobID(), subjobID)) {
                        if (taskID == null || taskID.equals(taskObj.getTaskID())) {
                            // we've found a TaskObject which satisfies our criteria - time for renaming the file
                            taskObj.setRelPriority(relPriority);
                            String newFileName = taskObj.generateFileName();
                            // A failed rename ends the whole pass. Files renamed before it keep
                            // their new names.
                            if (!Helper.renameTo(new File(directory + "/" + fileName), new File(directory + "/" + newFileName))) {
                                throw new Throwable("changeFileNamesRelPriorityByJob couldn't rename: " + directory + "/" + fileName + " to: " + directory + "/" + newFileName);
                            }

                        }
                    }
                }
            }
        }
    }


    /**
     * This function examines all the Task files below the parameter directory and moves them to newDir if they
     * correspond to a given criteria
     * @param directory      the directory which will be traversed along its files
     * @param newDir   the directory the files are moved to
     * @param jobID     we look for TaskObjects with this id
     * @param subjobID (can be null) we look for TasObjects with subjobIDs which are derived from this parameter
     * @param taskID   (can be null) we look for TasObjects with this taskID
     * @throws Throwable			if any error occurs
     */
    public static void moveFiles(String directory, String newDir, String jobID, String subjobID, String taskID) throws Throwable {
        synchronized (m_fileHandling) {
            String[] fileNames = Helper.getFileNamesNotDirectories(directory);
            if (fileNames == null) {
                return;
            }
            for (int i = 0; i < fileNames.length; i++) {
                String fileName = fileNames[i];
                TaskObject taskObj = createTaskObjectFromFile(fileName);
                if (taskObj != null && jobID.equals(taskObj.getJobID())) {
                    if (subjobID == null || isDerivedFrom(taskObj.getSubjobID(), subjobID)) {
                        if (taskID == null || taskID.equals(taskObj.getTaskID())) {
                            taskObj.moveFile(directory, newDir);
                        }
                    }
                }
            }
        }
    }


    /**
     * This function examines all Task files below the parameter directory, runs their cleanup and deletes them if they
     * correspond to a given criteria
     * @param directory      the directory which will be traversed along its files
     * @param jobID     we look for TaskObjects with this id
     * @param subjobID (can be null) we look for TasObjects with subjobIDs which are derived from this parameter
     * @param taskID   (can be null) we look for TasObjects with this taskID
     * @throws Throwable			if any error occurs
     */
    public static void deleteFiles(String directory, String jobID, String subjobID, String taskID) throws Throwable {
        synchronized (m_fileHandling) {
            String[] fileNames = Helper.getFileNamesNotDirectories(directory);
            if (fileNames == null) {
                return;
            }
            for (int i = 0; i < fileNames.length; i++) {
                String fileName = fileNames[i];
                TaskObject taskObj = createTaskObjectFromFile(fileName);
                if (taskObj != null && jobID.equals(taskObj.getJobID())) {
                    if (subjobID == null || isDerivedFrom(taskObj.getSubjobID(), subjobID)) {
                        if (taskID == null || taskID.equals(taskObj.getTaskID())) {
                            // The command and script name are read from the file before
                            // runCleanup, and the file is deleted only after the cleanup.
                            taskObj.generateCommandFromFile(directory);
                            taskObj.generateScriptNameAndArgumentsFromCommand();
                            taskObj.runCleanup();
                            taskObj.deleteFile(directory);
                        }
                    }
                }
            }
        }
    }


    /**
     * This functions changes the relative priority of the tasks belonging to given criteria specified by the 3 parameters.
     * If a given taskID is null, we look for jobs or subjobs, if specified (either or both are not null), otherwise we search Task ojbects
     * @param jobID				which job we look
     * @param relPriority
     * @param subjobID			if not null and not "0", we look for those tasks which belong to a subjob that is derived from this
     * @param taskID				if not null, we search tasks with this taskID
     * @return					the success or failure of the operation
     *
     */
    public static boolean changeRelPriority(String jobID, int relPriority, String subjobID, String taskID) throws Throwable {

        // Where several of these locks nest, they are taken in this order: m_noStart, m_retryTree,
        // m_scheduledTrees, m_jobIDTable, m_resourceThreadTable, m_fileHandling, then m_threads.
        // The other methods keep the same order, and that is what keeps them from deadlocking on
        // each other.
        synchronized (m_retryTree) {
            synchronized (m_scheduledTrees) {
                synchronized (m_jobIDTable) {
                    synchronized (m_resourceThreadTable) {
                        synchronized (m_fileHandling) { // for renaming files
                            //			special role of 0 subjobID
                            Helper.DEBUG("NewTaskd", "MAINLOG RelPri is changing for Job: " + jobID + ", Subjob: " + subjobID + ", Task: " + taskID + " to: " + relPriority);
                            // Subjob "0" stands for the job as a whole, so it is treated like no
                            // subjob filter.
                            if ("0".equals(subjobID)) {
                                subjobID = null;
                            }
                            // step 1a - search in the tabke to change the relevant part
                            if (taskID == null) { // job or subjob
                                JobIDTableObject jobObj = m_jobIDTable.get(jobID);
                                if (jobObj == null) {
                                    // A job missing from the table gets an entry holding only this
                                    // priority, so updatePriority and later table reads see it.
                                    jobObj = new JobIDTableObject(relPriority);
                                    m_jobIDTable.put(jobID, jobObj);
                                } else {
                                    if (subjobID == null) {
                                        jobObj.setRelPriority(relPriority);
                                        // A new job priority also replaces every subjob's own
                                        // priority.
                                        Enumeration iter = jobObj.getSubjobIDTable().keys();
                                        while (iter.hasMoreElements()) {
                                            String key = (String) iter.nextElement();
                                            SubjobIDTableObject subObj = jobObj.getSubjobIDTable().get(key);
                                            if (subObj != null) {
                                                subObj.setRelPriority(relPriority);
                                            }
                                        }
                                    } else { // all the subjobs derived from subjobID get the new relPriority
                                        Enumeration iter = jobObj.getSubjobIDTable().keys();
                                        while (iter.hasMoreElements()) {
                                            String key = (String) iter.nextElement();
                                            if (isDerivedFrom(key, subjobID)) {
                                                SubjobIDTableObject subObj = jobObj.getSubjobIDTable().get(key);
                                                if (subObj != null) {
                                                    subObj.setRelPriority(relPriority);
                                                }
                                            }
                                        }

                                    }
                                }
                            }
                            // step 1b  - search for started threads and set relPriority
                            synchronized (m_threads) {
                                Enumeration iter = m_threads.elements();
                                while (iter.hasMoreElements()) {
                                    TaskObject taskObj = ((TaskThread) iter.nextElement()).getTaskObj();
                                    if (taskObj != null && jobID.equals(taskObj.getJobID())) {
                                        if (subjobID == null || isDerivedFrom(taskObj.getSubjobID(), subjobID)) {
                                            if (taskID == null || taskID.equals(taskObj.getTaskID())) {
                                                // we've found a TaskObject which satisfies our criteria
                                                taskObj.setRelPriority(relPriority);
                                                // Running tasks keep their file in SCHEDULEDDIR,
                                                // which step 2 renames. The in-memory name is set to
                                                // the same generated name so later file operations
                                                // find the file.
                                                taskObj.setActFileName(taskObj.generateFileName());
                                            }
                                        }
                                    }

                                }
                            }

                            // step 2  - search through the task PRIORITY directory, the file names will be changed if necessary
                            changeFileNamesRelPriority(Taskd.TASKDIR, jobID, relPriority, subjobID, taskID);

                            //		also examine the other dirs (scheduled, retry, failed and suspended) for the same reason
                            changeFileNamesRelPriority(Taskd.SCHEDULEDDIR, jobID, relPriority, subjobID, taskID);
                            changeFileNamesRelPriority(Taskd.RETRYDIR, jobID, relPriority, subjobID, taskID);
                            changeFileNamesRelPriority(Taskd.FAILEDDIR, jobID, relPriority, subjobID, taskID);
                            changeFileNamesRelPriority(Taskd.SUSPENDEDDIR, jobID, relPriority, subjobID, taskID);

                            // step 3  - search the scheduledTrees, it may be necessary to reorganize the trees, or change the first object
                            // we will save all the scheduled taskObjects here and clear the scheduled structures
                            // after that we will put all the objects into the cleared structures
                            ArrayList<TaskObject> affectedObjects = new ArrayList<TaskObject>();

                            Iterator<TreeSet<TaskObject>> iterT = m_scheduledTrees.iterator();
                            TreeSet<TaskObject> tree;
                            TaskObject taskObj;
                            while (iterT.hasNext()) {
                                tree = iterT.next();
                                if (!tree.isEmpty()) {
                                    Iterator<TaskObject> iter = tree.iterator();
                                    while (iter.hasNext()) {
                                        taskObj = iter.next();

                                        if (jobID.equals(taskObj.getJobID())) {
                                            if (subjobID == null || isDerivedFrom(taskObj.getSubjobID(), subjobID)) {
                                                if (taskID == null || taskID.equals(taskObj.getTaskID())) {
                                                    taskObj.setRelPriority(relPriority);
                                                    taskObj.setActFileName(taskObj.generateFileName());
                                                }
                                            }
                                        }
                                        // regardless of its relPriority it will also be put into the newly created structures
                                        affectedObjects.add(taskObj);
                                    }
                                }

                            }
                            // Changed priorities may change the order inside a tree and of the
                            // trees themselves, and a TreeSet never re-sorts. So all trees are
                            // emptied and every scheduled object, changed or not, is put in again.
                            m_treeHash.clear();
                            m_scheduledTrees.clear();
                            Iterator<TaskObject> iter1 = affectedObjects.iterator();
                            while (iter1.hasNext()) {
                                putIntoScheduledTree(iter1.next());

                            }

                            //		retry tree
                            iter1 = m_retryTree.iterator();
                            TaskObject taskObj1;
                            while (iter1.hasNext()) {
                                taskObj1 = iter1.next();

                                if (jobID.equals(taskObj1.getJobID())) {
                                    if (subjobID == null || isDerivedFrom(taskObj1.getSubjobID(), subjobID)) {
                                        if (taskID == null || taskID.equals(taskObj1.getTaskID())) {
                                            // we've found a TaskObject which satisfies our criteria
                                            taskObj1.setRelPriority(relPriority);
                                            taskObj1.setActFileName(taskObj1.generateFileName());
                                        }
                                    }
                                }

                            }

                        }
                    }
                }

            }    // m_scheduledTrees
        }        // m_retryTree

        return true;
    }


    /**
     * This methog suspend the given jobID, optionaly subjobID and taskid.
     * @param jobID The job id to suspend.
     * @param subjobID the subjob id to suspend. Could be null.
     * @param taskID  Could be null
     * @return Returns the bool
     */
    public static boolean suspend(String jobID, String subjobID, String taskID) {

        synchronized (m_retryTree) {
            synchronized (m_scheduledTrees) {
                synchronized (m_jobIDTable) {
                    synchronized (m_resourceThreadTable) {
                        synchronized (m_fileHandling) { // for renaming files
                            try {
                                Helper.DEBUG("NewTaskd", "MAINLOG suspend is running for Job: " + jobID + ", Subjob: " + subjobID + ", Task: " + taskID);
                                ArrayList<TaskObject> affectedObjects = new ArrayList<TaskObject>();

                                // Only waiting tasks are suspended, and running threads are not
                                // touched. Matches are collected here and removed from the trees
                                // after the loop, because removing them during iteration would
                                // break the iterators.
                                Iterator<TreeSet<TaskObject>> iterT = m_scheduledTrees.iterator();
                                TreeSet<TaskObject> tree;
                                TaskObject taskObj;
                                while (iterT.hasNext()) {
                                    tree = iterT.next();
                                    if (tree.isEmpty()) {
                                        continue;
                                    }
                                    Iterator<TaskObject> iter = tree.iterator();
                                    while (iter.hasNext()) {
                                        taskObj = iter.next();

                                        if (jobID.equals(taskObj.getJobID())) {
                                            if (subjobID == null || isDerivedFrom(taskObj.getSubjobID(), subjobID)) {
                                                if (taskID == null || taskID.equals(taskObj.getTaskID())) {

                                                    taskObj.moveFile(Taskd.SCHEDULEDDIR, Taskd.SUSPENDEDDIR);

                                                    // collect the found taskObjects for later removal
                                                    affectedObjects.add(taskObj);
                                                }
                                            }
                                        }

                                    }
                                } // while scheduledtrees

                                // deleting found objects from the scheduled trees and the job table
                                Iterator<TaskObject> iter2 = affectedObjects.iterator();
                                while (iter2.hasNext()) { // deleting list objects from the trees
                                    TaskObject taskObj2 = iter2.next();
                                    deleteFromScheduled(taskObj2);
                                    deleteFromJobTable(taskObj2);

                                }
                                affectedObjects.clear();


                                //		retry tree
                                iter2 = m_retryTree.iterator();
                                TaskObject taskObj1;
                                while (iter2.hasNext()) {
                                    taskObj1 = iter2.next();

                                    if (jobID.equals(taskObj1.getJobID())) {
                                        if (subjobID == null || isDerivedFrom(taskObj1.getSubjobID(), subjobID)) {
                                            if (taskID == null || taskID.equals(taskObj1.getTaskID())) {

                                                taskObj1.moveFile(Taskd.RETRYDIR, Taskd.SUSPENDEDDIR);
                                                affectedObjects.add(taskObj1);
                                            }
                                        }
                                    }

                                }
                                Iterator<TaskObject> iter3 = affectedObjects.iterator();
                                while (iter3.hasNext()) { // deleting list objects from the trees
                                    TaskObject taskObj2 = iter3.next();
                                    m_retryTree.remove(taskObj2);
                                    deleteFromJobTable(taskObj2);

                                }
                                affectedObjects.clear();



                                // Files not held in memory, in the queue dir and the failed dir,
                                // are moved on disk alone.
                                moveFiles(Taskd.TASKDIR, Taskd.SUSPENDEDDIR, jobID, subjobID, taskID);
                                moveFiles(Taskd.FAILEDDIR, Taskd.SUSPENDEDDIR, jobID, subjobID, taskID);

                            } catch (Throwable ex) {
                                Helper.DEBUG("NewTaskd", "MAINLOG Exception at suspend: " + Helper.throwable2String(ex));
                            } // end of catching exception

                        }
                    }
                }
            }
        }
        // Always returns true. Errors only reach the log.
        return true;
    }


    /**
     * This methog schedule the file with the fileName given as parameter.
     * @param fileName the file to move
     * @return true iff succesful
     */
    public static boolean schedule(String fileName) {
        // Only the IDs parsed from the name are used. Every task of that job and task ID is
        // scheduled, including subjobs derived from this one, not just this file.
        if (isStopped()) {
            return false;
        }
        TaskObject taskObj = createTaskObjectFromFile(fileName);
        if (taskObj != null) {
            return (schedule(taskObj.getJobID(), taskObj.getSubjobID(), taskObj.getTaskID()));
        } else {
            return false;
        }
    }


    /**
     * This methog schedule the given jobID, optionaly subjobID and taskid.
     * @param jobID The job file to move
     * @param subjobID the subjob id to move. Could be null.
     * @param taskID  Could be null
     * @return true iff succesful
     */
    public static boolean schedule(String jobID, String subjobID, String taskID) {
        if (isStopped()) {
            return false;
        }
        // Holding m_noStart keeps getNewObjectForTask and the main loop from starting scheduled
        // objects while the queues are rearranged.
        synchronized (m_noStart) { // for not giving any thread from the scheduled

            synchronized (m_retryTree) {
                synchronized (m_scheduledTrees) {
                    synchronized (m_jobIDTable) {
                        synchronized (m_resourceThreadTable) {
                            synchronized (m_fileHandling) { // for renaming files
                                try {
                                    Helper.DEBUG("NewTaskd", "MAINLOG schedule is running for Job: " + jobID + ", Subjob: " + subjobID + ", Task: " + taskID);
                                    ArrayList<TaskObject> affectedObjects = new ArrayList<TaskObject>();



                                    //		retry tree
                                    Iterator<TaskObject> iter2 = m_retryTree.iterator();
                                    TaskObject taskObj1;
                                    while (iter2.hasNext()) {
                                        taskObj1 = iter2.next();

                                        if (jobID.equals(taskObj1.getJobID())) {
                                            if (subjobID == null || isDerivedFrom(taskObj1.getSubjobID(), subjobID)) {
                                                if (taskID == null || taskID.equals(taskObj1.getTaskID())) {


                                                    taskObj1.moveFile(Taskd.RETRYDIR, Taskd.SCHEDULEDDIR, true);

                                                    affectedObjects.add(taskObj1);

                                                }
                                            }
                                        }

                                    }
                                    Iterator<TaskObject> iter3 = affectedObjects.iterator();
                                    while (iter3.hasNext()) { // deleting list objects from the trees
                                        TaskObject taskObj2 = iter3.next();
                                        m_retryTree.remove(taskObj2);
                                        // The object leaves the retry tree before it is started or
                                        // queued, so it is never in both.
                                        startOrPutIntoScheduledTree(taskObj2);

                                    }
                                    affectedObjects.clear();



//								failed and suspended queues
                                    moveFiles(Taskd.FAILEDDIR, Taskd.TASKDIR, jobID, subjobID, taskID);
                                    moveFiles(Taskd.SUSPENDEDDIR, Taskd.TASKDIR, jobID, subjobID, taskID);

                                } catch (Throwable ex) {
                                    Helper.DEBUG("NewTaskd", "MAINLOG Exception at schedule: " + Helper.throwable2String(ex));
                                } // end of catching exception
                            }
                        }
                    }
                }
            }
        }
        return true;
    }


    /**
     * This methog delete the file with the fileName given as parameter. also from the resourcoce queue.
     * @param fileName the file to delete
     * @return true iff succesful
     */
    public static boolean delete(String fileName) {
        if (isStopped()) {
            return false;
        }
        // As with schedule, the parsed IDs select every matching task, not just this file.
        TaskObject taskObj = createTaskObjectFromFile(fileName);
        if (taskObj != null) {
            return (delete(taskObj.getJobID(), taskObj.getSubjobID(), taskObj.getTaskID()));
        } else {
            return false;
        }
    }


    /**
     * This methog delete the given jobID, optionaly subjobID and taskid. also from the resourcoce queue.
     * @param jobID The job file to delete
     * @param subjobID the subjob id to delete. Could be null.
     * @param taskID  Could be null
     * @return true iff succesful
     */
    public static boolean delete(String jobID, String subjobID, String taskID) {

        synchronized (m_retryTree) {
            synchronized (m_scheduledTrees) {
                synchronized (m_jobIDTable) {
                    synchronized (m_resourceThreadTable) {
                        synchronized (m_fileHandling) { // for renaming files
                            try {
                                Helper.DEBUG("NewTaskd", "MAINLOG delete is running for Job: " + jobID + ", Subjob: " + subjobID + ", Task: " + taskID);

                                ArrayList<TaskObject> affectedObjects = new ArrayList<TaskObject>();

                                Iterator<TreeSet<TaskObject>> iterT = m_scheduledTrees.iterator();
                                TreeSet<TaskObject> tree;
                                TaskObject taskObj;
                                while (iterT.hasNext()) {
                                    tree = iterT.next();
                                    if (tree.isEmpty()) {
                                        continue;
                                    }
                                    Iterator<TaskObject> iter = tree.iterator();
                                    while (iter.hasNext()) {
                                        taskObj = iter.next();

                                        if (jobID.equals(taskObj.getJobID())) {
                                            if (subjobID == null || isDerivedFrom(taskObj.getSubjobID(), subjobID)) {
                                                if (taskID == null || taskID.equals(taskObj.getTaskID())) {


                                                    affectedObjects.add(taskObj);

                                                    // Cleanup runs before the file is deleted. Matches
                                                    // are removed from the trees only after the loop, to
                                                    // keep the iterators valid.
                                                    taskObj.runCleanup();
                                                    taskObj.deleteFile(Taskd.SCHEDULEDDIR);

                                                }
                                            }
                                        }

                                    }
                                } // while scheduledtrees

                                // deleting found objects from the scheduled trees and the job table
                                Iterator<TaskObject> iter2 = affectedObjects.iterator();
                                while (iter2.hasNext()) { // deleting list objects from the trees
                                    TaskObject taskObj2 = iter2.next();
                                    deleteFromScheduled(taskObj2);
                                    deleteFromJobTable(taskObj2);

                                }
                                affectedObjects.clear();


                                //		retry tree
                                iter2 = m_retryTree.iterator();
                                TaskObject taskObj1;
                                while (iter2.hasNext()) {
                                    taskObj1 = iter2.next();

                                    if (jobID.equals(taskObj1.getJobID())) {
                                        if (subjobID == null || isDerivedFrom(taskObj1.getSubjobID(), subjobID)) {
                                            if (taskID == null || taskID.equals(taskObj1.getTaskID())) {

                                                taskObj1.runCleanup();
                                                taskObj1.deleteFile(Taskd.RETRYDIR);
                                                affectedObjects.add(taskObj1);
                                            }
                                        }
                                    }

                                }
                                Iterator<TaskObject> iter3 = affectedObjects.iterator();
                                while (iter3.hasNext()) { // deleting list objects from the trees
                                    TaskObject taskObj2 = iter3.next();
                                    m_retryTree.remove(taskObj2);
                                    deleteFromJobTable(taskObj2);

                                }
                                affectedObjects.clear();



                                // Task files in the queue, suspended and failed dirs are handled
                                // from disk alone.
                                deleteFiles(Taskd.TASKDIR, jobID, subjobID, taskID);
                                deleteFiles(Taskd.SUSPENDEDDIR, jobID, subjobID, taskID);
                                deleteFiles(Taskd.FAILEDDIR, jobID, subjobID, taskID);
                            } catch (Throwable ex) {
                                Helper.ERRORLOG("NewTaskd", "Exception at delete: " + Helper.throwable2String(ex));
                            } // end of catching exception
                        }
                    }
                }
            }
        }
        return true;
    }


    /**
     * This functions returns true if and only if the id belongs to a job, subjob or taskobject which is derived from
     * the given filter.
     * Derivation means : the numeric part of the id is greater or equal to the filter's numeric part,
     * and the rest of the id starts with the rest of the filter
     * @param id    the id to inspect whether it is derived from
     * @param filter    has to buy either jobID or jobID_subjobID
     * @return
     */
    public static boolean isDerivedFrom(String id, String filter) {
        String idNumeraly, idNotNumeraly;
        int underline = id.indexOf('_');
        if (underline == -1) {
            idNumeraly = id;
            idNotNumeraly = "";
        } else {
            idNumeraly = id.substring(0, underline);
            idNotNumeraly = id.substring(underline + 1);
        }

        int id1 = 0;
        try {
            id1 = Integer.parseInt(idNumeraly);
        } catch (Throwable e) {
        }

        String filterNumeraly, filterNotNumeraly;
        underline = filter.indexOf('_');
        if (underline == -1) {
            filterNumeraly = filter;
            filterNotNumeraly = "";
        } else {
            filterNumeraly = filter.substring(0, underline);
            filterNotNumeraly = filter.substring(underline + 1);
        }
        int id2 = 0;
        try {
            id2 = Integer.parseInt(filterNumeraly);
        } catch (Throwable e) {
        }

        // Example: id "12_ab" with filter "10_a" gives true, and id "9_ab" gives false. A filter
        // "10" accepts any id whose numeric part is 10 or more. A numeric part that does not parse
        // counts as 0.
        if (id1 >= id2) {
            return ("".equals(filterNotNumeraly) || idNotNumeraly.startsWith(filterNotNumeraly));
        } else {
            return false;
        }

    }

    /**
     * Names are "MyThread-<n>". n goes back to 0 before reaching Integer.MAX_VALUE, so the counter
     * never overflows. The same name is the key in m_threads and is what removeThread expects.
     */
    public static void addThread(TaskThread thread) {
        synchronized (m_threads) {
            String name = "MyThread-" + m_threadCounter;
            m_threads.put(name, thread);
            thread.setName(name);
            if (m_threadCounter >= Integer.MAX_VALUE-1) {
                m_threadCounter = 0;
            } else {
                m_threadCounter++;
            }
        }
    }


    public static void removeThread(String name) {
        synchronized (m_threads) {
            m_threads.remove(name);
        }
    }


    /**
     * Every field is written with a leading comma, so a row starts with one, and writeInfo drops
     * that first character. null gives an empty field.
     */
    public static void addToInfo(StringBuffer sb, String str) {
        if (str == null) {
            sb.append(",");
        } else {
            sb.append("," + Helper.sqlEncode(str));
        }
    }


    /**
     * Rebuilds one table: JOBTBL by default, SUBJOBTBL for "Subjob", TASKTBL for "Task". The table
     * is truncated first. If that fails, nothing is written and false is returned.
     */
    public static boolean writeInfo(String[] codesToReturn, String objectType, String status, String filterJobID) {

        String db_table = IMEnvBase.getEnv("JOBTBL");
        if ("Subjob".equals(objectType)) {
            db_table = IMEnvBase.getEnv("SUBJOBTBL");
        } else if ("Task".equals(objectType)) {
            db_table = IMEnvBase.getEnv("TASKTBL");
        }

        try {
            Statement statement = null;
            statement = IMEnv.getDB().createStatement();
            String deleteCommand = "TRUNCATE TABLE " + db_table;
            try {
                statement.executeUpdate(deleteCommand);
            } finally {
                statement.close();
            }
        } catch (SQLException ex) {
            Helper.ERRORLOG("NewTaskd.writeInfoFile (Job/Subjob)", "EXCEPTION (Deleting table " + db_table + "): " + Helper.throwable2String(ex));
            return false;
        }


        StringBuffer sb = new StringBuffer();
        IMTypequ type;
        type = (IMTypequ) IMType.getTypeFor("qu");
        Helper.DEBUG("JobWrite type:" + objectType + " Filter:" + status);
        // Task rows are one line per task, for each status that matches the status filter.
        if ("Task".equals(objectType)) {
            if (type.isMatching(status, "Running", true)) {
                Helper.DEBUG("JobWrite Running matches");
                synchronized (m_threads) {
                    Enumeration iter = m_threads.elements();
                    while (iter.hasMoreElements()) {
                        TaskObject taskObj = ((TaskThread) iter.nextElement()).getTaskObj();
                        if (taskObj != null) {
                            try {
                                sb.append(taskObj.getInfo(codesToReturn, "Running") + "\n");
                            } catch (Throwable e) {
                                Helper.ERRORLOG("NewTaskd.writeInfoFile (Job/Subjob)", "EXCEPTION (Running): " + Helper.toString(e));
                                Helper.ERRORLOG("NewTaskd.writeInfoFile", "filename: " + taskObj.generateFileName());
                            }

                        }
                    }
                }
            }
            if (type.isMatching(status, "Scheduled", true)) {
                Helper.DEBUG("JobWrite Scheduled matches");
                synchronized (m_scheduledTrees) {
                    Iterator<TreeSet<TaskObject>> iterT = m_scheduledTrees.iterator();
                    TreeSet<TaskObject> tree;
                    while (iterT.hasNext()) {
                        tree = iterT.next();
                        if (!tree.isEmpty()) {
                            Iterator<TaskObject> iter = tree.iterator();
                            TaskObject taskObj;
                            while (iter.hasNext()) {
                                taskObj = iter.next();

                                try {
                                    sb.append(taskObj.getInfo(codesToReturn, "Scheduled") + "\n");
                                } catch (Throwable e) {
                                    Helper.ERRORLOG("NewTaskd.writeInfoFile (Job/Subjob)", "EXCEPTION (Scheduled): " + Helper.toString(e));
                                    Helper.ERRORLOG("NewTaskd.writeInfoFile", "filename: " + taskObj.generateFileName());
                                }
                            }
                        }

                    }
                }
            }

            if (type.isMatching(status, "Retry", true)) {
                Helper.DEBUG("JobWrite Retry matches");
                synchronized (m_retryTree) {
                    Iterator<TaskObject> iter1 = m_retryTree.iterator();
                    TaskObject taskObj1;
                    while (iter1.hasNext()) {
                        taskObj1 = iter1.next();
                        try {
                            sb.append(taskObj1.getInfo(codesToReturn, "Retry") + "\n");
                        } catch (Throwable e) {
                            Helper.ERRORLOG("NewTaskd.writeInfoFile (Job/Subjob)", "EXCEPTION (Retry): " + Helper.toString(e));
                            Helper.ERRORLOG("NewTaskd.writeInfoFile", "filename: " + taskObj1.generateFileName());
                        }
                    }
                }
            }
            if (type.isMatching(status, "Failed", true)) {
                Helper.DEBUG("JobWrite Failed matches");
                sb.append(getInfoFromDir(FAILEDDIR, "Failed", codesToReturn));
            }
            if (type.isMatching(status, "Suspended", true)) {
                Helper.DEBUG("JobWrite Suspended matches");
                sb.append(getInfoFromDir(SUSPENDEDDIR, "Suspended", codesToReturn));
            }
            if (type.isMatching(status, "Not Scheduled", true)) { // tasks whose files are still in the queue dir
                Helper.DEBUG("JobWrite Not Scheduled matches");
                sb.append(getInfoFromDir(TASKDIR, "Not Scheduled", codesToReturn));
            }


        } else { // SUBJOB OR JOB
            Helper.DEBUG("Job/Subjob Write runs");
            // Keys are job IDs for "Job" and, otherwise, full IDs joined by createfullID, as the
            // reading loop below splits them.
            Hashtable<String, Hashtable<String, Set<String>>> aggregated = new Hashtable<String, Hashtable<String, Set<String>>>();
            if (isThereAggregated(codesToReturn) == true) {
                if (type.isMatching(status, "Running", true)) {
                    Helper.DEBUG("JobWrite Running matches");
                    synchronized (m_threads) {
                        Enumeration iter = m_threads.elements();
                        TaskObject taskObj;

                        while (iter.hasMoreElements()) {
                            taskObj = ((TaskThread) iter.nextElement()).getTaskObj();
                            if (taskObj != null) {
                                if (filterJobID == null || filterJobID.equals(taskObj.getJobID())) {
                                    try {
                                        taskObj.getAggregatedInfo(aggregated, codesToReturn, "Running", objectType);
                                    } catch (Throwable e) {
                                        Helper.ERRORLOG("NewTaskd.writeInfoFile (Job/Subjob)", "EXCEPTION (Running): " + Helper.toString(e));
                                        Helper.ERRORLOG("NewTaskd.writeInfoFile", "filename: " + taskObj.generateFileName());
                                    }
                                }
                            }
                        }
                    }
                }

                if (type.isMatching(status, "Scheduled", true)) {
                    Helper.DEBUG("JobWrite Scheduled matches");
                    synchronized (m_scheduledTrees) {
                        Iterator<TreeSet<TaskObject>> iterT = m_scheduledTrees.iterator();
                        TreeSet<TaskObject> tree;
                        TaskObject taskObj;
                        while (iterT.hasNext()) {
                            tree = iterT.next();
                            if (!tree.isEmpty()) {
                                Iterator<TaskObject> iter = tree.iterator();
                                while (iter.hasNext()) {
                                    taskObj = iter.next();
                                    if (filterJobID == null || filterJobID.equals(taskObj.getJobID())) {
                                        try {
                                            taskObj.getAggregatedInfo(aggregated, codesToReturn, "Scheduled", objectType);
                                        } catch (Throwable e) {
                                            Helper.ERRORLOG("NewTaskd.writeInfoFile (Job/Subjob)", "EXCEPTION (Scheduled): " + Helper.toString(e));
                                            Helper.ERRORLOG("NewTaskd.writeInfoFile", "filename: " + taskObj.generateFileName());
                                        }
                                    }
                                }
                            }

                        }
                    }
                }

                if (type.isMatching(status, "Retry", true)) {
                    Helper.DEBUG("JobWrite Retry matches");
                    synchronized (m_retryTree) {
                        Iterator<TaskObject> iter1 = m_retryTree.iterator();
                        TaskObject taskObj1;
                        while (iter1.hasNext()) {
                            taskObj1 = iter1.next();
                            if (filterJobID == null || filterJobID.equals(taskObj1.getJobID())) {
                                try {
                                    taskObj1.getAggregatedInfo(aggregated, codesToReturn, "Retry", objectType);
                                } catch (Throwable e) {
                                    Helper.ERRORLOG("NewTaskd.writeInfoFile (Job/Subjob)", "EXCEPTION (Retry): " + Helper.toString(e));
                                    Helper.ERRORLOG("NewTaskd.writeInfoFile", "filename: " + taskObj1.generateFileName());
                                }
                            }
                        }
                    }
                }
                if (type.isMatching(status, "Failed", true)) {
                    Helper.DEBUG("JobWrite Failed matches");
                    getAggregatedInfoFromDir(aggregated, FAILEDDIR, "Failed", codesToReturn, objectType, filterJobID);
                }
                if (type.isMatching(status, "Suspended", true)) {
                    Helper.DEBUG("JobWrite Suspended matches");
                    getAggregatedInfoFromDir(aggregated, SUSPENDEDDIR, "Suspended", codesToReturn, objectType, filterJobID);
                }
                if (type.isMatching(status, "Not Scheduled", true)) { // tasks whose files are still in the queue dir
                    Helper.DEBUG("JobWrite Not Scheduled matches");
                    getAggregatedInfoFromDir(aggregated, TASKDIR, "Not Scheduled", codesToReturn, objectType, filterJobID);
                }
            }

            synchronized (m_jobIDTable) {
                // job or subjob
                Enumeration iter = aggregated.keys();
                String key;
                Hashtable<String, Set<String>> codeTable;
                JobIDTableObject jobObj;
                SubjobIDTableObject subObj;
                String jobID = null;
                String subjobID = null;

                while (iter.hasMoreElements()) {
                    key = (String) iter.nextElement();
                    codeTable = aggregated.get(key);
                    if ("Job".equals(objectType)) {
                        jobID = key;
                        subjobID = null;
                    } else {
                        jobID = getJobIDFromFullID(key);
                        subjobID = getSubJobIDFromFullID(key);
                    }
                    if (filterJobID != null && !filterJobID.equals(jobID)) {
                        continue;
                    }

                    // write out the info
                    jobObj = m_jobIDTable.get(jobID);
                    subObj = null;
                    if (jobObj != null && subjobID != null) {
                        subObj = jobObj.getSubjobIDTable().get(subjobID);
                    }
                    String actCode;
                    for (int i = 0; i < codesToReturn.length; i++) {
                        actCode = codesToReturn[i];
                        if (isAggregated(actCode) == true) { // aggregated
                            int codeNum = 0;
                            String value = "";
                            if (codeTable != null) { // there is something to write
                                Set<String> values = codeTable.get(actCode);
                                if (values != null) {
                                    codeNum = values.size();
                                    // 1SNO writes only the number of distinct values. 1DAT keeps
                                    // the smallest value in string order. Other codes list all
                                    // values in set order, joined by "; ". Example: values a and b
                                    // give "a; b" once the trailing "; " is cut.
                                    if (!"1SNO".equals(actCode)) {
                                        Iterator<String> iterS = values.iterator();
                                        while (iterS.hasNext()) {
                                            if ("1DAT".equals(actCode)) { // only the older is maintained
                                                String act = iterS.next();
                                                if ("".equals(value) || act.compareTo(value) < 0) {
                                                    value = act + "; ";
                                                }
                                            } else {
                                                value += iterS.next() + "; ";
                                            }
                                        }
                                    }
                                }
                            }

                            if ("1SNO".equals(actCode)) {
                                addToInfo(sb, "" + codeNum);

                            } else {
                                if (value.length() >= 2) {
                                    value = value.substring(0, value.length() - 2);
                                }
                                addToInfo(sb, value);
                            }

                        } else { // 1RPR
                            if ("1RPR".equals(actCode)) {
                                int priority = 0;
                                // The subjob priority wins unless it is Integer.MAX_VALUE.
                                // Otherwise the job priority is used, and 0 for a job missing from
                                // the table.
                                if (subObj != null && subObj.getRelPriority() != Integer.MAX_VALUE) {
                                    priority = subObj.getRelPriority();
                                } else if (jobObj != null) {
                                    priority = jobObj.getRelPriority();
                                } else { //unknown
                                    priority = 0;
                                }
                                addToInfo(sb, "" + priority);
                            } else { // unknown code
                                addToInfo(sb, "Undefined");
                            }
                        }

                    }
                    sb.append("\n");
                }
            }
        }

        try {
            int codeNum = codesToReturn.length;
            boolean date[] = new boolean[codeNum];
            String sqlBeg = " INSERT INTO " + db_table + " ( ";
            String sql = "";
            for (int i = 0; i < codeNum; i++) { // columns
                // One column per requested code, in the same order as the values in each row.
                sql += "," + IMBaseFieldManager.staticGetDbName(codesToReturn[i]);
                date[i] = (IMType.getTypeForColid(codesToReturn[i]) instanceof IMTypeDA_TM);
            }
            sql = sqlBeg + sql.substring(1) + ") values (";

            StringTokenizer st = new StringTokenizer(sb.toString(), "\n");
            Statement statement;
            String command, part;
            IMStringTokenizer token;
            int pos;
            while (st.hasMoreTokens()) {
                statement = IMEnv.getDB().createStatement();
                try {
                    // At most 20 rows are sent per batch and Statement.
                    for (int i = 0; i < 20 && st.hasMoreTokens(); i++) {
                        part = st.nextToken();
                        if (part.length() < 1) {
                            continue;
                        }
                        command = sql;
                        // Drops the leading comma written by addToInfo.
                        part = part.substring(1);
                        token = new IMStringTokenizer(part, ',');
                        pos = 0;
                        while (token.hasMoreTokens()) {
                            part = token.nextToken();
                            if (pos > 0) {
                                command += ",";
                            }
                            // A date/time code gives two quoted values, the first two entries of
                            // parseDateTime. Fields beyond the number of codes are quoted as text.
                            if (pos < codeNum && date[pos]) { // date/time field
                                String[] arr = IMTypeDA_TM.parseDateTime(part);
                                command += "'" + arr[0] + "'," + "'" + arr[1] + "'";
                            } else {
                                command += "'" + part + "'";
                            }
                            ++pos;
                        }
                        command += ")";
                        Helper.DEBUG("NewTaskd writeInfo command:" + command);
                        statement.addBatch(command);
                    }

                    statement.executeBatch();
                } finally {
                    statement.close();
                }
            }

        } catch (SQLException ex) {
            Helper.ERRORLOG("NewTaskd.writeInfoFile (Job/Subjob)", "EXCEPTION (Writing table " + db_table + "): " + Helper.throwable2String(ex));
            return false;
        }
        return true;
    }



    /**
     * Returns "#key=value" pairs joined with no separator, or "" for an unknown job or after an
     * error.
     */
    public static String getJobInfo(String jobID) {
        String ret = "";
        try {
            synchronized (m_jobIDTable) {
                JobIDTableObject jobObj = m_jobIDTable.get(jobID);
                if (jobObj != null) {
                    Properties props = jobObj.getJobInfo();
                    if (props != null) {
                        Enumeration iter = props.keys();
                        String key, property;
                        while (iter.hasMoreElements()) {
                            key = (String) iter.nextElement();
                            property = props.getProperty(key);
                            if (property != null) {
                                ret += "#" + key + "=" + property;
                            }
                        }
                    }

                }
            }
        } catch (Exception e) {
            Helper.ERRORLOG("Taskd.getJobInfo", "EXCEPTION: " + Helper.throwable2String(e));
        }
        return ret;
    }


    /**
     * Returns "0" for a job missing from the table.
     */
    public static String getRelPriority(String jobID) {
        int priority = 0;
        synchronized (m_jobIDTable) {
            JobIDTableObject jobObj = m_jobIDTable.get(jobID);
            if (jobObj != null) {
                priority = jobObj.getRelPriority();
            }
        }
        return ("" + priority);
    }


    /**
     * Failures are only logged, and the caller goes on.
     */
    public static void moveToFailed(TaskObject taskObj) {
        Helper.ERRORLOG("NewTaskd.main loop", "File: " + taskObj.getOrigFileName() + " moved to FAILED");
        synchronized (Taskd.m_fileHandling) {
            try {
                if (!taskObj.moveFile(Taskd.SCHEDULEDDIR, Taskd.FAILEDDIR, true)) {
                    Helper.ERRORLOG("NewTaskd.main loop", "getNewObjectForTask: File cannot be moved: " + taskObj.getActFileName());
                }
            } catch (IOException ex1) {
                Helper.ERRORLOG("NewTaskd.main loop", "getNewObjectForTask: File cannot be moved: " + taskObj.getActFileName() + " EXCEPTION: " + Helper.throwable2String(ex1));
            }
        }

    }

    /*****************************************************************************************************************
     * MAIN METHOD (MAIN LOOP)
     *****************************************************************************************************************/
    /**
     * Main loop
     * <ul>
     * <li>if the daemon is stopped, and nothing running, shutdown itself.
     * <li>step 1: search for a new object (get a TaskObject) and start it or put it into the scheduled trees
     * <li>step 2: try to check the retry tree
     * <li>step 3: kill obsolete jobids from the table
     * <li>step 4: else sleep for 500 ms
     * </ul>
     */
    public static void main ( String[] args ) {

        Helper.DEBUG("NewTaskd.main",
                     "---------------------------------------   Runs  ----------------------------------------");
        try {
            ResourceManager.initFromFile("resources.cfg");
            ResourceManager.initFromFile("deviceResources.cfg");
            // All shared tables are created here, before the listener thread and the loop can use
            // them.
            m_treeHash = new Hashtable<String, TreeSet<TaskObject>>();
            m_scheduledTrees = new TreeSet<TreeSet<TaskObject>>(COMPARATORTREEPRI);
            m_retryTree = new TreeSet<TaskObject>(COMPARATORDATE);
            m_jobIDTable = new Hashtable<String, JobIDTableObject>();
            m_resourceThreadTable = new Hashtable<String, ResourceThreadObject>();

            m_threads = new Hashtable<String, TaskThread>();

            m_nextJobTableLook = new GregorianCalendar();
            // The first job-table sweep happens JOBTABLELOOKMINUTES (10) minutes after start.
            m_nextJobTableLook.add(GregorianCalendar.MINUTE, JOBTABLELOOKMINUTES); // look in the jobID table in every ten minutes

            // create the folders
            (new File(SCHEDULEDDIR)).mkdirs();
            (new File(RETRYDIR)).mkdirs();
            (new File(FAILEDDIR)).mkdirs();
            (new File(SUSPENDEDDIR)).mkdirs();

            // move the files of the legacy net and cpu queues into the global queue
            handleLegacy(IMEnvBase.getEnv("TASKD_NET_QUEUE"));
            // The global sub-dirs already exist here, so the legacy queues can be merged into
            // them.
            handleLegacy(IMEnvBase.getEnv("TASKD_CPU_QUEUE"));

            // put saved into run files to its place
            Helper.renameAllFiles(SCHEDULEDDIR, TASKDIR);
            // Files left in SCHEDULEDDIR and RETRYDIR come from an earlier run whose in-memory
            // queues are gone. Back in the queue dir they are read as new tasks, and their retry
            // counts stay in their names.
            Helper.renameAllFiles(RETRYDIR, TASKDIR);

            TaskInfoObject.main(null);

        } catch (Throwable tt) {
            // An init failure is only logged, and the loop still starts.
            Helper.ERRORLOG("NewTaskd.main init", "MAINLOG EXCEPTION: " + Helper.toString(tt));
        }

        // started independently from the main loop for the socket communication
        TaskdListener taskdListener = new TaskdListener();
        Thread tr = new Thread(taskdListener);
        tr.start();

        boolean stopThreads = false;
        while ( stopThreads == false ) {
            if ( isStopped() == true ) {
                // While stopped, the loop waits for running tasks with at most nine pauses of 500
                // ms, about 4.5 s, before giving up. System.exit then ends any thread still
                // running.
                if( ++m_stopCounter >= 10) { // enough waiting
                    stopThreads = true;
                    Helper.DEBUG("NewTaskd", "Enough waiting for threads, Finished working");
                    continue;
                }
                try {
                    Helper.DEBUG("NewTaskd", "Stopped");
                    // check whether any taskthread is still going
                    synchronized ( m_threads ) {
                        if( m_threads.isEmpty() ) {
                            stopThreads = true;
                            Helper.DEBUG("NewTaskd", "Finished working");
                        } else {
                            Enumeration iter = m_threads.elements();
                            TaskThread tt;
                            TaskObject to;
                            while( iter.hasMoreElements() ) {
                                tt = (TaskThread)iter.nextElement();
                                to = tt.getTaskObj();
                                if( to != null ) {
                                    Helper.DEBUG("NewTaskd", "Thread yet running: " + tt.getName() + ", object: " + to.getActFileName());
                                }
                            }
                        }
                    }

                    Thread.sleep( 500 );
                    continue;
                } catch ( Throwable tt ) {
                    Helper.ERRORLOG("NewTaskd.main loop", "MAINLOG EXCEPTION in STOP HANDLING: " + Helper.throwable2String(tt));
                    continue;
                }
            } // end of block - if stopped

            // get an object from the directory
            TaskObject taskObj = null;
            try {
                // This moves the file to SCHEDULEDDIR, so from here on the task's file is read
                // there.
                taskObj = getTaskObjectFromDir(TASKDIR);
            } catch (Throwable ex) {
                Helper.ERRORLOG("NewTaskd.main loop", "MAINLOG EXCEPTION in GETTING NEW OBJECT: " + Helper.throwable2String(ex));
                if (taskObj != null) {
                    moveToFailed(taskObj);
                }
                taskObj = null;
            }
            // treat the object
            if (taskObj != null) {
                // generating data from file to taskObj and put it to the map (jobIDTable)
                try {
                    synchronized (m_jobIDTable) {
                        JobIDTableObject jobObj = m_jobIDTable.get(taskObj.getJobID());
                        if (jobObj != null) { // job found
                            // A temporary job entry takes its job info from this task's file. A
                            // complete entry is copied into the task instead of reading the file.
                            if (jobObj.isTemporary()) {
                                taskObj.generateDataFromFile(SCHEDULEDDIR);
                                taskObj.generateTaskSpecificData();
                                jobObj.setJobInfo(taskObj.getJobInfo());
                                jobObj.setTemporary(false);
                            } else { // jobInfo is just old
                                taskObj.copyFromJobObj(jobObj);
                            }
                            jobObj.countTask();
                            SubjobIDTableObject subjobObj = jobObj.getSubjobObj(taskObj.getSubjobID());
                            if (subjobObj != null) { // subjobObj exists here both jobID and subjobID
                                Helper.DEBUG("NewTaskd", "JOB & SUBJOB found");
                                taskObj.copyFromSubjobObj(subjobObj);
                            } else {
                                // A new subjob reads the command from the file and creates its
                                // table entry from this task.
                                Helper.DEBUG("NewTaskd", "JOB found, SUBJOB created");
                                taskObj.generateCommandFromFile(SCHEDULEDDIR);
                                taskObj.generateTaskSpecificData();
                                jobObj.createNewSubjobObj(taskObj);
                            }

                        } else { // jobObj not found
                            Helper.DEBUG("NewTaskd", "JOB & SUBJOB created");
                            taskObj.generateDataFromFile(SCHEDULEDDIR);
                            taskObj.generateTaskSpecificData();
                            jobObj = new JobIDTableObject(taskObj.getJobInfo(), taskObj.getRelPriority());
                            jobObj.createNewSubjobObj(taskObj);
                            m_jobIDTable.put(taskObj.getJobID(), jobObj);
                        }
                    }
                    // Whichever branch ran, the command and script name are known before
                    // scheduling.
                    if (taskObj.getCommand() == null) {
                        taskObj.generateCommandFromFile(SCHEDULEDDIR);
                        taskObj.generateScriptNameAndArgumentsFromCommand();
                    }

                } catch (Throwable ex) {
                    // A task whose data cannot be read goes to the failed dir and leaves the job
                    // table.
                    Helper.ERRORLOG("NewTaskd.main loop", "MAINLOG EXCEPTION in GENERATING DATA FOR NEW OBJECT: " + Helper.throwable2String(ex));
                    // remove from scheduled and put to failed dir
                    moveToFailed(taskObj);
                    deleteFromJobTable(taskObj);
                    taskObj = null;
                }
                // end of getting job data

                // handling resource objects, give CPU thread if possible
                try {
                    if (taskObj != null) {

                        // One resource name may map to several ResourceThreadObjects. The first
                        // one's name is recorded as a long resource, and all of them as resources
                        // of the task. Names without objects are skipped.
                        List<String> rtNameV = taskObj.getOrigResourceNames();
                        for (int j = 0; j < rtNameV.size(); j++) {
                            Helper.DEBUG("NewTaskd", "getting ResourceThreadObjects for: " + rtNameV.get(j));
                            List<ResourceThreadObject> listRtObjs = ResourceManager.getResourceThreadObjects(rtNameV.get(j));
                            if (listRtObjs == null || listRtObjs.size() == 0) {
                                Helper.DEBUG("NewTaskd", "rtObjects is empty for: " + rtNameV.get(j));
                                continue;
                            } else {
                                taskObj.addToLongResources(listRtObjs.get(0).getName());
                            }
                            Helper.DEBUG("NewTaskd", "rtObjects for: " + rtNameV.get(j));

                            for (int k = 0; k < listRtObjs.size(); k++) {
                                String name = listRtObjs.get(k).getName();
                                synchronized (m_resourceThreadTable) {
                                    // Only the first object seen under a name is kept, so all
                                    // tasks share the same counters for that resource. This must
                                    // happen before isThreadCanBeStarted reads the table.
                                    if (m_resourceThreadTable.get(name) == null) {
                                        m_resourceThreadTable.put(name, listRtObjs.get(k));
                                    }
                                }
                                taskObj.addToResources(name);
                            }


                        } // end of rtNameV loop

                        taskObj.createScheduledTreeName();
                        // m_noStart keeps getNewObjectForTask from handing out scheduled objects
                        // at the same time.
                        synchronized (m_noStart) {
                            startOrPutIntoScheduledTree(taskObj);
                        }

                    }
                } catch (Throwable ex) {
                    Helper.ERRORLOG("NewTaskd.main loop", "MAINLOG EXCEPTION in RESOURCE HANDLING/STARTING: " + Helper.throwable2String(ex));
                    // tricky position here - the good place for removing from scheduled  and adding to failed is hard to find
                    // now here it is always removed,in some cases it may not be proper to remove from scheduled
                    moveToFailed(taskObj);
                    deleteFromJobTable(taskObj);
                    deleteFromScheduled(taskObj);
                    Helper.ERRORLOG("NewTaskd.main loop", "MAINLOG The Object may cause problems about Resource handling!");
                    taskObj = null;
                }
            } // end of "if taskObject!=null"
            // step 2 - try to get a "retry object"

            boolean retry = false;
            try {
                synchronized (m_noStart) {
                    synchronized (m_retryTree) {
                        if (!m_retryTree.isEmpty()) { // retry tree is not empty
                            // Only the head of the retry tree is checked, so at most one retry
                            // task is taken per round. It leaves the tree before its file is
                            // moved.
                            TaskObject retryObj = m_retryTree.first();
                            if (retryObj != null && retryObj.retryTimeOver()) {
                                retry = true;
                                Helper.DEBUG("NewTaskd", "MAINLOG Got task from retry tree: " + retryObj.getActFileName());
                                m_retryTree.remove(retryObj);
                                if (!retryObj.moveFile(Taskd.RETRYDIR, Taskd.SCHEDULEDDIR, true)) {
                                    throw new Throwable("couldn't rename " + RETRYDIR + "/" + retryObj.getActFileName() + " to " + SCHEDULEDDIR + "/" + retryObj.getActFileName());
                                }
                                startOrPutIntoScheduledTree(retryObj);
                            }
                        } else {
                        }
                    }
                }


            } catch (Throwable ex) {
                Helper.ERRORLOG("NewTaskd.main loop", "MAINLOG EXCEPTION in RETRY HANDLING: " + Helper.throwable2String(ex));
            }

            // step 3 - kill old Jobs from the table


            try {
                if (m_nextJobTableLook.before(new GregorianCalendar())) { // time to look in the table
                    // The next sweep time is advanced from the previous one, not from now.
                    m_nextJobTableLook.add(GregorianCalendar.MINUTE, JOBTABLELOOKMINUTES);
                    synchronized (m_jobIDTable) {
                        Enumeration iter = m_jobIDTable.keys();
                        String key;
                        JobIDTableObject jobObj;
                        while (iter.hasMoreElements()) {
                            key = (String) iter.nextElement();
                            jobObj = m_jobIDTable.get(key);
                            if (jobObj != null && jobObj.isOld()) {
                                m_jobIDTable.remove(key);

                                Helper.DEBUG("NewTaskd", "MAINLOG Job table object removed: " + key);
                            }
                        }
                    }
                }

                // step 4 - if there was not any new TaskObject and no retry object
                // in this round then sleep

                if (taskObj == null && retry == false) {
                    // Sleeps only in idle rounds, so a busy queue is read without pauses.
                    Thread.sleep(500);
                }

            } catch (Throwable ex) {
                Helper.ERRORLOG("NewTaskd.main loop", "MAINLOG EXCEPTION in KILLING JOB/SLEEPING: " + Helper.throwable2String(ex));
            }

        }

        TaskInfoObject.stop();
        Helper.DEBUG("NewTaskd", "Main ENDED");
        System.exit(0);
    }
}
