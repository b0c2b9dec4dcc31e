/*
 * Builds a small install tree in a temporary folder for each test and runs one program on it
 * through Programs.run. It then compares the files left behind with exact expected text or checks
 * whether they exist. Programs.write stores each given line followed by a newline, so most
 * expected strings end in "\n". Programs.read returns a file's text as stored.
 */
import static com.eg.Programs.read;
import static com.eg.Programs.run;
import static com.eg.Programs.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test per program that rewrites, copies or deletes files, each run through its main on an
 * install tree made in a temporary folder.
 */
public class FileJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Called once per test, since a second newFolder with the same name throws.
	 */
	private File install() throws Exception {
		return folder.newFolder("install");
	}

	/**
	 * Compares the reported free space with the Available column that df gives for the same
	 * folder, converted to GB.
	 */
	@Test
	public void checkdiskSpaceUnixReportsTheAvailableSpaceOfDf() throws Exception {
		File install = install();
		String output = run(install, "CheckdiskSpaceUnix");
		// Accepts both message forms and exponent notation, since Java prints doubles of ten
		// million or more as, for example, 1.2E7.
		Matcher reported = Pattern.compile("Freespace (?:in GB )?([0-9.E]+)").matcher(output);
		assertTrue(output, reported.find());

		Process df = new ProcessBuilder("df", "-k", install.getPath()).start();
		BufferedReader lines = new BufferedReader(new InputStreamReader(df.getInputStream()));
		String last = null;
		// Keeps the last line, which follows df's header and holds the filesystem's figures.
		for (String line; (line = lines.readLine()) != null;) {
			last = line;
		}
		// Field 3 is the available space in kilobytes, and dividing by 1024 twice gives GB, so
		// 2097152 KB becomes 2.0.
		double availableGB = Double.parseDouble(last.trim().split("\\s+")[3]) / (1024.0 * 1024.0);
		assertEquals(availableGB, Double.parseDouble(reported.group(1)), 0.01);
		// Two GB is the threshold: at or above it the accepting message must appear, and below it
		// must not.
		assertEquals(availableGB >= 2.0, output.contains("successfully accept Freespace in GB"));
	}

	/**
	 * Only flag under [START MANAGER] becomes FALSE. The comment, delay, the blank line and the
	 * flag under [START AGENT] stay as written.
	 */
	@Test
	public void clearDbConfigSetsTheStartManagerFlagToFalse() throws Exception {
		File install = install();
		File services = write(new File(install, "manager/config/eg_services.ini"),
				"; services started after the upgrade", "[START MANAGER]", "flag=TRUE", "delay=5", "", "[START AGENT]", "flag=TRUE");
		run(install, "ClearDbConfig");
		assertEquals("; services started after the upgrade\n[START MANAGER]\nflag=FALSE\ndelay=5\n\n[START AGENT]\nflag=TRUE\n", read(services));
	}

	/**
	 * The first four names are deleted from lib but kept in manager/lib, and the first three
	 * manager names are deleted. eg_util.jar in lib and poi-excelant-3.10.jar survive, though the
	 * name without .jar is deleted.
	 */
	@Test
	public void deleteUnWantedFileDeletesTheListedJarsOnly() throws Exception {
		File install = install();
		String[] libJars = {"jcert.jar", "jnet.jar", "jsse.jar", "log4j.jar", "eg_util.jar"};
		String[] managerJars = {"batik-all-1.7.jar", "poi-excelant-3.10", "xmlbeans-2.3.0.jar", "poi-excelant-3.10.jar"};
		for (String jar : libJars) {
			write(new File(install, "lib/" + jar));
			write(new File(install, "manager/lib/" + jar));
		}
		for (String jar : managerJars) {
			write(new File(install, "manager/lib/" + jar));
		}
		run(install, "DeleteUnWantedFile", install.getPath());
		for (int i = 0; i < 4; i++) {
			assertFalse(libJars[i], new File(install, "lib/" + libJars[i]).exists());
			assertTrue(libJars[i], new File(install, "manager/lib/" + libJars[i]).exists());
		}
		for (int i = 0; i < 3; i++) {
			assertFalse(managerJars[i], new File(install, "manager/lib/" + managerJars[i]).exists());
		}
		assertTrue(new File(install, "lib/eg_util.jar").exists());
		assertTrue(new File(install, "manager/lib/poi-excelant-3.10.jar").exists());
	}

	/**
	 * The old JDK path is given with a trailing slash. eGmon drops its blank line and points at
	 * install/jdk, start_manager gains jars after $CLASSPATH, and other_script keeps the old path.
	 */
	@Test
	public void jdkUpgradeReplacesTheOldJdkInTheLinuxScripts() throws Exception {
		File install = install();
		File eGmon = write(new File(install, "bin/eGmon"), "#!/bin/sh", "", "JAVA_HOME=/usr/old/jdk", "$JAVA_HOME/bin/java -version");
		File startManager = write(new File(install, "bin/start_manager"), "CLASSPATH=$EG_HOME/lib/a.jar:$CLASSPATH");
		File other = write(new File(install, "bin/other_script"), "JAVA_HOME=/usr/old/jdk");
		String output = run(install, "JDKUpgrade", install.getPath(), "/usr/old/jdk/");
		assertTrue(output, output.contains("JDK Path has been changed successfully!!"));
		String jdk = install.getPath() + "/jdk";
		// Replacing $JAVA_HOME before comparing accepts either the literal path or the variable on
		// the java line.
		assertEquals("#!/bin/sh\nJAVA_HOME=" + jdk + "\n" + jdk + "/bin/java -version\n", read(eGmon).replace("$JAVA_HOME", jdk));
		assertEquals("JAVA_HOME=/usr/old/jdk\n", read(other));
		assertTrue(read(startManager), read(startManager).startsWith("CLASSPATH=$EG_HOME/lib/a.jar:$CLASSPATH:$EG_HOME/lib/eg_subscribermanagement.jar:"));
	}

	/**
	 * setEnv.bat's JAVA_HOME line is replaced whatever its old value. The old path inside the .bat
	 * files of lib and bin becomes install\java\jdk.
	 */
	@Test
	public void jdkUpgradeOnWindowsRewritesSetEnvAndTheBatchFiles() throws Exception {
		File install = install();
		File setEnv = write(new File(install, "lib/setEnv.bat"), "@echo off", "@set JAVA_HOME=C:\\any\\jre");
		File libBat = write(new File(install, "lib/eGmon.bat"), "C:\\old\\jdk\\bin\\java.exe -version");
		File binBat = write(new File(install, "bin/start.bat"), "set PATH=C:\\old\\jdk\\bin;%PATH%");
		String output = run(install, "-Dos.name=Windows", "JDKUpgrade", install.getPath(), "C:\\old\\jdk");
		assertTrue(output, output.contains("JDK Path has been changed successfully!!"));
		String jdk = install.getPath() + "\\java\\jdk";
		assertEquals("@echo off\n@set JAVA_HOME=" + jdk + "\n", read(setEnv));
		assertEquals(jdk + "\\bin\\java.exe -version\n", read(libBat));
		assertEquals("set PATH=" + jdk + "\\bin;%PATH%\n", read(binBat));
	}

	/**
	 * The first run creates the launcher with fixed text and no final newline. A second run must
	 * report success yet leave an existing launcher untouched.
	 */
	@Test
	public void updateEncryptSSLWritesTheLauncherOnce() throws Exception {
		File install = install();
		new File(install, "lib").mkdirs();
		File launcher = new File(install, "lib/EncryptedSSLPassword");
		run(install, "UpdateEncryptSSL", install.getPath());
		assertEquals("#!/bin/bash\nJAVA_HOME=/opt/egurkha/jdk\nexport JAVA_HOME\nCLASSPATH=/opt/egurkha/lib/eg_manager.jar:$CLASSPATH\n"
				+ "export CLASSPATH\n$JAVA_HOME/bin/java EncryptSSLPassword", read(launcher));
		write(launcher, "edited by hand");
		String output = run(install, "UpdateEncryptSSL", install.getPath());
		assertTrue(output, output.contains("updated successfully"));
		assertEquals("edited by hand\n", read(launcher));
	}

	/**
	 * Expects the bin64 and lib64 contents to replace bin and lib for the JDK running the test.
	 */
	@Test
	public void updateLibFilesCopiesThe64BitFilesForThisJdk() throws Exception {
		File install = install();
		write(new File(install, "bin/bin32/viewCert"), "viewCert 32");
		write(new File(install, "bin/bin64/viewCert"), "viewCert 64");
		write(new File(install, "lib/lib32/libegmem.so"), "libegmem 32");
		write(new File(install, "lib/lib64/libegmem.so"), "libegmem 64");
		String output = run(install, "UpdateLibFiles", install.getPath(), System.getProperty("java.home"));
		assertTrue(output, output.contains("Files copied successfully!!"));
		assertEquals("viewCert 64\n", read(new File(install, "bin/viewCert")));
		assertEquals("libegmem 64\n", read(new File(install, "lib/libegmem.so")));

		// with the install directory alone, as its usage says, the install's own JDK is checked
		Files.createSymbolicLink(new File(install, "jdk").toPath(), new File(System.getProperty("java.home")).toPath());
		// Writing stale content shows the second run copies again rather than relying on the first
		// copy.
		write(new File(install, "bin/viewCert"), "old");
		output = run(install, "UpdateLibFiles", install.getPath());
		assertTrue(output, output.contains("Files copied successfully!!"));
		assertEquals("viewCert 64\n", read(new File(install, "bin/viewCert")));
	}

	/**
	 * Every folder under lib/apm/Java, at any depth, that already holds eg_btm.jar gets the
	 * top-level jar. weblogic, which holds none, gets no copy.
	 */
	@Test
	public void upgradeBTMCopiesTheJarIntoEveryFolderThatHoldsOne() throws Exception {
		File install = install();
		write(new File(install, "lib/apm/Java/eg_btm.jar"), "new");
		File[] olds = {new File(install, "lib/apm/Java/tomcat/eg_btm.jar"), new File(install, "lib/apm/Java/jboss/7/eg_btm.jar")};
		for (File old : olds) {
			write(old, "old");
		}
		write(new File(install, "lib/apm/Java/weblogic/readme.txt"), "no jar here");
		run(install, "UpgradeBTM", install.getPath());
		for (File old : olds) {
			assertEquals(old.getPath(), "new\n", read(old));
		}
		assertFalse(new File(install, "lib/apm/Java/weblogic/eg_btm.jar").exists());
		// One entry means the copy left no temporary file beside the jar.
		assertEquals(1, new File(install, "lib/apm/Java/jboss/7").list().length);
	}

	@Test
	public void upgradeBatchFilesPatchesStartManagerAndTheBatchFiles() throws Exception {
		File install = install();
		// Thirty numbered lines, with the CLASSPATH line at index 4.
		String[] script = new String[30];
		for (int i = 0; i < script.length; i++) {
			script[i] = "# line " + (i + 1);
		}
		script[4] = "CLASSPATH=$EG_HOME/lib/eg_manager.jar:$CLASSPATH";
		File startManager = write(new File(install, "bin/start_manager"), script);
		File eGmon = write(new File(install, "lib/eGmon.bat"), "@echo off", "C:\\egurkha\\JAVA\\JDK\\bin\\java.exe -cp a.jar;b.jar Main");
		File discovery = write(new File(install, "lib/MgrMBeanDiscovery.bat"), "@%JAVA_HOME%\\bin\\java.exe -cp .;x.jar Main", "@%JAVA_HOME%\\bin\\java.exe -version");
		write(new File(install, "upgrade/lib/restart_manager.bat"), "net stop manager", "net start manager");

		run(install, "UpgradeBatchFiles", install.getPath());

		String[] lines = read(startManager).split("\n");
		assertEquals(32, lines.length);
		assertTrue(lines[4], lines[4].startsWith("CLASSPATH=$EG_HOME/lib/commons-dbutils.jar:"));
		assertTrue(lines[4], lines[4].endsWith(":$EG_HOME/lib/commons-configuration.jar"));
		assertEquals("# line 27", lines[26]);
		assertEquals("export CLASSPATH", lines[27]);
		assertTrue(lines[28], lines[28].startsWith("CLASSPATH=$EG_HOME/manager/lib/azure/content-type.jar:") && lines[28].endsWith(":$CLASSPATH"));
		assertEquals("# line 28", lines[29]);
		// eg_util.jar is appended to the -cp list of eGmon.bat. MgrMBeanDiscovery.bat gets three
		// jars after the leading "." only on the line that has -cp.
		assertEquals("@echo off\nC:\\egurkha\\JAVA\\JDK\\bin\\java.exe -cp a.jar;b.jar;C:\\egurkha\\lib\\eg_util.jar Main\n", read(eGmon));
		assertEquals("@%JAVA_HOME%\\bin\\java.exe -cp .;%EGURKHA_INSTALL_DIR%\\agent\\lib\\jboss\\jboss-cli-client.jar;"
				+ "%EGURKHA_INSTALL_DIR%\\agent\\lib\\jboss\\jboss-marshalling.jar;%EGURKHA_INSTALL_DIR%\\agent\\lib\\jboss\\jboss-marshalling-river.jar;x.jar Main\n"
				+ "@%JAVA_HOME%\\bin\\java.exe -version\n", read(discovery));
		// restart_manager.bat is copied unchanged from upgrade/lib into lib, and
		// add_exclusions.bat must not appear.
		assertEquals("net stop manager\nnet start manager\n", read(new File(install, "lib/restart_manager.bat")));
		assertFalse(new File(install, "lib/add_exclusions.bat").exists());
	}
}
