/*
 * Sends an HTTP POST with form-encoded key-value pairs through Apache HttpClient and returns the
 * response body as a string. An instance collects pairs with AddKeyValuePair, and Go posts them
 * and stores the body in response; the static Post can also be used on its own. Go blocks until
 * the request finishes or fails.
 */
package com.brinerix.Voxel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class URLConnection {
	/**
	 * Adding a key that is already present replaces its value.
	 */
	protected Map<String, String> keyValuePairs;
	protected String response;
	
	public URLConnection()
	{
		keyValuePairs = new HashMap<String, String>();
	}
	
	public void AddKeyValuePair(String key, String value)
	{
        keyValuePairs.put(key, value);
	}
	
	public String Go(String url)
	{
		try {
			HttpResponse httpResponse = Post(url, keyValuePairs);
			response = GetStringFromHttpResponse(httpResponse);
			return response;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        // On a protocol or I/O failure, Go returns an empty string and response keeps whatever it
        // held before.
        return "";
	}
	
    public static HttpResponse Post(String url, Map<String, String> keyValuePairs) throws ClientProtocolException, IOException 
    {
        // A new client is created for every request.
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        // With a null or empty map, the POST is sent without a body.
        if (keyValuePairs != null && !keyValuePairs.isEmpty()) 
        {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(keyValuePairs.size());
            Iterator<String> iter = keyValuePairs.keySet().iterator();
            while(iter.hasNext()) 
            {
            	String key = iter.next();
            	String value = keyValuePairs.get(key);
            	nameValuePairs.add(new BasicNameValuePair(key, value));
            }

            // This constructor encodes the form in ISO-8859-1.
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        }
        // The response is returned whatever its HTTP status, and Go reads the body in every case.
        return httpClient.execute(httpPost);
    }
    
    protected String GetStringFromHttpResponse(HttpResponse response) throws ClientProtocolException, IOException
    {
        ByteArrayOutputStream outstream = new ByteArrayOutputStream();
        // The whole body is buffered in memory before conversion.
        response.getEntity().writeTo(outstream);
        final byte[] responseBody = outstream.toByteArray();
        
        // The bytes are decoded with the platform default charset, not the charset the response
        // declares.
        return new String(responseBody);
    }
}
