/*
 * Finds game crash dumps under the app's external files folder and sends them to an FTP server on
 * a background thread. init creates the single instance and the dump folder, and reloadFtpConfig
 * parses the host, account and password lists. hasDumpsToUpload then walks the folder, renames
 * each eligible .dmp file and queues it, and startUpload starts a DumpUploadTask that drains the
 * queue. Each dump is written under a .temp name, resumed from the server's partial size when
 * there is one, and renamed to its final path, after which the local file is deleted. Calls must
 * follow that order, since startUpload sends only what the last scan queued.
 */
package sgt.o8app.main;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;
import org.json.JSONArray;
import org.json.JSONException;

import app.util.DeviceInfo;
import app.util.Logger;
import org.apache.commons.net.ftp.FTPClient;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

/**
 * Game crash dump Uploader
 * */
public class CrashDumpUploader
{
    /**
     * Holds the one instance made by init. Every static method dereferences it, so init must run
     * before any of them.
     */
    @SuppressLint("StaticFieldLeak")
    private static CrashDumpUploader instance;

    private Context context = null;

    /**
     * Local root for dumps, set once by initDumpDir. Its text is stripped from each file's
     * absolute path to form the remote path under "/GameCrashDump".
     */
    private String dumpDir = null;

    /**
     * Set only by loadFtpConfig, and startUploadThread does nothing while it is false.
     */
    private boolean configLoaded = false;				//  FTP 設定是否已載入
    /**
     * Parallel arrays filled from JSON by loadFtpConfig. They are static, so they outlive the
     * instance, and the upload task reads only index 0 of each.
     */
    private static String[] ftpHosts;
    private static String[] ftpAccounts;
    private static String[] ftpPasswords;

    /**
     * scanDumps fills this on the caller's thread and DumpUploadTask polls it on its own thread,
     * so it is a concurrent queue.
     */
    private ConcurrentLinkedQueue<File> dumpQueue = new ConcurrentLinkedQueue<>();
    /**
     * Dumps larger than this, 5,242,880 bytes, are skipped by collectDumps and stay on disk
     * unqueued.
     */
    private final int maxDumpSize = 5*1024*1024;	// 5 MB
    /**
     * Appended in parentheses to each new dump name so dumps renamed within the same second still
     * differ. It advances on every rename attempt.
     */
    private int dumpCounter = 0;

    
    /**
     * Private, so it is reached only through init, which also creates the dump folder.
     */
    private CrashDumpUploader(Context context)
    {
    	this.context = context;
    	initDumpDir();
    }
    
    
    // =====================================================================
    
    
    private class DumpUploadTask implements Runnable
    {
    	/**
    	 * Each task owns its client, and each startUpload call makes a new task and thread, so
    	 * connections are never shared between tasks.
    	 */
    	private FTPClient ftp = new FTPClient();
        
    	/**
    	 * Moves the client into the directory part of path, creating missing folders on the way,
    	 * and returns false only when a folder can't be made.
    	 */
    	private boolean ensureRemoteDirs(String path, FTPClient f) throws IOException
        {
            // Keeps everything up to and including the last slash, so
            // "/GameCrashDump/game_12/a.temp" gives "/GameCrashDump/game_12/".
            String p = path.substring(0, path.lastIndexOf("/")+1);
            if ( !p.equalsIgnoreCase("/") )
            {
                // Tries the whole directory in one step first. The GBK bytes are re-read as
                // ISO-8859-1 so each byte travels as one unchanged char.
                if ( !f.changeWorkingDirectory(new String(p.getBytes("GBK"),"iso-8859-1")) )
                {
                    int start = 0;
                    int end = 0;
                    if ( p.startsWith("/") )
                        start = 1;
                    end = p.indexOf("/", start);
                    
                    // Walks one segment at a time relative to the current directory. For the
                    // example above it visits "GameCrashDump" and then "game_12", and it stops
                    // when indexOf finds no further slash and returns -1.
                    while( true )
                    {
                        String subDir = new String(path.substring(start, end).getBytes("GBK"),"iso-8859-1");
                        if ( !f.changeWorkingDirectory(subDir) )
                        {
                            // After a folder is created the client enters it, so the next segment
                            // is made beneath it.
                            if ( f.makeDirectory(subDir) )
                            {
                            	f.changeWorkingDirectory(subDir);
                            }
                            else
                            {
                                Logger.info("GameCrashDump", "創建遠端目錄失敗");
                                return false;
                            }
                        }
                        start = end+1;
                        end = p.indexOf("/", start);
                        if ( end <= start )
                            break;
                    }
                    
                }
            }
            return true;
        }
    	
