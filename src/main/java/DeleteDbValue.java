/*
 * Reads database settings from manager/config/eg_db.ini, connects by JDBC, and, depending on the
 * purpose argument (Upgrade or Revert), unregisters and drops some of a fixed list of measurement
 * tables or leaves them. update sets the order: connect, set the Oracle or SQL Server flag, cache
 * all table names, process the tables, then close. The connection, the statement st, the query
 * text, the database flags and the cached table names are fields shared by every helper, so the
 * helpers work only after setConnection and the flag setup have run. Under Upgrade an aggregate
 * (_ag) table and its _TREND and _THRESH companions are first copied to _631_Agg_U backups before
 * anything is removed.
 */
import com.eg.EgCrypt;
import com.eg.IniFile;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;

public class DeleteDbValue {
	private Connection conn = null;
	/**
	 * Each helper that creates a statement stores it here, replacing the previous one.
	 */
	private Statement st = null;
	private ResultSet rs = null;
	private String dbType = null;
	private String db_driver = null;
	private String conn_string = null;
	private String db_user = null;
	private String db_password = null;
	/**
	 * Holds the last SQL built; each helper overwrites it before executing.
	 */
	private String query = new String();
	/**
	 * Static; update stores each step's result here, and setConnection also clears it on failure.
	 */
	private static boolean b_flag = true;
	private boolean isOracle = false;
	private boolean isMsSql = false;
	String strntlmv2 = "false";
	String s_purpose = new String();
	String installDir = new String();
	private  String SQLFilePath = new String();
	/**
	 * Upper-case, trimmed table names from getAllTables; backupTable reads this cache instead of
	 * querying again and removes an old backup's name after dropping it.
	 */
	private ArrayList a_allTables = new ArrayList();
	private ArrayList a_allIndexNames = new ArrayList();
	public boolean update(String[] args) {
		// Set before setConnection so it is in effect when the driver opens its connection.
		System.setProperty("jsse.enableCBCProtection","false");
		// args[0] is the purpose (Upgrade or Revert), args[1] the install directory.
		if(args.length < 2){
			System.out.println("usage java %PURPOSE% %EGURKHA_INSTALL_DIR%");
			return false;
		}
		s_purpose = args[0];
		installDir = args[1];
		// The trailing separator is stripped because paths below are built by appending
		// "/manager/...".
		if(installDir != null && installDir.endsWith(File.separator))
			installDir = installDir.substring(0,installDir.length()-1);
		// An invalid path is only reported; processing continues.
		if(!(new File(installDir).exists()) || ((installDir.toUpperCase().indexOf("EGURKHA")) <= -1)){
			System.out.println("Invalid eGurkha Path ... : "+installDir);
		}
		String dbIniPath = installDir+"/manager/config/eg_db.ini";
		IniFile inifile = new IniFile(dbIniPath);
		dbType 		  = inifile.getValue("DB_PROPERTIES","DB_Server_Type");
		db_driver  	  = inifile.getValue("DB_PROPERTIES","sql.driver");
		conn_string	  = inifile.getValue("DB_PROPERTIES","sql.url");
		db_user 	  = inifile.getValue("DB_PROPERTIES","sql.user");
		// The stored password is encrypted; it is decrypted and trimmed before use.
		db_password   = EgCrypt.decrypt(inifile.getValue("DB_PROPERTIES","sql.password")).trim();
        // Used only for users given with a domain prefix; see setConnection.
        strntlmv2     = inifile.getValue("DB_PROPERTIES","sql.ntlmv2");
            
		// ---> To get the Db Connection at Very Start
		System.out.println("Attempting to get Database Connection...");		
    	if(!setConnection()){
    		System.out.println("Connection not established!! ");
    		return false;
    	}
    	System.out.println("Database Connection Obtained...");
    	
    	// The flags are set only after connecting; a type matching neither adapter leaves both
    	// false, so the helpers build no new query text.
    	if(dbType.equalsIgnoreCase("EgOracleAdapter")){
    		isOracle = true;
    		isMsSql = false;
    	}
    	else if(dbType.equalsIgnoreCase("EgMsSqlAdapter")){
    		isOracle = false;
    		isMsSql = true;
    	}
        // Must run after the flags are set because the query depends on them, and before
        // checkAndDropTable because backupTable reads the list.
        a_allTables = getAllTables();
        System.out.println("a_allTables --->"+a_allTables);
        b_flag = checkAndDropTable();
		if(!b_flag){
			System.out.println("Problem in updating the table");
			return false;
		}
        	
    	    	
        // ---> To release the DB Connection at Very End
        System.out.println("Releasing the Established Database Connection....");
    	b_flag = releaseConnection();
    	if(!b_flag){
    		System.out.println("Error in releasing the connection ... ");
    		return false;
    	}        
        // Each early exit returns false, so main reports the failure.
        return b_flag;

	}
	/**
	 * Returns the upper-cased, trimmed names of the user's tables (Oracle) or base tables (SQL
	 * Server), or null on any exception.
	 */
	private ArrayList getAllTables(){
        System.out.println("Collecting All Table Names in arraylist object...");
		try{
			ArrayList a_allTables = new ArrayList();
			if(isOracle)
				query = "SELECT table_name FROM user_tables";
			else if(isMsSql)
				query = "SELECT TABLE_NAME from INFORMATION_SCHEMA.TABLES where TABLE_TYPE = 'BASE TABLE'";
			st = conn.createStatement();
			ResultSet rs1 = st.executeQuery(query);
			while(rs1.next())
				a_allTables.add(rs1.getString(1).toUpperCase().trim());
			closeRs(rs1);
			rs1 = null;
			closeSt(st);
			
			// If the first query found nothing on SQL Server, the same query runs once more;
			// Oracle gets no retry.
			if((a_allTables == null) ||(a_allTables != null && a_allTables.size() == 0)){
				if(isMsSql){
					query = "SELECT TABLE_NAME from INFORMATION_SCHEMA.TABLES where TABLE_TYPE = 'BASE TABLE'";
					st = conn.createStatement();
					rs1 = st.executeQuery(query);
					while(rs1.next())
						a_allTables.add(rs1.getString(1).toUpperCase().trim());
					closeRs(rs1);
					rs1 = null;
					closeSt(st);

				}
			}
			return a_allTables;
		}catch (Exception e) {
			System.out.println("Error in getAllTables Method ");
			closeSt(st);
			return null;
		}
	}
	/**
	 * Closes the shared statement and connection; on failure it drops both references and returns
	 * false.
	 */
	private boolean releaseConnection() {
		try {
			if (st != null)
				st.close();
			if (conn != null)
				conn.close();
			return true;

		}
		catch(Exception e){
			if(st != null)
				st = null;
			if(conn != null)
				conn = null;

			return false;
		}
	}
	/**
	 * Closes quietly; setting the parameter to null does not clear the field st.
	 */
	private void closeSt(Statement st){
		try{
			if(st == null)
				return;
			st.close();st = null;
		}catch(Exception e){}    	
	}
	private void closeRs(ResultSet rs){
		try{
			if(rs == null)
				return;
			rs.close(); rs = null; 
		}catch(Exception e){}    	
	}
	
