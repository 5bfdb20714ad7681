// Stand-in for the host platform's batch program launcher: runs the iteration purge on the store.
package stubs.batch;

import com.lanvebex.drive.batch.X3DDriveBatchIterationJPO;

import matrix.db.Context;

/**
 * Opens a context for the user named first on the command line, runs the purge program's mxMain with the
 * remaining arguments and prints what it returns (the number of iterations not deleted).
 */
public class BatchMain {

	public static void main(String[] args) throws Exception {
		Context context = new Context("");
		context.setUser(args[0]);
		context.connect();
		String[] rest = java.util.Arrays.copyOfRange(args, 1, args.length);
		System.out.println(new X3DDriveBatchIterationJPO().mxMain(context, rest));
		context.shutdown();
	}
}
