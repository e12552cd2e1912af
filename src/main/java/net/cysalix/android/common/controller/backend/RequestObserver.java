/*
 * Callbacks for operation outcomes; BaseOperation calls handleRequestFinished on the UI thread.
 */
package net.cysalix.android.common.controller.backend;

public interface RequestObserver
{
	void handleRequestFinished(Integer requestId,Throwable error,Object result);
	void updateStatus(Integer requestId,String status);
	void requestCanceled(Integer requestId,Throwable error);
}
