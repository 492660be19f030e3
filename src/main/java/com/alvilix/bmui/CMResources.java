package com.alvilix.bmui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * This class is used to store all configuration values, as well as the current state of the installation process. Its members are 
 * effectively global. When an instance of this class is constructed, a new Banner installation begins with the given properties file.
 * If a restart object from a previous run exists, it is loaded so that the installation process can proceed where it left off.
 */
public class CMResources {
    
    /**
     * Stores all system dependencies for the current release, as specified in pathToPropFiles/releasemap.release
     */
    public static CMDependency DEPENDENCY;
    
    /**
     * Stores all user inputs that need validation before and during installation, such as file, directory, userids, and passwords.
     */
    public static CMValidate VALIDATE;
    
    /**
     * Store all configuration properties from propFile, plus any defaults for unspecified properties, and any properties representing the 
     * current state of the installation process, i.e. processes installed, etc.
     */
    public static CMProperties PROPERTIES;
    
    /**
     * Stores all forms that should be installed via upgrades.
     */
    public static CMProperties FORMSREQUIRED;
    
    /**
     * Stores all forms that should be installed via upgrades, that are required from the local host where BMUI is being run.
     */
    public static CMProperties FORMSREQUIREDLOCAL;
    
    /**
     * Stores all forms that have been installed.
     */
    public static CMProperties FORMSGENERATED;
    
    /**
     * Stores all forms that have been installed on the local host.
     */
    public static CMProperties FORMSGENERATEDLOCAL;
    
    /**
     * Stores all reports that should be installed via upgrades.
     */
    public static CMProperties REPORTSREQUIRED;
    
    /**
     * Stores all reports that should be installed via upgrades, that are required from the local host where BMUI is being run.
     */
    public static CMProperties REPORTSREQUIREDLOCAL;
    
    /**
     * Stores all reports that have been installed;
     */
    public static CMProperties REPORTSGENERATED;
    
    /**
     * Stores all reports that have been installed on the local host
     */
    public static CMProperties REPORTSGENERATEDLOCAL;
    
    /**
     * An SSH session to allow us to login to Banner accounts as necessary. Initialized to null.
     */
    public static CMSshSession SESSION;

    /**
     * Specifies the directory where log files will be written.
     */
    public static String LOG_DIR;
    
    /**
     * The verbosity of output to the console and log files.
     */
    public static Level LOG_LEVEL;
    
    /**
     * pathToPropFiles, the directory containing the properties file from which this CMResources object is created.
     */
    public static String PATH_TO_PROP_FILES;
    
    /**
     * RESTART_INFO and CURR_UPG_RESTART_INFO are used to store information necessary to restart an upgrade that was previously run but not completed.
     * RESTART_INFO holds the restart object retrieved from disk, while CURR_UPG_RESTART_INFO is intended to be shared 
     * with other classes that will need to set the various members depending on the state of the current upgrade. Access the members of CURR_UPG_RESTART_INFO via
     * the defined get methods. Set the members of CURR_UPG_RESTART_INFO via the set methods which are defined.
     */
    public static CMRestartInfo RESTART_INFO;
    
    /**
     * Restart information for the upgrade in progress, shared with the classes that run it.
     */
    public static CMRestartInfo CURR_UPG_RESTART_INFO;
    
    /**
     * The implementation version string from the jar's manifest file 
     */
    public static String BMUI_IMPLEMENTATION_VERSION;
    
    /**
     * The specification version string obtained from the manifest file  
     */
    public static String BMUI_SPECIFICATION_VERSION;
    
    /**
     * The number of error lines to capture on the screen. Default five.
     */
    public static int ERROR_SIZE;
    
    /**
     * Stores the product ID of products that were not licensed. Initialized to a clean list.
     */
	public static HashSet<String> PRODUCTS_NOT_LICENSED = new HashSet<String>();
	
	/**
     * Trace log stream - this file will contain only the necessary details of the install.
     */
	public static FileOutputStream fileOutStream;
    
