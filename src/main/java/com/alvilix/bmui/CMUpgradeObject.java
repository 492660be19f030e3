/*
 * Describes one product release as either a patch or an upgrade, with its version, the release it
 * was rolled into, a name kept in trzName, and lists of related patch and upgrade names. Setters
 * fill the record and add names to the lists. When a licensed-products property is set, the
 * getters for dependent patches, dependent upgrades and rolled upgrades filter names through the
 * shared CMResources properties and dependency lookup, recording excluded names in
 * CMResources.PRODUCTS_NOT_LICENSED. printProperties logs the record at INFO level.
 */
package com.alvilix.bmui;

import java.util.ArrayList;

import org.apache.log4j.Level;

public class CMUpgradeObject {

  private String product;
  private String version;
  private String rolledInto;
  private String trzName;
  private boolean patch;
  private boolean upgrade;
  private ArrayList<String> dependentPatches;
  private ArrayList<String> dependentUpgrades;
  private ArrayList<String> rolledPatches;
  /**
   * Unlike the other three lists, the constructor leaves this null until setRolledUpgrade supplies
   * a list, so its readers check for null.
   */
  private ArrayList<String> rolledUpgrade;

  public CMUpgradeObject() {

    /* Patches and Upgrades which depend on this */

    dependentPatches = new ArrayList<String>();
    dependentUpgrades = new ArrayList<String>();

    /* Patches which is rolledInto this upgrade*/
    rolledPatches = new ArrayList<String>();
  }

  /**
   * setPatch and setUpgrade clear each other's flag, so at most one is true; before either is
   * called both are false.
   */
  public void setPatch(){
    patch = true;
    upgrade = false;
  }

  public void setUpgrade(){
    upgrade = true;
    patch = false;
  }

  public void setProduct(String prod) {
    this.product = prod;
  }

  public void setVersion(String ver){
    this.version = ver;
  }

  public void setRolledInto(String upgrade){
    this.rolledInto = upgrade;
  }

  public void setTrzName(String trz) {
    this.trzName = trz;
  }

  public void setDependentPatch(String patch){
    dependentPatches.add(patch);
  }

  public void setDependentUpgrade(String upgrade){
    dependentUpgrades.add(upgrade);
  }

  public void setRolledPatch(String patch){
    rolledPatches.add(patch);
  }

  /**
   * Without a banner.licensed.products property the internal list itself is returned. Otherwise a
   * new list keeps each name that has no object in CMResources.DEPENDENCY or whose
   * banner.<product>.license property is the empty string; for example a patch of product P is
   * kept when banner.P.license is empty. Every other name is added to PRODUCTS_NOT_LICENSED, and
   * this is done again on every call.
   */
  public ArrayList<String> getDependentPatches() {
    if(CMResources.PROPERTIES.getProperty("banner.licensed.products") == null){
      return dependentPatches;
    }

    ArrayList<String> temp = new ArrayList<String>();
    for (String s : dependentPatches) {
      CMUpgradeObject u = CMResources.DEPENDENCY.getUpgradeObject(s);
      if(u == null || CMResources.PROPERTIES.getProperty("banner."+u.getProduct()+".license").equals("")){
        temp.add(s);
      }else{
        CMResources.PRODUCTS_NOT_LICENSED.add(s);
      }
    }
    return temp;
  }

  /**
   * Applies the same license filter as getDependentPatches to the dependent upgrades.
   */
  public ArrayList<String> getDependentUpgrades() {
    if(CMResources.PROPERTIES.getProperty("banner.licensed.products") == null){
      return dependentUpgrades;
    }

    ArrayList<String> temp = new ArrayList<String>();
    for (String s : dependentUpgrades) {
      CMUpgradeObject u = CMResources.DEPENDENCY.getUpgradeObject(s);
      if(u == null || CMResources.PROPERTIES.getProperty("banner."+u.getProduct()+".license").equals("")){
        temp.add(s);
      }else{
        CMResources.PRODUCTS_NOT_LICENSED.add(s);
      }
    }
    return temp;
  }

  public ArrayList<String> getRolledPatches() {
    return rolledPatches;
  }
  
  public boolean isPatch(){
    return patch;
  }

  public boolean isUpgrade(){
    return upgrade;
  }

  public String getRolledInto() {
    return this.rolledInto;
  }

  public String getProduct() {
    return this.product;
  }

  public String getVersion() {
    return this.version;
  }

  public String getTrzName(){
    return this.trzName;
  }

  public void printProperties(){
    // An object with neither flag set is reported as a patch.
    String type = (upgrade?"upgrade":"patch");
    CMPrint.print("\n\nProduct:"+product+" "+version+" is a "+type,Level.INFO);
    if(rolledInto != null){
      CMPrint.print("\nRolled into "+rolledInto,Level.INFO);
    }
    if(!dependentPatches.isEmpty()){
      CMPrint.print("\nPatches dependent on :-",Level.INFO);
      for(String s : dependentPatches){
        CMPrint.print("\n"+s,Level.INFO);
      }
    }
    if(!dependentUpgrades.isEmpty()){
      CMPrint.print("\nUpgrades dependent on :-",Level.INFO);
      for(String s: dependentUpgrades){
        CMPrint.print("\n"+s,Level.INFO);
      }
    }

    if (rolledUpgrade != null) {
      CMPrint.print("\nUpgrades rolled into list :-", Level.INFO);
      for (String s : rolledUpgrade) {
        CMPrint.print("\n" + s, Level.INFO);
      }
    }

    if(!rolledPatches.isEmpty()){
      CMPrint.print("\nPatches rolled into this :-",Level.INFO);
      for(String s : rolledPatches){
        CMPrint.print("\n"+s,Level.INFO);
      }
    }
    CMPrint.print("\nTRZ : "+trzName,Level.INFO);
  }

  /**
   * Same filter as getDependentPatches, except that a null list is returned as null before any
   * lookup.
   */
  public ArrayList<String> getRolledUpgrade() {
    if(CMResources.PROPERTIES.getProperty("banner.licensed.products") == null || rolledUpgrade == null){
      return rolledUpgrade;
    }
    
    ArrayList<String> temp = new ArrayList<String>();
    for (String s : rolledUpgrade) {
      CMUpgradeObject u = CMResources.DEPENDENCY.getUpgradeObject(s);
      if(u == null || CMResources.PROPERTIES.getProperty("banner."+u.getProduct()+".license").equals("")){
        temp.add(s);
      }else{
        CMResources.PRODUCTS_NOT_LICENSED.add(s);
      }
    }
    return temp;
  }

  /**
   * Stores a reference to the caller's list rather than a copy, so later changes to that list show
   * here.
   */
  public void setRolledUpgrade(ArrayList<String> rolledUpgrade) {
    this.rolledUpgrade = rolledUpgrade;
  }
  
}