	/**
	 * Loads the driver and connects. A user of the form DOMAIN\name or DOMAIN/name is split, so
	 * CORP\svc gives domain CORP and user svc, which are sent as properties together with
	 * useNTLMv2. A plain user connects with only the user and password. On success the shared
	 * statement st is opened; on failure b_flag is cleared and false is returned.
	 */
	private boolean setConnection(){						
		try{	
			String domain="";				
			Class.forName(db_driver);
			// The backslash is checked first, so A\B/C gives domain A and user B/C.
			int position = db_user.indexOf("\\");
			// Username has no backslash-separated domain
			if(position<0)
			{
			int position1 = db_user.indexOf("/");
			if(position1<0)
			{
			conn = DriverManager.getConnection(conn_string,db_user, db_password);
			}
			else
			{
			domain = db_user.substring(0,position1);
			// The field is overwritten with the bare name, so a second call would connect without
			// the domain.
			db_user =db_user.substring(position1+1); 
			Properties p = new Properties();
			p.put( "user", db_user );
			p.put( "password", db_password );
			p.put( "domain", domain );
			String ntlm = "";
            // useNTLMv2 is "true" only for True in any case, surrounding spaces ignored; null or
            // anything else gives "false".
            if(strntlmv2 != null && strntlmv2.trim().equalsIgnoreCase("True")) ntlm = "true";
            else ntlm = "false";
            p.put( "useNTLMv2", ntlm );
             conn = DriverManager.getConnection(conn_string,p);
			}
			}
			// Username is with domain
			else
			{
			domain = db_user.substring(0,position);
			db_user =db_user.substring(position+1); 
			Properties p = new Properties();
			p.put( "user", db_user );
			p.put( "password", db_password );
			p.put( "domain", domain );
			String ntlm = "";
            if(strntlmv2 != null && strntlmv2.trim().equalsIgnoreCase("True")) ntlm = "true";
            else ntlm = "false";
            p.put( "useNTLMv2", ntlm );
             conn = DriverManager.getConnection(conn_string,p);
			}	
					    
			st = conn.createStatement();
    	}catch (Exception e) {
    		b_flag=false;
    		System.out.println("Problem In DB Connection : "+e.getMessage());
            return false;
		}   	
		return true;		
	}	
	/**
	 * Returns true when no table needed work or every needed backup succeeded, and false when a
	 * backup failed or an exception occurred.
	 */
	public boolean checkAndDropTable(){
		try {
			// eg_dbase.ini holds the DYN_TABLES and PARTITIONED_TABLES entries, and eg_db.ini the
			// MEASUREMENT_DB_MAPPING keys removed below.
			IniFile iniMeasureNewName = new IniFile(installDir+"/manager/config/eg_dbase.ini",true);
			IniFile inifile = new IniFile(installDir+"/manager/config/eg_db.ini",true);
			String[] oldTables = inifile.getVariables("MEASUREMENT_DB_MAPPING");
			// With no mapping keys nothing is changed and the step counts as done.
			if(oldTables == null || oldTables.length == 0)
				return true;
			// Only the first three names end with _ag; the other four are only unregistered from
			// the ini files and are never backed up or dropped.
			ArrayList tableList = new ArrayList();
			tableList.add("CtxXcXAUserTest_ag");
			tableList.add("CtxXcXAAppTest_ag");
			tableList.add("CtxXcXASessionTest_ag");
			tableList.add("SqlAzuProStTest_DDD");
			tableList.add("SqlAzuQuryStTest_DDD");
			tableList.add("AzrLogicAppTest_TREND");
			tableList.add("UserExpIssuesAndQualityComputation");
			boolean allBackedUp = true;
			for(int i=0; i<tableList.size(); i++){
				// notAdded is decided afresh for each table.
				boolean notAdded = false;
				String tableName = (String)tableList.get(i);
				// An empty name would end the method with true without saving either ini file.
				if(tableName != null && tableName.length() >0 ){
					if(!tableName.endsWith("_ag"))
						notAdded = true;
					else if( s_purpose != null && s_purpose.equalsIgnoreCase("Upgrade" )){
						ArrayList allColumns = getAllColumns(tableName);
						System.out.println(tableName+" with list of columns "+allColumns);
						if(tableName.equals("CtxXcXAUserTest_ag")){
							// Under Upgrade an _ag table is processed only when neither of its two
							// expected columns is present. getAllColumns gives the names in upper
							// case, so they match in whatever case the database returns them.
							if(!allColumns.contains("APP_PROCESS_COUNT") && !allColumns.contains("APP_PROCESS_DURATION")){
								notAdded = true;
							}
						}
						if(tableName.equals("CtxXcXAAppTest_ag")){
							if(!allColumns.contains("IO_DATA_RATE") && !allColumns.contains("IO_DATA_OPER_RATE")){
								notAdded = true;
							}
						}
						if(tableName.equals("CtxXcXASessionTest_ag")){
							if(!allColumns.contains("DOWN_SESSIONS") && !allColumns.contains("INIT_SESSIONS")){
								notAdded = true;
							}
						}
					}

				}else{
					return true;
				}
				System.out.println("notAdded _____ "+notAdded);
				// Traces: Revert with CtxXcXAUserTest_ag leaves notAdded false but still enters,
				// so the table is unregistered and dropped with no backup; Upgrade with that table
				// already holding APP_PROCESS_COUNT skips it; a non-_ag table enters under any
				// purpose.
				if(notAdded || (!notAdded && s_purpose.equalsIgnoreCase("Revert"))){
					// To take a backup table for all Aggregate tables; a table whose backup fails
					// is neither unregistered nor dropped.
					if( s_purpose != null && s_purpose.equalsIgnoreCase("Upgrade" ) && tableName.endsWith("_ag") ){
						// Short-circuits: if the main backup fails, the _TREND and _THRESH backups
						// are not tried, and continue skips the ini edits and drops for this
						// table.
						if(!backupTable(tableName) || !backupTable(tableName+"_TREND") || !backupTable(tableName+"_THRESH")){
							allBackedUp = false;
							continue;
						}
					}

					String tableVal = iniMeasureNewName.getValue("DYN_TABLES", tableName);
					if(tableVal != null && tableVal.length() > 0){
						iniMeasureNewName.deleteValue("DYN_TABLES", tableName);
					}
					tableVal = iniMeasureNewName.getValue("PARTITIONED_TABLES", tableName);
					if(tableVal != null && tableVal.length() > 0){
						iniMeasureNewName.deleteValue("PARTITIONED_TABLES", tableName);
					}	
					// Mapping keys match on the prefix of table name plus colon, so every key for
					// this table is removed.
					for(int j=0; j< oldTables.length; j++){
						String varString = oldTables[j];
						if((tableName != null && varString != null) && varString.startsWith(tableName+":")){
							String olddbname = inifile.getValue("MEASUREMENT_DB_MAPPING", varString);
							if(olddbname != null && olddbname.length() > 0){
								inifile.deleteValue("MEASUREMENT_DB_MAPPING", varString);
							}
						}
					}
					// Drop results are ignored here; dropTable treats an SQL error such as a
					// missing table as success.
					if(tableName.endsWith("_ag")){
						dropTable(tableName);
						dropTable(tableName+"_TREND");
						dropTable(tableName+"_THRESH");
					}
				}
			}
			// The ini files are saved only after the whole loop; any exception skips both saves
			// and returns false.
			iniMeasureNewName.saveFile();
			inifile.saveFile();
			return allBackedUp;
		} catch (Exception e) {
			System.out.println("Error in checkAndDropTable : "+e);
			return false;
		}
	}
	/**
	 * Builds the DROP for the current database on a new shared statement, with Oracle also
	 * dropping dependent constraints. Any SQLException returns true, so a table that does not
	 * exist is not a failure; other exceptions return false.
	 */
	private boolean dropTable(String tableName){
		try{
			st = conn.createStatement();
			if(isOracle)
				query = "DROP TABLE "+tableName+" cascade Constraints ";
			else if(isMsSql)
				query = "DROP TABLE "+tableName;
			st.executeUpdate(query);
			try{st.close();}catch(Exception e){}
		} catch (SQLException e) {
			closeSt(st);
			return true;
		}
		catch (Exception e) {
			System.out.println("Error in droping table : "+tableName);
			closeSt(st);
			return false;
		}
		return true;
	}
	public boolean recreateTable() {
		return false;
	}
	
	
	/**
	 * Copies a table to <NAME>_631_Agg_U using the cached table list. Returns true when the copy
	 * was made or none was needed, including when the table does not exist. Returns false on any
	 * error or a missing connection.
	 */
	private  boolean backupTable(String tableName){
		try { 
			if(tableName == null)
				return true;
			// Cached names are upper case, so the lookup uses the upper-cased name.
			String tblName = tableName.trim().toUpperCase();
			boolean flag, backupExists = false, tableExists = false;
			if (a_allTables.contains(tblName)) {
				tableExists = true;
			}
			if (a_allTables.contains(tblName + "_631_AGG_U")) {
				backupExists = true;
			}
			// A leftover backup from an earlier run is dropped and removed from the cache so that
			// a fresh copy is made below.
			if (backupExists == true && tableExists == true) {
				// If both tables Contain "631_Agg_U" and again upgrade starts
				// we need to delete the previous one..
				flag = dropTable(tblName+ "_631_Agg_U");
				if (flag) {
					int i = a_allTables.indexOf(tblName + "_631_AGG_U");
					a_allTables.remove(i); // Remove the meta data
				}
			}
			
			// A table not in the cache gets no backup but still returns true, so absent _TREND or
			// _THRESH tables do not block the drop.
			if (a_allTables.contains(tblName) == true && a_allTables.contains(tblName+ "_631_AGG_U") == false) {
				// If it has main table and it has not
				// "631_Agg_U" it seems to be new table
				// which needs to comp backup.
				if (conn != null) {
					// Oracle copies with CREATE TABLE AS SELECT and SQL Server with SELECT INTO;
					// each creates the backup table and fills it in one statement.
					if(isOracle)
						query = " CREATE TABLE " +  tblName+ "_631_Agg_U AS SELECT *  FROM " +  tblName;						
					else if(isMsSql)
						query = "SELECT * INTO "+  tblName+ "_631_Agg_U FROM " +  tblName;
					st = conn.createStatement();  
					st.executeUpdate(query);
					closeSt(st);
				} else { // Connection is not established
					return false;
				}

			}
			return true;
		} catch (SQLException e) {
			closeSt(st);
			System.out.println("Error in backing up table : "+tableName+" "+e);
			return false;
		} 
		catch (Exception e) {
			closeSt(st);
			System.out.println("Error"+e);
			return false;
		}
	}
	/**
	 * Returns the table's column names in upper case and in column order, or null on any
	 * exception.
	 */
	private ArrayList getAllColumns(String tableName){
		try{
			st = conn.createStatement();
			ArrayList  columnList =new ArrayList();
			// Oracle stores unquoted names in upper case, so the name is upper-cased for
			// USER_TAB_COLUMNS; the SQL Server query uses the name as given.
			if(isOracle)
				query = " SELECT COLUMN_NAME FROM USER_TAB_COLUMNS WHERE TABLE_NAME='"+ tableName.toUpperCase() +"' ORDER BY COLUMN_ID";
			else if(isMsSql)
				query = " SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = '"+ tableName+ "'  ORDER BY ORDINAL_POSITION ";
			ResultSet rs = st.executeQuery(query);
			if(rs != null){
				while(rs.next()){				
					columnList.add(rs.getString(1).toUpperCase());							
				}
			}
			closeRs(rs);rs = null;
			if(st != null){
				closeSt(st);st = null;
			}
			return columnList;
		}catch (Exception e) {
			System.out.println("Restore data failed "+e);
			closeSt(st);
			return null;
		}
	}	
	/**
	 * Runs update with the command-line arguments and prints one of two outcome messages; the
	 * process ends normally either way.
	 */
	public static void main(String[] args) {
		DeleteDbValue deleteDbValue = new DeleteDbValue();
		if(deleteDbValue.update(args))
			System.out.println("Aggregate Updated!!! ");
		else
			System.out.println("Unable to do the backup of table!! ");
	}
}
