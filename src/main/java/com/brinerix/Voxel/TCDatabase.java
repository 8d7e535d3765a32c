/*
 * Stores settings in one SharedPreferences file, chosen by Defines.LiteVersion. prefs and edit are
 * static, so all instances share them and the first constructed instance's context opens them.
 * Writes go into the shared editor and reach storage only when Sync, GetUpgradeData or
 * ParseUpgradeData commits. User keys take the form user_<id>_<key> and global keys the form
 * global_<key>. GetUpgradeData exports every entry into a cursor, and ParseUpgradeData writes such
 * a cursor back.
 */
package com.brinerix.Voxel;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.Iterator;
import java.util.Map;

public class TCDatabase {
    /**
     * Static, so later instances reuse whatever the first constructor opened, even if they are
     * given a different context.
     */
    private static SharedPreferences prefs = null;
    private static SharedPreferences.Editor edit = null;
    private static final boolean DUMP_CONTENTS_TO_LOG = false;
    private static boolean hasDumped = false;
    
    private Context context;
    
    public TCDatabase() {
        context = VoxelEngine.app;
        if (prefs == null) {
            Init();
        }
    }
    
    public TCDatabase(Context context) {
        this.context = context;
        if (prefs == null) {
            Init();
        }
    }
    
    private void Init() {
        String DEBUG_VERSION = "";
        
        String prefsFile;
        if (Defines.LiteVersion) {
            prefsFile = "com_brinerix_trainconductor2_lite_prefs" + DEBUG_VERSION;
        }
        else {
            prefsFile = "com_brinerix_trainconductor2_prefs" + DEBUG_VERSION;
        }
        prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        // One editor is kept for the whole run, and puts from all instances build up in it until a
        // commit.
        edit = prefs.edit();
    }
    
    public void Sync() {
        // commit writes synchronously on the calling thread.
        edit.commit();
    }
    
    public void SaveLong(String userId, String key, long value)  {
        // The Get methods read prefs, which does not show an editor change until it is committed,
        // so a saved value is invisible to them until Sync.
        edit.putLong(CreateUserKey(userId, key), value);
    }
    
    public void SaveBool(String userId, String key, boolean value) {
        edit.putBoolean(CreateUserKey(userId, key), value);
    }
    
    public void SaveFloat(String userId, String key, float value)  {
        edit.putFloat(CreateUserKey(userId, key), value);
    }
    
    public void SaveString(String userId, String key, String value)  {
        edit.putString(CreateUserKey(userId, key), value);
    }
    
    public void SaveLong(String key, long value)  {
        edit.putLong(CreateGlobalKey(key), value);
    }
    
    public void SaveFloat(String key, float value)  {
        edit.putFloat(CreateGlobalKey(key), value);
    }
    
    public void SaveBool(String key, boolean value) {
        edit.putBoolean(CreateGlobalKey(key), value);
    }
    
    public void SaveString(String key, String value)  {
        edit.putString(CreateGlobalKey(key), value);
    }
    
    public long GetLong(String userId, String key, long defaultValue) {
        // A key stored with a different type makes SharedPreferences throw ClassCastException
        // instead of returning the default.
        return prefs.getLong(CreateUserKey(userId, key), defaultValue);
    }
    
    public float GetFloat(String userId, String key, float defaultValue) {
        return prefs.getFloat(CreateUserKey(userId, key), defaultValue);
    }
    
    public boolean GetBool(String userId, String key, boolean defaultValue)  {
        return prefs.getBoolean(CreateUserKey(userId, key), defaultValue);
    }
    
    public String GetString(String userId, String key, String defaultValue)  {
        return prefs.getString(CreateUserKey(userId, key), defaultValue);
    }
    
    public long GetLong(String key, long defaultValue) {
        return prefs.getLong(CreateGlobalKey(key), defaultValue);
    }
    
    public float GetFloat(String key, float defaultValue) {
        return prefs.getFloat(CreateGlobalKey(key), defaultValue);
    }
    
