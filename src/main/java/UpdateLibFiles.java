/*
 * Copies the 32-bit or 64-bit build of viewCert and libegmem.so into the install's bin and lib
 * folders, matching the bitness of a JDK. update asks getProcType, which runs that JDK's java
 * -version and scans the output. It then copies viewCert from bin/bin32 or bin/bin64 first, and
 * libegmem.so from lib/lib32 or lib/lib64 second, stopping at the first copy that fails.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

public class UpdateLibFiles{
	
	String installDir="";
	/**
	 * JDK home or its bin folder; getProcType appends /bin when the text has none.
	 */
	String javaDir="";
	
	boolean finalFlag;
	
	public UpdateLibFiles(String[] args){
		
		installDir = args[0];
		// Without a JDK argument, the install's own JDK is checked.
		javaDir = args.length > 1 ? args[1] : installDir + "/jdk";
	}
	
	
	 /**
	  * Gives "64bit" if any output line contains "64-Bit" and "32bit" otherwise. For example, a
	  * javaDir of /opt/inst/jdk runs /opt/inst/jdk/bin/java -version. This also rewrites the
	  * javaDir field.
	  */
	 public String getProcType(){
		 
		 // A substring test, so a path with /bin anywhere in it, such as /opt/bin/jdk, is used
		 // unchanged.
		 if(javaDir!=null && javaDir.indexOf("/bin")==-1)
			javaDir=javaDir+"/bin";
		 
		 System.out.println("javaDirect -->> " + javaDir);
		 
		 String procType = "32bit";
		
		 
		 try{
			 	Process process = Runtime.getRuntime().exec(javaDir+"/java -version");
			 	BufferedReader in = new BufferedReader(
					 new InputStreamReader(process.getErrorStream()));
				String outline = "" ;

				while ((outline = in.readLine()) != null) {
					if( outline.indexOf("64-Bit") > -1  ){
						procType = "64bit";
					}
				}			 
				in.close();
				process.waitFor();
		 }catch(Exception e){
			 e.printStackTrace();
			 // A JDK that cannot be run gives no type, so nothing is copied.
			 procType = null;
		 }
		 
		 return procType;
	   }
	
	
	/**
	 * Copies the bytes of strSource over strTarget in 2048-byte chunks, truncating any old
	 * content. A missing source is reported first; the FileInputStream then throws, and the method
	 * returns false.
	 */
	public boolean updateBinAndLibFolder(String strSource ,String strTarget	){
		
		try{
			
			File sourceFile = new File(strSource);
			File targetFile = new File(strTarget);
			
			if( !targetFile.exists()){
				targetFile.createNewFile();
			}
			
			if( !sourceFile.exists()){
				System.err.println("Source files " + strSource + " does not exists ");
			}
			
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(sourceFile));
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(targetFile));
			
			int noOfBytes =0;
			
			byte[] buff = new byte[2048];
			
			while( (noOfBytes=in.read(buff,0,buff.length)) != -1 ){
				out.write(buff, 0, noOfBytes);
			}
			
			if( in != null ){
				in.close();
			}
			
			if( out != null ){
				out.close();
			}
			
			return true;
			
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		
		
	}
	
	public boolean update(){
		
		String procType = getProcType();
		
		// A null type means the JDK could not be run, so nothing is copied.
		if(procType == null){
			return false;
		}
		
		String sourceFile = installDir +"/bin/bin32/viewCert";
		
		if(procType!=null && procType.equalsIgnoreCase("64bit")){
			sourceFile=installDir +"/bin/bin64/viewCert";
		}
		
		
		finalFlag = updateBinAndLibFolder(sourceFile , installDir+"/bin/viewCert");
		
		if( !finalFlag ){
			System.out.println("Unable to copy the file from corresponding folder ");
			System.err.println("Unable to copy the file from corresponding folder ");
			return finalFlag;
		}
		
		sourceFile = installDir+"/lib/lib32/libegmem.so";
		
		if(procType!=null && procType.equalsIgnoreCase("64bit")){
			sourceFile=installDir+"/lib/lib64/libegmem.so";
		}

		
		finalFlag = updateBinAndLibFolder(sourceFile , installDir +"/lib/libegmem.so");
		
		if( !finalFlag ){
			System.out.println("Unable to copy the corresponding lib folder ");
			System.err.println("Unable to copy the corresponding lib folder ");
			return false;
		}
		
		
		
		
		return finalFlag;
	}
	
	
	public static void main(String args[]){
		
		if( args != null && args.length > 0){
			
			boolean flag = new UpdateLibFiles(args).update();
			
			if( flag ){
				System.out.println("Files copied successfully!!");
			}else{
				System.err.println("Unable to create the file`");
			}
			
		}else{
			System.err.println("Usage java UpdateLibFiles $EG_HOME ");
		}
		
	}
	
	
}
