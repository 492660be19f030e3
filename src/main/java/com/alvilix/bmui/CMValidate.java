/*
 * Holds named test cases read from a validation file and checks program output, or values in
 * CMResources.PROPERTIES, against them. load() clears the list and parses each NAME::TYPE::VALUE
 * line into a CMTestCase, merging lines that share a name through addTestCase. validate() takes a
 * copy of one case by name and applies its literal and regex constraints to an output text in a
 * fixed order, stopping at the first violation. On a violation it stores a message under
 * banner.validate.fail.message, with an excerpt built by getFinalError. verifyProperties() applies
 * the regex constraints of cases named VP_<key> to property values, and the file is read only when
 * load() is called.
 */
package com.alvilix.bmui;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;

/**
 * <p>
 * CMValidate contains ArrayList of CMTestCase(s). It has operations to load the
 * validate file and perform actual validations.
 */

public class CMValidate
{
    /**
     * Cases in insertion order; a name appears at most once as long as every addition goes through
     * addTestCase, which merges duplicates.
     */
    private ArrayList<CMTestCase> testCases;
    /**
     * Path of the validation file, opened only by load().
     */
    private String valFile;

    public CMValidate()
    {
        testCases = new ArrayList<CMTestCase>();
        valFile = "";
    }

    public CMValidate(String valFile)
    {
        this.valFile = valFile;
        testCases = new ArrayList<CMTestCase>();
    }

    /**
     * The list is new but holds the same CMTestCase objects, so a merge through addTestCase on
     * either instance calls append on shared objects and changes both.
     */
    public CMValidate(CMValidate validate)
    {
        this.valFile = validate.getValFile();
        testCases = new ArrayList<CMTestCase>(validate.getTestCases());
    }

    /**
     * Returns the live list rather than a copy, so a caller's changes are seen by validate and
     * verifyProperties.
     */
    public ArrayList<CMTestCase> getTestCases()
    {
        return testCases;
    }

    /**
     * Linear search by exact, case-sensitive name; the first match is returned as a new CMTestCase
     * built from it rather than the stored object, and null means no match, which validate
     * reports.
     */
    public CMTestCase getTestCase(String testCaseName)
    {
        for (CMTestCase t : testCases)
        {
            if (t.getTestCaseName().equals(testCaseName))
            {
                return new CMTestCase(t);
            }
        }
        return null;
    }

    public void setValFile(String valFile)
    {
        this.valFile = valFile;
    }

    public String getValFile()
    {
        return valFile;
    }

    /**
     * A same-named case is removed, has the new one appended to it and is re-added, so the merged
     * case moves to the end. Returning right after the list changes keeps the for-each iterator
     * from advancing past a structural change, which would throw ConcurrentModificationException.
     */
    public void addTestCase(CMTestCase testCase)
    {
        for (CMTestCase t : testCases)
        {
            if (t.getTestCaseName().equals(testCase.getTestCaseName()))
            {
                testCases.remove(t);
                t.append(testCase);
                testCases.add(t);
                return;
            }
        }
        testCases.add(testCase);
    }

    public void printTestCases()
    {
        for (CMTestCase t : testCases)
        {
            t.printTestCase();
        }
    }

