/*
 * Removes listed outdated jar files from the install directory's lib and manager/lib folders. The
 * constructor takes the install directory from the first argument, deletes the jars in lib at once
 * and prints the outcome. main then calls deleteFoldersLib for manager/lib and ignores its result.
 * Each method returns false if a listed file exists but cannot be deleted, or if an exception
 * occurs.
 */
import java.io.File;
import java.util.ArrayList;

public class DeleteUnWantedFile {
	private String installDir = "";
	boolean flag = false;
	public DeleteUnWantedFile(String[] args) {
		// Assumes at least one argument; main checks this before constructing.
		installDir = args[0];
		flag = deleteAllFiles(new File(installDir+"/lib"));
		if(flag){
			System.out.println("All unwanted egurkha/lib jar Files is deleted successfully");
		}else{
			System.out.println("Error in deleting the unwanted folders under webapps/final path");
			System.err.println("Error in deleting the unwanted folders under webapps/final path");
		}
	}
	public boolean deleteAllFiles(File libDir){
		try{
			ArrayList unwantedList = new ArrayList();
			unwantedList.add("jcert.jar");
			unwantedList.add("jnet.jar");
			unwantedList.add("jsse.jar");
			unwantedList.add("log4j.jar");
			String fileNm = "";
			File filePath = null;
			boolean allDeleted = true;
			// Files already absent are skipped without affecting the result, and the loop
			// continues after a failed delete so that every listed file is tried.
			for(int i = 0 ; i < unwantedList.size() ; i++){
				fileNm = (String)unwantedList.get(i);
				filePath = new File(installDir+"/lib/"+fileNm);
				// A file that stays in place makes the method return false.
				if(filePath != null && filePath.exists() && !filePath.delete())
					allDeleted = false;
			}
			return allDeleted;
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	public boolean deleteFoldersLib(){
		// Built from the same install directory that the constructor was given.
		String managerLibDir = installDir+"/manager/lib";
		try{
			ArrayList unwantedList = new ArrayList();
			unwantedList.add("batik-all-1.7.jar");
			unwantedList.add("com.mysql.jdbc_5.1.5.jar");
			unwantedList.add("commons-beanutils-1.8.3.jar");
			unwantedList.add("itext_mergePdf.jar");
			unwantedList.add("poi-3.10-FINAL.jar");
			unwantedList.add("poi-excelant-3.10");
			unwantedList.add("poi-ooxml-3.10.jar");
			unwantedList.add("poi-ooxml-schemas.jar");
			unwantedList.add("xmlbeans-2.3.0.jar");

			String fileNm = "";
			File filePath = null;
			boolean allDeleted = true;
			for(int i = 0 ; i < unwantedList.size() ; i++){
				fileNm = (String)unwantedList.get(i);
				filePath = new File(managerLibDir+"/"+fileNm);
				if(filePath != null && filePath.exists() && !filePath.delete())
					allDeleted = false;
			}
			return allDeleted;
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	public static void main(String[] args) {
		// With no arguments nothing is deleted.
		if(args != null && args.length > 0)
			new DeleteUnWantedFile(args).deleteFoldersLib();
	}
}
