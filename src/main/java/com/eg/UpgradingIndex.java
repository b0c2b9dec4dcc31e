/*
 * Reads database settings from an ini file under the install directory, connects, and lists the
 * current schema's table names and index names for Oracle or SQL Server. It then reads a
 * per-database index script from the bin folder and keeps only the lines that would change
 * something: index creations for existing tables whose index is absent or was dropped earlier in
 * the script, primary-key additions whose constraint name is not an existing index, and drops of
 * indexes that exist. When the first argument is "Execute", ignoring case, the kept statements are
 * run one by one. Otherwise they are written to IndexUpgrade.sql beside the script. All query
 * methods share the conn, stmt and rs fields, so connecting and setting the database type flags
 * must come before the listings.
 */
package com.eg;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;

public class UpgradingIndex {

	private	Connection conn        = null;
	private Statement stmt         = null;
	private ResultSet rs 	   = null;
	private String dbType              = null;
	private String db_driver	   = null;
	private String conn_string  = null;
	private String db_user      = null;
	private String db_password  = null;
	/**
	 * Overall outcome. A failed connection sets it false, and dbTruncateChanges later overwrites
	 * it with the upgrade result.
	 */
	private static boolean b_flag = true;
	/**
	 * Set only from DB_Server_Type. When neither adapter name matches, both flags stay false and
	 * no script is read.
	 */
	private boolean isOracle=false;
	private boolean isMsSql=false;
	private boolean isDoubleByteEnabled=false;
	private String query = null;
	String installDir = EgInstallInfo.getInstallDir();
	private String SQLFilePath = new String();
	private String upgradeFilePath = new String();
	/**
	 * Holds upper-cased, trimmed names to match against names parsed from upper-cased script
	 * lines. It becomes null if the listing query fails.
	 */
	private ArrayList a_allTables = new ArrayList();
	private ArrayList a_allIndexNames = new ArrayList();
	private String    fileSeparator       = System.getProperty("file.separator");
	String Indexmssql=null;
	String IndexOrcle=null;
	/**
	 * Replaced by the ini value, which may be null. setConnection treats null as false.
	 */
	String strntlmv2="false";
	private String dbVersionName = null;
	private String dbuser1      = "";
	/**
	 * Taken from args[0]. Only "Execute" runs the statements; any other value writes them to a
	 * file.
	 */
	String OperationType = "";

	private boolean dbTruncateChanges(String args[])
	{

		// An empty argument array throws here, before any setting is read.
		OperationType = args[0];
		System.setProperty("jsse.enableCBCProtection", "false");
		String	strFilePath	= installDir + "/manager/config/eg_db.ini";		
		IniFile iniFile = new IniFile(strFilePath);		
		dbType = iniFile.getValue("DB_PROPERTIES", "DB_Server_Type");		
		db_driver	= iniFile.getValue("DB_PROPERTIES", "sql.driver");		
		conn_string	= iniFile.getValue("DB_PROPERTIES", "sql.url");		
		db_user		= iniFile.getValue("DB_PROPERTIES", "sql.user");		
		// The password is stored encrypted in the ini. It is decrypted and trimmed before use.
		db_password	= EgCrypt.decrypt(iniFile.getValue("DB_PROPERTIES", "sql.password")).trim();		
		strntlmv2	= iniFile.getValue("DB_PROPERTIES", "sql.ntlmv2");			
		String doubleByteEnabled	= iniFile.getValue("DB_PROPERTIES", "DoubleByteEnabled");
		// Only "TRUE" or "YES", in any case, turn this on. Any other value leaves it false.
		if(doubleByteEnabled != null && !doubleByteEnabled.equals(""))
		{
			if(doubleByteEnabled.equalsIgnoreCase("TRUE") || doubleByteEnabled.equalsIgnoreCase("YES")) 
				isDoubleByteEnabled=true;
		}
		System.out.println("Attempting to get Database Connection...");
		if(!setConnection())
		{
			System.out.println("Error in establishing the database connection");
			System.err.println("Error in establishing the database connection");
			return false;
		}
		System.out.println("Database Connection Obtained...");

		// Must run before getAllTables and getAllIndex, which choose their query from these flags.
		if(dbType.equalsIgnoreCase("EgOracleAdapter"))
		{
			isOracle=true;
			isMsSql=false;
		}
		else if(dbType.equalsIgnoreCase("EgMsSqlAdapter"))
		{
			isOracle=false;
			isMsSql=true;
		}

		a_allTables    = getAllTables();
		a_allIndexNames = getAllIndex();

		System.out.println("a_allTables ______ " + a_allTables);
		System.out.println("a_allIndexNames ______ " + a_allIndexNames);
		// A table or index listing that failed leaves nothing to compare against, so the run fails.
		b_flag=a_allTables != null && a_allIndexNames != null && upgradeDB();	

		System.out.println("Releasing the Established Database Connection....");
		// Released before the result is checked, so the connection is closed on both outcomes.
		releaseConnection();
		System.out.println("b_flag______________"+b_flag);
		if(!b_flag)
		{
			System.out.println("Upgrade Failed");
			System.err.println("Upgrade Failed");
			return false;
		}
		else
		{
			return true;
		}
		
	}
	
