package com.cysato.android;

/**
 * The ProgressListener is the interface implemented by components who want to receive progress information from other parts of the code.
 */
public interface ProgressListener {
	/**
	 * This method is called periodically with the percentage complete.
	 * 
	 * @param per percentage complete
	 */
	public void onProgress(int per);
	/**
	 * This method is called when the progress is finished
	 */
	public void onFinished();
}
