/*
 * Rewrites Windows batch files and the Unix start_manager script under an install directory taken
 * from the first command-line argument, changing classpath and JVM-option lines in place. main
 * creates the object, and startUpgrade runs copyBatchFiles and then start_ManagerFile. Each editor
 * follows one pattern: readFile loads a file as a list of lines, a loop copies each line into a
 * new list with some lines replaced or followed by inserted lines, and writeFilePath or store
 * overwrites the file with that list, one element per line. The only shared state is installDir,
 * from which every path is built.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class UpgradeBatchFiles {
    /**
     * Base directory set once by the constructor; every path is this value followed by a relative
     * part such as "/bin/start_manager" or "/lib/setEnv.bat".
     */
    String installDir = "";

    /**
     * Reads only args[0] and ignores any further arguments; main checks that at least one is
     * present before calling this.
     */
    UpgradeBatchFiles(String args[]) {

        installDir = args[0];
    }

    /**
     * Runs the batch-file pass before the start_manager pass; neither reads the other's output, so
     * each works on the files as they are on disk.
     */
    private void startUpgrade() {
        copyBatchFiles();
        start_ManagerFile();
    }

    /**
     * Returns true whatever store reports. If start_manager cannot be read, readFile returns an
     * empty list, the loop adds nothing, and store declines to write, so the file is left
     * untouched.
     */
    private boolean start_ManagerFile() {
        File fStartManager = new File(installDir + "/bin/start_manager");
        ArrayList data = new ArrayList();
        if (fStartManager != null) {
            ArrayList dataList = readFile(installDir + "/bin/start_manager");
            for (int l = 0; l < dataList.size(); l++) {
                String finalMgrStr = (String) dataList.get(l);
                // Every line that starts with the lib CLASSPATH prefix is swapped whole for the
                // fixed classpath below, so the swap is the same on every run.
                if (finalMgrStr != null && finalMgrStr.startsWith("CLASSPATH=$EG_HOME/lib")) {
                    finalMgrStr = "CLASSPATH=$EG_HOME/lib/commons-dbutils.jar:$EG_HOME/lib/rest-api-schemas.jar:$EG_HOME/lib/vcloud-java-sdk.jar:$EG_HOME/manager/lib/json-lib-2.2.3.jar:$EG_HOME/manager/lib/ServiceDesk.jar:$EG_HOME/lib/commons-httpcore.jar:$EG_HOME/lib/xalan.jar:$EG_HOME/lib/sapjco.jar:$EG_HOME/lib/pd4ml.jar:$EG_HOME/lib/pdfbox-app.jar:$EG_HOME/lib/ss_css2.jar:$EG_HOME/lib/java-ssh.jar:$EG_HOME/lib/fcexporter.jar:$EG_HOME/lib/dnsjava.jar:$TOMCAT_HOME/lib/servlet-api.jar:$TOMCAT_HOME/lib/jsp-api.jar:$EG_HOME/lib/spark.jar:$EG_HOME/lib/font.jar:$EG_HOME/lib/pop3.jar:$EG_HOME/lib/ireasoningsnmp.jar:$EG_HOME/lib/jakarta-regexp-1.2.jar:$EG_HOME/lib/NCSO.jar:$EG_HOME/lib/Notes.jar:$EG_HOME/lib/log4j.jar:$EG_HOME/lib/eg_ttclient.jar:$EG_HOME/lib/chartServer.jar:$EG_HOME/lib/indexer-taglib.jar:$EG_HOME/lib/eg_manager.jar:$EG_HOME/lib/eg_util.jar:$EG_HOME/lib/jsse.jar:$EG_HOME/lib/jcert.jar:$EG_HOME/lib/jnet.jar:$EG_HOME/lib/jasperreports.jar:$EG_HOME/lib/itext.jar:$EG_HOME/lib/GSMEngine.jar:$EG_HOME/lib/parser.jar:$EG_HOME/lib/eg_troubleticket.jar:$TOMCAT_HOME/webapps/final/WEB-INF/classes:$EG_HOME/lib/classes111.zip:$EG_HOME/lib/jtds.jar:$EG_HOME/lib/ThinTds.jar:$EG_HOME/lib/mail.jar:$EG_HOME/lib/activation.jar:$PJA_HOME/pja.jar:$PJA_HOME/rtgraphics.jar:$EASY_HOME/Acme.jar:$EASY_HOME/chart.jar:$EASY_HOME/chart.ext.jar:$EASY_HOME/chartServer.jar:$JAVA_LIB/tools.jar:$JAVA_LIB/dt.jar:$JAVA_LIB/rt.jar:$CLASSPATH:$TOMCAT_HOME/server/lib/commons-beanutils.jar:$EG_HOME/lib/eg_jvmdemo.jar:$EG_HOME/lib/jdom.jar:$EG_HOME/lib/jaxen-jdom.jar:$EG_HOME/lib/OpenForecast-0.4.0.jar:$EG_HOME/lib/httpclient.jar:$EG_HOME/lib/aws-java-sdk.jar:$EG_HOME/lib/commons-codec.jar:$EG_HOME/lib/commons-httpclient.jar:$EG_HOME/lib/eg_subscribermanagement.jar:$EG_HOME/lib/jackson-annotations.jar:$EG_HOME/lib/jackson-databind.jar:$EG_HOME/lib/jackson-core.jar:$EG_HOME/lib/maxmind-db.jar:$EG_HOME/manager/lib/json-simple-1.1.1.jar:$EG_HOME/lib/commons-configuration.jar";

                    System.out.println(l);
                }
                // Each line is kept in its original order, the replaced one included, so the
                // output matches the input except for the swapped and inserted lines.
                data.add(finalMgrStr);

                // the Azure libraries are inserted after the 27th line of the script, unless an
                // earlier run already put them there
                if (l == 26 && !(dataList.size() > 28 && ((String) dataList.get(28)).startsWith("CLASSPATH=$EG_HOME/manager/lib/azure/"))) {
                    // The two added lines follow input index 26, so the Azure CLASSPATH line lands
                    // at output index 28 (26 is the original line, 27 is "export CLASSPATH"), the
                    // same index the check above reads on a later run.
                    data.add("export CLASSPATH");
                    // Ends with ":$CLASSPATH", so the Azure jars go in front of the value built by
                    // the earlier CLASSPATH line instead of replacing it.
                    data.add("CLASSPATH=$EG_HOME/manager/lib/azure/content-type.jar:$EG_HOME/manager/lib/azure/msal4j.jar:$EG_HOME/manager/lib/azure/adal4j.jar:$EG_HOME/manager/lib/azure/asm.jar:$EG_HOME/manager/lib/azure/json-smart.jar:$EG_HOME/manager/lib/azure/commons-lang.jar:$EG_HOME/manager/lib/azure/nimbus-jose-jwt.jar:$EG_HOME/manager/lib/azure/oauth2-oidc-sdk.jar:$EG_HOME/manager/lib/azure/slf4j-api.jar:$CLASSPATH");
                }

            }

            store(installDir + "/bin/start_manager", data);

        }

        return true;
    }

    /**
     * Writes UTF-8 text with the platform line separator after each element. An empty or null list
     * returns false without opening the file. An exception while opening or writing is printed and
     * reported as false.
     */
    public boolean store(String path, ArrayList dataList) {
        try {
            if (dataList != null && dataList.size() != 0) {
                OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
                BufferedWriter bw = new BufferedWriter(fw);
                for (int i = 0; i < dataList.size(); i++) {
                    String temp = (String) dataList.get(i);

                    bw.write(temp, 0, temp.length());
                    bw.newLine(); // add after each line
                }
                if (bw != null)
                    bw.close();
                return true;
            } else {
                return false;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * For each of the five names, a file already in lib is edited in place; failing that, a copy
     * in upgrade/lib is copied into lib as it is; with neither present, the name is skipped.
     */
    private boolean copyBatchFiles() {
        ArrayList batchFileList = new ArrayList();
        batchFileList.add("add_exclusions.bat");
        batchFileList.add("eGmon.bat");
        batchFileList.add("MgrMBeanDiscovery.bat");
        batchFileList.add("remove_exclusions.bat");
        batchFileList.add("restart_manager.bat");

        for (int i = 0; i < batchFileList.size(); i++) {

            ArrayList dataList2 = new ArrayList();
            String batFileName = (String) batchFileList.get(i);
            if (new File(installDir + "/lib/" + batFileName).isFile()) {

                ArrayList dataList = readFile(installDir + "/lib/" + batFileName);

                for (int l = 0; l < dataList.size(); l++) {
                    String finalMgrStr = (String) dataList.get(l);

                    if (finalMgrStr != null && finalMgrStr.startsWith("C:\\egurkha\\JAVA\\JDK\\bin\\java.exe")) {
                        // Splits at the last space, so the main-class part keeps its leading
                        // space. For "...java.exe -cp a.jar Main" this gives classpathPart
                        // "...java.exe -cp a.jar" and mainClassPart " Main", and the result is
                        // "...-cp a.jar;C:\egurkha\lib\eg_util.jar Main".
                        String mainClassPart = finalMgrStr.substring(finalMgrStr.lastIndexOf(" "));
                        String classpathPart = finalMgrStr.substring(0, finalMgrStr.lastIndexOf(" "));
                        // The indexOf check makes the edit happen once: a line that already has
                        // eg_util.jar comes out unchanged on later runs.
                        if (classpathPart.indexOf("C:\\egurkha\\lib\\eg_util.jar") == -1) {
                            classpathPart += ";C:\\egurkha\\lib\\eg_util.jar";
                        }

                        finalMgrStr = classpathPart + mainClassPart;
                    } else if (finalMgrStr != null && finalMgrStr.startsWith("@%JAVA_HOME%\\bin\\java.exe")) {
                        // The block ends with ";", so after insertion the original classpath
                        // entries that followed ".;" continue straight after it.
                        String classpathStrToAdd = "%EGURKHA_INSTALL_DIR%\\agent\\lib\\jboss\\jboss-cli-client.jar;%EGURKHA_INSTALL_DIR%\\agent\\lib\\jboss\\jboss-marshalling.jar;%EGURKHA_INSTALL_DIR%\\agent\\lib\\jboss\\jboss-marshalling-river.jar;";
                        // Inserts the JBoss jars right after the first ".;" in the line. A line
                        // without ".;" is left as it is.
                        if (finalMgrStr.indexOf(classpathStrToAdd) == -1 && finalMgrStr.indexOf(".;") > -1) {
                            // For "-cp .;x.jar Main" the result is "-cp .;<jboss jars>;x.jar
                            // Main": the cut is two characters past the first ".;", which keeps
                            // the current directory first.
                            finalMgrStr = finalMgrStr.substring(0, finalMgrStr.indexOf(".;") + 2)
                                    + classpathStrToAdd
                                    + finalMgrStr.substring(finalMgrStr.indexOf(".;") + 2, finalMgrStr.length());
                        }

                    }
                    dataList2.add(finalMgrStr);
                }

                // writeFilePath writes in the platform default charset, unlike store, which writes
                // UTF-8.
                writeFilePath(installDir + "/lib/" + batFileName, dataList2);

            } else if (new File(installDir + "/upgrade/lib/" + batFileName).isFile()) {

                // The upgrade copy is written to lib line for line, with none of the edits above
                // applied.
                ArrayList dataList = readFile(installDir + "/upgrade/lib/" + batFileName);
                writeFilePath(installDir + "/lib/" + batFileName, dataList);

            }

        }

        return true;
    }

    /**
     * Inserts the four Jasper and session properties after each line mentioning
     * STRICT_QUOTE_ESCAPING. If the file is missing, the message is printed, the list is empty,
     * isTrue stays false and nothing is written.
     */
    private boolean catalina_properties() {

        String str = installDir + "/manager/tomcat/conf/catalina.properties";
        ArrayList dataList = readFile(str);
        boolean isTrue = false;
        ArrayList dataList2 = new ArrayList();
        File f = new File(str);
        StringBuffer dataContent = new StringBuffer();
        String strLn2 = "";
        if (!f.exists()) {
            System.out.println("Directory does not exist.");
        }
        ArrayList propertyList = new ArrayList();
        propertyList.add("org.apache.jasper.runtime.JspFactoryImpl.USE_POOL=false");

        propertyList.add("org.apache.jasper.runtime.JspFactoryImpl.POOL_SIZE=0");

        propertyList.add("org.apache.jasper.runtime.BodyContentImpl.LIMIT_BUFFER=true");

        propertyList.add("org.apache.catalina.session.StandardSession.ACTIVITY_CHECK=true");

        for (int jp = 0; jp < propertyList.size(); jp++) {
            String str1 = (String) propertyList.get(jp);
            // Each property ends in "\n", so the block also ends in one; when written with newLine
            // this leaves an empty line after the last property.
            dataContent.append(str1 + "\n");
        }

        for (int k = 0; k < dataList.size(); k++) {
            strLn2 = (String) dataList.get(k);
            // A USE_POOL line marks the file as already upgraded, and it is left as it is.
            if (strLn2.indexOf("USE_POOL") > -1) {
                System.out.println("catalina properties already upgraded to 6.3.1 version. ");
                return true;
            } else if (strLn2.indexOf("STRICT_QUOTE_ESCAPING") > -1) {
                // The element holds embedded newlines, so writeFilePath writes it as several
                // physical lines while the list grows by one element.
                dataList2.add(strLn2 + "\n" + dataContent.toString());

                isTrue = true;
            } else
                dataList2.add(strLn2);

        }
        // Only a file with a STRICT_QUOTE_ESCAPING line is rewritten; otherwise it stays as read.
        if (isTrue) {
            writeFilePath(str, dataList2);

            System.out.println("catalina properties upgraded to 6.1.2 version. ");
        }
        return true;
    }

    /**
     * Replaces the garbage-collector part of the JAVA_OPTS line with the G1 option set when the
     * running Java is at least 1.7. If that line lacks ";-XX:+UseConcMarkSweepGC", substring
     * receives -1 and throws; the catch prints it and returns false, and nothing is written.
     */
    private boolean lib_setEnv_jdk() {

        String libSetEnvPath = installDir + "/lib/setEnv.bat";
        String upgradeSetEnvPath = installDir + "/upgrade/lib/setEnv.bat";
        boolean isTrue = false;
        try {
            ArrayList dataList1 = readFile(libSetEnvPath);
            ArrayList dataList2 = readFile(upgradeSetEnvPath);

            ArrayList dataList11 = new ArrayList();
            File upgradeSetEnvFile = new File(upgradeSetEnvPath);
            File libSetEnvFile = new File(libSetEnvPath);
            StringBuffer dataContent2 = new StringBuffer();
            String strLn1 = "";
            String strLn2 = "";
            String jvmOpts = ";-XX:+UseG1GC;-XX:+UnlockDiagnosticVMOptions;-XX:+G1SummarizeConcMark;-XX:+UseTLAB;-XX:NewRatio=3;-XX:+UseCMSInitiatingOccupancyOnly;-XX:InitiatingHeapOccupancyPercent=30;-XX:ConcGCThreads=5;-XX:ParallelGCThreads=20;-XX:+UseFastAccessorMethods;-XX:+UseAdaptiveGCBoundary;-XX:+UseStringCache;-XX:+AggressiveOpts";
            String jvmOptsKey = "UseG1GC";

            if (!upgradeSetEnvFile.exists() || !libSetEnvFile.exists()) {
                System.out.println("Directory does not exist.");
            }

            for (int p = 0; p < dataList1.size(); p++) {
                strLn1 = (String) dataList1.get(p);

                // A line containing UseG1GC is not copied into dataList11 and clears isTrue, so
                // such a line after the rewritten JAVA_OPTS line cancels the write for the whole
                // file.
                if (strLn1.indexOf(jvmOptsKey) > -1) {
                    System.out.println("setEnv.bat jdk1.7 is already upgraded to 6.1.2 !!!!");
                    isTrue = false;
                } else {
                    if (strLn1 != null && strLn1.startsWith("@set JAVA_OPTS=%FileEncoder%")) {

                        if (checkjavaVersion() >= 1.7) {
                            // Keeps everything before ";-XX:+UseConcMarkSweepGC" and drops the
                            // rest, so any options after that marker are replaced by jvmOpts, not
                            // kept.
                            String tempstrLn = strLn1.substring(0, strLn1.indexOf(";-XX:+UseConcMarkSweepGC"));
                            strLn2 = tempstrLn + jvmOpts;
                            dataContent2.append(strLn2 + "\n");
                            dataList11.add(strLn2);
                            isTrue = true;
                        } else {
                            dataContent2.append(strLn1 + "\n");
                            dataList11.add(strLn1);
                        }

                    } else {
                        dataContent2.append(strLn1 + "\n");
                        dataList11.add(strLn1);
                    }

                }
            }
            if (isTrue) {
                if (dataList11 != null && dataList11.size() > -1) {
                    writeFilePath(libSetEnvPath, dataList11);

                    System.out.println("setEnv.bat jdk1.7 is upgraded to 6.1.2 !!!!");
                }
            }
            return true;
        } catch (Exception e) {
            System.out.println("Exception.........." + e);
            return false;
        }
    }

    /**
     * Adds httpclient.jar to MGR_CLASSPATH, a ReservedCodeCacheSize option to JAVA_OPTS and a
     * CODECACHESIZE line after PERMSIZE. isTrueFlag records that the httpclient entry was found
     * already; isTrueForFinalSetEnv records that the CODECACHESIZE line was added.
     */
    private boolean lib_setEnv() {

        String libSetEnvPath = installDir + "/lib/setEnv.bat";
        String upgradeSetEnvPath = installDir + "/upgrade/lib/setEnv.bat";
        boolean isTrueFlag = false;
        boolean isTrueForFinalSetEnv = false;
        try {
            ArrayList dataList1 = readFile(libSetEnvPath);
            ArrayList dataList2 = readFile(upgradeSetEnvPath);

            ArrayList dataList11 = new ArrayList();
            File upgradeSetEnvFile = new File(upgradeSetEnvPath);
            File libSetEnvFile = new File(libSetEnvPath);
            StringBuffer dataContent2 = new StringBuffer();
            String strLn1 = "";
            String strLn2 = "";
            String finalStrHttp = ";%EG_LIB%\\httpclient.jar";

            if (!upgradeSetEnvFile.exists() || !libSetEnvFile.exists()) {
                System.out.println("Directory does not exist.");
            }

            for (int p = 0; p < dataList1.size(); p++) {
                strLn1 = (String) dataList1.get(p);

                // a CODECACHESIZE line is inserted right after the PERMSIZE line, unless the file
                // already has one
                if (strLn1 != null && strLn1.startsWith("@set PERMSIZE")) {
                    // contains compares whole lines, so a CODECACHESIZE line with a different
                    // value or trailing spaces does not count and another line is added.
                    if (!dataList1.contains("@set CODECACHESIZE=128")) {
                        dataList11.add(strLn1);
                        // The replaced strLn1 flows through the rest of the loop body; it matches
                        // none of the tests below, so the final else adds it, placing it straight
                        // after the PERMSIZE line.
                        strLn1 = "@set CODECACHESIZE=128";
                        isTrueForFinalSetEnv = true;

                    }
                }

                if (strLn1.indexOf(finalStrHttp) > -1) {
                    System.out.println("setEnv.bat http is already upgraded to 7.1.4 !!!!");
                    isTrueFlag = true;
                    if (isTrueForFinalSetEnv) {
                        // A line that already has httpclient is kept only if isTrueForFinalSetEnv
                        // is set by the time it is reached; otherwise it is left out of
                        // dataList11.
                        dataList11.add(strLn1);
                    }
                    continue;
                } else {

                    if (strLn1 != null && strLn1.startsWith("@set MGR_CLASSPATH")) {

                        // For "@set MGR_CLASSPATH=a.jar" this gives "@set
                        // MGR_CLASSPATH=a.jar;%EG_LIB%\httpclient.jar"; lines that already have
                        // the entry took the branch above.
                        strLn2 = strLn1 + finalStrHttp;
                        dataContent2.append(strLn2 + "\n");
                        dataList11.add(strLn2);
                    } else if (strLn1 != null && strLn1.startsWith("@set JAVA_OPTS=%FileEncoder%")) {

                        // The indexOf check keeps a second run from appending the code-cache
                        // option twice.
                        if (strLn1.indexOf(";-XX:ReservedCodeCacheSize=%CODECACHESIZE%m") == -1) {

                            dataList11.add(strLn1 + ";-XX:ReservedCodeCacheSize=%CODECACHESIZE%m");
                        } else {
                            dataList11.add(strLn1);
                        }
                    } else {
                        dataContent2.append(strLn1 + "\n");
                        dataList11.add(strLn1);
                    }

                }

            }

            // Writes when the httpclient entry was missing or a CODECACHESIZE line was added; a
            // file that had both already is left untouched.
            if (!isTrueFlag || isTrueForFinalSetEnv) {
                System.out.println("setEnv.bat  flag http >>>>>>> " + isTrueFlag);
                if (dataList11 != null && dataList11.size() > -1) {
                    writeFilePath(libSetEnvPath, dataList11);

                    System.out.println("setEnv.bat http is upgraded to 7.1.4 !!!!");
                }
            }
            return true;
        } catch (Exception e) {
            System.out.println("Exception.........." + e);
            return false;
        }
    }

    /**
     * Parses java.specification.version as a double: "1.8" gives 1.8 and "11" gives 11.0, so any
     * such value compares as at least 1.7.
     */
    private double checkjavaVersion() {
        double version = Double.parseDouble(System.getProperty("java.specification.version"));
        System.out.println("java version = " + version);
        return version;
    }

    /**
     * Decodes with the platform default charset. A missing file prints the error and returns an
     * empty list, and other read errors return the lines read so far, so callers never get null.
     */
    private ArrayList readFile(String filePath) {
        ArrayList dataList = new ArrayList();
        try {
            BufferedReader br = null;

            try {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath)));
                String str = null;
                while ((str = br.readLine()) != null) {
                    dataList.add(str);
                }
            } finally {
                if (br != null) {
                    br.close();
                }
            }
        } catch (FileNotFoundException fee) {
            fee.printStackTrace();
            System.out.println("Unable to find the file" + fee);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return dataList;
    }

    /**
     * Overwrites the file with the platform default charset. A null or empty list still opens the
     * file, leaving it empty. Failures are printed and reported as false.
     */
    private boolean writeFilePath(String filePath, ArrayList dataList) {
        BufferedWriter wfr = null;
        try {

            wfr = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath)));

            try {
                if (dataList != null && dataList.size() > 0) {
                    for (int j = 0; j < dataList.size(); j++) {
                        wfr.write((String) dataList.get(j));
                        wfr.newLine();

                    }
                }

            } finally {
                // The finally closes the writer, which flushes the buffered lines; without the
                // close the file could be left short.
                wfr.close();
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Cant able to write file...." + e);
            return false;
        }

    }

    public static void main(String[] args) {

        // With no argument only the usage line is printed, and no file is read or written.
        if (args != null && args.length >= 1) {

            new UpgradeBatchFiles(args).startUpgrade();

        } else {
            System.out.println("Usage : java UpgradeBatchFiles <EGURKHA_INSTALL_DIR>");
        }

    }
}
