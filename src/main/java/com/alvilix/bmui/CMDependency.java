package com.alvilix.bmui;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;

public class CMDependency {
	private String releaseMap;
	/**
	 * Keys are "Product Version": the product name, one space, then the version as written in the
	 * release map.
	 */
	private Hashtable<String,CMUpgradeObject> upgradeObjects; // key - product version
	
	//tla technology 5 digit version  
	public static Pattern tlaVrrffdd = Pattern.compile("([a-z]+)(\\d)(\\d\\d)(\\d\\d)(\\d\\d)?");
	//patchWithBuild - 1: actual patch without build number
	public static Pattern patchWithBuild = Pattern.compile("(.*_[a-z]+\\d\\d\\d\\d\\d(\\d\\d)?).*");
	
	/**
	 * The release map file is read once here. Later calls only use the objects built from it.
	 */
	public CMDependency (String releaseMap){
		this.releaseMap = releaseMap;
		createUpgradeObjects();
	}
	/**
	 * Return UpgradeObject for corresponding productVersion
	 * @param productVersion - Combination of product name and version delimited by a space. ( Product Version )
	 * @return - UpgradeObject for corresponding productVersion
	 */
	public CMUpgradeObject getUpgradeObject (String productVersion){
		CMUpgradeObject upgrade = upgradeObjects.get(productVersion);
		if (upgrade!=null)return upgrade;
		//search by version only if there is no space
		else if (productVersion.indexOf(" ")==-1) { 
			// Fallback for a bare version. Hashtable iteration order is unspecified, so when
			// several products share a version, any one of them may be returned.
			for (CMUpgradeObject u : upgradeObjects.values()){
				if (u.getVersion().equals(productVersion))
					return u;
			}			
		}
		return null;
	}
	
