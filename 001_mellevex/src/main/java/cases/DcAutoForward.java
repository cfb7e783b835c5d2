/*
 * Decides where one newly stored DICOM object of a study must go and starts the child tasks that
 * send it there. runCommand first reads the study's storestate record and stops early for folder
 * copies, derived studies, missing files, and obsoleted studies or objects; non-order PbR files
 * get past the obsolescence checks. It then builds a set of destination devices (parent toward the
 * archive, configured forward devices, staged devices, neighbouring owner) and decides whether
 * this device must archive or commit the object. An archive device chosen on the way is written
 * through setArchiveDevice. Reference counts are added on the files and the study directory for
 * each task started.
 */
package cases;

import mellevex.dicom.DicomTag;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.dotcom.StudyAttributes;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.DotcomToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.DrWatson;
import mellevex.util.FilterNames;
import mellevex.util.GetOpt;
import com.hs.erad.Helper;
import mellevex.util.ObsolescenceInfo;
import mellevex.util.OperLogEntry;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Task script run once per incoming object; the return code of runCommand drives getWatsonMessage:
 * 0 ends quietly, 1 is a retryable error, and -1 or -3 are hard failures.
 */
public class DcAutoForward extends IMScript
{
    /**
     * Two loggers on different facilities: operLogger receives structured OperLogEntry records,
     * and genLogger receives free-text diagnostics.
     */
    static Syslog operLogger = new Syslog("DcAutoForward", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));
    static Syslog genLogger  = new Syslog("DcAutoForward", 0, IMEnvBase.getEnv("LOG_FACILITY"));

    /**
     * Parse the arguments.
     * @param args  command line arguments
     * @param properties    the set of properties that will represent all arguments and its values
     * @return false if argument parsing fails
     */
    protected boolean parseArguments(String[] args, Properties properties)
    {
        // Any unknown option only clears retval, so the loop keeps reading and all recognized
        // options are still stored; a null array or any thrown error makes the whole parse fail.
        boolean retval = true;
        if (args == null) return false;

        try
        {
            // Following the getopt convention, s, f and H take a value, while E is a bare flag
            // stored as "true".
            GetOpt getopt = new GetOpt(args, "s:f:H:E");
            String optionletter = null;

            while ((optionletter = getopt.getNextOption()) != null)
            {
                if ("s".equals(optionletter))
                    properties.setProperty("study", getopt.getArgument());
                else if ("f".equals(optionletter))
                    properties.setProperty("file", getopt.getArgument());
                else if ("H".equals(optionletter))
                    properties.setProperty("hostid", getopt.getArgument());
                else if ("E".equals(optionletter))
                    properties.setProperty("hasEditChanges", "true");
                else
                    retval = false;
            }

            // A non-zero error count from GetOpt, such as a missing option value, also makes
            // parsing fail.
            if (0 != getopt.getError()) retval = false;
        }
        catch (Throwable e)
        {
            retval = false;
        }
        return retval;
    }

    /* 
     * Run the main function
     */
    protected int runCommand(Properties properties, int retry, IMScriptContext context)
    {
        // Returns 0 when the object is handled or deliberately skipped, 1 on errors worth
        // retrying, -1 when the object file is missing and -3 when the study or file argument is
        // absent.
        String uid = properties.getProperty("study");
        String file = properties.getProperty("file");
        String host = properties.getProperty("hostid");
        boolean hasEditChanges = "true".equals(properties.getProperty("hasEditChanges"));
        // The host id is optional; only the study and the file name are required.
        if (uid == null || file == null)
        {
            genLogger.syslog(3, "Missing arguments: [" + uid + "/" + file + "]");
            return -3;
        }
        else
        {
            genLogger.syslog(7, "Auto Forward " + uid + " " + file + " " + host);
        }

        // exit if the study is a folder copy or derived from another study
        StoreState ss = new StoreState(uid);
        ss.setMode(1);
        try
        {
            // When the record does not load, the folder and derived-study checks are skipped and
            // processing goes on with whatever the StoreState object returns.
            if (ss.load())
            {
                String folder = ss.getAttribute("Folder");
                String source = ss.getAttribute("SourceStudy");
                if (folder != null)
                {
                    genLogger.syslog(3, "The study is a copy in the '" + folder + "' folder");
                    // Returning 0 ends the task as a success, so no retry happens for copies or
                    // derived studies.
                    return 0;
                }
                if (source != null)
                {
                    genLogger.syslog(3, "The study is derived from '" + source + "'");
                    return 0;
                }
            }
        }
        catch (IMException e)
        {
            genLogger.syslog(3, "Error converting storestate.rec file of " + uid);
            return 1;
        }

        // A PbR whose name starts with "PbR." in a study that is not an order is still processed
        // when the study is obsolete; hasObsoleteInfo then carries that state to the key-image
        // check further down.
        boolean isNonOrderPbR = file.startsWith("PbR.") && !StudyToolbox.isOrder(uid);

        // exit if the study has been nuked/obsoleted
        boolean hasObsoleteInfo = ObsolescenceInfo.isStudyObsolete(uid);
        if (hasObsoleteInfo)
        {
            if (!isNonOrderPbR) 
            {
                genLogger.syslog(3, "The study " + uid + " is nuked/obsoleted");
                return 0;
            }
            hasObsoleteInfo = true;
        }

        // Logs both flags so the obsolescence decision can be traced per object.
        genLogger.syslog(7, uid + "/" + file + " [isNonOrderPbR: " + isNonOrderPbR + 
                            "] [obsoletePbR: " + hasObsoleteInfo + "]");

        // current device and cluster configuration
        boolean parentDbOnly = true;
        DotcomDevice self = null;
        boolean multicluster = false;
        String  patientName = null;
        String  modality = null;
        OperLogEntry oper;
        try
        {
            // Without the device and cluster settings no routing is possible, so this failure
            // returns 1 for a retry.
            self = DotcomConfig.selfDevice();
            parentDbOnly = DotcomConfig.isParentDbOnly();
            multicluster = DotcomConfig.hasMultipleClusters();
        }
        catch (IMException e)
        {
            genLogger.syslog(3, "Dotcom Configuration contains no information on current device");
            return 1;
        }

        try
        {
            // Patient name and modality are read only to fill the missing-file log entry below; a
            // SQL error is logged at debug level and both stay null.
            PreparedStatement stmt = IMEnv.getDB().prepareStatement(
                    "select * from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?");
            stmt.setString(1, uid);
            ResultSet results = stmt.executeQuery();
            if(results.first() == true)
            {
                patientName = results.getString("PNAME");
                modality = results.getString("MODALITY");
            }
        }
        catch (SQLException e)
        {
            Helper.DEBUG("DcAutoForward.runCommand", Helper.throwable2String(e));
        }
        String path = RepositoryHandler.getLocation(RepositoryHandler.DATA, uid);
        File obj = new File(path + "/" + file);
        // A missing object produces an operational log entry with the message "missing_file" and
        // returns -1, which getWatsonMessage reports as FAILED.
        if (!obj.exists())
        {
            oper = new OperLogEntry(OperLogEntry.LEVEL.OBJECT, "fwd");
            oper.setField(OperLogEntry.FIELD.USER, "system");
            oper.setField(OperLogEntry.FIELD.FNAME, file);
            oper.setField(OperLogEntry.FIELD.STUDY, uid);
            oper.setField(OperLogEntry.FIELD.PNAME, patientName);
            oper.setField(OperLogEntry.FIELD.MODALITY, modality);
            oper.setField(OperLogEntry.FIELD.MESSAGE, "missing_file");
            oper.log(operLogger, 3);
            return -1;
        }
        String fullname = obj.getAbsolutePath();

        // exit if the object has been invalidated
        try
        {
            // The object-level check runs only when the study itself is not already obsolete; a
            // non-order PbR survives it but is flagged as obsolete.
            if (hasObsoleteInfo == false && ObsolescenceInfo.isDicomFileObsolete(uid, fullname))
            {
                genLogger.syslog(7, uid + "/" + file + " [isNonOrderPbR: " + isNonOrderPbR + 
                                    "] [obsoletePbR: " + hasObsoleteInfo + "] After hasObsolescenceInfo");
                if (!isNonOrderPbR) 
                {

                    genLogger.syslog(3, "The object " + uid + "/" + file + " is invalidated");
                    return 0;
                }
                hasObsoleteInfo = true;
            }
        }
        catch (Exception e)
        {
            // An object that cannot be parsed returns 1, so the task is retried.
            genLogger.syslog(3, "The DICOM object " + uid + "/" + file
                             + " could not be parsed: " + Helper.throwable2String(e));
            return 1;
        }

        // identify if the object is a PbR and whether it lacks key images
        boolean noKeyImage = false;
        boolean isPbR = false;
        // Only the "PbR" prefix is tested here, so isPbR is broader than isNonOrderPbR. A value of
        // the private tag that starts with "-" marks a PbR without key images; such a PbR in an
        // obsolete study or object is dropped.
        if (file.startsWith("PbR"))
        {
            isPbR = true;

            String diType = StudyToolbox.getDICOMTag(fullname, new DicomTag(0xF215, 0x1002));
            noKeyImage = diType != null && diType.startsWith("-");
            if (noKeyImage && hasObsoleteInfo)
            {
                genLogger.syslog(3, "The object " + uid + "/" + file + " is invalidated");
                return 0;
            }
        }

        // retrieve relevant forwarding studystore information
        String owner = ss.getAttribute("OwnerDevice");
        // Forward devices come from one attribute whose device ids are separated by whitespace,
        // the default StringTokenizer delimiter.
        Set staged = ss.getStagedDevices();
        String srcDev = ss.getAttribute("SourceDevice", "");
        String fwdDevice = ss.getAttribute("ForwardDevices", "");
        String archDevice = ss.getArchiveDevice();

        // compile the list of forward destinations
        Set forwarders = new HashSet();
        Set fwdTargets = new HashSet();
        if (fwdDevice.length() > 0)
        {
            StringTokenizer tok = new StringTokenizer(fwdDevice);
            while (tok.hasMoreTokens())
            {
                String device = tok.nextToken();
                fwdTargets.add(device);
                try {
                    // Each configured forward device gets a rules file under .info, created
                    // through addRulesToFile with null rules when none exists yet; I/O errors are
                    // ignored, and the forward loop then reads these files.
                    String file_rules =  path + "/.info/fwdrules." + device;
                    File frule = new File(file_rules);
                    if( !frule.exists() )
                        StudyToolbox.addRulesToFile(file_rules, null); 
                }catch(java.io.IOException ie) {}
            }
        }
        String studyTop;
        try
        {
            // The next hop toward the archive device is always a destination; studyTop is used
            // later to avoid adding a child reference for the study's own parent.
            String parent = ss.getNextToArchiveDevice(self);
            if (parent != null)
                forwarders.add(parent);
            studyTop = ss.getNextToStudyTop(self);
        }
        catch (IMException e)
        {
            genLogger.syslog(3, "Could not find root toward archive device " + archDevice);
            return 1;
        }

        // For a PbR without key images the object goes down to the children and up to the parent,
        // and the configured forward devices are not used.
        if (noKeyImage)
        {
            // mark the children not yet staged (except the owner) as staged devices
            String[] others = self.getChildren();
            // Example: children A, B and C, staged {A}, owner C: only "--setstaged B" is written,
            // and only child_B is created below.
            if (others != null)
            {
                Vector args = new Vector();
                for (int i = 0; i < others.length; i++)
                {
                    genLogger.syslog(7, "Check and add child to stagedDevices: " + others[i]);
                    if (staged.contains(others[i]) == false
                        && others[i].equals(owner) == false)
                    {
                        args.add("--setstaged");
                        args.add(others[i]);
                    }
                }

                // save the configured change to disk
                try
                {
                    // All staged flags are written in one modify call before any reference is
                    // created, so a failure here returns 1 without leaving child references
                    // behind.
                    ss.modify(args);
                }
                catch (IMException e)
                {
                    genLogger.syslog(3, "Error adding staged device(s) to storestate.rec file of " + uid);
                    return 1;
                }

                // create a child reference on the study directory for each newly staged child
                for (int i = 0; i < others.length; i++)
                {
                    if (staged.contains(others[i]) == false
                        && others[i].equals(owner) == false)
                    {
                        ReferenceCounter.createReference("STUDYDIR", uid, "child_" + others[i]);
                    }
                }
                // The staged set is re-read so the loops below see the newly staged children.
                staged = ss.getStagedDevices();
            }

            // forward to parent
            String parent = self.getParent();
            if (parent != null)
                forwarders.add(parent);
        }
        else // not a PbR without key image
        {
            forwarders.addAll(fwdTargets);
        }

        // The owner receives the object unless it sent it (host) or is not a direct child or
        // parent of this device.
        if (owner != null
            && owner.equals(host) == false
            && (self.isChild(owner) || self.isParent(owner)))
        {
            forwarders.add(owner);
        }
        // Every staged device becomes a destination, including the ones staged just above.
        if (staged.isEmpty() == false)
        {
            // automatically add the staged target(s) to the set of the devices
            // to which we forward the incoming object.
            for (Object target : staged)
            {
                forwarders.add(target);
            }
        }

        String mydevice = self.getId();
        // isReverseForward true means this device archives the object or sends its commitment; it
        // starts true for everything except a PbR without key images.
        boolean isReverseForward = !noKeyImage;
        // "yes" selects the local archive and "external" an external store; both read the same
        // "Archive" key, so at most one of them is true.
        boolean needArchive = "yes".equals(IMEnv.getConfigProperty(
                                IMEnv.ARCHIVE_CONF, "Archive"));
        boolean needExternalArchive = "external".equals(IMEnv.getConfigProperty(
                                IMEnv.ARCHIVE_CONF, "Archive"));
        String externalStore = IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "ExternalStore");

        boolean updateAttributesFwd = false;
        genLogger.syslog(7, "Start Archive 0 : " + isReverseForward + " Has Archive: " + needArchive + " [ArchiveDevice: " + archDevice + "]");
        
        // Determine flow to forward
        // Case I: object was retrieved
        if ("yes".equals(ss.getAttribute("Retrieved")))
        {
            genLogger.syslog(7, "Retrieved");
            // Case A: local archive is configured
            if (needArchive)
            {
                // An object sent by the "archive" host is not archived again, but
                // updateAttributesFwd still lets the parent be marked staged below.
                if ("archive".equals(host))
                {
                    isReverseForward = false;
                    updateAttributesFwd = true;
                    genLogger.syslog(7, "Host ID is 'archive' " + isReverseForward);
                }
                else
                {
                    if (archDevice == null)
                    {
                        // archive device has not been set yet
                        isReverseForward = false; 
                    }
                    else
                    {
                        // "@TOP" means the top of the hierarchy archives, so this device does so
                        // only when it has no parent or its parent holds the database only.
                        if ("@TOP".equals(archDevice))
                        {
                            isReverseForward = isReverseForward
                                && (self.getParent() == null || parentDbOnly == true);
                        }
                        else
                        {
                            isReverseForward = archDevice.equals(mydevice);
                        }
                    }
                }
            }
            // Case B: external archive is used
            //     ensure commitment to the external store is done
            else if (needExternalArchive)
            {
                String externalRetriever = IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "ExternalRetrieve");
                // For "@TOP", the device that qualifies writes "<ExternalStore>@<own id>" as the
                // archive device; a write failure returns 1.
                if ("@TOP".equals(archDevice))
                {
                    isReverseForward = isReverseForward
                        && (self.getParent() == null || parentDbOnly == true);
                    if (isReverseForward)
                    {
                        if (setArchiveDevice(context, ss, uid, externalStore + "@" + mydevice) == false)
                            return 1;
                    }
                }
                else if (archDevice == null
                    || archDevice.equals(externalStore + "@" + mydevice))
                {
                    if (srcDev.equals(externalRetriever))
                    {
                        // nothing to do when the object came from the external retriever
                    }
                }
                else
                {
                    isReverseForward = false; 
                }
                // An object sent by the external retriever is neither committed nor forwarded back
                // to the external store.
                if (host != null && host.equals(externalRetriever))
                {
                    isReverseForward = false;
                    updateAttributesFwd = true;
                    forwarders.remove(externalStore);
                }
            }
        }
        // Case II: object was not retrieved
        else
        {
            genLogger.syslog(7, "NOT Retrieved");
            // Case A: archive device is already set, check it vs current device
            if (archDevice != null)
            {
                if (archDevice.equals("@TOP"))
                {
                    isReverseForward = isReverseForward
                        && (self.getParent() == null || parentDbOnly == true);
                    if (isReverseForward)
                    {
                        // When this device is the top, "@TOP" is replaced by its own id; a write
                        // failure returns 1.
                        if (setArchiveDevice(context, ss, uid, mydevice) == false)
                            return 1;
                    }
                }
                else
                {
                    // An archive device containing "@" names an external store of a device and
                    // must match "<ExternalStore>@<own id>" exactly.
                    if (needExternalArchive && archDevice.indexOf("@") != -1)
                    {
                        isReverseForward = isReverseForward
                           && archDevice.equals(externalStore + "@" + mydevice);
                    }
                    else
                    {
                        isReverseForward = isReverseForward
                           && archDevice.equals(mydevice);
                    }
                }
            }
            // Case B: no archive device set yet: set it to this device
            //     (or to the external store of this device)
            else if (!noKeyImage
                && (needArchive || needExternalArchive))
            {
                String where = needExternalArchive
                                ? IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "ExternalStore") + "@" + mydevice
                                : mydevice;
                if (setArchiveDevice(context, ss, uid, where) == false)
                    return 1;

                updateAttributesFwd = true;
            }
        }

        // parent holds the database only: do not forward to it,
        // otherwise set the parent staged recursively when requested
        if (parentDbOnly == true && (noKeyImage == false || multicluster == true))
        {
            forwarders.remove(self.getParent());
        }
        else if (updateAttributesFwd)
        {
            try
            {
                genLogger.syslog(6, "Set parent staged recursively for " + uid);
                // Any failure to start the recursive staging returns 1 so the whole task is
                // retried.
                DotcomToolbox.setParentStaged(context, uid);
            }
            catch (Throwable t)
            {
                genLogger.syslog(3, "Could not start setting parent staged recursively for " + uid);
                return 1;
            }
        }

        genLogger.syslog(7, "Start Archive 1 : " + isReverseForward + " Has Archive: " + needArchive + " [ArchiveDevice: " + archDevice + "]");
        if (isReverseForward)
        {
            if (needArchive)
            {
                // The "archive" reference on the incoming file is taken before the ARCHIVE_PUT
                // child task is created.
                ReferenceCounter.addReference("OBJECTFILE", uid + "/" + file, "archive");

                String hostArg;
                // "-H" is passed only for a non-empty host. Example: study 1.2, file IM1, host H
                // gives "<archive class>.Put -s "1.2" -f "IM1" -H H".
                if (host == null || host.length() == 0) hostArg = "";
                else                                    hostArg = " -H " + host;

                // send the object for further archiving
                String certTask = null;
                // PbR archiving runs under its own task type; other objects pass a null type.
                if (isPbR)
                {
                    certTask = "DELTA_ARCHIVE_PUT_PBR";
                }
                context.createChildTask("ARCHIVE_PUT",
                          Helper.convertPathForJavaTask(IMEnvBase.getEnv("ARCHIVE_HOME"))
                          + ".Put -s \"" + uid + "\" -f \"" + file + "\"" + hostArg,
                          "class", certTask);
            }
            else if (needExternalArchive)
            {
                // When the external store is not a forward destination, this device creates the
                // commit_dev reference itself and starts a CommitmentSender task; when it is a
                // destination, only the reference is added.
                if (forwarders.contains(externalStore) == false)
                {
                    ReferenceCounter.createReference("OBJECTFILE", uid + "/" + file,
                            "commit_dev_" + externalStore);

                    // The class prefix is the last segment of CASES_HOME, for example
                    // "/opt/app/cases" gives "cases"; a value without "/" is used as is.
                    String myself = IMEnvBase.getEnv("CASES_HOME");
                    int slashIndex = myself.lastIndexOf('/');
                    if (slashIndex != -1)
                        myself = myself.substring(slashIndex + 1);

                    // send the commitment notification
                    context.createChildTask("COMMITMENT_SENDER",
                          myself + ".CommitmentSender -f -s \"" + uid
                          + "\" -o \"" + file + "\""
                          + " -H \"" + host + "\"",
                          "class");
                }
                else // external store is a forward target: only add the commitment reference
                {
                    ReferenceCounter.addReference("OBJECTFILE", uid + "/" + file,
                            "commit_dev_" + externalStore);
                }
            }
        }
        else if ("yes".equals(IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "Archive")))
        {
            if (host != null && !"archive".equals(host))
            {
                String myself = IMEnvBase.getEnv("CASES_HOME");
                int slashIndex = myself.lastIndexOf('/');
                if (slashIndex != -1)
                    myself = myself.substring(slashIndex + 1);

                // send the commitment notification
                context.createChildTask("COMMITMENT_SENDER",
                          myself + ".CommitmentSender -f -s \"" + uid
                          + "\" -o \"" + file + "\""
                          + " -H \"" + host + "\"",
                          "class");
            }
        }
        else if (needExternalArchive)
        {
            // With an external store, a commitment is sent only when the source host is known and
            // the external store is not also a forward destination.
            if (host != null && forwarders.contains(externalStore) == false)
            {
                String myself = IMEnvBase.getEnv("CASES_HOME");
                int slashIndex = myself.lastIndexOf('/');
                if (slashIndex != -1)
                    myself = myself.substring(slashIndex + 1);

                // send the commitment notification
                context.createChildTask("COMMITMENT_SENDER",
                          myself + ".CommitmentSender -f -s \"" + uid
                          + "\" -o \"" + file + "\""
                          + " -H \"" + host + "\"",
                          "class");
            }
        }

        // make sure not to forward back to the host object received from
        forwarders.remove(host);

        // do the forward only if there are destinations
        if (forwarders.isEmpty() == false)
        {
            // The study directory's reference counter is loaded once so staged-device referrers
            // can be checked and added in the loop.
            ReferenceCounter rc = new ReferenceCounter("STUDYDIR", uid);

            rc.load();
            String ename = null;
            boolean bHighPriority = false;

            // determine the priority from the PbR
            if (isPbR == false)
            {
                // use the first PbR of the study and keep a reference on it
                // while the forwards are started
                String[] PbRList = (new File(path)).list( new FilterNames("PbR", 1) );
                if (PbRList.length > 0)
                {
                    String priority = StudyToolbox.getDICOMTag(path + "/" + PbRList[0], new DicomTag(0x0032, 0x000C));
                    bHighPriority = "HIGH".equals(priority);
                    ename = PbRList[0];
                    ReferenceCounter.addReference("OBJECTFILE", uid + "/" + ename, "startafwd_" + file);
                }
            }
            else
            {
                // A PbR object reads its own priority tag; only the exact value "HIGH" selects
                // high-priority task types.
                String priority = StudyToolbox.getDICOMTag(path + "/" + file, new DicomTag(0x0032, 0x000C));
                bHighPriority = "HIGH".equals(priority);
            }

            // start the forwarding processes to all destinations
            Iterator itr = forwarders.iterator();
            while (itr.hasNext()) 
            {
                String device = (String)itr.next();
                try {
                    // Devices with no row in the target table are skipped; a SQL error is ignored
                    // and the device is still forwarded to.
                    PreparedStatement stmt = IMEnv.getDB().prepareStatement("select HOST from "  + IMEnvBase.getEnv("TARGETTBL") + " where ID=?");
                    stmt.setString(1, device);
                    ResultSet results = stmt.executeQuery();
                    if(results.next() == false)
                    {
                        results.close();
                        continue;
                    }
                    results.close();
                }
                catch (SQLException e) {}

                Collection rules2Add = null;
                String frules = null;
                try {
                    frules = path + "/.info/fwdrules." + device;
                    // A rules file that cannot be read leaves rules2Add null, and the object is
                    // then forwarded without filtering.
                    rules2Add = StudyToolbox.readRulesFromFile(frules);
                }  catch(java.io.IOException ie) {}


                Set objectNames = null;

                // Rules that do not contain "study" describe a partial forward; the object goes to
                // this device only if the rules select its file name.
                if(rules2Add != null && !rules2Add.contains("study"))
                {
                    objectNames = new TreeSet();
                    StudyToolbox.collectObjectsByRules(uid, rules2Add, objectNames, null);
                    // if the file is not included, do not forward it to forward_device
                    if( !objectNames.contains(file))
                    {
                        genLogger.syslog(6, "do not autoforward (due to partial fwd)" + 
                            uid + "/" + file + " to " + device);
                        continue;
                    }
                }

                // A staged device receiving the object without a child reference gets one, unless
                // it is the study's parent on the route to the study top.
                if (staged.contains(device) && !rc.containsReferrer("child_" + device) && !device.equals(studyTop))
                {
                    // the current study did not go to this device (which is ok
                    // because it is a staged device) and had not be asked for.
                    // So we'll add a reference for this staged device.
                    genLogger.syslog(7, "Adding child_" + device + " reference to study " + uid + " (forwarding to a staged device having no reference set yet; study parent: " + studyTop + ")");
                    rc.createReferrer("child_" + device);
                }

                // forward the new DICOM object to an external store
                if (device.equals(externalStore))
                {
                    String certTask = null;
                    if (isPbR)
                    {
                        certTask = "DELTA_FORWARD_OBJECT_PBR_EXTERNAL";
                    }
                    else
                    {
                        certTask = "DELTA_FORWARD_OBJECT_EXTERNAL";
                    }
                    startForwardToDev(context, uid, file, ename, certTask, device, host, hasEditChanges);
                }
                else if (bHighPriority)
                {
                    String certTask = null;
                    if (isPbR)
                    {
                        certTask = "DELTA_FORWARD_OBJECT_PBR_HIGH";
                    }
                    else
                    {
                        certTask = "DELTA_FORWARD_OBJECT_HIGH";
                    }

                    startForwardToDev(context, uid, file, ename, certTask, device, host, hasEditChanges);
                }
                else if (isPbR)
                {
                    startForwardToDev(context, uid, file, ename, "DELTA_FORWARD_OBJECT_PBR", device, host, hasEditChanges);
                }
                else
                {
                    startForwardToDev(context, uid, file, ename, null, device, host, hasEditChanges);
                }
            }

            // the autoforwarding to each destination becomes an independent task
            if (ename != null)
                ReferenceCounter.removeReference("OBJECTFILE", uid + "/" + ename, "startafwd_" + file);
        }

        return 0;
    }

    /**
     * Start the object forward by means of the creation of a child forwarding task
     */
    public static void startForwardToDev(IMScriptContext context,
                                       String uid, String file,
                                       String ename,
                                       String certTask,
                                       String device,
                                       String host,
                                       boolean hasEditChanges)
    {
        Helper.INFOLOG("start auto/re-forward " + uid + "/" + file + " to " + device);
        // The reference names include the file and device so that parallel forwards of the same
        // PbR do not share a referrer.
        if (ename != null)
            ReferenceCounter.addReference("OBJECTFILE", uid + "/" + ename, "fwd_" + file + "_" + device);

        // acquire a reference on the incoming file for this forward
        ReferenceCounter.addReference("OBJECTFILE", uid + "/" + file, "forward_" + device);

        StringBuffer sb = new StringBuffer(512);
        // generate the task command that will *independently* forward the
        // DICOM object + PbR to its destination
        // NOT interactive, but we must specify the user as system
        sb.append(Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")))
          .append(".ObjectForward");
        sb.append(" -s \"").append(uid).append("\"");
        sb.append(" -o \"").append(file).append("\"");
        sb.append(" -u system");
        // Here "-H" carries the destination device, while the source host goes in "-C".
        sb.append(" -H ").append(device);

        // provide the hostid if the object was received from a hostname
        if (host != null)
            sb.append(" -C \"").append(host).append("\"");

        // provide the PbR of the study
        if (ename != null)
            sb.append(" -r \"").append(ename).append("\"");

        if (hasEditChanges)
            sb.append(" -E");

        // A null certTask starts the default FORWARD_OBJECT task type.
        context.createChildTask("FORWARD_OBJECT", sb.toString(), "class", certTask);
    }

    private boolean setArchiveDevice(IMScriptContext context, StoreState ss, String uid, String where)
    {
        Vector args = new Vector();
        args.add("--archive");
        args.add("@Archive-" + where);

        // save the configured change to disk
        try
        {
            ss.modify(args);
        }
        catch (IMException e)
        {
            genLogger.syslog(3, "Error setting archive device for " + uid);
            return false;
        }


        /* synchronize the study attributes */
        try
        {
            genLogger.syslog(6, "Start synchronizing study attributes from autoforward for " + uid);
            // When this step fails, the archive setting already written by modify is not undone.
            StudyAttributes.synchronizeAttributes(context, uid, null, false);
        }
        catch (Throwable t)
        {
            genLogger.syslog(3, "could not start synchronizing study attributes from autoforward for " + uid);
             return false;
        }

        return true;
    }

    /**
     * Return the description of this task
     */
    protected String getDisplayName(Properties properties)
    {
        return "Auto forward DICOM objects to pre-configured devices and archive";
    }

    /**
     * Return the programmable property
     */
    @Override
    protected String getProperty(String name, Properties properties)
    {
        // The "1PST" property maps to the study uid, with "Unknown study" when it is missing;
        // other names are handled by IMScript.
        if ("1PST".equals(name))
        {
            return properties.getProperty("study", "Unknown study");
        }
        else
        {
            return super.getProperty(name, properties);
        }
    }

    /**
     * Return the list of resources in dependencies.
     */
    protected List<String> getResources(Properties properties)
    {
        // The task declares only the System.CPU resource.
        ArrayList list = new ArrayList();

        list.add("System.CPU");

        return list;
    }

    /*
     * release the autofwd reference on the object
     */
    protected void cleanup(Properties properties)
    {
        // The "autofwd" reference on the incoming file is released only when both study and file
        // are known, since the reference key needs both.
        String uid = properties.getProperty("study");
        String file = properties.getProperty("file");

        if (uid == null || file == null)
        {
            return;
        }

        ReferenceCounter.removeReference("OBJECTFILE", uid + "/" + file, "autofwd");
    }

    /**
     * Generate a printable string
     */
    protected String toPrintString(Properties properties)
    {
        // The host suffix is appended only for a non-empty host id.
        String uid = properties.getProperty("study", "UNKNOWN_STUDY");
        String file = properties.getProperty("file", "UNKNOWN_OBJECT");
        String host = properties.getProperty("hostid", "");
        if (!"".equals(host))
            host = " [received from: " + host + "]";

        return "Autoforwarding " + uid + "/" + file + host;
    }

    /**
     * Generate a DrWatson item
     */
    protected DrWatson getWatsonMessage(Properties properties, int retry, int result)
    {
        String uid = properties.getProperty("study", "UNKNOWN_STUDY");
        String file = properties.getProperty("file", "UNKNOWN_OBJECT");
        String host = properties.getProperty("hostid", "");
        if (!"".equals(host))
            host = " [received from: " + host + "]";

        // Keys are per study, so messages for different objects of one study share the prefix
        // "autofwd.<uid>".
        String key = "autofwd." + uid;
        String msg = "Autoforwarding " + uid + "/" + file + host;

        // failed case
        if (result == -1)
        {
            return new DrWatson(key + ".failed", 1, 0, "FAILED: " + msg);
        }
        // error, reported every tenth retry
        else if (result > 0 && retry % 10 == 0)
        {
            return new DrWatson(key + "." + retry, 1, 0, "ERROR: " + msg + " [Retry #" + retry + "]");
        }

        return null;
    }
}
