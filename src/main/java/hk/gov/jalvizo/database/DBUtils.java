/*
 * Static helpers over one local SQLite database that store rows synced from a server and read them
 * back for display. DataToDB picks a column list and key column for each table kind and hands the
 * JSON rows to InsertOrUpdate. InsertOrUpdate builds a WHERE clause from each row's leading
 * values, then updates a matching row or inserts a new one. For image tables it also records the
 * IDs in the shared mUpdated_ImageID list and may rewrite the stored photo name into a local file
 * path taken through imagetemp. The readers build SQL text by concatenation, quote text with Q,
 * and mostly open their own helper and close it when done. changeExtensionToEbuild maps media file
 * names onto the app's own extensions before paths are returned or checked on disk.
 */
package hk.gov.jalvizo.database;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import hk.gov.jalvizo.dataset.FieldData;
import hk.gov.jalvizo.dataset.FrameData;
import hk.gov.jalvizo.dataset.GalleryData;
import hk.gov.jalvizo.dataset.NewsData;
import hk.gov.jalvizo.setting.Setting;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the class is used without instances and its two lists act as
 * process-wide shared state.
 */
public class DBUtils {
	public static Context 	mContext;	
	/**
	 * Image IDs gathered by InsertOrUpdate each time an image or imagetemp row passes through it.
	 * Nothing in this class clears the list, so IDs from successive syncs accumulate, and the same
	 * ID can be added again by a later call.
	 */
	public static ArrayList<String> mUpdated_ImageID = new ArrayList<String>();

	public DBUtils()
	{
	}
	
	/**
	 * Builds an SQL string literal by wrapping the text in single quotes and doubling each
	 * embedded quote, so it's becomes 'it''s'. A null argument throws NullPointerException from
	 * replace.
	 */
	public static String Q(String txt)
	{
		return "'" + txt.replace("'", "''") + "'";
	}	
	
	/**
	 * Linear scan that returns the value of the first pair whose name matches exactly and
	 * case-sensitively. Later pairs with the same name are ignored, and an empty string comes back
	 * when no name matches.
	 */
	public static String GetValue(List<NameValuePair> lst, String name)
	{
		String ret = "";
		
		for(NameValuePair valPair : lst){  
		    if(valPair.getName().equals(name)){
		    	ret = valPair.getValue();
		    	break;
		    }
		}  
		
		return ret;		
	}

	/**
	 * Quotes each element with Q and joins them with commas for an SQL IN list, so {"a","b"} gives
	 * 'a','b'. An empty array gives an empty string, which would leave the IN list empty.
	 */
	public static String GetArrayToString(String[] data)
	{
		String ret = "";
		
		for(int i = 0; i < data.length; i++) {
			ret += Q(data[i]);
			if (i + 1 < data.length)
				ret += ",";
		}		
		
		return ret;		
	}

	/**
	 * List form of the array overload, with the same quoting and comma rules.
	 */
	public static String GetArrayToString(ArrayList<String> data)
	{
		String ret = "";
		
		for(int i = 0; i < data.size(); i++) {
			ret += Q(data.get(i));
			if (i + 1 < data.size())
				ret += ",";	
		}		
		
		return ret;		
	}
		
	/**
	 * Selects count(*) over the whole table, using an empty WHERE string, and reads the first
	 * column of the single result row. The zero-row branch only guards the read, so the result
	 * stays 0 in that case.
	 */
	public static int GetCount(Context context, String tbName)
	{
		int ret = 0;
		String wherekeys = "";
	 	// The same file name and constructor arguments are repeated in every method of this class.
	 	// Keep them identical when changing one, or the methods would no longer share one store.
	 	MySQLiteOpenHelper db = new MySQLiteOpenHelper(context, "eBuildingDB.sqlite", null, 2, null, null, null);
        Cursor c = db.select(tbName, new String[]{"count(*) count"}, wherekeys, null, null, null, null);
    	int rows_num = c.getCount();
    	if(rows_num == 0) 
    	{
    	} else 
    	{    	    
    	    c.moveToFirst();     
    	    ret = c.getInt(0);
    	}        
        c.close();
        db.close();
        
        Setting.log("Get " + tbName + " Count:" + ret);
        
        return ret;
	}	
	

		
	/**
	 * Deletes rows matching a raw WHERE string that is pasted in unquoted. The log shows an empty
	 * string as a delete of the whole table. Exceptions are printed and swallowed, so callers
	 * cannot tell a failed delete from a successful one.
	 */
	public static void DB_Delete(Context context, String tbName, String wherekeys)
	{
		try
		{
		 	MySQLiteOpenHelper db = new MySQLiteOpenHelper(context, "eBuildingDB.sqlite", null, 2, null, null, null);
	 		db.delete(tbName, wherekeys, null);
	 		if (wherekeys.length() > 0)
	 			Setting.log("SQL: DELETE FROM " + tbName + " WHERE " + wherekeys); 
	 		else
	 			Setting.log("SQL: DELETE FROM " + tbName);
	        db.close();
		} 
		catch (Exception e) 
		{e.printStackTrace();}	
	}	
		
	/**
	 * Issues one delete per JSON object, matching TableCol against that object's JsonCol value
	 * quoted as text. A missing key makes getString throw JSONException, which propagates after
	 * the earlier deletes have already run.
	 */
	public static void DB_Delete(Context context, int ID, String tbName, JSONArray jArray, String TableCol, String JsonCol) throws JSONException
	{
	 	MySQLiteOpenHelper db = new MySQLiteOpenHelper(context, "eBuildingDB.sqlite", null, 2, null, null, null);
    	 
		// Delete each record listed in the JSON array
		if (jArray != null) {
	 		for (int i=0; i < jArray.length(); i++)
	 		{
	 			JSONObject jObject = jArray.getJSONObject(i);
	 			String strID = jObject.getString(JsonCol);
           			
	 			String wherekeys = TableCol + " = " + Q(strID);
	 			db.delete(tbName, wherekeys, null);
	 			Setting.log("SQL: DELETE FROM " + tbName + " WHERE " + wherekeys);
	 		}	        
		}
        if (db != null)
        	db.close();
	}

	/**
	 * Joins the IDs with commas and no quoting, so [3, 7] gives 3,7, suitable for a numeric IN
	 * list. An empty list gives an empty string, and the result is logged before it is returned.
	 */
	public static String GetID(ArrayList<String> ids)
	{
		String ret = "";		
		
		for (int i = 0; i< ids.size(); i++)
		{
			String id = ids.get(i);
			if (ret.length() == 0)
				ret = id;
			else
				ret = ret + "," + id;			
		}		
		
	
		Setting.log("GetID:" + ret);
	 	
		return ret;
	}
	
