/*
 * Shows a multi-select Swing file chooser over the ImageJ window, starting in ImageJ's default
 * directory if one is set, and stores the chosen files and their folder on the shared controller;
 * cancelling leaves the controller untouched.
 */
package capture;

import ij.IJ;
import ij.io.OpenDialog;

import java.io.File;

import javax.swing.JFileChooser;

class OpenFilesTask implements Runnable {

	final CaptureController controller;
	
	OpenFilesTask(CaptureController controller){
		this.controller = controller;
		
	}
	
	@Override
	public void run() {
		
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setMultiSelectionEnabled(true);
		File curDir = null;
		
		String defaultDir = OpenDialog.getDefaultDirectory();
		curDir = defaultDir != null? new File(defaultDir) : null;
		
		if(curDir != null){
			fileChooser.setCurrentDirectory(curDir);
		}
		
		int returnValue = fileChooser.showOpenDialog(IJ.getInstance());
		if (returnValue != JFileChooser.APPROVE_OPTION) {
			return;
		}
		controller.selectedFiles = fileChooser.getSelectedFiles();
		// An empty multi-selection array falls back to the single selected file, so selectedFiles
		// holds one entry.
		if(controller.selectedFiles.length == 0){controller.selectedFiles=new File[1]; controller.selectedFiles[0] = fileChooser.getSelectedFile();}
	
		// Ends with a separator so a file name can be appended directly.
		controller.directoryPath = fileChooser.getCurrentDirectory().getPath()+File.separator;
	}
	
	
}
