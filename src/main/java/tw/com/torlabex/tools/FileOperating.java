/*
 * Picks one base directory for small app files and reads or writes whole files there as strings.
 * The constructor sets dir once. It uses the external public folder if the named file already
 * exists there. Otherwise it uses the internal files directory if the file exists there, and
 * otherwise falls back to the external folder. When external storage is not mounted, it uses
 * internal storage. Instance reads and writes resolve names against dir, while the static
 * login-type pair always uses the internal files directory. Reads strip all whitespace, and
 * failures are swallowed as null or false.
 */
package tw.com.torlabex.tools;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.util.EncodingUtils;

public class FileOperating {

	/**
	 * Base directory chosen by the constructor; FileWrite, FileRead and CreateFile join it with
	 * "/" and the file name.
	 */
	public String dir;
	public String appnameString;
	public String xUUID;

	public FileOperating(Context mCtx,String FilenameString) {
		
		if (isExtStorageWritable()) {
			String FileDir= getdirs(mCtx,1)+"/"+FilenameString;
			File Fcheck = new File(FileDir);
			// A file already present in the external folder wins, so data written there earlier
			// keeps being found.
			if(Fcheck.exists()){
				dir = getdirs(mCtx,1);
			}else{
				FileDir= getdirs(mCtx,2)+"/"+FilenameString;
				Fcheck = new File(FileDir);
				if(Fcheck.exists()){
					dir = getdirs(mCtx,2);
				}else{
					// The file exists in neither place yet, so new files will be created under
					// external storage.
					dir = getdirs(mCtx,1);
				}
			}
		} else {
			// External storage is not writable; use internal storage.
			dir = getdirs(mCtx,2);
		}

		
	}


	
	public static void SaveLoginType(Context mCtx,String Filename,String string) {
		File Dir = mCtx.getFilesDir();
		
		if (Dir != null){
			try{
				File f = new File(Dir + "/" + Filename);
				FileOutputStream outStream = new FileOutputStream(f);
				byte[] buffer = string.getBytes();
				// Bytes are written in the platform default charset, while reads decode as UTF-8;
				// any exception, such as a missing file, is silently ignored.
				try{outStream.write(buffer);}finally{outStream.close();}
			}catch(Exception e){}
		}
	}

	public static String ReadLoginType(Context mCtx,String Filename) {
		String res = null;
		File Dir = mCtx.getFilesDir();
		
		if (Dir != null){
			try{
				File f = new File(Dir + "/" + Filename);
				FileInputStream inputStream = new FileInputStream(f);
				try{
				// The buffer is sized by available() and filled with a single read call.
				int length = inputStream.available();
				byte[] buffer = new byte[length];
				inputStream.read(buffer);
				res = EncodingUtils.getString(buffer, "UTF-8");
				// Every whitespace character is removed, so stored text "ab c\n" is returned as
				// "abc".
				res=res.replaceAll("\\s*|\t|\r|\n", "");
				}finally{inputStream.close();}
			}catch(Exception e){}
		}
		return res;
	}
	
	//internal Dir = 2
	//External Dir = 1
	public static String getdirs(Context mCtx,int dirtype){
		
		// Type 1 yields the external storage root plus a hidden folder; any other type yields the
		// internal files directory; a null directory from the platform yields the literal "Error".
		String dirPath=null;
		
		if(1==dirtype){
			File sdDir = Environment.getExternalStorageDirectory();
			String PublicDir=".sdkvendor.example";
			if (sdDir != null) {
				dirPath=sdDir.toString()+"/"+PublicDir;
			}else{
				dirPath= "Error";
			}
		}
		else{
			File filesDir = mCtx.getFilesDir();
			if (filesDir != null) {
				dirPath=filesDir.toString();
			}else{
				dirPath= "Error";
			}
		}
		return dirPath;
	}

	
	public boolean FileWrite(String Filename,String string) {
		boolean written=false;

		// A null name or content skips the write and returns false.
		if(Filename!=null&&string!=null&&"Error"!=Filename&&"Error"!=string){
			// The result of CreateFile is ignored; if the directory or file could not be made, the
			// stream constructor throws and written stays false.
			CreateFile(Filename);		
			try{
				File f = new File(dir+"/"+Filename);
				FileOutputStream outStream = new FileOutputStream(f);
				byte[] buffer = string.getBytes();
				try{outStream.write(buffer);}finally{outStream.close();}
				written=true;
			}catch(Exception e){
			}
		}
		return written;
	}

	public String FileRead(String Filename) {
		String res=null;		
		
		try		
		{			
			File f = new File(dir+"/"+Filename);
			FileInputStream inputStream = new FileInputStream(f);
			try{
			int length = inputStream.available();
			byte [] buffer = new byte[length];
			 inputStream.read(buffer);
			res = EncodingUtils.getString(buffer, "UTF-8");  
			res=res.replaceAll("\\s*|\t|\r|\n", "");
			}finally{inputStream.close();}
		}catch(Exception e){
		}
		return res;
	}


	protected boolean CreateFile(String filename) {
		boolean exists=false;
		File path = new File(dir);
		if (!path.exists()) {
			// mkdir creates only the last path level, so the parent directory must already exist.
			path.mkdir();
		}
		String FileDir= dir+"/"+filename;
		File Fcheck = new File(FileDir);
		// Returns true when the file already existed or was just created, and false only when
		// createNewFile throws.
		if(!Fcheck.exists()){
			try {
				Fcheck.createNewFile();
				exists=true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}else{
			exists=true;
		}
		return exists;
	}


	
    /* Checks if external storage is available for read and write */
	protected boolean isExtStorageWritable() {
	    // Only MEDIA_MOUNTED counts as writable; a read-only mount returns false.
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	
}
