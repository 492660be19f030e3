package com.alvilix.bmui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;

/**
 * BMUI+ Edition Instruction Set object that contains the parsed and modified
 * installation instructions into a format with which CM easily understands.
 * This class is the workhorse of the product and performs necessary
 * modifications to the installation instruction set to meet the goals of the
 * tool.
 * 
 */
public class CMInstSet {

   /**
    * Translated instructions, one command per entry. One source line can expand into many entries,
    * and some source lines are dropped.
    */
   private ArrayList<String> instructionSet = new ArrayList<String>();
   private String instructionSetFile;
   /**
    * Index of the entry nextInstruction hands out next. It counts translated entries, not source
    * lines.
    */
   private int currentInstruction;

   /**
    * Reads and translates the instruction set file, starting execution at the
    * given line.
    * 
    * @throws Exception
    */
   public CMInstSet(String instSetFile, int fromLine) throws Exception {
      // fromLine indexes the translated list. It matches a source line number only when no earlier
      // line was expanded or dropped.
      currentInstruction = fromLine;
      instructionSetFile = instSetFile;
      String line = "";
      BufferedReader br = null;
      boolean windows = false;

      // Flag to determine if banner is running on a windows host or not
      if (CMResources.PROPERTIES.getProperty("banner.os.type.windows") != null
            && CMResources.PROPERTIES.getProperty("banner.os.type.windows")
                  .trim().equals("")) {
         windows = true;
      }

      // Parsing Patterns - the following regular expressions are used to find
      // certain patterns within the original instruction set, and modify them
      // for CM

      // On windows hosts:
      // (1) the .shl extension of migr scripts is replaced with .pl
      // (2) sh invocations of the code utilities are replaced with perl runs
      // inside cmd
      // (3) unzip paths are translated with cygpath

      // Code Utility installation steps -- All of the patterns to detect below.
      Pattern codeInstallSteps = Pattern
            .compile("^(\\s*\\+?\\s*.*RC\\s+)sh\\s+(.+(migr|cobcomp|ccomp))\\.(shl)\\s*>.+(migr|cobcomp|ccomp)\\.log\\s+2>&1\\s*");
      Pattern codeInstallSteps9x = Pattern
            .compile("^(\\s*\\+?\\s*.*RC\\s+)sh(\\s+\\{banner\\.9x\\.migr\\.script\\}\\s*>\\s*\\{banner\\.9x\\.migr\\.log\\}\\s+2>&1\\s*)");
      Pattern codeInstallSteps9xDb = Pattern
            .compile("^(\\s*\\+?\\s*.*RC\\s+)sh(\\s+\\{banner\\.cxe\\.\\{banner\\.loop\\.value\\}\\.migr\\.file\\}\\s*>\\s*\\{banner\\.cxe\\.\\{banner\\.loop\\.value\\}\\.migr\\.logfile\\}\\s+2>&1\\s*)");
      Pattern addProp9x = Pattern
            .compile("^\\s*\\+?\\s*.*ADDPROP\\s+banner\\.cxe\\.\\w+\\.migr\\.file=\\w+migr\\.(shl)\\s*");
      Pattern addProp9xDb = Pattern
            .compile("^\\s*\\+?\\s*.*ADDPROP\\s+banner\\.9x\\.migr\\.script=\\w+migr\\.(shl)\\s*");
      Pattern sedI = Pattern
            .compile("^(\\s*\\+?\\s*RC\\s+)sed\\s+-i\\s+(['\"][^'\"]+['\"]\\s+)(.*)");
      Pattern unzip = Pattern
            .compile("^(\\s*\\+?\\s*RC\\s+unzip)\\s+(.*)");
      Pattern sed = Pattern
            .compile("^(\\s*\\+?\\s*RC\\s+)sed\\s+'[^']+'\\s+([^\\s]+).*");
      Pattern migrPattern = Pattern
            .compile("^(\\s*\\+?\\s*RC\\s+echo\\s+\"\\s*\"\\s*)>>(\\s*.*/si_migr_scan.log\\s*)");
      Pattern ccompPattern = Pattern
            .compile("^(\\s*\\+?\\s*RC\\s+echo\\s+\"\\s*\"\\s*)>>(\\s*.*/si_ccomp_scan.log\\s*)");
      Pattern cobcompPattern = Pattern
            .compile("^(\\s*\\+?\\s*RC\\s+echo\\s+\"\\s*\"\\s*)>>(\\s*.*/si_cobcomp_scan.log\\s*)");
      boolean replaceMigr = false;
      boolean replaceCcomp = false;
      boolean replaceCobcomp = false;
      // Patterns to support password-less SSH/SFTP authentication
      Pattern sftpSsh = Pattern
            .compile("^([^(RC)]*)RC\\s+(ssh|sftp)\\s+([^@]+)@([^\\s]+).*$");
      Pattern rcPrePostLine = Pattern.compile("^(.*)RC(.*)$");
      Pattern waitPrePostLine = Pattern.compile("^(.*)Wait(.*)$");
      // To hide the clear text passwords from the user
      Pattern sedComp = Pattern
            .compile("(.*RC sed(\\s-i)? 's[!/]baninst1.*)\\{banner.login.BANINST1_PASSWORD\\}(.*)");
      // matches() needs the whole line, so this fires only when the line ends in @gostage.
      Pattern unmaskLoginSql = Pattern.compile(".*sqlplus.*@gostage");
      Pattern maskLoginSql = Pattern.compile(".*VAL\\s+SQL_GOSTAGE[12]_CHECK.*");

      // host.temp.dir is the temporary dir.
      String tempDir = CMResources.PROPERTIES
            .getProperty("banner.host.temp.dir") + File.separator;
      // Parser - this performs the translation and assembles the instruction
      // set from the installation instruction file to work with the tool
      try {
         // The rules below run in a fixed order on each source line: ssh/sftp, password
         // placeholder, sed -i, plain sed, the windows forks, scan-log overwrite, then gostage
         // masking. Each rule sees the line as the earlier rules left it.
         br = new BufferedReader(new FileReader(instructionSetFile));
         while ((line = br.readLine()) != null) {
            // to support password-less authentication
            Matcher m = sftpSsh.matcher(line);
            // Example: "+ RC ssh bnr@host1" is preceded by a check for
            // ~/.ssh_esm/ssh_bnr_host1.nopassword. After it comes the required "Wait password:"
            // line and its RC reply, both prefixed with {banner.ssh.nopasswordless}. preLine is
            // kept on every generated line, so any text in front of RC is carried over.
            if (m.matches()) {
               String preLine = m.group(1);
               String user = m.group(3).trim();
               String host = m.group(4).trim();
               instructionSet.add(preLine + "CLEAR");
               instructionSet.add(preLine + "RC ls ~/.ssh_esm/ssh_" + user + "_"
                     + host + ".nopassword");
               instructionSet.add(preLine + "Wait $");
               // The CHK line names banner.ssh.passwordless, and the DISPLAY lines below are
               // prefixed with it. The ssh/sftp line itself is added unprefixed.
               instructionSet
                     .add(preLine + "CHK SHELL_CD_CHECK banner.ssh.passwordless");
               instructionSet.add(preLine + "CLEAR");
               instructionSet
                     .add(preLine + "{banner.ssh.passwordless} DISPLAY");
               instructionSet
                     .add(preLine
                           + "{banner.ssh.passwordless} DISPLAY Located ~/.ssh_esm/ssh_"
                           + user + "_" + host + ".nopassword");
               instructionSet
                     .add(preLine
                           + "{banner.ssh.passwordless} DISPLAY Proceeding with password-less authentication");
               instructionSet
                     .add(preLine + "{banner.ssh.passwordless} DISPLAY");
               instructionSet.add(line);
               // copy comment lines through unchanged
               while ((line = br.readLine()).trim().startsWith("#")) {
                  instructionSet.add(line);
               }
               // The first non-comment line must be the password prompt
               if (!line.toLowerCase().contains("wait password:")) {
                  throw new Exception(
                        "Parser failure while trying to support password-less SSH at line:"
                              + line);
               }
               // The password prompt and reply only run when password-less
               // authentication is not available
               Matcher tempMatcher = waitPrePostLine.matcher(line);
               if (tempMatcher.matches()) {
                  String pre = tempMatcher.group(1);
                  String post = tempMatcher.group(2);
                  instructionSet.add(pre + "{banner.ssh.nopasswordless}Wait"
                        + post);
                  // copy comment lines through unchanged
                  while ((line = br.readLine()).trim().startsWith("#")) {
                     instructionSet.add(line);
                  }
                  tempMatcher = rcPrePostLine.matcher(line);
                  if (tempMatcher.matches()) {
                     String pre1 = tempMatcher.group(1);
                     String post1 = tempMatcher.group(2);
                     instructionSet.add(pre1
                           + "{banner.ssh.nopasswordless}RC" + post1);
                     // The reply line is consumed here, so neither it nor the ssh/sftp line
                     // reaches the sed, scan-log or gostage rules below. Any other shape in this
                     // block throws instead of falling through.
                     continue;
                  } else {
                     throw new Exception(
                           "Parser failure while trying to support password-less SSH at line:"
                                 + line);
                  }
               } else {
                  throw new Exception(
                        "Parser failure while trying to support password-less SSH at line:"
                              + line);
               }
            }
            // Match
            m = sedComp.matcher(line);
            if (m.matches()) {
               // Group 2 is the optional -i, so the text after the placeholder is group 3. The sed
               // then carries $DFLT_BANINST1_PASS instead of the placeholder. This happens before
               // the sed -i rewrite below, so all of the generated sed lines keep the variable.
               line = m.group(1) + "$DFLT_BANINST1_PASS" + m.group(3);
            }
            m = sedI.matcher(line);
            if (m.matches()) {
               // Replace the in-place sed with a backup, a sed into a temporary
               // file and a copy back to the original name
               String fileToSed = m.group(3).trim();
               // Example: "+ RC sed -i 's/a/b/' f.sql" becomes cp f.sql f.sql.bak, echo "" >>
               // f.sql, sed 's/a/b/' f.sql > <tempDir>f.sql, and finally cp <tempDir>f.sql f.sql.
               // Each command but the last is followed by a Wait line.
               instructionSet.add(m.group(1) + "cp " + fileToSed + " "
                     + fileToSed + ".bak"); // Backup
               // Only the first RC in the prefix is swapped for Wait, so any condition text in
               // front of RC stays on both lines.
               instructionSet.add(m.group(1).replaceFirst("RC", "Wait") + "$");
               instructionSet.add(m.group(1) + "echo \"\" >> " + fileToSed); // Write
                                                                             // blank
                                                                             // line
               instructionSet.add(m.group(1).replaceFirst("RC", "Wait") + "$");
               instructionSet.add(m.group(1) + "sed " + m.group(2) + fileToSed
                     + " > " + tempDir + fileToSed);
               instructionSet.add(m.group(1).replaceFirst("RC", "Wait") + "$");
               // The final cp replaces the current line and is added at the bottom of the loop. It
               // no longer starts with sed, so the plain sed rule below leaves it alone.
               line = m.group(1) + "cp " + tempDir + fileToSed + " "
                     + fileToSed;
            }
            // Only a single-quoted script followed by a file matches. The file is the first token
            // after the script.
            m = sed.matcher(line);
            if (m.matches()) {
               // Append a blank line to the file before sed processes it
               String fileToSed = m.group(2).trim();
               instructionSet.add(m.group(1) + "echo \"\" >> " + fileToSed); // Write
                                                                             // blank
                                                                             // line
               instructionSet.add(m.group(1).replaceFirst("RC", "Wait") + "$");
            }           
            // Forks in code upgrade implementations
            if (windows) {
               // forks in windows specific implementation of BMUI/CIR
               m = unzip.matcher(line);
               if (m.matches()) {
                  // cygwin path that runs unzip on windows cluster must be
                  // translated for cygwin
                  line = m.group(1) + "  `cygpath -w " + m.group(2) + "`";
               }

               m = addProp9x.matcher(line);
               if (m.matches()) {
                  // replaces the .shl extension with .pl
                  line = line.replaceAll(m.group(1), "pl");
               }

               m = addProp9xDb.matcher(line);
               if (m.matches()) {
                  // replaces the .shl extension with .pl
                  line = line.replaceAll(m.group(1), "pl");
               }

               m = codeInstallSteps9x.matcher(line);

               if (m.matches()) {
                  String currentDrive = "C";
                  // Fork in Code install steps
                  instructionSet.add(m.group(1) + "cmd");
                  instructionSet
                        .add(m.group(1).replaceFirst("RC", "Wait") + ">");
                  /**
                   * change drive, run setup script, change to staging dir,
                   * run perl, clear, exit
                   */
                  currentDrive = CMResources.PROPERTIES.getProperty(
                        "banner.windows.code.steps.setup.script.windows").split(
                        ":")[0];
                  // Change drive
                  instructionSet.add(m.group(1) + currentDrive + ":");
                  instructionSet
                        .add(m.group(1).replaceFirst("RC", "Wait") + ">");
                  // Run setup perl script
                  instructionSet
                        .add(m.group(1)
                              + CMResources.PROPERTIES.getProperty(
                                    "banner.windows.code.steps.setup.script.windows"));
                  instructionSet
                        .add(m.group(1).replaceFirst("RC", "Wait") + ">");
                  currentDrive = CMResources.PROPERTIES.getProperty(
                        "banner.staging.path.windows").split(":")[0];
                  // Change drive
                  instructionSet.add(m.group(1) + currentDrive + ":");
                  instructionSet
                        .add(m.group(1).replaceFirst("RC", "Wait") + ">");
                  // Change directory to the current upgrade staging path
                  instructionSet.add(m.group(1)
                        + "cd "
                        + CMResources.PROPERTIES
                              .getProperty("banner.staging.path.windows") + "/"
                        + CMResources.PROPERTIES
                              .getProperty("banner.current.upgrade"));
                  instructionSet
                        .add(m.group(1).replaceFirst("RC", "Wait") + ">");

                  // Group 2 starts with whitespace, so perl and the script placeholder stay apart.
                  instructionSet.add(m.group(1) + "perl" + m.group(2));
                  instructionSet
                        .add(m.group(1).replaceFirst("RC", "Wait") + ">");
                  instructionSet.add(m.group(1).replaceFirst("RC\\s*",
                        "CLEAR"));
                  instructionSet.add(m.group(1) + "exit");
                  // When esmlinks is marked DNR, change to the banner links dir
                  // and back to staging, then mark esmlinks as done
                  if (CMResources.PROPERTIES.getProperty(
                        "banner.forms.esmlinks.done.dnr").trim().equals("DNR")) {
                     instructionSet.add(m.group(1).replaceFirst("RC", "Wait")
                           + "$");
                     instructionSet.add(m.group(1).replaceFirst("RC\\s*",
                           "CLEAR"));
                     // cd to the banner links dir
                     instructionSet.add(m.group(1)
                           + "cd "
                           + CMResources.PROPERTIES
                                 .getProperty("banner.staging.banner.links"));
                     instructionSet.add(m.group(1).replaceFirst("RC", "Wait")
                           + "$");
                     instructionSet.add(m.group(1).replaceFirst("RC\\s*",
                           "VAL SHELL_CD_CHECK"));
                     instructionSet.add(m.group(1).replaceFirst("RC\\s*",
                           "CLEAR"));
                     // cd to the staging on the remote path.
                     instructionSet
                           .add(m.group(1)
                                 + "cd "
                                 + CMResources.PROPERTIES
                                       .getProperty("banner.staging.path")
                                 + "/"
                                 + CMResources.PROPERTIES
                                       .getProperty("banner.current.upgrade"));
                     instructionSet.add(m.group(1).replaceFirst("RC", "Wait")
                           + "$");
                     instructionSet.add(m.group(1).replaceFirst("RC\\s*",
                           "VAL SHELL_CD_CHECK"));
                     CMResources.PROPERTIES.setProperty(
                           "banner.forms.esmlinks.done", "DONE");
                  }
                  // The line after the matched step is read and thrown away, and continue then
                  // reads the one after it. Neither the install step nor its successor reaches the
                  // instruction set.
                  line = br.readLine(); // SKIP/PASS THIS line
                  continue;
               }

               m = codeInstallSteps9xDb.matcher(line);
               if (m.matches()) {
                  String currentDrive = "C";
                  // Fork in Code install steps
                  instructionSet.add(m.group(1) + "cmd");
                  instructionSet
                        .add(m.group(1).replaceFirst("RC", "Wait") + ">");
                  /**
                   * change drive, run setup script, change to staging dir,
                   * run perl, clear, exit
                   */
                  currentDrive = CMResources.PROPERTIES.getProperty(
                        "banner.windows.code.steps.setup.script.windows").split(
                        ":")[0];
                  // Change drive
                  instructionSet.add(m.group(1) + currentDrive + ":");
                  instructionSet
                        .add(m.group(1).replaceFirst("RC", "Wait") + ">");
                  // Run setup perl script
                  instructionSet
                        .add(m.group(1)
                              + CMResources.PROPERTIES.getProperty(
                                    "banner.windows.code.steps.setup.script.windows"));
                  instructionSet
                        .add(m.group(1).replaceFirst("RC", "Wait") + ">");
                  currentDrive = CMResources.PROPERTIES.getProperty(
                        "banner.staging.path.windows").split(":")[0];
                  // Change drive
                  instructionSet.add(m.group(1) + currentDrive + ":");
                  instructionSet
                        .add(m.group(1).replaceFirst("RC", "Wait") + ">");
                  // Change directory to the current upgrade staging path
                  instructionSet.add(m.group(1)
                        + "cd "
                        + CMResources.PROPERTIES
                              .getProperty("banner.staging.path.windows") + "/"
                        + CMResources.PROPERTIES
                              .getProperty("banner.current.upgrade"));
                  instructionSet
                        .add(m.group(1).replaceFirst("RC", "Wait") + ">");

                  instructionSet.add(m.group(1) + "perl" + m.group(2));
                  instructionSet
                        .add(m.group(1).replaceFirst("RC", "Wait") + ">");
                  instructionSet.add(m.group(1).replaceFirst("RC\\s*",
                        "CLEAR"));
                  instructionSet.add(m.group(1) + "exit");
                  // When esmlinks is marked DNR, change to the banner links dir
                  // and back to staging, then mark esmlinks as done
                  if (CMResources.PROPERTIES.getProperty(
                        "banner.forms.esmlinks.done.dnr").trim().equals("DNR")) {
                     instructionSet.add(m.group(1).replaceFirst("RC", "Wait")
                           + "$");
                     instructionSet.add(m.group(1).replaceFirst("RC\\s*",
                           "CLEAR"));
                     // cd to the banner links dir
                     instructionSet.add(m.group(1)
                           + "cd "
                           + CMResources.PROPERTIES
                                 .getProperty("banner.staging.banner.links"));
                     instructionSet.add(m.group(1).replaceFirst("RC", "Wait")
                           + "$");
                     instructionSet.add(m.group(1).replaceFirst("RC\\s*",
                           "VAL SHELL_CD_CHECK"));
                     instructionSet.add(m.group(1).replaceFirst("RC\\s*",
                           "CLEAR"));
                     // cd to the staging on the remote path.
                     instructionSet
                           .add(m.group(1)
                                 + "cd "
                                 + CMResources.PROPERTIES
                                       .getProperty("banner.staging.path")
                                 + "/"
                                 + CMResources.PROPERTIES
                                       .getProperty("banner.current.upgrade"));
                     instructionSet.add(m.group(1).replaceFirst("RC", "Wait")
                           + "$");
                     instructionSet.add(m.group(1).replaceFirst("RC\\s*",
                           "VAL SHELL_CD_CHECK"));
                     CMResources.PROPERTIES.setProperty(
                           "banner.forms.esmlinks.done", "DONE");
                  }
                  line = br.readLine(); // SKIP/PASS THIS line
                  continue;
               }

               m = codeInstallSteps.matcher(line);
               if (m.matches()) {
                  String currentDrive = "C";
                  // Fork in Code install steps
                  instructionSet.add(m.group(1) + "cmd");
                  instructionSet
                        .add(m.group(1).replaceFirst("RC", "Wait") + ">");
                  /**
                   * set passwords, change drive, run setup script, change to
                   * staging dir, run perl, clear, exit
                   */
                  // Resolve password
                  instructionSet
                        .add(m.group(1)
                              + "set DFLT_BANINST1_PASS={banner.login.BANINST1_PASSWORD}");
                  instructionSet
                        .add(m.group(1).replaceFirst("RC", "Wait") + ">");
                  instructionSet
                        .add(m.group(1)
                              + "set DFLT_BANSECR_PASS={banner.login.BANSECR_PASSWORD}");
                  instructionSet
                        .add(m.group(1).replaceFirst("RC", "Wait") + ">");

                  // Change drive
                  currentDrive = CMResources.PROPERTIES.getProperty(
                        "banner.windows.code.steps.setup.script.windows").split(
                        ":")[0];
                  instructionSet.add(m.group(1) + currentDrive + ":");
                  instructionSet
                        .add(m.group(1).replaceFirst("RC", "Wait") + ">");
                  // Run setup perl script
                  instructionSet
                        .add(m.group(1)
                              + CMResources.PROPERTIES.getProperty(
                                    "banner.windows.code.steps.setup.script.windows"));
                  instructionSet
                        .add(m.group(1).replaceFirst("RC", "Wait") + ">");

                  currentDrive = CMResources.PROPERTIES.getProperty(
                        "banner.staging.path.windows").split(":")[0];
                  // Change drive
                  instructionSet.add(m.group(1) + currentDrive + ":");
                  instructionSet
                        .add(m.group(1).replaceFirst("RC", "Wait") + ">");

                  // Change directory to the current upgrade staging path
                  instructionSet.add(m.group(1)
                        + "cd "
                        + CMResources.PROPERTIES
                              .getProperty("banner.staging.path.windows") + "/"
                        + CMResources.PROPERTIES
                              .getProperty("banner.current.upgrade"));
                  instructionSet
                        .add(m.group(1).replaceFirst("RC", "Wait") + ">");

                  // Example: from "sh /stage/xmigr.shl > ... 2>&1", group 2 is "/stage/xmigr",
                  // giving "perl /stage/xmigr.pl > /stage/xmigr.log 2>&1". The log name comes from
                  // the script path, not from the original redirect.
                  instructionSet.add(m.group(1) + "perl " + m.group(2)
                        + ".pl > " + m.group(2) + ".log 2>&1");
                  instructionSet
                        .add(m.group(1).replaceFirst("RC", "Wait") + ">");
                  instructionSet.add(m.group(1).replaceFirst("RC\\s*",
                        "CLEAR"));
                  instructionSet.add(m.group(1) + "exit");
                  // When esmlinks is marked DNR, change to the banner links dir
                  // and back to staging, then mark esmlinks as done
                  if (CMResources.PROPERTIES.getProperty(
                        "banner.forms.esmlinks.done.dnr").trim().equals("DNR")) {
                     instructionSet.add(m.group(1).replaceFirst("RC", "Wait")
                           + "$");
                     instructionSet.add(m.group(1).replaceFirst("RC\\s*",
                           "CLEAR"));
                     // cd to the banner links dir
                     instructionSet.add(m.group(1)
                           + "cd "
                           + CMResources.PROPERTIES
                                 .getProperty("banner.staging.banner.links"));
                     instructionSet.add(m.group(1).replaceFirst("RC", "Wait")
                           + "$");
                     instructionSet.add(m.group(1).replaceFirst("RC\\s*",
                           "VAL SHELL_CD_CHECK"));
                     instructionSet.add(m.group(1).replaceFirst("RC\\s*",
                           "CLEAR"));
                     // cd to the staging on the remote path.
                     instructionSet
                           .add(m.group(1)
                                 + "cd "
                                 + CMResources.PROPERTIES
                                       .getProperty("banner.staging.path")
                                 + "/"
                                 + CMResources.PROPERTIES
                                       .getProperty("banner.current.upgrade"));
                     instructionSet.add(m.group(1).replaceFirst("RC", "Wait")
                           + "$");
                     instructionSet.add(m.group(1).replaceFirst("RC\\s*",
                           "VAL SHELL_CD_CHECK"));
                     CMResources.PROPERTIES.setProperty(
                           "banner.forms.esmlinks.done", "DONE");
                  }

                  line = br.readLine(); // SKIP/PASS THIS line
                  continue;
               }

            }
            // The first append to each scan log becomes an overwrite
            if (!replaceMigr) {
               m = migrPattern.matcher(line);
               if (m.matches()) {
                  line = m.group(1) + ">" + m.group(2);
                  replaceMigr = true;
               }
            }
            if (!replaceCcomp) {
               m = ccompPattern.matcher(line);
               if (m.matches()) {
                  line = m.group(1) + ">" + m.group(2);
                  replaceCcomp = true;
               }
            }
            if (!replaceCobcomp) {
               m = cobcompPattern.matcher(line);
               if (m.matches()) {
                  line = m.group(1) + ">" + m.group(2);
                  replaceCobcomp = true;
               }
            }
            // Match for unmasking
            m = unmaskLoginSql.matcher(line);
            if (m.matches()) {
               // These markers go in ahead of the sqlplus line, which is added further down.
               instructionSet.add("+MASK_UNMASKLOGINSQL UNMASK");
               instructionSet.add("+ADDPROP banner.gostage.inprogress=yes");
            }
            m = maskLoginSql.matcher(line);
            if (m.matches()) {
               // If the Instruction line contains the following then 
               // need to mask IL and remove the gostage props
               instructionSet.add(line);
               instructionSet.add("+MASK_UNMASKLOGINSQL MASK");
               instructionSet.add("+REMOVEPROP banner.gostage.inprogress");
               instructionSet.add("+REMOVEPROP banner.gostage.inprogress.dnr");
               instructionSet.add("+REMOVEPROP banner.gostage.inprogress.nodnr");
               line = br.readLine(); // Skip the next line
            } else {
               instructionSet.add(line);
            }
         }
         br.close();
      } catch (IOException e) {
         // An IOException, such as a missing file, is printed and leaves the constructor, as
         // exceptions from the ssh parsing do, so the set does not run half read.
         CMPrint.print("\n" + e.getMessage() + "\n", Level.FATAL);
         throw e;
      } finally {
         if (br != null) {
            br.close();
         }
      }

      // Adding a Post Installation Step During Upgrades
      // The following code will be executed after the instruction set
      // constructed so that the post installation instruction files
      // will be placed at the "RC exit" preceding the DBInstall and
      // CodeInstall drop markers.
      if (!CMResources.PROPERTIES.getProperty("banner.prepost.upgrade.path.dnr")
            .trim().equals("DNR")) {
         // This runs once on the finished list, because it inserts by index.
         insertPostInstCodeDb();
      }
   }