    	/**
    	 * Counts the file as present only when the listing returns exactly one entry. Any error is
    	 * reported and treated as absent.
    	 */
    	private boolean remoteFileExists(String filePath)
    	{
    		boolean exist = false;
    		try
    		{
                FTPFile [] files = ftp.listFiles(new String(filePath.getBytes("GBK"),"iso-8859-1"));
                if ( files != null && files.length == 1 )
                    exist = true;
    		}
    		catch(Exception e)
    		{
                Logger.report("GameCrashDump", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " ,檢查 ftp 檔案失敗 Error:"+e.toString());
    		}
    		return exist;
    	}
    	
    	/**
    	 * Streams f to remoteFile from byte offset and logs progress in whole percents. It returns
    	 * the server's final reply from completePendingCommand, or false when no data stream
    	 * opens.
    	 */
    	private boolean uploadFile(String remoteFile, File f, FTPClient fc, long offset) throws IOException
	    {
            // One percent of the file, at least 1 byte so the divisions below never divide by
            // zero. A 250,000-byte file gives a step of 2,500, so process reads 2 after 5,000
            // bytes.
            long step = Math.max(f.length() / (long) 100, 1);
            long process = 0;
            long currentSize = 0;
            RandomAccessFile raf = new RandomAccessFile(f, "r");
            try
            {
            
            // For a resume, the server is told the restart point and the local file is seeked to
            // the same byte so both sides line up. Progress starts at the share already sent.
            if( offset > 0 )
            {
                fc.setRestartOffset(offset);
                process = offset / step;
                currentSize = offset;
                raf.seek(offset);
            }
            OutputStream out = fc.storeFileStream(new String(remoteFile.getBytes("GBK"),"iso-8859-1"));
            if ( out == null )
                return false;
            byte[] b = new byte[1024];
            int length = 0;
            while ((length = raf.read(b)) != -1) 
            {
                out.write(b, 0, length);
                currentSize = currentSize + length;
                
                // Logs only when the percent value changes, not on every 1 KB block.
                if( currentSize / step != process )
                {
                    process = currentSize / step;
                    Logger.info("GameCrashDump", "upload process:"+process);
                }

            }
            // The stream must be closed before completePendingCommand, which reads the server's
            // reply for the finished transfer.
            out.flush();
            out.close();
            return fc.completePendingCommand();
            }
            finally
            {
                // Closes the local file on every path, including the early return when no stream
                // opened.
                raf.close();
            }
	    }
    	
    	/**
    	 * Uploads localFile to remoteFile in passive binary mode, resuming a partial remote copy
    	 * when one is found.
    	 */
    	public boolean upload(String localFile, String remoteFile) throws IOException
        {
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            ftp.setControlEncoding("GBK");
            // When a path is given, the remote folders are made and entered first, and from here
            // on only the bare file name is used, relative to that folder.
            if(remoteFile.contains("/"))
            {
                String dir = remoteFile;
                remoteFile = remoteFile.substring(remoteFile.lastIndexOf("/")+1);
                if ( ensureRemoteDirs(dir,ftp) == false )
                    return false;
            }

            FTPFile[] files = ftp.listFiles(new String(remoteFile.getBytes("GBK"),"iso-8859-1"));
            // One match means an earlier attempt left a copy. Equal sizes count as done; otherwise
            // the upload resumes from the remote size, and if that fails the remote file is
            // deleted and sent again from byte 0.
            if ( files.length == 1 )
            {
                long remoteSize = files[0].getSize();
                File f = new File(localFile);
                long localSize = f.length();
                if( remoteSize == localSize )
                    return true;
                
                boolean result = uploadFile(remoteFile, f, ftp, remoteSize);
                if ( !result )
                {
                    if ( !ftp.deleteFile(remoteFile) )
                        return false;
                    result = uploadFile(remoteFile, f, ftp, 0);
                }
                return result;
            }
            
            // With no earlier copy, the whole file is sent from the start.
            return uploadFile(remoteFile, new File(localFile), ftp, 0);
        }
    	
