/*
 * Wraps shell commands such as mv, rm, mkdir, chmod, chown, ls, fuser, dd and cat behind methods
 * that take paths and return either a success flag or the command's text output. Each operation
 * builds an argument array and adds the two su arguments only when hasRootAccess is true. Commands
 * whose exit status matters go to execute; commands whose text matters go to executeForResult. The
 * flag starts false and only requestRootAccess sets it, so the root branches are taken only after
 * that call succeeds. Permission and listing methods parse ls output by splitting on whitespace or
 * newlines.
 */
package com.garvitra.sqliteeditor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Runs file operations as external commands; when hasRootAccess is set, each command is prefixed
 * with "su 0" so it runs through su as root (su takes its first argument as the user id).
 */
public class RuntimeExecutor2 {
	/**
	 * Starts false. Only requestRootAccess writes it, and every operation reads it to pick between
	 * the su-prefixed and the plain argument array.
	 */
	private boolean hasRootAccess;
	
	/**
	 * Returns true only when the command starts and exits with status 0. A start failure, an
	 * interruption or a nonzero exit all give false, and the finally block destroys the process on
	 * every path.
	 */
	private boolean execute(String[] params) {
		Process process = null;
		try{
			process = Runtime.getRuntime().exec(params);
			if(process.waitFor() == 0)
				return true;
		} catch(Exception e) {
			;
		} finally {
			if(process != null)
				process.destroy();
		}
	
		return false;
	}
	
	/**
	 * Reads the process's standard output to its end before waiting for it to exit, so a full pipe
	 * cannot block it. On any exception the result is "", and the process is always destroyed.
	 */
	private String executeForResult(String[] params) {
		Process process = null;
		try{
			process = Runtime.getRuntime().exec(params);
			String result = readInputStream(process.getInputStream());
			process.waitFor();
			return result;
		} catch(Exception e) {
			;
		} finally {
			if(process != null)
				process.destroy();
		}
		
		return "";
	}	
	
	/**
	 * Appends 500-char chunks until end of stream; an IOException stops reading and keeps what was
	 * read. One trailing newline is then stripped, so "a.db\n" becomes "a.db".
	 */
	private String readInputStream(InputStream inputStream) {
		InputStreamReader isr;
		isr = new InputStreamReader(inputStream);
		BufferedReader r = new BufferedReader(isr);
		char[] buffer = new char[500];
		String res = "";
		
		try {
			int c;
			while((c = r.read(buffer)) != -1)
				res += String.valueOf(buffer, 0, c);
		} catch(IOException e) {
			;
		}
		
		return res.replaceFirst("\\n$", "");
	}
	
	/**
	 * Runs su with a fixed string as its only argument and reads su's error stream, not its
	 * standard output. If that text contains the string, the flag is set and 0 returned; otherwise
	 * the flag is cleared and 1 returned. An exception clears the flag and yields 2 after the
	 * finally block runs.
	 */
	int requestRootAccess() {
		Process process = null;
		try{
			String password = "00placeholder09";
			process = Runtime.getRuntime().exec(new String[]{"su", password});
			String feedback = readInputStream(process.getErrorStream());
			if(feedback.contains(password)){
				hasRootAccess = true;
				return 0;
			}
			else{
				hasRootAccess = false;
				return 1;
			}
		} 
		catch(Exception e){hasRootAccess = false;}
		finally{if(process != null){process.destroy();}}
		return 2;
	}
	
	boolean renameFile(String filePath, String newName){
		if(hasRootAccess){
			String[] params = new String[]{"su", "0", "mv", "", ""};
			params[3] = filePath;
			// The directory keeps its trailing separator, so newName joins directly: "/data/a.db"
			// with "b.db" gives "/data/b.db". With no separator, j is -1 and the target is newName
			// alone.
			int j = filePath.lastIndexOf(File.separator);
			String directory = filePath.substring(0, j+1);
	        params[4] = directory + newName;
	        return execute(params);
		}
		else{
			String[] params = new String[]{"mv", "", ""};
			params[1] = filePath;
			int j = filePath.lastIndexOf(File.separator);
			String directory = filePath.substring(0, j+1);
	        params[2] = directory + newName;
	        
	        return execute(params);
		}
	}
	
