package com.lanvebex.drive.model.impl;

import com.lanvebex.drive.model.itf.IX3DDriveFolder;
import com.lanvebex.drive.model.itf.IX3DDriveRootNode;
import com.matrixone.apps.domain.DomainAccess;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.PersonUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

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
 * Class to deal with Drive Root Node
 */
class X3DDriveRootNode extends X3DDriveFolder implements IX3DDriveRootNode {
	/**
	 * Link between a Person and his Root Folder
	 */
	private static final String SELECT_ROOTFOLDER_FROM_PERSON = "to[Personal Root Folder].from.";
	private static final String SELECT_PERSON_FROM_ROOTFOLDER = "from[Personal Root Folder].to.";
	
	private static XLogger _log = XLoggerFactory.getXLogger(X3DDriveRootNode.class);

	/**
	 * Initialize the object
	 * 
	 * @param id
	 * @throws Exception
	 */
	public X3DDriveRootNode(final String id) throws Exception {
		super(id);
	}

	/**
	 * Create the drive root folder of a person. The name should be "PersonName_drvrf"
	 * 
	 * @param context 
	 * @param type NA
	 * @param name	NA
	 * @param revision NA
	 * @param description NA
	 * @param parent NA
	 * @param owner  Name of the person owning the root folder
	 * @param attributes NA
	 * @return physical id of the root folder, null if the creation failed
	 */
	@Override
	public String create(final Context context, final String type, final String name,
			final String revision, final String description,
			final IX3DDriveFolder parent,
			final String owner,  final Map<String, String> attributes) {

		return createInternal(context, owner);
	}
	
	
	
	/**
	 * Create the drive root folder of a person. The name should be "PersonName_drvrf"
	 * 
	 * @param context 
	 * @param personName Person Name
	 * @return physical id of the root folder, null if the creation failed
	 */
	private String createInternal(final Context context, final String personName) {
		_log.entry();
		final String type = "DriveRootFolder";
		final String description = "Drive Root Folder";
		final String vault = "eService Production";		
		// Root folders are found by name, so this suffix must match the one used in every lookup
		// below, e.g. "jdoe" becomes "jdoe_drvrf".
		final String name = personName + "_drvrf";
		final String owner = personName;
		String rootNodeId = null;
		
		try {
			rootNodeId = getRootNodeIDOld(context, personName);

			// An existing root folder is reopened instead of created, so calling this again for
			// the same person reuses the folder.
			if ("".equals(rootNodeId)) {
				// Create Drive Root folder
				create(context, type, name, "-", description, vault, null,
						personName, "My Files", owner);

				rootNodeId = this.getPhysicalId(context);
				
				Map <String, String>a = new HashMap<>();
				a.put("Last Modifier", context.getUser());
				// A quota of -1 is written on creation; usage starts at 0.
				a.put("User Quota", "-1");
				a.put("User Usage", "0");

				setAttributeValues(context, a);

				// Give the person ownership of the Root Folder Object
				DomainAccess.createObjectOwnership(context, this.getObjectId(context),
						PersonUtil.getPersonObjectID(context, personName), "all",
						"Multiple Ownership For Object");
			} else {
				_domainObject = new DomainObject(rootNodeId);
				_domainObject.open(context);
			} 
			
			// Connect Drive Root Folder and Person Object
			X3DDrivePerson person = new X3DDrivePerson("");

			person.getPerson(context, personName);

			connect(context, "Personal Root Folder", true, person);

			person.close(context);

			_log.exit(rootNodeId);
			return rootNodeId;
		} catch (Exception e) {
			_log.error("Creation of root folder has failed", e);
			_log.exit();
			// Any failure returns null even if the folder was already created, which can leave a
			// folder without its person link.
			return null;
		}
	}

	/**
	 * 
	 * @param context
	 * @param name
	 * @return
	 * @throws MatrixException
	 */
	private String getRootNodeIDOld(final Context context, final String name) throws MatrixException {
		// Queries type DriveFolder; with type expansion the result can include a DriveRootFolder
		// of that name.
		String id = "";
		String rootnodename = name + "_drvrf";
		_log.debug("Looking for Root Folder " + rootnodename );

		String command = "temp query bus $1 $2 $3 select $4 dump $5";
		String result = MQLCommand.exec(context, command, new String[] { "DriveFolder", rootnodename, "-", "physicalid", "|" });
		
		if (null != result && !result.isEmpty()) {
			String[] resultTable = result.split("\\|");
			// Takes the last dump field, which is the physical id; with several result rows only
			// the last row's id is kept.
			id = resultTable[resultTable.length - 1];
		}
		
		return id;
	}
	
