/*
 * Holds string settings in a table and, for each ordinary key K, keeps two derived flags K.dnr and
 * K.nodnr that read "DNR" or "" depending on whether K's value is blank, so substituteKeys can put
 * those flags into instructions. Settings come from a key=value file through load, from the
 * password defines of a login.sql file, or from delimited strings, and a key repeated in a file
 * has its values joined with newlines. After reading its file, load may fetch more settings over
 * HTTP using credentials from a per-user file, and then resolves {banner.*} placeholders in every
 * value with substituteKeys. Other methods copy, merge and compare sets, print them, and pick the
 * instruction-set file name for a product, swapping in -MEP variants of its .inst and .prop files
 * when present.
 */
package com.alvilix.bmui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.SystemUtils;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CMProperties
{
    /**
     * Path read by load and loadPropFile; it stays null after the no-argument constructor until
     * setPropertyFile is called.
     */
    private String                propertyFile;
    /**
     * Holds both the values that were set and the derived .dnr/.nodnr flags, so getKeys, getValues
     * and isEmpty see all of them. A Hashtable rejects null keys and values.
     */
    private Hashtable<String, String> properties;

    /**
     * A "define <NAME>_PASSWORD = '<value>'" line of a login.sql file: group 1 is the key, group 2
     * the value. The value cannot contain a single quote. The key match is case-insensitive but
     * must end in _PASSWORD.
     */
    public static final Pattern PASSWORD_DEFINE_PATTERN = Pattern.compile("^\\s*define\\s+(.+_PASSWORD)\\s*=\\s*'([^']+)'\\s*$", Pattern.CASE_INSENSITIVE);

    public CMProperties(String filename)
    {
        propertyFile = filename;
        properties = new Hashtable<String, String>();
    }

    public CMProperties()
    {
        properties = new Hashtable<String, String>();
    }

    public CMProperties(CMProperties prop)
    {
        // Creates a copy
        propertyFile = prop.getPropertyFile();
        properties = new Hashtable<String, String>();
        // Copying through setProperty rebuilds each key's .dnr/.nodnr flags from its value, while
        // the source's own flag keys are copied as plain entries, since setProperty derives
        // nothing for them.
        for (String key: prop.getKeys())
        {
            setProperty(key, prop.getProperty(key));
        }
    }

    /**
     * Also drops the derived flags; propertyFile is kept.
     */
    public void clear()
    {
        properties.clear();
    }

    /**
     * A miss on certain key forms stores and returns a default instead of null:
     * banner.<word>.license gives "DNR", banner.<word>.nolicense gives "", and keys ending in .dnr
     * or .nodnr give "DNR" or "". Because the default goes through setProperty, a read can add
     * keys; reading an unset banner.x.license also adds banner.x.license.dnr = "" and
     * banner.x.license.nodnr = "DNR". Other misses return null and change nothing.
     */
    public String getProperty(String key)
    {
        String propVal = properties.get(key);
        if (propVal == null)
        {
            if (key.matches("banner\\.\\w+\\.license"))
            {
                setProperty(key, "DNR");
            }
            else if (key.matches("banner\\.\\w+\\.nolicense"))
            {
                setProperty(key, "");
            }
            else if (key.matches(".*\\.dnr$"))
            {
                setProperty(key, "DNR");
            }
            else if (key.matches(".*\\.nodnr$"))
            {
                setProperty(key, "");
            }
        }
        return properties.get(key);
    }

    /**
     * Stores the value and, for keys not ending in .dnr or .nodnr, rewrites the pair of derived
     * flags. Setting a = "x" gives a.dnr = "" and a.nodnr = "DNR", while a = "  " gives a.dnr =
     * "DNR" and a.nodnr = "". Flag keys get no flags of their own, which stops chains such as
     * a.dnr.dnr.
     */
    public void setProperty(String key, String value)
    {
        properties.put(key, value);
        if (key.endsWith(".dnr"))
            return;
        if (key.endsWith(".nodnr"))
            return;
        // These defaults assume a non-blank value; the block below flips them when the value is
        // empty or whitespace only.
        properties.put(key + ".dnr", "");
        properties.put(key + ".nodnr", "DNR");
        if (value.trim().isEmpty())
        {
            properties.put(key + ".dnr", "DNR");
            properties.put(key + ".nodnr", "");
        }

    }

    /**
     * Reads a login.sql-style file and stores each usable password define as banner.login.<KEY>,
     * with KEY exactly as written in the line; define UPGRADE_OWNER_PASSWORD = 'x1' stores
     * banner.login.UPGRADE_OWNER_PASSWORD = x1. Returns true only when at least one password was
     * stored. A missing file, a file holding only blank or rem lines, or one with no usable
     * defines returns false with a DEBUG message.
     */
    public boolean readPasswordsFromLoginSqlFile(String pathTofile)
    {
        // The path is trimmed first, so spaces around a configured value do not stop the file from
        // being found.
        pathTofile = pathTofile.trim();
        File file = new File(pathTofile);
        if (!file.exists())
        {
            CMPrint.print("\nFile: " + pathTofile + " does not exist", Level.DEBUG);
            return false;
        }
        ArrayList<String> lines = new ArrayList<String>();
        BufferedReader br = null;
        int commentCount = 0;
        try
        {
            String line = null;
            br = new BufferedReader(new FileReader(file));
            while ((line = br.readLine()) != null)
            {
                if (line.trim().equals(""))
                    continue;
                // Only "rem" followed by a space counts, checked case-insensitively on the trimmed
                // line; a line that is just "rem" is kept and then fails the pattern.
                if (line.trim().toLowerCase().startsWith("rem "))
                {
                    commentCount++;
                    continue;
                }
                lines.add(line);
            }
            br.close();
        }
        catch (FileNotFoundException e)
        {
            // A read error is printed, and the lines gathered before it are still processed.
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // The comment count only chooses which DEBUG message explains the false result.
        if (lines.size() == 0)
        {
            if (commentCount != 0)
            {

                CMPrint.print("\nFile: " + pathTofile + " contains only comments", Level.DEBUG);
                return false;
            }
            CMPrint.print("\nFile: " + pathTofile + " is empty", Level.DEBUG);
            return false;
        }

        ArrayList<String> alteredPasswords = new ArrayList<String>();
        for (String line : lines)
        {
            Matcher matcher = PASSWORD_DEFINE_PATTERN.matcher(line);
            if (matcher.matches())
            {
                String key = matcher.group(1);
                String password = matcher.group(2);
                // A value of #UPDATEME# in any letter case is skipped, which leaves any earlier
                // banner.login value for that key in place.
                if (password.equalsIgnoreCase("#UPDATEME#"))
                    continue;
                setProperty("banner.login." + key, password);
                alteredPasswords.add(key);
            }
        }

        if (alteredPasswords.size() == 0)
        {
            CMPrint.print("\nFile: " + pathTofile + " does not have any valid passwords", Level.DEBUG);
            return false;
        }
        else
        {
            // The log lists the key names, numbered from 1, not the password values.
            int count = 0;
            CMPrint.print("\nThe following passwords from " + pathTofile + " were loaded:", Level.DEBUG);
            for (String line : alteredPasswords)
            {
                CMPrint.print("\n" + ++count + ". " + line, Level.DEBUG);
            }
            return true;
        }

    }

    public boolean isEmpty()
    {
        return properties.isEmpty();
    }

    /**
     * Removes only the key itself; its .dnr and .nodnr flags stay in the table.
     */
    public void removeProperty(String key)
    {
        properties.remove(key);
    }

    /**
     * Joins a new value onto an existing non-empty one with a newline, so "a" then "b" gives
     * "a\nb"; an absent or empty value is replaced outright. The result goes through setProperty,
     * so the key's flags follow the joined value.
     */
    public void appendProperty(String key, String value)
    {
        String tempValue = properties.get(key);
        if (tempValue == null || tempValue.equals(""))
            tempValue = value;
        else
            tempValue = tempValue + "\n" + value;
        setProperty(key, tempValue);
    }

    public void setPropertyFile(String filename)
    {
        propertyFile = filename;
    }

    public String getPropertyFile()
    {
        return propertyFile;
    }

    /**
     * Prints every key, derived flags included, in the table's unspecified iteration order.
     */
    public void printKeys()
    {
        for (String key: getKeys())
        {
            System.out.println(key);
        }
    }

    /**
     * Skips the derived flag keys; reading keys that already exist through getProperty adds
     * nothing while the key set is being iterated.
     */
    public void printProperties()
    {
        System.out.println("\nProperty Set:\n");
        for (String key: getKeys())
        {
            if (key.endsWith(".dnr") || key.endsWith(".nodnr"))
                continue;
            System.out.println(key + "=" + getProperty(key));
        }
    }

    /**
     * Returns a marker set instead of values: keys only in this set map to -1, keys in both to 1,
     * and keys only in newProperties to -2. For example, this = {a, c} and new = {a, b} gives a =
     * 1, c = -1, b = -2. Markers are written straight into the table, bypassing setProperty, so no
     * flags are derived for them; flag keys already present in either set are marked like any
     * other key.
     */
    public CMProperties compareWith(CMProperties newProperties)
    {
        CMProperties resultProperties = new CMProperties(this);

        for (String key: resultProperties.getKeys())
        {
            resultProperties.properties.put(key, "-1");
        }

        for (String key: newProperties.getKeys())
        {
            // After the first loop every key of this set is present and marked -1, so this test
            // separates shared keys from keys only in newProperties.
            if (resultProperties.containsKey(key))
            {
                resultProperties.properties.put(key, "1");
            }
            else
            {
                resultProperties.properties.put(key, "-2");
            }
        }
        return resultProperties;
    }

    /**
     * Merges two sets into a new one, leaving both inputs unchanged: a key present in both gets
     * the new value joined after the old one with a newline, and a key only in newProperties is
     * copied as it is. For example, {a = x} joined with {a = y, b = z} gives a = "x\ny" and b = z.
     */
    public CMProperties join(CMProperties newProperties)
    {
        CMProperties resultProperties = new CMProperties(this);
        for (String key: resultProperties.getKeys())
        {
            if (newProperties.containsKey(key))
                resultProperties.appendProperty(key, newProperties.getProperty(key));
        }

        for (String key: newProperties.getKeys())
        {
            if (!resultProperties.containsKey(key))
                resultProperties.setProperty(key, newProperties.getProperty(key));

        }

        return resultProperties;
    }

    /**
     * Checks the raw table, so unlike getProperty it never adds default keys.
     */
    public boolean containsKey(String key)
    {
        return properties.containsKey(key);
    }

    /**
     * Returns the instruction-set name for a product. If the dependency registry gives an upgrade
     * object with a trz name, the name is the text before that name's first dot, so abc80500u.trz
     * gives abc80500u. Without a trz name, a version holding a lower-case letter and no dot is
     * returned as the name. Otherwise a product written as "NAME VERSION" with no underscore
     * becomes a built name, and any other product string is returned unchanged.
     */
    public String getInstructionSetName(String product)
    {
        // If a "-MEP" variant of the inst file exists, it replaces the regular inst and prop files
        // (the originals are saved with an "_orig" suffix).

        CMUpgradeObject u = CMResources.DEPENDENCY.getUpgradeObject(product);
        // Base folder whose inst subfolder holds the .inst and .prop files handled below.
        String utilPath = properties.get("banner.util.path");

        if (u != null)
        {
            String trzName = u.getTrzName();
            if (trzName != null)
            {
                String instName = trzName.substring(0, trzName.indexOf("."));

                String mepInstPath = utilPath + File.separator + "inst" + File.separator + instName + "-MEP.inst";
                // A -MEP.inst beside the regular file triggers the swap; the _orig copies are made
                // only when absent, so later calls keep the first saved originals instead of
                // overwriting them with MEP content.
                if (new File(mepInstPath).exists())
                {
                    try
                    {
                        // keep copy of original inst and prop
                        if (!new File(utilPath + File.separator + "inst" + File.separator + instName + "_orig.inst").exists())
                        {
                            copyFile(
                                    new File(utilPath + File.separator + "inst" + File.separator + instName + ".inst"),
                                    new File(utilPath + File.separator + "inst" + File.separator + instName + "_orig.inst"));
                        }

                        // The .prop original is saved only when a regular .prop exists, since
                        // copyFile throws on a missing source.
                        if (new File(utilPath + File.separator + "inst" + File.separator + instName + ".prop").exists()
                                && !new File(utilPath + File.separator + "inst" + File.separator + instName + "_orig.prop").exists())
                        {
                            copyFile(
                                    new File(utilPath + File.separator + "inst" + File.separator + instName + ".prop"),
                                    new File(utilPath + File.separator + "inst" + File.separator + instName + "_orig.prop"));
                        }

                        // Both MEP files are copied over the regular ones; if the -MEP.prop is
                        // missing, that last copy throws after the .inst has already been
                        // replaced, and the error is only printed.
                        copyFile(
                                new File(utilPath + File.separator + "inst" + File.separator + instName + "-MEP.inst"),
                                new File(utilPath + File.separator + "inst" + File.separator + instName + ".inst"));

                        copyFile(
                                new File(utilPath + File.separator + "inst" + File.separator + instName + "-MEP.prop"),
                                new File(utilPath + File.separator + "inst" + File.separator + instName + ".prop"));

                    }
                    catch (IOException e)
                    {
                        // I/O failures are reported on stderr and the name is still returned.
                        System.err.println(e.getMessage());
                    }

                }

                return trzName.substring(0, trzName.indexOf("."));
            }
            else
            {
                String versionNumber = u.getVersion();
                if (versionNumber.matches(".*[a-z].*") && !versionNumber.contains("."))
                    return versionNumber;
            }

        }

        // A product with a space and no underscore, such as "PROD 8.5", becomes the value of
        // banner.PROD.tla followed by 8, 05, 00 and u; with a tla of abc that is abc80500u, and
        // "PROD 8.12.3" gives abc81203u. Minor and patch numbers below 10 get a leading zero, a
        // missing patch becomes 00, and the major number is appended as written.
        if (product.indexOf("_") == -1 && product.indexOf(" ") != -1)
        {
            // product is in the format: PROD_NAME VERSION NUMBER
            // inst file name is built as <tla><major><minor><patch>u.inst, each part two digits
            String prod = product.split(" ")[0];
            String ver = product.split(" ")[1];
            String[] vrrff = ver.split("\\.");
            prod = getProperty("banner." + prod + ".tla");
            prod += vrrff[0];
            // The version needs at least two numeric dot-separated parts; otherwise the array
            // index or parseInt throws.
            if (Integer.parseInt(vrrff[1]) >= 10)
                prod += vrrff[1];
            else
                prod += ("0" + vrrff[1]);
            if (vrrff.length == 2)
                prod += "00";
            else
            {
                if (Integer.parseInt(vrrff[2]) >= 10)
                    prod += vrrff[2];
                else
                    prod += ("0" + vrrff[2]);
            }

            String mepInstPath = utilPath + File.separator + "inst" + File.separator + prod + "u-MEP.inst";
            // Same swap as above, applied to the files named after the built name plus u.
            if (new File(mepInstPath).exists())
            {
                try
                {
                    // keep copy of original inst and prop
                    if (!new File(utilPath + File.separator + "inst" + File.separator + prod + "u_orig.inst").exists())
                    {
                        copyFile(
                                new File(utilPath + File.separator + "inst" + File.separator + prod + "u.inst"),
                                new File(utilPath + File.separator + "inst" + File.separator + prod + "u_orig.inst"));
                    }

                    if (new File(utilPath + File.separator + "inst" + File.separator + prod + "u.prop").exists()
                            && !new File(utilPath + File.separator + "inst" + File.separator + prod + "u_orig.prop")
                                    .exists())
                    {
                        copyFile(
                                new File(utilPath + File.separator + "inst" + File.separator + prod + "u.prop"),
                                new File(utilPath + File.separator + "inst" + File.separator + prod + "u_orig.prop"));
                    }

                    copyFile(
                            new File(utilPath + File.separator + "inst" + File.separator + prod + "u-MEP.inst"),
                            new File(utilPath + File.separator + "inst" + File.separator + prod + "u.inst"));

                    copyFile(
                            new File(utilPath + File.separator + "inst" + File.separator + prod + "u-MEP.prop"),
                            new File(utilPath + File.separator + "inst" + File.separator + prod + "u.prop"));
                }
                catch (IOException e)
                {
                    System.err.println(e.getMessage());
                }
            }

            return prod + "u";
        }
        return product;
    }
    /**
     * Copies src to dst in 1 KB chunks, creating or truncating dst. The nested finally blocks
     * close the output before the input, and still close the input when opening dst fails.
     */
    public static void copyFile(File src, File dst) throws IOException
    {
        InputStream in = new FileInputStream(src);
        try
        {
            OutputStream out = new FileOutputStream(dst);
            try
            {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop.
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Replaces each {banner.key} placeholder in an instruction with that key's value, returning
     * null as soon as one cannot be resolved. For example, "{banner.a}/bin" with banner.a = /opt
     * gives "/opt/bin". Each pass replaces every occurrence of one key and then rescans from the
     * start, so placeholders brought in by substituted values are resolved too.
     */
    public String substituteKeys(String instruction)
    {
        Pattern key = Pattern.compile("\\{(banner\\.[^\\}\\{]*)\\}");
        Matcher m = key.matcher(instruction);
        while (m.find(0))
        {
            // An instruction starting with DNR in any letter case, optionally after a plus sign
            // and spaces, is returned with its remaining placeholders untouched. This is checked
            // before every replacement, so "{banner.x.dnr} run {banner.y}" with banner.x.dnr = DNR
            // stops once it reads "DNR run {banner.y}".
            if (instruction.matches("^\\s*\\+?\\s*[Dd][Nn][Rr].*"))
                break;
            String keyString = m.group(1);
            // getProperty may supply the .dnr/.nodnr and license defaults here; the checks below
            // add further fallbacks.
            String value = getProperty(keyString);
            if (value == null && keyString.matches("banner.form.compile.exceptions..*"))
            { // Do not fail if these keys are not available
                value = "DNR";
            }
            if (value == null && keyString.endsWith(".dnr"))
            {
                value = "DNR";
            }
            if (value == null)
            {
                CMPrint.print("\nWARNING : Value of " + keyString + " in instruction " + instruction
                        + " could not be resolved", Level.FATAL);
                return null;
            }
            else
            {
                // quoteReplacement keeps any $ and backslashes in the value literal inside
                // replaceAll; the key text itself is used as the pattern.
                value = Matcher.quoteReplacement(value);
                instruction = instruction.replaceAll("\\{" + keyString + "\\}", value);
            }
            m = key.matcher(instruction);
        }
        return instruction;
    }

    /**
     * Clears the table and gives every token of list, split with the delimiter regex, the same
     * value. Values are stored directly, so no flags are created; "a,b" with delimiter "," and
     * default "y" gives a = y and b = y only.
     */
    public void loadKeyDefault(String list, String delimiter, String defaultValue)
    {
        properties.clear();
        String[] keys = list.split(delimiter);
        for (String key: keys)
        {
            properties.put(key, defaultValue);
        }

    }

    /**
     * Clears the table and parses list, split with the delimiter regex, into key/value pairs at
     * the first equator character; a repeated key has its values joined with newlines and tokens
     * without the equator are ignored. The equator goes into the regex both inside a character
     * class and as a literal, so a single character with no regex meaning works. For example,
     * "a=1;b=2;a=3" with ";" and "=" gives a = "1\n3" and b = 2.
     */
    public void loadKeyValue(String list, String delimiter, String equator)
    {
        properties.clear();
        String[] keyValue = list.split(delimiter);
        Pattern keyAndValue = Pattern.compile("([^" + equator + "]*)" + equator + "(.*)");
        for (String s: keyValue)
        {
            Matcher m = keyAndValue.matcher(s);
            if (m.matches())
            {
                String key = m.group(1);
                String value = m.group(2);
                appendProperty(key, value);
            }
        }

    }

    /**
     * Rereads propertyFile from scratch, then may fetch remote settings, warns on empty values,
     * resolves placeholders and returns this. A line is a comment when its first non-space
     * character is # or !; otherwise it splits at the first = or :, with the key trimmed and
     * leading spaces dropped from the value. Lines with neither separator are skipped, and a
     * repeated key has its values joined with newlines. A missing or unreadable file is reported
     * at FATAL and leaves whatever was read before the error.
     */
    public CMProperties load()
    {
        clear();
        String line = "";
        Pattern comment = Pattern.compile("\\s*[#!].*");
        Pattern keyValue = Pattern.compile("\\s*([^=:]*)[=:]\\s*(.*)");
        try
        {
            BufferedReader br = new BufferedReader(new FileReader(propertyFile));
            while ((line = br.readLine()) != null)
            {

                Matcher m = comment.matcher(line);

                if (m.matches())
                    continue;

                m = keyValue.matcher(line);
                if (m.matches())
                {
                    appendProperty(m.group(1).trim(), m.group(2));
                }
                // Do nothing for any other line that doesn't match.
            }
            br.close();

            // The remote fetch runs only when all five banner.install.properties keys (protocol,
            // hostname, port, envName, jobId) are set; their values build the request URL below.
            if (getProperty("banner.install.properties.protocol")!= null &&
                getProperty("banner.install.properties.hostname")!= null &&
                getProperty("banner.install.properties.port")!=null &&
                getProperty("banner.install.properties.envName")!=null &&
                getProperty("banner.install.properties.jobId")!= null)
            {
                // Marks in the settings that the fetch path was taken.
                setProperty("banner.install.properties.secure.bmui", "yes");
                CMPrint.print("\nGetting the install.properties in a secured manner\n", Level.DEBUG);
                String url = getProperty("banner.install.properties.protocol") + "://" +
                             getProperty("banner.install.properties.hostname") + ":" +
                             getProperty("banner.install.properties.port") + 
                             "/admin/scripts/bmuiScriptBundle?" +
                             "envName=" + 
                             getProperty("banner.install.properties.envName") +
                             "&jobId=" + 
                             getProperty("banner.install.properties.jobId") +
                             "&bundleName=InstallProps";
                // Silences the HTTP client library's log4j logger before the request is made.
                Logger.getLogger("org.apache.http").setLevel(Level.OFF);
                CloseableHttpClient httpclient = null;
                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                // Must run before the two reads below, because it is what stores the credential
                // properties, possibly as empty strings.
                getUserIdPassForHTTPS();
                String id = getProperty("banner.esmadmin.jenkins.user.id");
                String password = getProperty("banner.esmadmin.jenkins.password");
                // The credentials apply only to the configured host and port; a non-numeric port
                // makes parseInt throw.
                credsProvider.setCredentials(
                        new AuthScope(getProperty("banner.install.properties.hostname"), 
                                      Integer.parseInt(getProperty("banner.install.properties.port"))), 
                                      new UsernamePasswordCredentials(id, password));
                httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();
                HttpGet httpget = new HttpGet(url);
                CloseableHttpResponse response = httpclient.execute(httpget);
                // The whole response body is read into memory as text and then parsed with the
                // same comment and key/value rules as the file.
                String propString = EntityUtils.toString(response.getEntity());
                response.close();
                httpclient.close();
                StringReader propReader = new StringReader(propString);
                br = new BufferedReader(propReader);
                String outputLine = "";
                // passwords are masked in the copy written to the log directory
                String pattern = "(?i)(banner\\..*passw[o]?[r]?d\\s*\\=\\s*).*";
                String replacement = "$1*****"; 
                while ((line = br.readLine()) != null)
                {
                    outputLine += line.replaceAll(pattern, replacement) + "\n";

                    Matcher m = comment.matcher(line);

                    if (m.matches())
                        continue;
                    m = keyValue.matcher(line);
                    if (m.matches())
                    {
                        // setProperty rather than appendProperty, so a fetched value replaces the
                        // file's value for the same key.
                        setProperty(m.group(1).trim(), m.group(2));
                    }                    
                }
                // replace any previous copy of the downloaded install.properties
                String instProp = getProperty("banner.host.log.dir") + 
                                  File.separator + 
                                  new File(propertyFile).getName() +
                                  "_" + 
                                  getProperty("banner.install.properties.jobId");
                if (new File(instProp).exists())
                {
                    new File(instProp).delete();
                }
                // The file is named after the property file plus the job id, so install.properties
                // with job id 42 becomes install.properties_42 inside banner.host.log.dir.
                File outfile = new File(instProp);   
                CMPrint.print("\nName of the install.properties is " + outfile.getName(), Level.INFO);
                PrintWriter pw = new PrintWriter(outfile);
                // The copy holds the fetched text with the matching password values replaced by
                // *****, not the lines of the local file.
                pw.println(outputLine);
                pw.close();
            }   

            // At this point the propertyfile is read into the Hashtable properties
            for (String s: getKeys())
            {

                String value = getProperty(s);
                if (s.endsWith(".dnr") || s.endsWith(".nodnr"))
                    continue;
                // Keys come from the table, so values are non-null; only empty values, not
                // whitespace-only ones, trigger the warning.
                if (value.equals(""))
                {
                    CMPrint.print("\nWARNING: Value of " + s + " not found\n", Level.WARN);
                }
            }

            // Resolving works on a snapshot because getProperty and setProperty inside
            // substituteKeys can add keys, and changing the table while iterating its live key set
            // would make Hashtable's fail-fast iterator throw.
            Hashtable<String, String> snapshot =
                    new Hashtable<String, String>();
            for (String s : getKeys())
            {
                snapshot.put(s, getProperty(s));
            }
            for (String s : snapshot.keySet())
            {
                String value = snapshot.get(s);
                value = substituteKeys(value);
                // A placeholder that cannot be resolved leaves the value as it was read.
                if (value != null)
                    setProperty(s, value);
            }
            // The value of the lower-case key is copied to banner.login.UPGRADE_OWNER_PASSWORD,
            // the key an upper-case login.sql define produces, so both spellings resolve.
            if (getProperty("banner.login.upgrade_owner_password") != null)
            {
                setProperty("banner.login.UPGRADE_OWNER_PASSWORD",
                        getProperty("banner.login.upgrade_owner_password"));
            }
        }
        catch (FileNotFoundException e)
        {
            CMPrint.print("\n" + e.getMessage() + "\n", Level.FATAL);
        }
        catch (IOException e)
        {
            CMPrint.print("\n" + e.getMessage() + "\n", Level.FATAL);
        }
        return this;
    }
    /**
     * Finds HTTP credentials in a per-user file and stores them as banner.esmadmin.jenkins.user.id
     * and banner.esmadmin.jenkins.password, with empty strings for anything not found. On Windows
     * it reads esm/esmGetFromWeb.xml under the user's home folder; elsewhere it reads the file
     * named by the WGETRC environment variable, or .wgetrc in the home folder. An I/O error while
     * reading the non-Windows file propagates before anything is stored.
     */
    private void getUserIdPassForHTTPS() throws FileNotFoundException, IOException
    {
        CMPrint.print("This machine os is " + System.getProperty("os.name"), Level.ALL);
        CMPrint.print("The current user is " + SystemUtils.USER_NAME, Level.ALL);
        String userId = "";
        String password = "";
        File idPassFile;
        
        if (SystemUtils.IS_OS_WINDOWS)
        {
            idPassFile = new File (System.getProperty("user.home") + File.separator + "esm" + 
                                   File.separator +
                                   "esmGetFromWeb.xml");
        }
        else 
        {
            if (System.getenv().get("WGETRC")!= null)
            {
                idPassFile = new File(System.getenv().get("WGETRC"));
            }
            else
            {
                idPassFile = new File(SystemUtils.USER_HOME + File.separator + ".wgetrc");
            }
        }

        if (idPassFile.exists())
        {
            if (SystemUtils.IS_OS_WINDOWS)
            {
                try
                {
                    // External entity processing is switched off before the credentials file is
                    // parsed.
                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    dbFactory.setExpandEntityReferences(false);
                    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                    Document doc = dBuilder.parse(idPassFile);
                    doc.getDocumentElement().normalize();
                    // Looks up elements named like the root element, which includes the root
                    // itself, and takes the text of the first Username and Password inside each; a
                    // later match overwrites earlier values. A missing Username or Password makes
                    // item(0) null, and the exception is reported at FATAL, leaving the values not
                    // yet read empty.
                    NodeList nList = doc.getElementsByTagName(doc.getDocumentElement().getNodeName());

                    for (int i = 0; i < nList.getLength(); i++)
                    {
                        Node nNode = nList.item(i);
                        if (nNode.getNodeType() == Node.ELEMENT_NODE)
                        {
                            Element eElement = (Element) nNode;
                            userId = eElement.getElementsByTagName("Username").item(0).getTextContent();
                            password = eElement.getElementsByTagName("Password").item(0).getTextContent();
                        }
                    }

                }
                catch (Exception e)
                {
                    CMPrint.print("\n" + e.getMessage() + "\n", Level.FATAL);
                    e.printStackTrace();
                }

            }
            else
            {
                BufferedReader br = new BufferedReader(new FileReader(idPassFile));
                // Accepts http_user, http-user or httpuser in any case, and the passwd or password
                // spellings likewise; the value after = is trimmed, and the last matching line
                // wins.
                Pattern unixUsername = Pattern.compile("(?i)\\s*http[_-]?user\\s*=\\s*(.*)\\s*");
                Pattern unixPass = Pattern.compile("(?i)\\s*http[_-]?passw[o]?[r]?d\\s*=\\s*(.*)\\s*");
                String line = "";
                while ((line = br.readLine()) != null)
                {
                    Matcher userMatcher = unixUsername.matcher(line);
                    Matcher passwordMatcher = unixPass.matcher(line);
                    if (userMatcher.matches())
                    {
                        userId = userMatcher.group(1).trim();
                    }
                    if (passwordMatcher.matches())
                    {
                        password = passwordMatcher.group(1).trim();
                    }
                }
                br.close();

            }

        }
        else
        {
            // A missing file is reported at FATAL but not thrown, so empty credentials are still
            // stored.
            CMPrint.print("Could not find ID Pass File at " + idPassFile.getPath(), Level.FATAL);
        }
        setProperty("banner.esmadmin.jenkins.user.id", userId);
        setProperty("banner.esmadmin.jenkins.password", password);
    }

    /**
     * Reads propertyFile into a new set, leaving this one unchanged, and prints each group's
     * message. A key K.message makes K a group; groups print in the order their first message line
     * appears, each followed by a WARN for every member key with an empty value. When
     * parameter.interactive in CMResources.PROPERTIES is not yes, only .message keys are kept, so
     * groups print with no members; that parameter must be set or its trim throws.
     */
    public CMProperties loadPropFile()
    {
        CMProperties propFileProperties = new CMProperties();
        ArrayList<String> messageOrder = new ArrayList<String>();
        String line = "";
        boolean interactive = 
                CMResources.PROPERTIES.getProperty("parameter.interactive").trim().equalsIgnoreCase("yes");
        Pattern comment = Pattern.compile("\\s*[#!].*");
        Pattern keyValue = Pattern.compile("\\s*([^=:]*)[=:]\\s*(.*)");
        try
        {
            BufferedReader br = new BufferedReader(new FileReader(propertyFile));
            while ((line = br.readLine()) != null)
            {

                Matcher m = comment.matcher(line);

                if (m.matches())
                    continue;

                m = keyValue.matcher(line);
                if (m.matches())
                {
                    String key = m.group(1).trim();
                    if (!interactive && !key.endsWith(".message"))
                        continue;

                    propFileProperties.appendProperty(key, m.group(2));
                    // The group prefix is the text before the first .message, so db.conn.message
                    // gives db.conn; the contains check keeps each prefix once.
                    if (key.endsWith(".message") && (!messageOrder.contains(key.substring(0, key.indexOf(".message")))))
                    {
                        messageOrder.add(key.substring(0, key.indexOf(".message")));
                    }

                }
                // Do nothing for any other line that doesn't match.
            }
            br.close();
        }
        catch (FileNotFoundException e)
        {
            CMPrint.print("\n" + e.getMessage() + "\n", Level.FATAL);
        }
        catch (IOException e)
        {
            CMPrint.print("\n" + e.getMessage() + "\n", Level.FATAL);
        }

        for (int i = 0; i < messageOrder.size(); i++)
        {
            String message = messageOrder.get(i);
            CMPrint.print("\n\n\n" + propFileProperties.getProperty(message + ".message") + "\n\n\n", Level.INFO);
            for (String s: propFileProperties.getKeys())
            {
                // A key belongs to a group when the text before its last dot equals the group
                // prefix. For example, "grp.x" belongs to "grp"; a key without a dot belongs to none.
                if (s.lastIndexOf(".") != -1 && s.substring(0, s.lastIndexOf(".")).equals(message) && s.indexOf(".message") == -1)
                {
                    String value = propFileProperties.getProperty(s);
                    if (value.equals(""))
                    {
                        CMPrint.print("\nWARNING: Value of " + s + " not found", Level.WARN);
                    }
                    // Setting the same value again refreshes the key's .dnr/.nodnr flags; flag
                    // keys such as grp.x.dnr are not members, since their text before the last dot
                    // is grp.x.
                    propFileProperties.setProperty(s, value);
                }
            }

        }
        return propFileProperties;
    }
    /**
     * Returns the table's live key view, derived flags included; removing from it removes from the
     * table, and changing the table while iterating it makes the iterator throw.
     */
    public Set<String> getKeys()
    {
        return properties.keySet();
    }

    /**
     * Live view of all values, including the "DNR" and empty values of the derived flags.
     */
    public Collection<String> getValues()
    {
        return properties.values();
    }

}
