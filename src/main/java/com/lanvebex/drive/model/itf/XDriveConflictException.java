/*
 * Base exception for drive conflicts, which always holds one EXDriveNamingErr. That value's
 * message becomes the exception message, and its message and error code form the JSON that toJson
 * returns. The enum pairs a readable message with a short camel-case code, and each subclass picks
 * a value when it is constructed. One shared builder factory serves the base class and its
 * subclasses.
 */
package com.lanvebex.drive.model.itf;

import jakarta.json.Json;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObjectBuilder;

import matrix.util.MatrixException;

public abstract class XDriveConflictException extends MatrixException {

	public enum EXDriveNamingErr {
		NAME_NOT_UNIQUE("Name is not unique.", "nameNotUnique"),
		PARENT_NOT_AUTHORIZED("Parent is not authorized.", "parentNotAuthorized"),
		NAME_TOO_LONG("Name is too long, above 255 characters." , "nameTooLong"),
		FORBIDDEN_CHAR("Name contains forbidden characters.", "forbiddenChar"),
		ALREADY_ADDED_TO_DRIVE("Object already added to Drive", "alreadyAddedToDrive"),
		PARENT_NOT_AVAILABLE("Parent is not available", "parentNotAvailable"),
		CAD_DUPLICATED_FILE("Cannot resolve duplicated CAD file", "duplicatedCADFile"),
		CAD_MAIN_NOT_INDEXED("The main assembly file is not indexed yet.", "mainNotIndexed"),
		CAD_LINKINFO_MISSING("The linked file information are missing for some sub-assembly files.", "linkInfoMissing"),
		NAME_IS_EMPTY("Name can't be empty", "nameEmpty"),
		QUOTA_IS_EXCEEDED("Quota is exceeded", "quotaExceed"),
		NAME_IS_DIFFERENT("Target name is different than source", "nameDifferent"),
		/**
		 * OTHER has an empty message, so the no-argument constructor gives an empty exception
		 * message while getErrorCode still returns unknown.
		 */
		OTHER("", "unknown");
		private final String message;
		private final String errorCode;

		EXDriveNamingErr(String message, String errorCode) {
			this.message = message;
			this.errorCode = errorCode;
		}
		
		/**
		 * Returns the message rather than the constant name, which is why the constructors pass
		 * toString to the base exception.
		 */
		public String toString() {
			return message;
		}
		
		public String getErrorCode() {
			return errorCode;
		}
		/**
		 * Returns the builder without building it, so XDriveCADException can add failingFiles to
		 * it before it is nested.
		 */
		public JsonObjectBuilder toJson() {
			JsonObjectBuilder builder = XDriveConflictException.JSON_BUILDER_FACTORY.createObjectBuilder();
			builder.add("message", this.message);
			builder.add("errorCode", this.errorCode);
			return builder;
		}
	}
	/**
	 * A null configuration gives a factory with default settings, created once and shared with
	 * subclasses.
	 */
	protected static final JsonBuilderFactory JSON_BUILDER_FACTORY  = Json.createBuilderFactory(null);
	private static final long serialVersionUID = -559428097944016837L;
	protected EXDriveNamingErr _error;
	
	public XDriveConflictException() {
		super(EXDriveNamingErr.OTHER.toString());
		this._error = EXDriveNamingErr.OTHER;
	}

	public XDriveConflictException(Exception exception) {
		super(exception);
		this._error = EXDriveNamingErr.OTHER;
	}

	public XDriveConflictException(EXDriveNamingErr customError) {
		super(customError.toString());
		this._error = customError;
	}

	public String getErrorCode() {
		return _error.getErrorCode();
	}

	/**
	 * For QUOTA_IS_EXCEEDED this returns {"error":{"message":"Quota is
	 * exceeded","errorCode":"quotaExceed"}}.
	 */
	public String toJson() {
		JsonObjectBuilder builder = JSON_BUILDER_FACTORY.createObjectBuilder();
		builder.add("error", this._error.toJson());
		return builder.build().toString();
	}

}