	/**
	 * Returns the extension-mapped Photo values for the given image IDs, or null rather than an
	 * empty list when ids is empty. IDs with no image row are skipped, so the result can be
	 * shorter than ids, and its positions then no longer line up with ids.
	 */
	public static ArrayList<String> GetImageFilePaths(Context context,ArrayList<Integer> ids)
	{
		if(ids.size() != 0)
		{
			ArrayList<String> arr = new ArrayList<String>();
			MySQLiteOpenHelper db = new MySQLiteOpenHelper(context, "eBuildingDB.sqlite", null, 2, null, null, null);
			String wherekeys = ""; 
			StringBuffer OrderStr = new StringBuffer();
			// Each term ImageID = n DESC sorts the row whose ID equals n (value 1) ahead of the
			// others (value 0). For ids [5, 2] the clause is ImageID = 5 DESC ,ImageID = 2 DESC,
			// so rows come back in the order of the ids list.
			for(Integer id : ids){
				OrderStr.append("ImageID = ");
				OrderStr.append(id);
				OrderStr.append(" DESC ,");
			}
			// Removes the comma left after the last term. The space before it stays, which SQL
			// ignores.
			OrderStr.setLength(OrderStr.length()-1);		
			Log.d("OrderStr-debug", "OrserStr :" +OrderStr);
			
						
			// Turns the list's toString form, such as [5, 2], into 5,2 for the IN clause. Integer
			// values need no quoting.
			wherekeys = "ImageID IN ( " + ids.toString().replace("[", "").replace("]","").replace(", ", ",") + " )";			
			Cursor c = db.select("Image", new String[]{"Photo","URL"}, wherekeys, null, null, null, OrderStr.toString());
			int rows_num = c.getCount();
			Log.d("rows_count", "c:"+c.getCount());
		    if(rows_num != 0) 
		    {		  
		        while (c.moveToNext()){   
		        	Log.d("Get Image Path - string 0", c.getString(0));
		        	Log.d("Get Image Path - string 1", c.getString(1));
		        	
		        	// Only Photo feeds the result; URL is read just for the log line.
		        	arr.add(changeExtensionToEbuild(c.getString(0)));
		        	Log.d("Debug-path",changeExtensionToEbuild(c.getString(0)));
		        }
		    } else // no found
		    {
		    	
		    }
		    c.close();
		    db.close();
		    
	    	return arr;
		}
		return null;
	}

	/**
	 * Looks up one image's Photo by ID, with the ID quoted as text, and returns it with the media
	 * extension mapped. It returns an empty string for an empty ID or when no row matches, and a
	 * null ID throws at length().
	 */
	public static String GetImageFile(Context context,String imageID){
		String ret = "";
		if(imageID.length() != 0){
			MySQLiteOpenHelper db = new MySQLiteOpenHelper(context, "eBuildingDB.sqlite", null, 2, null, null, null);
			String wherekeys = ""; 
			String tempImageFile;
			wherekeys = "ImageID = " + Q(imageID);
			Cursor c = db.select("Image", new String[]{"Photo"}, wherekeys, null, null, null, null);
			int rows_num = c.getCount();
		    if(rows_num != 0) 
		    {		  
		        // Only the first matching row is read, even if several rows share the ID.
		        c.moveToFirst();
		        {   
		        	tempImageFile = changeExtensionToEbuild(c.getString(0));
		        	Log.d("1-Get Image -before:", tempImageFile);
		        	ret = tempImageFile;
		        }
		    } else // no found
		    {
		    }
		    c.close();
		    db.close();
		    
		    Setting.log("Get Image:" + ret);
		}

		return ret;  
	}
		
	/**
	 * Reads Photo from imagetemp on a helper owned by the caller and does not close it. This lets
	 * DB_UpdateImagePath call it in the middle of InsertOrUpdate's work on that helper. Unlike
	 * GetImageFile, the value returned is the stored Photo unchanged.
	 */
	public static String GetTempImageFile(Context context,String imageID, MySQLiteOpenHelper db){
		String ret = "";
		if(imageID.length() != 0){
			String wherekeys = ""; 
			String tempImageFile;
			wherekeys = "ImageID = " + Q(imageID);
			Cursor c = db.select("imagetemp", new String[]{"Photo"}, wherekeys, null, null, null, null);
			int rows_num = c.getCount();
		    if(rows_num != 0) 
		    {		  
		        c.moveToFirst();  		        
		        Log.d("2-Get Image - Before", c.getString(0));
		        tempImageFile = changeExtensionToEbuild(c.getString(0));
		        ret = c.getString(0);
		    } else // no found
		    {
		    }
		    c.close();
		    Setting.log("Get Image:" + ret);			
			
		}

		return ret;  
	}	
		