	public String getReleaseMap(){
		return releaseMap;
	}
	/**
	 * Get Required Upgrades and Patches required to get to requiredLevel
	 * @param requiredLevel list delimited by new line where each line has Product Version delimited by space
	 * @return ArrayList of UpgradeObjects required
	 */
	private ArrayList<CMUpgradeObject> getRequiredUpgrades(String requiredLevel) {
		String[] products = requiredLevel.split("\n");
		ArrayList<CMUpgradeObject> tempList = new ArrayList<CMUpgradeObject>();
		ArrayList<CMUpgradeObject> requiredUpgrades = new ArrayList<CMUpgradeObject>();
		
		//put the upgrade objects from required level into tempList
		for (String product : products) {
			if(getUpgradeObject(product)!=null) tempList.add(getUpgradeObject(product));
			else CMPrint.print("\nDependency information for "+ product + " not found in release map in "+ releaseMap+"\n",Level.WARN);
		}
		//iterate through the tempList and add all the dependent upgrades and patches in the same
		for (int i = 0; i < tempList.size(); i++) {
			CMUpgradeObject product =  tempList.get(i);
			ArrayList<String> dependsOn = product.getDependentUpgrades();
			dependsOn.addAll(product.getDependentPatches()); 
			if (dependsOn!=null){
				for (String s : dependsOn){
					CMUpgradeObject dependency = getUpgradeObject(s);
					if (dependency!=null) {
												
						// Both sides end in a newline, so the match stops at a whole line end:
						// "STU 8.1" does not match an installed "STU 8.10". The patch check below
						// uses a plain contains with no such anchor.
						if (dependency.isUpgrade() && !(CMResources.PROPERTIES.getProperty("banner.upgrades.installed.versions")+"\n").contains(dependency.getProduct()+ " " +removeBuildNumberAndTrailingZeroes(dependency.getVersion())+"\n")) {
							tempList.add(dependency);
						} else if (dependency.isPatch() && !CMResources.PROPERTIES.getProperty("banner.patches.installed.versions").contains(CMDependency.removeBuildNumberFromPatch(dependency.getVersion()))) {
							tempList.add(dependency);
						} else {
							CMPrint.print("\n"+dependency.getProduct()+ " " +dependency.getVersion()+" is already installed", Level.INFO);
						}
						continue;
					}
					dependency = new CMUpgradeObject();
					String productName = s.split(" ")[0];
					String versionNumber = s.split(" ")[1];
					// Patch rule, the same in createUpgradeObjects: a version with a lowercase
					// letter and no dot, or containing "tcc" in any case, is a patch. Anything
					// else is an upgrade.
					if ((versionNumber.matches(".*[a-z].*") && !versionNumber.contains(".")) || versionNumber.toLowerCase().contains("tcc")) {
						dependency.setPatch();
					} else {
						dependency.setUpgrade();
					}
					dependency.setProduct(productName);
					dependency.setVersion(versionNumber);
					//Check if the temporary upgrade is already installed
					if (dependency.isUpgrade() && !(CMResources.PROPERTIES.getProperty("banner.upgrades.installed.versions")+"\n").contains(dependency.getProduct()+ " " +removeBuildNumberAndTrailingZeroes(dependency.getVersion())+"\n")) {
						tempList.add(dependency);
						// A dependency missing from the release map is built here and cached under
						// "Product Version". Later lookups such as getRolledInto in
						// getInstallOrder then find it. The dependency text must contain a space,
						// or the split above throws.
						upgradeObjects.put(productName + " " + versionNumber, dependency);
					} else if (dependency.isPatch() && !CMResources.PROPERTIES.getProperty("banner.patches.installed.versions").contains(CMDependency.removeBuildNumberFromPatch(dependency.getVersion()))) {
						tempList.add(dependency);
						upgradeObjects.put(productName + " " + versionNumber, dependency);
					} else {
						CMPrint.print("\n"+dependency.getProduct()+ " " +dependency.getVersion()+" is already installed", Level.INFO);
					}
				}
			}
		}
		//Iterate in reverse and remove duplicates from the tempList and return in requiredUpgrades 
		for (int i = tempList.size()-1 ; i>=0; i--) {
			CMUpgradeObject upgrade = tempList.get(i);
			if(!requiredUpgrades.contains(upgrade)) requiredUpgrades.add(upgrade);
		}
		return requiredUpgrades;
	}
	/**
	 * Get Ordered List of Upgrades and patches to be installed / gurposted to get to the requiredLevel
	 * @param requiredLevel list delimited by new line where each line has Product Version delimited by space
	 * @return - ArrayList of the installOrder
	 */
	public ArrayList<String> getInstallOrder (String requiredLevel){
		
		CMPrint.print("\n\n\n###############################################\n",Level.INFO);
		CMPrint.print("\n-----GET INSTALL ORDER-----",Level.INFO);
		CMPrint.print("\nRequired Level:\n"+requiredLevel,Level.INFO);
		// Get all the required upgrades and patches
		ArrayList<CMUpgradeObject> requiredUpgrades = getRequiredUpgrades(requiredLevel);
		ArrayList<String> sequence = new ArrayList<String>();
		ArrayList<String> finalSequence = new ArrayList<String>();
		ArrayList<CMUpgradeObject> tempSequence = new ArrayList<CMUpgradeObject>();

		//Get all the product that have been rolled up but not installed as gurpostable
		CMResources.PROPERTIES.setProperty("banner.gurpostable.patches","");
		
		CMPrint.print("\nRequired Upgrades and Patches:\n", Level.INFO);

		for (CMUpgradeObject upgrade : requiredUpgrades) {
			CMPrint.print("\n" + upgrade.getProduct() + " " + upgrade.getVersion(), Level.INFO);
		}
		
		// Patches rolled into an upgrade that is already installed, but not installed themselves,
		// can be gurposted instead of installed.
		for (String upgrade : CMResources.PROPERTIES.getProperty("banner.upgrades.installed.versions").split("\n")) {
			
			CMUpgradeObject upgObj = getUpgradeObject(upgrade);
			if (upgObj != null) {
				for (String patch : upgObj.getRolledPatches()) {
					if (!CMResources.PROPERTIES.getProperty("banner.patches.installed.versions").contains(CMDependency.removeBuildNumberFromPatch(patch))) {
						CMPrint.print("\nPatch "+patch+" is rolled into upgrade "+upgrade+" which is already installed.\nThis patch can be gurposted\n",Level.INFO);
						CMResources.PROPERTIES.appendProperty("banner.gurpostable.patches", CMDependency.removeBuildNumberFromPatch(patch));
					}
				}
			}
		}
		
		//Separate upgrades and patches into temporary sequence
		for (CMUpgradeObject upg : requiredUpgrades) {
			//Upgrade is not installed
			if ((upg.isUpgrade() && !(CMResources.PROPERTIES.getProperty("banner.upgrades.installed.versions") + "\n").contains(upg.getProduct() + " " + CMDependency.removeBuildNumberAndTrailingZeroes(upg.getVersion()) + "\n"))) {
				tempSequence.add(upg);
			//Patch is not installed
			} else if ((upg.isPatch() && !CMResources.PROPERTIES.getProperty("banner.patches.installed.versions").contains(CMDependency.removeBuildNumberFromPatch(upg.getVersion())))) {
				tempSequence.add(upg);
			} else {
				CMPrint.print("\n" + upg.getProduct() + " " + upg.getVersion() + " is already installed", Level.INFO);
			}
		}
		
		CMPrint.print("\n###############################################\n\n\n",Level.INFO);	
		
		//Separate upgrades and patches
		for (CMUpgradeObject product : tempSequence) {
			if (product.isUpgrade()) {
				sequence.add("INSTALL:" + product.getProduct() + " " + product.getVersion());
				//Add rolled patches not installed in sequence if they are not already installed/ marked to be gurposted
				for (String patch : product.getRolledPatches()) {
					// Patches rolled into an upgrade about to be installed also become
					// gurpostable, unless they are already installed or already listed.
					if (!CMResources.PROPERTIES.getProperty("banner.patches.installed.versions").contains(CMDependency.removeBuildNumberFromPatch(patch)) && !CMResources.PROPERTIES.getProperty("banner.gurpostable.patches").contains(CMDependency.removeBuildNumberFromPatch(patch))) {
						CMPrint.print("\nPatch "+patch+" is rolled into upgrade "+product.getProduct()+" "+ product.getVersion()+ " which will be installed.\nThis patch can be gurposted\n",Level.INFO);
						CMResources.PROPERTIES.appendProperty("banner.gurpostable.patches", CMDependency.removeBuildNumberFromPatch(patch));
					}
				}
			}
			if (product.isPatch() && !CMResources.PROPERTIES.getProperty("banner.patches.installed.versions").contains(CMDependency.removeBuildNumberFromPatch(product.getVersion()))) {
				if (CMResources.PROPERTIES.getProperty("banner.gurpostable.patches").contains(CMDependency.removeBuildNumberFromPatch(product.getVersion()))) {
					sequence.add("GURPOST:" + product.getProduct() + " " + product.getVersion());
				} else {
					sequence.add("INSTALL:" + product.getProduct() + " " + product.getVersion());
				}
			}
		}
				
		String displayString = "";
		//remove rolled in upgrades and patches
		for (String product : sequence) {
			//if the product is gurpostable add it to the finalSequence without checking rolled in dependencies
			if (!product.startsWith("INSTALL:")) {
				finalSequence.add(product);
			} else {
				product = product.substring("INSTALL:".length());
				
				// Every entry was built from an object held in upgradeObjects under "Product
				// Version", so this lookup finds it.
				String rolledInto = getUpgradeObject(product).getRolledInto();
				if (rolledInto != null) {
					// Only the direct rolled-into link is checked here. resolveCascadedRolledIn
					// below follows the whole chain.
					if (((CMResources.PROPERTIES.getProperty("banner.upgrades.installed.versions") + "\n").contains(CMDependency.removeBuildNumberAndTrailingZeroes(rolledInto) + "\n")) || requiredUpgrades.contains(getUpgradeObject(rolledInto))) {
						if (getUpgradeObject(product).isUpgrade()) {
							displayString += "\nUpgrade " + product + " is rolled into upgrade " + rolledInto + " which is already installed or will be installed.\nThis upgrade can be skipped\n";
						} else {
							displayString += "\nPatch " + product + " is rolled into upgrade " + rolledInto + " which is already installed or will be installed.\nThis patch will be gurposted\n";
							finalSequence.add("GURPOST:" + product);//converting installable patch to gurposted patch
						}
					} else {
						finalSequence.add("INSTALL:" + product);
					}
				} else {
					finalSequence.add("INSTALL:" + product);
				}
			}
		}
		if(displayString!=""){
			CMPrint.print("\n\n\n###############################################"+displayString,Level.INFO);
			CMPrint.print("###############################################\n\n\n",Level.INFO);
		}
			
		//resolve rolled in's and add it to final Sequence
		finalSequence = CMResources.DEPENDENCY.resolveCascadedRolledIn(finalSequence);
			
			
		//if called by Admin Console, patches get the vrrffdd version
		if (CMResources.PROPERTIES!=null && CMResources.PROPERTIES.getProperty("banner.calledby.adminconsole")!=null  && CMResources.PROPERTIES.getProperty("banner.calledby.adminconsole").equals("yes"))
			return getInstallOrderWithPatchVrrffdd(resolveDependencies(finalSequence));
		
		//Remove the products which are not licensed 
		ArrayList<String> tempUpgradeToList = new ArrayList<String>();
		for (String s : finalSequence){
			String productNameWithVer = s.split(":")[1];
			if (productNameWithVer.trim().equals("")) continue; // just in case there is an empty line
			// Only products whose license property is the empty string are kept. Any other value
			// moves the product to PRODUCTS_NOT_LICENSED.
			if (CMResources.PROPERTIES.getProperty("banner."+productNameWithVer.split(" ")[0]+".license").equals("")) {
				tempUpgradeToList.add(s);
			} else { 
				CMResources.PRODUCTS_NOT_LICENSED.add(productNameWithVer);
			}
		} 
		
		//create the final install order
		finalSequence.clear();
		finalSequence.addAll(tempUpgradeToList);
		
		// resolve dependencies and return install order
		return resolveDependencies(finalSequence);
	}

