package com.alvilix.bmui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class is used to store all information regarding the state of the upgrade when saved to disk.
 * Specifically, this tells what upgrade was running at the time, what instruction was being executed,
 * at what line number that instruction was on, and what the offset was.
 */
public final class CMRestartInfo implements Serializable{
    
    /**
     * Serial version UID, used for serializing objects.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * The md5 checksum of the binary file containing all upgrades/patches.
     */
    private final String checkSum;
    
    /**
     * The line number of the last line of the last instruction that got started.
     */
    private int lineNumber;
    
    /**
     * The name of the upgrade which was running at the time of a failure or a halt.
     */
    private String instruction;
    
    /**
     * The name of the step which was running at the time of a failure or a halt.
     * 
     */
    private String step;
    
    /**
     * Used to specify the offset of the executor in which a failure occurred. 0-indexed. 
     */
    private int offset;
    
    /**
     * The name of the upgrade file that the user specified, .tar or .bin
     */
    private final String upgrade;

    /**
     * @param lineNumber the lineNumber to set
     */
    public void setLineNumber(int lineNumber) {
	// Does nothing unless banner.cmrestartinfo.methods.enabled is present. CMResources.PROPERTIES
	// must be non-null before any setter is called.
	if (CMResources.PROPERTIES.getProperty("banner.cmrestartinfo.methods.enabled") == null)
	    return;
        this.lineNumber = lineNumber;
    }

    /**
     * @param instruction the instruction to set
     */
    public void setInstruction(String instruction) {
	if (CMResources.PROPERTIES.getProperty("banner.cmrestartinfo.methods.enabled") == null)
	    return;
        this.instruction = instruction;
    }
    
    /**
     * @param step the step to set
     */
    public void setStep(String step) {
	if (CMResources.PROPERTIES.getProperty("banner.cmrestartinfo.methods.enabled") == null)
	    return;
        this.step = step;
    }

    
    /**
     * @param offset the offset (from start of instruction, of commands) to set
     */
    public void setOffset(int offset) {
	if (CMResources.PROPERTIES.getProperty("banner.cmrestartinfo.methods.enabled") == null)
	    return;
	this.offset = offset;
    }


    
    /**
     * Accessor for serialVersionUID
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }
    
    /**
     * Accessor for checkSum
     */
    public String getCheckSum() {
        return checkSum;
    }

    /**
     * Accessor for lineNumber
     */
    public int getLineNumber() {
        return lineNumber;
    }
    
    /**
     * Accessor for instruction
     */
    public String getInstruction() {
        return instruction;
    }

    /**
     * Accessor for step
     */
    public String getStep() {
        return step;
    }
    
    
    /**
     * Accessor for offset
     */
    public int getOffset() {
        return offset;
    }

    /**
     * Accessor for upgrade
     */
    public String getUpgrade() {
        return upgrade;
    }

    
    /**
     * Overriding toString method. Returns a string representing all member's information.
     */
    @Override
    public String toString(){
	return "CMRestartInfo [checkSum=" + checkSum + ", lineNumber=" + lineNumber + ", instruction=" + instruction + 
		", step=" + step + ", offset=" + offset
	+ ", upgrade=" + upgrade + "]";
    }
    
    /**
     * Constructor for CMRestartInfo. 
     * @param checkSum The md5 checksum of the binary file containing all upgrades/patches.
     * @param upgrade The name of the upgrade file that the user specified.
     */
    public CMRestartInfo(String checkSum, String upgrade){
	// A new object starts at line 0, offset 0, with empty instruction and step. checkSum and
	// upgrade cannot change after construction.
	this.checkSum = checkSum;
	this.lineNumber = 0;
	this.instruction = "";
	this.step = "";
	this.offset = 0;
	this.upgrade = upgrade;
    }
    
