/*
 * Command-line tool that fetches a URL with a GET request and prints the response body between
 * start and end markers. For https URLs it calls EgSSL.enableSSL before the connection is opened.
 */
package unnamed;

import com.eg.EgSSL;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

public class ApacheStatHelper {
	String urlString = "";
	public ApacheStatHelper(String url){
		this.urlString = url;	
	}
	public static void main(String arg[]){
		if(arg.length <2){
			System.out.println("Usage: ApacheStatHelper -url <website_url>");
			return;
		}
		String url = "";
		
		// The URL is taken only when the first argument is exactly "-url"; otherwise it stays
		// empty, and new URL then throws, which is printed.
		if(arg[0].equals("-url") && arg.length > 1){
			url =  arg[1];
		}
		ApacheStatHelper injectMessage = new ApacheStatHelper(url);
		injectMessage.getUrlContent();
	}
	

	private void getUrlContent(){
		try{
		HttpURLConnection connection = null;
		String protocols = "none";
		
		if (urlString.startsWith("https:")) {
					protocols = System.getProperty("https.protocols");
					if ((protocols == null) || (protocols.length() == 0)) {
						protocols = System.getProperty("java.version");
						if (protocols == null)
							protocols = "";
						if (protocols.length() > 3 && protocols.substring(2).indexOf(".") >= 0) {
							protocols = protocols.substring(0, protocols.indexOf(".", 2));
						}
						if (protocols.compareTo("1.6") > 0) {
							protocols = "";
						}
					}
					EgSSL egsslObj = EgSSL.getInstance();
					EgSSL.enableSSL();
					SSLSocketFactory ssf;
					ssf = (SSLSocketFactory) SSLSocketFactory.getDefault();
					
		    }
		
		URL url = new URL(urlString);        
		String hostname =  "";
		int port = 0;
		hostname =  url.getHost();
		port = url.getPort();
		connection = (HttpURLConnection) url.openConnection();

        //Set the host header if we can, and have a port number
        if (port != -1 && port != 0) {
            connection.setRequestProperty("Host", hostname + ":" + port);
        }
        else
            connection.setRequestProperty("Host", hostname);

        connection.setRequestMethod("GET");
        // A static setting, so it applies to every HttpURLConnection created in this JVM.
        HttpURLConnection.setFollowRedirects(true);
        connection.connect();
        BufferedReader in = new BufferedReader(
                new InputStreamReader( connection.getInputStream()));
        String line;
        StringBuilder builder = new StringBuilder();
        while( (line = in.readLine()) != null) {
            // Lines are joined with single spaces, so the body prints as one line.
            builder.append(line + " ");
        }
        in.close();
        System.out.println("**URL Content Starts**");
        System.out.println(builder.toString());
        System.out.println("**URL Content Ends**");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
}
