/*
 * Saves one string as a text file and reads it back, either directly or on a worker thread. The
 * save, load and exists methods each rebuild the same directory and file name, so a change to one
 * must be made in all three. The Thread subclass dispatches on SAVE or LOAD and hands load results
 * back through a Handler.
 */
package in.ellaria.utils;

import android.content.Context;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Stores one string per name and user in the app's own cache directory, which other apps can't
 * read (the handshake's copy holds upload keys). When that directory is unavailable, it uses a
 * "Cache" folder under external files.
 */
public class CacheXmlJsonManager
{

	/**
	 * Final ints with constant initializers are compile-time constants, which is what lets run()
	 * use them as case labels.
	 */
	private final int SAVE = 1;

	private final int LOAD = 2;

	private String fileName;

	private Context mContext;

	private String userID;

	public CacheXmlJsonManager(String userID, String name, Context mContext)
	{
		this.fileName = name;
		this.mContext = mContext;
		this.userID = userID;
	}

	/**
	 * Returns at once; the write happens on a new thread, and nothing reports when it ends or
	 * fails.
	 */
	public void saveInBackground(String s)
	{
		new doInBackground(SAVE, s, null).start();
	}

	public void loadInBackgroundIfExists(onResult result)
	{
		new doInBackground(LOAD, null, result).start();
	}


	/**
	 * FileWriter opens without append, so the whole earlier content is replaced; an IOException is
	 * only printed.
	 */
	public void saveCacheToSdCard(String file)
	{
		File dirMain = null;
		dirMain = mContext.getCacheDir();
		if (dirMain == null)
		{
			dirMain = new File(mContext.getExternalFilesDir(null), "Cache");
		}
		if (!dirMain.exists())
		{
			dirMain.mkdirs();
		}
		// Name "feed" and user id "42" give feed_42_xml.txt.
		String fileNameToSave = fileName + "_" + userID + "_xml.txt";
		File fileToWrite = new File(dirMain, fileNameToSave);
		try
		{
			FileWriter fileWriter = new FileWriter(fileToWrite);
			BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
			bufferedWriter.write(file);

			bufferedWriter.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}

	public String loadCacheFileFromSdCard()
	{
		File fileToLoad = null;
		File dirMain = null;
		dirMain = mContext.getCacheDir();
		if (dirMain == null)
		{
			dirMain = new File(mContext.getExternalFilesDir(null), "Cache");
		}
		if (dirMain.exists())
		{
			String fileNameToSave = fileName + "_" + userID + "_xml.txt";
			fileToLoad = new File(dirMain, fileNameToSave);
		}

		BufferedReader br;
		String result = null;
		try
		{
			br = new BufferedReader(new FileReader(fileToLoad));
			String line;
			String content = "";
			// Lines are joined with no separator, so line breaks in the saved string do not come
			// back: "a\nb" loads as "ab".
			while ((line = br.readLine()) != null)
			{
				content = content.concat(line);
			}
			br.close();

			result = content;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	// null when reading threw an IOException.
	return result;
	}


	/**
	 * False when either the directory or the file is missing.
	 */
	public boolean isCacheFileExists()
	{
		File fileToCheck = null;
		File dirMain = null;
		dirMain = mContext.getCacheDir();
		if (dirMain == null)
		{
			dirMain = new File(mContext.getExternalFilesDir(null), "Cache");
		}
		if (dirMain.exists())
		{
			String fileNameToSave = fileName + "_" + userID + "_xml.txt";
			fileToCheck = new File(dirMain, fileNameToSave);
		}
		if (fileToCheck == null)
		{
			return false;
		}
		else
		{
			return fileToCheck.exists();
		}
	}

	public interface onResult
	{
		void result(boolean isSuccess, String xml);
	}

	/**
	 * Inner class, so run() calls the outer manager's methods with its name and user id.
	 */
	public class doInBackground extends Thread
	{

		private int workType;

		private String data;

		private onResult callback;

		private Handler handler;

		public doInBackground(int workType, String data, onResult callback)
		{
			this.workType = workType;
			this.data = data;
			this.callback = callback;
			// new Handler() binds to the Looper of the thread building this worker, the caller of
			// saveInBackground or loadInBackgroundIfExists; that thread must have a Looper, such
			// as the main thread, or the constructor throws.
			handler = new Handler();
		}

		@Override
		public void run()
		{
			super.run();
			switch (workType)
			{
				case SAVE:
					saveCacheToSdCard(data);
					break;
				case LOAD:
					// true here means only that the file existed: a read that hit an IOException
					// still reports true with a null string.
					if (isCacheFileExists())
					{
						final String xml = loadCacheFileFromSdCard();
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								// The file is read on this background thread; only the result
								// is delivered on the handler's thread.
								callback.result(true, xml);

							}
						});
					}
					else
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								callback.result(false, null);
							}
						});
					}
					break;
			}

		}
	}
}
