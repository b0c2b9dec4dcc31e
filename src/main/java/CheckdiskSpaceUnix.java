/*
 * Checks that the file system holding the install directory has at least 2 GB free by running df
 * -k on it and parsing the output. getExecOutputLines returns a list whose first element holds the
 * command's output lines and whose second holds its error lines. Each output row with five or six
 * space-separated tokens has its available-kilobytes column converted to GB, and a later matching
 * row overwrites an earlier one. The result goes to standard output when it is at least 2 GB and
 * to standard error otherwise; any exception prints its stack trace and false.
 */
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class CheckdiskSpaceUnix {
	
    public static void main(String[] args) {
        try {
            String installDir = com.eg.EgInstallInfo.getInstallDir();
            ArrayList  execOutputLines =  EgUtilities.createInstance().getExecOutputLines("df -k "+installDir);
            double  freeSpaceInGB = 0.0  ;
            int count = 0;
            if(execOutputLines != null && execOutputLines.size() > 0){
                ArrayList  list = (ArrayList) execOutputLines.get(0);
                ArrayList error = (ArrayList) execOutputLines.get(1);
                if(list != null && list.size() > 0){
                    for(int i = 0 ; i < list.size() ; i ++){
                        String temp = (String)list.get(i);
                        if(temp != null && !temp.equals("")){
                            StringTokenizer tokenizer = new StringTokenizer(temp," ");
                            int size = tokenizer.countTokens();
                            // Six tokens is a full df row (file system, 1K-blocks, used,
                            // available, use%, mount point), so available is the fourth token.
                            // Five tokens is the rest of a row whose long file-system name
                            // wrapped, so available is the third. The usual header, with its
                            // two-word mount heading, splits into seven tokens and matches neither
                            // case.
                            if(size == 5){
                                String filespace;
                                // The body consumes all five tokens, so it runs once per row.
                                while (tokenizer.hasMoreTokens()) {
                                    tokenizer.nextToken();
                                    tokenizer.nextToken();
                                    filespace = tokenizer.nextToken();
                                    // Any decimal part is cut off before parsing, so 1234.7 is
                                    // read as 1234.
                                    if(filespace.indexOf(".") >= 0){
                                        filespace = filespace.substring(0,filespace.indexOf("."));
                                    }
                                    // Kilobytes to GB: 3145728 / (1024 * 1024) gives 3.0.
                                    freeSpaceInGB = Double.parseDouble(filespace) / (1024.00 * 1024.00);
                                    tokenizer.nextToken();
                                    tokenizer.nextToken();
                                }
                            }else if(size == 6){
                                String filespace ;
                                while (tokenizer.hasMoreTokens()) {
                                    tokenizer.nextToken();
                                    tokenizer.nextToken();
                                    tokenizer.nextToken();
                                    filespace = tokenizer.nextToken();
                                    if(filespace.indexOf(".") >= 0){
                                        filespace = filespace.substring(0,filespace.indexOf("."));
                                    }
                                    freeSpaceInGB = Double.parseDouble(filespace) / (1024.00 * 1024.00);
                                    tokenizer.nextToken();
                                    tokenizer.nextToken();
                                }
                            }
                        }
                    }
                                     
                    // With no matching rows, freeSpaceInGB stays 0.0 and the error branch runs.
                    if(freeSpaceInGB >= 2.0){
                        System.out.println("successfully accept Freespace in GB "+freeSpaceInGB);
                    }else{
                        System.err.println("ERROR : Should be in 2GB Freespace "+freeSpaceInGB);
                    }
                }
                System.out.println("ERROR list 1 : "+error);
                if(error != null && error.size() > 0){
                    System.out.println("ERROR : "+error);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
          System.err.println("false");
        }

    }

}
