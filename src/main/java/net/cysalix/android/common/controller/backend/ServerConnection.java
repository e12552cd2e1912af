/*
 * Sends HTTP requests through Apache HttpClient, wrapped by Firebase performance monitoring, and
 * reports each outcome in a CTHttpResponse instead of throwing. sendRequestToServer builds a fresh
 * client for each call through getNewHttpClient and adds headers with a request interceptor. It
 * reads the body as text on 200 or 201 and as error text otherwise, and it maps failures to status
 * -1 or 408. downloadImage fetches an image and decodes it downsampled by a power of two to fit a
 * size limit. The latest client from sendRequestToServer is kept so that cancelConnection can shut
 * it down.
 */
package net.cysalix.android.common.controller.backend;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class ServerConnection
{
    public static enum ResponseType
    {
        RESP_TYPE_BYTE_ARRAY,RESP_TYPE_STRING
    }

    /**
     * Overwritten by each sendRequestToServer call, so cancelConnection reaches only the latest
     * one; downloadImage uses its own local client.
     */
    DefaultHttpClient httpClient=null;

    public CTHttpResponse sendRequestToServer(String url,String method,String contentType,HashMap<String,String> headers,HttpEntity entity,String authorization,ResponseType responseType)
    {
        Logger.instance().v("sendRequestToServer",url+" "+(entity!=null ? entity.toString()+"  " +entity.getContentLength() : "Null")+"  ",true);

        HttpResponse httpResponse=null;
        CTHttpResponse ctHttpResponse=new CTHttpResponse();

        try
        {
            // A new client per call means a new connection manager each time, so no connections
            // are reused between requests.
            httpClient=getNewHttpClient();
            // Runs just before sending. setHeader replaces existing values, and the headers map is
            // applied last, so its entries override Content-Type, Content-Length or Authorization
            // of the same name. Content-Length is copied from the entity and is negative when the
            // entity's length is unknown.
            httpClient.addRequestInterceptor((request, context) -> {
                if(!Utilities.isNullString(contentType))
                    request.setHeader("Content-Type",contentType);
                if(entity!=null)
                    request.setHeader("Content-Length",String.valueOf(entity.getContentLength()));

                if(!Utilities.isNullString(authorization))
                    request.setHeader("Authorization", authorization);

                if(headers!=null)
                {
                    for(String key : headers.keySet())
                        request.setHeader(key,headers.get(key));
                }
            });

            // Method names match case-insensitively. Any other value, such as PUT, sends nothing
            // and leaves httpResponse null, so the result has statusCode 0 and a null response. A
            // null method throws inside the try and yields -1.
            if(method.compareToIgnoreCase("POST")==0)
            {
                HttpPost post = new HttpPost(url);
                if(entity!=null)
                    post.setEntity(entity);
                httpResponse= FirebasePerfHttpClient.execute(httpClient,post);
            }
            else if(method.compareToIgnoreCase("GET")==0)
            {
                HttpGet get = new HttpGet(url);
                httpResponse= FirebasePerfHttpClient.execute(httpClient,get);
            }
            else if(method.compareToIgnoreCase("DELETE")==0)
            {
                HttpDelete delete = new HttpDelete(url);
                httpResponse= FirebasePerfHttpClient.execute(httpClient,delete);
            }

            if(httpResponse!=null)
            {
                httpResponse.getAllHeaders();
                ctHttpResponse.statusMessage=httpResponse.getStatusLine().getReasonPhrase();
                ctHttpResponse.statusCode=httpResponse.getStatusLine().getStatusCode();
                // Only 200 and 201 have their body read as the response. Every other code,
                // including 202, takes the error branch, so response stays null and the body goes
                // to respError.
                if(ctHttpResponse.statusCode==200 || ctHttpResponse.statusCode==201)
                {
                    InputStream is = httpResponse.getEntity().getContent();
                    if(is!=null)
                    {
                        // InputStreamReader without a charset decodes with the platform default
                        // charset.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        StringWriter responseBuilder = null;
                        String line;
                        // getContentLength is negative when unknown, so the writer is presized
                        // only for a known positive length; the size is just a capacity hint.
                        int contentLength = (int)httpResponse.getEntity().getContentLength();
                        if (contentLength > 0)
                            responseBuilder = new StringWriter(contentLength);
                        else
                            responseBuilder = new StringWriter();

                        Logger.instance().v("ServerConn", ".. Start Reading Response.. " + httpResponse.getEntity().getContentLength(), false);

                        // readLine drops line terminators and each line gets "\n" back, so CRLF
                        // endings become LF and a final newline is added, which the trim calls
                        // below remove again.
                        while ((line = reader.readLine()) != null)
                        {
                            responseBuilder.append(line + "\n");
                        }

                        String responseStr = responseBuilder.toString();
                        if(!Utilities.isNullString(responseStr))
                        {
                            // replaceAll treats its first argument as a regex, so each dot matches
                            // any character. The two fixed server notice texts are removed
                            // wherever they appear, and the result is trimmed.
                            responseStr=responseStr.replaceAll("Notice: Undefined index: role in /home/prod/module/Application/src/Application/Model/User.php on line 181","").trim();
                            responseStr=responseStr.replaceAll("Notice: Undefined index: number in /home/prod/module/Application/src/Application/Model/Booking.php on line 293", "").trim();
                        }
                        ctHttpResponse.response = responseStr;
                    }
                }
                else
                {
                    Logger.instance().v("Not Succeded(!200)",httpResponse.getStatusLine().getStatusCode()+"   "+httpResponse.getStatusLine().getReasonPhrase(),true);
                    // Parse error from response
                    InputStream is = httpResponse.getEntity().getContent();

                    if(is!=null)
                    {
                        // IOUtils.toString without a charset also decodes with the platform
                        // default.
                        String errorBody = IOUtils.toString(is);

                        // errorMessage prefers the status reason phrase and falls back to the
                        // body, while respError always keeps the raw body that CTHttpError later
                        // receives.
                        if(!Utilities.isNullString(httpResponse.getStatusLine().getReasonPhrase()))
                            ctHttpResponse.errorMessage=httpResponse.getStatusLine().getReasonPhrase();
                        else
                            ctHttpResponse.errorMessage=errorBody;

                        ctHttpResponse.respError=errorBody;
                        Logger.instance().v("Error ->",errorBody, false);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            try
            {
                // If a response was already received, for example when reading its body failed,
                // its real status is kept; when no response came back, the code is -1.
                ctHttpResponse.statusCode=httpResponse!=null ? httpResponse.getStatusLine().getStatusCode() : -1;
            }
            catch(Exception iex)
            {
                // Reached only when reading the status line of a received response itself throws.
                if(iex instanceof ConnectTimeoutException)
                    ctHttpResponse.statusCode=408;
                else
                {
                    ctHttpResponse.statusCode=-1;
                    ctHttpResponse.errorMessage=null;
                }
                Logger.instance().v("sendRequestToServer()--",iex,true);
            }

            ctHttpResponse.response=null;
            // A connect timeout is reported as 408 whatever the branch above set, so
            // ensureHTTPRequestSucceeded throws CTHttpError 408.
            if(ex instanceof ConnectTimeoutException)
                ctHttpResponse.statusCode=408;
            Logger.instance().v("sendRequestToServer()",ex,true);
        }
        finally
        {
            System.gc();
        }

        Logger.instance().logFullMessage("Request End", ctHttpResponse.statusCode + " " + ctHttpResponse.response, false);
        return ctHttpResponse;
    }

    /**
     * On 200 with a body, response holds the decoded Bitmap; on any other code it stays null. If
     * the request fails before a status is read, statusCode stays 0. The only headers added are
     * those from the map; there is no content type or authorization.
     */
    public CTHttpResponse downloadImage(String urlStr, HashMap<String,String> headers, int maxThumbSize) {
        CTHttpResponse response = new CTHttpResponse();
        DefaultHttpClient httpClient = getNewHttpClient();
        if(headers!=null)
        {
            httpClient.addRequestInterceptor((request, context) -> {
                for(String key : headers.keySet())
                    request.setHeader(key,headers.get(key));
            });
        }

        HttpGet get = new HttpGet(urlStr);
        InputStream is = null;
        try
        {
            HttpResponse httpResponse = FirebasePerfHttpClient.execute(httpClient,get);
            response.statusCode = httpResponse.getStatusLine().getStatusCode();
            if (response.statusCode != 200)
            {
                Logger.instance().v("ImageDownloader","Error " + response.statusCode + " while retrieving bitmap from " + urlStr + " Status code " + response.statusCode, false);
            }
            else
            {
                HttpEntity entity = httpResponse.getEntity();
                if (entity != null)
                {
                    Bitmap bitmap = null;
                    try
                    {
                        is = entity.getContent();
                        // The body is read in 1 KB chunks until read returns -1, so the whole
                        // image is held in memory.
                        ByteArrayOutputStream bos=new ByteArrayOutputStream();
                        byte[] bytesBuffer = new byte[1024];
                        int len;
                        while((len=is.read(bytesBuffer)) > -1)
                            bos.write(bytesBuffer, 0, len);

                        bos.flush();
                        // Two copies: one to read the bounds, one to decode the bitmap
                        ByteArrayInputStream bis1 = new ByteArrayInputStream(bos.toByteArray());
                        ByteArrayInputStream bis2 = new ByteArrayInputStream(bos.toByteArray());

                        //decode image size (decode metadata only, not the whole image)
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(bis1, null, options);
                        // If the bounds cannot be decoded, outHeight and outWidth are -1, neither
                        // side exceeds the limit, and the image is decoded at full size.
                        int realImageHeight = options.outHeight;
                        int realImageWidth = options.outWidth;
                        int scaleFactor = 1;
                        if (realImageHeight > maxThumbSize || realImageWidth > maxThumbSize)
                        {
                            // The ratio is maxThumbSize over the larger side, and its base-0.5
                            // logarithm is rounded to an exponent of two. With maxThumbSize 200
                            // and a 1600x1200 image: 200/1600 = 0.125, the exponent is 3, and
                            // scaleFactor is 8, giving about 200x150. With maxThumbSize 300:
                            // 0.1875, exponent 2.4 rounds to 2, factor 4, giving 400x300.
                            final double heightRatio = (double) maxThumbSize / (double) Math.max(options.outHeight, options.outWidth);
                            scaleFactor = (int) Math.pow(2, (int) Math.round(Math.log(heightRatio) / Math.log(0.5)));
                        }

                        //decode bitmap with inSampleSize set
                        options = new BitmapFactory.Options();
                        // inSampleSize keeps one pixel per scaleFactor in each dimension, and the
                        // power of two computed above matches what BitmapFactory expects.
                        options.inSampleSize = scaleFactor;
                        bitmap = BitmapFactory.decodeStream(bis2, null, options);

                        response.response = bitmap;

                    }
                    finally
                    {
                        // Runs even when decoding throws, closing the stream and consuming the
                        // entity; an exception from either goes to the outer catch.
                        if (is != null)
                            is.close();
                        entity.consumeContent();
                    }

                }
            }
        }
        catch (Exception ex)
        {
            // Aborting releases the request's connection after any failure, including a failed
            // decode.
            get.abort();
            Logger.instance().v("ImageDownloader","Something went wrong while retrieving bitmap from " + urlStr + "  " + ex.toString(), false);
        }

        return response;
    }

    /**
     * Builds a client with HTTP/1.1, a UTF-8 content charset, a 30 s connect timeout, a 35 s
     * socket read timeout and HTTPS sockets from MySSLSocketFactory. The KeyStore is loaded empty
     * and only reaches the parent constructor; the overriding createSocket methods do not use it.
     * If any step throws, a plain DefaultHttpClient with library defaults is returned, so callers
     * always get a client.
     */
    public static DefaultHttpClient getNewHttpClient()
    {
        try
        {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            HttpConnectionParams.setConnectionTimeout(params,30 * 1000);
            HttpConnectionParams.setSoTimeout(params,35 * 1000);

            SchemeRegistry registry = new SchemeRegistry();
            // Ports 80 and 443 apply when a URL gives no explicit port.
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
            return new DefaultHttpClient(ccm, params);

        } catch (Exception e)
        {
            return new DefaultHttpClient();
        }
    }


    /**
     * Affects only the client of the latest sendRequestToServer call and does nothing before the
     * first call; a request still running on that client fails and is reported through that
     * method's catch block.
     */
    public void cancelConnection()
    {
        if(httpClient!=null)
            httpClient.getConnectionManager().shutdown();
    }

    /**
     * Creates sockets from its own TLS context, built with the platform trust managers, while the
     * parent class supplies connection handling and the hostname verifier set in getNewHttpClient.
     */
    static class MySSLSocketFactory extends SSLSocketFactory
    {
        /**
         * The field initializer runs after super(truststore) and before the constructor body, so
         * the context exists when init is called; getInstance may throw NoSuchAlgorithmException,
         * which the constructor declares.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException
        {
            super(truststore);
            // Validate server certificates against the system trust store
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);

            sslContext.init(null, tmf.getTrustManagers(), null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException
        {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException
        {
            return sslContext.getSocketFactory().createSocket();
        }

    }
}
