package com.melvivik.proctorcache.squid;

import com.melvivik.proctorcache.Cache;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SquidCacheUtil {
	
    ////////////////
    // Constants  //
    ////////////////

	private static Logger log = Logger.getLogger(SquidCacheUtil.class.getName());

    private static final Pattern HTTP_RESPONSE_CODE_PATTERN = Pattern.compile("^[^\\s]+\\s([^\\s]+)\\s.*");

    ///////////////////////////////////
    //////   Static Methods   ///////
    ///////////////////////////////////

    public static void purgeUrl(String urlString, File squidHomeDir, int squidPort) {  
		// Any failure of the socket path, including a rejected status code, an unreadable status
		// line or a malformed URL, leads to a second attempt through squidclient.
		try {
			// Purge the object via an HTTP request over a socket; fall back to squidclient on failure.
			purgeUrlBySocket(urlString, squidHomeDir, squidPort);
		}
		catch (Exception we) {
			log.log(Level.WARNING, "purgeUrlBySocket failed!", we);	
			purgeUrlByClient(urlString, squidHomeDir, squidPort);
		}
	}
    
    
    
    private static void purgeUrlByClient(String urlString, File squidHomeDir, int squidPort) {
		log.log(Level.FINE, "purgeUrlByClient(url=" + urlString + ", squidHomeDir=" + squidHomeDir + ", squidPort=" + squidPort + ")");

		// A failure here is only logged; nothing is tried after this.
		if (!runCommand(squidHomeDir + "/bin/squidclient -p " + squidPort + " -m PURGE " + urlString)) {
			log.log(Level.WARNING, "purgeUrlByClient failed!");
		}

    }
    

    
    private static void purgeUrlBySocket(String urlString, File squidHomeDir, int squidPort) throws Exception {
    	log.log(Level.FINE, "purgeUrlBySocket(url=" + urlString + ", squidHomeDir=" + squidHomeDir + ", squidPort=" + squidPort + ")");  
		Socket socket = null;
		BufferedWriter requestWriter = null;
		BufferedInputStream responseInput = null;
		ByteArrayOutputStream responseOutput = null;
		

		try {
			// Make HTTP connection
			InetAddress localhost = InetAddress.getByName("localhost");
			// Binds the local end to localhost on an ephemeral port (0), so the request comes from
			// the same loopback address it is sent to.
			socket = new Socket(localhost, squidPort, localhost, 0);		
			requestWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), Cache.CHAR_ENCODING));
			
			// Send PURGE request
			requestWriter.write("PURGE " + urlString + " HTTP/1.1\r\n");
			requestWriter.write("Host: " + (new URL(urlString)).getHost() + "\r\n");
			requestWriter.write("Accept: */*\r\n");
			// Connection: close makes the server end the connection after the response. That lets
			// the read loop below reach end of stream instead of blocking.
			requestWriter.write("Connection: close\r\n");
			requestWriter.write("\r\n");
			requestWriter.flush();
			
			// Receive PURGE response
			responseInput = new BufferedInputStream(socket.getInputStream());
			responseOutput = new ByteArrayOutputStream();
			byte[] readBuffer = new byte[4096];
			int bytesRead = 0;
			while ((bytesRead = responseInput.read(readBuffer)) > -1) {
				responseOutput.write(readBuffer, 0, bytesRead);
			}
			responseOutput.flush(); // redundant
			// Decoded with the platform default charset.
			String responseString = new String(responseOutput.toByteArray()).trim(); // Trim because first char is often a line break
			log.log(Level.FINE, "http purge responseFirst64=" + responseString.substring(0, Math.min(64, responseString.length()))); // Examine first line of result

			// Ensure successful PURGE response, else throw Exception
			int lineBreakIndex = responseString.indexOf('\n');
			// Keeps only the status line.
			if (lineBreakIndex > 0)
				responseString = responseString.substring(0, lineBreakIndex).trim();
			// Needs whitespace after the code: "HTTP/1.0 200 OK" gives 200, while a status line
			// with no reason phrase does not match. A non-numeric code makes parseInt throw, which
			// purgeUrl treats like any other failure.
			Matcher responseCodeMatcher = HTTP_RESPONSE_CODE_PATTERN.matcher(responseString);
			if (!responseCodeMatcher.matches()) {
				throw new Exception("purgeUrlBySocket failed, response parsing error. first64=" + responseString.substring(0, Math.min(64, responseString.length())));
			}
			String responseCodeString = responseCodeMatcher.group(1);
			int responseCode = Integer.parseInt(responseCodeString);
			if ((responseCode == 404) || ((responseCode >= 200) && (responseCode < 400))) {
				// Example of a success:  HTTP/1.0 200 OK\n
				// Example of a 404:      HTTP/1.0 404 Not Found\n
				// Case 404 is success because object was not cached and therefore purge was not warranted. 200 is a traditional success.
			} else {
				throw new Exception("purgeUrlBySocket failed, responseCode=" + responseCode);
			}
			
		} finally {
			if (responseOutput != null) responseOutput.close();
			if (responseInput != null) responseInput.close();
			if (requestWriter != null) requestWriter.close();		
			if (socket != null) socket.close();
		}
    }
    

    
    public static void rotateLogs(File squidHomeDir, String squidServiceName) {
		log.log(Level.FINE, "rotateLogs()");

		// Ask squid to rotate its log files; on Windows the service name is passed as well.
		String command = squidHomeDir + "/sbin/squid -k rotate -f " + squidHomeDir + "/etc/squid.conf";
    	// os.name is checked case-insensitively for "windows".
    	if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1)
    		command = command + " -n " + squidServiceName;
    	if (!runCommand(command)) {
			log.log(Level.WARNING, "rotateLogs failed!");
        }
	}
    

    
	/**
	 * Runs a local command by spawning a new local process.
	 * @param command The command to run.
	 * @return True means the command exited with status 0, false means failure.
	 */
    private static boolean runCommand(String command) {
		log.log(Level.FINE, "runCommand(command=" + command + ")");
		int exitVal;

		try {
			// exec(String) splits the command on whitespace, so a squidHomeDir, service name or
			// URL containing spaces breaks the arguments.
			Process process = Runtime.getRuntime().exec(command);
			
			// Read output before waiting for the exit, so that a full pipe can't block the command
			BufferedInputStream sysoutInput = new BufferedInputStream(process.getInputStream());
			ByteArrayOutputStream sysoutOutput = new ByteArrayOutputStream();
			byte[] readBuffer = new byte[4096];
			int bytesRead = 0;
			while ((bytesRead = sysoutInput.read(readBuffer)) > -1) {
				sysoutOutput.write(readBuffer, 0, bytesRead);
			}
			sysoutOutput.flush();
			sysoutOutput.close();
			sysoutInput.close();
					
			// Read error output
			BufferedInputStream syserrInput = new BufferedInputStream(process.getErrorStream());
			ByteArrayOutputStream syserrOutput = new ByteArrayOutputStream();
			// re-use readBuffer
			while ((bytesRead = syserrInput.read(readBuffer)) > -1) {
				syserrOutput.write(readBuffer, 0, bytesRead);
			}
			syserrOutput.flush();
			syserrOutput.close();
			syserrInput.close();
			
			// The method returns false for a non-zero exit or any exception, including an
			// interrupt during waitFor.
			exitVal = process.waitFor();
			log.log((exitVal == 0) ? Level.FINE : Level.WARNING, "runCommand exitValue: " + exitVal);
			
			String sysoutString = new String(sysoutOutput.toByteArray());
			if ((sysoutString != null) && (sysoutString.trim().length() > 0))
				log.log((exitVal == 0) ? Level.FINE : Level.WARNING, "runCommand sysOut: " + sysoutString);
					
			String syserrString = new String(syserrOutput.toByteArray());
			if ((syserrString != null) && (syserrString.trim().length() > 0))
				log.log((exitVal == 0) ? Level.FINE : Level.WARNING, "runCommand sysErr: " + syserrString);			
		}
		catch (Exception we) {
			log.log(Level.WARNING, "runCommand failed!", we);
			return false;
		}

		return (exitVal == 0);
    }
}