    /**
     * Constructor. Sets fields unique to each installation.
     */
    public CMResources(String pathToPropFiles, String propFile) {
    	// Date.toString() contains spaces and colons, which become underscores here. The result is
    	// used in a directory name (BMUI_ENV_<time>), so each run logs to its own folder.
    	String startingTime = new Date().toString();
    	startingTime = startingTime.replaceAll("[ :]","_");
    	PATH_TO_PROP_FILES = pathToPropFiles;
    	FORMSREQUIRED = new CMProperties();
    	FORMSGENERATED = new CMProperties();
    	FORMSREQUIREDLOCAL = new CMProperties();
    	FORMSGENERATEDLOCAL = new CMProperties();
	REPORTSREQUIREDLOCAL = new CMProperties();
	REPORTSGENERATEDLOCAL = new CMProperties();
	REPORTSREQUIRED = new CMProperties();
	REPORTSGENERATED = new CMProperties();

	/*
	 * Pertinent info for log directory and log level. We have to parse ahead to find
	 * this info.
	 */
	
	String line = null;
	int done = 0;
	// These patterns take '=' or ':' as the separator, with optional whitespace. group(1) is the
	// rest of the line, including any trailing spaces.
	Pattern logDir = Pattern.compile("\\s*banner\\.host\\.log\\.dir\\s*[=:]\\s*(.*)");
	Pattern debugLevel = Pattern.compile("\\s*parameter\\.debugLevel\\s*[=:]\\s*(.*)");
	
	try{
		    BufferedReader br = new BufferedReader(new FileReader(propFile));
		    // The loop stops after two matches, whichever patterns they came from. A key that
		    // repeats counts twice and can end the scan before the other key is read.
		    while ((line = br.readLine()) != null && done < 2){
			Matcher m = logDir.matcher(line);
			if (m.matches()){
			    LOG_DIR = m.group(1);
			    done++;
			}
			m = debugLevel.matcher(line);
			if (m.matches()){
			    if (m.group(1).equals("")){
				LOG_LEVEL = Level.DEBUG; //Default log level.
			    }
			    else{
				// For a name it does not recognise, log4j's Level.toLevel(String) returns DEBUG,
				// the same as the empty-value case above.
				LOG_LEVEL = Level.toLevel(m.group(1));
			    }
			    done++;
			}
		    }
		    br.close();
	}
	catch(FileNotFoundException e){
	    e.printStackTrace();
	}
	catch(IOException e){
	    e.printStackTrace();
	}
	LOG_DIR += File.separator + "BMUI_ENV_" + startingTime;
	
	// Logging must exist before the properties file is loaded, which is why the log dir and debug
	// level were scanned ahead from the raw file.
	configureLogging();		//This is executed before any validations are done.
	
	//Provide default properties for some required properties
	PROPERTIES = new CMProperties(propFile).load();
	
	if ( PROPERTIES.getProperty("parameter.installon") == null ) {
	    PROPERTIES.setProperty("parameter.installon", "remote");
	}
	if ( PROPERTIES.getProperty("parameter.twotask") == null ) {
	    PROPERTIES.setProperty("parameter.twotask", "disabled");
	}
	// A missing or blank value is treated the same, defaulting to "yes". deletetrz and
	// error.lines.length below follow the same rule.
	if ( PROPERTIES.getProperty("parameter.interactive") == null){
		PROPERTIES.setProperty("parameter.interactive", "yes");
	}else if (PROPERTIES.getProperty("parameter.interactive").trim().equals("")){
		PROPERTIES.setProperty("parameter.interactive", "yes");
	}
	
	if (PROPERTIES.getProperty("parameter.deletetrz") == null) {
	    PROPERTIES.setProperty("parameter.deletetrz", "no");
	}
	else if (PROPERTIES.getProperty("parameter.deletetrz").trim().equals("")) {
	    PROPERTIES.setProperty("parameter.deletetrz", "no");
	}
	// get the error size.
	if (PROPERTIES.getProperty("parameter.error.lines.length") == null) {
	    PROPERTIES.setProperty("parameter.error.lines.length", "5");
	}
	else if (PROPERTIES.getProperty("parameter.error.lines.length").trim().equals("")) {
		PROPERTIES.setProperty("parameter.error.lines.length", "5");
	}
	try {
	// Integer.parseInt does not trim. A padded or non-numeric value falls back to five lines.
	ERROR_SIZE = Integer.parseInt(PROPERTIES.getProperty("parameter.error.lines.length"));
	}
	catch (NumberFormatException ex) {
		ERROR_SIZE = 5;
	}
	
	// place the location of properties files in the properties.
	PROPERTIES.setProperty("banner.install.pathToPropFiles", pathToPropFiles);
	
	CMPrint.print("\nBeginning installation at:" + startingTime + "\n", Level.WARN); 

	//Initialize property of modules that have been installed to DNR (Do not replace).
	CMProperties products = new CMProperties(pathToPropFiles + "products.properties").load();
	// Every value in products.properties is marked DNR under banner.installed.<value>, and
	// banner.installed.no<value> is set to empty. This is done before the join, which then merges
	// the product entries themselves into PROPERTIES.
	for (String key : products.getKeys()){
	    PROPERTIES.setProperty("banner.installed." + products.getProperty(key), "DNR");
	    PROPERTIES.setProperty("banner.installed.no" + products.getProperty(key), "");
	}
	PROPERTIES = PROPERTIES.join(products);
	VALIDATE = new CMValidate(pathToPropFiles + "val.test").load();
	DEPENDENCY = new CMDependency(pathToPropFiles + "releasemap.release");
	SESSION = null;
	
	// The setters of CMRestartInfo return early unless banner.cmrestartinfo.methods.enabled
	// exists. The property is set only around retrieveObject and removed right after, so it stays
	// absent unless other code sets it again.
	CURR_UPG_RESTART_INFO = null;		//Restart handling.
	PROPERTIES.setProperty("banner.cmrestartinfo.methods.enabled","");
	// The restart object is read from <pathToPropFiles>/../restart/restart.info. It is null when
	// that file is absent or cannot be read.
	RESTART_INFO = CMRestartInfo.retrieveObject(PATH_TO_PROP_FILES);		//The properties file directory is used as the installation home.
	PROPERTIES.removeProperty("banner.cmrestartinfo.methods.enabled");
	// get the masked password pattern's file and create pattern map
	setUpPasswordPatterns();
    }
    
