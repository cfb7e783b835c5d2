/*
 * Stores, finds, lists, deletes and prints attachment files in a directory tree rooted at the
 * ATTACHMENT_DATA environment value. The layout is root/category/orderNum/filename, and "generic"
 * categories sit under root/generic/category. The private helpers makeDir, makeFileName and
 * makeGenericName build every path, so all public methods agree on where a file lives. Uploads
 * either rename a temporary source file into place or run an external convert tool to produce a
 * PDF. Multi-page scans are gathered into a directory named after the file head, holding pages
 * named head#n, and can be merged into one PDF when the last page arrives. Print methods build a
 * shell-script command plus lp options, and the list methods turn stored entries into Info items
 * carrying viewer URLs.
 */
package mellevex.jsputil;

import mellevex.actions.DcPrintRep;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.ConfigFileResult;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.tables.Result;
import mellevex.util.DualPropsConfigReader;
import com.hs.erad.Helper;
import mellevex.util.RunCommandResult;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class AttachmentManager {

	/**
	 * Scratch directory taken from the TMP environment value and exposed only through getTempDir.
	 */
	private static String m_tempdir=null;
	private static String m_dirroot = null;
	private static String m_admindirroot=null;

	static {
		// All three roots are read once, at class load, so later changes to the environment are
		// not seen by this class.
		m_tempdir = IMEnvBase.getEnv("TMP");
		m_dirroot = IMEnvBase.getEnv("ATTACHMENT_DATA");
		// The admin root is read from the same variable as m_dirroot, so admin files sit directly
		// in the attachment root beside the category folders.
		m_admindirroot = IMEnvBase.getEnv("ATTACHMENT_DATA");
	}

	public final static String SCANTO_JPG = "jpg"; 
	public final static String SCANTO_PDF = "pdf"; 

	/**
	 * Compares the text after the last dot, ignoring case, against six extensions. "photo.JPG"
	 * gives true; "scan.tif" gives false because only "tiff" is listed; a name with no dot gives
	 * false.
	 */
	public static boolean isImage(String filename) {
		if(filename == null)
			return(false);
		int ix = filename.lastIndexOf(".");
		if (ix == -1)
			return(false);
		filename = filename.substring(ix + 1);
		filename = filename.toLowerCase();
		if("jpg".equals(filename) || "jpeg".equals(filename) ||
			"gif".equals(filename) || "tiff".equals(filename)
			|| "png".equals(filename) || "bmp".equals(filename))
			return(true);
		return(false);
	}

	/**
	 * Same rule as isImage, but only for "pdf": "a.b.PDF" gives true, "pdf" alone gives false.
	 */
	public static boolean isPdf(String filename) {
		if(filename == null)
			return(false);
		int ix = filename.lastIndexOf(".");
		if (ix == -1)
			return(false);
		filename = filename.substring(ix + 1);
		filename = filename.toLowerCase();
		if("pdf".equals(filename))
			return(true);
		return(false);
	}

	public static String getTempDir() {
		return(m_tempdir);
	}

	/**
	 * As a side effect, creates the order directory if it is missing, and throws IMException if
	 * that fails. Returns true if either the exact file exists or a directory with the extension
	 * dropped exists, because multi-page scans are stored that way. For example, "scan.jpg" is
	 * found as root/cat/42/scan.jpg or as root/cat/42/scan.
	 */
	public static boolean exists(String category, String orderNum, String filename) throws IMException {
		String dirname = makeDir(category, orderNum);
		File dir = new File(dirname);
		if(!dir.exists() && !dir.mkdirs())
			throw new IMException("Couldn't create directory " + dirname + " in Upload");
	
		String needname = makeFileName(category, orderNum, filename);
		String needdirname = getNameWithoutExtension(needname);
		File fl = new File(needname);
		File fd = new File(needdirname);
		return(fl.exists() || fd.exists());
		
	}

	public static boolean existsGeneric(String category, String orderNum, String filename) throws IMException {
		return exists(makeGenericName(category), orderNum, filename);
	}

	/**
	 * needname is relative to the root, for example "order/42/scan"; the result is true only when
	 * that path is a directory, that is, a multi-page entry.
	 */
	public static boolean isMultiple(String needname) {
		 String filename = m_dirroot + "/" + needname;
		 File fl = new File(filename);
		 if(fl == null)
			return(false);
		 return fl.isDirectory();
	}

	/**
	 * Unlike exists, a failure to create the order directory is only logged here. The check tests
	 * whether the exact name is a directory, without dropping the extension.
	 */
	public static boolean isMultiple(String category, String orderNum, String filename) {
		String dirname = makeDir(category, orderNum);
		File dir = new File(dirname);
		if(!dir.exists() && !dir.mkdirs())
			Helper.DEBUG("AttachmentManager.isMultiple", "Couldn't create directory " + dirname + " in Upload");
	
		String needname = makeFileName(category, orderNum, filename);
		File fl = new File(needname);
		return(fl.isDirectory());
	}

	public static boolean isMultipleGeneric(String category, String orderNum, String filename) {
		return isMultiple(makeGenericName(category), orderNum, filename);
	}

	/**
	 * Moves fullsourcename into the order directory under filename. If the target exists and
	 * overwrite is false, it returns false and leaves the source alone. With convertToPdf, the
	 * converter writes the target and deletes the source.
	 */
	public static boolean create(String category, String orderNum, String filename, String fullsourcename, boolean overwrite, boolean convertToPdf) throws IMException {
		String dirname = makeDir(category, orderNum);	
		File dir = new File(dirname);
		if(!dir.exists() && !dir.mkdirs())
			throw new RuntimeException("Couldn't create directory " + dirname + " in Upload");
	
		String needname = makeFileName(category, orderNum, filename);	
		File needfile = new File(needname);
		File sourcefile = new File(fullsourcename);
		if(needfile.exists()) {
				if(!overwrite)
					return false;
		}
		if(convertToPdf) {
			convertToPDF(fullsourcename, needname, true);
		} else {
			// getExtension keeps the dot, so the comparison uses ".jpg". A name without an
			// extension is treated as an image, so "scan" in order 42 becomes
			// root/cat/42/scan.jpg.
			String ext = getExtension(needname);
			if("".equals(ext))
				ext = ".jpg";
			// The overwrite check is repeated because the image target can differ from needname.
			// Any existing page directory with the same head is removed, so a single image
			// replaces an earlier multi-page scan of the same name.
			if(".jpg".equals(ext)) { /* if an image: multiple will be removed from destination */
				String nameHead = getNameWithoutExtension(needname);
				String needimgname = nameHead + ext;
				needfile = new File(needimgname);
				if(needfile.exists()) {
					if(!overwrite)
						return false;
				}
				File needdir = new File(nameHead);
				if(needdir.exists()) {
					Helper.removeDirectoryRecursively(nameHead);
					Helper.DEBUG("Directory deleted:" + nameHead);
				}
			}
			// renameTo moves the file without copying. On failure a RuntimeException is thrown
			// rather than IMException, so callers catching only IMException won't see it.
			if(!sourcefile.renameTo(needfile)) {
				throw new RuntimeException("Couldn't rename file " +
                                   fullsourcename + " to " + needname);
	
			}
		}
		return(true);
	}

	/**
	 * Cuts at the last dot anywhere in the string: "dir/a.b.jpg" gives "dir/a.b"; a string with no
	 * dot is returned unchanged.
	 */
	public static String getNameWithoutExtension(String filename) {
		int ix = filename.lastIndexOf(".");
		if (ix != -1)
			return filename.substring(0, ix);
		return filename;
	}

	/**
	 * The result includes the dot, for example ".jpg", or is "" when there is no dot.
	 */
	public static String getExtension(String filename) {
		int ix = filename.lastIndexOf(".");
		if (ix != -1)
			return filename.substring(ix);
		return("");
	}

	/**
	 * Cuts after whichever of the last '/' or '\' comes later, so both separator styles work:
	 * "C:\tmp\x.jpg" gives "x.jpg".
	 */
	public static String getRelativeName(String filename) {
		int ix = filename.lastIndexOf("/");
		int iw = filename.lastIndexOf("\\");
		int ir = -1;
		if(ix > iw)
			ir = ix;
		else
			ir = iw;
		if(ir != -1)
			filename = filename.substring(ir + 1);
		return(filename);
	}

	/**
	 * Keeps the part of the bare name before the first underscore: "dir/scan_3.jpg" gives "scan".
	 * A null input gives null.
	 */
	public static String getBaseName(String filename) {
		if(filename == null)
			return(null);
		filename = getNameWithoutExtension(getRelativeName(filename));
		int ix = filename.indexOf("_");
		if (ix != -1)
			return filename.substring(0, ix);
		return filename;
	}

	/**
	 * Reads the page number after the first underscore of the bare name: "dir/scan_3.jpg" gives 3.
	 * Returns -1 for null or unparsable input, for example "scan.jpg" (parses "scan") or
	 * "a_b_2.jpg" (parses "b_2").
	 */
	public static int nameMultiple(String filename) {
		int filenum = -1;	
		Helper.DEBUG("nameMultiple","Called, filename: "+filename);
		if(filename == null)
			return(filenum);
		filename = getRelativeName(filename);
		Helper.DEBUG("nameMultiple","relative name: "+filename);
		filename = getNameWithoutExtension(filename);
		int ix = filename.indexOf("_");
		if (ix != -1)
			filename = filename.substring(ix + 1);
		Helper.DEBUG("filename trimmed:",filename);
		try {
			filenum = Integer.parseInt(filename);
		} catch(Throwable ii) {
		}
		return(filenum);
	}

	/**
	 * filenum_s is the total page count of the batch. If it is unparsable or 1 or less, or the
	 * page number can't be read from origfilename, the upload is handed to the single-file admin,
	 * generic or plain create. Otherwise each page is stored inside a directory for the batch.
	 */
	public static boolean createScanned(String origfilename,String category, String orderNum, String filename, String fullsourcename, boolean overwrite, boolean generic, String filenum_s, boolean admin, boolean convertToPdf) throws IMException {
		Helper.DEBUG("createScanned","Called, ");
		int filenum = -1;	
		int num_of_files = 0;
		try{
			num_of_files = Integer.parseInt(filenum_s);
		} catch(Exception e){}
		// The page number is read only for batches of more than one page, so a single scan never
		// lands in a page directory.
		if(num_of_files > 1)
			filenum = nameMultiple(origfilename);
		if(filenum == -1) {
			if(admin)
				return(createAdmin(filename, fullsourcename, overwrite,convertToPdf));
			if(generic)
				return(createGeneric(category, orderNum, filename, fullsourcename, overwrite,convertToPdf));
			return(create(category, orderNum, filename, fullsourcename, overwrite,convertToPdf));
		}
		String dirname = null;
		if(admin)
			dirname = getAdminDir();
		else if(generic)
			dirname = makeDir(makeGenericName(category), orderNum);	
		else
			dirname = makeDir(category, orderNum);	
		File dir = new File(dirname);
		if(!dir.exists()) {
			Helper.DEBUG("createScanned", "Directory not exists: " + dirname + " in Upload");
			if(!dir.mkdirs()) {
				Helper.DEBUG("createScanned", "Couldn't create directory " + dirname + " in Upload");
				throw new RuntimeException("Couldn't create directory " + dirname + " in Upload");
			}
		} else {
			Helper.DEBUG("createScanned", "Directory exists: " + dirname + " in Upload");
		}
		// A missing or ".pdf" extension becomes ".jpg", because pages are stored as images until
		// the optional merge.
		String extension = getExtension(filename);
		if ("".equals(extension) || ".pdf".equals(extension))
			extension = ".jpg";
		String head = getNameWithoutExtension(filename);

		// The page directory is the target name without its extension: head "scan" for order 42
		// gives root/cat/42/scan.
		String needname = dirname;
		if(admin)
			needname = makeAdminFileName(head);
		else if(generic)
			needname = makeFileName(makeGenericName(category), orderNum, head);	
		else
			needname = makeFileName(category, orderNum, head);	
		File needfile = new File(needname);
		// Page 1 starts a new batch. An existing directory makes the call return false when
		// overwrite is off; otherwise the directory is deleted and recreated so pages of an
		// earlier batch don't mix in. Later pages create the directory only if it is missing.
		if(filenum == 1) {
			if(needfile.exists()) {
				Helper.DEBUG("createScanned", "Directory exists: " + needname + " in Upload");
				if(!overwrite) {
					Helper.DEBUG("createScanned", "not overwrite!");
					return false;
				}
				Helper.removeDirectoryRecursively(needname);
				Helper.DEBUG("createScanned", "Directory deleted: " + needname + " in Upload");
				if (!needfile.mkdirs()) {
					Helper.DEBUG("createScanned", "Couldn't create directory " + needname + " in Upload");
					throw new RuntimeException("Couldn't create directory " + needname + " in Upload");
				}
				Helper.DEBUG("createScanned", "Directory created: " + needname + " in Upload");
			} else {
				if (!needfile.mkdirs()) {
					Helper.DEBUG("createScanned", "Couldn't create directory " + needname + " in Upload");
					throw new RuntimeException("Couldn't create directory " + needname + " in Upload");
				}
				Helper.DEBUG("createScanned", "Directory created: " + needname + " in Upload");
			}
		} else {
			if(!needfile.exists()) {
				Helper.DEBUG("createScanned", "Directory not exists " + needname + " in Upload, file number: " + filenum);
				if (!needfile.mkdirs()) {
					Helper.DEBUG("createScanned", "Couldn't create directory " + needname + " in Upload");
					throw new RuntimeException("Couldn't create directory " + needname + " in Upload");
				}
			}
		}
		// Page file names join the head, '#', the page number and the extension: page 2 of "scan"
		// gives needname/scan#2.jpg.
		String composedname = needname + "/" + head + "#" + filenum;
		composedname += extension;
		Helper.DEBUG("filename composed:",composedname);
		needfile = new File(composedname);
		File sourcefile = new File(fullsourcename);
		if(needfile.exists()) {
			if(!overwrite)
				return false;
		}
		if(!sourcefile.renameTo(needfile)) {
			throw new RuntimeException("Couldn't rename file " +
	                                   fullsourcename + " to " + composedname);
	
		}
		// The merge runs only when the page whose number equals the batch count arrives, so it
		// includes just the pages already stored by then. It passes the pattern needname/head* as
		// the source, writes needname.pdf, and then deletes the page directory.
		if(convertToPdf) {
			if(filenum == num_of_files) {
				convertToPDF(needname + "/"+ head + "*", needname + ".pdf",false);
				Helper.removeDirectoryRecursively(needname);
			}
		}
		return(true);
	}

	public static boolean createGeneric(String category, String orderNum, String filename, String fullsourcename, boolean overwrite,boolean convertToPdf) throws IMException {
		return create(makeGenericName(category), orderNum, filename, fullsourcename, overwrite, convertToPdf);
	}

	/**
	 * Writes straight into the admin directory by name, with no subfolders; the directory itself
	 * is not created here.
	 */
	public static boolean createAdmin(String filename, String fullsourcename, boolean overwrite, boolean convertToPdf) throws IMException {
		String needname = getAdminDir() + "/" + filename;	
		File needfile = new File(needname);
		File sourcefile = new File(fullsourcename);
		if(needfile.exists()) {
			if(!overwrite)
				return false;
		}
		if(convertToPdf) {
			convertToPDF(fullsourcename, needname, true);
		} else {
			if(!sourcefile.renameTo(needfile)) {
				throw new IMException("Couldn't rename file " +
	                                   fullsourcename + " to " + needname);
	
			}
		}
		return(true);
	}

	public static boolean overwrite(String category, String orderNum, String filename, String fullsourcename) throws IMException {
		return create(category, orderNum, filename, fullsourcename, true, false);
	}

	public static boolean overwriteGeneric(String category, String orderNum, String filename, String fullsourcename) throws IMException {
		return createGeneric(category, orderNum, filename, fullsourcename, true, false);
	}

	/**
	 * Discards an uploaded source that the caller chose not to store. Returns true if deleted,
	 * false if already absent, and throws IMException if deletion fails.
	 */
	public static boolean dontOverwrite(String fullsourcename) throws IMException {
		File sourcefile = new File(fullsourcename);
		if(sourcefile.exists()) {
			if(sourcefile.delete())
				return(true);
			throw new IMException("Couldn't delete file " +
 	                                   fullsourcename);
		}
		return(false);
	}

	public static boolean dontOverwriteGeneric(String fullsourcename) throws IMException {
		return dontOverwrite(fullsourcename);
	}

	/**
	 * Returns null when the order directory is missing. Otherwise it returns both single files and
	 * page directories, in no set order.
	 */
	public static String[] getNames(String category, String orderNum) {
		String dirname = makeDir(category, orderNum);	
		File dir = new File(dirname);
		if(!dir.exists())
			return(null);
		return dir.list();
	}

	public static String[] getNamesGeneric(String category, String orderNum) {
		return getNames(makeGenericName(category), orderNum);
	}

	/**
	 * Only names accepted by AdminFileFilter are returned, sorted alphabetically.
	 */
	public static String[] getAdminNames() {
		String dirname = getAdminDir();
		File dir = new File(dirname);
		if(!dir.exists())
			return(null);
		String[] names = dir.list(new AdminFileFilter());
		Arrays.sort(names);
		return names;
	}

	/**
	 * needname is relative to the root, for example "order/42/scan"; the result lists the page
	 * file names inside it.
	 */
	public static String[] getNamesMultiple(String needname) {
		 String filename = m_dirroot + "/" + needname;
		 File fl = new File(filename);
		 if(!fl.exists())
			return(null);
		 return fl.list();
	}

	public static String getFile(String category, String orderNum, String filename) {
		String needname = makeFileName(category, orderNum, filename);	
		File needfile = new File(needname);
		if(needfile.exists())
			return(needname);
		return(null);
	}

	/**
	 * The link is built from the raw arguments under /attachment and is returned only when the
	 * file exists; otherwise the result is null.
	 */
	public static String getFileLink(String category, String orderNum, String filename) {
		String needname = makeFileName(category, orderNum, filename);	
		File needfile = new File(needname);
		if(needfile.exists()) {
			String strlink = "/attachment/" + category + "/" + orderNum + "/" + filename;
			return(strlink);
		}
		return(null);
	}

	public static String getFileGeneric(String category, String orderNum, String filename) {
		return getFile(makeGenericName(category), orderNum, filename);
	}

	public static String getAdminFile(String filename) {
		String needname = getAdminDir() + "/" + filename;	
		File needfile = new File(needname);
		Helper.DEBUG("getAdminFile", "needname:"+needname);
		if(needfile.exists()) {
			Helper.DEBUG("getAdminFile", "exists");
			return(needname);
		}
		return(null);
	}

	/**
	 * Performs no action and always reports success.
	 */
	public static boolean releaseFile(String category, String orderNum, String filename) {
		return true;
	}

	/**
	 * Removes a single file. A non-empty page directory can't be removed by File.delete, so such
	 * an entry ends in IMException; deleteFileWithRelativeName is the method that removes
	 * directories recursively.
	 */
	public static boolean delete(String category, String orderNum, String filename) throws IMException {
		String needname = makeFileName(category, orderNum, filename);	
		File needfile = new File(needname);
		if(needfile.exists()) {
			if(needfile.delete())
				return(true);
			throw new IMException("Couldn't delete file " +
					needname);
		}
		return(false);
	}

	public static boolean deleteAdmin(String filename) throws IMException {
		String needname = getAdminDir() + "/" + filename;	
		File needfile = new File(needname);
		if(needfile.exists()) {
			if(needfile.delete())
				return(true);
			throw new IMException("Couldn't delete file " +
					needname);
		}
		return(false);
	}

	/**
	 * The path is relative to the root. A page directory is removed recursively and gives true, a
	 * file is deleted, and an absent path gives false.
	 */
	public static boolean deleteFileWithRelativeName(String relativename) throws IMException {
		String needname = m_dirroot + "/" + relativename;	
		Helper.DEBUG("AMDelete", "needname:"+needname);
		File needfile = new File(needname);
		if(needfile.exists()) {
			if(isMultiple(relativename)) {
				Helper.removeDirectoryRecursively(needname);
				return(true);
			}
			else
				if(needfile.delete())
					return(true);
			throw new IMException("Couldn't delete file " +
					needname);
		}
		return(false);
	}

	public static boolean deleteGeneric(String category, String orderNum, String filename) throws IMException {
		return delete(makeGenericName(category), orderNum, filename);
	}

	/**
	 * Returns a root-relative path, the same form that getNamesMultiple, isMultiple and the viewer
	 * URLs expect.
	 */
	public static String getRelativeFileName(String category, String orderNum, String filename) {
		return category + "/" + orderNum + "/" + filename;
	}

	public static String getRelativeFileNameGeneric(String category, String orderNum, String filename) {
		return makeGenericName(category) + "/" + orderNum + "/" + filename;
	}

	public static String getDirRoot() {
		return(m_dirroot);
	}

	/**
	 * Moves each category's folder for the old order number to the new one. The first pass covers
	 * the plain categories and skips the "generic" container; the second covers each generic
	 * category. Both passes always run, and the result is false if either fails.
	 */
	public static boolean renameID(String oldorderNum, String neworderNum) {
		boolean success = true;
		if(!renameID(m_dirroot, oldorderNum, neworderNum, "generic"))
			success = false;
		if(!renameID(m_dirroot + "/generic", oldorderNum, neworderNum, null))
			success = false;
		return(success);
	}

	/**
	 * Order folders that don't exist are skipped. The first failed rename stops the pass, and
	 * renames already done are kept.
	 */
	private static boolean renameID(String dirname, String oldorderNum, String neworderNum, final String exclude) {
		File dir = new File(dirname);
		if(!dir.exists())
			return(false);
		String[] filelist = dir.list(new CategoryFolderFilter());
	
		for(int i=0;i<filelist.length;i++) {
			String name = filelist[i];
			if(name == null || name.equals(exclude))
				continue;
			String oldname = dirname + "/" + name + "/" + oldorderNum;
			File oldfile = new File(oldname);
			if(!oldfile.exists())
				continue;
			String newname = dirname + "/" + name + "/" + neworderNum;
			File newfile = new File(newname);
			if(!oldfile.renameTo(newfile)) 
				return(false);
	
		}
		return(true);
	}

	/**
	 * Reads ImageScale.cfg through ConfigFileResult, using SCHEDULER_HOME/cfg and
	 * SCHEDULER_CONFIG. Each line that parses as an integer replaces the scale, so the last valid
	 * line wins; "050" becomes "50". Bad lines are logged, and the default is "100".
	 */
	public static String getImageScale() {
		Result rsd = new ConfigFileResult("ImageScale.cfg", IMEnvBase.getEnv("SCHEDULER_HOME") + "/cfg",
					IMEnvBase.getEnv("SCHEDULER_CONFIG"));
		String scale = "100";
		while(rsd.next()) {
			String value = rsd.getValue("");
			try {
				int val_num = Integer.parseInt(value);
				scale = "" + val_num;
			} catch(Throwable eee) {
				Helper.DEBUG("getImageScale","Bad value in ImageScale.cfg: " + value);
			}
		}
		return(scale);
	}

	public static String showMultiple(String attname) {
		return showMultiple(attname,"100");
	}

	/**
	 * Emits one IMG tag per page, with width and height set as percentages from scale and the
	 * image served through showattachment.jsp. The result is "" when attname is not an existing
	 * path.
	 */
	public static String showMultiple(String attname, String scale) {
		String html = "";
		String[] names = getNamesMultiple(attname);
		if(names == null)
			return("");
		for(int i=0;i<names.length;i++) {
			String relname = attname + "/" + names[i];
			html+="<IMG width=" + scale + "% height=" + scale + "% src='/cases/showattachment.jsp?cFileName=" + Helper.URLEncode(relname) + "' alt='" + relname + "'>"; 
			html+="<BR>&nbsp;";
		}
		return(html);
	}

	/**
	 * Walks printers in priority order and returns the first one whose
	 * CONF/printers/localIPs-<name>.cfg treats regIP as local; returns null when none matches.
	 */
	public static String getPrinterForIP(String regIP){
		String retVal = null;
		List printers = DcPrintRep.getPrintersPrioritized();
		for(int pindex = 0; pindex < printers.size(); pindex++){
			String printerName = (String)printers.get(pindex);
			if(LocalIp.isLocal(regIP,IMEnvBase.getEnv("CONF")+"/printers/localIPs-"+printerName+".cfg"))
				return printerName;
		}
		return retVal;
	}

	/**
	 * If the lpparams request parameter is present, its whitespace-separated tokens are appended;
	 * present but empty appends nothing. If it is absent, the options of the printer matched to
	 * the client IP are appended instead.
	 */
	private static List<String> addLPParamsToCMD(List<String> command, IMSession imsession ){
		String lpparams = imsession.request.getParameter("lpparams");
		if(lpparams != null){
			if(lpparams.length() > 0){
				StringTokenizer stok = new StringTokenizer(lpparams);
				while(stok.hasMoreTokens())
					command.add(stok.nextToken());
			}
		} else {
			String params[] = DcPrintRep.getPrinterOps(getPrinterForIP(imsession.regIP));
			for(int i = 0; i < params.length; i++)
				command.add(params[i]);
		}
		return command;
	}

	/**
	 * Collects the token after each "-d" as a printer name: "-d lab1 -o x -d lab2" gives [lab1,
	 * lab2]. This tokenizer splits only on newline and space. The result is never null, only
	 * possibly empty.
	 */
	public static String[] getPrinters(IMSession imsession ){
		final String startTrig = "-d";
		List<String> retVal = new ArrayList<String>();
		String lpparams = imsession.request.getParameter("lpparams");
		if(lpparams != null){
			if(lpparams.length() > 0){
				StringTokenizer stok = new StringTokenizer(lpparams,"\n ");
				while(stok.hasMoreTokens()){
					if(startTrig.equals(stok.nextToken()))
						if(stok.hasMoreTokens())
							retVal.add(stok.nextToken());
				}
			}
		}
		else {
			String params[] = DcPrintRep.getPrinterOps(getPrinterForIP(imsession.regIP));
			for(int i = 0; i < params.length; i ++){
				Helper.DEBUG("getPrinters","param: " + params[i]);
				if(startTrig.equals(params[i]))
					if(i + 1 < params.length)
						if(params[i+1] != null)
							retVal.add(params[i + 1]);
			}
		}
		return retVal.toArray(new String[0]);
	}

	/**
	 * Builds an HTML line of printer names, html-encoded and comma-separated, ending in <BR>. With
	 * no names it reports the system default printer.
	 */
	public static String getPrinterInfo(IMSession imSession){
		String retVal = "";
		String printers[] = getPrinters(imSession);
		Helper.DEBUG("getPrinterInfo","printers found: " + printers);
		if(printers == null || printers.length == 0)
			retVal += "Printing on the system default printer";
		else {
			retVal += "Printing on the following printer(s): ";
			for(int pindex = 0; pindex < printers.length; pindex ++){
				retVal += Helper.htmlEncode(printers[pindex]);
				if(printers.length > 1 && pindex < printers.length - 1){
					retVal += ", ";
				}
			}
		}
		retVal += "<BR>";
		return retVal;
	}

	/**
	 * Button label variant: names are joined with " and " and not encoded, and the label starts
	 * with a space: [a, b] gives " a and b".
	 */
	public static String getPrinterInfoOnButton(IMSession imSession){
		String retVal = "";
		String printers[] = getPrinters(imSession);
		Helper.DEBUG("getPrinterInfo","printers found: " + printers);
		if(printers == null || printers.length == 0)
			retVal += " default printer";
		else {
			retVal += " ";
			for(int pindex = 0; pindex < printers.length; pindex ++){
				retVal += printers[pindex];
				if(printers.length > 1 && pindex < printers.length - 1){
					retVal += " and ";
				}
			}
		}
		return retVal;
	}

	/**
	 * For a multi-page entry, all page paths go in as one space-joined argument; otherwise a
	 * single root-based path is passed. Returns the error text of the run.
	 */
	public static String printGS(String filename, IMSession imsession) throws Throwable {
		Helper.DEBUG("Printing: AttachmentManager::printGS","file:"+filename);
		List<String> command = new ArrayList<String>();
		command.add(IMEnvBase.getEnv("SCHEDULER_HOME")+"/printGS.sh");
		if(isMultiple(filename)) {
			String fullnames = "";
			String[] names = getNamesMultiple(filename);
			if(names != null) { 
				for(int i=0;i<names.length;i++) {
					String onefile = getDirRoot() + "/" + filename + "/" + names[i];
					fullnames += onefile + " ";
				}
			}
			fullnames = fullnames.trim();
			command.add(fullnames);
		} else {
			command.add(getDirRoot() + "/" + filename);
		}
		command = addLPParamsToCMD(command, imsession);
		Helper.DEBUG("AttachmentManager::printGS","command: "+command);
		RunCommandResult runres = Helper.runCommandEx(command.toArray(new String[0]));
		Helper.DEBUG("AttachmentManager::printGS","print result: "+runres);
		return(runres.getError());
	}

	/**
	 * filename is passed as given, not prefixed with the root, unlike printGS.
	 */
	public static String printPDF(String filename, IMSession imsession) throws Throwable {
		Helper.DEBUG("Printing: AttachmentManager::printPDF","file:"+filename);
		List<String> command = new ArrayList<String>();
		command.add(IMEnvBase.getEnv("SCHEDULER_HOME")+"/printPdf.sh");
		command.add(filename);
		command = addLPParamsToCMD(command, imsession);
		Helper.DEBUG("AttachmentManager::printPDF","comand: "+command);
		RunCommandResult runres = Helper.runCommandEx(command.toArray(new String[0]));
		Helper.DEBUG("AttachmentManager::printPDF","print result: "+runres);
		return(runres.getError());
	}

	/**
	 * cTmpEntryName is appended with '&', so printURL must already carry a query string.
	 */
	public static String printHTML(String printURL,IMSession imsession, DBLDSEntry ldsEntry) throws Throwable {
		// Pass the entry to the printed page through a temp file
		if(ldsEntry != null){
			String tempfilename = DBLDSEntry.writeTmpFile(imsession,ldsEntry);
			printURL += "&cTmpEntryName="+tempfilename;
		}
		Helper.DEBUG("Printing: AttachmentManager::printHTML","PrintURL:"+printURL);
		List<String> command = new ArrayList<String>();
		command.add(IMEnvBase.getEnv("SCHEDULER_HOME")+"/printPage.sh");
		command.add(printURL);
		command = addLPParamsToCMD(command, imsession);
		Helper.DEBUG("Printing: AttachmentManager::printHTML","Command: "+command);
		RunCommandResult runres = Helper.runCommandEx(command.toArray(new String[0]));
		Helper.DEBUG("AttachmentManager::printHTML","print result: "+runres);
		return(runres.getError());
	}

	/**
	 * Every stored path is built here or from this, joined with '/'.
	 */
	private static String makeDir(String category, String orderNum) {
		return(m_dirroot + "/" + category + "/" + orderNum);
	}

	private static String makeFileName(String category, String orderNum, String filename) {
		return(makeDir(category, orderNum) + "/" + filename);
	}

	/**
	 * Generic categories sit under a "generic" folder: "order" gives "generic/order".
	 */
	private static String makeGenericName(String category) {
		return("generic/" + category);
	}

	private static String makeAdminFileName(String filename) {
		return(getAdminDir() + "/" + filename);
	}

	public static String getAdminDir() {
		return(m_admindirroot);
	}

	/**
	 * Runs the convert tool from IMAGEMAGICK_HOME/bin with source and target as arguments. A
	 * non-zero exit is logged and raised as IMException, and the source is kept. After a
	 * successful run the source is deleted only if removesource is set, and a failed delete is
	 * only logged.
	 */
	public static void convertToPDF(String fullsourcename, String needname, boolean removesource) throws IMException {
		List<String> command = new ArrayList<String>();
		command.add(IMEnvBase.getEnv("IMAGEMAGICK_HOME") + "/bin/convert");
		command.add(fullsourcename);
		command.add(needname);
		Helper.DEBUG("DicomUpload convertoPDF command:" + command.toString());

		RunCommandResult rCommand = Helper.runCommandEx(command.toArray(new String[0]),null);
		if(rCommand.getExitCode() != 0) {
			Helper.ERRORLOG("Couldn't execute command: " + command.toString() + ", Error message: " + rCommand.getError());
			throw new IMException("Couldn't convert " + fullsourcename + " to PDF");
		}

		if(removesource)
			if(!new File(fullsourcename).delete()) 
				Helper.ERRORLOG("Couldn't delete tmp file: " + fullsourcename);
	}

	/**
	 * Reads targettype from CONF/scan.conf and CASES_HOME/cfg/scan.conf through
	 * DualPropsConfigReader, defaulting to "".
	 */
	public static String getScanTargetType() {
		DualPropsConfigReader cfgReader = new DualPropsConfigReader(IMEnvBase.getEnv("CONF") + "/scan.conf", IMEnvBase.getEnv("CASES_HOME") + "/cfg/scan.conf");
		return cfgReader.getProperty("targettype", "");
	}

	/**
	 * Lists generic attachment entries,
	 * if there are multiple attachments, each will be an item in the list.
	 */
	public static Vector<Info> listGenericAttachments(String orderNum) {
		// Only the "order" category is read. A PDF gives one item, a page directory gives one JPEG
		// item per page titled name/index, and any other entry gives a single JPEG item.
		String[] attachmentList = AttachmentManager.getNamesGeneric("order", orderNum);
		Vector<Info> attlist = new Vector<Info>();
		if(attachmentList == null)
			return(null);
		for(int i=0;i<attachmentList.length;i++) {
			String tmp = AttachmentManager.getFileGeneric("order", orderNum, attachmentList[i]);
			String alink = AttachmentManager.getRelativeFileNameGeneric("order", orderNum, attachmentList[i]);
			// Entries that are no longer present by the time of this check are skipped.
			if(tmp != null) {
				if(isPdf(tmp)) {
					alink = "/cases/showattachment.jsp?cFileName=" + Helper.URLEncode(alink) + "&cExport=true&cEmbed=true&cContentType=" + Helper.URLEncode("application/pdf");
					attlist.add(new Info(attachmentList[i], TYPE.PDF, alink));
				} else { 
					String imgTitle = attachmentList[i];
					// The index j is the position in the directory listing, not the page number in
					// the file name.
					if (AttachmentManager.isMultipleGeneric("order",orderNum,attachmentList[i])) {
						String[] attachmentsMulti = AttachmentManager.getNamesMultiple(alink);
						if (attachmentsMulti != null) {
							for(int j = 0; j < attachmentsMulti.length; j++) {
								String tmpm = attachmentsMulti[j];
								String imgLink = alink + "/" + tmpm;
								String imgUrl = "/cases/showattachment.jsp?cFileName=" + Helper.URLEncode(imgLink) + "&cExport=true&cEmbed=true&cContentType=" + Helper.URLEncode("image/jpeg");
								attlist.add(new Info(imgTitle + "/" + j, TYPE.JPEG, imgUrl));
							}
						}
					} else {
						alink = "/cases/showattachment.jsp?cFileName=" + Helper.URLEncode(alink) + "&cExport=true&cEmbed=true&cContentType=" + Helper.URLEncode("image/jpeg");
						attlist.add(new Info(imgTitle, TYPE.JPEG, alink));
					}
				}
			}
		}
		return(attlist.isEmpty() ? null :  attlist);
	}

	/**
	 * Lists non generic attachment entries.
	 * If there are multiple attachments, each will be an item in the list.
	 */
	public static Vector<Info> listNonGenericAttachments(String orderNum) {
		// Same mapping as listGenericAttachments, for the plain "order" category.
		String[] attachmentList = AttachmentManager.getNames("order", orderNum);
		Vector<Info> attlist = new Vector<Info>();
		if(attachmentList == null)
			return(null);
		for(int i=0;i<attachmentList.length;i++) {
			String tmp = AttachmentManager.getFile("order", orderNum, attachmentList[i]);
			String alink = AttachmentManager.getRelativeFileName("order", orderNum, attachmentList[i]);
			if(tmp != null) {
				if(isPdf(tmp)) {
					alink = "/cases/showattachment.jsp?cFileName=" + Helper.URLEncode(alink) + "&cExport=true&cEmbed=true&cContentType=" + Helper.URLEncode("application/pdf");
					attlist.add(new Info(attachmentList[i], TYPE.PDF, alink));
				} else { 
					String imgTitle = attachmentList[i];
					if (AttachmentManager.isMultiple("order",orderNum,attachmentList[i])) {
						String[] attachmentsMulti = AttachmentManager.getNamesMultiple(alink);
						if (attachmentsMulti != null) {
							for(int j = 0; j < attachmentsMulti.length; j++) {
								String tmpm = attachmentsMulti[j];
								String imgLink = alink + "/" + tmpm;
								String imgUrl = "/cases/showattachment.jsp?cFileName=" + Helper.URLEncode(imgLink) + "&cExport=true&cEmbed=true&cContentType=" + Helper.URLEncode("image/jpeg");
								attlist.add(new Info(imgTitle + "/" + j, TYPE.JPEG, imgUrl));
							}
						}
					} else {
						alink = "/cases/showattachment.jsp?cFileName=" + Helper.URLEncode(alink) + "&cExport=true&cEmbed=true&cContentType=" + Helper.URLEncode("image/jpeg");
						attlist.add(new Info(imgTitle, TYPE.JPEG, alink));
					}
				}
			}
		}
		return(attlist.isEmpty() ? null : attlist);
	}
		
	/**
	 * Lists non generic and generic attachment entries.
	 * If there are multiple attachments, each will be an item in the list.
	 */
	public static Vector<Info> listAttachments(String orderNum) {
		// Plain entries come before generic ones; the result is null when both lists are empty.
		Vector<Info> aList = new Vector<Info>();
		Vector<Info> nonGList = listNonGenericAttachments(orderNum);
		if(nonGList!= null)
			aList.addAll(nonGList);
		Vector<Info> GList = listGenericAttachments(orderNum);
		if(GList!= null)
			aList.addAll(GList);
		return(aList.isEmpty() ? null : aList);
	}

	public static Vector<Info> listAttachmentsForStudy(String styiuid) throws SQLException {
		// The table name comes from the STUDYTBL environment value, and styiuid is bound as a
		// parameter. Only the first row is used, and an empty or null ORDERNUM gives null. The
		// finally block closes the statement on every return and on exceptions.
		PreparedStatement pStmt = IMEnv.getDB().prepareStatement(" select ORDERNUM from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?");
		try {
			pStmt.setString(1, styiuid);
			ResultSet rSet = pStmt.executeQuery();
			String orderNum = null;
			if (rSet.next()) {
				orderNum = rSet.getString("ORDERNUM");
				rSet.close();
				if(orderNum == null || "".equals(orderNum))
					return(null);
				return AttachmentManager.listAttachments(orderNum);
			}
			return(null);
		} finally {
			pStmt.close();
		}
		
	}
}