	@Override
	public String getRootNodeID(final Context context, final String name)
	{
		String id = "";
		
		try {
			String command = "expand bus $1 $2 $3 to rel $4 select bus $5 dump $6";
			final String pattern = "|"; 
			String result = MQLCommand.exec(context, command, new String[] { "Person", name, "-", "Personal Root Folder", "physicalid", pattern });
			
			_log.debug("GetRootFolder : " + result);
			
			if (null != result && !result.isEmpty()) {
				String[] resultTable= result.split("\\n");	
				
				// Exactly one connected root folder gives an id; zero or several give "".
				if (resultTable.length == 1) {
					String[] resultlignes = resultTable[0].split("\\|");
					id = resultlignes[resultlignes.length - 1];
				}
			} 
		} catch (MatrixException e){
			_log.error("Fail at getRootFolder", e);
		}
		
		_log.debug("Root Folder ID is : " + id);

		return id;
	}
	
	public Map<String, Long>getQuotaAndUsage(final Context context, final String ownerName) {
		Map <String, Long>result = new HashMap<>();
		
		try {
			// Runs as the super user so any caller can read another user's quota; the pop in
			// finally must always pair with this push.
			ContextUtil.pushContext(context, null, null, null);
			
			getQuotaAndUsageInternal(context, ownerName, result);
		} catch (Exception e) {
			_log.error("Fail getQuotaAndUsage", e);
        } finally {
            try {
                ContextUtil.popContext(context);
            } catch (FrameworkException e) {
                _log.error("Fail pop context", e);
            }
        }
		
		return result;
	}

	
	/**
	 * 
	 * @param context
	 * @param ownerName
	 * @param result table to store quota and usage
	 * @throws MatrixException
	 */
	private void getQuotaAndUsageInternal(final Context context, final String ownerName, Map <String, Long>result) throws MatrixException {
		String strResult = "";
		String name = ownerName + "_drvrf";
		String command = "print bus $1 $2 $3 select $4 $5 dump $6";

		strResult = MQLCommand.exec(context, command, new String[] { "DriveRootFolder", name, "-",
				"attribute[User Quota]", "attribute[User Usage]",
				"|" });
		
		// A missing root folder leaves the map empty rather than failing.
		if (null == strResult || strResult.isEmpty()) {
			return;
		} else {
			String[] tabQuotaUsage = strResult.split("\\|");

			// The dump must hold exactly quota and usage, e.g. "-1|2.5E7" gives quota -1 and usage
			// 25000000.
			if (null != tabQuotaUsage && tabQuotaUsage.length == 2) {
				// Deal with Exponent 
				double usage = Double.parseDouble(tabQuotaUsage[1]);
				result.put("User Quota", Long.parseLong(tabQuotaUsage[0]));
				result.put("User Usage", (long) usage);
			}
		}
	}

	public long addUsage(final Context context, final String ownerName, final long deltaSize) {
		long size = -1L;
		
		try {
			ContextUtil.pushContext(context, null, null, null);
			Map <String, Long>result = new HashMap<>();
			getQuotaAndUsageInternal(context, ownerName, result);
			
			// Throws, and so returns -1, when usage is absent from the map, as when the folder is
			// missing.
			size = (long)result.get("User Usage") + deltaSize;
			// Usage is clamped at 0, so a delta larger than the current usage resets it to 0
			// instead of going negative.
			size = (size >= 0) ? size : 0;
			
			String name = ownerName + "_drvrf";
			String command = "mod bus $1 $2 $3 $4 $5";
			
			MQLCommand.exec(context, command, true, false, new String[] { "DriveRootFolder", name, "-",
					"User Usage", Long.toString(size) });
		} catch (Exception e) {
			_log.error("Fail addUsage", e);
			size = -1L;
		} finally {
	        try {
	            ContextUtil.popContext(context);
	        } catch (FrameworkException e) {
	            _log.error("Fail pop context", e);
	        }
	    }
		
		return size;
	}
	
	public long changeQuota(final Context context, final String ownerName, final long newSize) {
		long size = -1L;

		try {
			// The quota is written without any range check; -1 is the value set at creation.
			ContextUtil.pushContext(context, null, null, null);
			
			// Returns the requested size on success and -1 on any failure.
			size = newSize;
			
			String name = ownerName + "_drvrf";
			String command = "mod bus $1 $2 $3 $4 $5";
			
			MQLCommand.exec(context, command, new String[]{"DriveRootFolder", name, "-",
					"User Quota", Long.toString(size) });
			
		} catch (Exception e) {
			_log.error("Fail changeQuota", e);
			size = -1L;
		} finally {
	        try {
	            ContextUtil.popContext(context);
	        } catch (FrameworkException e) {
	            _log.error("Fail pop context", e);
	        }
	    }

		return size;
	}
	