    /**
     * Constructor. Sets required fields for running a preupgrade validation.
     */
    public CMResources(String pathToReleaseMap, ArrayList<String> installedPatches, ArrayList<String> installedUpgrades) {
	// This constructor sets up neither logging nor a session, and fixes ERROR_SIZE at 5, because
	// it only feeds dependency checks.
	PROPERTIES = new CMProperties();
	DEPENDENCY = new CMDependency(pathToReleaseMap + "/releasemap.release");
	ERROR_SIZE = 5;
	for(String s : installedPatches){
		PROPERTIES.appendProperty("banner.patches.installed.versions", s);
	}
	for(String s : installedUpgrades){
		PROPERTIES.appendProperty("banner.upgrades.installed.versions", s);
		//An upgrade entry of two words naming a pcr is also recorded as an installed patch, to handle the generic patch set dependencies 
		String[] words = s.split(" ");
		// An entry such as "<version> pcr-<id>" also records "pcr-<id>" as an installed patch. The
		// prefix test is case-insensitive and accepts '-' or '_'. Entries of any other word count
		// are left as upgrades only.
		if ( words != null && words.length == 2) {
			if ( s.toLowerCase().contains(" pcr-") || s.toLowerCase().contains(" pcr_") ) {
				PROPERTIES.appendProperty("banner.patches.installed.versions", words[1]);
			}
		}
	}
	PROPERTIES.setProperty("banner.calledby.adminconsole", "yes");
	// Both version lists are forced to exist, as empty strings, so later reads never see null when
	// nothing was installed.
	if ( PROPERTIES.getProperty("banner.patches.installed.versions") == null ) {
		PROPERTIES.setProperty("banner.patches.installed.versions", "");
	}

	if ( PROPERTIES.getProperty("banner.upgrades.installed.versions") == null ) {
		PROPERTIES.setProperty("banner.upgrades.installed.versions", "");
	}

    }
    