	/**
	 * Chooses the columns and key for the table kind, given by ID as an ordinal of
	 * Setting.enumTable. Values in each JSON row are matched to COL2 by position, so rows must
	 * list them in that order. InsertOrUpdate decides its special cases from tbName, not ID, so
	 * the two must name the same table. An ID matching no branch writes nothing.
	 */
	public static void DataToDB(Context context, int ID, String tbName, JSONArray jArray, String serverTime) throws JSONException
	{	
		String[] COL2 = null;
		String TableKey = "";
		MySQLiteOpenHelper db = new MySQLiteOpenHelper(context, "eBuildingDB.sqlite", null, 2, null, null, null);
    	 
		if (ID == Setting.enumTable.Building.ordinal())
		{
			// The key is always COL2's first entry because InsertOrUpdate's default WHERE clause
			// compares the key with row value 0.
			TableKey = "BuildingID";
			COL2 = new String[]{TableKey, "Name", "ThemeID", "ListImageID", "HeaderID", "Latitude", "Longitude", "Seq", "Status", "ModifyDate"};			
			InsertOrUpdate(db, tbName, jArray, serverTime, COL2, TableKey);				
		}
		else if (ID == Setting.enumTable.BuildingImage.ordinal())
		{
			TableKey = "BIID";
			COL2 = new String[]{TableKey, "BuildingID", "ImageID", "Seq", "Status", "ModifyDate"};						
			InsertOrUpdate(db, tbName, jArray, serverTime, COL2, TableKey);				
		}
		else if (ID == Setting.enumTable.Field.ordinal())
		{
			TableKey = "FieldID";
			COL2 = new String[]{TableKey, "LID", "MID", "Name", "FieldType", "Seq", "ModifyDate"};
			InsertOrUpdate(db, tbName, jArray, serverTime, COL2, TableKey);				
		}
		else if (ID == Setting.enumTable.FieldData.ordinal())
		{
			TableKey = "PID";
			COL2 = new String[]{TableKey, "FID", "Content", "ModifyDate"};			
			InsertOrUpdate(db, tbName, jArray, serverTime, COL2, TableKey);				
		}
		else if (ID == Setting.enumTable.Image.ordinal())
		{
			TableKey = "ImageID";			
			// For image tables InsertOrUpdate appends the row's Photo value once more. A row
			// carrying four values (ImageID, Photo, Status, ModifyDate) therefore fills URL with
			// the Photo name.
			COL2 = new String[]{TableKey, "Photo", "Status", "ModifyDate","URL"};
			InsertOrUpdate(db, tbName, jArray, serverTime, COL2, TableKey);		
		}
		else if (ID == Setting.enumTable.News.ordinal())
		{
			TableKey = "NewsID";
			COL2 = new String[]{TableKey , "LID", "Title", "Content", "Status", "ModifyDate"};			
			InsertOrUpdate(db, tbName, jArray, serverTime, COL2, TableKey);				
		}
		else if (ID == Setting.enumTable.Theme.ordinal())
		{
			TableKey = "ThemeID";			
			
			COL2 = new String[]{TableKey, "Name", "TitleImageID", "MenuImageID", "ThemeColor", "BackgroundID", "Seq", "Status", "ModifyDate", "CreateDate"};			
			InsertOrUpdate(db, tbName, jArray, serverTime, COL2, TableKey);		
		}
		else if (ID == Setting.enumTable.ImageTemp.ordinal())
		{
			// Same layout and key name as Image, so a row moves between imagetemp and image by
			// ImageID without remapping columns.
			TableKey = "ImageID";
			COL2 = new String[]{TableKey, "Photo", "Status", "ModifyDate","URL"};
			Log.d("checking:", "Checking:"+ jArray);	
			InsertOrUpdate(db, tbName, jArray, serverTime, COL2, TableKey);		
		}
		else if (ID == Setting.enumTable.Disclaimer.ordinal())
		{
			TableKey = "DisclaimerID";
			COL2 = new String[]{TableKey , "LID", "Content", "Status", "ModifyDate"};			
			InsertOrUpdate(db, tbName, jArray, serverTime, COL2, TableKey);				
		}		
	}
	
	/**
	 * Updates each record if it exists and inserts it if it does not.
	 */
	private static void InsertOrUpdate(MySQLiteOpenHelper db, String tbName, JSONArray jArray, String serverTime, String[] COL, String mainKey )
	{
		// The whole row loop sits inside one try. The first JSON or database error stops the
		// remaining rows and is only logged, so DataToDB's caller never sees the failure.
		try{
	 		//loop all jArray data and insert into db
			ArrayList<String> arraylist_data = new ArrayList<String>();
	 		int i;
	 		int count = 0;
	 		StringBuffer wherekeys = new StringBuffer();
			StringBuffer TableKey = new StringBuffer();
	 		
	 		TableKey.append(mainKey);
	 		
	 		
	 		if (jArray != null) {
		 		for (i = 0; i < jArray.length(); i++)
		 		{
		 			// count is raised before a row is processed, so it counts rows started rather
		 			// than rows written. It is only logged when the loop finishes without error.
		 			count++;
		 			String record = jArray.getString(i);
		 			Log.d("jsonArray", "--[" + i + "]" + jArray.getString(i));
		 			
		 			arraylist_data.clear();
		 			Setting.log("Record:" + record);
		 			// Each element must itself be a JSON array of values; any other element makes
		 			// getJSONArray throw and ends the loop through the catch.
		 			JSONArray row = jArray.getJSONArray(i);
		 			
		 			wherekeys.setLength(0);
		 			
		 			// Reading row value 3 for the log requires at least four values per row. A
		 			// shorter row throws here before anything for it is written.
		 			Setting.log("InsertOrUpdate ID:" + row.getString(0) + " Data:" + row.getString(3));
		 			
		 			// Copies every value as text in order while building the WHERE clause in the
		 			// same pass. News, field_data and disclaimer match on their first two values,
		 			// so one ID can hold a row per language or per field. For example, news row
		 			// ["12","1",...] gives NewsID = '12' AND LID = '1'. All other tables match
		 			// only value 0 against mainKey.
		 			for(int k = 0 ; k < row.length() ; k++){
		 				arraylist_data.add(row.getString(k));
		 						 				
		 				String txt_data = row.getString(k);
		 				// Table names are compared after toUpperCase, so image and Image take the
		 				// same branches. Index 1 is the Photo column in both image layouts.
		 				if (tbName.toUpperCase().equals("IMAGE") && k == 1)
		 				{	//Photo
		 					// Row value 0 is the ImageID; one entry is added per image row
		 					// handled.
		 					DBUtils.mUpdated_ImageID.add(row.getString(0));	
		 					Setting.log("ID:" + row.getString(0) + " Image:" + row.getString(k));
		 				}
		 				else if (tbName.toUpperCase().equals("IMAGETEMP") && k == 1)
		 				{	//Photo
		 					DBUtils.mUpdated_ImageID.add(row.getString(0));	
		 					Setting.log("ID:" + row.getString(0) + " Image Temp:" + row.getString(k));
		 				}		 					
		 				else if (tbName.toUpperCase().equals("NEWS")) {
		 					if (k == 0) {
		 				 		wherekeys.append("NewsID");
		 				 		wherekeys.append(" = ");
		 				 		wherekeys.append(Q(txt_data));		 						
		 					}
		 					else if (k == 1) {
		 				 		wherekeys.append(" AND ");
		 				 		wherekeys.append("LID"); //LID
		 				 		wherekeys.append(" = ");
		 				 		wherekeys.append(Q(txt_data));
		 				 		Setting.log("SQL: WHERE " + wherekeys);
		 					}
		 				}
		 				else if (tbName.toUpperCase().equals("FIELD_DATA")) {
		 					if (k == 0) {
		 				 		wherekeys.append("PID");
		 				 		wherekeys.append(" = ");
		 				 		wherekeys.append(Q(txt_data));		 						
		 					}
		 					else if (k == 1) {
		 				 		wherekeys.append(" AND ");
		 				 		wherekeys.append("FID");
		 				 		wherekeys.append(" = ");
		 				 		wherekeys.append(Q(txt_data));
		 					}
		 				}		
		 				else if (tbName.toUpperCase().equals("DISCLAIMER")) {
		 					if (k == 0) {
		 				 		wherekeys.append("DisclaimerID");
		 				 		wherekeys.append(" = ");
		 				 		wherekeys.append(Q(txt_data));		 						
		 					}
		 					else if (k == 1) {
		 				 		wherekeys.append(" AND ");
		 				 		wherekeys.append("LID"); //LID
		 				 		wherekeys.append(" = ");
		 				 		wherekeys.append(Q(txt_data));
		 					}
		 				}	
		 				else if (k == 0){
		 					wherekeys.append(TableKey.toString());
		 					wherekeys.append(" = ");
		 					wherekeys.append(Q(txt_data));
		 				}		 				
		 			}
					
					Cursor c;
					// For imagetemp the existing Photo is fetched as column 1 for the downloaded
					// check below; other tables only need to know whether a match exists.
					String[] temp_COL = new String[]{TableKey.toString(), "Photo"};
					if( tbName.toUpperCase().equals("IMAGETEMP") ){
						c = db.select(tbName, temp_COL, wherekeys.toString(), null, null, null, null);
		 			}else{
						temp_COL = new String[]{TableKey.toString()};
		 				c = db.select(tbName, temp_COL, wherekeys.toString(), null, null, null, null);		 			
		 			}
		 			Setting.log("InsertOrUpdate Table:" + tbName);
		 			String[] dataCOL;
		 			if(!tbName.toUpperCase().equals("IMAGE") && !tbName.toUpperCase().equals("IMAGETEMP")){
		 				dataCOL = arraylist_data.toArray(new String[arraylist_data.size()]);
		 			}else{
		 				Log.d("testing", "Download image");
		 				arraylist_data.add(row.getString(1));
		 				dataCOL = arraylist_data.toArray(new String[arraylist_data.size()]);
		 				Setting.log("InsertOrUpdate Image:" + arraylist_data.toString());
		 			}
		 			
		 			// Several matches are only logged; the update below uses the same WHERE clause
		 			// and therefore covers all of them.
		 			int check = c.getCount();
		 			if (check > 1)
		 				Setting.log("WARNING count:" + check);
		 			
		 			// A match is updated with every column, including the key, and no match leads
		 			// to an insert.
		 			if(c.getCount() >= 1){
		 				if(tbName.toUpperCase().equals("IMAGETEMP")){
		 					c.moveToNext();
		 					// a Photo value with a path means the file is already downloaded
		 					if(!c.getString(1).contains("/"))
		 						db.update(tbName, COL, dataCOL, wherekeys.toString(), null);
		 					else
		 						Setting.log("Image Downloaded");
		 				}else{
		 					db.update(tbName, COL, dataCOL, wherekeys.toString(), null);
		 				}
		 			} else if(c.getCount() == 0) {
		 				// Inserts use the same positional COL and dataCOL pairing as updates, so a
		 				// row with fewer values than COL leaves the trailing columns out of the
		 				// pairing.
		 				db.insert(tbName, COL, dataCOL);
		 			}
		 			// Runs after the insert or update, so the Photo path resolved from imagetemp
		 			// replaces the incoming bare name.
		 			if(tbName.toUpperCase().equals("IMAGE")){
		 				Log.d("insert image", row.getString(0));
		 				DB_UpdateImagePath(row.getString(0), db);			 					
		 			}
		 			c.close();
		 			db.close();
		 		}
	 		}
	 		
	 		arraylist_data.clear();
	        Setting.log("DataToDB Table:" + tbName + " count:" + count);
		}catch(Exception e)
		{
			Setting.log("InsertOrUpdate");
			Setting.log("InsertOrUpdate ERROR:"+e.getMessage());			
		}
	}
	
