/*
 * Places the install's eg_btm.jar into every folder under lib/apm/Java that already holds an
 * eg_btm.jar. updateJar walks the tree recursively and calls jarUpdate for the folder of each
 * match. jarUpdate copies the master jar from lib/apm/Java through EgInstallInfo.atomicFileCopy.
 */
import com.eg.EgInstallInfo;

import java.io.File;

public class UpgradeBTM {
	
	/**
	 * Static and set by the constructor; main reads it only after the constructor has run.
	 */
	static String installDir = "";
	
	public UpgradeBTM(String[] args){
		
		installDir = args[0];
	}
	
	public boolean jarUpdate(String path){
		
		// A path ending in "Java", such as lib/apm/Java itself, holds the source jar, so it is not
		// copied onto itself and counts as done.
		if( path != null && path.endsWith("Java") ){
			return true;
		}
		
		if( path != null && !path.endsWith("\\")){
			path = path + "/";
		}
		
		System.out.println("Path --inserting->>> " + path );
		
		return EgInstallInfo.atomicFileCopy(installDir +"/lib/apm/Java/eg_btm.jar", path +"eg_btm.jar");
		
	}
	
	public boolean updateJar(String path){

		boolean flag = false;
		
		File f = new File(path);
		String[] fileList = f.list();
		
		// An empty or unreadable folder counts as success.
		if( fileList == null || fileList.length == 0 ){
			return true;
		}
		
		for( int i = 0 ; i < fileList.length ; i++){
			
			String strFileName = fileList[i];
			
			String strOldName = "";
			
			if(path != null && path.endsWith("/") ){
				strOldName = path + strFileName;
			}else{
				strOldName = path + "/" + strFileName;
			}
			
			File file = new File(strOldName);
			
			if( file.isFile() &&  !strOldName.endsWith("eg_btm.jar") ){
				// files other than eg_btm.jar are left untouched
			}else if( file.isDirectory()  ){
				updateJar(strOldName);
			}else{
				flag = jarUpdate(path);
			}
		}
		// Only matches directly in path set the result; the results of recursive calls on
		// subfolders are not used.
		return flag;
	}
	
	
	public static void main(String args[]){
		
		if( args.length > 0 ){
		
			// The constructor runs before the argument is evaluated, so installDir is already set
			// when the start path is built.
			boolean flag = new UpgradeBTM(args).updateJar(installDir +"/lib/apm/Java");
			
			if( flag ){
				System.out.println("eg_btm.jar  addess successfully in corresponding folders!! ");
			}else{
				System.err.println("Problem in updating the flag!!");
			}
		}else{
			System.out.println("usage Java UpgradeBTM %EGURKHA_INSTALL_DIR%");
		}
	}

}