	/**
	 * A user name may carry a domain prefix. A backslash is checked first, then a slash. For
	 * example "CORP\sa" gives domain CORP and user sa, which are passed as connection properties
	 * together with useNTLMv2. db_user is overwritten with the bare name. A plain name uses the
	 * simple user/password overload.
	 */
	private boolean setConnection()
	{
		try
		{
			Class.forName(db_driver);
			int indexUserName = db_user.indexOf("\\");
			if (indexUserName < 0)
			{
				int dbindex = db_user.indexOf("/");
				if (dbindex < 0)
					conn = DriverManager.getConnection(conn_string,db_user,db_password);
				else
				{
					String domain = db_user.substring(0,dbindex);
					db_user = db_user.substring(dbindex+1);
					Properties p1 = new Properties();
					p1.put( "user", db_user );
					p1.put( "password", db_password );
					p1.put("domain",domain);
					String useNTLMv2="false";
					// "true" only when the ini value, trimmed, equals True in any case.
					if(strntlmv2!=null && strntlmv2.trim().equalsIgnoreCase("True"))
						useNTLMv2="true";
					p1.put("useNTLMv2",useNTLMv2);
					conn = DriverManager.getConnection(conn_string,p1);
				}
			}
			else
			{
				String domain = db_user.substring(0,indexUserName);
				db_user = db_user.substring(indexUserName+1);
				Properties p1 = new Properties();
				p1.put( "user", db_user );
				p1.put( "password", db_password );
				p1.put("domain",domain);
				String useNTLMv2="false";
				if(strntlmv2!=null && strntlmv2.trim().equalsIgnoreCase("True"))
					useNTLMv2="true";
				p1.put("useNTLMv2",useNTLMv2);
				conn = DriverManager.getConnection(conn_string,p1);
			}
			// This shared statement is the one the listing methods later replace with their own.
			stmt  = conn.createStatement();
			return true;
		}
		catch(Exception e)
		{
			// Also marks the whole run as failed through the static flag.
			b_flag = false;
			System.out.println( "Problem In DB Connection : " + e );
			System.err.println( "Problem In DB Connection : " + e );
			e.printStackTrace();
		}
		return false;
	}

	/* releaseConnection(): This method closes the statement and connection objects.
	 */
	private void releaseConnection()
	{
		
		// Closes the statement before the connection. If a close throws, the remaining close is
		// skipped and both references are cleared.
		try
		{
			if( stmt != null )
				stmt.close();
			if( conn  != null )
				conn.close();
		}
		catch( Exception e )
		{
			if( stmt != null )
				stmt  = null;
			if( conn  != null )
				conn  = null;
		}
	}

	/**
	 * Closes quietly. A null result set is ignored and any exception is swallowed.
	 */
	private void closeRs(ResultSet resultSet)
	{
		try
		{
			if(resultSet==null) 
				return;
			resultSet.close();
			resultSet=null;
		}catch(Exception e){}
	}
	