	/**
	 * Lists every field defined for the language and module, each paired with this PID's content
	 * through the LEFT JOIN. Because the PID test sits in the ON clause rather than in WHERE,
	 * fields with no value for PID still appear, with null content. It returns null, not an empty
	 * list, when nothing matches or an error occurs.
	 */
	public static ArrayList<FieldData> DB_GetFieldData(int PID, int LID, int MID)
	{
		ArrayList<FieldData> fieldList = null;
		try {
		 	MySQLiteOpenHelper db = new MySQLiteOpenHelper(Setting.mContext, "eBuildingDB.sqlite", null, 2, null, null, null);
	        
		 	String wherekeys = " LID = " + LID + " and MID in (" + MID + ")";
	        String[] column = new String[]{"Seq", "f.Name", "fd.Content"};
	        String OrderStr = "MID , Seq";
	        String tables =  "field f LEFT JOIN field_data fd ON f.FieldID = fd.FID AND (PID is null or PID = " + PID + ")";
	        
	        Cursor cursor = db.select(tables, column, wherekeys, null, null, null, OrderStr);
	        
	        int check = cursor.getCount();       
	        if (check > 0)
	        {		
	            fieldList = new ArrayList<FieldData>();
	            while (cursor.moveToNext()){            	
	            	// Seq, name and content are read by position; a null content from the join is
	            	// passed on as null.
	            	fieldList.add(new FieldData(cursor.getInt(0), cursor.getString(1), cursor.getString(2)));
	            }
	        } else // no found
	        {
	        }

	        cursor.close();
			db.close();
	        
		} catch (Exception e) {
			Setting.log("DB_GetFieldData");
			e.printStackTrace();		
		}  

		return fieldList; 	 	
	}	
	
	/* Field value of the first record matching the Seq */
	public static String DB_GetFieldData(int PID, int LID, int MID, int iSeq)
	{
		String ret = "";
		
		if (iSeq != -1) {
			try {
			 	MySQLiteOpenHelper db = new MySQLiteOpenHelper(Setting.mContext, "eBuildingDB.sqlite", null, 2, null, null, null);
		        
			 	String wherekeys = " LID = " + Integer.toString(LID) + " and MID = " + Integer.toString(MID) + " AND f.Seq = " + Integer.toString(iSeq);
		        String[] column = new String[]{"Seq", "f.Name", "fd.Content", "f.FieldID"};
		        String OrderStr = "f.MID , f.Seq";
		        String tables = "field f LEFT JOIN field_data fd ON f.FieldID = fd.FID AND (PID is null or PID = " + Integer.toString(PID) + ") ";
		        
		        Setting.log("SQL: SELECT Seq, f.Name, fd.Content, f.FieldID FROM " + tables + " WHERE " + wherekeys + " ORDER BY " + OrderStr);
		        Cursor cursor = db.select(tables, column, wherekeys, null, null, null, OrderStr);
		        
		        int check = cursor.getCount();       
		        if (check > 0)
		        {		
		            // The loop breaks after its first pass, so it only reads the first row.
		            while (cursor.moveToNext()) {            	
						ret = cursor.getString(2);
						Setting.log("DB_GetFieldData: PID[" + PID + "] LID[" + LID + "] MID[" + MID + "] Seq[" + iSeq + "] = " + ret);
		            	break;
		            }
		        }

		        cursor.close();
				db.close();
		        
			} catch (Exception e) {
				Setting.log("DB_GetFieldData");
				e.printStackTrace();		
			}  

		}
		return ret; 	 	
	}	
	
