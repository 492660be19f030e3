/*
 * Holds a named test case as two property sets, one for passing and one for failing outcomes, each
 * read and written under the keys ex, rx and rxi. A case is built empty, copied from another, or
 * parsed from a pass or fail string; append then merges another case's values key by key, and
 * printTestCase prints both sets under PASS and FAIL headings.
 */
package com.alvilix.bmui;

public class CMTestCase {

  CMProperties passCases;
  CMProperties failCases;
  String	testCaseName;
  
  public CMTestCase(){
    passCases = new CMProperties();
    failCases = new CMProperties();
    testCaseName = "";
  }
  
  public CMTestCase(CMTestCase t){
    passCases = new CMProperties(t.getPassCases());
    failCases = new CMProperties(t.getFailCases());
    testCaseName = t.getTestCaseName();
  }
  
  /**
   * Only one string is parsed: when pass is non-null the fail argument is ignored, so a case given
   * both keeps only its pass entries. The delimiter arguments are a regex-escaped double pipe and
   * a colon.
   */
  public CMTestCase(String testCase, String pass, String fail){
    testCaseName = testCase;
    
    passCases = new CMProperties();
    failCases = new CMProperties();
    
    if(pass != null){
      passCases.loadKeyValue(pass,"\\|\\|",":");
    }else{
      failCases.loadKeyValue(fail,"\\|\\|",":");
    }
  }
  
  public void printTestCase(){
    System.out.println(testCaseName+"==>");
    System.out.println("PASS");
    passCases.printProperties();
    System.out.println("FAIL");
    failCases.printProperties();
  }
  
  public String getTestCaseName(){
    return testCaseName;
  }

  /**
   * Each of the six key and outcome pairs is appended only when the other case has a value for it,
   * so keys it lacks leave this case unchanged.
   */
  public void append(CMTestCase testCase) {

    if(testCase.getPassEx() != null){
      passCases.appendProperty("ex",testCase.getPassEx());
    }
    
    if(testCase.getPassRx() != null){
      passCases.appendProperty("rx",testCase.getPassRx());
    }
    
    if(testCase.getPassRxi() != null){
      passCases.appendProperty("rxi",testCase.getPassRxi());
    }
    
    if(testCase.getFailEx() != null){
      failCases.appendProperty("ex",testCase.getFailEx());
    }
    
    if(testCase.getFailRx() != null){
      failCases.appendProperty("rx",testCase.getFailRx());
    }
    
    if(testCase.getFailRxi() != null){
      failCases.appendProperty("rxi",testCase.getFailRxi());
    }
  
  }
  
  
  public CMProperties getPassCases() {
    return passCases;
  }
  
  public CMProperties getFailCases() {
    return failCases;
  }
  
  public String getPassEx() {
    return passCases.getProperty("ex");
  }
  
  public String getFailEx() {
    return failCases.getProperty("ex");
  }
  
  public String getPassRx() {
    return passCases.getProperty("rx");
  }
  
  public String getFailRx() {
    return failCases.getProperty("rx");
  }
  
  public String getPassRxi() {
    return passCases.getProperty("rxi");
  }
  
  public String getFailRxi() {
    return failCases.getProperty("rxi");
  }
}