	/**
	 * Closes quietly. A null statement is ignored and any exception is swallowed.
	 */
	private void closeSt(Statement statement)
	{
		try
		{
			if(statement==null) 
				return;
			statement.close();
			statement=null;
		}catch(Exception e){}
	}

	public String databaseVersionName()
	{
		String dbVersionName=null;
		try
		{
			stmt  = conn.createStatement();
			rs = stmt.executeQuery("select @@version");
			if(rs!=null && rs.next())
			{
				dbVersionName=rs.getString(1);
			}
			System.out.println("dbVersionName__"+dbVersionName);	
		}
		catch(Exception e)
		{
		       System.out.println("Exception"+e);
		 }
		return dbVersionName;
	}


	/* getAllIndex(): This method returns ArrayList contains all the Index Names.
	 */
	private ArrayList getAllIndex()
	{
		// The index names are upper-cased and trimmed. Rows with a null first column are skipped,
		// such as unnamed heap entries in sys.indexes. Only the first column is read, even from
		// the wider Azure query. Returns null on any failure, which stops the upgrade.
		System.out.println( "Collecting All Index Names in arraylist object...");
		try
		{
			ArrayList a_index_names  = new ArrayList();
			 
				if(isOracle)
				{
					query = "select index_name from user_indexes";			
				}
				else if(isMsSql)
				{
						dbVersionName=databaseVersionName();
							
						// Chooses between two catalog queries by the version text. The Azure query
						// keeps index ids 1 to 254 and leaves out statistics and hypothetical
						// indexes. The other query keeps indexes on user tables.
						if(dbVersionName!=null && dbVersionName.startsWith("Microsoft SQL Azure"))
						{
							query="SELECT i.name as index_name,o.name as object_name,col1 = MIN (CASE ik.index_column_id WHEN 1 THEN c.name END),col2 = MIN (CASE ik.index_column_id WHEN 2 THEN c.name END),col3 = MIN (CASE ik.index_column_id WHEN 3 THEN c.name END),col4 = MIN (CASE ik.index_column_id WHEN 4 THEN c.name END),col5 = MIN (CASE ik.index_column_id WHEN 5 THEN c.name END) FROM sys.objects o JOIN sys.indexes i ON i.object_id = o.object_id JOIN sys.index_columns ik ON ik.object_id = i.object_id AND ik.index_id = i.index_id JOIN sys.columns c ON c.object_id = ik.object_id AND c.column_id = ik.column_id WHERE i.index_id BETWEEN 1 AND 254 AND indexproperty(o.object_id, i.name, 'IsStatistics') = 0 AND indexproperty(o.object_id, i.name, 'IsHypothetical') = 0 GROUP BY o.name, i.name ORDER BY o.name, i.name";
						}
						else
							query="select i.name index_name,object_name(t.object_id) ,t.type from sys.indexes i, sys.tables t where i.object_id=t.object_id";
				}
				
			stmt = conn.createStatement();
			rs  = stmt.executeQuery(query);
			while(rs.next())
			{
				if(rs.getString(1) != null)
				{
					a_index_names.add(rs.getString(1).toUpperCase().trim());
				}
			}
			closeRs(rs);
			closeSt(stmt);
			rs=null;
			return a_index_names;
		}
		catch( Exception e)
		{
			System.out.println( "Error in getAllTables Method ");
			e.printStackTrace() ;
			closeSt(stmt);
		System.err.println( "Error" + e);
		}
		
		return null;
	}
	