	/* Field view multi record */
	public static ArrayList<FieldData> DB_GetFieldData2(int PID, int LID, int MID, String sSeq)
	{
		ArrayList<FieldData> fieldList = new ArrayList<FieldData>();
		try {
			fieldList.clear();
			
			MySQLiteOpenHelper db = new MySQLiteOpenHelper(Setting.mContext, "eBuildingDB.sqlite", null, 2, null, null, null);
		        
		 	String wherekeys = "";
		 	if (sSeq != null && sSeq.length() > 0)
		 		wherekeys = " LID = " + Integer.toString(LID) + " and MID = " + Integer.toString(MID) + " AND f.Seq IN (" + sSeq + ")";
		 	else
		 		wherekeys = " LID = " + Integer.toString(LID) + " and MID = " + Integer.toString(MID);
		 		
	        String[] column = new String[]{"Seq", "f.Name", "fd.Content", "f.FieldID"};
	        String OrderStr = "f.Seq ASC";
	        String tables = "field f LEFT JOIN field_data fd ON f.FieldID = fd.FID AND (PID is null or PID = " + Integer.toString(PID) + ")";
	        
	        Setting.log("SQL: SELECT Seq, f.Name, fd.Content, f.FieldID FROM " + tables + " WHERE " + wherekeys + " ORDER BY " + OrderStr);
	        Cursor cursor = db.select(tables, column, wherekeys, null, null, null, OrderStr);
	        
	        int check = cursor.getCount();       
	        if (check > 0)
	        {		
	            while (cursor.moveToNext()){            	
	            	
	            	fieldList.add(new FieldData(cursor.getInt(0), cursor.getString(1), cursor.getString(2)));
	            	Setting.log("DB_GetFieldData2: Seq[" + cursor.getInt(0) + "] Name[" + cursor.getString(1) + "] Value[" + cursor.getString(2) + "]");
	            }
	        }

	        cursor.close();
			db.close();
			
		} catch (Exception e) {
			Setting.log("DB_GetFieldData2");
			e.printStackTrace();		
		}  

		return fieldList; 	 	
	}	
	
	/* Field value of the first record matching the field name */
	public static String DB_GetFieldData(int PID, int LID, int MID, String sKey)
	{
		String ret = "";
		
		if (sKey != "") {
			try {
			 	MySQLiteOpenHelper db = new MySQLiteOpenHelper(Setting.mContext, "eBuildingDB.sqlite", null, 2, null, null, null);
		        
			 	// The field is matched by its Name, quoted with Q, instead of by Seq. Ordering by
			 	// MID and Seq decides which row wins when names repeat.
			 	String wherekeys = " LID = " + Integer.toString(LID) + " and MID = " + Integer.toString(MID) + " AND f.Name = " + Q(sKey);
		        String[] column = new String[]{"Seq", "f.Name", "fd.Content", "f.FieldID"};
		        String OrderStr = "f.MID , f.Seq";
		        String tables = "field f LEFT JOIN field_data fd ON f.FieldID = fd.FID AND (PID is null or PID = " + Integer.toString(PID) + ") ";
		        
		        Setting.log("SQL: SELECT Seq, f.Name, fd.Content, f.FieldID FROM " + tables + " WHERE " + wherekeys + " ORDER BY " + OrderStr);
		        Cursor cursor = db.select(tables, column, wherekeys, null, null, null, OrderStr);
		        
		        int check = cursor.getCount();       
		        if (check > 0)
		        {		
		            while (cursor.moveToNext()) {            	
						ret = cursor.getString(2);
						Setting.log("DB_GetFieldData: [" + PID + "] [" + LID + "] [" + MID + "] [" + sKey + "] = " + ret);
		            	break;
		            }
		        }

		        cursor.close();
				db.close();
		        
			} catch (Exception e) {
				Setting.log("DB_GetFieldData");
				e.printStackTrace();		
			}  

		}
		return ret; 	 	
	}	
	
	
	/**
	 * Logs every row of the table, one line per row, with each requested column's text preceded by
	 * ' , '. A row 3, x with two columns logs ' , 3 , x'. A null WHERE selects all rows.
	 */
	public static void DumpTable(Context context, String tbName, String[] column)
	{
		try
		{
		 	MySQLiteOpenHelper db = new MySQLiteOpenHelper(context, "eBuildingDB.sqlite", null, 2, null, null, null);
	        Cursor c = db.select(tbName, column, null, null, null, null, null);
            Setting.log("dump table:" + tbName);
			Setting.log("dump count:" + c.getCount());
	    	String txt = "";
	        if(c.getCount() > 0) 
	        {		  
	            while (c.moveToNext())
	            {            
	            	
	           		for (int i=0; i < column.length; i++)
	           		{
	           			txt = txt + " , " + c.getString(i);
	           		} 	

	           		Setting.log("dump data:" + txt);            	
	           		// Resets the buffer so each logged line holds only one row.
	           		txt = "";
	            } 
	        }	 
	 		
	        c.close();
            db.close();
		} 
		catch (Exception e) 
		{e.printStackTrace();}	
	}	

	/* 
	 * Themes
	 */
	public static FrameData DB_GetTheme(String ThemeID)
	{
		FrameData frame = null;
		try {
		 	MySQLiteOpenHelper db = new MySQLiteOpenHelper(Setting.mContext, "eBuildingDB.sqlite", null, 2, null, null, null);
	        
		 	String wherekeys = "Status=1 AND ThemeID = " + Q(ThemeID);
	        Cursor c = db.select("theme", new String[]{"ThemeID", "Name", "TitleImageID", "MenuImageID", "ThemeColor", "BackgroundID", "Seq"}, wherekeys, null, null, null, null);
	        
	        if(c.getCount() > 0) 
	        {		  
	            c.moveToNext();
	            frame = new FrameData(c.getInt(0), c.getString(1), c.getInt(2), c.getInt(3), c.getString(4), c.getInt(5), c.getInt(6));
	            Setting.log("DB_GetTheme themeID:" + c.getInt(0)+", Name:"+c.getString(1));
	        }	        
	        c.close();
			db.close();
	        
		} catch (Exception e) {
			Setting.log("DB_GetTheme");
			e.printStackTrace();		
		}  
		
		return frame; 	 
	}