	/**
	 * Remove Build Number and Trailing Zeroes from the version provided
	 * @param version product version
	 * @return modified product version
	 */
	public static String removeBuildNumberAndTrailingZeroes (String version){
		// Build numbers and padding zeroes are stripped for comparison with the installed list.
		// More than five dot parts drops the last one, then trailing ".0" parts go while over two
		// parts remain: "8.5.0.0.0.12" becomes "8.5.0.0.0", then "8.5". "8.0" stays "8.0".
		if (version.split("\\.").length>5) version = version.substring(0,version.lastIndexOf("."));
		while (version.split("\\.").length>2 && version.matches(".*\\.0$")) {
			version = version.substring(0,version.lastIndexOf("."));
		}
		return version;
	}
	/**
	 * Returns the version provided unchanged
	 * @param version product version
	 * @return the same product version
	 */
	public static String removeTrailingZeroes (String version){
		return version;
	}
	/**
	 * Remove the Build Number from Patch with Build Number
	 * @param version - patch version with Build Number On
	 * @return - Modified version
	 */
	public static String removeBuildNumberFromPatch (String version){
		// The greedy match keeps text up to the last "_letters" followed by five or seven digits.
		// "pcr_stu80501_7" gives "pcr_stu80501". Input that does not match is returned as it is.
		Matcher m = patchWithBuild.matcher(version);
		if (m.matches()){
			return m.group(1);
		}
		else return version;
	}
	
