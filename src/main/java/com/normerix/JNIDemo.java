/*
 * Wraps the functions of the native library jnidemo and bundles device data from it into one
 * encrypted string. Each static helper loads the library and calls a native method on a fresh
 * instance. getAllJson reads several byte arrays, text-encodes them into a JSON object, passes
 * that to native encryption and returns the result in Base64.
 */
package com.normerix;

import android.util.Base64;
import android.util.Log;

import org.json.JSONObject;

public class JNIDemo {
	/**
	 * These are implemented in the native library, which a static helper below loads before
	 * calling any of them.
	 */
	public native int dosum(int a, int b);
	public native int isBlack();
	public native int checkRet(byte[] pcb, int len);
	public native int setSaved(byte[] in, int len);
	public native byte[] setRetDec(byte[] in, int len);
	public native byte[] setEnc(byte[] in, int len);
	public native byte[] getProduct();
	public native byte[] getMac();
	public native byte[] getSerial();
	public native byte[] getSec();
	public native byte[] getPcbsn();
	public native byte[] getData0();
	public native byte[] getCode0();
	public native byte[] getSa();
	
	/**
	 * Loading the library again on every call does no harm, because System.loadLibrary ignores
	 * later calls for a library already loaded.
	 */
	public static int isBlackProc() {
		System.loadLibrary("jnidemo");
		return new JNIDemo().isBlack();
	}
	
	public static int doSumProc(int a, int b) {
		System.loadLibrary("jnidemo");
		return new JNIDemo().dosum(a, b);
	}

	public static int checkRetData(byte[] pcb, int len) {
		System.loadLibrary("jnidemo");
		return new JNIDemo().checkRet(pcb, len);
	}
	
	public static int setDataSaved(byte[] in, int len) {
		System.loadLibrary("jnidemo");
		return new JNIDemo().setSaved(in, len);
	}
	
	/**
	 * Returns null when the native decode gives null; otherwise the bytes are read in the platform
	 * default charset.
	 */
	public static String getRetDecode(byte[] in, int len) {
		System.loadLibrary("jnidemo");
		byte[] ret = new JNIDemo().setRetDec(in, len); 
		return (ret==null) ? null : new String(ret);
	}
	
	/**
	 * Gives "" when the native code returns null, but null if an exception is thrown, so callers
	 * can tell the two cases apart.
	 */
	public static String getAllCode() {
		System.loadLibrary("jnidemo");
		JNIDemo jniDemo = new JNIDemo();
		String s = null;
		try {			
	        //code0
	        byte[] data = jniDemo.getCode0();
	        if (data != null)
	        	s = Base64.encodeToString(data, Base64.DEFAULT);
	        else
	        	s = "";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}
	
	/**
	 * Returns the value URL-encoded as UTF-8, or null when the native code gives null or the
	 * encoding fails.
	 */
	public static String getSac() {
		System.loadLibrary("jnidemo");
		JNIDemo jniDemo = new JNIDemo();
		String s = null;
		try {			
	        //sa
	        byte[] data = jniDemo.getSa();
	        if (data != null) {
	        	s = new String(data, 0, data.length);
	        	s=java.net.URLEncoder.encode(s,"UTF-8");
	        } else
	        	return null;        	
		} catch (Exception e) {
			e.printStackTrace();
			s = null;
		}
		return s;
	}
	
	public static String getAllJson(String ext0) {
		System.loadLibrary("jnidemo");
		JNIDemo jniDemo = new JNIDemo();
		JSONObject json = new JSONObject();
		String retStr = null;
		try {
	        //product
			String s;
	        byte[] data = jniDemo.getProduct();
	        // Fields are read in the fixed order product, mac, serial, sec, pcbsn, data0. A
	        // missing field makes the whole method return null at once, before anything is
	        // encrypted.
	        if (data != null) {
	        	s = new String(data, 0, data.length);
	        	s=java.net.URLEncoder.encode(s,"UTF-8");
			    json.put("product", s);
	        } else
	        	return null;
	        
	        //mac
	        data = jniDemo.getMac();
	        if (data != null) {
	        	s = new String(data, 0, data.length);
	        	s=java.net.URLEncoder.encode(s,"UTF-8");
			    json.put("mac", s);
	        } else
	        	return null;
	        
	        //serial
	        data = jniDemo.getSerial();
	        if (data != null) {
	        	s = new String(data, 0, data.length);
	        	s=java.net.URLEncoder.encode(s,"UTF-8");
			    json.put("serial", s);
	        } else 
	        	return null; 
	        
	        //sec
	        data = jniDemo.getSec();
	        if (data != null) {
	        	s = new String(data, 0, data.length);
	        	s=java.net.URLEncoder.encode(s,"UTF-8");
			    json.put("sec", s);
	        } else
	        	return null;
	        
	        //pcbsn
	        data = jniDemo.getPcbsn();
	        if (data != null) {
	        	s = new String(data, 0, data.length);
	        	s=java.net.URLEncoder.encode(s,"UTF-8");
			    json.put("pcbsn", s);
	        } else
	        	return null;
	        
	        //data0	        
	        data = jniDemo.getData0();
	        if (data != null) {
	           // Base64.DEFAULT adds line breaks and a trailing newline.
	           s = Base64.encodeToString(data, Base64.DEFAULT);
			   json.put("data0", s);
	        } else
	        	return null;
	        
	        //ext0
	        if (ext0 !=null ) {
	        	s=java.net.URLEncoder.encode(ext0,"UTF-8");
			    json.put("ext0", s);
	        } else {
			    json.put("ext0", "");
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}

		byte[] bytejson = json.toString().getBytes();
		// Every value stored is URL-encoded or Base64, so the JSON text is ASCII and its character
		// count equals the byte count of bytejson.
		int lenjson =  json.toString().length();
		Log.i("###jsonlen:", String.format("%d\n", lenjson));
		
		// encrypt the collected device data natively and return it Base64-encoded
    	byte[] str = jniDemo.setEnc(bytejson, lenjson);
    	// A null result from setEnc falls through and returns null; an empty array is logged and
    	// also gives null.
    	if (str != null) {
    		int lenout = str.length;
    		if (lenout <= 0) {
				Log.i("###JNIDemo", "setEnc error!");
				return null;
    		} else {
    			retStr = Base64.encodeToString(str, Base64.DEFAULT);
    		}
    	}
		return retStr;
	}	

}
