/*
 * Reads a list of service description URLs and a keystore location from classpath property files,
 * then fetches each description in its own thread. Each fetch scans the text line by line for
 * resources base and resource path tags, groups nested paths under their top-level resource, and
 * appends a summary block to examplerestendpoints.txt. The constructor must run before any fetch,
 * because it sets the JVM-wide SSL keystore and truststore properties that HTTPS connections use.
 */
package uk.co.quarator.webservices.endpoints;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import uk.co.quarator.security.Security;

/*
 * Get the REST endpoints from the References in the wadl file
 */
public class GenerateRESTEndPoints {
	/**
	 * URLs from the comma-separated "endpoints" property; entries are not trimmed, so spaces
	 * around commas become part of the URL.
	 */
	private List<String> endPoints;
	private Security security=new Security();
	
	public GenerateRESTEndPoints() throws Exception
	{
		Properties props = new Properties();
        InputStream in= this.getClass().getClassLoader().getResourceAsStream("rest.properties");
        try{
        	props.load( in );
            in.close();
        }catch(Exception e){
        	e.printStackTrace();
        }
        endPoints= Arrays.asList(props.getProperty("endpoints").split("\\,"));
        
        
        props = new Properties();
        in= this.getClass().getClassLoader().getResourceAsStream("certificate.properties");
        try{
        	props.load( in );
            in.close();
        }catch(Exception e){
        	e.printStackTrace();
        }
        
        
     // Load certificate store
        System.setProperty("javax.net.ssl.keyStore",props.getProperty("keystore_path"));
        // The same keystore file serves as both the key store and the trust store, and one
        // decrypted password is used for both.
        System.setProperty("javax.net.ssl.trustStore",props.getProperty("keystore_path"));
        System.setProperty("javax.net.ssl.keyStorePassword",security.decrypt(props.getProperty("keystore_password")));
        System.setProperty("javax.net.ssl.trustStorePassword",security.decrypt(props.getProperty("keystore_password")));
	}
	
	/**
	 * Reads the resource description at the given URL and appends the
	 * base URL, resource paths and their end points to the output file.
	 * 
	 * @param inputURL
	 * @throws IOException
	 */
	public void readURL(String inputURL) throws IOException
	{
		StringBuilder content=new StringBuilder();
		String resourceBase=null;
		HashMap< String , Vector<String>> endpoints=new HashMap<String, Vector<String>>();
		String resource=null;
		Vector<String> resourceEndPoints=new Vector<String>();
		
		URL url = new URL(inputURL);
		BufferedReader bufferedReader = null;
		
		if (inputURL.toLowerCase().startsWith("https://" ))
        {
	    	// The default factory is built from the javax.net.ssl system properties set in the
	    	// constructor, so those must be in place before the first HTTPS fetch.
	    	SSLSocketFactory sslsocketfactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
	    	HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
	    	urlConnection.setSSLSocketFactory(sslsocketfactory);    
	    	bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
        }else{
	    	URLConnection urlConnection =url.openConnection();
	    	bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
        }
		
		String line;
		// Nesting level of resource tags: 0 means outside any resource, and each nested opening
		// tag adds one.
		int depth=0;
		while ((line = bufferedReader.readLine()) != null)   
		{
			if (line.toLowerCase().trim().startsWith("<resources base"))
			{
				// The value is the first double-quoted attribute on the line, e.g. <resource
				// path="users"> split on quotes gives "users" at index 1.
				resourceBase=line.split("\"")[1];
			}
		
			if (line.toLowerCase().trim().startsWith("<resource path") && depth==0)
			{
				resource=line.split("\"")[1];
				depth=1;
			}else if (line.toLowerCase().trim().startsWith("<resource path") && depth!=0)
			{
				resourceEndPoints.add(line.split("\"")[1]);
				depth++;
			}
		
			// the closing tag that brings the depth back to 0 ends the current top-level resource
			if (line.toLowerCase().trim().startsWith("</resource>") && --depth==0)
			{
				endpoints.put(resource, resourceEndPoints);
				resourceEndPoints=new Vector<String>();
			}
		}

		bufferedReader.close();
		content.append("ApplicationURL: "+resourceBase+"\n");
		// HashMap iteration order is unspecified, so resources may appear in any order within the
		// block.
		endpoints.forEach((k,v)->{
			content.append("Path : "+k+"\n");
			v.forEach(name->content.append("End Point: "+name + "\n")); });
		writeToFile("examplerestendpoints.txt", content.toString());
		
	}
	
	public static void main(String[] args) {
		
		try {
			// writeToFile only appends, so the old output is removed so that each run starts with
			// an empty file.
			if (new File("examplerestendpoints.txt").exists())
			{
				Files.delete(Paths.get("examplerestendpoints.txt"));
			}
			GenerateRESTEndPoints generateRESTEndPoints=new GenerateRESTEndPoints();
			// One thread per endpoint with no join; main returns at once, and the JVM keeps
			// running until these non-daemon threads finish, with blocks landing in completion
			// order.
			generateRESTEndPoints.endPoints.forEach(endPoint->{
				Thread t=new Thread(new Runnable(){
					public void run() {
						try {
					    generateRESTEndPoints.readURL(endPoint);
						} catch (IOException e) {
						e.printStackTrace();
						}
					}
				});
				t.start();
			});
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
	}

	
	/**
	 * Appends the content and a newline to the given file, creating it if needed.
	 * 
	 * @param filename
	 * @param content
	 */
	public static synchronized void writeToFile(String filename,String content) {
		// Being static synchronized, concurrent fetch threads write whole blocks one at a time, so
		// their output never interleaves.
		File file=null;
		FileWriter fw=null;
		BufferedWriter bw=null;
		try {
			file = new File(filename);
	 
			if (!file.exists()) {
				file.createNewFile();
			}
 
			// The true flag opens the file in append mode, adding after existing content.
			fw = new FileWriter(file.getAbsoluteFile(),true);
			bw = new BufferedWriter(fw);
			bw.write(content);
			bw.write("\n");
			bw.close();	
		} catch (IOException e) {
			e.printStackTrace();
		}
	} 
}
