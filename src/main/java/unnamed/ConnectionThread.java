package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

/**
 * Sends one request to a manager servlet over a prepared HttpURLConnection and reads the
 * manager's reply. The thread starts itself from the constructor (as DBConnectionThread does);
 * callers wait until done is true, then read code (the HTTP status, 0 when no reply came) and
 * data (the reply list, null when none was read). Callers that time out interrupt() and stop() it.
 *
 * Wire form. The request body is a Java object stream (java.io.ObjectOutputStream), inside a
 * GZIP stream when gzip is asked (then "Content-Encoding: gzip" is set). It holds, in this order
 * and each as one writeObject: the sender's type String when one is given (e.g. "ag"), the data
 * list (an ArrayList, or the Object[] that was handed in) when given, and the object list when
 * given. The reply body is an object stream holding one ArrayList, which becomes data; it is
 * read only when the caller wants the reply and the status is 200.
 *
 * largeData marks a body that may be big: it is then sent in chunks instead of being buffered
 * whole before the send. The forms without a body leave the request as the caller set it up
 * (e.g. a GET that the caller has already connected).
 */
public class ConnectionThread extends Thread
{
	private HttpURLConnection con;
	private boolean largeData;
	private String type;
	private boolean gzip;
	private Object sendData;
	private ArrayList objectList;
	private boolean readReply;
	private boolean post;

	public int code = 0;
	public ArrayList data = null;
	/**
	 * Volatile and written last in run(), so a caller that sees done true also sees the code and
	 * data written before it.
	 */
	public volatile boolean done = false;

	/**
	 * No request body; reads the reply list.
	 */
	public ConnectionThread(HttpURLConnection con, boolean largeData)
	{
		this(con, largeData, null, false, null, null, true, false);
	}

	/**
	 * Posts the object list and reads the reply list.
	 */
	public ConnectionThread(HttpURLConnection con, boolean largeData, ArrayList objectList)
	{
		this(con, largeData, null, false, null, objectList, true, true);
	}

	public ConnectionThread(HttpURLConnection con, boolean largeData, String type, boolean gzip, ArrayList dataList, boolean readReply)
	{
		this(con, largeData, type, gzip, dataList, null, readReply, true);
	}

	public ConnectionThread(HttpURLConnection con, boolean largeData, String type, boolean gzip, Object[] dataArray, boolean readReply)
	{
		this(con, largeData, type, gzip, dataArray, null, readReply, true);
	}

	public ConnectionThread(HttpURLConnection con, boolean largeData, String type, boolean gzip, ArrayList dataList, ArrayList objectList, boolean readReply)
	{
		this(con, largeData, type, gzip, dataList, objectList, readReply, true);
	}

	private ConnectionThread(HttpURLConnection con, boolean largeData, String type, boolean gzip, Object sendData, ArrayList objectList, boolean readReply, boolean post)
	{
		this.con = con;
		this.largeData = largeData;
		this.type = type;
		this.gzip = gzip;
		this.sendData = sendData;
		this.objectList = objectList;
		this.readReply = readReply;
		this.post = post;
		// Every field is set before start(), so run() sees them all.
		start();
	}

	public void run()
	{
		ObjectOutputStream out = null;
		ObjectInputStream in = null;
		try
		{
			if(post)
			{
				if(largeData)
					con.setChunkedStreamingMode(0);
				if(gzip)
					con.setRequestProperty("Content-Encoding", "gzip");
				OutputStream os = con.getOutputStream();
				if(gzip)
					os = new GZIPOutputStream(os);
				out = new ObjectOutputStream(new BufferedOutputStream(os));
				if(type != null)
					out.writeObject(type);
				if(sendData != null)
					out.writeObject(sendData);
				if(objectList != null)
					out.writeObject(objectList);
				out.close();			// also ends the gzip stream
				// Nulled so the finally block does not close it a second time.
				out = null;
			}
			// For the forms without a body, the request is sent here unless the caller has already
			// connected.
			code = con.getResponseCode();
			// On any other status the reply is not read and data stays null.
			if(readReply && code == HttpURLConnection.HTTP_OK)
			{
				in = new ObjectInputStream(new BufferedInputStream(con.getInputStream()));
				data = (ArrayList)in.readObject();
			}
		}
		catch(Exception ex) { }
		finally
		{
			try{
				if(out != null)
					out.close();
			}catch(Exception ex2) {}
			try{
				if(in != null)
					in.close();
			}catch(Exception ex2) {}
		}
		// Also reached after an Exception, leaving code 0 when no status came. An Error is not
		// caught, and stop() ends the thread, so done can then stay false.
		done = true;
	}
}
