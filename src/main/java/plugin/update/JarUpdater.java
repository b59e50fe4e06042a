/*
 * Replaces the jar that holds a plugin class when the jar at the URL named in its own manifest
 * carries a newer version. checkForUpdate finds the local jar through the class's code source and
 * reads Implementation-Version and Implementation-URL from its manifest. It then reads the remote
 * jar's manifest over a connection with a timeout and compares the two versions with Version. If
 * the remote one is newer and the user agrees, downloadJar loads the whole remote jar into memory,
 * saveJar overwrites the local file, and the JVM exits. Every failure is logged and then shown in
 * an error dialog.
 */
package plugin.update;

import ij.IJ;
import ij.gui.GenericDialog;

import dortatia.Version;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JarUpdater{
    private static final String className = JarUpdater.class.getName();
    private static final Logger logger = Logger.getLogger(className);

    
    /**
     * Perform auto update
     * @param timeout (ms) set to zero to disable
     */
    public static void checkForUpdate(Class pluginClass, int timeout) {
        logger.entering(className, "checkForUpdate", String.format("class=%s timeout=%d", pluginClass, timeout));
        IJ.showStatus("Checking if update required...");
        try{
            URL source = pluginClass.getProtectionDomain().getCodeSource().getLocation();
            if(source == null){
                throw new Exception("Could not find source for this plugin");
            }
            logger.info(String.format("Current source located at '%s'", source.toExternalForm()));
            // A class loaded from a directory rather than a jar has a location that does not end
            // in ".jar", so the check stops here.
            if(!source.toExternalForm().endsWith(".jar")){
                throw new Exception("This plugin is not in a jar file and cannot be updated");
            }
            // Going through toURI decodes escaped characters in the URL, such as %20, so the File
            // gets a usable path.
            File pluginJarFile = new File(source.toURI());
            if(!pluginJarFile.exists()){
                throw new Exception("Plugin file not found: " + pluginJarFile.getPath());
            }
            // Write access is checked before anything is fetched, so a read-only install fails
            // before the user is asked to agree to the update.
            if(!pluginJarFile.canWrite()){
                throw new Exception("No write access to plugin file: " + pluginJarFile.getPath());
            }
     
            JarInputStream jarIn = new JarInputStream(source.openStream());
            Manifest manifest = jarIn.getManifest();
            if (manifest==null){
                throw new Exception("Could not read plugin manifest");
            }
            Attributes attributes = manifest.getMainAttributes();
            String curVersion = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
            String manifestUrl = attributes.getValue(Attributes.Name.IMPLEMENTATION_URL);
            // Both attributes are needed because the URL serves twice: once for the remote version
            // check and again as the download source.
            if(curVersion==null||manifestUrl==null){
                throw new Exception("Failed to read version and source url from local manifaest");
            }
            logger.info(String.format("Current version = '%s' url='%s'", curVersion, manifestUrl));
     
            //must timeout to prevent hanging on getInputStream()
            URL remoteManifestUrl = new URL(manifestUrl);
            URLConnection conn = remoteManifestUrl.openConnection();
            if (timeout > 0) {
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
            }
            // getManifest reads from the front of the stream, so the version comparison needs only
            // the opening entries of the remote jar, not the whole file.
            JarInputStream downloadedJar = new JarInputStream(conn.getInputStream());
            
            // If the remote jar has no manifest, getManifest returns null and this line throws
            // NullPointerException, which the catch below reports like any other failure.
            String latestVersion = downloadedJar.getManifest().getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
            logger.info(String.format("Latest version = '%s'", latestVersion));
            if(latestVersion==null){
                throw new Exception("Could not read latest version number");
            }
            // The update is offered only when the remote version is strictly greater; an equal or
            // older version goes to the up-to-date message.
            if(Version.parse(latestVersion).compareVersion(Version.parse(curVersion))>0){
                String message = "You are currently running version " + curVersion + ".\n\n"
                        + "If you click \"Update\", ImageJ will quit\n"
                        + "and you will be running version " + latestVersion + "\n"
                        + "after you restart ImageJ.\n";
                GenericDialog gd = new GenericDialog("Update");
                gd.setOKLabel("Update");
                gd.addMessage(message);
                gd.showDialog();
                // Cancelling leaves the installed jar untouched and shows no further message.
                if (gd.wasOKed()){
                    byte[] jarBytes = downloadJar(manifestUrl);
                    // do not overwrite the installed jar when the download failed
                    if (jarBytes == null){
                        throw new Exception("Could not download latest version");
                    }
                    saveJar(pluginJarFile, jarBytes);
                    // Exiting makes the user restart ImageJ, and the restart loads the newly
                    // written jar.
                    System.exit(0);
                }
     
            }else{
                IJ.showMessage("Update", "Current plugin is version " + curVersion + " and is up to date");
            }
     
        }catch(Exception e){
            // This catches everything thrown above, so the messages of the explicit exceptions
            // appear in the error dialog.
            logger.log(Level.SEVERE, "Failed to update plugin", e);
            IJ.error("Update Failure", "Update failed\n"+e.getLocalizedMessage());
        }
    }
    
    /**
     * Returns the full response body, or null on any IOException, so the caller can refuse to
     * overwrite the jar.
     */
    static byte[] downloadJar(String urlString){
        try{
            URL url = new URL(urlString);
            IJ.showStatus("Connecting to http://imagej.nih.gov/ij");
            URLConnection conn = url.openConnection();
            int contentLength = conn.getContentLength();
            String name;
            int index = urlString.lastIndexOf(File.separatorChar);
            if (index>0 && index<urlString.length())
                name = urlString.substring(index);
            else
                name = urlString;
            // Dividing by 1048576.0 converts bytes to megabytes, so 2097152 bytes show as "2.0MB".
            IJ.showStatus("Downloading "+name+" ("+IJ.d2s(contentLength/1048576.0,1)+"MB)");
            InputStream in = conn.getInputStream();
            // A length of -1 means the server sent no size, so the body is read into a growing
            // buffer until the end of the stream.
            if (contentLength < 0) { // no length sent: read to the end
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[65536];
                for (int len; (len = in.read(buf)) >= 0;)
                    out.write(buf, 0, len);
                in.close();
                return out.toByteArray();
            }
            byte[] buffer = new byte[contentLength];
            int pos = 0;
            // read may return fewer bytes than asked for, so pos advances until the array is full.
            // A stream that ends early throws EOFException, which the catch turns into null.
            while (pos < buffer.length) {
                int len = in.read(buffer, pos, buffer.length-pos);
                if (len < 0)
                    throw new EOFException();
                pos += len;
                IJ.showProgress(pos, contentLength);
            }
            in.close();
            return buffer;
        }catch (IOException e){
            return null;
        }
    }
    
    /**
     * Overwrites the jar in place; wrapping the exception adds the file path, which ends up in the
     * caller's error dialog.
     */
    static void saveJar(File pluginJarFile, byte[] bytes) throws IOException{
        try{
            FileOutputStream out = new FileOutputStream(pluginJarFile);
            out.write(bytes, 0, bytes.length);
            out.close();
        }catch (IOException e) {
            throw new IOException("Could not write " + pluginJarFile.getPath(), e);
        }
    }

}
