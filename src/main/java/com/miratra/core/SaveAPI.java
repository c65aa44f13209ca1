/*
 * Keeps a process-wide in-memory copy of the stored gate devices and the user's choice of current
 * device. The single instance comes from createSaveAPI, and initSaveAPI must run on it first to
 * set the preferences and database helper and load the cache. Each write opens the database,
 * applies the change through MySQLiteHelper, reloads the whole cache from the table and closes the
 * database again. The current device is kept as an array index under "index" in SharedPreferences,
 * and lookups by id accept only ten-character ids.
 */
package com.miratra.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class SaveAPI {

	private static SaveAPI SSaveAPI = null;

	private devices actualdevice;
	private String currentGGGLog = "";
	private String currentGGGID = "";
	private String currentGGGPass = "";
	private String currentGGGName = "";
	private String currentGGGModel = "";

    /**
     * Null until initSaveAPI loads it; each reload replaces the whole array, and its elements are
     * the objects that the getters hand out.
     */
    private devices[] GGGdevices = null;

	private Context mContext;

	private int indexGGGdevices = 0;
	
	private String regID = "";
	private boolean googleReg = false;

	SharedPreferences myPrefs;

    private MySQLiteHelper dbHelper;
    private SQLiteDatabase db;

    /**
     * Synchronized so that two threads cannot both see null and create two instances.
     */
    public static synchronized SaveAPI createSaveAPI() {
		if (SSaveAPI == null)
			SSaveAPI = new SaveAPI();

		return SSaveAPI;
	}

	private SaveAPI() {		
	} 

	/**
	 * This must run before any other method, because it sets the preferences and the helper and
	 * fills the device cache, which is an empty array when the table is empty.
	 */
	public void initSaveAPI(Context c){
		SaveAPI.createSaveAPI().mContext = c;

        SaveAPI.createSaveAPI().myPrefs = SaveAPI.createSaveAPI().mContext.getSharedPreferences("OBTEBEX", Context.MODE_PRIVATE);

        dbHelper = new MySQLiteHelper(mContext, "gatesOBTEBEX", null, 1);
        db = dbHelper.getWritableDatabase();

        SaveAPI.createSaveAPI().GGGdevices = dbHelper.getDevices(db);
        db.close();
    }

	public void saveCurrentDevice(Integer n){
		
		// An out-of-range index is ignored without saving: with three devices, n = 3 gives 4 > 3
		// and the method returns.
		if((n+1)>(GGGdevices.length)){
			return;
		}

		SharedPreferences.Editor ed = SaveAPI.createSaveAPI().myPrefs.edit();
         
        ed.putInt("index", n);
 
        ed.commit();
	}

	public devices getDeviceByUDI(String UDI){

		// An id that is not exactly ten characters, or one that is not found, gives a new default
		// devices object rather than null; a match returns the cached instance itself.
		if(UDI.length()!=10)
			return new devices();

		for(int i=0;i<SaveAPI.createSaveAPI().GGGdevices.length;i++){
			if(SaveAPI.createSaveAPI().GGGdevices[i].gggID.equals(UDI)){
				return SaveAPI.createSaveAPI().GGGdevices[i];
			}
		}
		return new devices();
            
	}

	public int getCurrentDevice(){
		// stored index of the current device; reset to 0 when out of range

        Integer n = SaveAPI.createSaveAPI().myPrefs.getInt("index", 0);

        // A null cache gives 0 without checking or changing the stored index.
        if (SaveAPI.createSaveAPI().GGGdevices == null)
        	return 0;

        // With two devices and a stored index of 5, 1 < 5, so the index is reset to 0 and saved.
        if ((SaveAPI.createSaveAPI().GGGdevices.length-1)<n){
        	n = 0;
        	SaveAPI.createSaveAPI().saveCurrentDevice(n);
        }

        return n;

	}

	public boolean changePassForThisUDI(String UDI, String newPass) {
		
		if(UDI==null || newPass==null)
			return false;
		
		if(UDI.length()!=10)
			return false;
		
		if(newPass.length()==0)
			return false;

		for(int i=0;i<SaveAPI.createSaveAPI().GGGdevices.length;i++){
			if(SaveAPI.createSaveAPI().GGGdevices[i].gggID.equals(UDI)){
				// The password is set on the cached object and written by uid; the reload that
				// follows replaces the array with fresh objects.
				devices newdevices = SaveAPI.createSaveAPI().GGGdevices[i];
				newdevices.setGggPass(newPass);
				db = dbHelper.getWritableDatabase();
				dbHelper.updateDevice(newdevices, db);
				SaveAPI.createSaveAPI().GGGdevices = dbHelper.getDevices(db);
				db.close();
				return true;
			}
		}

		return false;
	}
	
	public void setRegID(String id){
		regID = id;
	}
	
	public String getRegID(){
		if(regID==null){
			return "";
		} else {
			return regID;
		}
	}
	
	public void setGoogleReg(boolean isReg){
		googleReg = isReg;
	}
	
	public boolean getGoogleReg(){
		return googleReg;
	}

	public boolean addNewDevice(devices newdevices){
		
		if(SaveAPI.createSaveAPI().GGGdevices!=null){
			for(int i=0;i<SaveAPI.createSaveAPI().GGGdevices.length;i++){
				if(SaveAPI.createSaveAPI().GGGdevices[i].gggID.equals(newdevices.gggID)){
					
					// already present, update in database

                    db = dbHelper.getWritableDatabase();
                    dbHelper.updateDevice(newdevices, db);
                    SaveAPI.createSaveAPI().GGGdevices = dbHelper.getDevices(db);
                    db.close();

					// i is the match's position in the array as it was read before the reload.
					SaveAPI.createSaveAPI().saveCurrentDevice(i);
					
					return true;
				}
			}
		}
		

			
		// device does not exist, add to database
        db = dbHelper.getWritableDatabase();
        dbHelper.addDevices(newdevices, db);
        SaveAPI.createSaveAPI().GGGdevices = dbHelper.getDevices(db);
        db.close();

		// The new device's index is taken as length - 1 of the reloaded array; with no earlier
		// devices that is 0.
		SaveAPI.createSaveAPI().saveCurrentDevice(SaveAPI.createSaveAPI().GGGdevices.length-1);
		
		return true;
	}

    public boolean changeNameForThisUDI(String UDI, String newName){


        // Unlike changePassForThisUDI, this makes no null check, so a null UDI throws
        // NullPointerException here.
        if(UDI.length()!=10)
            return false;

        for(int i=0;i<SaveAPI.createSaveAPI().GGGdevices.length;i++){
            if(SaveAPI.createSaveAPI().GGGdevices[i].gggID.equals(UDI)){
                devices gate = SaveAPI.createSaveAPI().GGGdevices[i];
                gate.setGggName(newName);
                db = dbHelper.getWritableDatabase();
                dbHelper.updateDevice(gate, db);
                SaveAPI.createSaveAPI().GGGdevices = dbHelper.getDevices(db);
                db.close();
                return true;
            }
        }
        return false;
    }

    public boolean changePAsswordForThisUDI(String UDI, String password){

        // Same path as changeNameForThisUDI, but for the password; there is no null or empty check
        // on password.
        if(UDI.length()!=10)
            return false;

        for(int i=0;i<SaveAPI.createSaveAPI().GGGdevices.length;i++){
            if(SaveAPI.createSaveAPI().GGGdevices[i].gggID.equals(UDI)){
                devices gate = SaveAPI.createSaveAPI().GGGdevices[i];
                gate.setGggPass(password);
                db = dbHelper.getWritableDatabase();
                dbHelper.updateDevice(gate, db);
                SaveAPI.createSaveAPI().GGGdevices = dbHelper.getDevices(db);
                db.close();
                return true;
            }
        }
        return false;
    }

    public void removeDevice(devices gates){
        // Deletes by the device's uid and reloads; the stored current index is left as it is, and
        // getCurrentDevice resets it to 0 once it is out of range.
        db = dbHelper.getWritableDatabase();
        dbHelper.removeDevices(gates, db);
        SaveAPI.createSaveAPI().GGGdevices = dbHelper.getDevices(db);
        db.close();
    }

    public int getCount(){
    	
    	if(SaveAPI.createSaveAPI().GGGdevices!=null)
    		return SaveAPI.createSaveAPI().GGGdevices.length;
    	else	
    		return 0;
    }

    public devices getDevice(int n){
    	
    	devices _devices = new devices();
    	
    	// A negative or too-large index, or a null cache, gives a new default devices object: with
    	// three devices, n = 3 fails this first test.
    	if(n>=getCount())
    		return _devices;
    	
    	if(n<0)
    		return _devices;
    	
    	if(SaveAPI.createSaveAPI().GGGdevices==null)
    		return _devices;
    
    	if(n>SaveAPI.createSaveAPI().GGGdevices.length)
    		return _devices;
    	
    	return SaveAPI.createSaveAPI().GGGdevices[n];
    }

    public ArrayList<devices> getDevices(){
    	
        ArrayList<devices> deviceList = new ArrayList<devices>();
        
        // The list holds the cached objects themselves, so setters called on them change the
        // cache; the cache must not be null.
        for(int i=0;i<SaveAPI.createSaveAPI().GGGdevices.length;i++){
        	
        	deviceList.add(SaveAPI.createSaveAPI().GGGdevices[i]);
        	
        }
        
        return deviceList;
    	
    }
}
