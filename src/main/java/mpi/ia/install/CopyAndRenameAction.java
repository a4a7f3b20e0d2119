/*
 * Installer custom action that copies input method jars from a source directory into a per-OS
 * extension directory. On Windows it also copies native jars and libraries and writes a Java
 * policy file into the install directory. install reads every path and file list from installer
 * variables through substitute, splits the semicolon-separated lists, and calls copyAndRename or
 * copy for each name, logging each copied name to the installer log. Copy failures are collected
 * rather than stopping the loops, and one nonfatal exception is raised at the end.
 */
package mpi.ia.install;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.NonfatalInstallException;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedWriter;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

public class CopyAndRenameAction extends CustomCodeAction {
	/**
	 * Returned as both the install and the uninstall status message.
	 */
	public static final String MESSAGE = "Input Methods";
    /**
     * Separates file names in the $IM_EXT$, $WIN_EXT_JAR$ and $WIN_BIN_FILES$ lists.
     */
    public static final String DELIMITER = ";";
    /**
     * Only copied jars whose names start with this prefix trigger the removal of older versions in
     * copyAndRename.
     */
    public static final String MPI_PREFIX = "nl.mpi";
	
	/**
	 * Gates every prDebug call; install only ever sets it to true, so once on it stays on for this
	 * instance.
	 */
	boolean debug = false;
	
	/**
	 * Default constructor.
	 */
	public CopyAndRenameAction(){
	}
	
	public void install(InstallerProxy ip) throws InstallException{
		// Only the exact string "true" turns debugging on.
		if (ip.substitute("$DEBUG$").equals("true")) {
			debug = true;
		}
		boolean copyError = false;
		String os = ip.substitute("$prop.os.name$").toLowerCase();
		String imJars = ip.substitute("$IM_EXT$");
		String extSourceDir = ip.substitute("$IM_EXT_DIR$");
		// An empty source directory stops the action before anything is copied.
		if(extSourceDir.length() == 0){
			throw new NonfatalInstallException("No files copied: destination unknown");
		}
		// StringTokenizer skips empty tokens, so "a.jar;;b.jar" yields two names and an empty list
		// yields none.
		StringTokenizer tokenizer = new StringTokenizer(imJars, DELIMITER);
		
		String destinationDir = "";
		// On macOS the destination is built under the user's home and created if missing; failures
		// here are only reported in debug mode, and each later copy then fails with its own
		// IOException.
		if(os.startsWith("mac")){
			String userhome = ip.substitute("$prop.user.home$");
			String sep = ip.substitute("$prop.file.separator$");
			String macExtDir = ip.substitute("$MAC_EXT_DIR$");
			destinationDir = userhome + sep + macExtDir;
			try {
				File dd = new File(destinationDir);
				if(!dd.exists()){
					dd.mkdirs();
				}
				if(!dd.isDirectory()){
					if(debug){
						prDebug("Extensions is not a folder");
					}
				}
			} catch (SecurityException se) {
				if(debug){
					prDebug("Extensions folder does not exist and could not be created");
				}
			}
		} else if(os.startsWith("win")){
			destinationDir = ip.substitute("$WIN_EXT_DIR$");
			
		} else if(os.indexOf("linux") > -1){
			destinationDir = ip.substitute("$LINUX_EXT_DIR$");
		}
		if(debug){
			prDebug("OS: " + os);
			prDebug("Extension directory: " + destinationDir);
			prDebug("Input method jars: " + imJars);
			prDebug("Number of Input Method jars: " + tokenizer.countTokens());
		}
		if(!destinationDir.equals("") && tokenizer.countTokens() > 0){
			while(tokenizer.hasMoreTokens()){
				String fileName = tokenizer.nextToken();
				try{
					if(debug){
						prDebug("Copy: " + fileName + " to: " + destinationDir);
					}
					// A failed copy marks copyError and moves on to the next name; the log line is
					// written only for files that copied.
					copyAndRename(fileName, extSourceDir, destinationDir);
					// log the name of the installed file
					DataOutput dout = ip.getLogOutput();
					dout.writeUTF(fileName + "\n");
				} catch(IOException ioe){
					if(debug){
						prDebug(ioe.getMessage());
					}
					copyError = true;
				}
			}
		}
		// Windows only: native jars go to the same extension directory by plain copy, and native
		// libraries go to $WIN_BIN_DIR$.
		if(os.startsWith("win")){
			String winBinDestName = ip.substitute("$WIN_BIN_DIR$");
			String winNativeJars = ip.substitute("$WIN_EXT_JAR$");
			String winNativeLibs = ip.substitute("$WIN_BIN_FILES$");
			
			tokenizer = new StringTokenizer(winNativeJars, DELIMITER);
			if(!destinationDir.equals("") && tokenizer.countTokens() > 0){
				while(tokenizer.hasMoreTokens()){
					String winJar = tokenizer.nextToken();
					try{
						if(debug){
							prDebug("Copy: " + winJar + " to: " + destinationDir);
						}
						copy(winJar, extSourceDir, destinationDir);
						// log the name of the installed file
						DataOutput dout = ip.getLogOutput();
						dout.writeUTF(winJar + "\n");
					} catch(IOException ioe){
						if(debug){
							prDebug(ioe.getMessage());
						}
						copyError = true;
					}
				}	
			}
			tokenizer = new StringTokenizer(winNativeLibs, DELIMITER);
			if(!winBinDestName.equals("") && tokenizer.countTokens() > 0){
				while(tokenizer.hasMoreTokens()){
					String lib = tokenizer.nextToken();
					try{
						if(debug){
							prDebug("Copy: " + lib + " to: " + winBinDestName);
						}
						copy(lib, extSourceDir, winBinDestName);
						// log the name of the installed file
						DataOutput dout = ip.getLogOutput();
						dout.writeUTF(lib + "\n");
					} catch(IOException ioe){
						if(debug){
							prDebug(ioe.getMessage());
						}
						copyError = true;
					}
				}	
			}
			// add a java policy to allow QTJava.zip to work properly
			String qtSysDirName = ip.substitute("$WIN_QT_SYS_DIR$");
			// A failure to write the policy file is only reported in debug mode and does not count
			// as a copy error.
			if(qtSysDirName.length() > 0){
				try {
					createWinPolicyFile(ip, qtSysDirName);
				} catch(IOException ioe){
					if(debug){
						prDebug("Could not write a java policy file: " + ioe.getMessage());
					}
				}
			}
		} else if (os.startsWith("mac")){
		}
		// Raised once, after every list has been processed, if any single copy failed.
		if(copyError){
			throw new NonfatalInstallException("Copy error occurred!");
		}
	}