	private String getVrrffdd (String product, String patchId){
		//patchAndBuild - 1:actual patch without build id 2:optional dd digits 3:build id only
		Pattern patchAndBuild = Pattern.compile("(.*_[a-z]+\\d\\d\\d\\d\\d(\\d\\d)?)_(.*)");
		Matcher mat = patchAndBuild.matcher(patchId);
		String buildId = "";
		if (mat.matches()){
			patchId = mat.group(1);
			if (!mat.group(3).trim().equals("")) buildId = mat.group(3).trim();
		}
		
		String [] parts = patchId.split("_");
		String tlaVrrffdd = parts[parts.length-1];
		Matcher m = CMDependency.tlaVrrffdd.matcher(tlaVrrffdd);
		if (m.matches()){

			String v = m.group(2);
			String rr = m.group(3);
			String ff = m.group(4);
			String dd = m.group(5);
			String vrrffdd = "";
			// Each group loses at most one leading zero. "pcr_stu8050102_15" gives v=8, rr=05,
			// ff=01, dd=02 and build 15, which becomes "8.5.1.2.15". Without dd or a build,
			// "pcr_stu80501" gives "8.5.1".
			vrrffdd += v.startsWith("0")?v.substring(1):v; 
			vrrffdd += ".";
			vrrffdd += rr.startsWith("0")?rr.substring(1):rr; 
			vrrffdd += ".";
			vrrffdd += ff.startsWith("0")?ff.substring(1):ff;
			if (dd!=null){
				vrrffdd += ".";
				vrrffdd += dd.startsWith("0")?dd.substring(1):dd; 
			}
			//add build id to vrrffdd if there is one
			return vrrffdd+(buildId.equals("")?"":("."+buildId));
				
		} else{
			CMPrint.print("\n"+patchId+" does not match pattern "+CMDependency.tlaVrrffdd.toString()+"\n",Level.ALL);
			return patchId;
		}
	}
	
