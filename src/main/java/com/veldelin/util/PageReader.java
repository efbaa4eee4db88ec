/*
 * Opens HTTP connections with two fixed request headers and reports the final URL after any
 * redirects, either alone or together with the status code. Each call stores its connection in one
 * static field shared by every instance, which readContents and disconnect then use. A request
 * must therefore come before reading, and concurrent callers overwrite each other's connection.
 */
package com.veldelin.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 与网络交互
 *
 */
public class PageReader {
    private static HttpURLConnection conn;

	/**
     * Connects to the URL and returns the final URL if the
     * response code is 200, otherwise "error" followed by the code.
     * @throws Exception if the URL has a syntax error
     * or the connection fails.
     */
    public String connect(String name) throws Exception{
        URL url = new URL(name);
        conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("veldelin","android");
        conn.setRequestProperty("User-Agent", "ableskyapp");
		// getResponseCode sends the request, so the headers must be set before it; a 404 reply
		// returns "error404".
		if(conn.getResponseCode()==HttpURLConnection.HTTP_OK){
			return conn.getURL().toString();
		}else{
			return "error"+conn.getResponseCode();
		}
    }
    
    /**
     * Connects to the URL and returns the final URL,
     * whatever the response code is.
     * @throws Exception if the URL has a syntax error
     * or the connection fails.
     */
    public String connect1(String name) throws Exception{
        URL url = new URL(name);
        conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("veldelin","android");
        conn.setRequestProperty("User-Agent", "ableskyapp");
        if(conn.getResponseCode()==HttpURLConnection.HTTP_OK){
        if(conn.getResponseCode()==HttpURLConnection.HTTP_OK){
			return conn.getURL().toString();
		  }else{
			return conn.getURL().toString();
		  }
        }else {
			return conn.getURL().toString();
		}
    }
    
    /**
     * 返回数组，0是状态码，1是url地址
     */
    public String[] getdownloadurls(String name) throws Exception{
    	// Both slots are always filled whatever the status, for example {"200", finalUrl} on
    	// success, with the code as decimal text.
    	String[] info = new String[2];
        URL url = new URL(name);
        conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("veldelin","android");
        conn.setRequestProperty("User-Agent", "ableskyapp");
        if(conn.getResponseCode()==HttpURLConnection.HTTP_OK){//正常返回
        	if(conn.getResponseCode()==HttpURLConnection.HTTP_OK){
        		info[0] = conn.getResponseCode()+"";
        		info[1] = conn.getURL().toString();
            }else{
        		info[0] = conn.getResponseCode()+"";
        		info[1] = conn.getURL().toString();
            }
        }else {
			info[0] = conn.getResponseCode()+"";
			info[1] = conn.getURL().toString();
		}
        return info;
    }
    
    /** Reads the contents from the connection, assuming a
     * connection has already been established via {@link #connect}.
     * @throws Exception if the read is interrupted.
     */
    private String readContents() throws Exception {
        // Decodes the body with the platform default charset and rejoins the lines so that every
        // line, the last included, ends with a single newline.
        StringBuffer sb = new StringBuffer();
        BufferedReader in = new BufferedReader(
                                new InputStreamReader(conn.getInputStream()));

        String inputLine;

        while ((inputLine = in.readLine()) != null) {
           sb.append(inputLine).append("\n");
        }

        return sb.toString();
        
    }

    /** Disconnects from the URL.
     */
    private void disconnect() {
        // Requires an earlier connect, connect1 or getdownloadurls call, because conn is null
        // until one of them runs.
        conn.disconnect(); 
    }
    
    
    /**
     * Shows the required call order: request, then read the body, then disconnect.
     */
    public static void main(String args[]) throws Exception {
        PageReader demo = new PageReader();
        String url = "http://www.coursesite.example";
        demo.connect(url);
        demo.readContents();
        demo.disconnect();
    }
}
