/*
 * Callbacks for one download's progress and outcome, delivered through the dispatcher's Handler.
 */
package bravevex.android.sdk.download;

import java.io.File;

public interface DownloadListener {

	public void onSuccess(File file);

	public void onFailure(int code, Exception exception);
	
	public void onProgress(long completed, long total);
}