	boolean deleteFile(String filePath){
		if(hasRootAccess){
			String[] params = new String[]{"su", "0", "rm", ""};
			params[3] = filePath;
	        return execute(params);
		}
		else{
			String[] params = new String[]{"rm", ""};
			params[1] = filePath;
			return execute(params);
		}
	}
	
	boolean deleteDirectory(String dirPath){
		if(hasRootAccess){
			String[] params = new String[]{"su", "0", "rm", "-r", ""};
			params[4] = dirPath;
	        return execute(params);
		}
		else{
			String[] params = new String[]{"rm", "-r", ""};
			params[2] = dirPath;
			return execute(params);
		}
	}
	
	boolean createDirectory(String dirPath){
		if(hasRootAccess){
			String[] params = new String[]{"su", "0", "mkdir", ""};
			params[3] = dirPath;
	        return execute(params);
		}
		else{
			String[] params = new String[]{"mkdir", ""};
			params[1] = dirPath;
			return execute(params);
		}
	}
	
	/**
	 * Returns fuser's standard output with one trailing newline removed, or "" when the command
	 * cannot be run.
	 */
	String getFileUser(String filePath) {
		if(hasRootAccess){
			String[] params = new String[]{"su", "0", "fuser", ""};
			params[3] = filePath;
			return executeForResult(params);
		}
		else{
			String[] params = new String[]{"fuser", ""};
			params[1] = filePath;
			
			return executeForResult(params);
		}
	}
	
	String[] getFileProperties(String filePath){
		if(hasRootAccess){
			String[] params = new String[]{"su", "0", "ls", "-ld", ""};
			params[4] = filePath;
			// Splitting on whitespace runs yields the columns of the ls -ld line, with the mode
			// string such as "drwxr-x---" first. A failed command gives [""], which is why callers
			// test the length of element 0.
			return executeForResult(params).split("\\s+");
		}
		else{
			String[] params = new String[]{"ls", "-ld", ""};
			params[2] = filePath;
			
			return executeForResult(params).split("\\s+");
		}
	}
	
	String getFilePermission(String filePath){
		String[] properties = getFileProperties(filePath);
		// Drops the file-type character and converts the rest, so "-rwxr-x---" gives "750". An
		// empty mode gives "".
		return properties[0].length() > 0 ? getNumericalPermission(properties[0].substring(1)) : "";
	}
	
	boolean changeFilePermission(String filePath, String permissionString){
		if(hasRootAccess){
			String[] params = new String[]{"su", "0", "chmod", "", ""};
			params[3] = permissionString;
			params[4] = filePath;
	        return execute(params);
		}
		else{
			String[] params = new String[]{"chmod", "", ""};
			params[1] = permissionString;
			params[2] = filePath;
			
			return execute(params);
		}
	}

	boolean changeFileGroup(String filePath, String group){
		if(hasRootAccess){
			String[] params = new String[]{"su", "0", "chgrp", "", ""};
			params[3] = group;
			params[4] = filePath;
	        return execute(params);
		}
		else{
			String[] params = new String[]{"chgrp", "", ""};
			params[1] = group;
			params[2] = filePath;
			
			return execute(params);
		}
	}
	
	boolean changeFileOwner(String filePath, String owner){
		if(hasRootAccess){
			String[] params = new String[]{"su", "0", "chown", "", ""};
			params[3] = owner;
			params[4] = filePath;
	        return execute(params);
		}
		else{
			String[] params = new String[]{"chown", "", ""};
			params[1] = owner;
			params[2] = filePath;
			
			return execute(params);
		}
	}

	/**
	 * With root, the copy goes through dd under su. Without it, Java streams copy the bytes with
	 * this process's own permissions.
	 */
	boolean copyFile(String sourcePath, String destinationPath) {
		if(hasRootAccess){
			return copyFileViaRuntime(sourcePath, destinationPath);
		}
		else{
			return copyFileViaIO(sourcePath, destinationPath);
		}
	}
	
	private boolean copyFileViaRuntime(String sourcePath, String destinationPath) {
		if(hasRootAccess){
			String[] params = new String[]{"su", "0", "dd", "", ""};
			params[3] = "if=" + sourcePath;
			params[4] = "of=" + destinationPath;
	        return execute(params);
		}
		else{
			String[] params = new String[]{"dd", "", ""};
			params[1] = "if=" + sourcePath;
			params[2] = "of=" + destinationPath;
	        return execute(params);
		}
	}	
	
