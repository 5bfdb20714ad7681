/*
 * Runs the iteration purge on a fresh store and checks what it deletes and keeps. Each test sets
 * the iterationsdays property on the 3DDriveControlCenter page, builds a master file and its
 * iterations, backdates the iterations, runs the purge and looks each object up again. A null from
 * store.find means the object was deleted.
 */
package com.lanvebex.drive.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;
import stubs.db.Store;

/**
 * The iteration purge on a fresh store: what it deletes and what it keeps.
 */
class X3DDriveBatchIterationJPOTest {

	private Context context;
	private Store store;

	@BeforeEach
	void setUp(@TempDir Path data) throws Exception {
		// drive.data is set before Store.get(), as DriveHttp.start also does, so the store works
		// in this test's own TempDir and objects from other tests never show up.
		System.setProperty("drive.data", data.toString());
		store = Store.get();
		context = new Context("");
		context.setUser("jdoe");
		context.connect();
	}

	/** A master file, as the drive creates it. */
	private String file(String name) throws Exception {
		// Asking for the physical id with the "|" dump makes exec return the new object's id,
		// which the tests pass to store.find.
		return MQLCommand.exec(context, "add bus $1 $2 $3 policy $4 vault $5 $6 $7 select $8 dump $9", "DriveFile", name, "0", "Drive File",
				"eService Production", "owner", "jdoe", "physicalid", "|");
	}

	/** An iteration of a file made with the commands the drive uses, dated {@code days} ago. */
	private String iteration(String file, int days) throws Exception {
		// The copy is named after the master and its age, so each iteration of one file gets its
		// own name. The interface's Iteration Master attribute and the Drive Iteration connection
		// both tie it to the master, and the orphan test removes only the connection.
		String id = MQLCommand.exec(context, "copy bus $1 to $2 $3 policy $4 select $5 dump $6", file, file + "_" + days, "0",
				"Drive File Iteration", "physicalid", "|");
		MQLCommand.exec(context, "mod bus $1 add interface $2 $3 $4 $5 $6", id, "ItfDriveFileIteration", "Iteration Master", file, "Iteration", "1");
		MQLCommand.exec(context, "connect bus $1 rel $2 to $3", id, "Drive Iteration", file);
		Store.Bo bo = store.find(id);
		// The origination date is written straight into the store, with change called before the
		// write and changed after it.
		store.change(bo);
		// The multiply is done in long: 40 days is 3_456_000_000 ms, which is more than an int can
		// hold.
		bo.originated = System.currentTimeMillis() - days * 86_400_000L;
		store.changed();
		return id;
	}

	private int purge() throws Exception {
		// mxMain gets no arguments, and its return value is what the tests compare with 0.
		return new X3DDriveBatchIterationJPO().mxMain(context, new String[0]);
	}

	@Test
	void deletesOrphanIterationsWhateverTheirAge() throws Exception {
		// With a 30-day limit and iterations only 1 and 2 days old, age can't explain a deletion,
		// so only the missing connection can.
		MQLCommand.exec(context, "mod page $1 property $2 value $3", "3DDriveControlCenter", "iterationsdays", "30");
		String file = file("report.docx");
		String recent = iteration(file, 2);
		String orphan = iteration(file, 1);
		MQLCommand.exec(context, "disconnect bus $1 rel $2 to $3", orphan, "Drive Iteration", file);

		assertEquals(0, purge());

		assertNotNull(store.find(file));
		assertNotNull(store.find(recent));
		assertNull(store.find(orphan));
	}

	@Test
	void unreadableIterationsDaysKeepsEveryIteration() throws Exception {
		// "none" can't be read as a number. The purge then throws before deleting anything, so
		// even today's iteration is kept.
		MQLCommand.exec(context, "mod page $1 property $2 value $3", "3DDriveControlCenter", "iterationsdays", "none");
		String file = file("notes.txt");
		String today = iteration(file, 0);

		assertThrows(MatrixException.class, this::purge);

		assertNotNull(store.find(today));
		assertNotNull(store.find(file));
	}

	@Test
	void iterationsDaysWithATrailingNewlineExpiresOnlyOlderIterations() throws Exception {
		// The trailing newline must still read as 30 days: the 2-day iteration is kept and the
		// 40-day one is removed.
		MQLCommand.exec(context, "mod page $1 property $2 value $3", "3DDriveControlCenter", "iterationsdays", "30\n");
		String file = file("minutes.txt");
		String recent = iteration(file, 2);
		String old = iteration(file, 40);

		assertEquals(0, purge());

		assertNotNull(store.find(recent));
		assertNull(store.find(old));
	}
}
