/*
 * Runs a command string with variadic parameters through a Context, returning a string result.
 */
package com.lanvebex.drive.model.itf;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IX3DDriveMQLCommand {
    
    public String executeCommand(Context context, String command, String... params) throws MatrixException;
}