    	/**
    	 * Connects with 15-second timeouts to the first host using the first account and password,
    	 * then sends queued dumps one by one until the queue is empty, and logs out.
    	 */
    	@Override
    	public void run()
    	{
    		try
    		{
	    		Logger.info("GameCrashDump", "FTP connect start");
	    		
	    		ftp.setConnectTimeout(15000);
	    		ftp.setDefaultTimeout(15000);
	    		ftp.setDataTimeout(15*1000);
	    		ftp.connect(ftpHosts[0]);

	    		ftp.login(ftpAccounts[0], ftpPasswords[0]);

                File f = null;
	    		while( !dumpQueue.isEmpty() )
	    		{
	    			f = dumpQueue.poll();
	    			// isEmpty and poll are separate steps, so poll can still return null, and the
	    			// loop then ends.
	    			if(f == null)
                    {
                        Logger.debug("GameCrashDump", "Dump file poll is null");
                        break;
                    }
	    			// A file deleted since the scan is skipped.
	    			if( !f.exists() )
                    {
                        Logger.debug("GameCrashDump", "Dump file("+f.getName()+") not exist");
                        continue;
                    }
	    			// Resets to the root, since ensureRemoteDirs walks relative paths from the
	    			// current directory.
	    			if ( ftp.changeWorkingDirectory("/") )
	    			{
		    			// With dumpDir ".../GameCrashDump" and file
		    			// ".../GameCrashDump/game_12/GameVersion_3/x.dmp", the remote path is
		    			// "/GameCrashDump/game_12/GameVersion_3/x.dmp".
		    			String remoteFilePath = "/GameCrashDump" + f.getAbsolutePath().replace(dumpDir, "");
		    			// A finished copy already on the server means this dump was sent before,
		    			// so only the local file is removed.
		    			if ( remoteFileExists(remoteFilePath) )
		    			{
		    				Logger.warn("GameCrashDump", "FTP file("+remoteFilePath+") is exist");
		    				f.delete();
		    				continue;
		    			}
		    			// The data goes to a .temp name and is renamed afterwards, so the .dmp
		    			// name appears on the server only after the transfer has succeeded.
		    			String tmpFileName = remoteFilePath.replace(".dmp", ".temp");
		    			Logger.info("GameCrashDump", "Upload FTP file("+tmpFileName+") , Size("+f.length()+")");
		    			
		    			// If the upload or the rename fails, the local file stays, so the next
		    			// scan queues it again.
		    			if( upload(f.getAbsolutePath(), tmpFileName) )
		    			{
		    				Logger.info("GameCrashDump", "Rename FTP file("+remoteFilePath+")");
		    				if( ftp.rename(tmpFileName, remoteFilePath) )
		    				{
                                f.delete();
                                Logger.report("GameCrashDump", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " ,上傳成功 , ftpFilePath("+remoteFilePath+") " + DeviceInfo.getInstance().getDescription());
		    				}
		    				else
                            {
                                Logger.report("GameCrashDump", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " ,rename 失敗 , ftpFilePath("+remoteFilePath+")");
                            }
		    			}
		    			else
                        {
                            Logger.report("GameCrashDump", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " ,upload 失敗 , ftpFilePath("+remoteFilePath+")");
                        }
	    			}
	    		}
        		
	    		Logger.info("GameCrashDump", "FTP disconnect");
	    		ftp.logout();
	    		ftp.disconnect();
    		}
    		catch (IOException e)
    		{
    			e.printStackTrace();
                Logger.report("GameCrashDump", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " ,上傳失敗 Error: "+e.toString());
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
                Logger.report("GameCrashDump", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " ,其他錯誤 Error: "+e.toString());
    		}
    		finally
    		{
    			// Disconnects here as well when an exception skipped the normal logout.
    			if ( ftp.isConnected() )
    			{
    				try
    				{
    					ftp.disconnect();
    				}
    				catch (IOException e)
    				{
    					e.printStackTrace();
    				}
    			}
    		}
    	}  	
    }
    
    
    // =====================================================================
    
    
    private File renameDump(File f)
    {
        // Builds a name from the game id, version, member id, time and counter and renames the
        // file in its own folder. It returns the new File, or the old one when no rename was
        // needed or renameTo failed.
        String p = f.getAbsolutePath();		// .../files/GameCrashDump/game_<id>/GameVersion_<version>/<dump>.dmp
        String[] pathArray = p.split("/");

        String gameID = "unknow";
        String gameVersion = "unknow";
        // Takes the text after each prefix, so ".../game_12/GameVersion_3/abc.dmp" gives gameID
        // "12" and gameVersion "3". Without such segments both stay "unknow".
        for( String path : pathArray )
        {
            if( path.contains("game_") )
            {
                gameID = path.replace("game_", "");
            }
            if ( path.contains("GameVersion_") )
            {
                gameVersion = path.replace("GameVersion_", "");
            }
        }

        String memberID = String.valueOf(ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID));

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.TAIWAN);
        String formatTime = sdf.format(new Date(System.currentTimeMillis()));

        // For member 555 and counter 0 this gives "12_3_555_<time>_sys(0).dmp".
        String newFileName = gameID + "_"
                        + gameVersion + "_"
                        + memberID + "_"
                        + formatTime + "_sys"
                        + "(" + dumpCounter + ")"
                        + ".dmp";

        // A name that already holds the game id, as one built here does, is kept, so a dump left
        // on disk across scans is renamed only once.
        if( !f.getName().contains(gameID) )
        {
            // Replaces every occurrence of the old name in the path string, not only the last
            // segment.
            String newFilePath = p.replace(f.getName(), newFileName);

            Logger.info("GameCrashDump", "File("+f.getName()+") rename to ("+newFilePath+")");

            File newFile = new File(newFilePath);
            if( f.renameTo(newFile) )
            {
                Logger.info("GameCrashDump", "Rename Result: true");
                f = newFile;
            }
            else
                Logger.warn("GameCrashDump", "Rename Result: false");

            dumpCounter++;
        }

        return f;
    }

    /**
     * Rebuilds the queue from scratch by clearing it and walking dumpDir. It returns true only
     * when at least one file was queued.
     */
    private boolean scanDumps()
    {
    	dumpQueue.clear();
    	File dirFile = new File(dumpDir);
    	
    	boolean hasDump = collectDumps(dirFile);
    	if ( dumpQueue.isEmpty() )
    		hasDump = false;

    	return hasDump;
    }
    
    
    // =====================================================================
    
    
    /**
     * 初始化<br>
     * 在有資料的時候呼叫 CrashDumpUploader.getDumpDir() 取出 dump dir 路徑
     * */
    public static void init(Context context)
    {
    	// Only the first call creates the instance, and contexts passed later are ignored.
    	if ( instance == null )
    		instance = new CrashDumpUploader(context);
    }
    
    private void initDumpDir()
    {
        // Dumps live in a "GameCrashDump" folder under the app's external files directory, created
        // here if it is missing.
        dumpDir = context.getExternalFilesDir(null)+"/GameCrashDump";
        
        File dir = new File(dumpDir);
        if ( !dir.exists() )
        	dir.mkdirs();
    }
    
    /**
     * Reads three JSON string arrays from ConfigSource, falling back to the built-in defaults, and
     * copies them into the static arrays. configLoaded becomes true only when all three parse.
     */
    private void loadFtpConfig()
    {
        String hosts = ConfigSource.getString("game_crash_dump_domain", "[ \"ftp.host1.example\", \"ftp.host2.example\", \"ftp.host3.example\", \"ftp.host4.example\", \"ftp.host5.example\", \"ftp.host6.example\", \"ftp.host7.example\", \"ftp.host8.example\", \"ftp.host9.example\" ]");
        String accounts = ConfigSource.getString("game_crash_dump_account", "[ \"account_one\", \"account_two\", \"account_two\", \"account_two\", \"account_two\", \"account_two\", \"account_two\", \"account_two\", \"account_one\" ]");
        String passwords = ConfigSource.getString("game_crash_dump_password", "[ \"<ftp-password-1>\", \"<ftp-password-2>\", \"<ftp-password-2>\", \"<ftp-password-2>\", \"<ftp-password-2>\", \"<ftp-password-2>\", \"<ftp-password-2>\", \"<ftp-password-2>\", \"<ftp-password-1>\" ]");

        try
        {
            JSONArray hostsArray = new JSONArray(hosts);
            ftpHosts = new String[hostsArray.length()];
            for(int i = 0; i < hostsArray.length(); i++)
            {
                String host = hostsArray.getString(i);
                ftpHosts[i] = host;
            }

            JSONArray accountsArray = new JSONArray(accounts);
            ftpAccounts = new String[accountsArray.length()];
            for(int i = 0; i < accountsArray.length(); i++)
            {
                String account = accountsArray.getString(i);
                ftpAccounts[i] = account;
            }

            JSONArray passwordsArray = new JSONArray(passwords);
            ftpPasswords = new String[passwordsArray.length()];
            for(int i = 0; i < passwordsArray.length(); i++)
            {
                String password = passwordsArray.getString(i);
                ftpPasswords[i] = password;
            }

            configLoaded = true;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            // A parse error at any step leaves configLoaded false, so startUpload does nothing.
            // Arrays parsed before the error keep their new contents.
            configLoaded = false;
            Logger.report("GameCrashDump", "GameCrashDump init Error! "+e.toString());
        }
    }
    
    /**
     * Depth-first walk that queues files whose name contains ".dmp" anywhere and whose size fits
     * maxDumpSize, renaming each first. It returns true if any file was queued here or in a
     * subfolder.
     */
    private boolean collectDumps(File dir)
    {
    	boolean hasDump = false;
    	File [] list = dir.listFiles();
    	// listFiles returns null for a missing or unreadable folder, which is treated as empty.
    	if ( list != null && list.length > 0 )
    	{
    		for( File f : list )
                {
                    if ( f.isDirectory() )
                    {
                        if( collectDumps(f) )
                        {
                            hasDump = true;
                        }
                    }
                    else if( f.isFile() && f.getName().contains(".dmp") )
                    {
                        if ( f.length() <= maxDumpSize )
                        {
                            f = renameDump(f);
                            dumpQueue.offer(f);
                            hasDump = true;
                        }
                    }
                }

    	}
    	return hasDump;
    }
    
    /**
     * Each call starts a new thread with its own task and FTP connection, and all of them drain
     * the shared queue.
     */
    private void startUploadThread()
    {
    	// Returns silently until reloadFtpConfig has parsed the settings.
    	if ( !configLoaded )
    		return;
    	
    	DumpUploadTask task = new DumpUploadTask();
    	Thread t = new Thread(task);
    	t.start();
    }
    
    /**
     * The only caller of loadFtpConfig, so it must run after init and before startUpload.
     */
    public static void reloadFtpConfig()
    {
    	instance.loadFtpConfig();
    }
    
    public static String getDumpDir()
    {
    	return instance.dumpDir;
    }
    
    /**
     * Also renames and queues the dumps it finds. Call it before startUpload, which sends only
     * what is queued.
     */
    public static boolean hasDumpsToUpload()
    {
    	return instance.scanDumps();
    }
    
    public static void startUpload()
    {
    	instance.startUploadThread();
    }

}