    public void setUpPasswordPatterns(){
    	// The map is cleared first so that calling this again does not keep patterns from an
    	// earlier file.
    	CMPrint.passwordPatterns.clear();
    	File passwordPatternsFile = new File(PROPERTIES.getProperty("banner.prepost.upgrade.path") + File.separator + "masked.patterns");
		
		//update the patterns Map
		if(passwordPatternsFile.exists()){
			String line = null;
			try(BufferedReader br = new BufferedReader( new FileReader(passwordPatternsFile) )){
				while ((line = br.readLine()) != null){
					if(line.trim().isEmpty() || line.trim().startsWith("#") || !line.contains("::::")) { continue; }
					// Each line that is not blank or a # comment holds pattern::::replacement; a line
					// without "::::" is skipped. Anything after a second "::::" is dropped.
					CMPrint.passwordPatterns.put(line.split("::::", -1)[0], line.split("::::", -1)[1]);
				}
			}
			catch(IOException e){
				e.printStackTrace();
			}
		}
		
		/*
		For sqlplus <username>/password@... 
		it should replace sqlplus <username>/password@.... with
		sqlplus <username>/***** @...
		*/
		CMPrint.passwordPatterns.put("(?i)sqlplus\\s+([^/]+)/[^\\s]+", "sqlplus $1/*****");
		
		/* For DFLT_BANINST1_PASS/baninst1\/password/ format */
		CMPrint.passwordPatterns.put("(?i)DFLT_BANINST1_PASS/baninst1\\\\/[^/]+/", "DFLT_BANINST1_PASS/baninst1\\/*****/");	
		
		/*
		For imp PI_BANINST1/password@...parfile 
		it should replace imp PI_BANINST1/password@... ... with
		imp PI_BANINST1/***** @...parfile
		*/
		CMPrint.passwordPatterns.put("(?i)imp\\s+([^/]+)/[^\\s]+\\s+parfile", "imp $1/***** parfile");
		
		/*
		For export|set DFLT_BANINST1_PASS=password 
		it should replace export|set DFLT_BANINST1_PASS=password with
		export|set DFLT_BANINST1_PASS=*****
		*/
		CMPrint.passwordPatterns.put("(?mi)((export|set)\\s+DFLT_BANINST1_PASS=)[^\\s]+", "$1*****");
		
		/*
		For export|set DFLT_BANSECR_PASS=password 
		it should replace export|set DFLT_BANSECR_PASS=password with
		export|set DFLT_BANSECR_PASS=*****
		*/
		CMPrint.passwordPatterns.put("(?mi)((export|set)\\s+DFLT_BANSECR_PASS=)[^\\s]+", "$1*****");

		/* For DFLT_BANINST1_PASS!baninst1/password! format */
		CMPrint.passwordPatterns.put("(?i)DFLT_BANINST1_PASS!baninst1/[^!]+!", "DFLT_BANINST1_PASS!baninst1/*****!");
		
		/* For form and report compile scripts taking the password as argument */
		CMPrint.passwordPatterns.put("(?i)\\./([a-z]+fcmp.bat)\\s+[^\\s]+", "./$1 *****");
		CMPrint.passwordPatterns.put("(?i)\\./([a-z]+fcmp1.bat)\\s+[^\\s]+", "./$1 *****");
		CMPrint.passwordPatterns.put("(?i)\\./([a-z]+rcmp\\d*.bat)\\s+[^\\s]+", "./$1 *****");

		// These wider forms also match script names the three patterns above miss. Keys are the
		// regexes, so overlapping entries are separate map entries.
		CMPrint.passwordPatterns.put("(?i)\\./([a-z]+fcmp.*\\.bat)\\s+[^\\s]+", "./$1 *****");
		CMPrint.passwordPatterns.put("(?i)\\./([a-z]+rcmp.*\\.bat)\\s+[^\\s]+", "./$1 *****");
		
		/*
		The string which contains the password might come from any file at any location, so the patterns
		are generic: whenever a banner.*password= or banner.*.*passwd= property is seen, its value is masked.
		*/
		CMPrint.passwordPatterns.put("(?i)(banner\\..*[\\.\\_]password\\s*\\=\\s*).*", "$1*****");
		CMPrint.passwordPatterns.put("(?i)(banner\\..*\\.\\w+passwd\\s*\\=\\s*).*", "$1*****");
		
		/*
		For Enter the password for <someusername@..> : <password>
		it should replace Enter the password for <someusername@..>:.... with
		Enter the password for <someusername@..>:
		*/
		CMPrint.passwordPatterns.put("(?i)Enter\\s+the\\s+password\\s+for\\s+([^:]+):\\s*[^\\s]+", "Enter the password for $1:");
		
		/*
		For Enter value for <password> : <password>
		it should replace Enter value for <password>:.... with
		Enter value for <password>:.....
		*/
		CMPrint.passwordPatterns.put("(?i)(Enter\\s+value\\s+for\\s+([^:]+):)\\s*.*", "$1*****");
		
		/*
		For Enter password : <password>
		it should replace Enter password:....password with
		Enter password:.....*****
		*/
		CMPrint.passwordPatterns.put("(?i)(Enter.*password\\s*:)\\s*[^\\s\\']+", "$1*****");
		
		/*
		For create user .... identified by <password>
		it should replace create user .... identified by <password> with
		create user .... identified by *****
		*/
		CMPrint.passwordPatterns.put("(?i)(create\\s+user\\s+.*\\s+identified\\s+by\\s+).*", "$1*****");

		/*
		For Password : <password>
		it should replace Password:.... with
		Password:....*****
		*/
		CMPrint.passwordPatterns.put("(?i)(Password\\s*:\\s*).*", "$1*****");
		
		/*
		For Enter the password for baninst1 (ui_pwd has not been set on this host):
		it should replace Enter the password for baninst1(ui_pwd has not been set on this host):'....' with
		Enter the password for baninst1(ui_pwd has not been set on this host):*****
		*/
		CMPrint.passwordPatterns.put("(?i)Enter\\s+the\\s+password\\s+for\\s+([^\\s]+)\\s*[^\\s]+", "Enter the password for $1:");
    }
    
