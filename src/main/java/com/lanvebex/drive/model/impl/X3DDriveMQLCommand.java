/*
 * Passes an MQL command to MQLCommand.exec and returns its output; the parameters fill the
 * command's $1, $2 placeholders in order.
 */
package com.lanvebex.drive.model.impl;

import com.lanvebex.drive.model.itf.IX3DDriveMQLCommand;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class X3DDriveMQLCommand implements IX3DDriveMQLCommand {
	
	
	public String executeCommand(final Context pContext, final String pCommand, final String... pParamList) throws MatrixException{
		return MQLCommand.exec(pContext, pCommand, pParamList);
	}
}
