package com.garvitra.sqliteeditor;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;

public class RuntimeExecutor {
	private InputStream inputReader, errReader;
	private String inputResult, errResult;
	private BufferedWriter outputWriter;
	private boolean hasRootAccess;
	private Process process;
	private final byte[] temp = new byte[1000];
	//buffers filled by the InputReader and ErrReader threads
	private final StringBuffer inputBuffer = new StringBuffer(), errBuffer = new StringBuffer();
	
	//request root access: 0 - granted, 1 - denied, 2 - error
	int requestRootAccess()
	{
		try
		{
			// The su shell is kept open and reused for every later root command, so outputWriter,
			// inputReader and errReader all belong to this one process.
			process = Runtime.getRuntime().exec("su");
			outputWriter = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
			inputReader = process.getInputStream();
			errReader = process.getErrorStream();
			// The sentinel is sent as a command line. It is expected back on the error stream,
			// which shows that the su shell is reading and running input.
			outputWriter.write("00sentinel09\n");
			outputWriter.flush();
			if (readInputStream(errReader).contains("00sentinel09"))
			{
				hasRootAccess = true;
				return 0;
			}
			else
			{
				hasRootAccess = false;
				return 1;
			}
		}
		catch(Exception ex)
		{
			hasRootAccess = false;
			return 2;
		}
		finally
		{
			// The process is kept alive only when root was granted. On denial or error it is
			// destroyed.
			if(!hasRootAccess && process != null)
				process.destroy();
		}
	}
	