	public MapList findRootNodes(final Context context, final String columnNames, final String columnValues, final StringList rootNodeSelectables, 
			final StringList personNodeSelectables, final String userColumn, final boolean orderAsc, final short numberOfRecords, final int currentPage)
			throws MatrixException {
		// Local Variables
		MapList mapFinalList = new MapList();
		QueryIterator queryIterator = null;
		String whereExpression = getWhereExpression(columnValues, columnNames);

		// Build this expression to enforce people HaveRootNodeRelationship to
		// optimize MQL query
		String whereExpPeopleRelationship = "to[Personal Root Folder]==TRUE";

		// Look for all relationships from Users to Drive Objects
		whereExpression = whereExpression.isEmpty() ? whereExpPeopleRelationship
				: whereExpPeopleRelationship + " && " + whereExpression;
		Query query = new Query();

		query.setVaultPattern("*");
		query.setWhereExpression(whereExpression);
		query.setBusinessObjectType(TYPE_PERSON);
		query.setBusinessObjectName("*");
		query.setBusinessObjectRevision("-");

		// Prepare data to sort query
		StringList sortList = new StringList();
		String asOrder = orderAsc ? "+" : "-";

		if ("".equals(userColumn)) {
			// Default sort on last name / firstname
			sortList.add(asOrder + "attribute[Last Name]");
			sortList.add(asOrder + "attribute[First Name]");
		} else {
			sortList.add(asOrder + userColumn);
		}


		// Fetch every record up to the end of the requested page
		short sLimit =  (short) (numberOfRecords * (currentPage + 1));

		try {
			_log.debug("Start queries");
			StringList selectables = new StringList(1);

			selectables.add("id");
			
			queryIterator = query.getIterator(context, selectables, sLimit,
					sortList);
			
			_log.debug("End first query");
			// Build a list of all PersonID
			StringList listPersonID = new StringList();
			
			while (queryIterator.hasNext()) {
				BusinessObjectWithSelect qResult = (BusinessObjectWithSelect) queryIterator
						.next();

				if (null != qResult) {
					listPersonID.add(qResult
							.getSelectData("id"));
				}
			}

			queryIterator.close();
			query.close(context);

			_log.debug("Start second query");
			String strPersonId = "";
			int size = listPersonID.size();
			int start = currentPage * numberOfRecords;
			
			// Clamps both bounds to the list size, so a page past the end gives an empty slice.
			start = (start < size) ? start : size;
			
			int end = (numberOfRecords * (currentPage + 1));
			
			end = (end < size) ? end : size;
			
			strPersonId = (listPersonID.subList(start, end)).stream().collect(Collectors.joining(","));

			// The second query is sorted again because matchlist does not keep the order of the id
			// list.
			query.setWhereExpression("id matchlist '" + strPersonId + "' ','");
			query.setBusinessObjectType(TYPE_PERSON);
			query.setBusinessObjectName("*");
			query.setBusinessObjectRevision("-");

			StringList newSelectables = personNodeSelectables.copyOf();
			// Add data from drive root node for each person
			
			rootNodeSelectables.forEach(select -> {
				newSelectables.add(SELECT_ROOTFOLDER_FROM_PERSON + select);
			});

			queryIterator = query.getIterator(context, newSelectables, numberOfRecords, sortList);
			
			_log.debug("End second query");

			while (queryIterator.hasNext()) {
				BusinessObjectWithSelect qResult = (BusinessObjectWithSelect) queryIterator
 					.next();

				if (null != qResult) {

					Map<String, Object> objectMap =  new HashMap<>();
					String result;

					// For Each Drive Root Folder From Person
					for (String  personSelect: personNodeSelectables) {
						result = qResult.getSelectData(personSelect);
						// Person values are keyed with the person prefix, while root folder values
						// keep their plain select names.
						objectMap.put(SELECT_PERSON_FROM_ROOTFOLDER + personSelect, result);
					}
					
					for (String  rootSelect: rootNodeSelectables) {
						result = qResult.getSelectData(SELECT_ROOTFOLDER_FROM_PERSON
								+ rootSelect);
						
						objectMap.put(rootSelect, result);
					}
					
					mapFinalList.add(objectMap);
				}
			}
			queryIterator.close();
			query.close(context);
			
			_log.debug("End queries");
		} catch (Exception e) {
			_log.error("Fail get RootNodes", e);
		} finally {
			if (null != queryIterator) {
				queryIterator.close();
			}
			// The iterator and query may already be closed on the normal path, so they are closed
			// a second time here.
			query.close(context);
		}

		return mapFinalList;
	}

