/*
 * Creates the shell script lib/EncryptedSSLPassword under the install directory; the script sets
 * JAVA_HOME and CLASSPATH and runs the EncryptSSLPassword class. If the file already exists, it is
 * left as it is and counts as success.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class UpdateEncryptSSL{
	
	private String installDir = "";
	
	
	public UpdateEncryptSSL(String[] args){
		
		this.installDir = args[0];
		
	}
	
	/**
	 * Returns false only when creating or writing the file throws. The finally block closes the
	 * writer, which flushes the written lines.
	 */
	public boolean doUpdate(){
		
		BufferedWriter br = null;
		
		try{
			
			File f = new File(installDir +"/lib/EncryptedSSLPassword");
			
			if( !f.exists()){
				br= new BufferedWriter(new FileWriter(f));
			}else{
				return true;
			}
			
			f.createNewFile();
			
			
			br.write("#!/bin/bash");
			br.newLine();
			br.write("JAVA_HOME=/opt/egurkha/jdk");
			br.newLine();
			br.write("export JAVA_HOME");
			br.newLine();
			
			br.write("CLASSPATH=/opt/egurkha/lib/eg_manager.jar:$CLASSPATH");
			br.newLine();
			br.write("export CLASSPATH");
			br.newLine();
			// No line separator follows this last line.
			br.write("$JAVA_HOME/bin/java EncryptSSLPassword");
			
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}finally{
			try{
				if( br != null ){
					br.close();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return true;
	}
	
	
	public static void main(String args[]){
		
		if( args != null && args.length > 0){
			
			boolean flag = new UpdateEncryptSSL(args).doUpdate();
			
			if( !flag ) {
				System.err.println("Updating EncryptSSLPassword failed!! ");
			}else{
				System.out.println("EncryptSSLPassword file has been updated successfully!! ");
			}
			
		}else{
			
			System.err.println("usage JAVA UpdateEncryptSSL $EG_HOME");
			
		}
		
	}
}