    public boolean GetBool(String key, boolean defaultValue) {
        return prefs.getBoolean(CreateGlobalKey(key), defaultValue);
    }
    
    public String GetString(String key, String defaultValue)  {
        return prefs.getString(CreateGlobalKey(key), defaultValue);
    }
    
    /**
     * Each exported row holds the stored key, already carrying its user_ or global_ prefix, and
     * exactly one non-null value column; NewUserTrackingKey is left out.
     */
    public Cursor GetUpgradeData() {
        // Bulk read all prefs data
        Map<String,?> values = prefs.getAll();
        
        // Get all keys from the retrieved data
        Iterator<String> iter = values.keySet().iterator();
        
        // Create a cursor using a string array
        String[] cols = new String[] {
            "key",
            "long",
            "float",
            "bool",
            "string"
        };
        MatrixCursor cursor = new MatrixCursor(cols);
        
        while (iter.hasNext()) {
            
                // For each key retrieve value
                String key = iter.next();
                
                if (key.compareTo("NewUserTrackingKey") != 0) {
                    Object value = values.get(key);
                    
                    // Insert data in cursor with row format
                    Long longVal = null;
                    Float floatVal = null;
                    Integer boolVal = null;
                    String stringVal = null;
                    
                    // Determine the type of data before storing
                    if (value.getClass().equals(long.class) || value.getClass().equals(Long.class)) {
                        longVal = (Long)value;
                    }
                    else if (value.getClass().equals(float.class) || value.getClass().equals(Float.class)) {
                        floatVal = (Float)value;
                    }
                    else if (value.getClass().equals(boolean.class) || value.getClass().equals(Boolean.class)) {
                        Boolean bool = (Boolean)value;
                        // Booleans are exported as 1 for true and 0 for false.
                        boolVal = bool ? 1 : 0;
                    }
                    else {
                        // Assume text
                        stringVal = (String)value;
                    }
                    
                    Object[] row = new Object[] { key, longVal, floatVal, boolVal, stringVal };
    
                    cursor.addRow(row);
                    
                    // Check if the user is starting from an older state
                    HandleKeyUpgrades(key);
                }
            
        }
        
        // This commit also writes any Save calls still pending in the shared editor.
        edit.commit();
        
        return(cursor);
    }
    
    public void ParseUpgradeData(Cursor c) {
        long longVal;
        float floatVal;
        boolean boolVal;
        String stringVal;
        String key;
        
        // moveToNext reads on from the cursor's current position, so the cursor must be before its
        // first row for every row to be applied.
        while(c.moveToNext()) {
            // Keys are written exactly as given, without CreateUserKey or CreateGlobalKey, which
            // matches the prefixed keys that GetUpgradeData exports.
            key = c.getString(0);
            
            // The first non-null value column in long, float, bool, string order decides the type
            // written.
            if (!c.isNull(1)) {
                longVal = c.getLong(1);
                edit.putLong(key, longVal);
            }
            else if (!c.isNull(2)) {
                floatVal = c.getFloat(2);
                edit.putFloat(key, floatVal);
            }
            else if (!c.isNull(3)) {
                boolVal = (c.getInt(3) > 0) ? true : false;
                edit.putBoolean(key, boolVal);
            }
            else if (!c.isNull(4)) {   
                stringVal = c.getString(4);
                
                // String values whose key contains "activeuser" are not imported.
                if (!key.contains("activeuser")) {
                    edit.putString(key, stringVal);
                }
            }
        }
        
        edit.commit();
    }
    
    private void HandleKeyUpgrades(String key)
    {
        // Saved level entries are marked as true
        if (key.contains("level_0x") && key.contains("saved")) {
            // Set the level to be complete
            edit.putBoolean(key, true);
        }
    }
    
    private String CreateUserKey(String userId, String key)
    {
        // For example, userId "7" and key "score" give "user_7_score".
        return new StringBuilder().append("user_").append(userId).append("_").append(key).toString();
    }
    
    private String CreateGlobalKey(String key)
    {
        // For example, key "volume" gives "global_volume".
        return new StringBuilder().append("global_").append(key).toString();
    }
}
