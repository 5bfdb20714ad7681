// Stand-in for the host platform's business object handle (matrix.db.BusinessObject), backed by the store.
package matrix.db;

import java.util.LinkedHashMap;
import java.util.Map;

import com.lanvebex.accessrights.model.itf.AccessRightsServicesProvider;
import com.lanvebex.accessrights.model.itf.EAccessRight;

import matrix.util.MatrixException;
import matrix.util.StringList;
import stubs.db.Store;

/**
 * A handle on one stored object, by id or physicalid.
 */
public class BusinessObject {

	protected String _objectId;

	public BusinessObject(String objectId) {
		_objectId = objectId;
	}

	/** The stored object; throws when it does not exist. */
	protected Store.Bo bo() throws MatrixException {
		return Store.get().bo(_objectId);
	}

	/** Opens the object; throws when it does not exist or the user may not read it. */
	public void open(Context context) throws MatrixException {
		AccessRightsServicesProvider.checkAccess(context, _objectId, EAccessRight.read);
	}

	public void close(Context context) throws MatrixException {
	}

	/** Deletes the object and its connections. */
	public void remove(Context context) throws MatrixException {
		Store.get().delete(_objectId);
	}

	/** The object id as given. */
	public String getObjectId() {
		return _objectId;
	}

	/** The object's id. */
	public String getObjectId(Context context) throws MatrixException {
		return bo().id;
	}

	/** The owner, as a handle on its Person object (or one named after the owner when there is none). */
	public BusinessObject getOwner(Context context) throws MatrixException {
		String owner = bo().owner;
		Store.Bo person = Store.get().find("Person", owner, "-");
		BusinessObject o = new BusinessObject(person == null ? owner : person.id);
		o.ownerName = owner;
		return o;
	}

	private String ownerName;

	/** The object's name ("" when it does not exist). */
	public String getName() {
		if (ownerName != null) {
			return ownerName;
		}
		Store.Bo bo = Store.get().find(_objectId);
		return bo == null ? "" : bo.name;
	}

	/** One attribute of the object. */
	public Attribute getAttributeValues(Context context, String attrName, boolean b) throws MatrixException {
		return new Attribute(new AttributeType(attrName), bo().attributes.getOrDefault(attrName, ""));
	}

	/** Sets attributes of the object. */
	public void setAttributeValues(Context context, AttributeList attributes) throws MatrixException {
		Map<String, String> m = new LinkedHashMap<>();
		for (Attribute a : attributes) {
			m.put(a.getName(), a.getValue());
		}
		setAttributes(context, m);
	}

	/** Sets attributes of the object in one change; throws when the user may not change it. */
	protected void setAttributes(Context context, Map<?, ?> attributes) throws MatrixException {
		AccessRightsServicesProvider.checkAccess(context, _objectId, EAccessRight.edit);
		Store s = Store.get();
		Store.Bo bo = bo();
		s.change(bo);
		attributes.forEach((k, v) -> bo.attributes.put(String.valueOf(k), v == null ? "" : String.valueOf(v)));
		s.history(bo, "modify " + attributes.keySet());
		s.changed();
	}

	/** Connects this object to the target of the parameters, on the side they say. */
	public void connect(Context context, ConnectParameters params) throws MatrixException {
		Map<String, String> attrs = new LinkedHashMap<>();
		if (params.attributes != null) {
			for (Attribute a : params.attributes) {
				attrs.put(a.getName(), a.getValue());
			}
		}
		String me = bo().id;
		Store.get().connect(params.relType, params.from ? me : params.target, params.from ? params.target : me, attrs);
	}

	/** Selected values of several objects; unknown ids give null entries. */
	public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, String[] ids, StringList selects) throws MatrixException {
		BusinessObjectWithSelectList list = new BusinessObjectWithSelectList();
		for (String id : ids) {
			Store.Bo bo = Store.get().find(id);
			list.add(bo == null ? null : new BusinessObjectWithSelect(context, bo, selects));
		}
		return list;
	}
}