	/**
	 * Does nothing.
	 */
	public void uninstall(UninstallerProxy up) throws InstallException{
	    
	}
	
	/**
	 * Same text as the uninstall message.
	 */
	public String getInstallStatusMessage(){
		return MESSAGE;
	}

	public String getUninstallStatusMessage(){
		return MESSAGE;
	}

	/**
	 * Copies a file from the source directory to the destination directory and
	 * removes older versions of the input method jar from the destination directory.
	 * 
	 * @param src the name of the src input methods jar file
	 * @param srcDirName the name of the src directory
	 * @param destDirName the name of the destination directory
	 */
	private void copyAndRename(String src, String srcDirName, String destDirName) throws IOException{
	    // Source and target share the file name; an existing target is overwritten by
	    // FileOutputStream.
	    File inFile = new File(srcDirName, src);
	    File outFile = new File(destDirName, src);
	    FileInputStream in = null;
	    FileOutputStream out = null;
	    try{
	        byte[] buffer = new byte[4096];
	        in = new FileInputStream(inFile);
	        out = new FileOutputStream(outFile);
	      
	        int len;
	        // Copies in 4096-byte chunks until read returns -1 at end of file.
	        while ((len = in.read(buffer)) != -1) 
	          out.write(buffer, 0, len);
	        
	        out.flush();
	        out.close();
	        in.close();
	        
	        if(debug){
	        	prDebug("Copy successful...");
	        }
	        
	        // check if IM is installed and delete/rename it so there is only one version of the jar available
	        if (src.startsWith(MPI_PREFIX)){
		        // For "nl.mpi.im.foo12.jar", dotIndex points at ".jar", imName becomes
		        // "nl.mpi.im.foo" and version becomes "12".
		        int dotIndex = src.lastIndexOf('.');
		        // the version is the two characters before the last dot
		        String imName = src.substring(0, dotIndex - 2);
		        String version = src.substring(imName.length(), dotIndex);
		        if(debug){
		        	prDebug("Last dot index: " + dotIndex);
		        	prDebug("IM name: " + imName);
		        	prDebug("Version: " + version);
		        }
		        
		        int versionInt = 0;
		        try{
		        	// With the example above, versionInt is 12.
		        	versionInt = Integer.parseInt(version);
		        } catch(NumberFormatException nfe){
		        	if(debug){
		        		prDebug(nfe.getMessage());
		        		return;
		        	}
		        }
		        
		        // now check to see if there are other versions of the jar in the destination directory
		        File dest = new File(destDirName);
		        if(dest.exists() && dest.isDirectory()){
		        	File[] files = dest.listFiles();
		        	File file = null;
		        	String fileName = "";
		        	// Every entry whose name starts with imName and reaches dotIndex is compared, including
		        	// the file just copied; its version equals versionInt, so it is kept.
		        	for(int i = 0; i < files.length; i ++){
		        		file = files[i];
		        		fileName = file.getName();
		        		if(fileName.startsWith(imName) && fileName.length() >= dotIndex){
		        			// Reuses dotIndex from the new file's name, so for
		        			// "nl.mpi.im.foo09.jar" this yields "09", which parses to 9.
		        			version = fileName.substring(imName.length(), dotIndex);
		        			int oldVersionInt = 0;
		        			try{
		        				oldVersionInt = Integer.parseInt(version);
		        			} catch(NumberFormatException nfe){
					        	if(debug){
					        		prDebug(nfe.getMessage());
					        	}
					        	continue;
					        }
		        			// only rename or delete the old version of the file if its version number is lower
		        			if(oldVersionInt < versionInt){
		        				try{
		        					if(debug){
		        						prDebug("Deleting file: " + file.getName());
		        					}
		        					if(!file.delete()){
		        						throw new IOException("Could not delete " + fileName);
		        					}
		        				} catch(Exception ex){
		        					// rename the file if delete failed
		        					// overwrite the old extension with oldjar so it is ignored by Java
		        					File renamed = new File(file.getParent(), fileName.substring(0,fileName.lastIndexOf('.') + 1) + "oldjar");
		        					if(debug){
		        						prDebug("Renamed IM to: " + renamed.getName());
		        					}
		        					file.renameTo(renamed);
		        				}
		        			}
		        		}
		        	}
		        }
	        }
	        
	        
	    }
	    finally{
	    	if(out != null){
	    		out.flush();
		    	out.close();
	    	}
	    	if(in != null){
	    		in.close();
	    	}
	    }
	}

