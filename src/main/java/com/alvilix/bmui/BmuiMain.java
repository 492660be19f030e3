/*
 * Reads the build version from the jar manifest, works out where the property files are from the
 * command line, and loads the shared state held in CMResources. It then checks the restart options
 * against saved restart information and builds an install order of licensed upgrades and patch
 * entries from the dependency data. Each entry is run through CMInstaller instruction sets:
 * pre-upgrade, the upgrade itself, optional form/report compilation, online help and SSB
 * deployments, post-upgrade, and status reports. Every step talks to the others only through the
 * global CMResources.PROPERTIES map, where many flags are switched between "DNR" and the empty
 * string, so the order of property writes before each CMInstaller call matters. Most failures end
 * in exitWithGrace, which masks secrets, may save restart information, and calls System.exit.
 */
package com.alvilix.bmui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Has only static members: main drives the whole run, and the helpers share state through
 * CMResources and its PROPERTIES map rather than through fields of this class.
 */
public class BmuiMain {

	/**
	 * Accepts arguments as name/value pairs: a "path" token takes the next token as the property
	 * directory, and a "propFile" token takes the next token as the properties file; if a name is
	 * repeated, the later value wins.
	 */
	public static void main(String[] args) {

		try {
			// The jar is opened by name relative to the working directory; if that fails, the
			// IOException only prints a stack trace and the run goes on without version values
			// from the manifest.
			JarFile jar = new JarFile("bmui.jar");
			Manifest mf = jar.getManifest();
			Attributes atts = mf.getMainAttributes();
			CMResources.BMUI_IMPLEMENTATION_VERSION=atts.getValue("Implementation-Version");
			CMResources.BMUI_SPECIFICATION_VERSION=atts.getValue("Specification-Version");
			// The version is shown only when both manifest attributes are present; if either one
			// is missing, the build is reported as a development build.
			if(CMResources.BMUI_IMPLEMENTATION_VERSION != null && CMResources.BMUI_SPECIFICATION_VERSION != null) {
				System.out.println("\nBMUI version: "+CMResources.BMUI_SPECIFICATION_VERSION+"-"+CMResources.BMUI_IMPLEMENTATION_VERSION+"\n");
			} else {
				System.out.println("\nBMUI version:*** Development Build ***\n");
			}
			jar.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			
			String pathToPropFiles = null;
			String propFile = null;

			// Tokens that are neither name is matched by either test are skipped, so the order of
			// the pairs on the command line does not matter.
			for (int i=0; i < args.length; i++) {
				if(args[i].equals("path")) {
					pathToPropFiles = args[i+1];
				}
				if(args[i].equals("propFile")) {
					propFile = args[i+1];
				}
			}
			
			// No arguments at all gives the defaults: directory "inst/" and file
			// "inst/install.properties".
			if(pathToPropFiles == null && propFile == null) {
				pathToPropFiles = "inst"+File.separator;
				propFile = pathToPropFiles+"install.properties";
			}
			
			// Only a directory was given, so a trailing separator is added if needed and the file
			// defaults to install.properties inside it; for example "conf" becomes "conf/" and
			// "conf/install.properties".
			if(propFile == null && pathToPropFiles != null) {
				pathToPropFiles = pathToPropFiles.endsWith(File.separator)?pathToPropFiles:pathToPropFiles+File.separator;
				propFile = pathToPropFiles+"install.properties";
			}
			
			// Only a file was given, so the directory is taken from the file's path; for a bare
			// name such as "my.properties", lastIndexOf returns -1, the substring is empty, and
			// the directory becomes "./".
			if(pathToPropFiles == null && propFile != null) {				
				pathToPropFiles = propFile.substring(0, propFile.lastIndexOf(File.separator)+1);
				pathToPropFiles = pathToPropFiles.equals("")?"."+File.separator:(pathToPropFiles+File.separator);
			}

			
		
			// When both were given, only the directory needs its trailing separator, so that names
			// like "getversions.inst" can be appended straight onto it later.
			if(pathToPropFiles != null && propFile != null) {
				pathToPropFiles = pathToPropFiles.endsWith(File.separator)?pathToPropFiles:(pathToPropFiles+File.separator);
			}
			
			// Checked before CMResources is built, so this failure prints its own usage text and
			// exits with -1 directly instead of going through exitWithGrace.
			if((new File(propFile).exists()==false) ||(new File(pathToPropFiles).exists()==false)||(new File(pathToPropFiles).isDirectory()==false)) {
				String errMsg = "Exiting installation\n";
				errMsg+="Cannot locate path to property files.\n";
				errMsg+="Command line arguments:\n";
				errMsg+="-------------------------\n";
				errMsg+="path-->relative pathname of directory in which property files and instruction set files are placed[default:inst/]\n";
				errMsg+="propFile-->relative pathname of property file[default:inst/install.properties]\n";
				System.err.println(errMsg);
				System.exit(-1);
			}
			
			// Only the side effects on CMResources' static fields are used from here on
			// (PROPERTIES, RESTART_INFO, DEPENDENCY, VALIDATE, PATH_TO_PROP_FILES and others); the
			// instance itself is not kept.
			new CMResources(pathToPropFiles, propFile);
			if(CMResources.BMUI_IMPLEMENTATION_VERSION != null && CMResources.BMUI_SPECIFICATION_VERSION != null) {
				CMPrint.printStatus("\nBMUI version: "+CMResources.BMUI_SPECIFICATION_VERSION+"-"+CMResources.BMUI_IMPLEMENTATION_VERSION+"\n");
			} else {
				CMPrint.printStatus("\nBMUI version:*** Development Build ***\n");
			}
			// The resolved paths are stored as properties so that instruction sets can use them;
			// maskInstallProperties later reads install.properties.path to find the file it
			// rewrites.
			CMResources.PROPERTIES.setProperty("banner.properties.path",pathToPropFiles);
			CMResources.PROPERTIES.setProperty("banner.install.properties.path",propFile);
			
			// A missing restart parameter becomes the literal string "null", so every later test
			// compares against "null" and never against a null reference; a property that really
			// holds "null" is treated as missing too.
			String ignoreRestart = CMResources.PROPERTIES.getProperty("parameter.ignore.restart")==null?"null":CMResources.PROPERTIES.getProperty("parameter.ignore.restart").trim();
			String restartUpgrade = CMResources.PROPERTIES.getProperty("parameter.restart.upgrade")==null?"null":CMResources.PROPERTIES.getProperty("parameter.restart.upgrade").trim();
			String installonProperty = CMResources.PROPERTIES.getProperty("parameter.installon").trim();
			
			// "remote" enables install.remote by setting it to empty, "local" disables it with
			// DNR, and any other value leaves the property as loaded.
			if(installonProperty.equals("remote")) {
				CMResources.PROPERTIES.setProperty("banner.install.remote","");
			} else if(installonProperty.equals("local")) {
				CMResources.PROPERTIES.setProperty("banner.install.remote","DNR");
			}
			
			// Placeholder restart info and a current upgrade of "NA" exist only during the restart
			// checks, so that sendStatus and exitWithGrace have a step and an artifact name to
			// report; restartable "no" keeps exitWithGrace from saving this placeholder to disk.
			CMResources.CURR_UPG_RESTART_INFO = new CMRestartInfo("NA","NA");
			CMResources.PROPERTIES.setProperty("banner.current.upgrade", "NA");
			CMResources.PROPERTIES.setProperty("banner.upgrade.restartable", "no");
			
			
			// Three invalid combinations abort: both parameters given, a restart requested with no
			// saved info, or saved info found with neither parameter given; each one records the
			// message that sendStatus sends as errorMsg, reports "failed" and exits with -1.
			if(!ignoreRestart.equals("null") && !restartUpgrade.equals("null")){
				CMResources.PROPERTIES.setProperty("banner.upgrade.failure.error.message","Both parameter.ignore.restart property and parameter.restart.upgrade property provided");
				sendStatus(CMResources.PATH_TO_PROP_FILES,"failed");
				exitWithGrace("\nBoth parameter.ignore.restart property and parameter.restart.upgrade property provided.\nAborting installation\n",-1);
			}
			
			if(CMResources.RESTART_INFO == null && !restartUpgrade.equals("null")){
				CMResources.PROPERTIES.setProperty("banner.upgrade.failure.error.message","Could not read restart information from disk but parameter.restart.upgrade property provided");
				sendStatus(CMResources.PATH_TO_PROP_FILES,"failed");
				exitWithGrace("\nCould not read restart information from disk but parameter.restart.upgrade property provided.\nAborting installation\n",-1);
			}
			if(CMResources.RESTART_INFO != null && restartUpgrade.equals("null") && ignoreRestart.equals("null")){
				CMResources.PROPERTIES.setProperty("banner.upgrade.failure.error.message","Both parameter.ignore.restart property and parameter.restart.upgrade property not provided but restart information exists on disk");
				sendStatus(CMResources.PATH_TO_PROP_FILES,"failed");
				exitWithGrace("\nBoth parameter.ignore.restart property and parameter.restart.upgrade property not provided but restart information exists on disk.\nAborting installation\n",-1);
			}
			
			// Because of the checks above, when saved info exists exactly one of the two
			// parameters is set at this point.
			if(CMResources.RESTART_INFO != null){
				//we are here because a restart arg was provided; it must match the upgrade in the restart file
				if(restartUpgrade != null && !restartUpgrade.equals("null") && !restartUpgrade.isEmpty()) {
					// A trailing ".0" is stripped on both sides, so a parameter of "8.0" matches
					// saved info of "8" and the reverse.
					String tempRestartUpgrade = restartUpgrade.endsWith(".0")?restartUpgrade.substring(0, restartUpgrade.length()-2):restartUpgrade;
					String tempRestartInfoUpgrade = CMResources.RESTART_INFO.getUpgrade().endsWith(".0")?CMResources.RESTART_INFO.getUpgrade().substring(0, CMResources.RESTART_INFO.getUpgrade().length()-2):CMResources.RESTART_INFO.getUpgrade();
					if(!tempRestartUpgrade.equals(tempRestartInfoUpgrade)) {
						CMResources.PROPERTIES.setProperty("banner.upgrade.failure.error.message","Restart information on disk does not match parameter.restart.upgrade property provided");
						sendStatus(CMResources.PATH_TO_PROP_FILES,"failed");
						exitWithGrace("\nRestart information on disk does not match parameter.restart.upgrade property provided.\nAborting installation\n",-1);
					}
				}
				//we are here because ignore arg given
				if(!ignoreRestart.equals("null")){
					// The ignore parameter is compared exactly, with no ".0" step; a match deletes
					// the saved restart file so that the run starts fresh, and a mismatch aborts.
					if(ignoreRestart.equals(CMResources.RESTART_INFO.getUpgrade())) {
						CMRestartInfo.deleteObject(CMResources.PATH_TO_PROP_FILES);
					} else {
						CMResources.PROPERTIES.setProperty("banner.upgrade.failure.error.message","Restart information on disk does not match parameter.ignore.restart property provided");
						sendStatus(CMResources.PATH_TO_PROP_FILES,"failed");
						exitWithGrace("\nRestart information on disk does not match parameter.ignore.restart property provided.\nAborting installation\n",-1);
					}
				}
			}
			// Clears the placeholders again so the normal run starts with no current upgrade and
			// no leftover failure message.
			CMResources.CURR_UPG_RESTART_INFO = null;
			CMResources.PROPERTIES.removeProperty("banner.current.upgrade");
			CMResources.PROPERTIES.removeProperty("banner.upgrade.restartable");
			CMResources.PROPERTIES.removeProperty("banner.upgrade.failure.error.message");
			
			CMResources.PROPERTIES.setProperty("banner.pre.inst.upgrade.run", "DNR");
			
			
			// A bare integer version preceded by whitespace gets ".0", so it matches the
			// dependency keys: "abc 8, xyz 8.5" becomes "abc 8, xyz 8.5," then "abc 8.0, xyz
			// 8.5,", and finally the trailing commas are stripped; the added comma lets the last
			// entry match the pattern too.
			String upgradeToProperty = CMResources.PROPERTIES.getProperty("parameter.upgradeTo").trim();
			if(upgradeToProperty!=null && !upgradeToProperty.isEmpty()) {
				//added to add .0 to non versions in upgradeTo eg:8->8.0
				upgradeToProperty+=",";
				upgradeToProperty = upgradeToProperty.replaceAll("\\s+(\\d+)\\s*,", " $1.0,");
				upgradeToProperty = upgradeToProperty.replaceFirst(",+$", "");
				CMPrint.print("\n\n\nUpgradeTo: "+upgradeToProperty+"\n\n", Level.ALL);


				String undefinedUpgrades="";
				// Every requested upgrade must have a dependency object; all the missing ones are
				// collected first, so a single exit reports them together.
				for(String upgTo:upgradeToProperty.split(",")) {
					if(CMResources.DEPENDENCY.getUpgradeObject(upgTo.trim())==null){
						undefinedUpgrades=undefinedUpgrades+"  - "+upgTo.trim()+"\n";
					}
				}
				if(!undefinedUpgrades.equalsIgnoreCase("")) {
					exitWithGrace("\nDependency information for the following upgrade(s) not found in "+CMResources.DEPENDENCY.getReleaseMap()+":\n"+undefinedUpgrades, -1);
					return;
				}
				
			}
			
			String twotaskProperty = CMResources.PROPERTIES.getProperty("parameter.twotask").trim();
			String dbinstallProperty = CMResources.PROPERTIES.getProperty("parameter.dbinstall").trim();
			String codeinstallProperty = CMResources.PROPERTIES.getProperty("parameter.codeinstall").trim();
						
			if(upgradeToProperty!=null && !upgradeToProperty.isEmpty()) {
				// Stored one per line, with the spaces around each comma removed, which is the
				// form the licensing filter below splits on.
				CMResources.PROPERTIES.setProperty("banner.upgrade.to",upgradeToProperty.replaceAll("\\s*,\\s*", "\n"));
			}
			
			// "disabled" and "enabled" map to DNR and empty; any other value leaves
			// install.twotask as loaded.
			if(twotaskProperty.equals("disabled")) {
				CMResources.PROPERTIES.setProperty("banner.install.twotask","DNR");
			} else if(twotaskProperty.equals("enabled")) {
				CMResources.PROPERTIES.setProperty("banner.install.twotask","");
			}
			// Only db-only and code-only select a mode, and each one sets the four flags as
			// opposite pairs; for example dbinstall "yes" with codeinstall "no" enables dbinstall
			// and nocodeinstall and disables the other two.
			if(dbinstallProperty.equals("yes") && codeinstallProperty.equals("no")) {
				CMResources.PROPERTIES.setProperty("banner.install.codeinstall","DNR");
				CMResources.PROPERTIES.setProperty("banner.install.nocodeinstall","");
				CMResources.PROPERTIES.setProperty("banner.install.dbinstall","");
				CMResources.PROPERTIES.setProperty("banner.install.nodbinstall","DNR");
			}
			if(dbinstallProperty.equals("no") && codeinstallProperty.equals("yes")) {
				CMResources.PROPERTIES.setProperty("banner.install.dbinstall","DNR");
				CMResources.PROPERTIES.setProperty("banner.install.nodbinstall","");
				CMResources.PROPERTIES.setProperty("banner.install.codeinstall","");
				CMResources.PROPERTIES.setProperty("banner.install.nocodeinstall","DNR");
			}
			
			// When neither mode was chosen and no flags were preset (for example both "yes" or
			// both "no"), all four flags are set to DNR.
			if(CMResources.PROPERTIES.getProperty("banner.install.dbinstall")==null && CMResources.PROPERTIES.getProperty("banner.install.codeinstall")==null){
				CMResources.PROPERTIES.setProperty("banner.install.codeinstall","DNR");
				CMResources.PROPERTIES.setProperty("banner.install.nocodeinstall","DNR");
				CMResources.PROPERTIES.setProperty("banner.install.dbinstall","DNR");
				CMResources.PROPERTIES.setProperty("banner.install.nodbinstall","DNR");
			}
			
			// Every supported compile version's env flag is disabled first, and then only the
			// configured one is enabled: supported "11g, 12c" with env "12C" gives env.11g=DNR and
			// env.12c empty.
			for(String version: CMResources.PROPERTIES.getProperty("banner.form.compile.oracle.versions.supported").split(",")) {
				CMResources.PROPERTIES.setProperty("banner.form.compile.env."+version.toLowerCase().trim(),"DNR");
			}
			String envFormCompile = CMResources.PROPERTIES.getProperty("banner.form.compile.env");
			envFormCompile = envFormCompile.trim().toLowerCase();
			CMResources.PROPERTIES.setProperty("banner.form.compile.env."+envFormCompile,"");
			
			// A result of -1 from property validation aborts the run before anything is installed.
			if(CMResources.VALIDATE.verifyProperties()==-1) {
				exitWithGrace("Failed while verifying properties", -1);
				return;
			}

			// An empty value or the text "null" counts as not set; a failed password import is
			// only logged at DEBUG and the run continues.
			String pathToUserDefLoginSqlFile = CMResources.PROPERTIES.getProperty("banner.login.UPGRADE_BAN_PASS_SCHEMA_FILE_PATH");
			if(pathToUserDefLoginSqlFile != null && !pathToUserDefLoginSqlFile.trim().equals("") && !pathToUserDefLoginSqlFile.trim().equals("null")) {
				CMPrint.print("\nProperty banner.login.UPGRADE_BAN_PASS_SCHEMA_FILE_PATH="+pathToUserDefLoginSqlFile, Level.DEBUG);
				CMPrint.print("\nReading Banner schema passwords from "+pathToUserDefLoginSqlFile, Level.DEBUG);
				if(CMResources.PROPERTIES.readPasswordsFromLoginSqlFile(pathToUserDefLoginSqlFile)) {
					CMPrint.print("\nSuccessfully imported passwords from "+pathToUserDefLoginSqlFile+"\n", Level.DEBUG);
				} else {
					CMPrint.print("\nFailed to import passwords from "+pathToUserDefLoginSqlFile+"\n", Level.DEBUG);
				}
			}
			
			int exitStatus = 0;
			// The getversions instruction set fills the installed-version properties that are
			// printed below; a null result aborts the run.
			String currentLevel = new CMInstaller(pathToPropFiles+"getversions.inst").getVersions();
			if(currentLevel==null) {
				exitWithGrace("Failed while executing getversions", -1);
				return;
			}
			
			CMPrint.print("\n\n\nVersions of all products installed on target:\n---------------------------------------------\n", Level.ALL);
			// Each value in products.properties names a product, and its installed versions are
			// read from the matching installed.versions key and printed with newlines turned into
			// commas; products with no value are left out.
			for(String product:new CMProperties(pathToPropFiles+"products.properties").load().getValues()){
				//The properties are in the format banner.<product>.installed.versions. Eg:banner.menu.database.installed.versions
				String versions = CMResources.PROPERTIES.getProperty("banner."+product.trim()+".installed.versions");
				if(versions!=null && versions!=""){
					CMPrint.print("\n"+product+"\t: "+versions.replaceAll("\n", ","), Level.ALL);
				}
			}
			CMPrint.print("\npatches\t: "+CMResources.PROPERTIES.getProperty("banner.patches.installed.versions").replaceAll("\n", ","), Level.ALL);
			Thread.sleep(3000L);
			String tempUpgradeToList = "";
			//display only licensed
			for(String upgrade:StringUtils.defaultString(CMResources.PROPERTIES.getProperty("banner.upgrade.to")).split("\n")){
				if(!upgrade.trim().equals("")){
					CMUpgradeObject u = CMResources.DEPENDENCY.getUpgradeObject(upgrade);
					if(CMResources.PROPERTIES.getProperty("banner."+u.getProduct()+".license").equals("")) {
						tempUpgradeToList=tempUpgradeToList+upgrade+"\n";
					} else {
						CMResources.PRODUCTS_NOT_LICENSED.add(upgrade);
					}
				}
			}
			// The filtered list replaces upgrade.to, with the final newline removed, so
			// getInstallOrder sees only licensed upgrades.
			CMResources.PROPERTIES.setProperty("banner.upgrade.to",tempUpgradeToList.replaceAll("\n$", ""));
			// Entries returned here start with "INSTALL:" for upgrades, and "RESTART:" is added
			// below; both prefixes are eight characters long, which is why substring(8) is used
			// throughout to get the product and version.
			ArrayList<String> upgrades = CMResources.DEPENDENCY.getInstallOrder(CMResources.PROPERTIES.getProperty("banner.upgrade.to"));
			// For a restart, whatever getInstallOrder still lists for the restarted upgrade, apart
			// from its own INSTALL entry, counts as an uninstalled prerequisite and blocks the
			// restart.
			ArrayList<String> uninstalledPrereqs=restartUpgrade.equals("null")?new ArrayList<String>():CMResources.DEPENDENCY.getInstallOrder(restartUpgrade);
			uninstalledPrereqs.remove("INSTALL:"+restartUpgrade);
			if(upgrades==null) {
				exitWithGrace("Dependency failure",-1);
				return;
			} 
			// With no prerequisites left, the restarted upgrade runs first as a RESTART entry, and
			// its INSTALL entry is removed in both the plain and the ".0" spelling so it does not
			// run twice.
			if(uninstalledPrereqs.isEmpty()){
				if(!restartUpgrade.equals("null")){
					upgrades.add(0,"RESTART:"+restartUpgrade);
					upgrades.remove("INSTALL:"+restartUpgrade);
					upgrades.remove("INSTALL:"+restartUpgrade+".0");
				}
			} else {
				String displayInfo="";
				for(String s:uninstalledPrereqs){
					displayInfo=displayInfo+"\t - "+s+"\n";
				}
				exitWithGrace("The upgrade to be restarted:"+restartUpgrade+", has a few uninstalled pre-requisites:\n"+displayInfo,-1);
			}
			// Unlicensed upgrades are only reported; they were already left out of the order.
			if(CMResources.PRODUCTS_NOT_LICENSED.size() > 0) {
				CMPrint.print("\n\n\n#####################################################################\n", Level.INFO);
				CMPrint.print("\nThe following upgrades/patches were skipped as they are not licensed:\n---------------------------------------------------------------------\n", Level.INFO);
				for(String s: CMResources.PRODUCTS_NOT_LICENSED) {
					CMPrint.print(s+"\n", Level.INFO);
				}
				CMPrint.print("\n#####################################################################\n\n\n", Level.INFO);
			}
			CMPrint.print("\n\n\n###############################################\n", Level.INFO);
			CMPrint.print("\nFinal Install Order:\n--------------------\n", Level.INFO);
			
			// Builds the comma-terminated list of instruction set names, for example "a,b,". The
			// form compile step later splits it to mark which upgrade is current.
			CMResources.PROPERTIES.setProperty("banner.install.products.order","");
			String upgradeOrder="";
			for(String s:upgrades) {
				CMPrint.print(s+"\n", Level.INFO);
				upgradeOrder= upgradeOrder+CMResources.PROPERTIES.getInstructionSetName(s.substring(8))+",";
			}
			CMPrint.print("\n###############################################\n\n\n", Level.INFO);
			Thread.sleep(5000L);
			CMResources.PROPERTIES.setProperty("banner.install.products.order", upgradeOrder);
			
			//if upgradeOrder is empty, then exit
			if(upgradeOrder.isEmpty() || upgradeOrder.equalsIgnoreCase("\\s+")){
				CMPrint.print("Upgrade Order is empty hence exiting",Level.INFO);
				CMResources.PROPERTIES.setProperty("banner.upgrade.failure.error.message", "Upgrade order is empty hence exiting");
				CMResources.PROPERTIES.setProperty("banner.sendStatus.yesNo","no");
				exitWithGrace("\nInstall order is empty hence exiting.\n",-1);
			}
			
			// The optional ssb.inst set runs once before any upgrade, and its exit status does not
			// stop the run.
			if(new File(pathToPropFiles+"ssb.inst").exists()) {
				new CMInstaller(pathToPropFiles+"ssb.inst").beginInstallation();
			} 
			
			// First pass, with no installs: patch entries only print the insert that will be made,
			// and each upgrade merges its own <instSet>.prop file into PROPERTIES, so all upgrade
			// properties are present before anything executes.
			for(String s:upgrades) {
				if(s.indexOf("INSTALL:")==-1 && s.indexOf("RESTART:")==-1) {
					//this is a patch insert
					String gurpostEntry = s.substring(s.indexOf(" ")+1);
					String patchStmt = "The following patch entry will be made to the GURPOST table. ";
					patchStmt += "See below for roll-in information.                  ";
					patchStmt += "\n\nThe insert for this patch detail will update only the columns, \"GURPOST_PATCH\"";
					patchStmt += " and  \"GURPOST_COMMENT\". The rest of the columns will be left empty. The insert to ";
					patchStmt += " \"GURPOST_COMMENT\" will be a static message";
					patchStmt += " - \"This Patch entry was made by the Banner Multi Upgrade Installer\"";
					patchStmt += "\n\nYou can further differentiate  the BASELINE patch inserts from the Banner Multi Upgrade installer";
					patchStmt += " entry by verifying the GURPOST_COMMENT column. ";
					String cmd = "insert into gurpost (gurpost_patch, gurpost_comment) values ('"+gurpostEntry+"',";
					cmd += "'Patch entry was made by the Banner Multi Upgrade Installer.');";
					patchStmt += "\n\n\n"+cmd+"\n";
					CMPrint.print("\n\n\n###############################################\n", Level.INFO);
					CMPrint.print(patchStmt+"\n", Level.INFO);
					CMPrint.print("\n###############################################\n\n\n", Level.INFO);
					continue;
				}
				String instSet = CMResources.PROPERTIES.getInstructionSetName(s.substring(8));
				 
				if(new File(pathToPropFiles+instSet+".prop").exists()) {
					//join properties
					CMProperties r = new CMProperties(pathToPropFiles+instSet+".prop");
					// join returns a new CMProperties, which replaces the global map.
					CMResources.PROPERTIES=CMResources.PROPERTIES.join(r.loadPropFile());
				}
			}
			
			// Second pass, which executes each entry; each one logs to <instruction set>.log under
			// LOG_DIR while the global logger is switched off, and the appenders are removed at
			// the end of every iteration.
			for(String s:upgrades) {
				String logName = CMResources.PROPERTIES.getInstructionSetName(s.substring(8));
				CMPrint.print("\nExecuting "+logName+" instruction set.Refer "+logName+".log"+"\n", Level.WARN);
				Logger.getLogger("global").setLevel(Level.OFF);
				try {
					Logger.getLogger("upgrade").addAppender(new FileAppender(new PatternLayout("%m"),CMResources.LOG_DIR+File.separator+logName+".log"));
					Logger.getLogger("upgrade").setLevel(CMResources.LOG_LEVEL);
				} catch (IOException e) {
					System.err.println(e.getMessage());
				}
				
				if(s.indexOf("INSTALL:")==-1 && s.indexOf("RESTART:")==-1) {
					String gurpostEntry = s.substring(s.indexOf(" ")+1);
					// insertpatchversions.inst reads the patch name from gurpost.insert; a failure
					// exits at once instead of breaking out of the loop.
					CMResources.PROPERTIES.setProperty("banner.gurpost.insert", gurpostEntry);
					exitStatus = new CMInstaller(pathToPropFiles+"insertpatchversions.inst").beginInstallation();
					if(exitStatus!=0) {
						exitWithGrace("Failed while executing insertpatchversions", exitStatus);
						return;
					}
				} else {
					String productVersion = s.substring(8);
					String instSet = CMResources.PROPERTIES.getInstructionSetName(productVersion);
					// The product is the first space-separated word of the entry; for example "abc
					// 8.0" gives "abc".
					CMResources.PROPERTIES.setProperty("banner.current.upgrade.product", productVersion.split(" ")[0]);					
					CMResources.PROPERTIES.setProperty("banner.current.upgrade",instSet);
					// The esmlinks done flags and their dnr/nodnr variants are cleared so values
					// from a previous upgrade do not carry over into this one.
					CMResources.PROPERTIES.removeProperty("banner.forms.esmlinks.done");
					CMResources.PROPERTIES.removeProperty("banner.forms.esmlinks.done.dnr");
					CMResources.PROPERTIES.removeProperty("banner.forms.esmlinks.done.nodnr");
					// Marks this upgrade's logs as still to be masked; maskLogFiles sets the flag
					// back to "no", and exitWithGrace masks again on failure only while it is
					// still "yes".
					CMResources.PROPERTIES.setProperty("banner."+CMResources.PROPERTIES.getProperty("banner.current.upgrade")+".mask.log.files.yesno", "yes");
					instSet+=".inst";
					sendStatus(pathToPropFiles,"inprogress");
					
					// The pre-upgrade set runs only when the pre/post path is enabled; a failure
					// reports "failed" and breaks, and exitWithGrace after the loop then gets the
					// nonzero status.
					if(!CMResources.PROPERTIES.getProperty("banner.prepost.upgrade.path.dnr").trim().equals("DNR")) {
						CMResources.PROPERTIES.setProperty("banner.pre.inst.upgrade.run", "DNR");
						exitStatus = new CMInstaller(pathToPropFiles+"pre_upgrade.inst").beginInstallation();
						if(exitStatus!=0) {
							sendStatus(pathToPropFiles,"failed");
							break;
						}
						
					}
					// The compile script lists start empty for each upgrade so that its
					// instruction set can fill them; recompile lists may pick up a leading comma,
					// which is stripped after the install.
					CMResources.PROPERTIES.setProperty("banner.form.recompile.scripts","");
					CMResources.PROPERTIES.setProperty("banner.form.compile.script","");
					CMResources.PROPERTIES.setProperty("banner.report.compile.required.scripts","");
					CMResources.PROPERTIES.setProperty("banner.report.compile.script","");
					CMResources.PROPERTIES.setProperty("banner.report.recompile.scripts","");
					// sendStatus sets this flag to DNR, so it is set back to empty here before the
					// upgrade's own instruction set runs, unless pre/post steps are disabled.
					CMResources.PROPERTIES.setProperty("banner.pre.inst.upgrade.run","");
					
					if(CMResources.PROPERTIES.getProperty("banner.prepost.upgrade.path.dnr").trim().equals("DNR")) {
						CMResources.PROPERTIES.setProperty("banner.pre.inst.upgrade.run", "DNR");
					}
					
					// Enabled only while the upgrade's own instruction set runs, and removed again
					// right after it.
					CMResources.PROPERTIES.setProperty("banner.cmrestartinfo.methods.enabled","");
					
					// The four install-mode flags are saved so they can be restored after this
					// upgrade, because a restart may change them for this one run.
					String dbinstall = CMResources.PROPERTIES.getProperty("banner.install.dbinstall");
					String nodbinstall = CMResources.PROPERTIES.getProperty("banner.install.nodbinstall");
					String codeinstall = CMResources.PROPERTIES.getProperty("banner.install.codeinstall");
					String nocodeinstall = CMResources.PROPERTIES.getProperty("banner.install.nocodeinstall");
					
					// A RESTART entry exists only when saved restart info passed the checks above,
					// so RESTART_INFO is set here; resuming from post_db_code_install switches off
					// db and code install and switches on both "no" variants, so only the later
					// steps run.
					if(s.contains("RESTART") && CMResources.RESTART_INFO.getStep().equals("post_db_code_install")) {
						CMResources.PROPERTIES.setProperty("banner.install.dbinstall", "DNR");
						CMResources.PROPERTIES.setProperty("banner.install.nodbinstall", "");
						CMResources.PROPERTIES.setProperty("banner.install.codeinstall", "DNR");
						CMResources.PROPERTIES.setProperty("banner.install.nocodeinstall", "");			
					}
					
					// New restart info is keyed by a checksum of the instruction set file and by
					// the product/version; restartable starts as "no", and exitWithGrace saves
					// this info only if the property is "yes" by the time it runs.
					CMResources.CURR_UPG_RESTART_INFO = new CMRestartInfo(CMRestartInfo.md5sum(CMResources.PATH_TO_PROP_FILES,instSet),productVersion);
					CMResources.PROPERTIES.setProperty("banner.upgrade.restartable","no");
					CMResources.PROPERTIES.setProperty("banner.inside.include","no");
					exitStatus = new CMInstaller(pathToPropFiles+instSet).beginInstallation();
					// A successful install moves the step to post_db_code_install, so a failure in
					// a later compile or deployment step can resume past the database and code
					// install.
					if(exitStatus==0){
						CMResources.CURR_UPG_RESTART_INFO.setStep("post_db_code_install");
					}

					CMResources.PROPERTIES.setProperty("banner.install.dbinstall", dbinstall);
					CMResources.PROPERTIES.setProperty("banner.install.nodbinstall", nodbinstall);
					CMResources.PROPERTIES.setProperty("banner.install.codeinstall", codeinstall);
					CMResources.PROPERTIES.setProperty("banner.install.nocodeinstall", nocodeinstall);

					// Logs are masked after every upgrade install, whether it passed or failed.
					maskLogFiles();
					boolean windows = false;
					// Windows is detected by os.type.windows being present and empty, which is the
					// enabled form of a flag here; on Windows, files under the home path for each
					// licensed product are then recorded as properties.
					if (CMResources.PROPERTIES.getProperty("banner.os.type.windows") != null && CMResources.PROPERTIES.getProperty("banner.os.type.windows").trim().equals("")) {
						windows = true;
					}
					if(windows) {
						int retCode = getBannerFilesIntoProperties(CMResources.PROPERTIES.getProperty("banner.home.path.windows"),CMResources.PROPERTIES.getProperty("banner.licensed.products"));
						if(retCode != 0) { 
							CMPrint.print("\nUnable to get files from BANNER_HOME",Level.INFO);
							sendStatus(pathToPropFiles,"failed");
							exitStatus = retCode;
							break;
						}
					}
					CMResources.PROPERTIES.removeProperty("banner.cmrestartinfo.methods.enabled");	
					// A failed upgrade install reports "failed" and ends the loop; the four
					// install flags have already been restored.
					if(exitStatus != 0) {
						sendStatus(pathToPropFiles,"failed");
						break;
					}
					
					 
					// The staging product path is always joined with "/", whatever the OS.
					CMResources.PROPERTIES.setProperty("banner.staging.product.path",CMResources.PROPERTIES.getProperty("banner.staging.path")+"/"+CMResources.PROPERTIES.getProperty("banner.current.upgrade"));
					String toRemove = CMResources.PROPERTIES.getProperty("banner.form.recompile.scripts");
					// Strips one leading comma, so ",a,b" becomes "a,b".
					if(toRemove.startsWith(",")) {
						CMResources.PROPERTIES.setProperty("banner.form.recompile.scripts", toRemove.substring(1));
					}
					toRemove = CMResources.PROPERTIES.getProperty("banner.report.recompile.scripts");
					if(toRemove.startsWith(",")) {
						CMResources.PROPERTIES.setProperty("banner.report.recompile.scripts", toRemove.substring(1));
					}

					// Compilation needs three things: form.compile set to "yes", at least one
					// non-empty script list, and at least one enabled host staging path. The
					// message block below is printed exactly when the compile block does not run.
					boolean formCompile = !CMResources.PROPERTIES.getProperty("banner.form.compile.script").trim().isEmpty();
					boolean formRecompile = !CMResources.PROPERTIES.getProperty("banner.form.recompile.scripts").trim().isEmpty();
					boolean reportCompile = !CMResources.PROPERTIES.getProperty("banner.report.compile.script").trim().isEmpty();
					boolean reportRecompile = !CMResources.PROPERTIES.getProperty("banner.report.recompile.scripts").trim().isEmpty();
					boolean formPath = !CMResources.PROPERTIES.getProperty("banner.form.compile.host.fmb.path.dnr").equals("DNR");
					boolean reportPath = !CMResources.PROPERTIES.getProperty("banner.report.compile.host.rdf.path.dnr").equals("DNR");

					if(!CMResources.PROPERTIES.getProperty("banner.form.compile").equalsIgnoreCase("yes") || 
					   !(formCompile || formRecompile || reportCompile || reportRecompile) || 
					   !(formPath || reportPath)) {
						CMPrint.print("\n\n***************************************************************************",Level.INFO);
						CMPrint.print("\nForms Or Reports compilation is not called due to one or more the following reason(s)",Level.INFO);
						CMPrint.print("\n\t 1. There are no INB machines set",Level.INFO);
						CMPrint.print("\n\t 2. There are no forms compile/recompile and reports compile/recompile scripts available",Level.INFO);
						CMPrint.print("\n\t 3. Staging path for Forms and Reports compile are not set",Level.INFO);
						CMPrint.print("\n*****************************************************************************\n\n",Level.INFO);  
					}	
					if(CMResources.PROPERTIES.getProperty("banner.form.compile").equalsIgnoreCase("yes") && 
							(formCompile || formRecompile || reportCompile || reportRecompile) && (formPath || reportPath)) {
						// The compile host properties get the schema passwords loaded earlier.
						CMResources.PROPERTIES.setProperty("banner.form.compile.host.baninst1.password", CMResources.PROPERTIES.getProperty("banner.login.BANINST1_PASSWORD"));
						CMResources.PROPERTIES.setProperty("banner.form.compile.host.bansecr.password", CMResources.PROPERTIES.getProperty("banner.login.BANSECR_PASSWORD"));
						String installProductsOrder = CMResources.PROPERTIES.getProperty("banner.install.products.order");
						String currentInstall = CMResources.PROPERTIES.getProperty("banner.current.upgrade");
						// Only the current upgrade's exception flag is enabled: with order "a,b,"
						// and current "b", a is set to DNR and b to empty; split drops the empty
						// string after the last comma.
						for(String product: installProductsOrder.split(",")) {
							CMResources.PROPERTIES.setProperty("banner.form.compile.exceptions."+product,"DNR");
							if(product.equals(currentInstall)) {
								CMResources.PROPERTIES.setProperty("banner.form.compile.exceptions."+product,"");
							}
							CMPrint.print("\nbanner.form.compile.exceptions."+product+"= "+CMResources.PROPERTIES.getProperty("banner.form.compile.exceptions."+product), Level.TRACE);
						}
						// Report compilation is enabled unless both report script lists are empty.
						CMResources.PROPERTIES.setProperty("banner.report.compile","");
						CMResources.PROPERTIES.setProperty("banner.report.nocompile","DNR");
						
						if(CMResources.PROPERTIES.getProperty("banner.report.compile.script").equals("") &&
						   CMResources.PROPERTIES.getProperty("banner.report.recompile.scripts").equals("")) {
							CMResources.PROPERTIES.setProperty("banner.report.compile","DNR");
							CMResources.PROPERTIES.setProperty("banner.report.nocompile","");
						}
						CMResources.PROPERTIES.setProperty("banner.form.compile.twotask","DNR");
						if(CMResources.PROPERTIES.getProperty("banner.form.compile.twotask.enable").equalsIgnoreCase("yes")) {
							CMResources.PROPERTIES.setProperty("banner.form.compile.twotask","");
						}
						// Every start flag is first disabled, with its nostart partner enabled,
						// and then each non-empty script list enables its own pair.
						CMResources.PROPERTIES.setProperty("banner.report.compile.start","DNR");
						CMResources.PROPERTIES.setProperty("banner.report.compile.nostart","");
						CMResources.PROPERTIES.setProperty("banner.report.recompile.start","DNR");
						CMResources.PROPERTIES.setProperty("banner.report.recompile.nostart","");
						CMResources.PROPERTIES.setProperty("banner.form.compile.start","DNR");
						CMResources.PROPERTIES.setProperty("banner.form.compile.nostart","");
						CMResources.PROPERTIES.setProperty("banner.form.recompile.start","DNR");
						CMResources.PROPERTIES.setProperty("banner.form.recompile.nostart","");
						CMResources.PROPERTIES.setProperty("banner.form.compile.success","");
						CMResources.PROPERTIES.setProperty("banner.form.compile.nosuccess","DNR");
						CMResources.PROPERTIES.setProperty("banner.report.compile.success","");
						CMResources.PROPERTIES.setProperty("banner.report.compile.nosuccess","DNR");
						if(formCompile) {
							CMResources.PROPERTIES.setProperty("banner.form.compile.start","");
							CMResources.PROPERTIES.setProperty("banner.form.compile.nostart","DNR");	
						}
						if(formRecompile) {
							CMResources.PROPERTIES.setProperty("banner.form.recompile.start","");
							CMResources.PROPERTIES.setProperty("banner.form.recompile.nostart","DNR");
						}
						if(reportCompile) {
							CMResources.PROPERTIES.setProperty("banner.report.compile.start","");
							CMResources.PROPERTIES.setProperty("banner.report.compile.nostart","DNR");
						}
						if(reportRecompile) {
							CMResources.PROPERTIES.setProperty("banner.report.recompile.start","");
							CMResources.PROPERTIES.setProperty("banner.report.recompile.nostart","DNR");
						}
						
						// Reset to "no" so that only failures in this compile run are seen by the
						// checks that follow.
						CMResources.PROPERTIES.setProperty("banner.form.compile.failed","no");
						CMResources.PROPERTIES.setProperty("banner.report.compile.failed","no");
						
						CMPrint.print("\nExecuting form compilation."+"Refer "+logName+"_form_compilation.log"+"\n", Level.WARN);
						// During compilation the upgrade logger is silenced and the step logger
						// writes to <logName>_form_compilation.log; both are restored right after
						// the compile set runs.
						Logger.getLogger("upgrade").setLevel(Level.OFF);
						
						String stepLogName = logName+"_form_compilation.log";
						
						Logger.getLogger("step").setLevel(Level.OFF);
						Logger.getLogger("step").removeAllAppenders();
						try {
							Logger.getLogger("step").addAppender(new FileAppender(new PatternLayout("%m"),CMResources.LOG_DIR+File.separator+stepLogName));
							Logger.getLogger("step").setLevel(CMResources.LOG_LEVEL);
						} catch (IOException e) {
							System.err.println(e.getMessage());
						}
						// These shared lists are cleared so the compile set sees only what this
						// upgrade requires and generates.
						CMResources.FORMSREQUIREDLOCAL.clear();
						CMResources.FORMSGENERATEDLOCAL.clear();
						CMResources.REPORTSREQUIREDLOCAL.clear();
						CMResources.REPORTSGENERATEDLOCAL.clear();
						
						String formsCompileInstFile = CMResources.PROPERTIES.getProperty("banner.form.compile.inst.name");
						// Marks compilation as in progress only for the duration of the compile
						// instruction set.
						CMResources.PROPERTIES.setProperty("banner.forms.compile.inprogress","yes");
						exitStatus = new CMInstaller(pathToPropFiles+formsCompileInstFile).beginInstallation();
						CMResources.PROPERTIES.removeProperty("banner.forms.compile.inprogress");
						CMResources.PROPERTIES.removeProperty("banner.forms.compile.inprogress.dnr");
						CMResources.PROPERTIES.removeProperty("banner.forms.compile.inprogress.nodnr");
						Logger.getLogger("step").setLevel(Level.OFF);
						Logger.getLogger("step").removeAllAppenders();
						Logger.getLogger("upgrade").setLevel(CMResources.LOG_LEVEL);
						
						CMPrint.print("\nForm/Report compilation step completed: ", Level.WARN);
						
						// Failure means either failed flag is "yes" or the compile set returned a
						// nonzero status.
						if(CMResources.PROPERTIES.getProperty("banner.form.compile.failed").equalsIgnoreCase("yes") || 
						   CMResources.PROPERTIES.getProperty("banner.report.compile.failed").equalsIgnoreCase("yes") || exitStatus!=0){
							CMPrint.print(" With Error(s).\n ", Level.WARN);
						} else {
							CMPrint.print(" Successfully.\n ", Level.WARN);
						}
						if(CMResources.PROPERTIES.getProperty("banner.form.compile.failed").equalsIgnoreCase("yes") || 
						   CMResources.PROPERTIES.getProperty("banner.report.compile.failed").equalsIgnoreCase("yes") || exitStatus!=0) {
							// Turns off compiling before exitWithGrace reports the failure and
							// exits with -1.
							CMResources.PROPERTIES.setProperty("banner.form.compile","no");
							sendStatus(pathToPropFiles,"failed");
							exitWithGrace("Failed while executing Forms/Reports Compile", -1);
							
						}
						
					}
					
					// The post-upgrade set mirrors the pre-upgrade one: it runs only when pre/post
					// steps are enabled and breaks the loop on failure.
					if(!CMResources.PROPERTIES.getProperty("banner.prepost.upgrade.path.dnr").trim().equals("DNR")) {
						CMResources.PROPERTIES.setProperty("banner.pre.inst.upgrade.run", "DNR");
						exitStatus = new CMInstaller(pathToPropFiles+"post_upgrade.inst").beginInstallation();
						if(exitStatus!=0) {
							sendStatus(pathToPropFiles,"failed");
							break;
						}
					}
					
					// The message and the deployment test are not opposites: if either help zip is
					// missing while a staging path is set, the message prints and deployments.inst
					// still runs.
					if(CMResources.PROPERTIES.getProperty("banner.onlinehelp8.zip")==null || CMResources.PROPERTIES.getProperty("banner.onlinehelp9.zip")==null || 
					   CMResources.PROPERTIES.getProperty("banner.deployment.staging.ban8help.dnr").trim().equals("DNR") || 
					   CMResources.PROPERTIES.getProperty("banner.deployment.staging.ban9help.dnr").trim().equals("DNR") || 
					   CMResources.PROPERTIES.getProperty("banner.deployment.staging.ban9war.dnr").trim().equals("DNR")) {
						CMPrint.print("\n\n***************************************************************************",Level.INFO);
						CMPrint.print("\nOnline help is not performed due to one or more the following reason(s)",Level.INFO);
						CMPrint.print("\n\t 1. There is no online help delivered as a part of this upgrade",Level.INFO);
						CMPrint.print("\n\t 2. Staging path for online help is not set",Level.INFO);
						CMPrint.print("\n*****************************************************************************\n\n",Level.INFO); 
					}
					if(!CMResources.PROPERTIES.getProperty("banner.deployment.staging.ban8help.dnr").trim().equals("DNR") || 
					   !CMResources.PROPERTIES.getProperty("banner.deployment.staging.ban9help.dnr").trim().equals("DNR") || 
					   !CMResources.PROPERTIES.getProperty("banner.deployment.staging.ban9war.dnr").trim().equals("DNR")	) {
						CMResources.PROPERTIES.setProperty("banner.pre.inst.upgrade.run", "DNR");
						exitStatus = new CMInstaller(pathToPropFiles+"deployments.inst").beginInstallation();

						if(exitStatus!=0) {
							sendStatus(pathToPropFiles,"failed");
							break;
						}
						// The help zip properties and their variants are removed after a
						// successful deployment, so the next upgrade does not deploy them again.
						CMResources.PROPERTIES.removeProperty("banner.onlinehelp8.zip");
						CMResources.PROPERTIES.removeProperty("banner.onlinehelp8.zip.product");
						CMResources.PROPERTIES.removeProperty("banner.onlinehelp9.zip");
						CMResources.PROPERTIES.removeProperty("banner.onlinehelp9.zip.product");
						CMResources.PROPERTIES.removeProperty("banner.onlinehelp9.zip.dnr");
						CMResources.PROPERTIES.removeProperty("banner.onlinehelp9.zip.nodnr");
						CMResources.PROPERTIES.removeProperty("banner.onlinehelp8.zip.dnr");
						CMResources.PROPERTIES.removeProperty("banner.onlinehelp8.zip.nodnr");
					}
					
					// Prints the skip reasons when the generic upgrade deploy flag is not in its
					// deploy state or ssb.deploy is set to something other than "yes".
					if(!CMResources.PROPERTIES.getProperty("banner.deployment.ssb.upgrade.do.deploy.nodnr").trim().equals("DNR") ||
					   !CMResources.PROPERTIES.getProperty("banner.deployment.ssb.upgrade.do.deploy").trim().equalsIgnoreCase("yes") || 
					   (CMResources.PROPERTIES.getProperty("banner.ssb.deploy")!=null && 
						!CMResources.PROPERTIES.getProperty("banner.ssb.deploy").trim().equalsIgnoreCase("yes"))) {
						CMPrint.print("\n\n***************************************************************************",Level.INFO);
						CMPrint.print("\nSSB deployments is not performed due to one or more of the following reason(s)",Level.INFO);
						CMPrint.print("\n\t 1. There are no ssb components delivered as part of this upgrade",Level.INFO);
						CMPrint.print("\n\t 2. SSB machines/paths are not set",Level.INFO);
						CMPrint.print("\n*****************************************************************************\n\n",Level.INFO); 
					}
					// SSB deployment needs deployment.ssb enabled and "yes" and ssb.deploy "yes",
					// plus either the generic upgrade deploy pair or this upgrade's own pair.
					if(!CMResources.PROPERTIES.getProperty("banner.deployment.ssb.dnr").trim().equals("DNR") && CMResources.PROPERTIES.getProperty("banner.deployment.ssb").trim().equalsIgnoreCase("yes") && 
							CMResources.PROPERTIES.getProperty("banner.ssb.deploy")!=null && CMResources.PROPERTIES.getProperty("banner.ssb.deploy").trim().equalsIgnoreCase("yes")) {
						String tempUpgrade = CMResources.PROPERTIES.getProperty("banner.current.upgrade");
						boolean isUpgradeSsbDeployOk = false;
						if(CMResources.PROPERTIES.getProperty("banner.deployment.ssb.upgrade.do.deploy.nodnr").trim().equals("DNR") && CMResources.PROPERTIES.getProperty("banner.deployment.ssb.upgrade.do.deploy").trim().equalsIgnoreCase("yes")) {
							isUpgradeSsbDeployOk = true;
						} else if(CMResources.PROPERTIES.getProperty("banner.deployment.ssb."+tempUpgrade+".do.deploy.nodnr").trim().equals("DNR") && CMResources.PROPERTIES.getProperty("banner.deployment.ssb."+tempUpgrade+".do.deploy").trim().equalsIgnoreCase("yes")) {
							isUpgradeSsbDeployOk = true;
						}
						if(isUpgradeSsbDeployOk) {
							CMResources.PROPERTIES.setProperty("banner.pre.inst.upgrade.run", "DNR");
							exitStatus = new CMInstaller(pathToPropFiles+"deployment_ssb.inst").beginInstallation();
							if(exitStatus!=0) {
								sendStatus(pathToPropFiles,"failed");
								break;
							}
							// The generic deploy keys are removed after a successful deployment,
							// so a later upgrade has to set them again.
							CMResources.PROPERTIES.removeProperty("banner.deployment.ssb.upgrade.do.deploy");
							CMResources.PROPERTIES.removeProperty("banner.deployment.ssb.upgrade.do.deploy.dnr");
							CMResources.PROPERTIES.removeProperty("banner.deployment.ssb.upgrade.do.deploy.nodnr");
						}
					}
					// On success, login files are removed, properties are masked, "success" is
					// sent, and the restart file is deleted, so a later run with no restart
					// parameters is not refused.
					removeLoginSqlFiles();
					maskInstallProperties();
					sendStatus(pathToPropFiles,"success");
					CMResources.CURR_UPG_RESTART_INFO = null;
					CMRestartInfo.deleteObject(CMResources.PATH_TO_PROP_FILES);
					// The deletetrz exit status becomes the run's final status if this is the last
					// upgrade, because exitStatus is overwritten and not checked here.
					if (CMResources.PROPERTIES.getProperty("parameter.deletetrz").equalsIgnoreCase("yes")) {
						CMResources.PROPERTIES.setProperty("banner.pre.inst.upgrade.run", "DNR");
						exitStatus = new CMInstaller(pathToPropFiles + "deletetrz.inst").beginInstallation();
					}
				}
				// Per-entry cleanup for patches and upgrades alike: language flags are removed,
				// the upgrade and step loggers are emptied, and global logging is turned back on.
				CMResources.PROPERTIES.removeProperty("banner.language.yesno");
				CMResources.PROPERTIES.removeProperty("banner.language.yesno.dnr");
				CMResources.PROPERTIES.removeProperty("banner.language.yesno.nodnr");
				Logger.getLogger("upgrade").setLevel(Level.OFF);
				Logger.getLogger("step").setLevel(Level.OFF);
				Logger.getLogger("upgrade").removeAllAppenders();
				Logger.getLogger("step").removeAllAppenders();
				Logger.getLogger("global").setLevel(CMResources.LOG_LEVEL);
				CMPrint.print("\nSuccessfully executed " +logName+" instruction set\n", Level.WARN);
			}
			// Reached after the last entry or after a break; exitWithGrace gets the last
			// exitStatus, so a break carries the failing step's status out.
			Logger.getLogger("global").setLevel(CMResources.LOG_LEVEL);
			Logger.getLogger("upgrade").setLevel(Level.OFF);
			Logger.getLogger("step").setLevel(Level.OFF);
			Logger.getLogger("upgrade").removeAllAppenders();
			Logger.getLogger("step").removeAllAppenders();
			exitWithGrace("",exitStatus);
			System.exit(exitStatus);
		} catch(Exception e) {
			e.printStackTrace();
			exitWithGrace(e.getMessage(),-1);
		}
		System.exit(0);
	}
	
