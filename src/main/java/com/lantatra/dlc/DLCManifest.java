package com.lantatra.dlc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.jesusla.ane.Extension;
import com.lantatra.dlc.connection.ConnectionChecker;
import com.lantatra.dlc.service.ServiceBroadcaster;
import com.lantatra.dlc.task.DownloadFileTask;
import com.lantatra.dlc.task.ITaskCallback;
import com.lantatra.json.JSONTools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DLCManifest {

    /**
     * Prefix for the SharedPreferences key that records, per DLC id, which app version the cached
     * manifest was fetched for.
     */
    private final String DLC_VERSION_KEY = "dlc_manifest_version";

    //Application context
    private Context context;
    //Broadcaster
    private ServiceBroadcaster broadcaster;
    //Game specific DLC ID
    private String id;

    private JSONObject config;

    private String baseUrl;

    //True if version must be added to the download path
    private boolean addVersion = true;

    //True if full version must be used
    private boolean useFullVersion;

    //Flag for initialization
    private boolean initialized;
    /**
     * True from the moment load() starts until it resolves, whether by success, a local read, or a
     * download error.
     */
    private boolean initializing;

    //Map associated to the downloaded manifest
    private Map<String, Object> data;

    //Manifest handler
    private ManifestCallback manifestCallback;

    private final boolean canUseCellularData;

    private ConnectionChecker connectionChecker;

    public DLCManifest(Context context, ServiceBroadcaster broadcaster, String dlcID, JSONObject config, boolean canUseCellularData, ConnectionChecker connectionChecker)
            throws InitializationException {
        this.context = context;
        this.broadcaster = broadcaster;
        this.id = dlcID;
        this.config = config;
        this.canUseCellularData = canUseCellularData;
        this.connectionChecker = connectionChecker;

        Extension.debug("dlc id is %s", dlcID);
        Extension.debug("config=%s", config != null ? config.toString() : "null");

        //Load params from configuration
        loadConfigParams();

        //Load params from Android Manifest file
        loadApplicationInfoParams();
    }

    public File getFile() {
        return new File(Tools.getExternalDLCBasePath(context), getPersistedManifestName());
    }

    public File getBakFile() {
        return new File(Tools.getExternalDLCBasePath(context), getPersistedManifestName() + ".bak");
    }

    //Used to support the legacy manifest file.
    public File getLegacyFile() {
        return new File(Tools.getExternalDLCBasePath(context), getPersistedLegacyManifestName());
    }

    public boolean isInitializing() {
        return initializing;
    }
    public boolean IsInitialized() {
        return this.initialized;
    }

    /**
     * Load DLCServer url, addVersion and useFullVersionName from JSON object passed into service
     *
     * @throws InitializationException if fails to parse the JSON
     */
    private void loadConfigParams() throws InitializationException {

        if (config != null) {

            //If we are going to use config data
            try {

                // Get the DLC server URL from the configuration
                if (config.has("baseUrl")) {
                    baseUrl = config.getString("baseUrl");
                    if(baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                }
                if (config.has("addVersion")) {
                    addVersion = config.getBoolean("addVersion");
                }

                if (config.has("useFullVersionName")) {
                    useFullVersion = config.getBoolean("useFullVersionName");
                }
            }
            catch (JSONException e)
            {
                // -3 is the init error code this class reports for malformed config JSON.
                broadcaster.fatalError("com.lantatra.dlc.DLC_INIT_ERROR", e.getMessage(),
                        -3, id);
                throw new InitializationException(e.getMessage()) ;
            }
        }
    }

    /**
     * Load configuration params:. Throws error when some required param is not found
     *
     * @throws InitializationException if fails to retrieve the application info
     */
    private void loadApplicationInfoParams() throws InitializationException {

        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();

        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

            //get the baseUrl from app metadata if this one is not available from config file
            if(baseUrl == null)
                baseUrl = appInfo.metaData.getString("DLCServer");

            //If we don't have the baseUrl, throw error
            if(baseUrl == null)
                throw new Error("DLCServer not defined in manifest");

            // Repeated here because the metadata value has not passed through the config
            // normalisation.
            if(baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);

            // The useFullVersionName metadata is read only when the config does not set it. An
            // explicit false in the config is kept.
            boolean loadUseFullVersionName = config == null || !config.has("useFullVersionName");

            if(loadUseFullVersionName && appInfo.metaData != null)
                useFullVersion = appInfo.metaData.getBoolean("DLCUseFullVersionName");
        }
        catch (final PackageManager.NameNotFoundException e)
        {
            broadcaster.fatalError("com.lantatra.dlc.DLC_INIT_ERROR", e.getMessage(),
                    -4, id);
            // -4 is reported when the package's application info cannot be read.
            throw new InitializationException(e.getMessage());
        }
    }

    /**
     * Copy a file to the .bak file in order to keep a backup for manifest file
     *
     * @param archive Manifest file
     */
    private void backupManifest(File archive) {

        // An existing .bak is never overwritten. It keeps the oldest manifest until deleteBakFiles
        // runs, so getFilesToDelete diffs against that state.
        if (getBakFile().exists()) {
            Extension.debug("can't backup file %s, another backup exists", archive.getAbsolutePath());
        } else {
            Extension.debug("backup %s to %s", archive.getAbsolutePath(), getBakFile().getAbsolutePath());
            Tools.copyFile(archive, getBakFile(), true);
        }
    }

    /**
     * Save the stringified JSON of the manifest file
     *
     * @param manifest Stringified manifest to put into a file
     * @param isBackup True if the file is as a back up
     */
    private void saveStringifiedManifest(String manifest, boolean isBackup) {
        Extension.debug("saving stringified manifest%s", isBackup ? " BACKUP" : "");
        Tools.copyFile(new ByteArrayInputStream(manifest.getBytes()), isBackup ? getBakFile() : getFile(), true);
    }

    /**
     * Verify the manifest (if is provided by configuration params, always is used). If manifest is in SDcard and
     * is different with the last application version, or an update is forced, then a new download is started.
     * If the manifest is not available, then manifest is downloaded and saved
     *
     * @param callback Callback method to be fired when manifest is available
     * @param forceUpdate True if manifest must be downloaded even if a valid local copy exists
     */
    public void load(ManifestCallback callback, boolean forceUpdate){

        initializing = true;

        //Save the handler of the thread
        manifestCallback = callback;

        // Decision order: a manifest inlined in the config always wins. Next, a cached file for
        // the same app version is read, unless forceUpdate is set. Otherwise the manifest is
        // downloaded.
        if (config != null && config.has("manifest")) {

            Extension.debug("manifest is provided by game config. converting json to map.");
            if (setManifest()){
                initialized = true;
                // In the inline branch the ready event is not broadcast. Only the callback fires.
                manifestCallback.onReady();
            }
            initializing = false;
        } else if (!forceUpdate && !requireUpdate()) {

            Extension.debug("manifest is available and doesn't require update. reading local file.");
            if (readManifest()) {
                initialized = true;
                broadcastReady();
                manifestCallback.onReady();
            }
            initializing = false;
        } else {

            // The current file is backed up before the download overwrites it. getFilesToDelete
            // needs it to find files that were dropped.
            if(getFile().exists()) {
                //create .bak archive from previous manifest
                backupManifest(getFile());
            }

            DownloadFileTask manifestTask = new DownloadFileTask(context, broadcaster,
                    getPersistedManifestName(), createURL(), Tools.getExternalDLCBasePath(context).getAbsolutePath(),
                    Tools.getExternalDLCBasePath(context).getAbsolutePath(), null, true, canUseCellularData, connectionChecker);

            manifestTask.execute(new ITaskCallback() {

                @Override
                public void onError(String message, int errorCode) {
                    initializing = false;
                    // A 404, which DownloadTask reports as -13, is reported with a readable
                    // message. All other codes pass through unchanged.
                    if (errorCode == -13)
                        message = String.format("Manifest for dlc %s cannot be found", id);
                    manifestCallback.onError(message, errorCode);

                }

                @Override
                public void onFinished() {
                    if (readManifest())
                    {
                        // If we have Legacy files and Legacy Manifest, we take the legacy manifest bak as the bak
                        // file and we will delete all legacy files if needed, that is, all the files that are not
                        // included in the final manifest
                        if (hasLegacyFiles() && hasLegacyManifest())
                        {
                            Extension.debug("using manifest legacy file");
                            // The legacy manifest is used as the backup only if no .bak already
                            // exists, because backupManifest skips when one is present.
                            backupManifest(getLegacyFile());
                        }

                        SharedPreferences preferences = context.getSharedPreferences("dlc-preferences", 0);
                        SharedPreferences.Editor editor = preferences.edit();
                        // The app version is stored only after a successful parse. A failed
                        // download or read leaves requireUpdate true, so the next load fetches
                        // again.
                        String version = getDLCVersion(context, useFullVersion);
                        editor.putString(getDlcVersionKey(), version);
                        editor.commit();
                        initialized = true;
                        broadcastReady();
                        manifestCallback.onReady();
                    }
                    initializing = false;
                }
            });
        }
    }

    private void broadcastReady() {
        broadcaster.dispatchEvent("com.lantatra.dlc.DLC_MANIFEST_READY",
                Tools.getRelativePath(getFile(), Tools.getExternalDLCPath(context)), getFile().getAbsolutePath(), id, data);
    }


    /**
     * Register the manifest map representing a valid id for the file to download and the size
     * of the files to download
     *
     * @return boolean if the manifest is available
     */
    public boolean setManifest(){

        boolean validManifest = true;

        try {

            //Get the JSON with the manifest data and with was provided to the service
            JSONObject mapResult = config.getJSONObject("manifest");

            //convert to key-value objects
            data = JSONTools.jsonToMap(mapResult);

            File manifestExternalDlcPath = getFile();

            // Backup order: the current manifest file is backed up first, and the legacy manifest
            // is used only when no current file exists.
            if(manifestExternalDlcPath.exists()) {
                //Create a backup manifest file
                backupManifest(manifestExternalDlcPath);
            } else if (hasLegacyFiles() && hasLegacyManifest()){
                backupManifest(getLegacyFile());
            }

            //Save the manifest in the SDcard
            saveStringifiedManifest(mapResult.toString(), false);

        } catch (JSONException e) {
            validManifest = false;
            broadcaster.fatalError("com.lantatra.dlc.DLC_INIT_ERROR", e.getMessage(),
                    -3, id);
        }

        return validManifest;
    }

    /**
     * Check if manifest file is available in SDcard an it has the same version than the current version
     * for the application
     *
     * @return boolean True if no manifest file is available in SDcard or it was stored for another version
     */
    private boolean requireUpdate() {
        if (getFile().exists()) {
            SharedPreferences preferences = context.getSharedPreferences("dlc-preferences", 0);

            // A file with no recorded version counts as stale. This also covers files written
            // through setManifest, which never records a version.
            if (preferences.contains(getDlcVersionKey())) {

                String version = getDLCVersion(context, useFullVersion);
                String cachedVersion = preferences.getString(getDlcVersionKey(), null);

                //If version is not the same, then require update
                return !version.equals(cachedVersion);

            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Get an unique key for each DLCElement
     *
     * @return String with the key for the DLCElement
     */
    private String getDlcVersionKey()
    {
        // Example: id "pack1" gives the key "dlc_manifest_versionpack1".
        return DLC_VERSION_KEY + id;
    }

    public Map<String, Object> getCachedManifestData(File manifestFile, boolean broadcastError) {
        Map<String, Object> result = null;
        if (manifestFile.exists()) {
            try (FileInputStream inputStream = new FileInputStream(manifestFile)) {
                // The whole file is read into one buffer, so its length must fit in an int. The
                // read assumes a single read call fills the buffer.
                byte[] buffer = new byte[(int) manifestFile.length()];

                inputStream.read(buffer);
                result = parseManifestData(manifestFile, new String(buffer));

            } catch (FileNotFoundException e) {
                // The error codes are -5 when the file cannot be opened and -6 on a read failure.
                // Errors are broadcast only when the caller asks. getFilesToDelete passes false,
                // so a missing .bak stays silent.
                if (broadcastError) {
                    broadcaster.fatalError("com.lantatra.dlc.DLC_MANIFEST_ERROR", e.getMessage(), -5,
                            getPersistedManifestName(), manifestFile.getAbsolutePath(), id);
                    broadcaster.dispatchEvent("com.lantatra.dlc.DLC_FINISH", null, 0, id);
                }
            } catch (IOException e) {
                if (broadcastError) {
                    broadcaster.fatalError("com.lantatra.dlc.DLC_MANIFEST_ERROR", e.getMessage(), -6,
                            getPersistedManifestName(), manifestFile.getAbsolutePath(), id);
                    broadcaster.dispatchEvent("com.lantatra.dlc.DLC_FINISH", null, 0, id);
                }
            }
        }
        return result;
    }

    /**
     * Parse the manifest file and creates the map
     *
     * @return boolean if the reading and parse process is successful or not
     */
    private boolean readManifest(){
        data = getCachedManifestData(getFile(), true);
        return data != null;
    }

    /**
     * Get the base url of the DLC server
     *
     * @return baseURL value
     */
    private String getBaseURL(){
        return baseUrl;
    }

    /**
     * Creates the final url for download the details file
     *
     * @return String with the final URL
     */
    private String createURL(){

        String url = getDLCUrl();
        String manifestName = getBaseManifestName();

        url = url + manifestName;

        Extension.debug("manifest URL: %s", url);

        return url;
    }

    /**
     * Return the amanifest legacy name for the persisted file
     *
     * @return String with manifest legacy file name
     */
    private String getPersistedLegacyManifestName() {
        return String.format("dlc-%s", getBaseManifestName());
    }

    /**
     * Return the manifest name or the default
     *
     * @return String with manifest file name
     */
    private String getPersistedManifestName() {
        // Example: id "pack1" with the default name gives "dlc-pack1-manifest.json". The legacy
        // name omits the id: "dlc-manifest.json".
        return String.format("dlc-%s-%s", id, getBaseManifestName());
    }

    /**
     * Return the manifest name or the default
     *
     * @return String with manifest file name
     */
    private String getBaseManifestName() {
        String result = "manifest.json";
        if (config != null && config.has("manifestFile")) {
            try {
                result = config.getString("manifestFile");
            } catch (JSONException e) {
                broadcaster.fatalError("com.lantatra.dlc.DLC_INIT_ERROR", e.getMessage(),
                        -3, id);
            }
        }
        return result;
    }

    /**
     * Parse the manifest and creates the map representing the manifest details file
     *
     * @param json String with the JSON to convert to map
     * @return Map with the data extracted from manifest file
     */
    private Map<String, Object> parseManifestData(File manifest, String json) {
        Extension.debug("parsing json: %s", json);
        try {
            JSONObject result = new JSONObject(json);
            return JSONTools.jsonToMap(result);
        } catch (JSONException e) {
            // An unparsable manifest is deleted so the next load re-downloads it instead of
            // failing again. Error code -7 reports this.
            manifest.delete();
            manifestCallback.onError(e.getMessage(), -7);
        }
        return null;
    }

    /**
     * Get the version of the last application version
     *
     * @param context Application context
     * @param useFullVersion True if full version (major.minor.patch) is used or ony uses (major.minor)
     * @return String with the application version
     */
    public static String getDLCVersion(Context context, boolean useFullVersion){
        try {
            String packageName = context.getPackageName();
            String version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;

            if(!useFullVersion){
                //cut the version to include only minor and major
                int lastIndex = version.lastIndexOf(".");
                // This drops the last dot-separated component. Example: "2.5.1" becomes "2.5". A
                // versionName without a dot is kept whole.
                if (lastIndex >= 0)
                    version = version.substring(0, lastIndex);
            }

            return version;
        }
        catch (PackageManager.NameNotFoundException e){
            Extension.warn("Can't retrieve app version. %s", e.getMessage());
        }
        return null;
    }

    /**
     * Get the formatted url that is used for download the resources. The url
     * contains the game specific DLC id, and the app version if this one is necessary
     *
     * @return String with the url of the server
     */
    public String getDLCUrl(){
        return String.format("%s/%s%s", getBaseURL(), addVersion ? getDLCVersion(context, useFullVersion) + "/" : "", !id.equals(DLCData.DEFAULT_ID) ? id + "/" : "");
    }

    /**
     * Return if the legacy files must be taken into account.
     *
     * @return boolean if files can be taken as legacy file and delete this if not are used
     */
    private boolean hasLegacyFiles(){

        //if the data is stored to get metainfo from the manifest
        if (data != null){
            //get the dlc submap
            Map<String, Object> dlcData = (Map<String, Object>) data.get("dlc");

            //if the legacy files are provided
            if(dlcData != null && dlcData.containsKey("checkLegacyFiles"))
            {
                String stringValue = (String) dlcData.get("checkLegacyFiles");
                // The flag is expected as the string "true". Any other string value counts as
                // false.
                return stringValue.equals("true");
            }
        }
        return false;
    }

    private boolean hasLegacyManifest(){
        return getLegacyFile().exists();
    }

    /**
     * Get the url for downloading the content of this DLCElement
     * @return String with the content URL
     */
    public String getContentUrl()
    {
        String contentUrl = getDLCUrl();

        //get the dlc submap
        Map<String, Object> dlcData = (Map<String, Object>) data.get("dlc");

        //if a content url is provided
        if(dlcData != null && dlcData.containsKey("contentUrl"))
        {
            contentUrl = (String) dlcData.get("contentUrl");

            //Add always the "/" at the end of contentUrl
            if(contentUrl.lastIndexOf("/") != (contentUrl.length()-1))
                contentUrl += "/";
        }

        return contentUrl;
    }

    /**
     * Get list of all files plus checksum from a manifest map.
     *
     * @param manifestData The manifest map as data source
     * @return List with the manifest file names and checksums
     */
    public List<String> listAllFilesWithChecksumFrom(Map<String, Object> manifestData){

        //get the list of all files inside .bak key
        List<String> result = getBakFiles(manifestData);

        if(result == null)
            result = new ArrayList<String>();

        //get all files from dlc array
        List<Map<String, String>> dlcFiles = getDlcFiles(manifestData);

        //if exist dlc files
        if(dlcFiles != null)
        {
            //add all names to the list
            for(Map<String, String> file : dlcFiles)
            {
                String filename = file.get("name");
                String checksum = "";

                if (file.containsKey("checksum"))
                    checksum = file.get("checksum");

                // we send separated both, filename and checksum by the char seq "-@-"
                String payload = String.format("%s-@-%s", filename, checksum);

                result.add(payload);
            }
        }

        return result;
    }

    /**
     * Returns the files in the .bak manifest that are not in the latest manifest
     *
     * @return List with all files that must be deleted or null if the backup file doesn't exist
     */
    public List<String> getFilesToDelete(){
        List<String> result = null;

        Map<String, Object> bakFiles = getCachedManifestData(getBakFile(), false);

        if(bakFiles != null)
        {
            List<String> oldFiles = listAllFilesWithChecksumFrom(bakFiles);
            List<String> newFiles = listAllFilesWithChecksumFrom(data);

            //all items that are in oldFiles bot not in newFile are the files to delete
            result = oldFiles;
            // A changed checksum makes the old entry survive removeAll, so that file is also
            // listed for deletion. Names from the "bak" list have no "-@-" and are kept whole.
            result.removeAll(newFiles);

            int len = result.size();
            for( int i = 0; i < len; i++ )
            {
                // Remove the -@- payload from the name of the file
                int index = result.get(i).indexOf("-@-");
                if (index != -1)
                    result.set(i, result.get(i).substring(0, index)); // We get the file without checksum
            }
        }

        return result;
    }

    /**
     * Delete the dlc manifest backup
     */
    public void deleteBakFiles()
    {
        File bakFiles = getBakFile();
        if(bakFiles.exists()) bakFiles.delete();
        Extension.debug("manifest bak file deleted!");

        // we only delete the legacy if current manifest provide legacy files. this is, legacy manifests in the filesystem doesn't matter at all
        if (hasLegacyFiles() && hasLegacyManifest())
        {
            // The legacy manifest is removed only when the current manifest opts into legacy
            // handling through checkLegacyFiles.
            getLegacyFile().delete();
            Extension.debug("legacy manifest deleted!");
        }
    }

    /**
     * Get all data for files that must me downloaded (key "dlc" inside manifest map).
     *
     * @return Object containing all the data of the manifest file
     */
    public List<Map<String, String>> getDlcFiles(){

        return getDlcFiles(data);

    }

    private List<Map<String, String>> getDlcFiles(Map<String, Object> manifestData){
        Map<String, Object> dlcData = (Map<String, Object>) manifestData.get("dlc");

        List<Map<String, String>> result = null;

        if(dlcData != null)
             result = new ArrayList<Map<String, String>>((List<Map<String, String>>) dlcData.get("files"));

        return result;
    }

    public List<String> getBakFiles(){

        return getBakFiles(data);

    }

    /**
     * Get all files from .bak backup in the manifest map
     *
     * @return Object containing all the files inside .bak
     */
    private List<String> getBakFiles(Map<String, Object> manifestData){
        Map<String, Object> bakData = (Map<String, Object>) manifestData.get("bak");
        List<String> result = null;

        if(bakData != null)
            result = new ArrayList<String>((List<String>) bakData.get("files"));

        return result;
    }

    /**
     * Clean old manifests (not used)
     */
    private void removeOldManifestFiles ()
    {
        File external = new File(Tools.getExternalDLCBasePath(context).toString());
        File[] files = external.listFiles();
        for (File file : files) {

            //remove all files starting with prefix
            if (file.isFile() && file.getName().startsWith("dlc-")) {

                Extension.debug("Remove old manifest file at: %s", file.getAbsolutePath());

                file.delete();
            }
        }
    }


    /*********************************************************************
     * INTERFACES
     ********************************************************************/

    /**
     * Used for managing events that are fired during the download of the manifest file
     */
    public interface ManifestCallback{

        /**
         * Fired when the manifest file is downloaded and can be used
         */
        void onReady();

        /**
         * Fired when error during the download of the manifest file
         *
         * @param message Error message
         * @param error Error code
         */
        void onError(String message, int error);
    }

    /*********************************************************************
     * EXCEPTIONS
     ********************************************************************/
    public static class InitializationException extends Exception {
        public InitializationException(String msg) {
            super(msg);
        }
    }

}
