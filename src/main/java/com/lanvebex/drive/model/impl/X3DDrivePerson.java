package com.lanvebex.drive.model.impl;

import com.lanvebex.drive.model.itf.IX3DDrivePerson;
import com.matrixone.apps.domain.DomainObject;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Class for Person Type object handling
 */
 class X3DDrivePerson  extends X3DDriveNode implements IX3DDrivePerson{
	 
	 private static XLogger _log = XLoggerFactory.getXLogger(X3DDrivePerson.class);
	 
	 /**
	  * 
	  * @param id
	  * @throws Exception
	  */
	 public X3DDrivePerson(final String id) throws Exception {
			super(id);
		}
	
	/**
	 * Returns the name of the person
	 * 
	 * @return name of the person object
	 */
	public String getName(){
		return _domainObject.getName();
	}

	/**
	 * Open an existing object and instantiate the object
	 * 
	 * @param context 
	 * @param name	Name to use to find the object
	 * @return 	this object, opened on the person found
	 * @throws MatrixException if the person could not be found
	 * @see com.lanvebex.drive.model.itf.IX3DDrivePerson#getPerson(matrix.db.Context, java.lang.String)
	 */
	@Override
	public IX3DDrivePerson getPerson (Context context, final String name) throws MatrixException{
		// Looks the person up by type, name and revision "-"; the name must match exactly.
		String strCommand = "print bus $1 $2 $3 select $4 dump";
		String strId;
		
		
		try {
			strId = MQLCommand.exec(context, strCommand, new String[] {
					"Person", name, "-", "physicalid"});
			_domainObject = new DomainObject(strId);
			_domainObject.open(context);
		} catch (Exception e) {
			_log.error("Could not find Person", e);
			// Any failure, including a missing person, is rethrown as MatrixException so callers
			// cannot get a half-opened object.
			throw new MatrixException (e);
		}

		return this;
	}
	
	
	/**
	 * 
	 * @param context
	 * @param email
	 * @return
	 * @throws MatrixException
	 */
	public IX3DDrivePerson getPersonFromEmail(Context context, final String email) throws MatrixException {
		IX3DDrivePerson newPerson = null;
		boolean peopleFound;
		String strId= "";
		
		final String createdWhereExpression =new StringBuilder()
				.append("attribute[Email Address]").append(" ~~ '").append(toQuotedValue(email)).append("'").toString();
		
		// Lower-cases with the context locale before the user lookup, so the existence check is
		// case-insensitive only as far as stored names are lower case.
		String verifiedemail = email.toLowerCase(context.getLocale());
		
		peopleFound = doesPersonExists(context, verifiedemail);
		
		 _log.debug("Does person exists ? " + peopleFound);
		
		 // When no user is named after the email, falls back to a query on the Email Address
		 // attribute.
		 if (!peopleFound) {
			_log.debug(
					"whereExpression : " + createdWhereExpression);
			
			StringList selects = new StringList(2);
			selects.add("physicalid");
			
			try {
			    Query qQuery = new Query();
			    qQuery.open(context);			
				qQuery.setBusinessObjectType(TYPE_PERSON);
				qQuery.setBusinessObjectName("*");
				qQuery.setBusinessObjectRevision("-");
				qQuery.setOwnerPattern("*");
				qQuery.setVaultPattern("*");
				qQuery.setWhereExpression(createdWhereExpression);
				qQuery.setExpandType(false);
				// Only one match is wanted; with several persons sharing an address, which one is
				// returned is not fixed by the query.
				qQuery.setObjectLimit((short) 1);
				qQuery.setSearchFormat("*");
				qQuery.setSearchText("");
					
			    QueryIterator qIterator = qQuery.getIterator(context, selects,
						(short) 1);
			    
			    while (qIterator.hasNext()) {
					BusinessObjectWithSelect qResult = (BusinessObjectWithSelect) qIterator
							.next();
					
					strId = qResult.getSelectData("physicalid");
				}
				qIterator.close();
				qQuery.close(context);
			
				// No match returns null and leaves this object unchanged.
				if (null == strId || strId.isEmpty()) {
					return newPerson;
				} else{
					
					_log.debug("ID FOUND : " + strId);
					
					_domainObject = new DomainObject(strId);
					_domainObject.open(context);
					newPerson = this;			}
			} catch (Exception ex) {
				_log.error("Erreur while searching for people", ex);
			}
			
		} else{
			newPerson = getPerson (context, verifiedemail);
		}
			
		return newPerson;
	}
	
	
	/**
	 * Returns false both when the command fails and when it prints nothing or "null".
	 */
	public boolean doesPersonExists(Context context, String name){
		
		String strCommand = "list user $1 ";

		String strPerson;

		try {

			strPerson = MQLCommand.exec(context, strCommand, new String[] {

			name });

		} catch (MatrixException e) {

			return false;

		}

		
		if( "".equals(strPerson) || strPerson == null || "null".equals(strPerson) ){
			return false;
		} else {
			return true;
		}
		
	
	}

	/**
	 * Replace quote characters by the single character wildcard so that the
	 * value stays inside its quoted literal in the where expression
	 */
	private static String toQuotedValue(String value) {
		return value.replace('\'', '?').replace('"', '?');
	}
}