	/**
	 * Cleans up and ends the process for all callers: login files are removed and properties
	 * masked, and logs are masked only when the status is nonzero and this upgrade's flag is still
	 * "yes", which avoids masking twice.
	 */
	private static void exitWithGrace(String message, int exitStatus) {
		removeLoginSqlFiles();
		maskInstallProperties();
		String maskYesNo = CMResources.PROPERTIES.getProperty("banner."+CMResources.PROPERTIES.getProperty("banner.current.upgrade")+".mask.log.files.yesno");
		if(exitStatus != 0 && maskYesNo!=null && maskYesNo.equalsIgnoreCase("yes")) {
			maskLogFiles();
		}
		// The old restart file is deleted before the new one is saved; a failed save sets
		// save.restart.file to "failed", which makes sendStatus report isRestartable=N, and the
		// status is sent unless sendStatus.yesNo is "no".
		if(CMResources.CURR_UPG_RESTART_INFO!=null && CMResources.PROPERTIES.getProperty("banner.upgrade.restartable").equals("yes")) {
			CMRestartInfo.deleteObject(CMResources.PATH_TO_PROP_FILES);
			int retVal = CMResources.CURR_UPG_RESTART_INFO.saveObject(CMResources.PATH_TO_PROP_FILES);
			if(retVal != 0) {
				CMResources.PROPERTIES.setProperty("banner.save.restart.file", "failed");
				if( CMResources.PROPERTIES.getProperty("banner.sendStatus.yesNo") == null || !CMResources.PROPERTIES.getProperty("banner.sendStatus.yesNo").equalsIgnoreCase("no")) {
					sendStatus(CMResources.PATH_TO_PROP_FILES,"failed");
				}
			}
		}
		CMPrint.print("\n\n\n***********************************************\n", Level.ERROR);
		CMPrint.print("\n"+message, Level.ERROR);
		CMPrint.print("\nSetup complete with exit status: "+exitStatus, Level.ERROR);
		// The validation failure message is added only when validation.failed exists.
		if (CMResources.PROPERTIES.getProperty("banner.validation.failed")!=null) {
			CMPrint.print(CMResources.PROPERTIES.getProperty("banner.validate.fail.message"), Level.ERROR);
		}
		CMPrint.print("\nEnding installation at:"+new Date()+"\n", Level.ERROR);
		if (CMResources.SESSION!=null){
			CMResources.SESSION.destroy();
		}
		CMPrint.print("\n***********************************************\n\n\n", Level.ERROR);
		// Closes CMResources' output stream last, after every message above has been printed.
		if(CMResources.fileOutStream != null) {
			try {
				CMResources.fileOutStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		System.exit(exitStatus);
	}
	
	/**
	 * Walks the current upgrade's staging folder (the Windows path when os.type.windows is
	 * enabled), then rewrites .log and .lst files with secrets replaced by "*****". On success,
	 * file.list is removed and the upgrade's mask flag is set to "no"; an exception only prints a
	 * stack trace and leaves the flag "yes".
	 */
	private static void maskLogFiles() {
		CMPrint.print("\n***********************************************\n", Level.DEBUG);
		CMPrint.print("Starting Password masking in all log files", Level.DEBUG);
		CMPrint.print("\n***********************************************\n", Level.DEBUG);
		long startTimeFull = System.currentTimeMillis();
		String pathToFolder = CMResources.PROPERTIES.getProperty("banner.staging.path") + File.separator + CMResources.PROPERTIES.getProperty("banner.current.upgrade");
		boolean windows = false;
		if (CMResources.PROPERTIES.getProperty("banner.os.type.windows") != null && CMResources.PROPERTIES.getProperty("banner.os.type.windows").trim().equals("")) {
			windows = true;
		}
		if(windows) {
				pathToFolder = CMResources.PROPERTIES.getProperty("banner.staging.path.windows") + File.separator + CMResources.PROPERTIES.getProperty("banner.current.upgrade");
		}
		HashMap<String, String> lstFilePatterns = new HashMap<String, String>();
		HashMap<String, String> logFilePatterns = new HashMap<String, String>();
	


		lstFilePatterns.put("(?i)sqlplus\\s+([^/]+)/[^\\s]+",                          "sqlplus $1/*****");
		lstFilePatterns.put("(?i)(.*Enter\\s+value\\s+for\\s+([^:]+):)\\s*.*",         "$1*****");
		lstFilePatterns.put("(?i)(.*Enter\\s+the\\s+.*password\\s*.*:)\\s*.*",            "$1*****");
		lstFilePatterns.put("(?i)(.*create\\s+user\\s+.*\\s+identified\\s+by\\s+).*",  "$1*****");
		logFilePatterns.put("(.*userid=.*/).*(\\s+.*)",                                "$1*****$2");
		logFilePatterns.put("(.*userid=.*/).*[^\\s]*",                                 "$1*****");
		try {
			BufferedReader br = null;
			PrintWriter pw = null;
			String fullFile = null;
			String outputLine = "";
			// Lines such as "  -- note" or "SQL> REM x" count as comments and are not rewritten;
			// the pattern needs whitespace before REM or --, so "-- note" at the start of a line
			// is not treated as a comment.
			Pattern commentLinePattern = Pattern.compile("^(SQL>|[0-9])*\\s+([Rr][Ee][Mm]|--).*");
			// Fills file.list with the absolute paths of every non-empty file under the folder,
			// each followed by a comma.
			listFiles(pathToFolder);
			long startTimeLF;
			long stopTimeLF;
			int fileCount = 0;
			for(String f: CMResources.PROPERTIES.getProperty("banner.file.list").split(",")) {
				if(f!=null && (f.endsWith(".log") || f .endsWith(".lst"))) {
					// Each file is read whole into one buffer sized from its length, so patterns
					// can be tested against the full text.
					br = new BufferedReader(new FileReader(new File(f)),(int)(new File(f).length()));
					char[] buffer = new char[(int)(new File(f).length())];
					br.read(buffer, 0, (int)(new File(f).length()));
					fullFile = new String(buffer);
					outputLine = "";
					boolean findPattern=false;
					if(f.endsWith(".log")) {
						startTimeLF = System.currentTimeMillis();
						// Every .log line gets both patterns; HashMap iteration order is not
						// defined, so the order of the replacements is not fixed.
						for(String line: fullFile.split("\n")) {
							for (String pattern : logFilePatterns.keySet()) {
	                            String replacement = logFilePatterns.get(pattern);
	                            line = line.replaceAll(pattern, replacement);
	                        }
							outputLine = outputLine+line+"\n";
						}
						stopTimeLF = System.currentTimeMillis();
						CMPrint.print("\nTime Taken for scanning "+f+" file was "+((stopTimeLF - startTimeLF)/1000)+" seconds", Level.INFO);
					} else if (f.endsWith(".lst")) {
						findPattern=false;
						startTimeLF = System.currentTimeMillis();
						for (String pattern : lstFilePatterns.keySet()) {
                            // find() looks for a pattern anywhere in the file. DOTALL lets ".*"
                            // cross line breaks. Files with no match are skipped and not
                            // rewritten.
                            if (Pattern.compile(pattern, Pattern.DOTALL).matcher(fullFile).find()) {
                                findPattern = true;
                                break;
                            }
                        }
						// Only a file with a match is split and rewritten; comment lines keep
						// their text and every other line gets all four replacements.
						if(findPattern) {
							//this file has patterns
							for(String line: fullFile.split("\n")) {
								Matcher m = commentLinePattern.matcher(line);
								if(!m.matches()){
									for (String pattern : lstFilePatterns.keySet()) {
			                            String replacement = lstFilePatterns.get(pattern);
			                            line = line.replaceAll(pattern, replacement);
			                        }
								}
								outputLine = outputLine+line+"\n";
							}
						} else {
							br.close();
							continue;//next file
						}
						stopTimeLF = System.currentTimeMillis();
						CMPrint.print("\nTime Taken for scanning "+f+" file was "+((stopTimeLF - startTimeLF)/1000)+" seconds", Level.INFO);
					}
                    // The original is deleted and written again; println adds one more newline
                    // after the last line's own newline.
                    br.close();
                    new File(f).delete();
                    pw = new PrintWriter(new File(f));
                    pw.println(outputLine);
                    pw.close();
				}
				// Counts every listed file, including ones that are not .log or .lst, for the
				// timing message.
				fileCount++;
			}
			long stopTimeFull = System.currentTimeMillis();
			CMPrint.print("\nTime Taken for scanning "+fileCount+" files was "+((stopTimeFull - startTimeFull)/1000)+" seconds", Level.DEBUG);
			CMPrint.print("\n***********************************************\n", Level.DEBUG);
			CMResources.PROPERTIES.removeProperty("banner.file.list");	
			CMResources.PROPERTIES.setProperty("banner."+CMResources.PROPERTIES.getProperty("banner.current.upgrade")+".mask.log.files.yesno", "no");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Recursively appends the absolute path and a comma to file.list for each non-empty regular
	 * file; the property keeps growing across calls until maskLogFiles removes it.
	 */
	private static void listFiles(String directoryName) {
        File directory = new File(directoryName);
        // get all the files from a directory
        File[] fList = directory.listFiles();
        for (File file : fList) {
            if (file.isFile()) {
            	if(file.length()>0) {
            		if(CMResources.PROPERTIES.getProperty("banner.file.list")!=null) {
            			CMResources.PROPERTIES.setProperty("banner.file.list", CMResources.PROPERTIES.getProperty("banner.file.list")+file.getAbsolutePath()+",");
            		} else {
            			CMResources.PROPERTIES.setProperty("banner.file.list", file.getAbsolutePath()+",");
            		}
            	}
            } else if (file.isDirectory()) {
                listFiles(file.getAbsolutePath());
            }
        }
    }

	/**
	 * Masks secrets in the install properties file and in the staging login.sql for the current
	 * upgrade, rewriting each in place; exceptions are logged at FATAL and do not stop the caller.
	 * Masking is skipped only when mask.password.dnr is empty and mask.password is "no", and also
	 * when the properties file is missing.
	 */
	public static void maskInstallProperties()  {
		String propFile =  CMResources.PROPERTIES.getProperty("banner.install.properties.path");
		boolean maskOk = true;
		maskOk = !CMResources.PROPERTIES.getProperty("banner.mask.password.dnr").equalsIgnoreCase("")  || !CMResources.PROPERTIES.getProperty("banner.mask.password").equalsIgnoreCase("no");
		if(!maskOk) {
			return;
		}
		
		File propInfo = new File(propFile);
		if(!propInfo.exists()) {
			return;
		}
		//mask login.sql file as well from staging
		File origLogin;
		
		// Chooses the staging path from the JVM's own OS test, unlike the other helpers, which use
		// the os.type.windows property.
		if(SystemUtils.IS_OS_WINDOWS) {
			origLogin = new File(CMResources.PROPERTIES.getProperty("banner.staging.path.windows") + File.separator + CMResources.PROPERTIES.getProperty("banner.current.upgrade") + File.separator + "login.sql");
		} else {
		    origLogin = new File(CMResources.PROPERTIES.getProperty("banner.staging.path") + File.separator + CMResources.PROPERTIES.getProperty("banner.current.upgrade") + File.separator + "login.sql");
		}
		if(origLogin.exists()) {
	        try {
	        	BufferedReader br = new BufferedReader(new FileReader(origLogin));
	            String line = null;
	            String outputLine = "";
	            // A line such as "define app_password = x" becomes "define app_password =
	            // '#UPDATEME#'"; the greedy group keeps everything up to the spaces after "=".
	            final Pattern p = Pattern.compile("(?i)(.*define\\s*.*_password\\s*=\\s*).*");
	            while ((line = br.readLine()) != null) {
	            	final Matcher m = p.matcher(line);
	                if (m.matches()) {
	                	line = m.group(1)+"'#UPDATEME#'";
	                }
	                outputLine = outputLine+line+"\n";
	            }
	            br.close();
	            File outfile = new File(origLogin.getAbsolutePath());
	            if(outfile.exists()) {
	            	outfile.delete();
	            }
	            PrintWriter pw = new PrintWriter(outfile);
	            pw.println(outputLine);
	            pw.close();
	        } catch (Exception e) {
	            CMPrint.print("\n"+e.getMessage() + "\n", Level.FATAL);
	        }
		}
        try {
    		BufferedReader br = new BufferedReader(new FileReader(propInfo));
            String line = null;
            String outputLine = "";
            while ((line = br.readLine()) != null) {
            	// Each line of the properties file goes through every pattern in
            	// CMPrint.passwordPatterns before the file is written again.
            	for (String pattern : CMPrint.passwordPatterns.keySet()) {
                    final String replacement = CMPrint.passwordPatterns.get(pattern);
                    line = line.replaceAll(pattern, replacement);
                }
                outputLine = outputLine+line+"\n";
            }
            br.close();
            File outfile = new File(propFile);
            if(outfile.exists()) {
            	outfile.delete();
            }
            PrintWriter pw = new PrintWriter(outfile);
            pw.println(outputLine);
            pw.close();
        } catch (Exception e) {
            CMPrint.print("\n"+e.getMessage() + "\n", Level.FATAL);
        }

	}
	
	/**
	 * Deletes login.sql and login_old.sql from the host temp directory and login.sql_orig from the
	 * current upgrade's staging folder, using the Windows paths when os.type.windows is enabled.
	 * File.delete returns false for a missing file, so files that are absent are skipped without
	 * error.
	 */
	public static void removeLoginSqlFiles() {
		String tempDir = CMResources.PROPERTIES.getProperty("banner.host.temp.dir") + File.separator;
		String origLoginSql = CMResources.PROPERTIES.getProperty("banner.staging.path") + File.separator + CMResources.PROPERTIES.getProperty("banner.current.upgrade") + File.separator + "login.sql_orig";
		boolean windows = false;
		if (CMResources.PROPERTIES.getProperty("banner.os.type.windows") != null && CMResources.PROPERTIES.getProperty("banner.os.type.windows").trim().equals("")) {
			windows = true;
		}
		if(windows) {
			tempDir = CMResources.PROPERTIES.getProperty("banner.host.temp.dir.windows") + File.separator;
			origLoginSql = CMResources.PROPERTIES.getProperty("banner.staging.path.windows") + File.separator + CMResources.PROPERTIES.getProperty("banner.current.upgrade") + File.separator + "login.sql_orig";
		}
		String localLoginSqlFile = tempDir+"login.sql";
		String localLoginSqlFileOld = tempDir+"login_old.sql";
		try {
			new File(localLoginSqlFileOld).delete();
			new File(localLoginSqlFile).delete();
			if(new File(origLoginSql).exists()) {
				new File(origLoginSql).delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the status command and runs sendstatus.inst, unless the status command is disabled
	 * with DNR. The command is the configured one with quotes removed, then status and
	 * "&artifactName=<current upgrade>", plus isRestartable, failedStep and errorMsg for a failure
	 * with restart info. It is wrapped in quotes and prefixed with an output-file option; it
	 * returns -1 if the instruction set fails and 0 otherwise.
	 */
	private static int sendStatus(String pathToPropFiles, String status) {
		//skipped when the deliverables have no hooks for the status command
		if(!CMResources.PROPERTIES.getProperty("banner.upgrade.status.cmd.dnr").trim().equals("DNR")) {
			// The output log goes to /tmp unless a host log directory is enabled.
			String logSendStatus = " -O /tmp/esm_status.log";
			if(!CMResources.PROPERTIES.getProperty("banner.host.log.dir.dnr").trim().equals("DNR")) {
				logSendStatus = " -O "+CMResources.PROPERTIES.getProperty("banner.host.log.dir")+"/esm_status.log";
			}
			String statusCmd = CMResources.PROPERTIES.getProperty("banner.upgrade.status.cmd");
			statusCmd = statusCmd.replaceAll("\"", "");
			String currentUpgrade = CMResources.PROPERTIES.getProperty("banner.current.upgrade");
			statusCmd= statusCmd+status+"&artifactName="+currentUpgrade;
			if(status.equals("failed") && CMResources.CURR_UPG_RESTART_INFO!=null) {
				// "Y" only when upgrade.restartable is "yes" and saving the restart file has not
				// failed; the error text falls back to "Error at STEP:<step>".
				String restartable = (CMResources.PROPERTIES.getProperty("banner.upgrade.restartable")!=null && CMResources.PROPERTIES.getProperty("banner.upgrade.restartable").equals("yes"))?"Y":"N";
				String errorMsg = CMResources.PROPERTIES.getProperty("banner.upgrade.failure.error.message") != null?CMResources.PROPERTIES.getProperty("banner.upgrade.failure.error.message"):"Error at STEP:"+CMResources.CURR_UPG_RESTART_INFO.getStep();
				
				restartable = (CMResources.PROPERTIES.getProperty("banner.save.restart.file")!=null && CMResources.PROPERTIES.getProperty("banner.save.restart.file").equals("failed"))?"N":restartable;
				statusCmd = statusCmd+"&isRestartable="+restartable;
				statusCmd = statusCmd+"&failedStep="+CMResources.CURR_UPG_RESTART_INFO.getStep();
				statusCmd = statusCmd+"&errorMsg="+errorMsg;
			}
			statusCmd="\""+statusCmd.trim()+"\"";
			// Windows keeps the quoted URL without the output-file prefix, because the script call
			// gets its own -outfile argument.
			String winHttpCmd = statusCmd;
			statusCmd = logSendStatus+" "+statusCmd;
			
			// Leaves pre.inst.upgrade.run at DNR, so main sets it again before later instruction
			// sets that depend on it.
			CMResources.PROPERTIES.setProperty("banner.pre.inst.upgrade.run", "DNR");
			
			CMResources.PROPERTIES.setProperty("banner.send.status.cmd", statusCmd);
			boolean windows = false;
			if (CMResources.PROPERTIES.getProperty("banner.os.type.windows") != null && CMResources.PROPERTIES.getProperty("banner.os.type.windows").trim().equals("")) {
				windows = true;
			}
		    if(windows) {
		    	String banUtilPath = CMResources.PROPERTIES.getProperty("banner.util.path.windows");
		    	// Forward slashes become backslashes so the script and log paths work on Windows.
		    	banUtilPath = banUtilPath.replaceAll("/", "\\\\");
		    	String winStatusCmd = "Powershell.exe -executionpolicy remotesigned";
		    	winStatusCmd+=" -file "+banUtilPath+"\\esmGetFromWeb.ps1";
		    	winStatusCmd+=" -url "+winHttpCmd+" -outfile "+banUtilPath+"\\esm_status.log";
		    	CMResources.PROPERTIES.setProperty("banner.send.status.cmd", winStatusCmd);
		    }
		
			int exitStatus = new CMInstaller(pathToPropFiles+"sendstatus.inst").beginInstallation();
			if(exitStatus!=0) {
				return -1;
			}	
			CMResources.PROPERTIES.removeProperty("banner.send.status.cmd");	
			CMResources.PROPERTIES.removeProperty("banner.send.status.cmd.dnr");
			CMResources.PROPERTIES.removeProperty("banner.send.status.cmd.nodnr");	
		}
		return 0;
	}
  
	/**
	 * Walks a directory tree and stores each file and each subdirectory as esmlinks.<name>, mapped
	 * to the cygdrive prefix plus its absolute path with backslashes turned into slashes and
	 * colons removed; "C:\h\x\f.txt" becomes "/cygdrive/C/h/x/f.txt". When two entries share a
	 * name, the last one visited wins; a missing directory is skipped, and cygdrive.name overrides
	 * the prefix.
	 */
	private static void getFilesRecursive(File dirPathFile) {
		String cygDriveName = "/cygdrive/";
		if (!dirPathFile.exists()) {
			return;
		}
		if(CMResources.PROPERTIES.getProperty("banner.cygdrive.name") != null) {
			cygDriveName = CMResources.PROPERTIES.getProperty("banner.cygdrive.name");
		}
		for (File locFile : dirPathFile.listFiles()) {
			if (locFile.isDirectory()) {
				getFilesRecursive(locFile);
			}
			CMResources.PROPERTIES.setProperty("banner.esmlinks."+ locFile.getName(),cygDriveName+  locFile.getAbsolutePath().replaceAll("\\\\", "/").replace(":", ""));             
		}
	}

	/**
	 * Returns -1 after logging each argument that is null; otherwise it walks <home>/<product> for
	 * each comma-separated licensed product and returns 0, even if some product folders do not
	 * exist.
	 */
	private static int getBannerFilesIntoProperties(String bannerHome,String licensedProduct) {
		if(bannerHome == null) {
			CMPrint.print("Banner home is null", Level.ERROR);
		}
		if(licensedProduct == null) {
			CMPrint.print("Banner LicenseProduct is null", Level.ERROR);
		}
		if(bannerHome == null || licensedProduct == null) {
			return -1;
		}
		for(String licProd:licensedProduct.split(",")) {
			getFilesRecursive(new File(bannerHome+"/"+licProd.trim()));
		}
		return 0;
    }

}
