/*
 * Sends one DICOM object from a study's data directory to a peer device through one SendMan shared
 * by every running ObjectForward. batchOpen creates the SendMan if needed and registers a send
 * process under the current thread's name. runCommand then checks arguments and obsolescence,
 * updates store state and reference counts when the peer is a child or parent device, and sends
 * the file under that same thread name. batchClose removes that process. After an applied send
 * with edit changes, runCommand queues the study's other rule-permitted objects through
 * DcAutoForward; otherwise it may start a commitment-sender child task and writes an operator log
 * entry.
 */
package cases;

import mellevex.dcprocessing.SendMan;
import mellevex.dicom.DicomTag;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.dotcom.StudyAttributes;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.DrWatson;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

/**
 * NetScript for forwarding a single DICOM object to a
 * remote peer. The direction can be towards this device
 * or away from it.
 *
 */
public class ObjectForward extends IMNetScript {

	/**
	 * Operator-facing log, written only from createLogEntry.
	 */
	static Syslog operLogger = new Syslog("ObjectForward", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));
	/**
	 * Diagnostic log: level 3 for failures and level 7 for the numbered progress markers #1 to #5,
	 * which show how far a run got.
	 */
	static Syslog genLogger = new Syslog("ObjectForward", 0, IMEnvBase.getEnv("LOG_FACILITY"));

	/**
	 * The SendMan used by the currently active ObjectForward scripts.
	 * Lazy initialized on the first call to checkAndCreateSendMan().
	 */
	static SendMan s_sendManager = null;

	/* Call this to make sure there is a SendMan instance created for this ObjectForward. */
	static synchronized boolean checkAndCreateSendMan() {
		// Repeated batchOpen calls reuse the existing instance, and synchronization keeps
		// concurrent threads from creating two.
		if(s_sendManager!=null) return true;
		// A constructor either returns an object or throws, so the check below is true once
		// construction completes; an exception from SendMan reaches the caller.
		s_sendManager = new SendMan(IMEnvBase.getEnv("TMP")+"/sendman");
		return s_sendManager!=null;
	}

	/**
	 * Maps each option letter to a property key read by the other methods; a letter followed by a
	 * colon in the spec takes an argument, and -E is a flag stored as "true". An option letter
	 * with no branch here makes the method return false.
	 */
	protected boolean parseArguments(String[] args, Properties p) {
		if(args==null) return false;
		boolean success = true;
		try {
			GetOpt go = new GetOpt(args, "s:o:H:u:i:m:C:t:r:E");
			String s = null;
			while(null!=(s=go.getNextOption())) {
				if("s".equals(s)) p.setProperty("study", go.getArgument());
				else if("o".equals(s))
					p.setProperty("file", go.getArgument());
				else if("H".equals(s))
					p.setProperty("hostid", go.getArgument());
				else if("r".equals(s))
					p.setProperty("pbrFile", go.getArgument());
				else if("u".equals(s))
					p.setProperty("user", go.getArgument());
				else if("i".equals(s))
					p.setProperty("drWatsonId", go.getArgument());
				else if("m".equals(s))
					p.setProperty("drWatsonMessage", go.getArgument());
				else if("C".equals(s))
					p.setProperty("commitHost", go.getArgument());
				else if("E".equals(s))
					p.setProperty("hasEditChanges", "true");
				else
					success = false;
			}
			// A nonzero GetOpt error fails the parse even if every option seen was matched.
			if(0!=go.getError()) {
				success = false;
			}
		} catch(Throwable e) {
			// Any exception during parsing becomes a false result rather than propagating.
			success = false;
		}

		return success;
	}

	protected String getPeer(Properties props) {
		return props.getProperty("hostid");
	}

	/**
	 * Returns 0 when the work is done or deliberately skipped, 1 on errors worth retrying, -1 when
	 * the file is missing, -3 on missing arguments, or SendMan's exit code after a failed send;
	 * getWatsonMessage reports -1 as FAILED and positive codes as errors.
	 */
	protected int runCommand(Properties args, int retry, IMScriptContext ctxt) {

		String studyUID = args.getProperty("study");
		String fileName = args.getProperty("file");
		String peer = args.getProperty("hostid");
		String pbrName = args.getProperty("pbrFile");
		String user = args.getProperty("user");
		String commitHost = args.getProperty("commitHost");
		boolean hasEditChanges = "true".equals(args.getProperty("hasEditChanges"));

		// Study, file and peer are required; pbrFile, user and commitHost may be null.
		if(studyUID==null||fileName==null||peer==null) {
			genLogger.syslog(3, "Missing arguments: ["+ studyUID+ "/"+ fileName+ "/"+ peer +"]");
			return -3;
		}

		// Presentation-state files are recognized by the "PbR." prefix, except in studies that
		// StudyToolbox treats as orders.
		boolean isPbR = fileName.startsWith("PbR.") && !StudyToolbox.isOrder(studyUID);
		boolean isAutoForward = false;

		/* exit immediately if applicable */
		if(ObsolescenceInfo.isStudyObsolete(studyUID)) {
			// PbR objects of an obsolete study are still forwarded, and isAutoForward also skips
			// the per-object obsolescence check below.
			if(isPbR) isAutoForward = true;
			else {
				genLogger.syslog(3, "The study "+studyUID+" is nuked/obsoleted");
				// Returning 0 ends the task as done, so an obsolete study is not retried.
				return 0;
			}

		}

		genLogger.syslog(7, "Object Forward "+studyUID+" "+fileName+" "+peer+" #1");

		DotcomDevice self = null;
		try {
			self = DotcomConfig.selfDevice();
		} catch(IMException imE) {
			genLogger.syslog(3, "Dotcom Configuration contains no information on current device");
			return 1;
		}

		String studyDir = RepositoryHandler.getLocation(RepositoryHandler.DATA, studyUID);
		String fullObjPath = studyDir+"/"+fileName;

		File f = new File(fullObjPath);
		if(!f.exists()) {
			// A missing source file is logged to the operator log and returns -1, which
			// getWatsonMessage reports as a final failure.
			createLogEntry(studyUID, fileName, peer, user, false, "The dicom file does not exist");
			return -1;
		}

		boolean allowSuicide = false;

		/* exit immediately if applicable -> it makes no sense going to the sendMan for this task */
		try {
			// Reading the object's obsolescence can throw, for example on an unparsable file,
			// which is handled as a retryable error below.
			if(!isAutoForward && ObsolescenceInfo.isDicomFileObsolete(studyUID, fullObjPath)) {
				if(isPbR) allowSuicide = true;
				else {
					genLogger.syslog(3, "The object "+studyUID+"/"+fileName+" is invalidated");
					return 0;
				}
			}
		}
		catch(Exception e) {
			genLogger.syslog(3, "The DICOM object "+studyUID+"/"+fileName+" could not be parsed: "+Helper.throwable2String(e));
			return 1;
		}
		
		StoreState ss = new StoreState(studyUID);
		boolean dc2dc = false;
		String study_top = null;
		
		genLogger.syslog(7, "Object Forward "+studyUID+" "+fileName+" "+peer+" #2");
		
		try {
			ss.load();
			// study_top is computed before the peer checks because both the commit reference and
			// the commitment decision compare the peer with it.
			study_top = ss.getNextToStudyTop(self);
			// dc2dc is true only when the peer is a direct child or parent device; only then does
			// SendMan receive the job id.
			if(self.isChild(peer) || self.isParent(peer)) {
				dc2dc = true;
				String[] sd = ss.getDotcomDevices();
				boolean contains = false;
				if(sd != null) {
					for(int i = 0; i < sd.length; i++) {
						if(peer.equals(sd[i])) {
							contains = true;
							break;
						}
					}
				}
				// On the first forward to this device, the peer is recorded as staged in the store
				// state with mode 1. A STUDYDIR reference "child_"+peer is also taken unless the
				// peer is the study top.
				if(contains == false) {
					Vector<String> v = new Vector<String>();
					v.add("--setstaged");
					v.add(peer);
					ss.setMode(1);
					ss.modify(v);		
					if(!peer.equals(study_top)) {
						ReferenceCounter.createReference("STUDYDIR", studyUID , "child_"+peer);
					}
				}
				StudyAttributes sa = new StudyAttributes(studyUID, peer, ctxt, ss);
				StudyAttributes.CheckResult cr = sa.setAttributes(false, false);
				// Without matching study attributes on the target the send does not go ahead, and
				// returning 1 lets the task retry.
				if(cr != StudyAttributes.CheckResult.OK) {
					genLogger.syslog(3, "Setting study attributes for "+studyUID+" on the target device (" +peer+ ") failed");
					return 1;
				}
			}			
			// The commit reference is taken before sending and removed again on a failed send, so
			// it remains only after a good send.
			if(peer.equals(study_top)) {
				ReferenceCounter.addReference("OBJECTFILE", studyUID+"/"+fileName, "commit_"+peer);
			}
		} catch (IMException e) {
			genLogger.syslog(3, "IMException caught when loading storestate.rec file for "+studyUID);
			return 1;
		}

		genLogger.syslog(7, "Object Forward "+studyUID+" "+fileName+" "+peer+" #3");
		
		String pbrFile = null;
		// The PbR file is resolved in the same study directory as the object.
		if(pbrName!=null) pbrFile = studyDir+"/"+pbrName;

		// The thread name keys the process that batchOpen created for this peer.
		SendMan.SendResult res = s_sendManager.sendObject(Thread.currentThread().getName(), fullObjPath, pbrFile
					,dc2dc ? ctxt == null ? null : ctxt.getJobId() : null );

		genLogger.syslog(7, "Object Forward "+studyUID+" "+fileName+" "+peer+" #4");

		if(!res.isGood()) {
			genLogger.syslog(7, "Object Forward "+studyUID+" "+fileName+" "+peer+" #RESULT is error");
			if(peer.equals(study_top)) {
				ReferenceCounter.removeReference("OBJECTFILE", studyUID+"/"+fileName, "commit_"+peer);
			}
			// An unknown device is logged as a failure but returns 0, so the task is not retried.
			if(res == SendMan.SendResult.SEND_NODEVICE) {
				createLogEntry(studyUID, fileName, peer, user, false, "Device was not found in the devices table");
				return 0;
			}
			createLogEntry(studyUID, fileName, peer, user, false, null);
			return res.getExitCode();
		}

		genLogger.syslog(7, "Object Forward "+studyUID+" "+fileName+" "+peer+" #5");
		// Only when the caller passed -E and SendMan reports SEND_OK_APPLY; this branch returns 0
		// without a commitment or an operator log entry.
		if(hasEditChanges && res==SendMan.SendResult.SEND_OK_APPLY) {
			String externalstore = IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "ExternalStore");
			/* This means, that the user expects some immediate changes to the target.
			* The avenue taken is now to retrieve all objects from the this study which
			* are allowed to go to the peer and simply send them all
			* (if not already sent or meant for exclusion). */
			boolean bSendAll = false;
			String toBeApplied = null;

			// (0032,000C) Study Priority ID
			Object priority = StudyToolbox.getDICOMTag(studyDir+"/"+fileName,
					new DicomTag(0x0032, 0x000C));
			// The tag value is compared as the string "HIGH"; a missing tag or any other value
			// counts as normal priority.
			boolean highPriority = "HIGH".equals(priority);

			// The external-store rule takes precedence over high priority; when neither applies,
			// toBeApplied stays null.
			if( peer.equals(externalstore) ) {
				toBeApplied = "DELTA_FORWARD_OBJECT_EXTERNAL";
			}
			else if(highPriority) {
				// If we have a high priority object, also apply this rule.
				toBeApplied = "DELTA_FORWARD_OBJECT_HIGH";
			}
			
			Collection<String> fwdRules = null;
			try {
				// An unreadable rules file leaves fwdRules null, which lets every object in the
				// study through.
				fwdRules = StudyToolbox.readRulesFromFile(studyDir+"/.info/fwdrules."+peer);
			} catch (IOException e) {
				// it will just not use the rules file this time....
			}

			TreeSet<String> sortedObjectNames = null;
			// A rule set containing "study" also permits the whole study, so no name filter is
			// built.
			if(fwdRules!=null && !fwdRules.contains("study")) {
				sortedObjectNames = new TreeSet<String>(); 
				StudyToolbox.collectObjectsByRules(studyUID, fwdRules, sortedObjectNames, null);
			}

			File studyDirFile = new File(studyDir);
			File files[] = studyDirFile.listFiles();

			/* This section forwards other objects in the same study to the peer,
			 * which are permitted by whatever rules have been set on the device. */
			for(int x=0;x!=files.length;++x) {
				// Directories and hidden entries such as the .info directory are not study
				// objects.
				if(!files[x].isDirectory() && !files[x].isHidden()) {
					String ofn = files[x].getName();
					// The object just sent is skipped; any other file is forwarded if there is no
					// name filter or the filter contains it.
					if(!fileName.equals(ofn)
					&& ( sortedObjectNames==null
						|| sortedObjectNames.contains(ofn)
					)
					) DcAutoForward.startForwardToDev(ctxt, studyUID, ofn, fileName, toBeApplied, peer, null, bSendAll );
				}
			}
			return 0;
		}

		if( commitHost != null ) {
			genLogger.syslog(7, "Object Forward "+studyUID+" "+fileName+" "+peer+" #Send Commitment");

			boolean sendCommit = false;
			// Commitment is sent when the peer is the study top, or, when the archive mode is
			// "external", when the peer is the configured ExternalStore.
			if(peer.equals(study_top)) {
				sendCommit = true;
			} else if( "external".equals(IMEnv.getConfigProperty(IMEnvBase.getEnv("ARCHIVE_VAR")+"/archive.cfg","Archive")) ) {
				// the explicitly accepted peer is the configured external store
				String desigExtPeer = IMEnv.getConfigProperty(IMEnvBase.getEnv("ARCHIVE_VAR")+"/archive.cfg","ExternalStore");
				sendCommit = peer.equals(desigExtPeer);
			}

			if(sendCommit) {
				// The package prefix is the last path segment of CASES_HOME, so "/opt/x/cases"
				// gives "cases.CommitmentSender"; a value without a slash is used whole.
				String process_class = IMEnvBase.getEnv("CASES_HOME");
				int lastslash = process_class.lastIndexOf('/');
				if(lastslash != -1) {
					process_class = process_class.substring(lastslash+1);
				}
				ctxt.createChildTask("COMMITMENT_SENDER",
									 process_class+".CommitmentSender -f -s \""+studyUID+"\" -o \""+fileName+"\" -H \""+commitHost+"\"",
									 "class");
			}
		}

		String msg = null;
		// SEND_OK_SOPLIST counts as success, but the log entry notes that nothing was sent.
		if(res==SendMan.SendResult.SEND_OK_SOPLIST) msg = "Not sent due to object is not in the SOP class list";

		createLogEntry(studyUID, fileName, peer, user, true, msg);

		return 0;
	}

	/** Writes a message to the CASES operator log. Does some 'magic' in order to
	 * be able to get the necessary information on the patient. Use this instead of
	 * constructing a log entry on your own.
	 */
	void createLogEntry(String studyUID, String fileName, String peer, String user, boolean success, String optionalMessage) {
		// Gather information on what we actually forward.

		Properties memInf;
		// Supplies the patient name and modality for the entry.
		memInf = mellevex.jsputil.StudyToolbox.getStudyDataForLogs(studyUID);

		if(user==null) user="unknown";

		OperLogEntry ole = new OperLogEntry(OperLogEntry.LEVEL.OBJECT, "fwd");
 		ole.setField(OperLogEntry.FIELD.USER, user);
 		ole.setField(OperLogEntry.FIELD.FNAME, fileName);
 		ole.setField(OperLogEntry.FIELD.STUDY, studyUID);
 		ole.setField(OperLogEntry.FIELD.PNAME, memInf.getProperty("PNAME"));
 		ole.setField(OperLogEntry.FIELD.MODALITY, memInf.getProperty("MODALITY"));
 		ole.setField(OperLogEntry.FIELD.HOST, peer);
 		if(optionalMessage!=null) ole.setField(OperLogEntry.FIELD.MESSAGE, optionalMessage);

 		// Successes are logged at level 6 and failures at level 3.
 		if(success) ole.log(operLogger, 6);
 		else ole.log(operLogger, 3);
	}

	protected void cleanup(Properties args) {
		String studyUID = args.getProperty("study");
		String fileName = args.getProperty("file");
		String peer = args.getProperty("hostid");
		String pbrName = args.getProperty("pbrFile");
		// Without these three keys no reference names can be built, so nothing is released.
		if(null==studyUID || null==fileName || peer==null) return;

		// Releases the "forward_" reference on the object, and below the PbR reference keyed by
		// object and peer.
		ReferenceCounter.removeReference("OBJECTFILE", studyUID+"/"+fileName, "forward_"+peer);
		
		if(pbrName!=null) ReferenceCounter.removeReference("OBJECTFILE", studyUID+"/" +pbrName, "fwd_"+fileName+"_"+peer);
		// The "commit_dev_" reference is released only when the archive is external and the peer
		// is its designated store.
		if( "external".equals(IMEnv.getConfigProperty(IMEnvBase.getEnv("ARCHIVE_VAR")+"/archive.cfg","Archive")) ) {
			String desigExtPeer = IMEnv.getConfigProperty(IMEnvBase.getEnv("ARCHIVE_VAR")+"/archive.cfg","ExternalStore");
			if(peer.equals(desigExtPeer)) {
				ReferenceCounter.removeReference("OBJECTFILE", studyUID+"/" +fileName, "commit_dev_"+peer);
			}
		}
	}

	/**
	 * Builds, for example, "Forward DICOM file S/F to P [user: U] [PbR: R]", with the PbR part
	 * omitted when there is none.
	 */
	protected String toPrintString(Properties args) {
		String studyUID = args.getProperty("study");
		String fileName = args.getProperty("file");
		String peer = args.getProperty("hostid");
		String pbrName = args.getProperty("pbrFile");
		String user = args.getProperty("user");

		StringBuffer sb = new StringBuffer("Forward DICOM file ").append(studyUID).append("/")
						.append(fileName).append(" to ").append(peer).append(" [user: ").append(user).append("]");
		if(pbrName!=null) sb.append(" [PbR: ").append(pbrName).append("]");

		return sb.toString();
	}

	protected DrWatson getWatsonMessage(Properties props, int retry, int errCode) {
		String studyUID = props.getProperty("study");
		String peer = props.getProperty("hostid");

		// The default id is "fwd.<peer>.<study>", and -i and -m override the id and the message.
		String wid = props.getProperty("drWatsonId", "fwd."+peer+"."+studyUID);
		String wmsg = props.getProperty("drWatsonMessage", "Forwarding "+studyUID+" to "+peer);
		if(errCode==-1) return new DrWatson(wid+".failed", 1, 0, "FAILED: "+wmsg);
		// Positive codes are reported on retries 0, 10, 20 and so on, and retry 10 gives id
		// wid+".10"; other cases give null.
		if(errCode>0 && retry%10==0) return new DrWatson(wid+"."+retry, 1, 0, "ERROR: "+wmsg+" [Retry #"+retry+"]");
		return null;
	}

	protected String getDisplayName(Properties props) {
		return "Fowards DICOM object to peer";
	}

	@Override
	protected String getProperty(String name, Properties props) {
		// Answers 1PST with the study and 1PPE with the peer, with defaults when absent; other
		// names go to the superclass.
		if("1PST".equals(name)) return props.getProperty("study", "Unknown study");
		else if("1PPE".equals(name)) return props.getProperty("hostid", "Unknown peer");
		else return super.getProperty(name, props);
	}

	protected List<String> getResources(Properties args) {
		ArrayList<String> l = new ArrayList<String>();
		String peerID = getPeer(args);
		l.add("System.NET.Devices:"+peerID);

		IMEnv.debugLog("ObjectForward KEEP_ALIVE_BETWEEN_STUDIES setting for " +peerID +" is " +IMEnv.getConfigProperty(IMEnvBase.getEnv("DICOM_VAR")+"/devices/"+peerID+".cfg", "KEEP_ALIVE_BETWEEN_STUDIES", "true") );
		// KEEP_ALIVE_BETWEEN_STUDIES defaults to "true", giving one batch per peer. Otherwise the
		// batch is per study, with dots replaced by underscores: peer P and study 1.2.3 give
		// "Batch.ForwardTo_P.1_2_3".
		if( "true".equals(IMEnv.getConfigProperty(IMEnvBase.getEnv("DICOM_VAR")+"/devices/"+peerID+".cfg", "KEEP_ALIVE_BETWEEN_STUDIES", "true") ) ) {
			IMEnv.debugLog("ObjectForward BATCH RESOURCE: [Batch.ForwardTo_"+peerID+"]");
			l.add("Batch.ForwardTo_"+peerID);
		} else {
			IMEnv.debugLog("ObjectForward BATCH RESOURCE: [Batch.ForwardTo_"+peerID+"."+args.getProperty("study")+"]");
			l.add("Batch.ForwardTo_"+peerID+"."+args.getProperty("study", "unknown").replace(".", "_"));
		}
		return l;
	}

	protected boolean batchClose(Properties args, int rc) {
		// Removes the process that batchOpen registered under this thread's name.
		s_sendManager.deleteProcess(Thread.currentThread().getName());
		return true;
	}

	protected int batchOpen(Properties args, int retry) {
		if(!checkAndCreateSendMan()) {
			genLogger.syslog(3, "Send Manager could not be started");
			return 1;
		}
		String peer = getPeer(args);
		if(peer==null) {
			genLogger.syslog(3,"Peer is null");
			// -1 marks a missing peer as a final failure rather than a retryable one.
			return -1;
		}
		// Registers a send process to the peer under the thread name that runCommand and
		// batchClose use.
		return s_sendManager.createProcess(Thread.currentThread().getName(), peer) ? 0 : 1;
	}
}
