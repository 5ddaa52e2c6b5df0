/*
 * Fetches sticker categories for a user, either from a server or from a cached copy of an earlier
 * reply, and hands them to EllariaApplication before refreshing the chat or create-content pager
 * adapter. doInBackground may return the cache early if it is fresh. Otherwise it tries
 * getDataFromServer up to three times. On the first server attempt, any cached data is posted to
 * the UI thread so stickers appear while the request runs. parseStickers fills the shared
 * ellariaStickersArray for both paths, and onPostExecute publishes that list only when the task
 * returns true.
 */
package in.ellaria.stickers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.format.DateFormat;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import in.ellaria.EllariaApplication;
import in.ellaria.adapters.CreateContentPagerAdapter;
import in.ellaria.model.Sticker;
import in.ellaria.model.StickersCategory;
import in.ellaria.utils.CacheXmlJsonManager;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads sticker categories for a user, from the server or from a local cache, and on success
 * publishes them to EllariaApplication and refreshes whichever pager adapter it was built with.
 */
public class AsyncStickers extends AsyncTask<String, Void, Boolean> {
	
	private final String serverUrl = "https://app.stickers-api.example/deploy/2.7/cmd/";
	private final String STICKERS_CMD = "getStickers.php";
	private Context mContext;
	private ArrayList<StickersCategory> ellariaStickersArray;
	private StickersFragment.ChatStickersViewPagerAdapter chatStickersViewPagerAdapter;
	private CreateContentPagerAdapter createContentPagerAdapter;
	/**
	 * Counts calls to getDataFromServer across the task. Only the value 1 triggers the early cache
	 * post.
	 */
	public int retrayTimes = 0;
	private OkHttpClient client = Utils.getDefaultClient();
	private CacheXmlJsonManager cacheManager;
	private Handler mHandler;
    /**
     * Static, so it is shared by every instance. It is set at the start of doInBackground and
     * cleared in onPostExecute.
     */
    public static boolean isRuning=false;
	/**
	 * When true, doInBackground may return cached data without contacting the server, as long as
	 * the last update is under an hour old.
	 */
	public boolean forceCache = false;

	/**
	 * Used by the create-content screen. forceCache is false, so this task always goes to the
	 * server, though the first attempt still posts the cache to the UI first.
	 */
	public AsyncStickers(Handler mHandler, Context mContext,
			CreateContentPagerAdapter createContentPagerAdapter) {
		this.mHandler = mHandler;
		this.mContext = mContext;
		this.createContentPagerAdapter = createContentPagerAdapter;
		this.chatStickersViewPagerAdapter = null;
		ellariaStickersArray = new ArrayList<StickersCategory>();

		forceCache = false;

		retrayTimes = 0;
	}

	/**
	 * Used by the chat sticker pager. forceCache is true, so a cache less than an hour old is
	 * returned without a request.
	 */
	public AsyncStickers(Handler mHandler, Context mContext,
			StickersFragment.ChatStickersViewPagerAdapter chatStickersViewPagerAdapter) {
		this.mHandler = mHandler;
		this.mContext = mContext;
		this.chatStickersViewPagerAdapter = chatStickersViewPagerAdapter;
		ellariaStickersArray = new ArrayList<StickersCategory>();

		forceCache = true;

		retrayTimes = 0;

	}