	/**
	 * Count the total number of root nodes matching the where expression
	 * 
	 * @param context
	 * @param columnNames
	 * @param columnValues
	 * @return Total number of rootnodes found
	 * @throws MatrixException
	 */
	public int countRootNodes(final Context context,
			final String columnNames,
			final String columnValues) throws MatrixException {
		// Returns -1 when the count command prints nothing.
		int nbRootNodes = -1;

		String strCommand = "eval expr $1 on temp query bus $2 $3 $4 where $5";
		String strWhereExpression = getWhereExpression(columnValues, columnNames);

		// Build this expression to enforce people HaveRootNodeRelationship to optimize MQL query
		String whereExpPeopleRelationship = "to[Personal Root Folder]==TRUE";
		
		// Look for all relationships from Users to Drive Objects
		strWhereExpression = strWhereExpression.isEmpty() ? whereExpPeopleRelationship : whereExpPeopleRelationship + " && " + strWhereExpression;

		String result = "";


		result = MQLCommand.exec(context, strCommand,
				new String[] { "count TRUE", TYPE_PERSON, "*", "-",
						strWhereExpression });

		if (result.isEmpty() || "".equals(result)) {
			return -1;
		} else {
			// Throws NumberFormatException if the output is not a plain integer.
			nbRootNodes = Integer.parseInt(result);
		}
		
		return nbRootNodes;
	}
	
	private String getWhereExpression(final String columnValues,
			final String columnNames) {
		String strWhereExpression = "";

		// Empty values mean no filter, so every person with a root folder matches.
		if (!columnValues.isEmpty() && !"".equals(columnValues)) {

			// Names and values pair up by position, e.g. "ownerstatus,fullnameowner" with
			// "active,Jane Doe".
			String[] tableauNames = columnNames.split(",");
			String[] tableauValues = columnValues.split(",");

			// Names and values must come in pairs, otherwise no filter is applied
			if (tableauNames.length != tableauValues.length) {
				return strWhereExpression;
			}

			for (int i = 0; i < tableauNames.length; i++) {
				if (i != 0) {
					strWhereExpression += " && ";
				}

				strWhereExpression += getWhereExpressionSimple(tableauValues[i], tableauNames[i]);
			}

			return strWhereExpression;
		}
		return strWhereExpression;
	}

	private String getWhereExpressionSimple(String colValue, String colName) {
		String strWhereExpression = "";
		String comparisonOperator = "~~";

		// Column names are matched case-insensitively; unknown names give an empty fragment, which
		// yields a dangling " && " when other columns follow.
		if ("ownerstatus".equalsIgnoreCase(colName)) {
			String currentStatus;

			currentStatus = colValue;
			// Known statuses are normalized to their stored capitalisation; other values pass
			// through unchanged.
			if (colValue.equalsIgnoreCase("active")) {
				currentStatus = "Active";
			} else if (colValue.equalsIgnoreCase("inactive")) {
				currentStatus = "Inactive";
			}

			strWhereExpression = "current == '" + toQuotedValue(currentStatus) + "'";

		} else if ("fullnameowner".equalsIgnoreCase(colName)) {

			// Default behavior
			// Look for values only on FirstName or LastName
			String[] fullNameValues = colValue.split(" ");

			// Splitting on spaces gives at least one element unless the value is only spaces;
			// beyond two words the rest are ignored.
			switch (fullNameValues.length) {
				case 0:
					break;
				case 1:

					String singleFullName = toQuotedValue(colValue) + "*";

					// One word matches as a prefix of either first or last name.
					strWhereExpression = "(attribute[First Name]" + comparisonOperator + "'" + singleFullName
							+ "' || attribute[Last Name]" + comparisonOperator
							+ "'" + singleFullName + "' )";

					break;
				default:

					String firstName = toQuotedValue(fullNameValues[0]) + "*";
					String lastName = toQuotedValue(fullNameValues[1]) + "*";
	
					// Two words must prefix first and last name respectively, in that order.
					strWhereExpression = "(attribute[First Name]" + comparisonOperator + "'" + firstName
							+ "'" + " && attribute[Last Name]" + comparisonOperator
							+ "'" + lastName + "' )";

					break;
			}
		}

		return strWhereExpression;
	}

	/**
	 * Replace quote characters by the single character wildcard so that the
	 * value stays inside its quoted literal in the where expression
	 */
	private static String toQuotedValue(String value) {
		return value.replace('\'', '?').replace('"', '?');
	}
}
