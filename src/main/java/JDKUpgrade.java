/*
 * Repoints an install's launcher scripts from an old Java directory to the JDK bundled under the
 * install directory. startUpdate chooses a path from os.name. Off Windows, changePathForLinux
 * edits five named scripts in bin, and start_manager also gets classpath jars and shell guards. On
 * Windows, changeLocation rewrites every .bat file in bin and then in lib. Each script is read
 * into a list of lines, edited in that list, and written back by store to the same file.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class JDKUpgrade {
	
	
	/**
	 * Install root from the first argument; every script path and the new JDK path are built from
	 * it.
	 */
	String installDir = "";
	String purpose = "";
	/**
	 * Old Java directory from the second argument, matched as plain text inside script lines.
	 */
	String strJavaDir = "";
	
	/**
	 * Result of the last step run by startUpdate.
	 */
	boolean flag = false;
	
	public JDKUpgrade(String[] args){
		
		installDir = args[0];
		strJavaDir = args[1];
		
		
	}
	
	public boolean startUpdate(){
		
		
		String osVersion = System.getProperty("os.name");
		
		System.out.println("OS RELATED INFORMATIONS --->> " + osVersion.toLowerCase() );
		
		// Any os.name that does not start with "win" after lowercasing, such as "linux" or "mac os
		// x", takes the shell-script path.
		if( !osVersion.toLowerCase().startsWith("win") ){
			
			flag = changePathForLinux(installDir +"/bin", installDir +"/jdk");
			System.out.println("flag --->> " + flag);
			return flag;
		}else{
			
			// The new path uses backslashes because it goes into .bat files; an install dir of
			// C:\inst gives C:\inst\java\jdk. A failure in bin returns before lib is touched.
			flag = changeLocation(installDir +"/bin", installDir +"\\java\\jdk");
			
			System.out.println("flag for replacing bin " + flag);
			
			if( !flag ){
				System.out.println("Problem in updating the path for bin folder");
				System.err.println("Problem in updating the path for bin folder");
				return flag;
			}
			
			flag = changeLocation(installDir +"/lib", installDir +"\\java\\jdk");
			
			System.out.println("flag for replacing lib " + flag);
			
			if( !flag ){
				System.out.println("Problem in updating the path for lib folder");
				System.err.println("Problem in updating the path for lib folder");
				return flag;
			}
			
			return flag;
		}
		
	}
	
	
	/**
	 * Handles only five fixed script names. Each is read from installDir/bin and written back to
	 * the absolute form of path, which startUpdate points at the same folder. Any exception,
	 * including a write failure thrown by store, returns false, and scripts already written stay
	 * changed.
	 */
	public boolean changePathForLinux(String path , String javaDir){
		
		try{
			
			String strLines ="";
			ArrayList listLines = null;
			
			// Dropping the trailing slash keeps the separator after the replacement. With old
			// "/usr/java/jdk" and new "/opt/inst/jdk", "/usr/java/jdk/bin/java" becomes
			// "/opt/inst/jdk/bin/java"; the untrimmed "/usr/java/jdk/" would give
			// "/opt/inst/jdkbin/java".
			if( strJavaDir != null && strJavaDir.endsWith("/")){
				strJavaDir = strJavaDir.substring(0 , strJavaDir.length() - 1);
			}
			
			File filePath = new File(path);
			
			String strSource = "";
			String strConfigName = "";
			
			strSource = filePath.getAbsolutePath();
			
			ArrayList listFileNames = new ArrayList();
			
			listFileNames.add("start_manager");
			listFileNames.add("eGmon");
			listFileNames.add("stop_manager");
			listFileNames.add("start_discovery");
			listFileNames.add("setup_nick");
			
			// Edited form of the line before the current one in start_manager; null until its
			// first line is done, and only start_manager lines set it.
			String previousLine = null;			
			
			
			for( int i = 0 ; i < listFileNames.size() ; i++ ){
				
				strConfigName = (String)listFileNames.get(i);
				
				// A missing or unreadable script yields an empty list, so it is skipped and not
				// written.
				listLines = readOldFile(installDir +"/bin/" + strConfigName);
				
				if( listLines != null && listLines.size() > 0 ){
					
					for( int j = 0 ; j < listLines.size() ; j++ ){
						
						strLines = (String)listLines.get(j);
						
						// The start_manager edits form one else-if chain, so a line containing the
						// old Java directory gets only the path replaced and none of the later
						// edits.
						if( strConfigName != null && strConfigName.equals("start_manager")){
							
							if( strLines != null && strLines.indexOf(strJavaDir) > -1){
								strLines = strLines.replace(strJavaDir, javaDir);
							}else if( strLines != null && strLines.indexOf("CLASSPATH=") > -1 && strLines.indexOf("EG_CLASSPATH=")  == -1){
								
								// Reached for lines that set CLASSPATH= but not EG_CLASSPATH=.
								System.out.println("strLines --->> " + strLines);
								
								// The json-lib jar is spliced in right after vcloud-java-sdk.jar,
								// on a line that holds that jar.
								if( strLines.indexOf("$EG_HOME/manager/lib/json-lib-2.2.3.jar") == -1 && strLines.indexOf("$EG_HOME/lib/vcloud-java-sdk.jar") > -1 ){
									
									// Example:
									// "CLASSPATH=$EG_HOME/lib/a.jar:$EG_HOME/lib/vcloud-java-sdk.jar:$EG_HOME/lib/b.jar"
									// becomes
									// "...vcloud-java-sdk.jar:$EG_HOME/manager/lib/json-lib-2.2.3.jar:$EG_HOME/lib/b.jar".
									// The split is made at the first occurrence of the vcloud jar.
									int intIndex = strLines.indexOf("$EG_HOME/lib/vcloud-java-sdk.jar");
									
									String strStartLine = strLines.substring(0 , intIndex + "$EG_HOME/lib/vcloud-java-sdk.jar".length() );
									String strEndLine = strLines.substring(intIndex + "$EG_HOME/lib/vcloud-java-sdk.jar".length());
									
									strLines = strStartLine + ":$EG_HOME/manager/lib/json-lib-2.2.3.jar" + strEndLine;
									
								}
								
								// Adding eg_subscribermanagement.jar and related jars to the start_manager classpath
								
								if( strLines.indexOf(":$EG_HOME/lib/eg_subscribermanagement.jar:$EG_HOME/lib/jackson-databind.jar:$EG_HOME/lib/jackson-core.jar:$EG_HOME/lib/maxmind-db.jar:$EG_HOME/manager/lib/json-simple-1.1.1.jar") == -1 ){
									// The whole jar group is checked as one string. A line that
									// holds only some of these jars still gets the full group
									// appended at its end.
									strLines = strLines + ":$EG_HOME/lib/eg_subscribermanagement.jar:$EG_HOME/lib/jackson-databind.jar:$EG_HOME/lib/jackson-core.jar:$EG_HOME/lib/maxmind-db.jar:$EG_HOME/manager/lib/json-simple-1.1.1.jar";
								}
								
								System.out.println("strLines after setting classpath " + strLines);
								
							} else if( strLines.indexOf("export JAVA_OPTS") > -1 ){
								
								// Adds JRE_HOME=$JAVA_HOME and its export as new lines after the
								// JAVA_OPTS export. The "\n" characters stay inside this one list
								// entry, and store writes them out as they are.
								StringBuffer sb = new StringBuffer();
								
								sb.append("JRE_HOME=$JAVA_HOME");
								sb.append("\n");
								sb.append("export JRE_HOME");
								sb.append("\n");
								
								strLines = strLines + "\n" + sb.toString();
								
								
							} else if( strLines.indexOf("com.eg.EgInstallInfo") > -1 ){
								
								// Opens a shell if-block that runs from the com.eg.EgInstallInfo
								// line only when the script got no arguments. The matching fi goes
								// before the "#java com.eg.EgStartStopDisc stop" line, so both
								// lines must appear, in that order, for the script to stay valid
								// shell.
								StringBuffer sb = new StringBuffer();
								
								sb.append("if [ \"$#\" -eq 0 ]");
								sb.append("\n");
								sb.append("then");
								sb.append("\n");
								
								strLines = sb.toString() + strLines;
								
							} else if( strLines.indexOf("#java com.eg.EgStartStopDisc stop") > -1 ){
								
								// Closes the block opened before the com.eg.EgInstallInfo line.
								strLines = "fi\n" + strLines;
							} 
							
							
							else if( strLines.indexOf("nohup $TOMCAT_HOME/bin/catalina.sh start > /dev/null 2>&1 &") > -1 &&  previousLine.indexOf("restart=`java com.eg.EgRestart`") > -1 ){
								
								// Applies only when the catalina start line directly follows the
								// EgRestart line. The appended block exits with status 1 after
								// Tomcat is started whenever the script got arguments.
								StringBuffer sb = new StringBuffer();
								
								sb.append("\n");
								sb.append("if [ \"$#\" -ne 0 ]");
								sb.append("\n");
								sb.append("then");
								sb.append("\n");
								sb.append("exit 1");
								sb.append("\n");
								sb.append("fi");
								sb.append("\n");
								
								strLines = strLines + sb.toString();
								
							}
							
							
							
							// Saved after editing, so the check on the next line sees the edited
							// text.
							previousLine = strLines;
							
							// Store later writes the whole list, so only entries changed here
							// differ from the original.
							listLines.set(j, strLines);
							
						}else{
							// The other four scripts get only the directory replacement.
							if( strLines != null && strLines.indexOf(strJavaDir) > -1){
								System.out.println("strLines ---before--- " + strLines);
								strLines = strLines.replace(strJavaDir, javaDir);
								System.out.println("strLines ---after--- " + strLines);
								
								listLines.set(j, strLines);
								
							}
						}
						
						
						
						
					}
					
					// Written even when no line changed. Blank lines from the original are gone,
					// since readOldFile skipped them.
					store(strSource, strConfigName, listLines);
					
					
				}
				
				
			}
			
			
			return true;
			
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns the file's non-empty lines in order. If the file is missing or reading fails, it
	 * prints the trace and returns whatever lines were read so far, possibly none.
	 */
	public ArrayList readOldFile(String strFile){

		BufferedReader br = null;
		ArrayList listLines = new ArrayList();
		
		try{

			br = new BufferedReader(new FileReader(strFile));

			String strLine = "";

			while( (strLine = br.readLine()) != null  ){
				
				if( !strLine.equals("")){

					listLines.add(strLine);
				
				}
				
			}

			br.close();

		}catch(Exception e){
			e.printStackTrace();
		}

		return listLines;
	}

	
	/**
	 * Rewrites each .bat file found directly in path; other files and subfolders are left alone.
	 * Returns false on any exception, which includes a missing folder (listFiles gives null) and a
	 * write failure from store.
	 */
	public boolean changeLocation(String path ,String javaDir ){
		
		String setEnv = "setEnv.bat";
		
		String strSource = "";
		File srcFile = null;
		ArrayList listLines = null;
		
		try{
			
			File f = new File(path);
			
			strSource = f.getAbsolutePath();
			
			File[] files = f.listFiles();
			
			String strFileName = null;
			
			
			for( int i = 0 ; i < files.length ; i++){
				
				strFileName = files[i].getName();
				
				if( strFileName != null && strFileName.endsWith(".bat") ){	
					
					listLines = new ArrayList();
					srcFile = new File(strSource +"/" + strFileName);
					
					BufferedReader br = new BufferedReader(new FileReader(srcFile));
					
					String strLines = "";
					
					while( (strLines = br.readLine()) != null ){
						
						// setEnv.bat, matched ignoring case, has only its JAVA_HOME line replaced;
						// its other lines keep the old directory text.
						if( strFileName.equalsIgnoreCase(setEnv)){
							
							if( strLines.startsWith("@set JAVA_HOME=")){
								// Because the line starts with the marker, intIndex is 0 and
								// everything after the '=' is replaced. For example, "@set
								// JAVA_HOME=C:\old\jdk" becomes "@set JAVA_HOME=C:\inst\java\jdk".
								int intIndex = strLines.indexOf("@set JAVA_HOME=");
								
								String strStartLine = strLines.substring(0 , intIndex + "@set JAVA_HOME=".length());
								String strEndLine = javaDir;
								
								strLines = strStartLine + strEndLine;
								System.out.println("line ---->>> " + strLines);
							}							
							
						}else{
							// strJavaDir keeps any trailing slash here, as only changePathForLinux
							// trims it.
							if( strLines != null && strLines.indexOf(strJavaDir) > -1 ){
								strLines = strLines.replace(strJavaDir, javaDir);
							}
						}
						
						
						// Blank lines are kept in this list, but store drops them when writing.
						listLines.add(strLines);
						
					}
					
					br.close();
					
					store(strSource,strFileName, listLines);
					
				}
				
			}
			
			return true;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		
		
	}
	

	/**
	 * Overwrites the file as UTF-8 even when it did not exist before; the missing-file message is
	 * only a warning. A write error is thrown on, so callers report the failure.
	 */
	public void store(String strFilePath ,String destFile,ArrayList listLines){
		
		
		// Checking for out files exits or not
		
		File finalPath = new File(strFilePath +"/" + destFile);
		
				
		if( !finalPath.exists()){
			System.err.println("Destination files " + strFilePath +"/" + destFile +" does not exists");
		}
		
		BufferedWriter fr = null;
		
		try{
			
			// will handle the data in utf-8 format
			
			fr = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(strFilePath +"/" + destFile) , "UTF-8"));
			
			String strLines = "";
			
			for(int i = 0 ; i < listLines.size() ; i++){
				
				strLines = (String)listLines.get(i);
				
				// Null and empty entries are skipped; each written line ends with the platform
				// line separator from newLine.
				if( strLines != null && !strLines.equals("") ){
					fr.write(strLines);
					fr.newLine();
				}
				
			}
			// Closing inside the try flushes the buffer, so a failed flush is thrown on through
			// the catch.
			fr.close();
		}catch(Exception e){
			throw new RuntimeException(e);
		}finally{
			try{
				// After a successful close, this second close has no effect. If opening failed, fr
				// is null, and the exception this throws is swallowed so that the RuntimeException
				// from the catch still propagates.
				fr.close();
			}catch(Exception e){
				
			}
		}
	}
	
	
	/**
	 * Needs the install directory and the old Java directory; no third argument is read.
	 */
	public static void main(String args[]){
		
		if( args != null && args.length < 2){
			System.out.println("usage java %EGURKHA_INSTALL_DIR% %PURPOSE% %JAVA_HOME_DIR%");
			return;
		}
		
		
		boolean flag = new JDKUpgrade(args).startUpdate();
		
		if( flag ){
			System.out.println("JDK Path has been changed successfully!!");
		}else{
			System.err.println("Failed to change the path");
		}
	}

	
}