   /**
    * Returns the instruction set file name.
    * 
    * @return
    */
   public String getInstructionSetFile() {
      return instructionSetFile;
   }

   /**
    * Returns the number of modified instructions in the instruction set.
    * 
    * @return
    */
   public int getNumberOfInstructions() {
      return instructionSet.size();
   }

   /**
    * Retrieve the next instruction in the instruction set.
    * 
    * @return
    */
   public String nextInstruction() {
      // Returns null once the index reaches the size. The index advances only when an instruction
      // is returned.
      if (currentInstruction >= instructionSet.size())
         return null;
      return instructionSet.get(currentInstruction++);
   }

   /**
    * To insert the post installation Instructions related to the DB Install or
    * Code Install.
    */
   public void insertPostInstCodeDb() {
      int lastExitIndex = -1;
      // Each INCLUDE is inserted before the current position, which shifts the current DROPPROP
      // one place down. Incrementing index keeps the loop from visiting that DROPPROP a
      // second time.
      for (int index = 0; index < instructionSet.size(); index++) {  
         String instruction = instructionSet.get(index);
         // Remember the position of the most recent RC exit
         if(instruction.matches("\\+?\\s*RC\\s+exit\\s*")){
            lastExitIndex = index;
         }
         if (instruction.matches("\\+?\\s*DROPPROP\\s+dbinstall\\s*")) {
            // Insert the post execution
            if(lastExitIndex == -1){
               CMPrint.print("Warning: RC exit is not found for DB Install",
                     Level.WARN);
            } else {
               // Example: with "RC exit" at 5 and "DROPPROP dbinstall" at 9, the INCLUDE goes to
               // 5, the exit moves to 6 and the DROPPROP to 10. The included file therefore comes
               // before that exit.
               instructionSet.add(lastExitIndex,
                     "INCLUDE post_inst_upgrade_db.inst");
               index++;
            }

         }
         if (instruction.matches("\\+?\\s*DROPPROP\\s+codeinstall\\s*")) {
            if (lastExitIndex == -1) {
               CMPrint.print("Warning: RC exit is not found for CODE Install",
                     Level.WARN);
            } else {
               // lastExitIndex is not moved by an insert. If both DROPPROPs follow the same exit,
               // the code INCLUDE lands ahead of the db INCLUDE, and both come before the exit.
               instructionSet.add(lastExitIndex,
                     "INCLUDE post_inst_upgrade_code.inst");
               index++;
            }
         }
      }
   }

   /**
    * Returns the current position in the instruction set.
    * 
    * @return
    */
   public int getInstructionNumber() {
      return currentInstruction;
   }

   /**
    * Sets the current line number in the instruction set which will be the next
    * line executed.
    * 
    * @param instructionNumber
    */
   public void setInstructionNumber(int instructionNumber) {
      // There is no bounds check here. A value at or past the size makes nextInstruction return
      // null.
      this.currentInstruction = instructionNumber;
   }

   /**
    * Writes the translated list, one instruction per line. Returns 0, or -1 when the file cannot
    * be opened. mkdir creates only the last directory level.
    */
   public int saveInstSet(String absolutePath, String fileName) {
      // Create file
      File file = new File(absolutePath);
      if (!file.exists())
         file.mkdir();
      file = new File(absolutePath, fileName);
      // An existing file of this name is deleted before the new one is written.
      if (file.exists())
         file.delete();
      try {
         PrintWriter pw = new PrintWriter(file);
         for (String s : instructionSet) {
            pw.println(s);
         }
         pw.close();
      } catch (FileNotFoundException e) {
         CMPrint.print("\n" + e.getMessage() + "\n", Level.FATAL);
         return -1;
      }
      return 0;
   }
}