	/**
	 * Copies byte by byte through buffered streams, overwriting the destination. Any IOException
	 * while opening or copying returns false, after the finally block closes whatever was opened.
	 */
	private boolean copyFileViaIO(String sourcePath, String destinationPath) {
		BufferedInputStream reader = null;
		BufferedOutputStream writer = null;
		try {
			FileInputStream fis  = new FileInputStream(sourcePath);
			reader = new BufferedInputStream(fis);
			FileOutputStream fos = new FileOutputStream(destinationPath, false);
			writer = new BufferedOutputStream(fos);
			
			int c;
			while((c = reader.read()) != -1)
				writer.write(c);
			
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if(reader != null)
					reader.close();
			} catch (IOException e1) {}

			try {
				if(writer != null){
					writer.flush();
					writer.close();
				}
			} catch (IOException e1) {
				// A failed flush means the copy is incomplete
				return false;
			}
		}
		return true;
		
	}
	
	private String getNumericalPermission(String permission) {
		char selection;
		int userSum = 0;
		int groupSum = 0;
		int guestSum = 0;
		int currentNumber;
		// The character index picks the triplet: 0–2 owner, 3–5 group, 6–8 others. Characters past
		// index 8 are ignored, and any letter other than r, w or x adds 0.
		for(int i = 0; i < permission.length(); i++){
			selection = permission.charAt(i);
			currentNumber = getEquivalentNumber(selection);
			
			switch(i){
				case 0: case 1: case 2: userSum += currentNumber; break;
				case 3: case 4: case 5: groupSum += currentNumber; break;
				case 6: case 7: case 8: guestSum += currentNumber; break;
			}
		}
		
		// Each sum is at most 7, so it prints as one digit; "rw-r--r--" sums to 6, 4 and 4, giving
		// "644".
		return String.format("%s%s%s", userSum, groupSum, guestSum);
	}

	private int getEquivalentNumber(char selection) {
		int currentNumber;
		
		switch(selection){
			case 'r': currentNumber = 4; break;
			case 'w': currentNumber = 2; break;
			case 'x': currentNumber = 1; break;
			default: currentNumber = 0;
		}
		return currentNumber;
	}

	String[] getSubfiles(String files) {
		if(hasRootAccess){
			String[] params = new String[]{"su", "0", "ls", "-al", ""};
			String[] properties = getFileProperties(files);
			// When the mode string starts with 'l', the eighth whitespace-separated field of the
			// ls -ld line replaces the path before listing. Otherwise the given path is listed.
			files = properties[0].length() > 0 && properties[0].charAt(0) == 'l' ? properties[7] : files;
			params[4] = files;
			String res = executeForResult(params);
			// An empty result, from a failure or from no output, becomes an empty array instead of
			// [""]. Otherwise each element is one line of ls -al output.
			return res.length() > 0 ? res.split("\n") : new String[0];
		}
		else{
			String[] params = new String[]{"ls", "-al", ""};
			String[] properties = getFileProperties(files);
			files = properties[0].length() > 0 && properties[0].charAt(0) == 'l' ? properties[7] : files;
			params[2] = files;
			String res = executeForResult(params);
			return res.length() > 0 ? res.split("\n") : new String[0];
		}
	}

	/**
	 * Uses dd with count=1 and bs=headerSize to write the first headerSize bytes of the file to
	 * G.g3TempDatabasePath. Cat then prints that path, and its output, minus one trailing newline,
	 * is returned. The dd result is not used, and "" comes back only if cat cannot be run.
	 */
	String getFileHeader(String filePath, int headerSize) {
		if(hasRootAccess){
			String[] params = new String[]{"su", "0", "dd", "count=1", "", "", ""};
			params[4] = "bs=" + headerSize;
			params[5] = "if=" + filePath;
			params[6] = "of=" + G.g3TempDatabasePath;
			G.log("a");
			execute(params);
			G.log("b");
			params = new String[]{"su", "0", "cat", ""};
			params[3] = G.g3TempDatabasePath;
			String result = executeForResult(params);
            G.log(result);
            return result;
		}
		else{
			String[] params = new String[]{"dd", "count=1", "", "", ""};
			params[2] = "bs=" + headerSize;
			params[3] = "if=" + filePath;
			params[4] = "of=" + G.g3TempDatabasePath;
			execute(params);
			params = new String[]{"cat", ""};
			params[1] = G.g3TempDatabasePath;
			
			return executeForResult(params);
		}		
	}
}
