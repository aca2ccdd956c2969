/*
 * Central app state shared by the screens. It loads filter lists, featured articles and search
 * results through a lazily created CMSClient, and keeps each filter item's Checked flag in step
 * with SharedPreferences through the change listener it registers. Search results and the local
 * download catalog feed two SearchResultAdapter instances, and changes are announced to registered
 * listeners as integer codes through notifyChanged. The local catalog is a map keyed by item id
 * that is read once from a private serialized file and rewritten whole on each change. A user UUID
 * kept in preferences is set up by the startup check in the constructor, passed to server calls
 * and used to name the download folder.
 */
package com.ey.apps.android.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.ey.apps.android.AlertActivity;
import com.ey.apps.android.Global;
import com.ey.apps.android.MainActivity;
import com.ey.apps.android.R;
import com.ey.apps.android.RegistActivity;
import com.ey.apps.android.utils.Constants;
import com.ey.apps.android.view.SearchResultAdapter;
import com.flurry.android.FlurryAgent;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Listens to its own default preferences so that toggling a filter checkbox elsewhere updates the
 * cached FilterItem objects without a reload.
 */
public class Model implements IModel, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Cache file in the app's private storage, opened with openFileInput and openFileOutput, that
     * holds the serialized local catalog; getCacheFilePath returns this name.
     */
    public static final String DOWNLOAD_LIST_FILENAME = "download.cache";

    public static final String SP_UUID = "uuid";
    public static final String SP_VERSION = "version";

    /**
     * Change codes delivered to listeners through notifyChanged; SplashTask publishes QUERY_INIT,
     * QUERY_START and QUERY_DONE in that order.
     */
    public static final int QUERY_INIT = 2;
    public static final int QUERY_START = 3;
    public static final int QUERY_DONE = 4;
    public static final int CHANGE_LIBRIRYTYPE = 5;
    public static final int SEARCH_ADATER_NUMBER_CHANGED = 1;
    public static final int DOWNLOAD_DONE = 6;
    public static final int FEATURED_ARTICLE_DOWNLOADED = 34;
    public static final int BY_COUNTRY_DOWNLOADED = 34;

    public static final int SOURCE_SEARCH = 0;
    public static final int SOURCE_DOWNLOAD = 1;

    /**
     * Local status values act as bit flags in getLocalSearchItemsByType: STATUS_POOL 3 is
     * PENDING|DOWNLOAD, STATUS_LOCAL 6 is DOWNLOAD|ARCHIVE and STATUS_ALL 7 covers all three
     * single bits.
     */
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_DOWNLOAD = 2;
    public static final int STATUS_POOL = 3;
    public static final int STATUS_ARCHIVE = 4;
    public static final int STATUS_LOCAL = 6;
    public static final int STATUS_ALL = 7;


    private CMSClient mClient = null;
    private UUID mUserID = null;
    /**
     * Cached registration status; null means not yet asked, and getUserStatus queries the client
     * only then or when forced.
     */
    private Boolean mUserRegisted = null;
    /**
     * Starts as an empty map, unlike the other filter maps, so the emptiness checks in
     * getCountries and loadCountries decide when to fetch.
     */
    private Map<String, FilterItem> countries = new LinkedHashMap<String, FilterItem>();
    /**
     * Null until their getters fetch them on first use; they are then kept for the life of this
     * object.
     */
    private Map<String, FilterItem> mInsights = null;
    private Map<String, FilterItem> mIndustries = null;
    private Map<String, FilterItem> mServices = null;
    private Map<String, FilterItem> mTopics = null;
    private List<SearchItem> featuredItems;
    private SearchResultAdapter<SearchItem> mSearchAdapter = null;
    private SearchResultAdapter<SearchItem> mLocalAdapter = null;


    private int mDownlaodType = STATUS_DOWNLOAD;

    private ArrayList<OnModelChangeListener> changeListenerList = null;

    private final Context mCtx;

    private final Resources mRes;

    private SharedPreferences mSharedPref;

    private ISearchResult mCurrentSearchItem = null;

    private int mSource = SOURCE_SEARCH;

    public int pdfCurrentPage;

    /**
     * Local download catalog keyed by item id; null until getLocalItems reads it from the cache
     * file, and written back whole on each change.
     */
    private HashMap<String, SearchItem> mLocalItems = null;
    private MainActivity mMainActivity;

    /**
     * Zero-length array handed to toArray, which then allocates a correctly sized array on each
     * call, so this one is never written to.
     */
    private String[] strs = new String[0];

    /**
     * The preference listener is registered before doStartupCheck, and the startup check runs last
     * so mUserID is loaded or generated before any client call passes it.
     */
    public Model(Context ctx) {
        changeListenerList = new ArrayList<OnModelChangeListener>();
        mCtx = ctx;
        mMainActivity = null;
        mRes = ctx.getResources();
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(mCtx);
        mSharedPref.registerOnSharedPreferenceChangeListener(this);
        mIntializing = false;
        doStartupCheck();
    }

    /**
     * Mirrors a changed filter checkbox preference into the matching FilterItem's Checked flag,
     * taking the id as everything after the first underscore in the key. Industry and topic items
     * are looked up by map key, and calling their getters also rereads every item's flag from
     * preferences. Countries are found by scanning for a matching Id, keeping the last match, and
     * the change is logged to Flurry as the item name mapped to Selected or Deselected. Keys with
     * other prefixes are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {

        if (key.startsWith(FilterItem.KEY_INDUSTRIES_PREFIX)) {
            String id = key.substring(key.indexOf("_") + 1);
            boolean checked = sp.getBoolean(key, false);
            FilterItem item = getIndustries().get(id);
            if (item != null) {
                item.Checked = checked;
            }
        } else if (key.startsWith(FilterItem.KEY_TOPICS_PREFIX)) {
            String id = key.substring(key.indexOf("_") + 1);
            boolean checked = sp.getBoolean(key, false);
            FilterItem item = getTopics().get(id);
            if (item != null) {
                item.Checked = checked;
            }

        } else if (key.startsWith(FilterItem.KEY_COUNTRIES_PREFIX)) {
            String id = key.substring(key.indexOf("_") + 1);
            boolean checked = sp.getBoolean(key, false);
            FilterItem item = null;

            for (FilterItem itemCheck : countries.values()) {
                if (itemCheck.Id.equals(id)) {
                    item = itemCheck;
                }
            }

            if (item != null) {

                item.Checked = checked;
                Hashtable<String, String> flurryMap = new Hashtable<String, String>();
                if (checked)
                    flurryMap.put(item.Name, "Selected");
                else {
                    flurryMap.put(item.Name, "Deselected");
                }
                FlurryAgent.logEvent(Constants.FLURRY_VISIT_BY_COUNTRY_SPECIFIC, flurryMap);

            }
        }

    }

    /**
     * This initializer runs before the constructor body, which sets the flag to false before
     * doStartupCheck, so notifications go out from then on.
     */
    private boolean mIntializing = true;

    /**
     * Calls each listener synchronously on the calling thread, which may be a worker thread
     * (loadCountries) or the UI thread (SplashTask progress, loadFeaturedItems).
     */
    public void notifyChanged(int changeField) {
        if (!mIntializing)
            for (IModel.OnModelChangeListener l : changeListenerList) {
                l.onChanged(changeField);
            }
    }

    @Override
    public void addModelChangeListerner(OnModelChangeListener l) {
        changeListenerList.add(l);
    }

    @Override
    public void removeModelChangeListerner(int index) {
        // Removes by position in registration order, unlike the overload below, which removes by
        // identity.
        changeListenerList.remove(index);
    }

    @Override
    public void removeModelChangeListerner(OnModelChangeListener l) {
        changeListenerList.remove(l);
    }

    public MainActivity getMainActivity() {
        return mMainActivity;
    }

    public void setMainActivity(MainActivity ma) {
        this.mMainActivity = ma;
    }

    public Context getContext() {
        return mCtx;
    }

    public Resources getResources() {
        return mRes;
    }

    public String getCacheFilePath() {
        return DOWNLOAD_LIST_FILENAME;
    }

    /**
     * Creates the client on first use and reuses it for every later call.
     */
    public CMSClient getClient() {
        if (mClient == null) {
            mClient = new CMSClient();
        }
        return mClient;
    }

    @Override
    public boolean getUserStatus() {
        return getUserStatus(false);
    }


    @Override
    public boolean getUserStatus(boolean forceQuery) {
        if ((mUserRegisted == null) || forceQuery) {
            mUserRegisted = getClient().getUserStatus(mUserID);
        }
        return mUserRegisted;
    }

    /**
     * Fetches only when the map is empty and loadfromServer is true. Fetched countries default to
     * checked when no preference exists, whereas the other filters default to unchecked. With
     * false it returns whatever is loaded, possibly the empty initial map.
     */
    public Map<String, FilterItem> getCountries(boolean loadfromServer) {
        if (((countries == null) || (countries.size() == 0)) && loadfromServer) {
            countries = getClient().getCountries();
            for (FilterItem item : countries.values()) {
                item.Checked = preferenceGet(item.getKey(), true);
            }
        }

        return countries;
    }

    /**
     * Fetches countries on a new thread when none are loaded, then notifies BY_COUNTRY_DOWNLOADED
     * from that same worker thread.
     */
    public void loadCountries() {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Countries are fetched only if none are loaded, but the checked flags are always
                // refreshed from preferences.
                if (((countries == null) || (countries.size() == 0))) {
                    countries = getClient().getCountries();
                }
                for (FilterItem item : countries.values()) {
                    item.Checked = preferenceGet(item.getKey(), true);
                }
                notifyChanged(BY_COUNTRY_DOWNLOADED);
            }
        };
        new Thread(runnable).start();

    }

    public List<SearchItem> getFeaturedItems() {
        return featuredItems;
    }

    /**
     * Fetches featured articles on a worker thread, then merges local download status and notifies
     * on the UI thread through mMainActivity, so setMainActivity must have been called first. A
     * null fetch result leaves the field null and sends no notification.
     */
    public void loadFeaturedItems() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                featuredItems = getClient().getFeaturedArticles();
                if (featuredItems != null) {
                    Runnable fillFeaturedItems = new Runnable() {
                        @Override
                        public void run() {

                            // Each featured item that also appears in the local catalog gets its
                            // local status and, if it has none, its preview image, so the list can
                            // show download state.
                            for (SearchItem item : featuredItems) {
                                HashMap<String, SearchItem> localItems = getLocalItems();
                                if (localItems.containsKey(item.getId())) {
                                    SearchItem l = localItems.get(item.getId());
                                    if (item.getId().equalsIgnoreCase(l.getId())) {
                                        item.setLocalStatus(l.getLocalStatus());
                                        if (item.getPreviewDrawable() == null) {
                                            item.setPreviewDrawable(l.getPreviewDrawable());
                                        }
                                    }
                                }
                            }

                            notifyChanged(FEATURED_ARTICLE_DOWNLOADED);
                        }
                    };
                    mMainActivity.runOnUiThread(fillFeaturedItems);
                }
            }
        };
        new Thread(runnable).start();

    }

    /**
     * Each of these getters fetches its map once, then on every call resets each item's Checked
     * flag from preferences with a default of false.
     */
    public Map<String, FilterItem> getInsights() {
        if (mInsights == null) {
            mInsights = getClient().getInsights();
        }

        for (FilterItem item : mInsights.values()) {
            item.Checked = preferenceGet(item.getKey(), false);
        }

        return mInsights;
    }

    public Map<String, FilterItem> getIndustries() {
        if (mIndustries == null) {
            mIndustries = getClient().getIndustries();
        }
        for (FilterItem item : mIndustries.values()) {
            item.Checked = preferenceGet(item.getKey(), false);
        }

        return mIndustries;
    }

    public Map<String, FilterItem> getServices() {
        if (mServices == null) {
            mServices = getClient().getServices();
        }

        for (FilterItem item : mServices.values()) {
            item.Checked = preferenceGet(item.getKey(), false);
        }

        return mServices;
    }

    public Map<String, FilterItem> getTopics() {
        if (mTopics == null) {
            mTopics = getClient().getTopics();
        }

        for (FilterItem item : mTopics.values()) {
            item.Checked = preferenceGet(item.getKey(), false);
        }

        return mTopics;
    }

    @Override
    public List<SearchItem> querySearchResult() {

        // Builds the id arrays from the filters' current Checked flags. Countries are read without
        // fetching, so they must already be loaded, as SplashTask does with getCountries(true), or
        // no country ids are sent.
        String[] industries = getCheckedIDs(getIndustries());
        String[] topics = getCheckedIDs(getTopics());
        String[] countriesChecked = getCheckedIDs(getCountries(false));
        boolean showArticles = preferenceGet(FilterItem.KEY_CONTENT_TYPE_ARTICLES, true);
        boolean showVideos = preferenceGet(FilterItem.KEY_CONTENT_TYPE_VIDEOS, true);

        List<SearchItem> list = getClient().getDownloads(industries, null, null, topics, countriesChecked);
        List<SearchItem> returnList = new ArrayList<SearchItem>();
        // Walks the server list backwards, so the result comes out in reverse server order. PDF
        // items are kept if articles are shown, videos if videos are shown, and every other type
        // is dropped.
        for (int i = (list.size() - 1); i >= 0; i--) {
            SearchItem item = list.get(i);
            switch (item.getFileType()) {
                case SearchItem.FILE_TYPE_PDF:
                    if (showArticles) {
                        returnList.add(item);
                    }
                    break;
                case SearchItem.FILE_TYPE_VIDEO:
                    if (showVideos) {
                        returnList.add(item);
                    }
                    break;
                default:
                    break;
            }
        }

        // Copies local status and any missing preview image from the local catalog onto matching
        // results, the same merge loadFeaturedItems does.
        for (SearchItem item : returnList) {
            HashMap<String, SearchItem> localItems = getLocalItems();
            if (localItems.containsKey(item.getId())) {
                SearchItem l = localItems.get(item.getId());
                if (item.getId().equalsIgnoreCase(l.getId())) {
                    item.setLocalStatus(l.getLocalStatus());
                    if (item.getPreviewDrawable() == null) {
                        item.setPreviewDrawable(l.getPreviewDrawable());
                    }
                }
            }
        }

        return returnList;
    }

    /**
     * Collects the Id of each checked item in the map's iteration order; items A, B and C with
     * only A and C checked give {A, C}. An empty or all-unchecked map gives a zero-length array.
     */
    private String[] getCheckedIDs(Map<String, FilterItem> table) {
        List<String> ids = new ArrayList<String>();
        for (FilterItem item : table.values()) {
            if (item.Checked) {
                ids.add(item.Id);
            }
        }
        return ids.toArray(strs);
    }

    @Override
    public void fillSearchData(List<SearchItem> data) {
        SearchResultAdapter<SearchItem> adapter = getSearchResultAdapter();
        adapter.setNotifyOnChange(false);
        adapter.clear();
        for (SearchItem item : data) {
            adapter.add(item);
        }
        adapter.notifyDataSetChanged();
        adapter.setNotifyOnChange(true);
        notifyChanged(SEARCH_ADATER_NUMBER_CHANGED);

    }

    public void addSearchData(List<SearchItem> data) {
        SearchResultAdapter<SearchItem> adapter = getSearchResultAdapter();
        adapter.setNotifyOnChange(false);
        for (SearchItem item : data) {
            adapter.add(item);
        }
        adapter.notifyDataSetChanged();
        adapter.setNotifyOnChange(true);
        notifyChanged(SEARCH_ADATER_NUMBER_CHANGED);
    }

    /**
     * Relies on notify-on-change being on, as the bulk methods leave it, so the adapter refreshes
     * itself after the add.
     */
    public void addSearchData(SearchItem data) {
        SearchResultAdapter<SearchItem> adapter = getSearchResultAdapter();
        adapter.add(data);
        notifyChanged(SEARCH_ADATER_NUMBER_CHANGED);
    }

    public void removeSearchData(SearchItem data) {
        SearchResultAdapter<SearchItem> adapter = getSearchResultAdapter();
        adapter.remove(data);
        notifyChanged(SEARCH_ADATER_NUMBER_CHANGED);
    }

    @Override
    public SearchResultAdapter<SearchItem> getSearchResultAdapter() {
        if (mSearchAdapter == null) {
            mSearchAdapter = new SearchResultAdapter<SearchItem>(mCtx, R.layout.search_item, new ArrayList<SearchItem>());
        }
        return mSearchAdapter;
    }

    private int preferenceGet(String key, int def) {
        return mSharedPref.getInt(key, def);
    }

    private String preferenceGet(String key, String def) {
        return mSharedPref.getString(key, def);
    }

    private boolean preferenceGet(String key, boolean def) {
        return mSharedPref.getBoolean(key, def);
    }

    /**
     * commit writes synchronously, so the value is stored before the next read, for example before
     * doStartupCheck continues with the first install.
     */
    private void preferencePut(String key, String value) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private void preferencePut(String key, int value) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Returns 0 if the package lookup fails, and 0 is never greater than a stored code, so that
     * case takes the normal start.
     */
    public int getVersionCode() {
        PackageInfo pinfo = null;
        try {
            pinfo = mCtx.getPackageManager().getPackageInfo(mCtx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }
        return pinfo != null ? pinfo.versionCode : 0;
    }

    /**
     * Compares the version code saved at first install with the running one. A stored 3 and a
     * running 4 take the update path, which does the same as a normal start; an equal or lower
     * code takes the normal start. Without a stored version it records the current code and
     * creates a new user id.
     */
    public void doStartupCheck() {
        if (mSharedPref.contains(SP_VERSION)) // Installed
        {
            int code = preferenceGet(SP_VERSION, 0);
            if (getVersionCode() > code) {
                doUpdateInstall();
            } else {
                doNormalStartUp();
            }
        } else { // first run
            preferencePut(SP_VERSION, getVersionCode());
            doFirstInstall();
        }

    }

    private void doFirstInstall() {
        Log.d("Model", "First Install");
        generateUserID();
    }


    /**
     * Makes a random UUID and saves its string form under SP_UUID, replacing any earlier id.
     */
    private void generateUserID() {
        mUserID = UUID.randomUUID();
        preferencePut(SP_UUID, mUserID.toString());
        Log.d("Model", String.format("Generate user id %s", mUserID.toString()));
    }

    /**
     * Loads the saved id into mUserID, or generates and saves one if none is stored, and returns
     * the string from preferences so the caller gets the stored form.
     */
    public String getUserID() {
        String uid = preferenceGet(SP_UUID, "");
        if (!TextUtils.isEmpty(uid)) {
            mUserID = UUID.fromString(uid);
            Log.d("Model", String.format("Load user id %s", mUserID.toString()));
        } else {
            generateUserID();
        }
        return preferenceGet(SP_UUID, "");
    }

    private void doUpdateInstall() {
        doNormalStartUp();
    }

    /**
     * Restores mUserID from preferences; if the id is missing even though a version is stored, a
     * new one is generated.
     */
    private void doNormalStartUp() {
        String uid = preferenceGet(SP_UUID, "");
        if (!TextUtils.isEmpty(uid)) {
            // load user id here
            mUserID = UUID.fromString(uid);

            Log.d("Model", String.format("Load user id %s", mUserID.toString()));
        } else {
            generateUserID();
        }
    }


    /**
     * source is SOURCE_SEARCH or SOURCE_DOWNLOAD and is handed back by getSource along with the
     * item.
     */
    public void setCurrentSearchItem(ISearchResult searchItem, int source) {
        mCurrentSearchItem = searchItem;
        mSource = source;
    }

    @Override
    public ISearchResult getCurrentSearchItem() {
        return mCurrentSearchItem;
    }

    @Override
    public int getSource() {
        return mSource;
    }

    /**
     * Joins the parts as base + dir + "/" + name. URLEncoder form-encodes spaces as "+", so they
     * are changed to "%20" for a path; a file name "Annual report.pdf" becomes
     * "Annual%20report.pdf". Any slash between the base URL and dir must come from those values.
     */
    public URL getRemoteURL(SearchItem item) throws MalformedURLException {

        return new URL(String.format("%s%s/%s", CMSClient.mBaseURL, item.getDir(), URLEncoder.encode(item.getFilename()).replace("+", "%20")));

    }

    public File getLocalPath(SearchItem item) {

        return new File(String.format("%s/eyinsight/%s/%s/%s",
                Environment.getExternalStorageDirectory(),
                mUserID,
                item.getId(),
                item.getFilename()));
    }

    public boolean isSDCardReady() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

    }

    /**
     * Reads the catalog from disk on the first call only; later changes go through this map and
     * writeToFS.
     */
    public HashMap<String, SearchItem> getLocalItems() {
        if (mLocalItems == null) {
            mLocalItems = new HashMap<String, SearchItem>();
            readFromFS(mLocalItems);
        }
        return mLocalItems;
    }


    /**
     * Clears the map only after the file opens, so a missing file leaves the map as it was. A read
     * error is printed and ends the loop, keeping the items read before it.
     */
    private void readFromFS(HashMap<String, SearchItem> list) {
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(mCtx.openFileInput(getCacheFilePath()));
            if (!list.isEmpty())
                list.clear();
            // the cache file ends with a null object
            while (true) {

                Object temp = ois.readObject();
                if (temp == null)
                    break;
                SearchItem p = (SearchItem) temp;
                list.put(p.getId(), p);
            }


        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (ois != null)
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }


    /**
     * MODE_PRIVATE replaces the whole file. Each item is written, then a null that readFromFS uses
     * as its end marker. Errors are printed, not thrown, so callers cannot tell whether the write
     * succeeded.
     */
    private void writeToFS(HashMap<String, SearchItem> list) {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(mCtx.openFileOutput(getCacheFilePath(), Context.MODE_PRIVATE));
            for (SearchItem p : list.values())
                oos.writeObject(p);

            oos.writeObject(null);
            oos.flush();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (oos != null)
                try {
                    oos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Marks the item as downloaded, puts it in place of any entry with the same id and rewrites
     * the whole cache file.
     */
    public void appendLocalItem(SearchItem item) {

        HashMap<String, SearchItem> list = getLocalItems();
        item.setLocalStatus(STATUS_DOWNLOAD);
        if(list.containsKey(item.getId())){
            list.remove(item.getId());
        }
        list.put(item.getId(), item);


        writeToFS(list);
    }

    public void removeLocalItem(SearchItem item) {
        if (item != null) {
            HashMap<String, SearchItem> list = getLocalItems();
            // LOCAL_STATUS_UNKNOWN takes the item out of every type filter. The cache file is rewritten before
            // the downloaded file is deleted, and the delete result is not checked.
            item.setLocalStatus(SearchItem.LOCAL_STATUS_UNKNOWN);
            list.remove(item.getId());
            writeToFS(list);
            // The path comes from the model held by Global, so it uses that model's user id.
            File file = Global.getInstance().getModel().getLocalPath(item);
            file.delete();
        }
    }

    /**
     * Returns true only when the item was in the catalog with status STATUS_DOWNLOAD and was
     * changed to STATUS_ARCHIVE; otherwise nothing is written. The check uses the passed object's
     * status, not the stored one.
     */
    public boolean archiveLocalItem(SearchItem item) {
        boolean dirty = false;
        HashMap<String, SearchItem> list = getLocalItems();
        // Only a downloaded item can be archived. The new status is set on the passed object and
        // on the one held in the map, which may be another copy, so the written file reflects it.
        if (list.containsKey(item.getId()) && (item.getLocalStatus() == STATUS_DOWNLOAD)) {
            item.setLocalStatus(STATUS_ARCHIVE);
            list.get(item.getId()).setLocalStatus(STATUS_ARCHIVE);
            writeToFS(list);
            dirty = true;
        }

        return dirty;

    }

    /**
     * Selects items whose status shares a bit with type. With STATUS_LOCAL 6, a downloaded item
     * (2) gives 6 & 2 = 2 and is kept, while a pending item (1) gives 6 & 1 = 0 and is left out.
     */
    public List<SearchItem> getLocalSearchItemsByType(int type) {
        List<SearchItem> results = new ArrayList<SearchItem>();

        for (SearchItem item : getLocalItems().values()) {
            if ((item.getLocalStatus() & type) != 0) {
                results.add(item);
            }
        }
        return results;
    }

    public SearchResultAdapter<SearchItem> getLocalDataAdapter() {
        if (mLocalAdapter == null) {
            mLocalAdapter = new SearchResultAdapter<SearchItem>(mCtx, R.layout.download_item, new ArrayList<SearchItem>());
        }
        return mLocalAdapter;
    }

    /**
     * Same paused-notification refill as fillSearchData, but for the downloads adapter and without
     * telling model listeners.
     */
    public void fillLocalData(List<SearchItem> list) {
        SearchResultAdapter<SearchItem> adapter = getLocalDataAdapter();
        adapter.setNotifyOnChange(false);
        adapter.clear();
        for (SearchItem item : list) {
            adapter.add(item);
        }
        adapter.notifyDataSetChanged();
        adapter.setNotifyOnChange(true);
    }

    /**
     * Stores the type, refills the downloads adapter with the matching local items, then notifies
     * CHANGE_LIBRIRYTYPE.
     */
    public void setDownloadType(int type) {
        mDownlaodType = type;
        fillLocalData(getLocalSearchItemsByType(type));
        notifyChanged(CHANGE_LIBRIRYTYPE);
    }

    @Override
    public int getDownloadType() {
        return mDownlaodType;
    }

    /**
     * Set by postQuery and cleared by Query, so a caller can check isNeedQuery and run Query only
     * when a refresh was asked for.
     */
    boolean isNeedQuery = true;


    public void postQuery() {
        isNeedQuery = true;
    }

    @Override
    public boolean isNeedQuery() {
        return isNeedQuery;
    }

    /**
     * The flag is cleared as soon as the task is started, not when it finishes, so a second check
     * during the query does not start another one.
     */
    @Override
    public void Query() {
        new SplashTask().execute(0);
        isNeedQuery = false;
    }

    /**
     * Loads the filter lists, registration status and countries, registers the push id with the
     * server when one exists, then runs the search. Countries must be fetched here before
     * querySearchResult, which reads them without fetching. Progress codes reach listeners on the
     * UI thread, and the result fills the search adapter.
     */
    public class SplashTask extends AsyncTask<Integer, Integer, List<SearchItem>> {
        private Model m;

        @Override
        protected List<SearchItem> doInBackground(Integer... list) {
            List<SearchItem> l = null;
            m = Global.getInstance().getModel();
            publishProgress(QUERY_INIT);
            m.getIndustries();    //load industries
            m.getTopics();        //load topics
            m.getUserStatus();
            m.getCountries(true); // load countries
            // Push id registration is skipped when the id is null or empty.
            PushPreferences prefs = PushManager.shared().getPreferences();
            if (prefs.getPushId() != null && prefs.getPushId().length() != 0) {
                m.getClient().addNotificationInformation(m.getUserID(), prefs.getPushId());
            }
            publishProgress(QUERY_START);
            l = m.querySearchResult();   //query  data
            publishProgress(QUERY_DONE);
            return l;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // onProgressUpdate runs on the UI thread, so listeners receive the QUERY_* codes
            // there.
            notifyChanged(progress[0]);
        }

        @Override
        protected void onPostExecute(List<SearchItem> result) {
            fillSearchData(result);
        }
    }

    /**
     * Fetches broadcast groups with the user's enabled flags in the background and passes them to
     * the given AlertActivity; a cancelled task passes null instead.
     */
    public class AlertTask extends AsyncTask<AlertActivity, Integer, List<BroadCastGroupItem>> {
        private Model m;
        private AlertActivity alertActivity;

        @Override
        protected List<BroadCastGroupItem> doInBackground(AlertActivity... params) {

            List<BroadCastGroupItem> g = null;
            m = Global.getInstance().getModel();
            alertActivity = params[0];
            g = m.getBroadCastGroupType();
            alertActivity.dismissLoading();
            return g;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            alertActivity.fillGroup(null);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<BroadCastGroupItem> result) {
            alertActivity.fillGroup(result);

        }
    }

    public void getAlerts(AlertActivity alertA) {
        new AlertTask().execute(alertA);

    }


    /**
     * Sends the registration fields stored by RegistActivity, each defaulting to a single space
     * when missing, with the email update choice as 1 or 0. readPrivacy is always true, so the
     * data is always sent, and on success the cached registration status is refreshed from the
     * server.
     */
    public boolean addUserInfo() {

        boolean success = true;
        String fn = preferenceGet(RegistActivity.KEY_FIRSTNAME, " ");
        String ln = preferenceGet(RegistActivity.KEY_LASTNAME, " ");
        String email = preferenceGet(RegistActivity.KEY_EMAIL, " ");
        String role = preferenceGet(RegistActivity.KEY_ROLE, " ");
        String org = preferenceGet(RegistActivity.KEY_ORG, " ");
        boolean update = preferenceGet(RegistActivity.KEY_UPDATEEMAIL, false);
        boolean readPrivacy = true;

        if (readPrivacy) {
            success = getClient().addUserData(mUserID, fn, ln, role, email, (update ? 1 : 0), org);
            if (success) {
                getUserStatus(true);
            }
        }

        return success;
    }

    public List<ContactItem> getContactsInfo(int media_id) {
        return getClient().getContacts(media_id);
    }

    public void DownloadFinished() {
        notifyChanged(DOWNLOAD_DONE);
    }

    /**
     * Marks each group enabled when its id appears in the user's list of group ids and disabled
     * otherwise; groups 1, 2 and 3 with a user list of [2] leave only group 2 enabled.
     */
    public List<BroadCastGroupItem> getBroadCastGroupType() {
        List<BroadCastGroupItem> list = getClient().getBroadcastGroups();
        List<Integer> enables = getClient().getUserBroadcastGroups(mUserID);
        for (int i = 0; i < list.size(); i++) {
            BroadCastGroupItem item = list.get(i);
            item.enable = false;
            for (Integer j : enables) {
                if (j == item.id) {
                    item.enable = true;
                }
            }
        }
        return list;
    }

    /**
     * Expects two parameters: the group id, then 1 to add the user to the group or any other value
     * to remove them.
     */
    public class AlertChange extends AsyncTask<Integer, Integer, String> {
        @Override
        protected String doInBackground(Integer... params) {
            Integer groupid = params[0];
            Integer enabled = params[1];
            if (enabled == 1)
                getClient().addUserToBroadcastGroup(mUserID, groupid);
            else {
                getClient().removeUserToBroadcastGroup(mUserID, groupid);
            }
            return null;
        }
    }

    /**
     * Runs the change as a background task, passing the boolean as 1 or 0.
     */
    public void changeGroupNotificationStatus(int groupid, boolean enable) {
        new AlertChange().execute(groupid, (enable ? 1 : 0));
    }

    public boolean isExternalStorageAvailble() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

    }

    @Override
    public boolean isTablet() {
        // Reads the is_tablet boolean resource, which Android picks from the resources matching
        // the current device configuration.
        return mRes.getBoolean(R.bool.is_tablet);
    }
}