	/**
	 * Copies a file from the source directory to the destination directory.
	 * 
	 * @param src the name of the src file
	 * @param srcDirName the name of the src directory
	 * @param destDirName the name of the destination directory
	 */
	private void copy(String src, String srcDirName, String destDirName) throws IOException{
	    // Same chunked copy as copyAndRename, without the version cleanup.
	    File inFile = new File(srcDirName, src);
	    File outFile = new File(destDirName, src);
	    FileInputStream in = null;
	    FileOutputStream out = null;
	    try{
	        byte[] buffer = new byte[4096];
	        in = new FileInputStream(inFile);
	        out = new FileOutputStream(outFile);
	      
	        int len;
	        while ((len = in.read(buffer)) != -1) 
	          out.write(buffer, 0, len);
	        
	        out.flush();
	        out.close();
	        in.close();
	        
	        if(debug){
	        	prDebug("Copy successful...");
	        }	        
	    }
	    finally{
	    	if(out != null){
	    		out.flush();
		    	out.close();
	    	}
	    	if(in != null){
	    		in.close();
	    	}
	    }
	}

	/**
	 * Writes java_elan.policy into $USER_INSTALL_DIR$, granting AllPermission to the QTJava.zip
	 * code base found in qtSysDirName.
	 */
	private void createWinPolicyFile(InstallerProxy ip, String qtSysDirName) throws IOException {
		if(qtSysDirName.length() > 0){
			if(debug){
				prDebug("QT dir:" + qtSysDirName);
			}
			// the code base URL of QTJava.zip
			String qtjPath = "file:" + qtSysDirName.replace('\\', '/');
			if(!qtjPath.endsWith("/")){
				qtjPath = qtjPath + "/QTJava.zip";
			} else {
				qtjPath = qtjPath + "QTJava.zip";
			}
			if(debug){
				prDebug("QT Java path: " + qtSysDirName);
			}
			try{
				// A log failure is only reported in debug mode and does not stop the policy file
				// from being written.
				ip.getLogOutput().writeUTF("QT Java path: " + qtSysDirName);
			} catch(IOException ioe){
				if(debug){
					prDebug("Could not log QT Java path");
				}
			}
			String destDir = ip.substitute("$USER_INSTALL_DIR$");
			// With no install directory known, no policy file is written and no error is raised.
			if(destDir.length() > 0){
				File outFile = new File(destDir, "java_elan.policy");
				BufferedWriter bw = null;
				try{
					bw = new BufferedWriter(new FileWriter(outFile));
					bw.write("// to circumvene problems with QTJava.zip permissions\n");
					bw.write("// run ELAN with the following comand line option\n");
					bw.write("// -Djava.security.policy=\"java_elan.policy\"\n\n");
					bw.write("grant codeBase ");
					bw.write("\"" + qtjPath + "\" {\n");
					bw.write("\t permission java.security.AllPermission;"); 
					bw.write("\n};");
					bw.flush();
					bw.close();
					// Clearing bw after a successful close keeps the finally block from closing it
					// again; if a write throws, finally still closes the writer.
					bw = null;
				} finally{
					if(bw != null){
						try{
							bw.flush();
						} finally{
							bw.close();
						}
				    }
				}
			}
		}
	}
	
	/**
	 * Prints to standard output; callers check debug themselves before calling.
	 */
	private void prDebug(String mes){
		System.out.println(mes);
	}
}
