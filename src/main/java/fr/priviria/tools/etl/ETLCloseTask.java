/*
 * Callback that executeCloseTasks runs with the context.
 */
package fr.priviria.tools.etl;

import java.io.IOException;

public interface ETLCloseTask  {

	void run(ETLContext etlContext) throws IOException;
	
}
