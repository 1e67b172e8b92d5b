/*
 * Gives the app a prebuilt SQLite database shipped as an asset. The constructor copies it into the
 * app-private databases directory when the version saved in shared preferences differs or the file
 * will not open. Queries and changes open that copied file directly by path rather than through
 * the helper's own getReadableDatabase. Each write method opens and closes a connection per call,
 * while select keeps its connection so the Cursor stays valid until close().
 */
package hk.gov.jalvizo.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

import hk.gov.jalvizo.appSetting.AppSetting;

public class MySQLiteOpenHelper extends SQLiteOpenHelper{
	private String dbname;
	private int version;
	public String[] TableNames;
	public String[][] FieldNames;
	public String[][] FieldTypes;
	private Context Context;
	private String message="";
	public static String NO_CREATE_TABLES="no tables";
	private SQLiteDatabase seletedb=null;

	private boolean isSaveAtSD=false;
	private String SaveLogPath = "/ebuild/";
	private File privatepath;
	public MySQLiteOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version
			,String[] Tables,String[][] Fields,String[][] FieldTypes) {
		super(context, name, factory, version);
		this.Context=context;

		ContextWrapper cw=new ContextWrapper(this.Context);
		
		File root = Environment.getExternalStorageDirectory();
		if(isSaveAtSD)
			privatepath=new File(root.getAbsolutePath()+SaveLogPath);
		else
			privatepath=cw.getDir("databases", Context.MODE_PRIVATE);
		
		if(!privatepath.exists())
		{
			try {
				privatepath.createNewFile();

			} catch (IOException e) {
				e.printStackTrace();
			}
			privatepath.mkdir();  
		}




		this.dbname=name;
		SharedPreferences mPrefs = context.getSharedPreferences(AppSetting.SharePerfenceName, Context.MODE_PRIVATE);
		int dbversion =mPrefs.getInt("dbversion", -1); 
		this.version=version;
		try {
			// The stored dbversion is -1 when it was never saved. Any mismatch deletes and
			// recopies the asset, and a match recopies only when the file cannot be opened.
			// Example: stored -1 or 1 with version 2 recopies, and stored 2 with version 2 keeps
			// the file.
			if(dbversion!=this.version)
				upgradeDataBase();
			else
				createDataBase();
		} catch (IOException e) {
			e.printStackTrace();
		}


		TableNames = Tables;
		FieldNames = Fields;
		this.FieldTypes=FieldTypes;
	}

	public void createDataBase() throws IOException{
		//创建数据库
		boolean dbExist = checkDataBase();
		// A file that exists but will not open read-only also counts as absent, and the copy
		// overwrites it.
		if(!dbExist){
			//数据库不存在新建
			try {
				//新建数据库
				copyDataBase();
			} catch (IOException e) {
				// Error is unchecked, so it escapes the constructor's IOException handler and
				// reaches whoever creates the helper.
				throw new Error("Error copying database");
			}

		}
	}

	/**
	 * Empty because the tables come from the copied asset; onOpen calls this too, so code added
	 * here runs on every open.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	//得到数据库路径并打开数据库，失败时返回null
	private SQLiteDatabase openDatabase(int readingOnly){
		SQLiteDatabase checkDB = null;
		try{
			File dbfile = new File(privatepath , dbname); 
			String myPath =dbfile.getAbsolutePath();						   
			// Adding the flags acts as a bitwise OR since their bits do not overlap; an unopenable
			// file throws SQLiteException and leaves the result null.
			checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS+readingOnly); 
		}catch(SQLiteException e){ 
		} 

		return checkDB;
	}
	private boolean checkDataBase(){
		//判断数据库是否存在
		SQLiteDatabase checkDB = openDatabase(SQLiteDatabase.OPEN_READONLY); 

		if(checkDB != null){ 
			checkDB.close(); 
		} 

		return checkDB != null;
	}

	// Copies your database from your local assets-folder to the database folder, 
	// from where it can be accessed and handled. 
	private void copyDataBase() throws IOException{   
		//打开数据库文件
		InputStream myInput = Context.getAssets().open(dbname);   

		// Path to the target db
		File dbfile = new File(privatepath , dbname);        
		String outFileName =dbfile.getAbsolutePath();        

		//打开输出数据库文件流
		OutputStream myOutput = new FileOutputStream(outFileName);     

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at end of stream, and writing only length bytes keeps the last partial
		// chunk exact.
		while ((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length);
		}

		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();       

		//save version to sharepreference
		SharedPreferences settings = Context.getSharedPreferences(AppSetting.SharePerfenceName, Context.MODE_PRIVATE);
		// Saved only after the copy completes, so a failed copy leaves the old version and the
		// next construction tries again.
		SharedPreferences.Editor ed = settings.edit();   	    	
		ed.putInt("dbversion", version);
		ed.commit();
	}

	private void upgradeDataBase() throws IOException{ 
		SharedPreferences sp = Context.getSharedPreferences(AppSetting.SharePerfenceName, Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = sp.edit();    	
		// first_launch1 is reset to 0, and the dbversion 2 written here is replaced by the
		// constructor's version once copyDataBase succeeds.
		editor.putInt("first_launch1", 0);
		editor.putInt("dbversion", 2);
		editor.commit(); 

		File dbfile = new File(privatepath , dbname);  
		if(dbfile.exists()){ 
			dbfile.delete(); 
		}

		try {
			createDataBase();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public void onOpen(SQLiteDatabase db) { 
		onCreate(db);
	}
	// 这个方法是执行数据修改的动作，如增、删、改。
	public void execSQL(String str) throws SQLException {		
		SQLiteDatabase updatedb = null;
		// Each call opens and closes its own read-write connection, so consecutive statements
		// share no transaction.
		try{
			updatedb = openDatabase(SQLiteDatabase.OPEN_READWRITE);
			// Failures, including a null database from openDatabase, reach the caller as an
			// SQLException.
			updatedb.execSQL(str); 
		}
		catch(Exception e)
		{
			// Wrapped as java.sql.SQLException, not Android's SQLException.
			throw new SQLException(e);
		}
		finally
		{
			if(updatedb != null)
				updatedb.close();
		}
	}
	/**
	 * 查询数据
	 * @param table 表名
	 * @param columns 需要返回的列名
	 * @param selection 需要满足的条件
	 * @param selectionArgs 满足条件中的参数
	 * @param groupBy next param
	 * @param having next param
	 * @param orderBy 排序方式
	 * @return Cursor实例
	 */

	public Cursor select(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		// Kept open in seletedb because closing it would invalidate the returned Cursor, and
		// close() releases it. An unopenable file leaves seletedb null, and query then throws
		// NullPointerException.
		seletedb = openDatabase(SQLiteDatabase.OPEN_READONLY);
		Cursor returnCursor = seletedb.query(table,columns, selection, selectionArgs,groupBy, having, orderBy);
		return returnCursor;
	}
	/**
	 * 插入数据
	 * @param table 表名
	 * @param fields 列名
	 * @param values 值
	 * @return -1插入失败;大于0时成功
	 */
	public long insert(String table,String[] fields,String[] values){
		SQLiteDatabase updatedb = openDatabase(SQLiteDatabase.OPEN_READWRITE);
		ContentValues CV = new ContentValues();
		// Fields and values pair by index, so values needs at least fields.length entries, and all
		// values are stored as strings.
		for(int i =0;i<fields.length;i++)
		{
			CV.put(fields[i], values[i]);
		}

		long RowId = updatedb.insert(table, null, CV);
		updatedb.close();
		return RowId;
	}
	/**
	 * 删除数据
	 * @param table 表名
	 * @param where 条件
	 * @param whereValue where 条件之值
	 * @return int 受影响的行数
	 */
	public int delete(String table,String where,String[] whereValue){
		SQLiteDatabase updatedb = openDatabase(SQLiteDatabase.OPEN_READWRITE);
		int result= updatedb.delete(table, where, whereValue);
		updatedb.close();
		return result;
	}
	/**
	 * 修改数据
	 * @param table 表名
	 * @param updateFields 所要修改的字段
	 * @param updateValues 所要修改的字段对应值
	 * @param where 修改的条件
	 * @param whereValue where之值
	 * @return int 受影响的行数
	 */
	public int update(String table,String[] updateFields,String[] updateValues,
			String where,String[] whereValue)
	{
		SQLiteDatabase updatedb = openDatabase(SQLiteDatabase.OPEN_READWRITE); 
		ContentValues CV = new ContentValues();
		// Same pairing as insert; a null where updates every row.
		for(int i =0;i<updateFields.length;i++)
		{
			CV.put(updateFields[i], updateValues[i]);
		}
		int res= updatedb.update(table, CV, where, whereValue);
		updatedb.close();
		return res;

	}
	public String getMessage()
	{
		return this.message;
	}

	@Override 
	public synchronized void close() { 
		// Closes the connection that select left open, so any Cursor it returned becomes unusable.
		if(seletedb != null) 
		{ 
			seletedb.close(); 
			seletedb = null; 
		} 
		super.close(); 
	}

}
