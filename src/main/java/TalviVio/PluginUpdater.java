package TalviVio;

import ij.IJ;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;
import ij.util.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * <p>Plugin to download and install ImageJ plugins. It takes a list of plugins,
 * downloads them from a base URL and installs them, replacing the local version of the plugin.</p>
 * 
 * <p>The plugin_list dialog entry can accept a space separated list of plugins.</p>
 * 
 * <p>A plugin can be updated with the following command:<br/>
 *   <br/>
 * 		      <code>
 * 				 PluginUpdater.update('<i>base_url</i>','<i>MyPlugin.jar</i>');
 * 			</code>  
 * </p>
 * 
 * <p>The plugin checks the last modified dates of the local and remote plugin for
 * every plugin in the plugin_list. If the local plugin is missing or the remote plugin
 * has a modification date newer than the local, the local is replaced.
 * 
 */
public class PluginUpdater implements PlugIn {
	String baseUrl = "https://www.downloads.example/Downloads";
	String pluginList = "SmartCapture_Lite.jar"; //default space separated list
	String pluginDir = IJ.getDirectory("plugins");
	int contentLength = 0;
	int timeoutMillis = 5000;

    /**
	 * Run the plugin, updating all plugins in the list
	 */
	public void run(String arg) {
		try {
			if (!promptForUrl()) return;
			updateAll(); 
		} catch (Exception e) {
			IJ.showMessage("Update failed: " + e.getMessage());
		}
	}
	

    /**
    * @return false if user cancels
    */
    public boolean promptForUrl(){
    	GenericDialog gd = new GenericDialog("Plugins Updater");
        gd.addStringField("URL", baseUrl, 40);
        gd.addStringField("plugin_list (space separated)", pluginList, 40);
        gd.showDialog();
        if (gd.wasCanceled())
            return false;
        baseUrl = gd.getNextString(); //allow url to be changed
        pluginList = gd.getNextString();
		return true;
    }
	

    


    /**
     * Update all plugins in the list, ignoring errors
     */
    public static void update(final String baseUrl, String plugins) {
    	updateReporting(baseUrl, plugins, true);
    }
    
    /**
     * Update all plugins in the list silently
     */
	public static void updateSilently(final String baseUrl, String plugins) {
		updateReporting(baseUrl, plugins, true); // Don't raise dialogs
	}
    
    /**
     * Update all plugins in the list, reporting errors through the GUI unless ignore is set
     */
	public static void updateReporting(final String baseUrl, String plugins, boolean ignore) {
		PluginUpdater plugUpdate = new PluginUpdater();
		plugUpdate.baseUrl = baseUrl;
		plugUpdate.pluginList = plugins;
		try {
			plugUpdate.updateAll();
		}
		catch (Exception e) {
			if (!ignore) IJ.handleException(e);
		}
	}
	
    
	/**
	 * Updates all the plugins in the list
	 */
    public void updateAll() throws IOException {
    	if (pluginList == null) 
    		throw new RuntimeException("No file names specified!");
    	    	
    	if (!baseUrl.endsWith("/"))
    		baseUrl = baseUrl + "/";
    	
    	boolean updated = false; 
    	for (String plugin: Tools.split(pluginList))
    		if (updateFile(plugin))
    			updated = true; //at least one plugin installed
    	
    	if (updated) {
    	      IJ.showMessage("Update",
    		            "Updates have been installed and will be effective"
        		        + " after ImageJ is restarted");
        		    System.exit(0);
    	}
    }
    
    /**
     * Updates the named file if it is missing or a later version exists
     * 
     * @param fileName to update
     * @return true if updated otherwise false
     */
    boolean updateFile(String fileName) throws IOException {
		File localFile = new File(pluginDir, fileName);
		long remote_lastModified = fetchLastModified(fileName);
		if (localFile.exists() && remote_lastModified <= localFile.lastModified()) {
			IJ.showStatus(fileName + " is up-to-date!");
			return false;
		}
		try {
			downloadTo(openConnection(fileName), new FileOutputStream(localFile));
		} catch (IOException e) {
			localFile.setLastModified(0); // a partial file is older than any server copy
			throw e;
		}
		localFile.setLastModified(remote_lastModified);
		IJ.showStatus(fileName + " has been updated");
		return true;
    }
    
    /**
     * @return last modified date for the remote file (from server)
     */
    long fetchLastModified(String fileName) throws IOException {
		URLConnection conn = openConnection(fileName); //time out protected
		if (conn instanceof HttpURLConnection) // so that HTTP HEAD can be used instead
			((HttpURLConnection) conn).setRequestMethod("HEAD");
		conn.setUseCaches(false);
		long remote_lastModified = conn.getLastModified();
		conn.getInputStream().close();
		return remote_lastModified;
    }
    
    /**
     * @return a protected URL connection
     */
	URLConnection openConnection(String fileName) throws IOException {
	    //Problem: The connection may hang indefinitely
		URLConnection conn = new URL(baseUrl + fileName).openConnection();
		
		//specify time outs
		if (timeoutMillis > 0){
			conn.setConnectTimeout(timeoutMillis);
			conn.setReadTimeout(timeoutMillis);
		}
		return conn;
	}
    
	/**
	 * Download a file from the other side of URL conn
	 */
	void downloadTo(URLConnection conn, OutputStream out) throws IOException {
		contentLength = conn.getContentLength();
		if (contentLength > 0)
			IJ.showStatus("Downloading " + conn.getURL());			    
		copyStream(conn.getInputStream(), out);
		if (contentLength > 0)
			IJ.showStatus("");
	}
	
	/**
     * Copies in to out with basic progress monitoring
     */
	void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[65536];
		int len, total = 0;
		while ((len = in.read(buf)) >= 0) {
		    out.write(buf, 0, len);
		    if (contentLength > 0) {
            	total += len;
		        IJ.showProgress(total, contentLength);
		    }
		}
		in.close();
		out.close();
		if (contentLength > 0)
		    IJ.showProgress(1, 1);
	}
	

}