	//For GalleryData, 
	public static ArrayList<GalleryData> DB_GetGalleryData(int BuildingID){
		ArrayList<GalleryData> galleryList = new ArrayList<GalleryData>();
		try {
		 	MySQLiteOpenHelper db = new MySQLiteOpenHelper(Setting.mContext, "eBuildingDB.sqlite", null, 2, null, null, null);
	 	 	String wherekeys = "";
		 	Cursor c;
		 	String table = "";
		 	String OrderStr = "";
			wherekeys = "LID = " + Setting.getUSER_LOCALE() + " and MID = 3 and bi.BIID = PID and bi.BuildingID = " + BuildingID + " and bi.ImageID = i.ImageID and i.Status = 1 and bi.Status = 1";
			OrderStr = "MID , bi.Seq";
	        table = "field f LEFT JOIN `field_data` fd ON f.FieldID = fd.FID, building_image bi, image i";
	        // All five columns are passed as one comma-joined string and read back by position as
	        // BuildingID, Seq, ImageID, LID and Content.
	        c = db.select(table, new String[]{"bi.BuildingID,bi.Seq,bi.ImageID,f.LID,fd.Content"}, wherekeys, null, null, null, OrderStr);
	        Log.d("ryan","C count:"+c.getCount());
	        Log.d("ryan","where:"+wherekeys);
	        Log.d("ryan","table:"+table);
	        galleryList.clear();
	        if(c.getCount() > 0) 
	        {		  
	            while (c.moveToNext()){            
	            	galleryList.add(new GalleryData(c.getInt(0),c.getInt(1),c.getInt(2),c.getInt(3),c.getString(4)));
	            	Setting.log("DB_GetBuildingImage BuildingID:" + BuildingID + " ImageID:" + c.getInt(2) + " Content:" + c.getString(4));
	            }
	        }	        

	        c.close();
			db.close();
			
		} catch (Exception e) {
			Setting.log("DB_GetGalleryData_error");
			e.printStackTrace();		
		}  
		
		return galleryList; 	
	}
	/*
	 * First gallery image of a building
	 * */
	public static GalleryData DB_GetGalleryData_One(int BuildingID){
		GalleryData gallery = null;
		try {
		 	MySQLiteOpenHelper db = new MySQLiteOpenHelper(Setting.mContext, "eBuildingDB.sqlite", null, 2, null, null, null);
	 	 	String wherekeys = "";
		 	Cursor c;
		 	String table = "";
		 	String OrderStr = "";
			wherekeys = "LID = " + Setting.getUSER_LOCALE() + " and MID = 3 and bi.BIID = PID and bi.BuildingID = " + BuildingID + " and bi.ImageID = i.ImageID and i.Status = 1 and bi.Status = 1";
			// The LIMIT is carried inside the ordering text, so it must stay the last part of that
			// string.
			OrderStr = "MID , bi.Seq limit 1" ;
	        table = "field f LEFT JOIN `field_data` fd ON f.FieldID = fd.FID, building_image bi, image i";
	        c = db.select(table, new String[]{"bi.BuildingID,bi.Seq,bi.ImageID,f.LID,fd.Content"}, wherekeys, null, null, null, OrderStr);

	        if(c.getCount() > 0) 
	        {		  
	            while (c.moveToNext()){            
	            	gallery = new GalleryData(c.getInt(0),c.getInt(1),c.getInt(2),c.getInt(3),c.getString(4));
	            }
	        }	        

	        c.close();
			db.close();
			
		} catch (Exception e) {
			Setting.log("DB_GetGalleryData_one_error");
			e.printStackTrace();		
		}  
		
		return gallery; 	
	}

	/**
	 * Reads the field values with Seq 11 to 14 of the BuildingInfo module in the user's language
	 * for this building, using BuildingID as the joined PID. Each value is converted with
	 * Setting.GetInt, and only results of 0 or more are kept, in Seq order. The result is empty
	 * when nothing matches or on error.
	 */
	public static ArrayList<Integer> DB_GetAudio(int BuildingID)
	{
		ArrayList<Integer> audioIDs = new ArrayList<Integer>();
		try {
			audioIDs.clear();
			
			int mID = Setting.enumDBModuleID.BuildingInfo.ordinal();
			
			MySQLiteOpenHelper db = new MySQLiteOpenHelper(Setting.mContext, "eBuildingDB.sqlite", null, 2, null, null, null);
		        
		 	String wherekeys = "";
			// BETWEEN is inclusive, so Seq 11, 12, 13 and 14 are all selected.
			wherekeys = " LID = " + Integer.toString(Setting.getUSER_LOCALE()) + " and MID = " + Integer.toString(mID) + " AND f.SEQ BETWEEN 11 AND 14 ";
		 		
	        String[] column = new String[]{"Seq", "f.Name", "fd.Content", "f.FieldID"};
	        String OrderStr = "f.MID , f.Seq";
	        String tables = "field f LEFT JOIN field_data fd ON f.FieldID = fd.FID AND (PID is null or PID = " + Integer.toString(BuildingID) + ")";
	        
	        Setting.log("SQL: SELECT Seq, f.Name, fd.Content, f.FieldID FROM " + tables + " WHERE " + wherekeys + " ORDER BY " + OrderStr);
	        Cursor cursor = db.select(tables, column, wherekeys, null, null, null, OrderStr);
	        
	        int check = cursor.getCount();       
	        if (check > 0)
	        {		
	            while (cursor.moveToNext()){            	
	            	
	            	String ret = cursor.getString(2);
	            	Setting.log("DB_GetAudio: BuildingID [" + BuildingID + "] AudioID = " + ret);

					int id = Setting.GetInt(ret);
					if (id >= 0)
						audioIDs.add(id); 
	            }
	        }

	        cursor.close();
			db.close();
	        
		} catch (Exception e) {
			Setting.log("DB_GetAudio");
			e.printStackTrace();		
		}  

		return audioIDs; 	 	
	}
		
