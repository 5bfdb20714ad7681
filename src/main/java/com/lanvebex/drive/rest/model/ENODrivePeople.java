/*
 * Person resource whose add always returns null without writing anything; all reading and JSON
 * output come from ENODrivePeopleAdaptor.
 */
package com.lanvebex.drive.rest.model;

import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ENODrivePeople extends ENODrivePeopleAdaptor {

    public ENODrivePeople(Context iContext) {
        super(iContext);
    }

    public String add(Map iMap) throws MatrixException {
        return null;
    }
}