    /**
     * Method to compute the MD5 checksum of the specified file.
     * @param pathToFile The path (not including the file name) to the file whose MD5 checksum is to be computed.
     * @param file The name of the file whose MD5 checksum is to be computed.
     * @return The computed MD5 checksum for file, or null if the file could not be located or read, or an MD5 
     * algorithm could not be found.
     */
    public static String md5sum(String pathToFile, String file) {
	// The digest is built by concatenation from an empty string. Every failure path replaces it
	// with null.
	String md5sum = "";
	FileInputStream fis = null;

	try {
	    // Create a stream to read the binary file
	    fis = new FileInputStream(new File(pathToFile, file));
	    // Create a MD5 message digest
	    MessageDigest md = MessageDigest.getInstance("MD5");
	    byte[] buffer = new byte[8192];
	    int bytesRead;
	    // Update the message digest
	    while ((bytesRead = fis.read(buffer)) > 0)
		md.update(buffer, 0, bytesRead);
	    // Complete the hash computation
	    byte[] hash = md.digest();

	    // Generate MD5 message digest
	    for (int i = 0; i < hash.length; i++)
		md5sum += Integer.toString((hash[i] & 0xff) + 0x100, 16).substring(1);
	} catch (FileNotFoundException e) {
	    System.err.println("\nFile " + file + " not found at " + pathToFile + ".\n");
	    md5sum = null;
	    e.printStackTrace();
	} catch (NoSuchAlgorithmException e) {
	    System.err.println("\nMD5 algorithm not found for MessageDigest.\n");
	    md5sum = null;
	    e.printStackTrace();
	} catch (IOException e) {
	    System.err.println("\nFile " + file + " at " + pathToFile + " could not be read.\n");
	    md5sum = null;
	    e.printStackTrace();
	} finally {
	    try {
		if (fis != null)
		    fis.close();
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}
	return md5sum;
    }
    
    /**
     * Method to serialize a CMRestartInfo object to disk. There is only one restart object per installation.
     * @param pathToInst The directory in which to place the restart object, generally the BMUI installation home.
     * @return 0 if successful. -1 if not.
     */
     public int saveObject(String pathToInst){
	// 1048576 bytes is 1 MiB. File.getUsableSpace returns 0 for a path that does not exist, so a
	// missing pathToInst also ends here with -1.
	final long requiredSpace = 1048576;		//1MB of space is all we need to hold a serialised CMRestartInfo object.
	//Verify that there is enough free disk space. If there is not, the object is not saved.
	long usableSpace = new File(pathToInst).getUsableSpace();
	if (usableSpace < requiredSpace){
    	    System.err.println("\nInsufficient disk space\nUnable to save restart object on disk.\n");
    	    CMResources.PROPERTIES.appendProperty("banner.upgrade.failure.error.message","Insufficient disk space.Unable to save restart object on disk.");
    	    return -1;
	}
	
	//Create the directory if it does not already exist.
	if (!new File(pathToInst + File.separator + ".." + File.separator + "restart").exists())
	    new File(pathToInst + File.separator + ".." + File.separator + "restart").mkdir();
	
	// Serialize the object to disk. The file is overwritten on each save, which keeps one
	// restart object per installation.
	try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(new File(pathToInst + File.separator + ".." + File.separator + "restart" + File.separator + "restart.info")))) {
	    oos.writeObject(this);	//'this' CMRestartInfo object.
    	} 
	catch (FileNotFoundException e) {
	    System.err.println("\nUnable to save restart object on disk.\n");
	    e.printStackTrace();
	    return -1;
	} 
	catch (IOException e) {
	    System.err.println("\nIOException while saving restart object on disk.\n");
	    e.printStackTrace();
	    return -1;
	}
	return 0;
    }
    
     /**
      * Method to return, if it exists, the restart info object from disk. If it could not be located, null is returned.
      * @param pathToInst The directory relative to which the restart object is stored, generally the BMUI installation home.
      * @return The retrieved restart object, or null if no such object could be located.
      */
     public static CMRestartInfo retrieveObject(String pathToInst){
	CMRestartInfo result = null;
	// Any failure to find or deserialize the file yields null, so callers cannot tell a missing
	// object from a failed read.
	if (new File(pathToInst + File.separator + ".." + File.separator + "restart").exists() && 
	    new File(pathToInst + File.separator + ".." + File.separator + "restart" + File.separator + "restart.info").exists()){
	    try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(new File(pathToInst + File.separator + ".." + File.separator + "restart" + File.separator + "restart.info")))) {
		// serialVersionUID is fixed at 1L, so the stored object is read back only while the field
		// layout stays compatible. A mismatch surfaces as an IOException and returns null.
		result = (CMRestartInfo)ois.readObject();
	    } 
	    catch (ClassNotFoundException e) {
		System.err.println("\nCould not locate CMRestartInfo class.\n");
		e.printStackTrace();
		return null;
	    } 
	    catch (FileNotFoundException e) {
		System.err.println("\nCould not locate restart object on disk.\n");
		e.printStackTrace();
		return null;
	    } 
	    catch (IOException e) {
		System.err.println("\nIOException while retrieving restart object from disk.\n");
		e.printStackTrace();
		return null;
	    }
	    
	}
	else{
	    System.err.println("\nCould not locate restart object on disk.\n");
	    return null;
	}
	return result;
     }
     
     /**
      * Method to delete restart info object (restart.info) from disk. Will perform silently, i.e. if restart info object does not exist program will quietly continue.
      * @param pathToInst The directory relative to which restart objects are stored, generally the BMUI installation home.
      */
     public static void deleteObject(String pathToInst){
	// The boolean result of delete is ignored, and the restart directory is left in place.
	new File(pathToInst + File.separator + ".." + File.separator + "restart" + File.separator + "restart.info").delete();
     }
}
