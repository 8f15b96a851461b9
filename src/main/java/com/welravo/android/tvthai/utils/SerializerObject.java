/*
 * Turns objects into Java serialization bytes and back, all in memory. On an I/O or class-lookup
 * failure it logs the error and returns null instead of throwing.
 */
package com.welravo.android.tvthai.utils;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class SerializerObject {
	public static byte[] serializeObject(Object o) {  
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();  
	    try {  
	      ObjectOutput out = new ObjectOutputStream(bos);  
	      // Everything in the object graph must be Serializable; otherwise writeObject throws an
	      // IOException subclass and null is returned.
	      out.writeObject(o);  
	      // Closing flushes buffered data into bos, so toByteArray must come after it.
	      out.close();
	      
	      // Get the bytes of the serialized object  
	      return bos.toByteArray();  
	    } catch (IOException ioe) {  
	      Log.e("serializeObject", "error", ioe);
	      return null;  
	    }  
	  }
	
	public static Object deserializeObject(byte[] b) {
		  try {  
		    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b));  
		    Object object = in.readObject();  
		    in.close();  
		    
		    return object;  
		  } catch(ClassNotFoundException cnfe) {  
		    Log.e("deserializeObject", "class not found error", cnfe);  
		    return null;  
		  } catch(IOException ioe) {  
		    Log.e("deserializeObject", "io error", ioe);  
		    return null;  
		  }  
		}
}
