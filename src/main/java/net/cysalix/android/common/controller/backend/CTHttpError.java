/*
 * Unchecked error that carries a server status code, a message and the raw error body;
 * BaseOperation throws it when an HTTP or JSON status is not 200, 201 or 202.
 */
package net.cysalix.android.common.controller.backend;

public class CTHttpError extends RuntimeException
{
    private static final long serialVersionUID = 1L;
    String msg = "";
    double statusCode=-1;
    String responseError;
    public CTHttpError(String msg,double statusCode, String responseError)
    {
        super(msg);
        // msg is kept separately from getMessage(), so setErrorMsg changes only what getErrorMsg
        // returns.
        this.msg=msg;
        this.statusCode=statusCode;
        this.responseError=responseError;
    }
    public String getErrorMsg()
    {
        return msg;
    }
    public void setErrorMsg(String msg)
    {
        this.msg=msg;
    }
    public String getResponseError()
    {
        return responseError;
    }
    public int getStatusCode()
    {
        return (int)statusCode;
    }
    public double getStatusCodeDouble()
    {
    	return statusCode;
    }
    public void setStatusCode(int statusCode)
    {
        this.statusCode=statusCode;
    }

}