	private ArrayList<String> getInstallOrderWithPatchVrrffdd(ArrayList<String> installOrder){
		ArrayList<String> result = new ArrayList<String>();
		
		for (String s : installOrder){
			String prodVer = s.split(":")[1];
			String product = prodVer.trim().split("\\s+")[0];
			String version = prodVer.trim().split("\\s+")[1];
			
			if (version.matches(".*[a-z].*") && !version.contains(".")) {
				result.add(s.split(":")[0]+":"+product+" "
						+ getVrrffdd(product,version)+" "+version);
			} else {
			result.add(s.split(":")[0]+":"+product+" "+removeTrailingZeroes(version));
			}
		}
		
		return result;		
	}

	/**
	 * Resolve Dependencies of upgrades and patches and add them in installation order
	 * @param listOfUpgrades entries prefixed with INSTALL: or GURPOST:
	 * @return the reordered list
	 */
	private ArrayList<String> resolveDependencies (ArrayList<String> listOfUpgrades){
		CMPrint.print("\n\n\n###############################################",Level.INFO);
		CMPrint.print("\nList Of Upgrades:",Level.INFO);
		CMPrint.print("\n-----------------\n",Level.INFO);
		for (String s : listOfUpgrades)	CMPrint.print(s+"\n",Level.INFO);
		CMPrint.print("###############################################\n\n\n",Level.INFO);
		
		CMPrint.print("\n\n\nResolving dependencies if any...\n", Level.INFO);
		for (int i = 0; i<listOfUpgrades.size();i++){
			String upgrade = listOfUpgrades.get(i);

			if(upgrade.startsWith("GURPOST:")){
				
				CMUpgradeObject upgObject = getUpgradeObject(upgrade.substring("GURPOST:".length())); 
				if(upgObject!=null){
					String rolledInto = upgObject.getRolledInto();
					if (rolledInto!=null){
						// A GURPOST entry must come after the INSTALL of the upgrade it is rolled
						// into, so it is moved to just after that install if the install is later
						// in the list.
						int positionInList = listOfUpgrades.indexOf("INSTALL:"+rolledInto);
						if (positionInList!=-1 && positionInList > i) {
							listOfUpgrades.add(positionInList+1, upgrade);
							listOfUpgrades.remove(i);
							return resolveDependencies(listOfUpgrades);
						}
					}
				}
			}
		}
			
		for (int i = 0; i<listOfUpgrades.size();i++){
			String upgrade = listOfUpgrades.get(i);
			// "INSTALL:" and "GURPOST:" are both eight characters, so this substring strips either
			// prefix.
			CMUpgradeObject upgradeObject = getUpgradeObject(upgrade.substring("INSTALL:".length()));
			ArrayList<String> dependentUpgrades = new ArrayList<String>();
			if(upgradeObject!=null){
				dependentUpgrades.addAll(upgradeObject.getDependentUpgrades());
				dependentUpgrades.addAll(upgradeObject.getDependentPatches());
			}
			for (String upgradeDependentOn : dependentUpgrades){
				CMUpgradeObject objectDependentOn = getUpgradeObject(upgradeDependentOn);
				if(objectDependentOn!=null){
					String rolledInto = objectDependentOn.getRolledInto(); 

					for (int j = i+1; j<listOfUpgrades.size(); j++){
						String laterUpgrade = listOfUpgrades.get(j);
						laterUpgrade = laterUpgrade.substring("INSTALL:".length());
						// An upgrade dependency counts as met by a later entry that is the
						// dependency itself, the upgrade it is rolled into, or any upgrade in its
						// rolled-up chain. The entry is then moved to just after that later entry.
						if (objectDependentOn.isUpgrade() && (laterUpgrade.equals(rolledInto) || laterUpgrade.equals(upgradeDependentOn) || ( objectDependentOn.getRolledUpgrade()!=null && (objectDependentOn.getRolledUpgrade().contains(laterUpgrade))))) {
							listOfUpgrades.add(j+1, upgrade);
							listOfUpgrades.remove(i);
							// Each move restarts the whole scan from the first entry, so positions
							// found earlier never go stale.
							return resolveDependencies(listOfUpgrades);
						} else if (objectDependentOn.isPatch() && upgradeDependentOn.indexOf(laterUpgrade)!=-1) {
							listOfUpgrades.add(j+1, upgrade);
							listOfUpgrades.remove(i);
							return resolveDependencies(listOfUpgrades);
						}
							
					}
				}
			}
		}
		return listOfUpgrades;
	}
	/**
	 * Create a hashtable for product and version to upgrade object
	 */
	private void createUpgradeObjects (){
		upgradeObjects = new Hashtable<String, CMUpgradeObject>();
		// Release map lines: "Product : version" starts a new object. "Product = v1,v2" adds
		// dependencies to the current object, with "trzname = x" as a special case. "Product >
		// version" sets the rolled-into target. A dependency or rolled line must follow a product
		// line, since upgrade is null until one is read.
		Pattern forProduct = Pattern.compile("^(\\w*)\\s*:\\s*(.*)");
		Pattern dependency = Pattern.compile("^(\\w*)\\s*=\\s*(.*)");
		Pattern rolled = Pattern.compile("^(\\w*)\\s*>\\s*(.*)");
		Pattern trzName = Pattern.compile("^trzname\\s*=\\s*(.*)", Pattern.CASE_INSENSITIVE);
		Matcher matcher = null;
		String line = "";
		String productName = "";
		String versionNumber = "";
		CMUpgradeObject upgrade = null;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(releaseMap));
			while ((line = br.readLine()) != null) {
				if(line.startsWith("#")) continue; //ignore the commented lines	
				//read line for the product characteristic
		    	matcher = forProduct.matcher(line);
		    	if (matcher.matches()) {
		    		productName = matcher.group(1);
		    		versionNumber = matcher.group(2).trim();
					upgrade = new CMUpgradeObject();
					upgradeObjects.put(productName+" "+versionNumber, upgrade);
					if ((versionNumber.matches(".*[a-z].*") && !versionNumber.contains(".")) || versionNumber.toLowerCase().contains("tcc")) {
						upgrade.setPatch();
					} else {
						upgrade.setUpgrade();
					}
					upgrade.setProduct(productName);
					upgrade.setVersion(versionNumber);
					continue;
				}
		    	//read line for the dependency
		    	matcher = dependency.matcher(line);
		    	if (matcher.matches()) {
		    		// A trzname line also matches the dependency pattern, so it is caught here
		    		// before being split into versions.
		    		Matcher trz = trzName.matcher(line);
		    		if (trz.matches()) {
			    		upgrade.setTrzName(trz.group(1).trim());
		    			continue;
		    		}
		    		String[] versions = matcher.group(2).trim().split(",");
		    		for (String s: versions){
		    			if ((s.matches(".*[a-z].*") && !s.contains(".")) || s.toLowerCase().contains("tcc")) {
		    				upgrade.setDependentPatch(matcher.group(1) + " " + s.trim());
		    			} else {
		    				upgrade.setDependentUpgrade(matcher.group(1)+" "+s.trim());	
		    			}
		    		}
		    	}
		    	matcher = rolled.matcher(line);
		    	if (matcher.matches()) {
		    		upgrade.setRolledInto(matcher.group(1)+" "+matcher.group(2).trim());	
		    	}
				
		 	}
		    Set<String> keys = upgradeObjects.keySet();
		    for(String key: keys){
		    	CMUpgradeObject upgObj = upgradeObjects.get(key);
		    	ArrayList<String> rolledInList = new ArrayList<String>();
		    	// Follows rolled-into links and records each target. With A > B and B > C, A gets
		    	// [B, C]. The walk stops at a self-link or a target missing from the map.
		    	while(true){
		    		if(upgObj.getRolledInto()!=null && !upgObj.getRolledInto().equalsIgnoreCase(upgObj.getProduct()+" "+upgObj.getVersion())){
		    			rolledInList.add(upgObj.getRolledInto());
		    			if(upgradeObjects.get(upgObj.getRolledInto())!=null)
		    				upgObj = upgradeObjects.get(upgObj.getRolledInto());
		    			else 
		    				break;
		    		}
		    		else{
		    			break;
		    		}
		    	}
		    	
		    	upgObj = upgradeObjects.get(key);
		    	upgObj.setRolledUpgrade(rolledInList);
		    	upgradeObjects.put(key, upgObj);
		    }
		} catch (FileNotFoundException e) {
			// Read failures are only logged. upgradeObjects stays empty or holds what was read
			// before the error.
			CMPrint.print("\n"+e.getMessage()+"\n",Level.FATAL);
		} catch (IOException e) {
			CMPrint.print("\n"+e.getMessage()+"\n",Level.FATAL);
		} finally {
			try {
				if(br!=null)br.close();
			} catch (IOException e) {
				CMPrint.print("\n"+e.getMessage()+"\n",Level.FATAL);
			}
		}
		// Registers each patch on the object it is rolled into. A target missing from the map is
		// passed over, as the rolled-into walks do.
		for (CMUpgradeObject u : upgradeObjects.values()){
			if(u.isPatch()){
				String patch = u.getProduct()+" "+u.getVersion();
				
				if (u.getRolledInto()!=null && getUpgradeObject(u.getRolledInto())!=null)
					getUpgradeObject(u.getRolledInto()).setRolledPatch(patch);
			}
		}
		CMPrint.print("\n\n\n###############################################\n",Level.ALL);		
		CMPrint.print("\n-----CREATED UPGRADE OBJECTS-----\n",Level.ALL);
		if (CMResources.LOG_LEVEL==Level.ALL){
			for (CMUpgradeObject u : upgradeObjects.values()){
				u.printProperties();
			}
		}
		CMPrint.print("\n###############################################\n\n\n",Level.ALL);
		
	}

	public ArrayList<String> resolveCascadedRolledIn(ArrayList<String> upgrades){
		CMPrint.print("###############################################",Level.TRACE);
		CMPrint.print("\nResolving Cascaded Rolled-In dependencies",Level.TRACE);
		ArrayList<String> tempUpgrades = new ArrayList<String>();
		String displayString = "";
		
		for (String product : upgrades) {
			if (!product.startsWith("INSTALL:")) {
				tempUpgrades.add(product);
			} else {
				product = product.substring("INSTALL:".length());
				String rolledInto = getUpgradeObject(product).getRolledInto();
				CMPrint.print("\n###############################################",Level.TRACE);
				CMPrint.print("\nFollowing product is being processed :- "+product,Level.TRACE);
				CMPrint.print("\n###############################################",Level.TRACE);
				String state = "install";
				while (rolledInto != null) {
					CMPrint.print("\nCurrent product is rolled into "+rolledInto,Level.TRACE);
					// Walks the rolled-into chain. If any link is installed or listed for INSTALL,
					// an upgrade is dropped and a patch becomes GURPOST. The walk stops at a link
					// missing from the map.
					if (((CMResources.PROPERTIES.getProperty("banner.upgrades.installed.versions") + "\n").contains(CMDependency.removeBuildNumberAndTrailingZeroes(rolledInto) + "\n")) ||	upgrades.contains("INSTALL:"+rolledInto)) {
						if (getUpgradeObject(product).isUpgrade()) {
							displayString += "\nUpgrade " + product + " is rolled into upgrade " + rolledInto + " which is already installed or will be installed.\nThis upgrade can be skipped\n";
							state = "Dont Install";
						} else {
							displayString += "\nPatch " + product + " is rolled into upgrade " + rolledInto + " which is already installed or will be installed.\nThis patch will be gurposted\n";
							tempUpgrades.add("GURPOST:" + product);
							state = "Dont Install";
						}
						break;
					}
					CMPrint.print("\nUpgrade being processed is "+rolledInto,Level.TRACE);
					// This reads getRolledInto on a link known to exist, to step one level up the
					// chain.
					if(getUpgradeObject(rolledInto)!=null)
						rolledInto = getUpgradeObject(rolledInto).getRolledInto();
					else 
						break;
				}
				if (state.equals("install")){
						tempUpgrades.add("INSTALL:" + product);
				}
			}
		}	
		if(displayString!=null && displayString!=""){
			CMPrint.print("\n\n\n###############################################"+displayString,Level.TRACE);
			CMPrint.print("###############################################\n\n\n",Level.TRACE);
		}
		return tempUpgrades;
	}
	/**
	 * Removes rolled up patches/releases from the available release list
	 * @param availReleases list delimited by new line where each line has Product Version delimited by space
	 * @param debugLevel : if null or empty, it is in silent mode i.e. nothing is printed to console. 
	 * 						just the output is returned
	 * 						if trace, the progress is printed to console.
	 * @return releases still available for installation
	 */
	public ArrayList<String> removeRollupsFromAvailable (String availReleases, String debugLevel) {
		// Only "trace", in any case, prints progress. Any other level, including this default,
		// runs silently.
		if (debugLevel == null || debugLevel.isEmpty()) debugLevel = "DEBUG";
		ArrayList<String> finalReleaseList = new ArrayList<String>();
		
		//made temporary arraylist of required upgrade objects from available release list
		String[] products = availReleases.split("\n");
		String warnings = "";
		ArrayList<CMUpgradeObject> tempList = new ArrayList<CMUpgradeObject>();
		
		if (debugLevel!=null && debugLevel.equalsIgnoreCase("trace")) System.out.println("\nInitial available release list is \n" + availReleases);
		
		//put the upgrade objects from the available release list into tempList
		for (String product : products) {
			tempList.add(getUpgradeObject(product));
			if(getUpgradeObject(product)==null){
				tempList.add(getUpgradeObject(product));
				if (debugLevel!=null && debugLevel.equalsIgnoreCase("trace")) System.out.println("\nDependency information for "
					+ product + " not found in release map in "
					+ releaseMap + "\n");
				
				warnings += "\nDependency information for "
						+ product + " not found in release map in "
						+ releaseMap + "\n";
			}
		}
		// now go through the whole list and see what upgrades are not yet applied to the database, keep those in the final list
		for (CMUpgradeObject product: tempList) {
			// Products not in the release map give null entries, and those are skipped.
			if (product == null) continue;
			String rolledInto = product.getRolledInto();
			String available = "yes";
			if (debugLevel!=null && debugLevel.equalsIgnoreCase("trace")) {
				System.out.println("\n###############################################");
				System.out.println("Following release is being processed :- "+product.getProduct()+" "+product.getVersion());
				System.out.println("###############################################");
			}
			while (rolledInto != null) {
				if (debugLevel!=null && debugLevel.equalsIgnoreCase("trace")) System.out.println("Current release is rolled into "+rolledInto);
				// A release is unavailable once any link in its rolled-into chain is installed,
				// whether as an upgrade or as a patch.
				if (((CMResources.PROPERTIES.getProperty("banner.upgrades.installed.versions") + "\n").contains(CMDependency.removeBuildNumberAndTrailingZeroes(rolledInto) + "\n")) ||	((CMResources.PROPERTIES.getProperty("banner.patches.installed.versions") + "\n").contains(CMDependency.removeBuildNumberAndTrailingZeroes(rolledInto) + "\n"))) {
					if (debugLevel!=null && debugLevel.equalsIgnoreCase("trace")) System.out.println("Release "+product.getProduct()+" "+product.getVersion()+" is rolled into "+rolledInto+" which is already installed so this release will not be available for installation");
					available="no";
					break;
				}
				if (debugLevel!=null && debugLevel.equalsIgnoreCase("trace")) System.out.println("Release being processed is "+rolledInto);
				if(getUpgradeObject(rolledInto)!=null){
					// Only a direct self-link is detected as a cycle.
					if(getUpgradeObject(rolledInto).getRolledInto()!=null 
							&& getUpgradeObject(rolledInto).getRolledInto().equalsIgnoreCase(rolledInto)){
						if (debugLevel!=null && debugLevel.equalsIgnoreCase("trace")) System.out.println("Cyclic dependency detected with "+rolledInto);
						warnings += "\nCyclic dependency detected with "+rolledInto;
						break;
					}
					else rolledInto = getUpgradeObject(rolledInto).getRolledInto();
				}
				else {
					if (debugLevel!=null && debugLevel.equalsIgnoreCase("trace")) System.out.println("The release did not have a CMUpgradeObject defined for it "+rolledInto);
					warnings += "\nThe release did not have a CMUpgradeObject defined for it "+rolledInto;
					break;
				}
			}
			if (available.equalsIgnoreCase("yes")) {
				finalReleaseList.add(product.getProduct()+" "+product.getVersion());
			}
		}
		if (debugLevel!=null && debugLevel.equalsIgnoreCase("trace") && warnings!=null && !warnings.isEmpty()) System.out.println("The Following inconsistencies were found during the rollups elimination process\n"+warnings);
		if (debugLevel!=null && debugLevel.equalsIgnoreCase("trace")) System.out.println("The final release list is \n"+finalReleaseList);
		
		return finalReleaseList;
	}
	
}
