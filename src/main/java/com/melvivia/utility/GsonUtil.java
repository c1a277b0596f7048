/*
 * Keeps one lazily created shared instance, whose format method parses a JSON string into the
 * given class with a new Gson on each call.
 */
package com.melvivia.utility;

import com.google.gson.Gson;

public class GsonUtil<T>{

    private static GsonUtil mInstance;

    private GsonUtil(){}

    public static GsonUtil getInstance(){
        if(mInstance==null){
            mInstance=new GsonUtil();
        }
        return mInstance;
    }

    public T format(String result,Class<T> clazz){
        return new Gson().fromJson(result,clazz);
    }
}
