package com.eg;

import java.io.File;
import java.io.FilenameFilter;
import java.util.StringTokenizer;

/**
 * Accepts only package archives named like "ega_<os>_<version>_<suffix>.zip" (or "egda_..." when
 * the agent-type flag is set) whose version is newer than the one given and whose suffix ends in
 * "i" or "f".
 */
class PackageFilter implements FilenameFilter { 

	String os = null;
	int version = 0;
	boolean isDa = false;
	
	
	public void setAgentTypeFlag(boolean isDa){
		this.isDa = isDa;
	}
	PackageFilter( String os , int version ) {
		this.version = version;
		this.os = os;			
	}	 
				
	public boolean accept(File dir , String name ){
		       
		String token=""; 
		String str="";
		String expectedType="ega";
      
		if(!isDa){
			token="ega_";
			expectedType="ega";
		}else{
			token="egda_";
			expectedType="egda";
		}

		if(name.startsWith(token) && name.endsWith(".zip")){
			// The name must contain exactly one dot, so "ega_x_1.2_i.zip" splits into three tokens
			// and is rejected.
			StringTokenizer st=new StringTokenizer(name,".");
			if( st.countTokens() != 2 ){
				return false;
		    }
			 String names = st.nextToken() ;
			 st=new StringTokenizer(names,"_");
			 if(st.countTokens() != 4 ){
				 return false;
			 }
			 String packageType = st.nextToken();
			 String platform = st.nextToken();
			 String vers = st.nextToken();
			 // A version token that is not a number of at least two digits, or an installed
			 // version of one digit, is not compared, and the archive is not accepted.
			 if(!vers.matches("[0-9]{2,9}") || version < 10){
				 return false;
			 }
				 
			 str=st.nextToken();
			 str= str.substring(str.length()-1);
			  
			 String currversion=String.valueOf(version);
				int clen=currversion.length() ;
				int vlen= vers.length();
				String current_relno="" ;
				String new_relno="";				
				
				
				// When the first two digits match, only the remainders are compared, so "5401"
				// against "5402" compares 1 with 2, and an empty remainder counts as 0.
				current_relno=currversion.substring(0,2);				
				new_relno=vers.substring(0,2);

				if(current_relno.equals(new_relno)){
					current_relno=currversion.substring(2);				
					new_relno=vers.substring(2);
				}
				
				int relno = current_relno.length() == 0 ? 0 : Integer.parseInt(current_relno);
				int newrelno = new_relno.length() == 0 ? 0 : Integer.parseInt(new_relno);
				
				return(packageType.equals(expectedType) && (platform.equalsIgnoreCase(os)&& (newrelno > relno) &&  ((str.equalsIgnoreCase("i")) || (str.equalsIgnoreCase("f")))));
		}else {
		return false;
		}
	}

	
}