    /**
     * Sets up logging. Loggers that will be available throughout the rest of the execution via
     * Logger.getLogger(String name) are: global, status, upgrade, step. The trace log is written via fileOutStream.
     */
    public void configureLogging(){
	new File(LOG_DIR).mkdirs(); //Make the directory if it does not exist, along with necessary parents
	Logger root = Logger.getRootLogger();
	root.addAppender(new ConsoleAppender(new PatternLayout("%m")));
	root.setLevel(LOG_LEVEL);
	
	Logger global = Logger.getLogger("global");
	// With additivity off, global, status, upgrade and step do not also write to the root console
	// appender.
	global.setAdditivity(false);
	try{
	    global.addAppender(new FileAppender(new PatternLayout("%m"), LOG_DIR + File.separator + "bmui_global.log"));
	}
	catch(IOException e){
	    System.err.println(e.getMessage());
	}
	global.setLevel(LOG_LEVEL);

	Logger status = Logger.getLogger("status");
	status.setAdditivity(false);
	// The status log is pinned at WARN and ends each message with a newline, independent of
	// LOG_LEVEL.
	status.setLevel(Level.WARN);
	try{
	    status.addAppender(new FileAppender(new PatternLayout("%m%n"), LOG_DIR + File.separator + "bmui_status.log"));
	}
	catch(IOException e){
	    System.err.println(e.getMessage());
	}

	Logger upgrade = Logger.getLogger("upgrade");
	upgrade.setLevel(Level.OFF);
	upgrade.setAdditivity(false);
	Logger step = Logger.getLogger("step");
	step.setLevel(Level.OFF);
	step.setAdditivity(false);
	
	try {
		// The trace log is a raw stream, not a log4j appender. The "trace" logger silenced for
		// JUnit does not write to it.
		fileOutStream = new FileOutputStream( new File(LOG_DIR + File.separator + "bmui_trace.log"));
	} catch (FileNotFoundException e) {
		e.printStackTrace();
	}
    }
    
    
    /**
     *  Disables all logging for JUnit testing.
     *  Calls to Logger.getLogger() would otherwise produce the junit warning that no appenders
     *  could be found for the logger.
     */
    public static void configureLoggingForJUnit(){
    	// Setting LOG_LEVEL to OFF also makes a later configureLogging call create silent loggers.
    	LOG_LEVEL = Level.OFF;
    	Logger.getRootLogger().setLevel(Level.OFF);
    	Logger.getLogger("global").setLevel(Level.OFF);
    	Logger.getLogger("status").setLevel(Level.OFF);
    	Logger.getLogger("upgrade").setLevel(Level.OFF);
    	Logger.getLogger("step").setLevel(Level.OFF);
    	Logger.getLogger("trace").setLevel(Level.OFF);
    }
    
}