	/**
	 * Replaces rows of oTable that share an ID with sTable, then copies all of sTable in. SELECT *
	 * needs both tables to have the same columns in the same order. The delete runs outside the
	 * try, so its SQLite failure (an unchecked Android exception) escapes; a failing insert comes
	 * back from execSQL as the SQLException caught here.
	 */
	public static void Merge_2_Tables(String oTable, String sTable, String oIDField, String sIDField)
	{ 
		MySQLiteOpenHelper db = new MySQLiteOpenHelper(Setting.mContext, "eBuildingDB.sqlite", null, 2, null, null, null);
				
		StringBuffer wherekeys = new StringBuffer();	
		wherekeys.append(oIDField);
		wherekeys.append(" IN ");
		wherekeys.append("(SELECT DISTINCT ");
		wherekeys.append(sIDField);
		wherekeys.append(" FROM ");
		wherekeys.append(sTable);
		wherekeys.append(")");
		
		// With oIDField ImageID and sTable imagetemp, the clause reads ImageID IN (SELECT DISTINCT
		// ImageID FROM imagetemp). Clearing those IDs first keeps the following copy from leaving
		// two rows per ID.
		db.delete(oTable, wherekeys.toString(), null);
		
		StringBuffer sqlStr = new StringBuffer();
		sqlStr.append("INSERT INTO ");
		sqlStr.append(oTable);
		sqlStr.append(" SELECT * FROM ");
		sqlStr.append(sTable);
		
		
		try
		{
			db.execSQL(sqlStr.toString());
		}
		catch (SQLException e) 
		{
			e.printStackTrace();
		} 	
		// Reached whether or not the insert failed, because the SQLException is caught above.
		db.close();
	}
	
	/**
	 * Deletes from storage the files of image rows whose Status is '99', using Photo as the file
	 * path exactly as stored. The rows themselves stay in the table. A relative Photo value is
	 * resolved by File against the current directory, not through Setting.getLocalPath, and any
	 * exception propagates to the caller.
	 */
	public static void removeUselessImage(){
		MySQLiteOpenHelper db = new MySQLiteOpenHelper(Setting.mContext, "eBuildingDB.sqlite", null, 2, null, null, null);
		Cursor c = db.select("image", new String[]{"ImageID","Photo","Status"}, "Status = '99'"  ,null, null,null,null);
		for(int i = 0 ; i < c.getCount() ; i++){
			c.moveToPosition(i);
			File imgFile = new  File(c.getString(1));
			if(imgFile.exists()){
				imgFile.delete();
			}
		}
		c.close();
		db.close();
	}
	
