/*
 * Reads and writes the 3Drive control center settings, which are stored as properties of one
 * database page, by running MQL commands through the drive node factory. AdminConfig lists the
 * known keys and gives fallback values for some of them. The single-property methods look keys up
 * in AdminConfig and, in strict mode, refuse unknown ones. The JSON methods loop over AdminConfig
 * or over a request object and call the single-property methods once per key.
 */
package com.lanvebex.drive.rest.model;

import com.lanvebex.ENOCsm.interfaces.Json;
import com.lanvebex.drive.model.services.X3DDriveFactoryService;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class ENODriveConfigServices {
	private static XLogger _trace = XLoggerFactory.getXLogger(ENODriveConfigServices.class);
	
	/**
	 * Enum describing the Admin configurations
	 *
	 */
	public enum AdminConfig
	{
		/** 3Drive Control Center Keys**/
		BLOCKACTIONS(ENODriveConstants.DRIVE_CONTROLCENTER_BLOCKACTIONS,null)
		,ITERATIONSDAYS(ENODriveConstants.DRIVE_CONTROLCENTER_ITERATIONSDAYS,null)
		,ITERATIONSNB(ENODriveConstants.DRIVE_CONTROLCENTER_ITERATIONSNB,null)
		,SHAREBYLINK(ENODriveConstants.DRIVE_CONTROLCENTER_SHAREBYLINK,null)
		,QUOTA(ENODriveConstants.DRIVE_CONTROLCENTER_QUOTA,null)
		,EXTERNALDRIVES("externaldrives","box,dropbox,google,onedrive")
		,GUESTCOMMENTS("guestcomments","false")
		
		;
		
		
		/**
		 * Property key, used both in the MQL select and as the JSON key.
		 */
		public final String name;
		/**
		 * When null, a missing property reads as an empty string; otherwise this text is returned
		 * in its place.
		 */
		public final String defaultValue;
		
		private AdminConfig(String code_p,String defaultValue_p) {
			this.name = code_p;
			this.defaultValue = defaultValue_p;
		}



		/**
		 * @param name_p property name
		 * @return the matching configuration, or null if none matches
		 */
		public static AdminConfig getByName(String name_p) {
		       // Linear scan over all constants; a null or unmatched name falls through to null,
		       // because equals on null is false.
		       for (AdminConfig f : values()) {
		     		   
		           if(f.name.equals(name_p))
		           {
		        	   return f; 
		           }
		       }
		       return null;
		}
	}
	
	
	
	
	
	/**
	 * Returns the stored value, a default or an empty string; failures are logged and never
	 * thrown, so strict mode only yields "" for an unknown name.
	 */
	public static String getConfigProperty(Context context_p, String propertyName_p, boolean throwExceptionIfFail_p)
	{
		String result = "";
		
		try{
			AdminConfig config = AdminConfig.getByName(propertyName_p);
			// Thrown to skip the MQL call; it is caught below, so the caller gets "" rather than
			// an exception.
			if(throwExceptionIfFail_p && config == null) throw new MatrixException();
			
			String resFile=  X3DDriveFactoryService.getNodeFactory().getMQLCommand().executeCommand(context_p, 
					"print page $1 select $2", new String[]{ENODriveConstants.DRIVE_CONTROLCENTER_PAGE,"property["+propertyName_p+"]"});
			
			// The value is taken as everything after "<name> value " in the command output.
			if(resFile.indexOf("value")!=-1)
				result = resFile.split(propertyName_p+" value ", -1)[1];
			else if(config!=null && config.defaultValue!=null)
			{
				//If property does not exist
				if(resFile.indexOf(propertyName_p)==-1)
				{
					// Used only when the output does not mention the name at all. E.g.
					// guestcomments with no stored property gives "false", while the five keys
					// with a null default give "".
					result = config.defaultValue;
				}
			}
		}
		catch (MatrixException e) {
			_trace.error("Error while getting property "+propertyName_p,e);
		} 	
		
		return result;
	}
	
	@Deprecated
	public static String getConfigProperty(Context context_p, String propertyName_p)
	{
		// Non-strict: unknown names are still queried on the page.
		return getConfigProperty( context_p,  propertyName_p,false);
	}
	
	
	
	
	public static JsonObjectBuilder getJsonConfigProperties(Context context_p)
	{
	
		JsonObjectBuilder result = Json.createObjectBuilder();

		for (AdminConfig key : AdminConfig.values())
		{
			// Strict mode cannot fail here, because every name comes from AdminConfig.
			result.add(key.name, getConfigProperty(context_p, key.name, true));
		}
		
		return result;

	}
	
	
	public static void changeConfigProperty(Context context_p, String propertyName_p,String propertyValue_p, boolean throwExceptionIfFail_p) throws MatrixException
	{
		
		// Checked before the MQL call, so an unknown key in strict mode changes nothing.
		if(throwExceptionIfFail_p && AdminConfig.getByName(propertyName_p) == null) throw new MatrixException();
		

		X3DDriveFactoryService.getNodeFactory().getMQLCommand().executeCommand(context_p,
				"mod page $1 property $2 value $3", new String[]{ENODriveConstants.DRIVE_CONTROLCENTER_PAGE,propertyName_p,propertyValue_p});		
		
	}
	
	@Deprecated
	public static void changeConfigProperty(Context context_p, String propertyName_p,String propertyValue_p) throws MatrixException
	{
		changeConfigProperty( context_p,  propertyName_p, propertyValue_p, false);
	}
	
	
	public static void changeJsonConfigProperties(Context context_p, JsonObject jsonObject_p) throws MatrixException
	{
		Set<Map.Entry<String, JsonValue>> entries = jsonObject_p.entrySet();

		
		for(Map.Entry<String, JsonValue> entry : entries)
		{
			
			// Each value must be a JSON string; any other type fails this cast with
			// ClassCastException.
			String value = ((JsonString)entry.getValue()).getString();
			
			// Keys are written one at a time, so an unknown key stops the loop after earlier keys
			// are already stored.
			changeConfigProperty(context_p,entry.getKey(),value,true );
			
		}
		
	}

}
