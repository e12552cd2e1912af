/*
 * Plain holder filled by ServerConnection: status, text or bitmap body, and error text.
 */
package net.cysalix.android.common.controller.backend;

import java.util.HashMap;

public class CTHttpResponse
{
    public Object response;
    public int statusCode;
    public String statusMessage;
    public String errorMessage;
    public String respError;
    public HashMap<String,String> responseHeaders;
}
