/*
 * Holds a named array of short levels and converts it to and from a JSON object with "presetName"
 * and "levels" keys, so toString output can be parsed back by the String constructor.
 */
package com.norsanor.player.free.download;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EqPreset {
    String presetName;
    short[] levels;

    /**
     * On bad JSON the error is only logged and the fields keep what was parsed so far; for
     * example, levels stays null if "levels" is missing.
     */
    EqPreset(String json){
        try {
            JSONObject obj=new JSONObject(json);
            presetName=obj.getString("presetName");
            JSONArray arr=obj.getJSONArray("levels");
            levels=new short[arr.length()];
            for (int i=0;i<arr.length();i++) {
                // The cast keeps the low 16 bits, so 70000 becomes 4464.
                levels[i]=(short)arr.getInt(i);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
    public EqPreset(short[] lvls,String name){
        presetName=name;
        levels=new short[lvls.length];
        System.arraycopy(lvls, 0, levels, 0, lvls.length);
    }
    @Override
    public String toString() {
        try {
            JSONArray arr=new JSONArray();
            for(short n:levels)arr.put(n);
            return new JSONObject().put("presetName", presetName)
                    .put("levels", arr)
                    .toString();
        }catch (JSONException e){
            e.printStackTrace();
        }
        return null;
    }
}
