/*
 * Runs one backend call off the UI thread. The subclass's doMain does the work, for example
 * through doRequest and the ensure checks, and any Throwable it throws becomes the task result. An
 * optional cancelable loading dialog is shown before the work and dismissed on completion or
 * cancellation. On completion, each registered RequestObserver gets handleRequestFinished with the
 * requestID and either the error or the result.
 */
package net.cysalix.android.common.controller.backend;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.selrolin.android.view.AlphaTaxiLoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;

import net.cysalix.android.common.helper.Utilities;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

public abstract class BaseOperation extends AsyncTask<Object,Object,Object>
{
	private AlphaTaxiLoadingDialog dialog;
	boolean isShowLoadingDialog=true;
	int requestID;
	ArrayList<RequestObserver> observersList;
	public static final int UNHANDLED_EXCEPTION_STATUS_CODE=1001;
	Activity activity;
	ServerConnection serverConnection;

 	public BaseOperation(int requestID,boolean isShowLoadingDialog,Activity activity)
	 {
		this.isShowLoadingDialog=isShowLoadingDialog;
		this.activity=activity;
		this.requestID=requestID;
		serverConnection=new ServerConnection();
		observersList = new ArrayList<>();
	 }

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();

		if(isShowLoadingDialog)
		{
			dialog =new AlphaTaxiLoadingDialog(activity);
			dialog.setCancelable(true);

			if (!dialog.isShowing())
				dialog.show();

			// Cancelling the dialog cancels the task with interruption, so onCancelled runs
			// instead of onPostExecute and observers are not notified.
			dialog.setOnCancelListener(di -> {
                Log.v("Dialog", "Canceled ");
                cancel(true);
            });
			dialog.show();
		}
	}

	public abstract Object doMain() throws Exception;

	@Override
	protected Object doInBackground(Object... params)
	{
		Object result=null;
		// Catching Throwable rather than Exception lets errors reach observers as the result
		// instead of ending the worker thread; CTHttpError is the expected failure for a bad
		// status and is not stack-traced.
		try
		{
			result=doMain();
		}
		catch(Throwable exception)
		{
			if(!(exception instanceof CTHttpError))
				exception.printStackTrace();

			result=exception;
		}
		return result;
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();

		if (isShowLoadingDialog)
		{
			if(dialog.isShowing())
				dialog.dismiss();
		}
	}

	@Override
	protected void onPostExecute(Object result)
	{
		super.onPostExecute(result);

		try
		{
			if (isShowLoadingDialog)
			{
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// A Throwable result is passed as the error with a null result; any other value, including
		// null, is passed as the result with a null error.
		for(RequestObserver observer : observersList)
			observer.handleRequestFinished(requestID,result instanceof Throwable ? (Throwable)result : null,result instanceof Throwable ? null : result);
	}

	public CTHttpResponse doRequest(String url,String method,String contentType,HashMap<String,String> headers,HttpEntity entity,String basicAuthorization,ServerConnection.ResponseType responseType)
	{
		CTHttpResponse httpResponse = serverConnection.sendRequestToServer(url, method, contentType, headers, entity, basicAuthorization, responseType);

		// Throws instead of returning, so a bad status surfaces through doInBackground as the task
		// result.
		ensureHTTPRequestSucceeded(this, httpResponse);

		return httpResponse;
	}

	public void addRequestObserver(RequestObserver observer)
	{
		// Removing first keeps at most one entry per equal observer, and re-adding an observer
		// moves it to the end of the notification order.
		removeRequestObserver(observer);
		observersList.add(observer);
	}
	public void removeRequestObserver(RequestObserver observer)
	{
		observersList.remove(observer);
	}

	protected static void ensureHTTPRequestSucceeded(BaseOperation operation,CTHttpResponse httpResponse)
	{
		if(httpResponse==null)
			throw new RuntimeException("Invalid Response Object while processing operation ["+operation.getClass().getName()+"]");

		// Only 200, 201 and 202 pass. sendRequestToServer reports a failed request as -1, a
		// connect timeout as 408 and an unrecognized method as 0, so each of these becomes a
		// CTHttpError with that code; a 202 passes with a null response.
		if(httpResponse.statusCode!=200 && httpResponse.statusCode!=201 && httpResponse.statusCode!=202)
			throw new CTHttpError(httpResponse.statusMessage,httpResponse.statusCode,httpResponse.respError);
	}

	protected static void ensureRequestSucceeded(JSONObject jo)
	{
		if(jo!=null)
		{
			String statusCode=jo.optString("statusCode");
			String statusMsg=jo.optString("statusMessage");
			// The code is parsed as a double, so "200.0" passes and a non-numeric value throws
			// NumberFormatException; a value that Utilities.isNullString treats as absent skips
			// the check.
			if(!Utilities.isNullString(statusCode) && !(Double.valueOf(statusCode)==200 || Double.valueOf(statusCode)==201 || Double.valueOf(statusCode)==202))
			{
			    String message = statusMsg;
                // Credential-failure messages in either spelling are replaced with a fixed French
                // message before being thrown.
                if(!Utilities.isNullString(message) && (message.toLowerCase().contains("user name or password") || message.toLowerCase().contains("username or password"))) {
                    message = "Identifiant ou mot de passe incorrect";
                }

				throw new CTHttpError(message,Double.valueOf(statusCode),null);
            }
		}
	}

	public void setShowLoadingDialog(boolean isShowLoadingDialog) {
		this.isShowLoadingDialog = isShowLoadingDialog;
	}

    public boolean isShowLoadingDialog() {
        return this.isShowLoadingDialog ;
    }

    public void setServerConnection(ServerConnection serverConnection) {
        this.serverConnection = serverConnection;
    }

    public ServerConnection getServerConnection() {
        return serverConnection;
    }

}
