/*
 * Callback for asynchronous work: a success flag alone, or with a Bundle of results.
 */
package in.ellaria.utils;

import android.os.Bundle;

public interface AsyncResponse
{
	void processFinish(boolean isSuccess);

	void processFinish(boolean isSuccess, Bundle bundle);
}
