/*
 * Callback that executeCloseHooks runs with the context.
 */
package fr.priviria.tools.etl;

import java.io.IOException;

public interface ETLCloseHook {

	void run(ETLContext etlContext) throws IOException;
	
}
