/*
 * Conflict exception for CAD operations that also carries the names of the failing files and free
 * key-value data, and turns all of it into JSON. The file list and the data map start empty.
 * toJson nests the file list inside the error object and writes the data entries as top-level
 * fields beside it.
 */
package com.lanvebex.drive.model.itf;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class XDriveCADException extends XDriveConflictException { 

	private static final long serialVersionUID = 1513008849682180425L;
	private ArrayList<String> failingFiles = new ArrayList<String>();
	private HashMap<String, String> data = new HashMap<String, String>();
	
	public XDriveCADException(EXDriveNamingErr error) {
		super(error);
	}
	
	public XDriveCADException(EXDriveNamingErr error, ArrayList<String> files) {
		super(error);
		// Keeps the caller's list by reference, so a later addFailingFile also changes that list.
		this.failingFiles = files;
	}
	public XDriveCADException(EXDriveNamingErr error, String file) {
		super(error);
		this.failingFiles.add(file);
	}
	
	public ArrayList<String> getFailingFiles() {
		return this.failingFiles;
	}
	
	public void addData(String key, String value) {
		this.data.put(key, value);
	}
	
	public void addFailingFile(String file) {
		this.failingFiles.add(file);
	}
	
	public String toJson() {
		JsonObjectBuilder rootBuilder = XDriveConflictException.JSON_BUILDER_FACTORY.createObjectBuilder();
		JsonObjectBuilder errorBuilder = _error.toJson();
		
		JsonArrayBuilder filesBuilder = XDriveConflictException.JSON_BUILDER_FACTORY.createArrayBuilder();
		for(String file : this.failingFiles) {
			filesBuilder.add(file);
		}
		
		// A data key named error is replaced by the error object added afterwards, because
		// JsonObjectBuilder replaces an existing name.
		for(Map.Entry<String,String> kv : this.data.entrySet()) {
			rootBuilder.add(kv.getKey(), kv.getValue());
		}
		
		errorBuilder.add("failingFiles", filesBuilder);
		rootBuilder.add("error", errorBuilder);
		// With data k=v and one file a.prt under CAD_DUPLICATED_FILE this yields
		// {"k":"v","error":{"message":"Cannot resolve duplicated CAD
		// file","errorCode":"duplicatedCADFile","failingFiles":["a.prt"]}}.
		return rootBuilder.build().toString();
		
	}
}