    /**
     * <p>
     * Perform validation on the output provided, using testCaseName and its
     * corresponding constraints from the validate file.
     */
    public int validate(String testCaseName, String text)
    {
        // Checks run as literal must-appear, literal must-not-appear, regex must-match, regex
        // must-not-match, then the same two regex checks ignoring case; the first violation
        // returns -1.
        CMTestCase testCase = getTestCase(testCaseName);

        // An unknown name logs at FATAL and returns -1 without setting
        // banner.validate.fail.message, so that property keeps whatever it held before.
        if (testCase == null)
        {
            CMPrint.print("\n", Level.FATAL);
            CMPrint.print("TestCase: '" + testCaseName + "' is not found\n", Level.FATAL);
            CMPrint.print("\n", Level.FATAL);
            return -1;
        }
        if (testCase.getPassEx() != null)
        {
            // Each line of the value is a separate constraint that must appear; "Welcome\nLogged
            // in" requires both substrings, found by a plain case-sensitive search with no regex
            // meaning.
            String ex[] = testCase.getPassEx().split("\n");
            for (String s : ex)
            {
                // If the string is not found in output, return with FAIL
                // status.
                if (text.indexOf(s) == -1)
                {
                    CMResources.PROPERTIES
                                    .setProperty("banner.validate.fail.message","\nERROR:The following string:'" + s 
                                                                                + "',testcase:"
                                                                                + testCaseName
                                                                                + " was expected but not found."
                                                                                + "\nView '"
                                                                                + "bmui_status.log"
                                                                                + "' for more details.\n");
                    return -1;
                }
            }
        }

        if (testCase.getFailEx() != null)
        {
            // Any single line found in the text fails, and the message carries an excerpt from
            // getFinalError around the last line containing it.
            String ex[] = testCase.getFailEx().split("\n");
            for (String s : ex)
            {
                // If the string is found in output, return with FAIL
                // status.
                if (text.indexOf(s) != -1)
                {
                    CMResources.PROPERTIES.setProperty("banner.validate.fail.message", 
                                                        "\nERROR:The following string:'" + s 
                                                        + "',testcase:" + testCaseName + " was found in:" + "\n"
                                                        + getFinalError(text, s) + "\nView '"
                                                        + "bmui_status.log" + "' for more details.\n");
                    return -1;
                }
            }
        }

        if (testCase.getPassRx() != null)
        {
            // One pattern per line, and every pattern must occur somewhere in the text.
            String regx[] = testCase.getPassRx().split("\n");
            for (String s : regx)
            {
                // Wrapping s in .*(?:...).* with DOTALL makes matches() find s anywhere in the
                // text; the group keeps an alternation such as "a|b" whole. MULTILINE lets ^ and $
                // in s match at line breaks, e.g. s = "ORA-\d+" matches "ok\nORA-00942\nend". An
                // invalid s throws PatternSyntaxException from compile.
                Pattern rx = Pattern.compile(".*(?:" + s + ").*", Pattern.DOTALL | Pattern.MULTILINE);
                Matcher m = rx.matcher(text);
                // If the match was not found return with FAIL status.
                if (!m.matches())
                {
                    CMResources.PROPERTIES.setProperty("banner.validate.fail.message","\nERROR:The following pattern:'" + s 
                                                                                + "',testcase:"
                                                                                + testCaseName
                                                                                + " was expected but not found."
                                                                                + "\nView '"
                                                                                + "bmui_status.log"
                                                                                + "' for more details.\n");
                    return -1;
                }
            }
        }
        
        if (testCase.getFailRx() != null)
        {
            String regx[] = testCase.getFailRx().split("\n");
            for (String s : regx)
            {
            	// Same wrapping as the pass patterns, but here any match is a failure.
            	Pattern rx = Pattern.compile(".*(?:" + s + ").*", Pattern.DOTALL | Pattern.MULTILINE);
                Matcher m = rx.matcher(text);
                // If the match was found return with FAIL status.
                if (m.matches())
                {
                	// Recompiled with a capturing group to extract the matched text. The wrapper's
                	// parenthesis opens first, so it is group 1 even if s has groups of its own.
                	// The greedy leading .* makes it the last match, e.g. s = "ORA-\d+" on
                	// "ORA-1\nORA-2" yields "ORA-2".
                	Pattern errorPattern = Pattern.compile(".*("+ s +").*", Pattern.DOTALL | Pattern.MULTILINE);
                	Matcher errorMatcher = errorPattern.matcher(text);
                	if(errorMatcher.matches()){
                		String actualError = errorMatcher.group(1);
                		CMResources.PROPERTIES.setProperty("banner.validate.fail.message", 
                				"\nERROR:The following pattern:'" + s 
								+ "',testcase:" + testCaseName + " was found in:" + "\n"
								+ getFinalError(text, actualError) + "\nView '"
								+ "bmui_status.log" + "' for more details.\n");
                	}else{
                		// Message without an excerpt when the capturing form does not match, for
                		// example when s uses a back-reference such as \1, whose group number
                		// shifts by one in that form.
                		CMResources.PROPERTIES.setProperty("banner.validate.fail.message","\nERROR:The following pattern:'" + s 
																			+ "',testcase:"
																			+ testCaseName
																			+ " was caught."
																			+ "\nView '"
																			+ "bmui_status.log"
																			+ "' for more details.\n");	
                	}

					
                	return -1;
                }
            }
        }        

        
        if (testCase.getPassRxi() != null)
        {
            String regxi[] = testCase.getPassRxi().split("\n");
            for (String s : regxi)
            {
            	// Same as the pass patterns above but CASE_INSENSITIVE, so "error" matches
            	// "ERROR"; messages are tagged "(ignoring case)".
            	Pattern rxi = Pattern.compile(".*(?:" + s + ").*", Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
                Matcher m = rxi.matcher(text);
                // If the match was not found return with FAIL status.
                if (!m.matches())
                {
                    CMResources.PROPERTIES.setProperty("banner.validate.fail.message","\nERROR:The following pattern:'" + s 
                                                                                + "(ignoring case)"
                                                                                + "',testcase:"
                                                                                + testCaseName
                                                                                + " was expected but not found."
                                                                                + "\nView '"
                                                                                + "bmui_status.log"
                                                                                + "' for more details.\n");
                    return -1;
                }
            }
        }
        
        if (testCase.getFailRxi() != null)
        {
            String regxi[] = testCase.getFailRxi().split("\n");
            for (String s : regxi)
            {
            	Pattern rxi = Pattern.compile(".*(?:" + s + ").*", Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
                Matcher m = rxi.matcher(text);
                // If the match was found return with FAIL status.
                if (m.matches())
                {
                	// getFinalError searches for the matched text with exact casing, so the
                	// excerpt is located by what actually appeared rather than by s.
                	Pattern errorPattern = Pattern.compile(".*("+ s +").*", Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
                	Matcher errorMatcher = errorPattern.matcher(text);
                	if(errorMatcher.matches()){
                		String actualError = errorMatcher.group(1);
                		CMResources.PROPERTIES.setProperty("banner.validate.fail.message", 
                				"\nERROR:The following pattern:'" + s 
                				+ "(ignoring case)'"
                				+ ",testcase:" + testCaseName + " was found in:" + "\n"
								+ getFinalError(text, actualError) + "\nView '"
								+ "bmui_status.log" + "' for more details.\n");
                	}else{
                		CMResources.PROPERTIES.setProperty("banner.validate.fail.message","\nERROR:The following pattern:'" + s 
																+ "(ignoring case)"
																+ "',testcase:"
																+ testCaseName
																+ " was caught."
																+ "\nView '"
																+ "bmui_status.log"
																+ "' for more details.\n");
                	}



					
                    return -1;
                }
            }
        }        
        

        // Reached only when each constraint group was null or fully satisfied.
        return 0;
    }

    /**
     * <p>
     * getFinalError finds the constraint in the text and fetches a few lines
     * above and a few lines below it, marking where the match occurs.
     */
    private String getFinalError(String text, String s)
    {
        // Holds the text lines plus a marker line inserted after each line containing s, so
        // indices here differ from line numbers in text.
        ArrayList<String> errorLines = new ArrayList<String>();
        // Ends as the errorLines position of the last line containing s. It stays -1 if no single
        // line contains s, as when a regex match spans a newline, and the excerpt then starts at
        // the first line.
        int index = -1;
        int counter = 0;
        String finalError = "";
        for (String line : text.split("\n"))
        {
            errorLines.add(line);
            if (line.indexOf(s) != -1)
            {
                index = counter;
                String pointer = "";
                // Pads with one space per column before the first occurrence so "^^^" sits under
                // it.
                for (int i = 0; i < line.indexOf(s); i++)
                    pointer += " ";
                errorLines.add(pointer + "^^^");
                // The extra increment counts the marker line, keeping counter equal to
                // errorLines.size().
                counter++;
            }
            counter++;
        }

        // The window is clamped to the list. For an ERROR_SIZE of 1 and text "a\nxERR\nb",
        // errorLines is [a, xERR, " ^^^", b], index 1 and counter 4, so lend 0 and rend 2 give
        // "a\nxERR\n ^^^\n". Line b falls outside because the marker takes a slot.
        int lend = ((index - CMResources.ERROR_SIZE) >= 0) ? (index - CMResources.ERROR_SIZE) : 0;
        int rend = ((index + CMResources.ERROR_SIZE) < counter) ? (index + CMResources.ERROR_SIZE) : (counter - 1);

        for (; lend <= rend; lend++)
        {
            finalError += (errorLines.get(lend) + "\n");
        }
        return finalError;
    }

    /**
     * <p>
     * Load the validate file to testCases ArrayList.
     */
    public CMValidate load()
    {
        // Clearing makes a reload replace earlier cases instead of merging with them; if reading
        // fails midway, cases read before the error remain.
        testCases.clear();

        String line = "";
        String testCaseName = "";
        String passCase = "";
        String failCase = "";

        try (BufferedReader br = new BufferedReader(new FileReader(valFile)))
        {
            while ((line = br.readLine()) != null)
            {
                if (line.startsWith("#") || line.indexOf("::") == -1)
                    continue;
                // Lines starting with # and lines without "::", blank ones included, are skipped.
                // For example, "LOGIN::PASS::Welcome" gives name LOGIN and value Welcome.
                testCaseName = line.substring(0, line.indexOf("::"));
                // Drops the name and its separator; what remains is TYPE::VALUE.
                line = line.substring(line.indexOf("::") + 2);
                CMTestCase testCase;
                // The type after the name decides: PASS gives a pass constraint, anything else a
                // fail constraint. The value is not searched.
                if (line.trim().startsWith("PASS"))
                {
                    // The value is everything after the next "::", so "LOGIN::PASS::a::b" gives
                    // "a::b".
                    passCase = line.substring(line.indexOf("::") + 2);
                    testCase = new CMTestCase(testCaseName, passCase, null);
                }
                else
                {
                    failCase = line.substring(line.indexOf("::") + 2);
                    testCase = new CMTestCase(testCaseName, null, failCase);
                }
                // Repeated names are merged by addTestCase, so one name can collect several
                // constraint lines.
                addTestCase(testCase);
            }
        }
        catch (FileNotFoundException e)
        {
            // Read errors are logged at FATAL and not rethrown, so the return value does not tell
            // callers whether loading succeeded.
            CMPrint.print("\n" + e.getMessage() +"\n", Level.FATAL);
        }
        catch (IOException e)
        {
            CMPrint.print("\n" + e.getMessage() +"\n", Level.FATAL);
        }
        // Returns this so construction and loading chain, as in new CMValidate(path).load().
        return this;
    }
    
    /**
     * verify properties w.r.t. the values set in the validate file
     */
    public int verifyProperties(){
    	// Group 1 is the property key after VP_; a case named VP_db.user checks property db.user.
    	Pattern vpTestCase = Pattern.compile("^VP_(.*)");
    	for(CMTestCase testCase:testCases){
    		String testCaseName = testCase.getTestCaseName();
    		// Cases with a null or empty name, or without the VP_ prefix, are skipped.
    		if(testCaseName != null && !testCaseName.equals("")){
    			Matcher m = vpTestCase.matcher(testCaseName);
    			if(m.matches()){
    				String propertyValue = CMResources.PROPERTIES.getProperty(m.group(1));
    				// A missing property fails at once, and later cases are not checked.
    				if(propertyValue == null ){
    					CMPrint.print("The value of property:\"" + m.group(1) +"\" is NULL\n", Level.DEBUG);
    					return -1;
    				}
    				if(testCase.getPassRx() != null){
    					String regx[] = testCase.getPassRx().split("\n");
    					for(String pattern:regx){
    						// String.matches needs the whole value to match, unlike validate's
    						// wrapping: "\d+" accepts "42" but not "v42", and without DOTALL "."
    						// does not cross newlines.
    						if(!propertyValue.matches(pattern)){
    							CMPrint.print("\nVerifying property:\"" + m.group(1) +"\"\nActual value:\"" + propertyValue + "\"" +
    									         "Should match:\"" + pattern + "\"\n", Level.DEBUG);
    	    					return -1;
    						}
    					}
    				}
    				if(testCase.getFailRx() != null ){
    					String regx[] = testCase.getFailRx().split("\n");
    					for(String pattern:regx){
    						// Any fail pattern matching the whole value rejects it.
    						if(propertyValue.matches(pattern)){
    							CMPrint.print("\nVerifying property:\"" + m.group(1) +"\"\nActual value:\"" + propertyValue + "\"" + 
    									         "Should not match:\"" + pattern + "\"\n", Level.DEBUG);
    	    					return -1;
    						}
    					}
    				}
    			}
    		}
    	}
    	// 0 only when every VP_ case passed; failure details are logged only at DEBUG.
    	return 0;
    }
}