	/**
	 * Compares the time since the stored "stickers_last_update" timestamp with 3600 seconds. With
	 * no stored value the default 0 makes the gap the whole epoch, so the result is true. A value
	 * saved 30 minutes ago gives 1800 seconds, which is false.
	 */
	private boolean shouldRefresh() {
		long lastUpdate = Utils.readLongFromSettings(mContext, "stickers_last_update",0);
		if (TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - lastUpdate) > (60 * 60)) {
			return true;
		} else {
			return false;
		}
	}

	
	@Override
	protected Boolean doInBackground(String... params) {
		isRuning = true;

		// params[0] is the user id. It names the cache file and is sent as "userId", and a null
		// value ends the task with false.
		if (params[0] != null) {
			try {
				cacheManager = new CacheXmlJsonManager(params[0],
						"stickers_v3", mContext);
				
				if (!shouldRefresh() && forceCache) {
					if (readFromCache(false)) {
						return true;
					}
				}

				// Three attempts with a 500 ms pause after each failure, including the last, so a
				// complete failure takes at least 1.5 seconds plus the request time.
				int counter = 0;

				while (counter < 3) {
					if(getDataFromServer(params[0])){
						return true;
					}
					else{
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							
						}
					}
					counter++;
				}

			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * Integer division drops milliseconds, so 1500 ms becomes 1 second.
	 */
	public long GetUnixTime() {

		return System.currentTimeMillis() / 1000;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		isRuning = false;

		// On false nothing is published, and anything posted earlier from the cache stays in
		// place.
		if (result) {
			EllariaApplication.getInstance().setEllariaStickersArray(
					ellariaStickersArray);
			if (chatStickersViewPagerAdapter != null) {
				chatStickersViewPagerAdapter.notifyDataSetChanged();
			}
			if (createContentPagerAdapter != null) {
				createContentPagerAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Returns true only when postResult is false and the cache parsed with at least one category.
	 * When postResult is true, the result is posted through mHandler and the method falls through
	 * to false, so the caller goes on to the server request.
	 */
	private boolean readFromCache(boolean postResult){
		if (cacheManager.isCacheFileExists()) {
			String result = cacheManager.loadCacheFileFromSdCard();
			if (parseStickers(ellariaStickersArray, result)) {
				if (postResult && mHandler != null) {
					// The copy is made so the UI keeps a snapshot while a later parse clears and
					// refills ellariaStickersArray on this worker thread.
					final ArrayList<StickersCategory> postedArray = new ArrayList<StickersCategory>(ellariaStickersArray);
					mHandler.post(new Runnable() {
	
						@Override
						public void run() {
							EllariaApplication.getInstance().setEllariaStickersArray(
									postedArray);
							if (chatStickersViewPagerAdapter != null) {
								chatStickersViewPagerAdapter.notifyDataSetChanged();
							}
							if (createContentPagerAdapter != null) {
								createContentPagerAdapter.notifyDataSetChanged();
							}
						}
					});
				} else {
					return true;
				}
			}
		}
		return false;
	}

	private boolean getDataFromServer(String params) {
		try {
			URL urlObject = new URL(serverUrl + STICKERS_CMD);
			retrayTimes++;

			// On the first attempt only, the cache is parsed and posted to the UI thread, so
			// cached stickers show while the request runs. The posted list is a copy, so a later
			// successful parse does not touch it.
			if (retrayTimes == 1) {
				readFromCache(true);
				
			}

			FormEncodingBuilder builder = new FormEncodingBuilder();
			// Form fields: version, device, userId, gender, language, country code and a local
			// timestamp formatted as yyyy-MM-dd HH:mm:ss.
			builder.add("version", EllariaApplication.getInstance().getVersion());
			builder.add("device", "and");

			if (params != null) {
				builder.add("userId", params);
			}

			String gender = UserInstance.getInstance().getmGender();

			// A missing gender or the "NO_TOKEN" marker is sent as an empty string, so the field
			// is always present.
			if (gender != null && !gender.equals("NO_TOKEN")) {
				builder.add("gender", gender);
			} else {
				builder.add("gender", "");
			}

			builder.add("local", Locale.getDefault().getLanguage());

			String countryCode = UserInstance.getInstance().getCountryCode();
			
			// An empty or null stored country code falls back to Utils.getUserCountry(). The field
			// is left out only if that also returns null.
			if (countryCode != null && !countryCode.equals("")) {

			} else {
				countryCode = Utils.getUserCountry();
			}

			if (countryCode != null) {
				builder.add("country_code", countryCode);
				Utils.Log("UpdateUserInfo", countryCode);
			}

			String date = (String) DateFormat.format("yyyy-MM-dd HH:mm:ss",
					new java.util.Date());
			builder.add("dateString", date);

			Request request = new Request.Builder().url(urlObject)
					.post(builder.build()).build();

			Response response = client.newCall(request).execute();
			// A non-2xx reply closes the body and throws an IOException, which the catch below
			// turns into a false result and another attempt.
			if (!response.isSuccessful()) {
				response.body().close();
				throw new IOException("Unexpected code " + response);
			}

			String result = response.body().string();

			// The raw reply and the current time are stored only after a successful parse, so a
			// reply with no categories neither overwrites the cache nor resets the one-hour
			// window.
			if (parseStickers(ellariaStickersArray, result)) {
				cacheManager.saveCacheToSdCard(result);
				Utils.saveLongToSettings(mContext, "stickers_last_update", new Date().getTime());

				return true;
			} else {
				return false;
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Parse the JSONObject from resultString and put all the sticker
	 * categories into categoriesArrayList
	 * 
	 * @param categoriesArrayList
	 *            - the ArrayList of StickersCategory objects to fill with the
	 *            stickers data
	 * @param resultString
	 *            - the String representation of JSONObject that contains all
	 *            needed data
	 * @return true if parsing succeeded and at least one category was found,
	 *         otherwise false
	 */
	private boolean parseStickers(
			ArrayList<StickersCategory> categoriesArrayList, String resultString) {
		try {

			JSONObject resultObj = new JSONObject(resultString);

			// Data is read only when "success" is present and true, and the categories sit under
			// data.stickers.
			if (resultObj.has("success") && resultObj.getBoolean("success")) {
				resultObj = resultObj.getJSONObject("data");
				JSONArray categories = resultObj.getJSONArray("stickers");
				// The list is cleared before filling, so the new content replaces any data from a
				// cache parse.
				categoriesArrayList.clear();
				for (int i = 0; i < categories.length(); i++) {
					JSONObject stickerCataegory = categories.getJSONObject(i);

					// Defaults for missing category keys: id 0, position 0, pixel size 1, price 0
					// and empty strings.
					int id = 0;
					int position = 0;
					int pixelSize = 1;
					double price = 0;

					String name = "";
					String storeString = "";
					String image = "";

					boolean shouldPurchase = false;

					ArrayList<Sticker> stickersArrayList = new ArrayList<Sticker>();

					if (stickerCataegory.has("id")) {
						id = stickerCataegory.getInt("id");
					}

					if (stickerCataegory.has("position")) {
						position = stickerCataegory.getInt("position");
					}

					if (stickerCataegory.has("pixel_size")) {
						pixelSize = stickerCataegory.getInt("pixel_size");
					}

					if (stickerCataegory.has("name")) {
						name = stickerCataegory.getString("name");
					}

					if (stickerCataegory.has("store_string")) {
						storeString = stickerCataegory.getString("store_string");
					}

					if (stickerCataegory.has("price")) {
						price = stickerCataegory.getDouble("price");
					}

					if (stickerCataegory.has("default_photo")) {
						image = stickerCataegory.getString("default_photo");
					}

					if (stickerCataegory.has("stickers")) {
						JSONArray stickers = stickerCataegory
								.getJSONArray("stickers");

						// should_purchase is read only when the category has a "stickers" array.
						// Any value above 0 means purchase is required.
						if (stickerCataegory.has("should_purchase")) {
							if (stickerCataegory.getInt("should_purchase") > 0) {
								shouldPurchase = true;
							} else {
								shouldPurchase = false;
							}
						}

						for (int j = 0; j < stickers.length(); j++) {
							JSONObject sticker = stickers.getJSONObject(j);

							// Unlike category keys, every sticker field is required. A missing one
							// throws a JSONException, which makes the whole parse return false.
							String content = sticker.getString("content");
							int type = sticker.getInt("type");

							int stickerId = sticker.getInt("id");
							float stickerPrice = (float) sticker.getDouble("price");

							int category = sticker.getInt("category");
							String imageFormat = sticker.getString("contentType");

							stickersArrayList.add(new Sticker(content, type,
									stickerPrice, category, imageFormat,
									stickerId));
						}
					}
					categoriesArrayList.add(new StickersCategory(id, pixelSize,
							name, position, price, shouldPurchase, storeString,
							image, stickersArrayList));
				}

				if (categoriesArrayList.size() > 0) {
					return true;
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}
	
}