	/**
	 * Empties imagetemp with a DELETE that has no WHERE clause; errors are logged and swallowed.
	 */
	public static void ClearImageTemp()
	{
		try
		{
		 	MySQLiteOpenHelper db = new MySQLiteOpenHelper(Setting.mContext, "eBuildingDB.sqlite", null, 2, null, null, null);
		 	StringBuffer sqlStr = new StringBuffer();
		 	sqlStr.append("DELETE");
		 	sqlStr.append(" FROM ");
		 	sqlStr.append("imagetemp");
			db.execSQL(sqlStr.toString());
            db.close();
		} 
		catch (Exception e) 
		{
			Setting.log("ClearImageTemp");
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the caller's helper and leaves it open. Only a bare imagetemp Photo name (non-empty,
	 * with no slash) is turned into a local path through Setting.getLocalPath, and image.Photo is
	 * rewritten only when that file exists. It returns false for a null or empty ID or on an
	 * exception, and true otherwise, including when no action was taken.
	 */
	public static Boolean DB_UpdateImagePath(String imageID, MySQLiteOpenHelper db)
	{
		Boolean ret = false;
		
		try{
			if(imageID == null || imageID.length() == 0){
				return ret;
			}
		    String file_image = GetTempImageFile(Setting.mContext, imageID, db);
		    if(file_image != null && file_image.length() > 0 && !file_image.contains("/"))
		    {
	            Setting.log("[DB_UpdateImagePath] ID: " + imageID + " Path:" + file_image);
	            
	            file_image = Setting.getLocalPath(file_image);
	        
	            Setting.log("[DB_UpdateImagePath] ID: " + imageID + " Auto Path:" + file_image);

	            File imgFile = new  File(file_image);
	            if(imgFile.exists())
	            {					    	
			    	Setting.log("[DB_UpdateImagePath] ID(exists): " + imageID + " Path:" + file_image);	                 	
            	
                	// The ImageID is quoted as text, matching how InsertOrUpdate quotes it in its
                	// WHERE clause.
                	String sql = "UPDATE image SET Photo = " + Q(file_image) + " WHERE ImageID = " + Q(imageID) ;
                	Setting.log("[DB_UpdateImagePath] ID(sql): " + sql);
                	db.execSQL(sql);
	            }
	            else
	            	Setting.log("[DB_UpdateImagePath] not exists:" + imageID + " " + file_image);
		    }
		    else
		    	Setting.log("[DB_UpdateImagePath] No Action - DB Path:" + file_image);

		    ret = true;
		} catch(Exception e){
			ret = false;
	    	Setting.log("------update fail--------");
	    	e.printStackTrace();
	    }

        return ret;
	}
	
	/*
	 * News
	 */
	public static NewsData DB_GetNews(int LID, int NewsID)
	{
		NewsData news = null;
		try {
		 	MySQLiteOpenHelper db = new MySQLiteOpenHelper(Setting.mContext, "eBuildingDB.sqlite", null, 2, null, null, null);
	     
		 	StringBuffer wherekeys = new StringBuffer();
		 	String table = "News";
		 	wherekeys.append("Status = 1");
		 	String OrderStr = "ModifyDate Desc";
		 	String[] tableCOL = {"NewsID", "LID", "Title", "Content", "ModifyDate"};		
			
			wherekeys.append(" AND LID = ");
			wherekeys.append(Integer.toString(LID));
	        
			wherekeys.append(" AND NewsID = ");
			wherekeys.append(Integer.toString(NewsID));
			
	        Cursor c = db.select(table, tableCOL, wherekeys.toString(), null, null, null, OrderStr);
	        
	        if(c.getCount() > 0) 
	        {		  
	            c.moveToNext();
	            news = new NewsData(c.getInt(0), c.getInt(1), c.getString(2), c.getString(3), c.getString(4));
	        }	        
	        
	        c.close();
			db.close();
	        
		} catch (Exception e) {
			e.printStackTrace();		
		}  		
		
		return news; 	
	}
	
	/*
	 * Disclaimer
	 */
	public static String DB_GetDisclaimer(int LID)
	{
		String ret = "";
		try {
		 	MySQLiteOpenHelper db = new MySQLiteOpenHelper(Setting.mContext, "eBuildingDB.sqlite", null, 2, null, null, null);
	     
		 	StringBuffer wherekeys = new StringBuffer();
		 	String table = "disclaimer";
		 	wherekeys.append("Status = 1");
		 	String OrderStr = "ModifyDate Desc";
		 	String[] tableCOL = {"Content"};		
			
			wherekeys.append(" AND LID = ");
			wherekeys.append(Integer.toString(LID));
	        
	        Cursor c = db.select(table, tableCOL, wherekeys.toString(), null, null, null, OrderStr);
	        
	        if(c.getCount() > 0) 
	        {		  
	            c.moveToNext();
	            ret = c.getString(0);
	        }	        
	        
	        c.close();
			db.close();
	        
		} catch (Exception e) {
			e.printStackTrace();		
		}  
		
		return ret; 	
	} 
	

	/**
	 * Text IDs of the Status 1 images whose files are missing, filled by isRecoverFiles and
	 * cleared at the start of each of its calls.
	 */
	public static ArrayList<String> mUpdated_ImageID_Recover = new ArrayList<String>();
	
	/**
	 * Counts the images with Status 1 whose file is missing on disk. The returned count always
	 * equals the number of IDs added to mUpdated_ImageID_Recover, because both change together. If
	 * an exception stops the scan part way, both reflect only the rows checked so far.
	 */
	public static int isRecoverFiles()
	{   
		int count = 0;
		
		mUpdated_ImageID_Recover.clear();
		
	    try
	    {    	
			MySQLiteOpenHelper db = new MySQLiteOpenHelper(Setting.mContext, "eBuildingDB.sqlite", null, 2, null, null, null);
		     
		 	StringBuffer wherekeys = new StringBuffer();
		 	String table = "image";
		 	wherekeys.append("Status = 1");
		 	String OrderStr = "ImageID asc";
		 	String[] tableCOL = {"ImageID", "Photo"};		
			
	        Cursor c = db.select(table, tableCOL, wherekeys.toString(), null, null, null, OrderStr);
	        
	        if(c.getCount() > 0) 
	        {		  
	            while (c.moveToNext())
	            {            
	            	int ID = c.getInt(0);
	            	Log.d("Input-path",c.getString(1));
	            	// The stored name is mapped first, so the file checked carries the app's
	            	// extension; mapping an already mapped one-dot name such as x.ebuildj leaves
	            	// it unchanged.
	            	String ImagePath = changeExtensionToEbuild(c.getString(1));
	            	Setting.log("DB path-before"+ImagePath);
	            	File imgFile  ;
	            	// A slash is taken to mean Photo already holds a path; a bare name is placed
	            	// in the folder given by Setting.getLocalPath.
	            	if(!ImagePath.contains("/")){
	            		String file_image = Setting.getLocalPath(ImagePath);
	            		imgFile = new  File(file_image);
	            	}else{
	            		imgFile = new  File(ImagePath);
	            	}
	            		
	            	
	                if(!imgFile.exists()){
	                	count++;
	                	Setting.log("File not exists:" + ImagePath);
	                	mUpdated_ImageID_Recover.add(Integer.toString(ID)); 
	                }
	            }
	        }	  

	        c.close();       
			db.close();
	        
		} catch (Exception e) {
			e.printStackTrace();		
		}  

	    return count;
	}	
	
	/* Replaces jpg/png/jpeg with .ebuildj and mp3 with .ebuildm; other dots in the file name are dropped */
	public static String changeExtensionToEbuild(String path)
	{
		// Keeps the folders as they are, splits the file name on every dot and rejoins all but the
		// last piece with no separator, so "a.b/c.d.jpg" becomes "a.b/cd.ebuildj". A name without a
		// dot yields one piece, which lands in the final else and gets a leading dot ("photo"
		// becomes ".photo"). An empty name also yields one empty piece and returns ".".
		int slash = path.lastIndexOf("/") + 1;
		// split drops trailing empty pieces, so photo. gives the single piece photo and becomes
		// .photo. A name made only of dots gives no pieces at all, and indexing the last piece
		// then throws ArrayIndexOutOfBoundsException.
		String temp[] = path.substring(slash).split("\\.");
		String image_extension = ".ebuildj";
		String sound_extension = ".ebuildm";
		StringBuilder sb = new StringBuilder(path.substring(0, slash));
		Log.d("ryan","paht in change ext:"+path);
		for(int i = 0 ; i < temp.length ; i++)
			Log.d("ryan","Temp["+i+"]:"+temp[i]);
		
		Log.d("ryan","Last:"+temp[temp.length -1 ]);
		int len = temp.length;
		// Every piece but the last is appended with no separator, which is why inner dots
		// disappear.
		for(int i = 0 ; i < len -1  ; i++){
			sb.append(temp[i]);
		}
		
		// The tests use contains on the upper-cased last piece, so JPG, jpg and a piece such as
		// jpg2 all become .ebuildj. The image tests run before the MP3 test. A last piece of
		// ebuildj matches neither test and is re-added with its dot, so mapping x.ebuildj again
		// returns x.ebuildj.
		if(temp[len -1].toUpperCase().contains("JPG") 
				|| temp[len -1].toUpperCase().contains("PNG") 
				|| temp[len -1].toUpperCase().contains("JPEG"))
			sb.append(image_extension);
		else if(temp[len -1].toUpperCase().contains("MP3"))
			sb.append(sound_extension);
		else{
			sb.append(".");
			sb.append(temp[len -1 ]);
		}
		Log.d("Return - path",sb.toString());
		return sb.toString();
	}
	
	/**
	 * Reverse of changeExtensionToEbuild only for the last piece; the folders are kept, but the
	 * split drops every dot of the file name, so "x.ebuildj" becomes "x.jpg" but "a.b.ebuildj"
	 * becomes "ab.jpg", and an unmatched extension loses its dot ("a.txt" becomes "atxt").
	 */
	private static String changeExtensionToNormal(String path)
	{
		int slash = path.lastIndexOf("/") + 1;
		// Splitting works as in changeExtensionToEbuild, so a name made only of dots yields no
		// pieces and indexing the last piece throws.
		String temp[] = path.substring(slash).split("\\.");
		
		
		// contains rather than equals, so any last piece holding ebuildj, such as ebuildj2, also
		// becomes .jpg.
		if(temp[temp.length -1 ].contains("ebuildj")){
			temp[temp.length -1 ] = ".jpg";
		}else if(temp[temp.length -1 ].contains("ebuildm"))
		{
			temp[temp.length -1 ] = ".mp3";
		}	
		
		String s = path.substring(0, slash);
		// Pieces are rejoined without dots; only a replaced last piece brings its own dot back.
		for(int i = 0 ; i < temp.length ; i++){
			s = s + temp[i];
		}
		return s;
		
	}
	
}