	/**
	 * Returns lines in file order using the platform default charset. Only empty lines are
	 * dropped; lines holding just spaces are kept. Any failure, such as a missing file, gives an
	 * empty list, so upgradeDB then queues nothing.
	 */
	public ArrayList readFile(String filePath)
	{
		ArrayList al_fileContents   = new ArrayList();
		try
		{
			InputStreamReader is = new InputStreamReader(new FileInputStream(filePath));
			BufferedReader br         = new BufferedReader(is);
			String line		= null;
			line 		 = br.readLine();

			while(line != null)
			{
				if(!line.equals("") && line.length() > 0)
				{
					al_fileContents.add(line);
				}
				line = br.readLine();			
			}
			if(br != null)
				br.close();
			if(is != null)
				is.close();			
			return al_fileContents;
		}
		catch( Exception e)
		{
			e.printStackTrace();
			al_fileContents   = new ArrayList();
			return al_fileContents;
		}
	}

	 
	/**
	 * Treats each script line as one complete statement. It returns false when parsing or the
	 * outer steps throw, and otherwise returns whether every executed statement succeeded.
	 */
	private boolean upgradeDB()
	{
		boolean allExecuted = true;
		try
		{
			ArrayList a_list = new ArrayList();
			ArrayList totalIndex = new ArrayList();
			String sqlFilePath = "";

			String temp1=File.separator;
			// If neither flag is set, the list stays empty and the path stays "". Nothing is
			// queued and the result is true.
			if(isMsSql)

			{
				a_list.addAll(readFile(installDir+temp1+"bin"+temp1+"upgradeIndex_mssql.sql"));
				sqlFilePath=installDir+temp1+"bin"+temp1+"upgradeIndex_mssql.sql";
			}
			else if(isOracle)
			{
				a_list.addAll(readFile(installDir+temp1+"bin"+temp1+"upgradeIndex_oracle.sql"));
				sqlFilePath=installDir+temp1+"bin"+temp1+"upgradeIndex_oracle.sql";
			}

			// Collects names dropped by earlier lines. Because it grows during the scan, a CREATE
			// re-queues only for a drop that appears above it.
			ArrayList a_dropIndex = new ArrayList();
			String str_query = "";
			for(int i=0; i<a_list.size(); i++)
			{
				str_query = (String)a_list.get(i);

				
					String tbl_name= "";
					String index_name = "";
					String temp = str_query.toUpperCase();
					// Example: "CREATE INDEX IX_A ON T1 (C1);" leaves " IX_A ON T1 (C1);" after
					// the first INDEX, giving table T1 and index IX_A. "CREATE NONCLUSTERED INDEX
					// ..." parses the same way. A line without " ON" or "(" makes substring throw,
					// and upgradeDB returns false.
					if((temp != null && (temp.indexOf("CREATE INDEX")>-1)) || (temp != null && (temp.indexOf(" NONCLUSTERED ")>-1)))
					{
						String temp2 = temp.substring(temp.indexOf("INDEX")+5,temp.length());
						tbl_name = temp2.substring(temp2.indexOf(" ON")+3,temp2.indexOf("(")).trim();
						index_name = temp2.substring(0,temp2.indexOf(" ON")).trim();
						// The statement is queued only when the table exists and the index is
						// either missing or was dropped earlier in the script.
						if(a_allTables != null &&  (a_allTables.contains(tbl_name.toUpperCase())))
						{
							if(a_allIndexNames != null && (!a_allIndexNames.contains(index_name.toUpperCase())))
							{
								try
								{
									System.out.println( "create query ___________ " +  str_query);
									totalIndex.add(str_query);
								}
								catch(Exception e)
								{
									e.printStackTrace();
									System.out.println( "Problem in executing the query and exception is : " + e.getMessage());
								}
							}
							// index is dropped earlier in the script, so it has to be created again
							else if(a_dropIndex != null && (a_dropIndex.contains(index_name.toUpperCase())))
							{
								try
								{
									System.out.println( "create query ___________ " + str_query);
									totalIndex.add(str_query);
								}
								catch(Exception e)
								{
									e.printStackTrace();
									System.out.println( "Problem in executing the query and exception is : " + e.getMessage());
								}
							}
						}
					}
					else if((temp != null && temp.indexOf("ALTER TABLE")>-1 && temp.indexOf(" ADD CONSTRAINT ")>-1 && temp.indexOf(" PRIMARY KEY")>-1))
					{
						// For "ALTER TABLE T1 ADD CONSTRAINT PK_T1 PRIMARY KEY (ID)" the table is
						// T1 and the constraint name is PK_T1. It is queued only when the table
						// exists and no index of that name exists. Other ALTER TABLE lines are
						// skipped.
						String temp2 = temp.substring(temp.indexOf("TABLE")+5,temp.length());
						tbl_name = temp2.substring(0,temp2.indexOf(" ADD ")).trim();
						index_name = temp2.substring(temp2.indexOf(" ADD CONSTRAINT ")+" ADD CONSTRAINT ".length(),temp2.indexOf(" PRIMARY KEY")).trim();
						if(a_allTables != null &&  (a_allTables.contains(tbl_name.toUpperCase())))
						{
							System.out.println( "dropIndex _________ " + a_dropIndex);
							if(a_allIndexNames != null && (!a_allIndexNames.contains(index_name.toUpperCase())))
							{
								try
								{
									System.out.println( "create query ___________ " +  str_query);
									totalIndex.add(str_query);
								}
								catch(Exception e)
								{
									e.printStackTrace();
									System.out.println( "Problem in executing the query and exception is : " + e.getMessage());
								}
							}
						}
					}
					// Checked separately from the branches above, so every line is also tested for
					// a drop.
					if((temp != null && temp.indexOf("DROP INDEX")>-1))
					{
						if(isOracle)
						{
							// Example: "DROP INDEX IX_A;" gives IX_A. The final character is cut
							// off, on the expectation that it is the semicolon.
							index_name = temp.substring(temp.indexOf("INDEX")+5,temp.length()-1).trim();
							tbl_name = ""; 
						}	
						if(isMsSql)
						{
							// Example: "DROP INDEX T1.IX_A;" gives table T1 and index IX_A, with
							// the last character removed.
							String temp2 = temp.substring(temp.indexOf("INDEX")+5,temp.length());
							tbl_name = temp2.substring(0,temp2.indexOf(".")).trim();
							index_name = temp2.substring(temp2.indexOf(".")+1,temp2.length()-1).trim();
						}
						
						// A drop is queued only for an index that exists now. The name is recorded
						// so that a later CREATE of it is queued even though it is in
						// a_allIndexNames.
						if(a_allIndexNames != null &&  a_allIndexNames.contains(index_name.toUpperCase()))
						{
							a_dropIndex.add(index_name.toUpperCase());
							try
							{
								System.out.println( " drop query ___________ " + str_query);
								totalIndex.add(str_query);
							}
							catch(Exception e)
							{
								e.printStackTrace();
								System.out.println( "Problem in executing the query and exception is : " + e.getMessage());
							}
						}
					}


				
			}
			if(totalIndex != null && totalIndex.size()>0)
			{
				if(OperationType!=null && OperationType.equalsIgnoreCase("Execute"))
				{
					System.out.println("Total Indexes = "+ totalIndex);
					try
					{
						// A fresh statement is put in the shared field and closed in the finally
						// block.
						stmt  = conn.createStatement();
						int records=0;
						for( int i = 0; i < totalIndex.size(); i++ )
						{
							String qry		= "";
							try
							{	
								qry = (String) totalIndex.get( i );
								
								// Cuts from the last semicolon on, e.g. "DROP INDEX T1.IX_A;"
								// becomes "DROP INDEX T1.IX_A". A statement with no semicolon is
								// sent as it is.
								if(qry.lastIndexOf(";")>-1)
								{					
									qry = qry.substring( 0, qry.lastIndexOf( ";" ) );
								}
								records++;
								System.out.println(".............index "+records+"/"+totalIndex.size());
								System.out.println(new java.util.Date()+" Going to update the Indexes  "+qry);
								stmt.executeUpdate( qry );
								System.out.println(new java.util.Date()+" Sucessfully updated "+qry);
							}
							catch(Exception ex)
							{
								// A failing statement is logged and marks the run failed. The loop
								// still goes on with the remaining statements.
								System.out.println("Unable to Execute the Query :"+qry);
								allExecuted = false;
							}
						}
					}
					catch(Exception ex)
					{					
						return false;
					}
					finally
					{
						closeSt(stmt);
					}
				}
				else
				{
					try{
						// The return value of store is ignored, so a failed write does not change
						// the result.
						this.store(totalIndex,sqlFilePath);
					} 
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.out.println( "Problem in Updating the index and exception is : " + e.getMessage());
			return false;
		}
		// False when a queued statement failed, or when the script could not be parsed or run.
		return allExecuted;
	}

	/**
	 * A path ending in .sql keeps its folder but takes the file name IndexUpgrade.sql. For example
	 * <install>/bin/upgradeIndex_oracle.sql becomes <install>/bin/IndexUpgrade.sql. The file is
	 * overwritten in UTF-8 with one statement per line. A null or empty list writes nothing and
	 * returns false.
	 */
	public boolean store(ArrayList al_statements,String strFilePath)
	{
		String temp1=File.separator;
		if(strFilePath!=null &&  strFilePath.endsWith(".sql"))
		{
			String fileName = strFilePath.substring(strFilePath.lastIndexOf(temp1)+1);
			if(fileName!=null &&  fileName.endsWith(".sql"))
				fileName="IndexUpgrade.sql";
			String folderPath = strFilePath.substring(0,strFilePath.lastIndexOf(temp1));
			strFilePath = folderPath + temp1+fileName;
		}
		System.out.println("strFilePath_______"+strFilePath);
		File 				file  			  				=  new File(strFilePath);
		OutputStreamWriter 	fileWriter						= null;
		BufferedWriter 		bufferedWriter	 				= null;
		try
		{
			if(al_statements!=null && al_statements.size()!=0)
			{
				fileWriter	     = new OutputStreamWriter (new FileOutputStream(file),"UTF-8");
				bufferedWriter   = new BufferedWriter(fileWriter);
				for(int i=0; i<al_statements.size(); i++)
				{	
					String line=(String) al_statements.get(i);
					bufferedWriter.write(line,0,line.length());
					bufferedWriter.newLine();
				}
				if(bufferedWriter != null)
				{
					bufferedWriter.close();
				}
			}
			else
			{
				return false;
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Sends TRUNCATE TABLE with the name appended as given. Returns false and logs when the
	 * statement throws.
	 */
	private boolean truncateTable(String tableName)
	{
		
		try
		{
			stmt  = conn.createStatement();			
			stmt.executeUpdate( "TRUNCATE TABLE "+tableName);
			closeSt(stmt);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.out.println( "Problem in truncating the query and exception is : " + e.getMessage());
			return false;
		}
		return true;
	}


	/* getAllTables(): This method returns ArrayList contains all the tables names.
	 */
	private ArrayList getAllTables()
	{
		// Oracle lists the current user's tables and SQL Server lists base tables. The names are
		// upper-cased and trimmed. Returns null on failure, and dbTruncateChanges then skips the
		// upgrade and reports failure.
		System.out.println( "Collecting All Table Names in arraylist object...");
		try
		{
			ArrayList a_tables_names  = new ArrayList();
			if(isOracle)
				query="SELECT table_name FROM user_tables";
			else if(isMsSql)
				query="SELECT TABLE_NAME from INFORMATION_SCHEMA.TABLES where TABLE_TYPE = 'BASE TABLE'";
			stmt = conn.createStatement();

			// This local variable hides the rs field, so the shared field is not touched here.
			ResultSet rs  = stmt.executeQuery(query);
			while(rs.next())
			{
				a_tables_names.add(rs.getString(1).toUpperCase().trim());
			}

			closeRs(rs);
			closeSt(stmt);
			rs=null;
			return a_tables_names;
		}
		catch( Exception e)
		{
			System.out.println( "Error in getAllTables Method ");
			e.printStackTrace() ;
			closeSt(stmt);
			System.err.println( "Error" + e);
		}
		return null;
	}
	
	public static void main(String args[]) {
		// The boolean result is discarded, so the outcome shows only in the printed messages.
		new UpgradingIndex().dbTruncateChanges(args);
	}
}