	private String readInputStream(InputStream input)
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// This blocks until a whole line holding the sentinel has been read, or the stream ends, so
		// a root grant prompt or a slow command is waited for and all of its output is taken.
		try
		{
			int count;
			while(!(stream.toString().contains("00sentinel09") && stream.toString().endsWith("\n"))
					&& (count = input.read(temp)) != -1)
				stream.write(temp, 0, count);
			stream.flush();
		}
		catch(Exception ex)
		{
			
		}
		return stream.toString();
	}
	
	String[] getSubfiles(String directory)
	{
		String[] cmd = new String[] { "ls", "-al", "" };
		//if this file is a symlink to a folder adjust the value of [cmd]
		
		String[] props = getFileProperties(directory);
		// A first field starting with 'l' marks a symlink, and field 7 of the listing is then used
		// as the path to list.
		if(props != null && props.length > 0 && props[0].charAt(0) == 'l')
			cmd[2] = props[7];
		else
			cmd[2] = directory;
		
		cmd[2] = shellArg(cmd[2]);
		
		executeForResult(cmd);

		return inputResult.length() > 0 ? inputResult.split("\n") : new String[0];
	}
	
	//returns an array of the file's properties
	//(the output of ls -ld split on whitespace)
	String[] getFileProperties(String filename) {
		String[] cmd = new String[] { "ls", "-ld", "" };
		cmd[2] = shellArg(filename);
		executeForResult(cmd);
		// Returns an empty array, never null, when ls printed nothing.
		return inputResult.length() > 0 ? inputResult.split("\\s+") : new String[0];
	}
	
	String getFileHeader(String filepath, int length) {
		// dd copies the first length bytes into the temp database path, then cat reads that copy
		// back as text.
		String[] cmd = new String[] { "dd", "count=1", "", "", "" };
		
		cmd[2] = "bs=" + length;
		cmd[3] = shellArg("if=" + filepath);
		cmd[4] = shellArg("of=" + G.g3TempDatabasePath);
		execute(cmd);
		cmd = new String[] { "cat", "" };
		cmd[1] = shellArg(G.g3TempDatabasePath);
		executeForResult(cmd);
		return inputResult;
	}
	
	//quotes a single argument for the root shell; arguments for exec are passed as they are
	private String shellArg(String value)
	{
		if(!hasRootAccess)
			return value;
		// Wraps the value in single quotes and turns each embedded quote into '\''. Example: a'b
		// becomes 'a'\''b'. When run as user, exec passes each argument as it is, so no quoting is
		// added.
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	private boolean execute(String[] cmd)
	{
		if(hasRootAccess)
			return executeAsRoot(cmd);
		else
			return executeAsUser(cmd);
	}
	
	private void executeForResult(String[] cmd)
	{
		if(hasRootAccess)
			executeForResultAsRoot(cmd);
		else
			executeForResultAsUser(cmd);		
	}
	
	//convert the string[] to a space delimited string and run
	private boolean executeAsRoot(String[] cmd)
	{
		String cmdline = "";
		for(int i = 0; i < cmd.length; i++)
		{
			if(i > 0) cmdline += " ";
			cmdline += cmd[i];
		}
		
		try
		{
			// The trailing sentinel always puts one line on the error stream. A second line means
			// the command itself wrote an error.
			outputWriter.write(String.format("%s\n00sentinel09\n", cmdline));
			outputWriter.flush();
			errResult = readInputStream(errReader);
			inputResult = "";
			
			if(errResult.split("\\n").length > 1)
				return false;
			return true;
		}
		catch(Exception exx)
		{
			return false;
		}
	}
	
	//convert the string[] to a space delimited string and run
	private void executeForResultAsRoot(String[] cmd)
	{
		String cmdline = "";
		for(int i = 0; i < cmd.length; i++)
		{
			if(i > 0) cmdline += " ";
			cmdline += cmd[i];
		}		
		try//execute on this thread
		{
			// The sentinel is also echoed to standard output, which is read first up to it, so a
			// long output cannot fill the pipe and is never left for a later command.
			outputWriter.write(String.format("%s\necho 00sentinel09\n00sentinel09\n", cmdline));
			outputWriter.flush();
			String output = readInputStream(inputReader).replaceFirst("00sentinel09\n$", "");
			errResult = readInputStream(errReader);
			// Standard output is kept only when the error stream held just the sentinel line.
			// Otherwise the result is "".
			inputResult = errResult.split("\\n").length > 1 ? "" : output;
		}
		catch(Exception ex)
		{
			G.log("exception in executing for result: ", ex.getMessage());
			inputResult = "";
			return;
		}
	}
	
	boolean renameFile(File file, String newName)
	{
		String[] cmd = new String[] { "mv", "", "" };
		String oldname = shellArg(file.getAbsolutePath());
		String newpath = file.getParent() + File.separator + newName;
		newpath = shellArg(newpath);
		cmd[1] = oldname;
		cmd[2] = newpath;
		return execute(cmd);
	}

	boolean deleteFile(String filepath)
	{
		String[] cmd = new String[] { "rm", "" };
		cmd[1] = shellArg(filepath);
		return execute(cmd);
	}

	boolean deleteDirectory(String path)
	{
		String[] cmd = new String[] { "rm", "-r", "" };
		cmd[2] = shellArg(path);
		return execute(cmd);
	}
	//create directory
	boolean createDirectory(String path)
	{
		String[] cmd = new String[] { "mkdir", "" };
		cmd[1] = shellArg(path);
		return execute(cmd);
	}

	String getFileUser(String filename)
	{
		String[] cmd = new String[] { "fuser", "" };
		cmd[1] = shellArg(filename);
		executeForResult(cmd);
		return inputResult;
	}

	boolean createNewFile(String name)
	{
		String[] cmd = new String[] { "touch", "" };
		cmd[1] = shellArg(name);
		return execute(cmd);
	}
	//returns file permission in numerical form
	String getFilePermission(String filename)
	{
		String perm = null;
		String[] props = getFileProperties(filename);
		if(props.length > 0)
			perm = getNumericalPermission(props[0].substring(1));
		return perm;
	}
	
	boolean changeFilePermission(String filename, String perm)
	{
		String[] cmd = new String[] { "chmod", "", "" };

		cmd[1] = shellArg(perm);
		cmd[2] = shellArg(filename);
		return execute(cmd);
	}
	
	boolean changeFileGroup(String filename, String name)
	{
		String[] cmd = new String[] { "chgrp", "", "" };
		cmd[1] = shellArg(name);
		cmd[2] = shellArg(filename);
		return execute(cmd);
	}
	
	boolean changeFileOwner(String filename, String name)
	{
		String[] cmd = new String[] { "chown", "", "" };
		cmd[1] = shellArg(name);
		cmd[2] = shellArg(filename);
		return execute(cmd);
	}

	boolean copyFile(String src, String dest)
	{
		if(hasRootAccess)
			return copyFileViaRuntime(src, dest);
		else
			return copyFileViaIO(src, dest);
	}

	private boolean copyFileViaRuntime(String src, String dest) 
	{
		String[] cmd = new String[] { "cat", "", ">", "" };
		cmd[1] = shellArg(src);
		cmd[3] = shellArg(dest);
		return execute(cmd);
	}

	private boolean copyFileViaIO(String src, String dest) 
	{
		InputStream input = null;
		FileOutputStream output = null;
		boolean copied = false;
		try
		{
			input = new FileInputStream(src);
			output = new FileOutputStream(dest, false);
			int n = 0;
			while((n = input.read()) != -1)
				output.write(n);
			// This is set only after the whole source was read without error.
			copied = true;
		}
		catch(IOException ex)
		{
		}
		finally
		{
			if(input != null)
				try
				{
					input.close();
				}
				catch(IOException ex){}
			if(output != null)
				try
				{
					output.flush();
					output.close();
				}
				catch(IOException ex)
				{
					//the copy is not reliable if the output could not be written out
					return false;
				}
		}
		return copied;
	}
	
	//convert character based file permission to numerical file permission
	//example: rwx r-x r-x = 755
	private String getNumericalPermission(String symbolicPermission)
	{
		int[] pers = new int[3];
		// Characters 0-2 add to the owner digit, 3-5 to the group digit and 6-8 to the other
		// digit. Any character besides r, w or x adds 0, and characters past index 8 are ignored.
		// Example: rwsr-xr-x gives 655.
		for(int i = 0; i < symbolicPermission.length(); i++)
		{
			int val = 0;
			switch(symbolicPermission.charAt(i))
			{
			case 'r':
				val = 4;
				break;
			case 'w':
				val = 2;
				break;
			case 'x':
				val = 1;
				break;
			}
			switch(i)
			{
				case 0:
				case 1:
				case 2:
					pers[0] += val;
					break;
				case 3:
				case 4:
				case 5:
					pers[1] += val;
					break;
				case 6:
				case 7:
				case 8:
					pers[2] += val;
					break;
			}
		}
		return String.format("%s%s%s", pers[0], pers[1], pers[2]);
	}
	
	//runs the command in a new process without root permissions
	private void executeForResultAsUser(String[] cmd)
	{
		Process process = null;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Only standard output is collected here, so errResult stays "".
		inputResult = errResult = "";
		try
		{
			process = Runtime.getRuntime().exec(cmd);
			int length = 0;
			InputStream is = process.getInputStream();
			//read the output before waiting so a full pipe cannot block the process
			while((length = is.read(temp)) != -1)
				stream.write(temp, 0, length);	
			process.waitFor();
		}
		catch(Exception ex)
		{
			G.log("exception in executing as user: ", ex.getMessage());
		}
		finally
		{
			if(process != null)
				process.destroy();
			try
			{
				stream.flush();
				inputResult = stream.toString();
				stream.close();
			}
			catch(IOException ex)
			{
			}
		}
	}
	
	private final class InputReader extends Thread
	{
		InputStream input;
		final byte[] temp = new byte[1024];
		private int count;
		public InputReader()
		{
			this.input = process.getInputStream();
		}
		
		public void run()
		{
			while(true)
			{
				synchronized(InputReader.this)
				{
					try
					{
						// The thread sleeps until notified, reads one batch into inputBuffer, then
						// notifies back. An interrupt ends the thread.
						InputReader.this.wait();
					}
					catch(InterruptedException ex)
					{
						return;
					}
				}
				readInputFully();
				synchronized(InputReader.this)
				{
					InputReader.this.notify();
				}
			}
		}
		
		private void readInputFully()
		{
			inputBuffer.delete(0, inputBuffer.length());
			count = 0;
			try
			{
				while(true)
				{
					count = input.read(temp);
					// A read that returns less than a full buffer is taken as the end of the
					// current output.
					if(count != 1024)
						break;
					String s = new String(temp);
					inputBuffer.append(s);
					G.log(s);
				}
				String s = new String(Arrays.copyOf(temp, count));
				inputBuffer.append(s);
				G.log(s);
				
			}
			catch(IOException ex) {}
		}
	}
	
	private final class ErrReader extends Thread
	{
		private BufferedInputStream err;
		private byte[] temp;
		private int count;		
		
		public ErrReader()
		{
			err = new BufferedInputStream(process.getErrorStream());
			temp = new byte[200];
		}
		
		public void run()
		{
			while(true)
			{
				synchronized(ErrReader.this)
				{
					try
					{
						ErrReader.this.wait();
					}
					catch(InterruptedException ex)
					{
						return;
					}
				}
				readInputFully();
				synchronized(ErrReader.this)
				{
					ErrReader.this.notify();
				}
			}
		}
		
		private void readInputFully()
		{
			count = 0;
			errBuffer.delete(0, errBuffer.length());
			try
			{
				while(true)
				{
					count = err.read(temp);
					if(count != 200)
						break;
					errBuffer.append(new String(temp));
				}
				// A read of -1 or 0 adds nothing to errBuffer.
				if(count > 0)
					errBuffer.append(new String(Arrays.copyOf(temp, count)));
			}
			catch(IOException ex)
			{
			}
		}
	}
	
	private boolean executeAsUser(String[] cmd)
	{
		Process process = null;
		try
		{
			process = Runtime.getRuntime().exec(cmd);
			// Success means exit code 0. Output from the child is not read.
			return process.waitFor() == 0;
		}
		catch(Exception ex)
		{
			return false;
		}
		finally
		{
			if(process != null)
				process.destroy();
		}
	}
	
	private class Awaker extends Thread
	{
		String result;
		String[] command;
		Awaker(String[] command)
		{
			this.command = command;
		}
		public void run() 
		{
			// This holds the process monitor while the command runs, then notifies the thread
			// waiting on process.
			synchronized(process)
			{			
				result = "";
				executeForResultAsRoot(command);
				result = inputResult;
				process.notify();
			}
		}		
	}
	
	private class Timer extends Thread
	{
		@Override
		public void run()
		{
			while(true)
			{
				synchronized(process)
				{
					try
					{
						// The main thread is woken only while it is in a timed wait and the error
						// stream has data.
						if(G.mainThread.getState() == State.TIMED_WAITING && errReader.available() != 0)
							process.notify();//tell the main thread it can continue
					}
					catch(IOException ex)
					{
						
					}
				}
			}
		}
	}
	
	class PostRunnable implements Runnable
	{
		@Override
		public void run() {
			G.log("posted");
			// The error stream is read before standard output.
			errResult = readInputStream(errReader);
			G.log("errresult ", errResult);
			inputResult = readInputStream(inputReader);
			G.log("executeforresultasroot ", inputResult);
		}
	}
}
