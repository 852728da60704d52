/*
 * Shows a crash screen and, when its report button is pressed, packs the crash data into a zip in
 * the cache directory and sends it by FTP on a background thread. onCreate reads the native dump
 * path, a UUID and the Java stack trace from intent extras. The click handler runs tryUploadFTP,
 * which writes the stack trace to a file, zips it with the dump and the operation log, deletes
 * those sources and passes the zip to ftpUploadCPPTrace. That thread uploads the zip, deletes it
 * and then kills the app process. ftpUploadJAVATrace uploads only the stack-trace file.
 */
package com.lanrovio.wuxianshenhua;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class CrashHandler extends Activity
{
	public static final String TAG = "CrashHandler";

	/**
	 * Set from intent extras in onCreate and read later by tryUploadFTP and the upload threads;
	 * getStringExtra gives null when an extra is absent.
	 */
	public String dumppath = "";
	public String uuid = "";
	public String log = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.i("wuxianshenhuadump","crashhandler create!");
		super.onCreate(savedInstanceState);

		setTitle(R.string.crash_title);
		setContentView(R.layout.crashhandler);

		final Button button = findViewById(R.id.report);

		dumppath = getIntent().getStringExtra("dumppath");

		uuid = getIntent().getStringExtra("UUID");

		log = getIntent().getStringExtra("JAVAStackTrace");
		
		Log.i("wuxianshenhuadump", "b?:" + (button == null));
		// Each click starts a new AsyncTask with an empty background step, so onPostExecute does
		// the zip work on the main thread and starts the upload. The activity finishes as soon as
		// tryUploadFTP returns, while the FTP thread may still be running.
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
				{
					protected Void doInBackground(Void[] params)
					{
						return null;
					}
	
					protected void onCancelled()
					{
					}
	
					protected void onPostExecute(Void result)
					{
						tryUploadFTP();
						CrashHandler.this.finish();
					}
				};
				task.execute();
				// Cancels the task if it has not finished 3000 ms after the click. A cancelled
				// AsyncTask calls onCancelled instead of onPostExecute, so in that case no upload
				// starts and the activity stays open.
				button.postDelayed(new Runnable()
				{
					public void run()
					{
						if (task.getStatus() != AsyncTask.Status.FINISHED)
							task.cancel(true);
					}
				}
				, 3000L);
			}
		});
		// Registered with the application object here and removed in onDestroy, so the two calls
		// must stay paired.
		MyApplication.getInstance().addActivity(this);
	}

	protected void onDestroy()
	{
		super.onDestroy();
		MyApplication.getInstance().removeActivity(this);
	}

	/**
	 * Used as both the copy buffer size and the read length for every zip entry.
	 */
	private static final int BUFF_SIZE = 10240;
	
	/**
	 * Returns false only when ftpUploadCPPTrace throws while starting its thread. The upload runs
	 * later on that thread, so true does not mean the file reached the server. Zip failures escape
	 * as RuntimeException rather than a false result.
	 */
	boolean tryUploadFTP()
	{
		boolean result = true;
		String cachePath = this.getCacheDir().getAbsolutePath();

		// Guarantees a trailing slash so names can be appended directly: a cache dir of /x/cache
		// and UUID abc give /x/cache/abc.zip.
		if (!cachePath.endsWith("/"))
		{
			cachePath += "/";
		}
		
		//将log写到文件
		try{
			// A failure here is only printed and does not stop the zip and upload steps.
			FileOutputStream fout = new FileOutputStream(cachePath + uuid +getString(R.string.crash_java_jmp));
			byte [] bytes = log.getBytes();
			fout.write(bytes);
			fout.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		BufferedInputStream bis = null, jbis = null;
		byte[] buf = new byte[BUFF_SIZE];
		int size = 0;
		//cpp错误文件
		File dmpFile = new File(dumppath);
		//java错误文件
		File jmpFile = new File(cachePath + uuid +getString(R.string.crash_java_jmp));
		//操作日志
		File logFile = new File(this.getFilesDir().getPath() + "/loc.log");
		File zipFile;
		
		try
		{
			// The zip is named after the UUID, and the same name is later used as the remote file
			// name.
			zipFile = new File(cachePath + uuid + ".zip");
			fos = new FileOutputStream(zipFile);
			// Each of the three sources is added only if it exists, under its bare file name, so
			// the zip holds between zero and three entries.
			zos = new ZipOutputStream(new BufferedOutputStream(fos));

			// cpp错误处理
			if (dmpFile.exists())
			{
				FileInputStream dmpfileIn = new FileInputStream(dmpFile);
				bis = new BufferedInputStream(dmpfileIn, BUFF_SIZE);
				ZipEntry entry = new ZipEntry(dmpFile.getName());
				zos.putNextEntry(entry);
				// Reads straight from the file stream in chunks of up to BUFF_SIZE bytes; read
				// returns -1 at end of file, which ends the copy.
				while ((size = dmpfileIn.read(buf, 0, BUFF_SIZE)) != -1)
				{
					zos.write(buf, 0, size);
				}
				zos.flush();
				zos.closeEntry();
				dmpfileIn.close();
			}
			//java错误处理
			if (jmpFile.exists())
			{
				FileInputStream jmpfileIn = new FileInputStream(jmpFile);
				jbis = new BufferedInputStream(jmpfileIn, BUFF_SIZE);
				ZipEntry entry = new ZipEntry(jmpFile.getName());
				zos.putNextEntry(entry);
				while ((size = jmpfileIn.read(buf, 0, BUFF_SIZE)) != -1)
				{
					zos.write(buf, 0, size);
				}
				zos.flush();
				zos.closeEntry();
				jmpfileIn.close();
			}
			//日志处理
			if (logFile.exists())
			{
				FileInputStream logfileIn = new FileInputStream(logFile);
				jbis = new BufferedInputStream(logfileIn, BUFF_SIZE);
				ZipEntry entry = new ZipEntry(logFile.getName());
				zos.putNextEntry(entry);
				while ((size = logfileIn.read(buf, 0, BUFF_SIZE)) != -1)
				{
					zos.write(buf, 0, size);
				}
				zos.flush();
				zos.closeEntry();
				logfileIn.close();
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		finally
		{
			try
			{
				if (null != bis)
				{
					bis.close();
				}
				if (null != jbis)
				{
					jbis.close();
				}
				// finish completes the archive's trailing directory before the stream is closed.
				if (null != zos)
				{
					zos.finish();
					zos.close();
				}
				Log.i("zip", "ZIP Dump Finished!");
			}
			catch (IOException e)
			{
				Log.i("zip", "ZIP Dump Failed!");
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
		// 删除dmp文件、java错误文件和操作日志
		dmpFile.delete();

		jmpFile.delete();

		logFile.delete();
		
		// Runs after the three source files are deleted, so the zip is the only remaining copy of
		// the report.
		try
		{
			Log.i("zip", "Uploading Dump Zip File!");
			// 上传到FTP
			final String retValue = ftpUploadCPPTrace(getString(R.string.crash_ftp_url),getString(R.string.crash_ftp_port),getString(R.string.crash_ftp_username),getString(R.string.crash_ftp_password),
					getString(R.string.crash_ftp_remotepath),uuid + ".zip",zipFile);
			// ftpUploadCPPTrace returns "0" immediately, and that value is used here as the log
			// tag.
			Log.i(retValue,"ftpUpload se");
		}
		catch (Exception ex)
		{
			result = false;
			Log.i("0","ftpUpload failed");
			ex.printStackTrace();
		}
		return result;
	}
	
    /**
     * Starts a thread and returns "0" immediately. The thread's own retValue serves only as a log
     * tag and is never returned. The file must be fully written before this is called.
     */
    public String ftpUploadCPPTrace(final String url, final String port, final String userName, final String password,
            final String remotePath, final String fileName, final File file) {

        Thread thread = new Thread() {
            public void run() {
                FTPClient ftpClient = new FTPClient();
                String retValue = "0";

                // The port is parsed with Integer.parseInt, so a non-numeric value throws
                // NumberFormatException, which this IOException handler does not catch. The
                // finally block still disconnects.
                try {
                    // 连接
                    ftpClient.connect(url, Integer.parseInt(port));
                    Log.i(retValue,"ftpClient.connect secc!");
                    
                    boolean isSuccess = ftpClient.login(userName, password);
                    int replyCode = ftpClient.getReplyCode();

                    // Upload proceeds only if login returned true and the last reply is a 2xx
                    // code. Otherwise nothing is sent, but control still falls through to delete
                    // the zip and kill the process.
                    if (!isSuccess || !FTPReply.isPositiveCompletion(replyCode)) {
                        retValue = "0";
                        Log.i("0","ftpUpload failed!");
                    } else {
                        ftpClient.changeWorkingDirectory(remotePath);
                        ftpClient.setBufferSize(2048);
                        // Binary type keeps the zip bytes unchanged, and passive mode has the
                        // client open the data connection to the server.
                        ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
                        ftpClient.enterLocalPassiveMode();

                        //判断zip文件是否存在
        				if (file.exists()) {
        					FileInputStream fis = new FileInputStream(file);
                        	Log.i(retValue,"FileInputStream secc!");
                        	try {
                        		if (ftpClient.storeFile(fileName, fis)) {
                        			Log.i(retValue,"ftpClient.storeFile secc!");
                        		}
                        	} finally {
                        		fis.close();
                        	}
                        	// Set to "1" whether or not storeFile reported success.
                        	retValue = "1";
                        	Log.i("1","ftpUpload secceed!");
        				} else {
        					retValue = "1";
        					Log.i(retValue,"Dump Zip File is not Exist!");
        					// Returning here still runs the finally disconnect but skips the zip
        					// deletion and process kill below.
        					return;
        				}
                    }
                } catch(IOException e) {
                    e.printStackTrace();
                    retValue = "1";
                    Log.i("1","ftpUpload Failed!FTP Client Error");
                    // Rethrowing ends the thread, so after an I/O failure the zip is kept and the
                    // process is not killed.
                    throw new RuntimeException("FTP Client Error .", e);
                }finally{
                	try {
                		//断开FTP
						ftpClient.disconnect();
						Log.i(retValue,"ftpClient Disconnect Secceed!");
					} catch (IOException e1) {
						e1.printStackTrace();
						Log.i(retValue,"ftpUpload Disconnect Failed!FTP Disconnect Exception!");
	                    throw new RuntimeException("FTP Disconnect Exception!", e1);
					}
                }
                //删除zip文件并杀进程
				while (!file.delete() || file.exists()){
					Log.i("1","file.delete failed!");
				}
				
				android.os.Process.killProcess(android.os.Process.myPid());
            }
        };

        thread.start();

        return "0";
    }
	
    /**
     * Uploads only the stack-trace file, unzipped, on its own thread and returns "0" immediately.
     * It sets UTF-8 for the control channel instead of binary type, deletes the local file only
     * after login and upload, and does not kill the process.
     */
    public String ftpUploadJAVATrace(final String url, final String port, final String userName, final String password,
            final String remotePath, final String fileName) {

        Thread thread = new Thread() {
            public void run() {
                FTPClient ftpClient = new FTPClient();
                String retValue = "0";

                try {
                    // 连接
                    ftpClient.connect(url, Integer.parseInt(port));

                    boolean isSuccess = ftpClient                            
                            .login(userName, password);
                    int replyCode = ftpClient.getReplyCode();

                    if (!isSuccess || !FTPReply.isPositiveCompletion(replyCode)) {
                        retValue = "0";
                        Log.i("0","ftpUpload failed!");
                    } else {
                        ftpClient.changeWorkingDirectory(remotePath);
                        ftpClient.setBufferSize(2048);
                        ftpClient.setControlEncoding("UTF-8");
                        ftpClient.enterLocalPassiveMode();

                        String cachePath = getCacheDir().getAbsolutePath();

                        if (!cachePath.endsWith("/")) {
                            cachePath += "/";
						}
                        // Rebuilds the same path that tryUploadFTP writes to, so uuid must already
                        // be set from the intent.
                        FileInputStream fis = new FileInputStream(cachePath + uuid +getString(R.string.crash_java_jmp));

                        try {
                            ftpClient.storeFile(fileName, fis);
                        } finally {
                            fis.close();
                        }
                        
                        retValue = "1";
                        // 删除本地文件
                        File file = new File(cachePath + uuid +getString(R.string.crash_java_jmp));
                        file.delete();
                    }
                } catch(IOException e) {
                    e.printStackTrace();
                    Log.i(retValue,"ftpUpload failed!");
                    throw new RuntimeException("ftpUpload failed!", e);
                }
                finally{
                	try {
						ftpClient.disconnect();
					} catch (IOException e) {
						e.printStackTrace();
						Log.i(retValue,"ftpUpload failed !");
	                    throw new RuntimeException("ftpUpload failed !", e);
					}
                }
            }
        };

        // 启用线程
        thread.start();

        return "0";
    }
}
