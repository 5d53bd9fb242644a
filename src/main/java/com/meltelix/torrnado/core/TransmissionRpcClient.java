/*
 * Sends commands to a torrent server over its JSON RPC interface. Each public operation builds a
 * map of arguments and passes it to buildRequest, which turns it into an authenticated HTTP POST.
 * The request then goes through executeRequest, and parseResponse checks the reply's result
 * string; the torrent list instead uses a streaming Jackson parse that applies the same check.
 * Numeric codes from the server are mapped to the app's enums for status, limit modes and
 * priorities, and mapped back with the same codes when changes are sent. The session id learned
 * from a 409 reply is kept on the instance and attached to every later request. Torrent and file
 * ids go to the server as integers, so callers must pass decimal id strings.
 */
package com.meltelix.torrnado.core;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.util.Base64;

import com.app.log.Logger;
import com.app.util.StreamUtils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meltelix.torrnado.AppConfig;
import com.meltelix.torrnado.AppObj;
import com.meltelix.torrnado.R;
import com.meltelix.torrnado.bo.Account;
import com.meltelix.torrnado.bo.Location;
import com.meltelix.torrnado.bo.Peer;
import com.meltelix.torrnado.bo.ServerSetting;
import com.meltelix.torrnado.bo.ServerSettings;
import com.meltelix.torrnado.bo.SessionStatistics;
import com.meltelix.torrnado.bo.SpeedLimits;
import com.meltelix.torrnado.bo.Torrent;
import com.meltelix.torrnado.bo.TorrentAction;
import com.meltelix.torrnado.bo.TorrentChanges;
import com.meltelix.torrnado.bo.TorrentDetails;
import com.meltelix.torrnado.bo.TorrentFile;
import com.meltelix.torrnado.bo.TorrentFileChanges;
import com.meltelix.torrnado.bo.TorrentLimitMode;
import com.meltelix.torrnado.bo.TorrentPriority;
import com.meltelix.torrnado.bo.TorrentStatus;
import com.meltelix.torrnado.bo.Tracker;
import com.meltelix.torrnado.error.AuthException;
import com.meltelix.torrnado.error.ConnectionException;
import com.meltelix.torrnado.error.DecodeException;
import com.meltelix.torrnado.error.ProcessingException;
import com.meltelix.torrnado.error.ServerException;
import com.meltelix.torrnado.error.UnsupportedException;
import com.meltelix.torrnado.error.ValidationException;
import com.meltelix.torrnado.error.WrappedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TorrentClient bound to one account. It remembers that server's session id between calls, so a
 * new instance starts without one and has to learn it again from the first 409 reply.
 */
class TransmissionRpcClient extends TorrentClient {

    /**
     * Supplies the server URL (through AccountManager), the Basic auth credentials and the
     * certificate option used by every request of this instance.
     */
    private Account account;
    /**
     * Last X-Transmission-Session-Id value taken from a 409 reply. It is null until the first such
     * reply, is then sent by buildRequest on every request, and is replaced whenever the server
     * answers 409 again.
     */
    private String sessionId;
    /**
     * Field list for single-torrent detail queries: the base list plus the file, tracker stat,
     * peer and limit fields. It is static and built by the first constructor call, so all
     * instances share one list.
     */
    private static List<String> torrentFieldNames;

    /**
     * Fields requested for the torrent list. The streaming parser in fetchTorrents fills only
     * names it has a branch for, so a field added here also needs a branch there.
     * fillTorrentFromJson reads these same names with strict getters in the detail request, so
     * removing one makes detail parsing throw JSONException.
     */
    private static final String[] baseTorrentFields =
            new String[]{
                    "id",
                    "name",
                    "totalSize",
                    "sizeWhenDone",
                    "uploadRatio",
                    "seedRatioLimit",
                    "seedRatioMode",
                    "uploadedEver",
                    "downloadedEver",
                    "status",
                    "isFinished",
                    "activityDate",
                    "addedDate",
                    "queuePosition",
                    "rateDownload",
                    "rateUpload",
                    "recheckProgress",
                    "percentDone",
                    "peersConnected",
                    "peersGettingFromUs",
                    "peersSendingToUs",
                    "eta",
                    "trackers",
                    "errorString",
                    "error",
                    "honorsSessionLimits",
                    "downloadLimit",
                    "downloadLimited",
                    "uploadLimit",
                    "uploadLimited",
                    "downloadDir"};

    /**
     * Stores the account and, only while the shared detail list is still null, builds that list
     * from baseTorrentFields plus the detail-only names.
     */
    public TransmissionRpcClient(Account account) {
        this.account = account;
        if (torrentFieldNames == null) {
            // Arrays.asList returns a fixed-size view, so it is copied into an ArrayList before
            // the extra names are appended.
            torrentFieldNames = new ArrayList<String>(Arrays.asList(baseTorrentFields));

            torrentFieldNames.add("files");
            torrentFieldNames.add("fileStats");
            torrentFieldNames.add("trackerStats");
            torrentFieldNames.add("peers");
            torrentFieldNames.add("corruptEver");
            torrentFieldNames.add("comment");
            torrentFieldNames.add("creator");
            torrentFieldNames.add("doneDate");
            torrentFieldNames.add("startDate");
            torrentFieldNames.add("peer-limit");
            torrentFieldNames.add("bandwidthPriority");
            torrentFieldNames.add("seedIdleLimit");
            torrentFieldNames.add("seedIdleMode");
            torrentFieldNames.add("seedRatioLimit");
            torrentFieldNames.add("seedRatioMode");
        }
    }

    /**
     * Fetches every torrent with the base fields and parses the reply as a token stream rather
     * than a tree. Each Torrent is built field by field and added to the result when its closing
     * brace is reached. A result other than success throws ValidationException, an unknown status
     * code throws ProcessingException, and either one aborts the whole list.
     */
    @Override
    public List<Torrent> fetchTorrents() throws AuthException, WrappedException, ProcessingException, ValidationException {
        // Cached settings are preferred, and getSettings is called only when none exist.
        // applySeedRatioMode needs isRatioLimited and ratioLimit from these settings for torrents
        // that follow the global ratio.
        ServerSettings currentSettings = getCachedSettings();
        if (currentSettings == null)
            currentSettings = getSettings();

        HashMap<String, Object> arguments = new HashMap<String, Object>();
        // No ids argument is sent, so the request covers every torrent on the server, with only
        // the base fields rather than the detail ones.
        arguments.put("fields", baseTorrentFields);

        try {
            // A failure to build the request surfaces as an IOException and therefore as
            // WrappedException, like a network error.
            Request request = buildRequest("torrent-get", arguments);

            List<Torrent> result = new ArrayList<Torrent>();
            // Parser state kept across tokens: the torrent and tracker currently being filled, and
            // the current torrent's raw seed ratio mode, which is applied only when the torrent
            // object closes. The stack holds the enclosing named containers (arguments, torrents,
            // trackers), and its top tells which object a value belongs to.
            Torrent torrent = null;
            Tracker tracker = null;
            int seedRatioMode = 0;
            Stack<String> objectTree = new Stack<String>();

            // The request is always sent, including in the TEST and SCREENSHOT modes, where the
            // parser reads a bundled asset instead of this stream.
            InputStream is = executeRequest(request);

            JsonFactory f = new JsonFactory();
            JsonParser jp = null;
            // TEST and SCREENSHOT modes read a fixed list from bundled JSON assets. Other modes
            // parse the server reply, and a debuggable build first buffers the reply into a string
            // so it can be logged.
            switch (AppConfig.appMode) {
                case TEST: {
                    jp = f.createParser(StreamUtils.readString(AppObj.context.getAssets().open("status_test.json"), "utf-8"));
                    break;
                }
                case SCREENSHOT: {
                    jp = f.createParser(StreamUtils.readString(AppObj.context.getAssets().open("screenshot_torrent_list.json"), "utf-8"));
                    break;
                }
                default: {
                    if (AppConfig.debuggable) {
                        String rawResponse = StreamUtils.readString(is, "utf8");
                        Logger.debug("response: " + rawResponse);
                        jp = f.createParser(rawResponse);
                    } else {
                        jp = f.createParser(is);
                    }
                    break;
                }
            }
            JsonToken current;
            current = jp.nextToken(); // skip the root object's start
            while ((current = jp.nextToken()) != null) {
                // For the start or end of an object or array, Jackson gives the field name the
                // structure belongs to. Elements of an array, meaning torrent and tracker objects,
                // therefore report a null name, while a scalar value reports its own field name.
                String name = jp.getCurrentName();
                switch (current) {
                    // An unnamed object whose enclosing container is torrents starts a new
                    // Torrent. One inside trackers starts a new Tracker, which the matching
                    // END_OBJECT attaches to the torrent that is still open around it.
                    case START_OBJECT:
                        if ("arguments".equals(name)) {
                            objectTree.add("arguments");
                        } else if (name == null && objectTree.size() > 0) {
                            if (objectTree.peek().equals("torrents")) {
                                torrent = new Torrent();
                            } else if (objectTree.peek().equals("trackers"))
                                tracker = new Tracker();
                        }
                        break;
                    case END_OBJECT:
                        // The root arguments object is pushed and popped by name, so while it is
                        // open, strings inside it are not taken for the root result field.
                        if ("arguments".equals(name)) {
                            objectTree.pop();
                        } else if (name == null && objectTree.size() > 0) {
                            if (objectTree.peek().equals("torrents")) {
                                // The seed ratio mode is resolved only once the whole torrent
                                // object has been read, because seedRatioMode and seedRatioLimit
                                // may arrive in either order and mode 1 needs the limit.
                                applySeedRatioMode(torrent, currentSettings, seedRatioMode);
                                result.add(torrent);
                            } else if (objectTree.peek().equals("trackers")) {
                                // The torrent is still open here because trackers is a field
                                // inside each torrent object, so the tracker joins the right
                                // torrent's list.
                                torrent.trackers.add(tracker);
                            }
                        }
                        break;
                    // Only the torrents and trackers arrays are pushed. These are the only arrays
                    // the base field list requests.
                    case START_ARRAY:
                        if ("trackers".equals(name))
                            objectTree.add("trackers");
                        else if ("torrents".equals(name))
                            objectTree.add("torrents");
                        break;
                    // The closing token carries the array's name, which pairs it with the push
                    // above and keeps the stack balanced.
                    case END_ARRAY:
                        if ("trackers".equals(name)) {
                            objectTree.pop();
                        } else if ("torrents".equals(name)) {
                            objectTree.pop();
                        }
                        break;
                    case VALUE_FALSE:
                    case VALUE_TRUE:
                        // Boolean values are read only inside torrent objects; trackers have none
                        // that are used.
                        if (objectTree.size() > 0 && objectTree.peek().equals("torrents")) {
                            if ("honorsSessionLimits".equals(name)) {
                                torrent.honorSessionLimits = jp.getValueAsBoolean();
                            } else if ("downloadLimited".equals(name)) {
                                torrent.isDownloadLimitActive = jp.getValueAsBoolean();
                            } else if ("uploadLimited".equals(name)) {
                                torrent.isUploadLimitActive = jp.getValueAsBoolean();
                            } else if ("isFinished".equals(name)) {
                                // A true isFinished forces FINISHED. The status branch below sets
                                // status only while it is still null, so FINISHED wins whichever
                                // field comes first. If isFinished true comes before status 6,
                                // FINISHED is kept; if status 6 comes first, SEEDING is set and
                                // then overwritten with FINISHED.
                                if (jp.getValueAsBoolean())
                                    torrent.status = TorrentStatus.FINISHED;
                            }
                        }
                        break;
                    case VALUE_NUMBER_FLOAT:
                    case VALUE_NUMBER_INT:
                        if (objectTree.size() > 0) {
                            // Numbers outside torrent and tracker objects are ignored.
                            String topOfTheTree = objectTree.peek();
                            if (topOfTheTree.equals("torrents")) {
                                // The numeric id is kept as its text form, so 17 becomes "17".
                                // Other methods turn it back into an int with Integer.parseInt or
                                // Integer.valueOf.
                                if ("id".equals(name))
                                    torrent.id = jp.getValueAsString();
                                else if ("totalSize".equals(name))
                                    torrent.totalSizeInBytes = jp.getValueAsLong();
                                else if ("sizeWhenDone".equals(name))
                                    torrent.sizeWhenDoneInBytes = jp.getValueAsLong();
                                else if ("uploadedEver".equals(name))
                                    torrent.uploadedSizeInBytes = jp.getValueAsLong();
                                else if ("downloadedEver".equals(name))
                                    torrent.downloadedSizeInBytes = jp.getValueAsLong();
                                else if ("status".equals(name)) {
                                    // toTorrentStatus throws ProcessingException for any code
                                    // outside 0 to 6. That exception is not caught below, so it
                                    // ends the whole list parse.
                                    if (torrent.status == null)
                                        torrent.status = toTorrentStatus(jp.getValueAsInt());
                                } else if ("activityDate".equals(name))
                                    torrent.lastActivityDateInUtcSec = jp.getValueAsInt();
                                else if ("addedDate".equals(name))
                                    torrent.addedDateInUtcSec = jp.getValueAsInt();
                                else if ("queuePosition".equals(name))
                                    torrent.queuePosition = jp.getValueAsInt();
                                else if ("rateDownload".equals(name))
                                    torrent.downSpeedInBytesPerSec = jp.getValueAsInt();
                                else if ("rateUpload".equals(name))
                                    torrent.upSpeedInBytesPerSec = jp.getValueAsInt();
                                else if ("peersConnected".equals(name))
                                    torrent.peerCount = jp.getValueAsInt();
                                else if ("peersGettingFromUs".equals(name))
                                    torrent.peerCountGettingFromUs = jp.getValueAsInt();
                                else if ("peersSendingToUs".equals(name))
                                    torrent.peerCountSeedingToUs = jp.getValueAsInt();
                                else if ("eta".equals(name))
                                    torrent.etaInSecs = convertEta(jp.getValueAsLong());
                                else if ("error".equals(name))
                                    torrent.error = jp.getValueAsInt();
                                else if ("downloadLimit".equals(name))
                                    torrent.downloadLimitInKbPerSec = jp.getValueAsInt();
                                else if ("uploadLimit".equals(name))
                                    torrent.uploadLimitInKbPerSec = jp.getValueAsInt();
                                else if ("seedRatioMode".equals(name))
                                    seedRatioMode = jp.getValueAsInt();
                                else if ("uploadRatio".equals(name))
                                    torrent.ratio = jp.getValueAsDouble();
                                else if ("seedRatioLimit".equals(name))
                                    torrent.seedRatioLimit = jp.getValueAsDouble();
                                else if ("recheckProgress".equals(name))
                                    torrent.checkPerCent = jp.getValueAsDouble();
                                else if ("percentDone".equals(name))
                                    torrent.downloadPerCent = jp.getValueAsDouble();
                            } else if (topOfTheTree.equals("trackers")) {
                                // Tracker ids are read as longs. getTorrentDetails later matches
                                // trackerStats entries against these ids.
                                if ("id".equals(name))
                                    tracker.id = jp.getValueAsLong();
                                else if ("tier".equals(name))
                                    tracker.tier = jp.getValueAsLong();
                            }
                        }
                        break;
                    case VALUE_STRING:
                        // A string outside every tracked container is the root result field.
                        // Anything but success aborts the parse with ValidationException carrying
                        // the server's text, which is the same rule parseResponse applies.
                        if (objectTree.size() == 0) {
                            String result_value = jp.getValueAsString();
                            if (!result_value.equals("success")) {
                                throw new ValidationException(result_value);
                            }
                        } else if (objectTree.size() > 0) {
                            // String values are copied only for the names listed. downloadDir is
                            // stored as sent here, while getTorrentDetails normalizes it.
                            String topOfTheTree = objectTree.peek();
                            String result_value = jp.getValueAsString();
                            if (topOfTheTree.equals("torrents")) {
                                if ("name".equals(name))
                                    torrent.name = result_value;
                                else if ("errorString".equals(name))
                                    torrent.errorString = result_value;
                                else if ("downloadDir".equals(name))
                                    torrent.downloadDir = result_value;
                            } else if (topOfTheTree.equals("trackers")) {
                                if ("announce".equals(name))
                                    tracker.announce = result_value;
                                else if ("scrape".equals(name))
                                    tracker.scrape = result_value;
                            }
                        }
                        break;
                    case FIELD_NAME: // skip
                    case NOT_AVAILABLE:
                    case VALUE_EMBEDDED_OBJECT:
                    case VALUE_NULL: // do nothing when null
                        break;
                }
            }
            jp.close();
            return result;
        } catch (JsonParseException e) {
            throw new ProcessingException(e);
        } catch (IOException e) {
            throw new WrappedException(e);
        }
    }

    /**
     * Fetches one torrent with the full field list and builds a TorrentDetails from the JSON tree.
     * The common fields come from fillTorrentFromJson, followed by the detail fields, the sorted
     * file list, per-tracker counts and the peers. Returns null when the torrents array in the
     * reply is empty.
     */
    @Override
    public TorrentDetails getTorrentDetails(String id) throws AuthException, WrappedException, ProcessingException, ValidationException {
        ServerSettings currentSettings = getCachedSettings();
        if (currentSettings == null)
            currentSettings = getSettings();

        HashMap<String, Object> arguments = new HashMap<String, Object>();
        // Integer.valueOf throws NumberFormatException for a non-numeric id, and that unchecked
        // exception is not among those declared here.
        arguments.put("ids", new int[]{Integer.valueOf(id)});
        arguments.put("fields", torrentFieldNames);

        try {
            Request request = buildRequest("torrent-get", arguments);
            JSONObject response = null;
            switch (AppConfig.appMode) {
                case SCREENSHOT: {
                    String content = StreamUtils.readString(AppObj.context.getAssets().open("screenshot_torrent_details.json"), "utf-8");
                    response = new JSONObject(content);
                    break;
                }
                default: {
                    response = parseResponse(request);
                    break;
                }
            }
            // Only the first element is used because the request names a single id.
            JSONArray torrents = response.getJSONObject("arguments").getJSONArray("torrents");
            if (torrents.length() > 0) {
                TorrentDetails details = new TorrentDetails();
                JSONObject json = torrents.getJSONObject(0);

                // fillTorrentFromJson returns the object it was given, so result and details are
                // the same TorrentDetails. Files and peers added through details are therefore
                // returned through result.
                TorrentDetails result = fillTorrentFromJson(details, json, currentSettings);

                // These detail keys are read with strict getters, so the reply must contain each
                // one; they are all part of the detail field list.
                result.corruptedSizeInBytes = json.getLong("corruptEver");
                result.startedDateInUtcSec = json.getInt("startDate");
                result.doneDateInUtcSec = json.getInt("doneDate");
                result.comment = json.getString("comment");
                result.creator = json.getString("creator");
                result.downloadDir = TorrentUtils.getInstance().normalizePath(json.getString("downloadDir"));
                result.peerLimit = json.getInt("peer-limit");

                result.seedIdleLimitInMinutes = json.getInt("seedIdleLimit");
                // Idle mode codes 0, 1 and 2 map to GLOBAL, CUSTOM and UNLIMITED, the same codes
                // updateTorrent sends back. An unknown code falls back to GLOBAL.
                switch (json.getInt("seedIdleMode")) {
                    case 0:
                        result.seedIdleMode = TorrentLimitMode.GLOBAL;
                        break;
                    case 1:
                        result.seedIdleMode = TorrentLimitMode.CUSTOM;
                        break;
                    case 2:
                        result.seedIdleMode = TorrentLimitMode.UNLIMITED;
                        break;
                    default:
                        result.seedIdleMode = TorrentLimitMode.GLOBAL;
                        break;
                }

                // Only the sign is used: any positive value is HIGH, any negative value LOW, and
                // zero NORMAL. updateTorrent sends back exactly 1, -1 or 0.
                int brandwidthPriority = json.getInt("bandwidthPriority");
                if (brandwidthPriority > 0)
                    result.brandwidthPriority = TorrentPriority.HIGH;
                else if (brandwidthPriority < 0)
                    result.brandwidthPriority = TorrentPriority.LOW;
                else
                    result.brandwidthPriority = TorrentPriority.NORMAL;

                // files and fileStats are parallel arrays indexed by file number. A length
                // mismatch means the entries cannot be paired, so the whole request fails rather
                // than showing wrong wanted or priority flags.
                JSONArray files = json.getJSONArray("files");
                JSONArray fileStats = json.getJSONArray("fileStats");
                if (files.length() != fileStats.length()) {
                    throw new ProcessingException("files and filestats length was not equal");
                } else {
                    for (int i = 0; i < files.length(); i++) {
                        TorrentFile file = new TorrentFile();
                        JSONObject fileJson = files.getJSONObject(i);
                        JSONObject fileStat = fileStats.getJSONObject(i);
                        String fullPath = fileJson.getString("name");
                        // The file id is the file's index in the server's array, assigned before
                        // the list is sorted below. updateTorrent parses this id and sends it
                        // back, so it still addresses the right file after reordering.
                        file.id = String.valueOf(i);
                        // Splits the name at the last slash. "dir/sub/file.txt" gives path
                        // "dir/sub/", with the slash kept, and name "file.txt". A name without a
                        // slash leaves path null. renameTorrentPath relies on that trailing slash
                        // when it joins path and name.
                        int pathSeparatorPosition = fullPath.lastIndexOf('/');
                        if (pathSeparatorPosition == -1 || pathSeparatorPosition >= fullPath.length()) {
                            file.name = fullPath;
                        } else {
                            file.name = fullPath.substring(pathSeparatorPosition + 1);
                            file.path = fullPath.substring(0, pathSeparatorPosition + 1);
                        }
                        // length is the file's full size and bytesCompleted the part already
                        // present, so progress can be derived from the two.
                        file.sizeInBytes = fileJson.getLong("length");
                        file.downloadedBytes = fileJson.getLong("bytesCompleted");
                        file.isWanted = fileStat.getBoolean("wanted");
                        // Priority codes -1, 0 and 1 map to LOW, NORMAL and HIGH; any other code
                        // is shown as NORMAL.
                        switch (fileStat.getInt("priority")) {
                            case -1:
                                file.priority = TorrentFile.Priority.LOW;
                                break;
                            case 0:
                                file.priority = TorrentFile.Priority.NORMAL;
                                break;
                            case 1:
                                file.priority = TorrentFile.Priority.HIGH;
                                break;
                            default:
                                file.priority = TorrentFile.Priority.NORMAL;
                                break;
                        }
                        details.files.add(file);
                    }
                }

                // sort the files
                Collections.sort(details.files, new Comparator<TorrentFile>() {
                    @Override
                    public int compare(TorrentFile file1, TorrentFile file2) {
                        int result = 0;

                        // Files without a path sort before files with one. Within each group,
                        // files sort by path and then by name, using String.compareTo, so the
                        // order is case-sensitive. For example, "b.txt" with no path comes before
                        // "a/a.txt".
                        if (file1.path == null && file2.path == null)
                            result = file1.name.compareTo(file2.name);
                        else if (file1.path == null)
                            result = -1;
                        else if (file2.path == null)
                            result = 1;
                        else {
                            result = file1.path.compareTo(file2.path);
                            if (result == 0)
                                result = file1.name.compareTo(file2.name);
                        }
                        return result;
                    }
                });

                // Each tracker already added by fillTorrentFromJson is looked up in trackerStats
                // by id. A tracker with no matching entry keeps its default counts.
                JSONArray trackerStats = json.getJSONArray("trackerStats");
                for (Tracker tracker : details.trackers) {
                    JSONObject trackerStat = null;
                    for (int k = 0; k < trackerStats.length(); k++) {
                        JSONObject currentTrackerStat = trackerStats.getJSONObject(k);
                        if (currentTrackerStat.getLong("id") == tracker.id) {
                            trackerStat = currentTrackerStat;
                            continue;
                        }
                    }

                    if (trackerStat != null) {
                        long downloadCount = trackerStat.getLong("downloadCount");
                        long seederCount = trackerStat.getLong("seederCount");
                        long leecherCount = trackerStat.getLong("leecherCount");

                        // If value is negative, it has no valid value
                        if (downloadCount >= 0)
                            tracker.downloadCount = downloadCount;

                        if (seederCount >= 0)
                            tracker.seederCount = seederCount;

                        if (leecherCount >= 0)
                            tracker.leecherCount = leecherCount;
                    }
                }

                // Peers are read with strict getters, so a peer entry missing any of these keys
                // fails the whole request with ProcessingException.
                JSONArray peers = json.getJSONArray("peers");
                for (int i = 0; i < peers.length(); i++) {
                    Peer peer = new Peer();
                    JSONObject peerJson = peers.getJSONObject(i);
                    peer.address = peerJson.getString("address");
                    peer.clientName = peerJson.getString("clientName");
                    peer.port = peerJson.getInt("port");
                    peer.progress = peerJson.getDouble("progress");
                    peer.rateToClientInBytePerSec = peerJson.getLong("rateToClient");
                    peer.rateToPeerInBytePerSec = peerJson.getLong("rateToPeer");
                    details.peers.add(peer);
                }
                return result;
            }
            return null;
        } catch (JSONException e) {
            throw new ProcessingException(e);
        } catch (IOException e) {
            throw new WrappedException(e);
        }
    }

    /**
     * Maps the server's eta: -2 becomes positive infinity, -1 becomes 0, and any other value is
     * kept as seconds, so 90 gives 90.0. Both the streaming parser and the tree parser use this
     * mapping, so they agree.
     */
    private Double convertEta(long eta) {
        return eta == -2 ? Double.POSITIVE_INFINITY : eta == -1 ? 0d : (double) eta;
    }

    /**
     * Works out the ratio at which a torrent stops seeding from its mode code. In mode 0 the
     * server setting decides: with the global limit on and ratioLimit 2.0 the effective limit is
     * 2.0, and with it off the limit is infinity. Mode 1 copies the torrent's own seedRatioLimit,
     * so that field must already be set. Mode 2 and unknown codes give infinity, and an unknown
     * code leaves seedRatioMode as it was.
     */
    private Torrent applySeedRatioMode(Torrent torrent, ServerSettings settings, int seedRatioMode) {
        switch (seedRatioMode) {
            case 0:
                torrent.seedRatioMode = TorrentLimitMode.GLOBAL;
                if (settings.isRatioLimited)
                    torrent.effectiveSeedRatioLimit = settings.ratioLimit;
                else
                    torrent.effectiveSeedRatioLimit = Double.POSITIVE_INFINITY;
                break;
            case 1:
                torrent.seedRatioMode = TorrentLimitMode.CUSTOM;
                torrent.effectiveSeedRatioLimit = torrent.seedRatioLimit;
                break;
            case 2:
                torrent.seedRatioMode = TorrentLimitMode.UNLIMITED;
                torrent.effectiveSeedRatioLimit = Double.POSITIVE_INFINITY;
                break;
            default:
                torrent.effectiveSeedRatioLimit = Double.POSITIVE_INFINITY;
                break;
        }
        return torrent;
    }

    /**
     * Copies the fields shared by list and detail views from a JSON tree object. It returns the
     * same object with its own type, so TorrentDetails callers need no cast. Every key is read
     * with a strict getter and must therefore be in the requested field list.
     */
    private <T extends Torrent> T fillTorrentFromJson(T torrent, JSONObject json, ServerSettings settings) throws ProcessingException, JSONException {
        torrent.id = json.getString("id");
        torrent.name = json.getString("name");
        torrent.totalSizeInBytes = json.getLong("totalSize");
        torrent.sizeWhenDoneInBytes = json.getLong("sizeWhenDone");
        torrent.ratio = json.getDouble("uploadRatio");
        torrent.seedRatioLimit = json.getDouble("seedRatioLimit");
        // seedRatioLimit is assigned before the mode is applied because mode 1 copies it into
        // effectiveSeedRatioLimit.
        int seedRatioMode = json.getInt("seedRatioMode");
        applySeedRatioMode(torrent, settings, seedRatioMode);
        torrent.uploadedSizeInBytes = json.getLong("uploadedEver");
        torrent.downloadedSizeInBytes = json.getLong("downloadedEver");
        // Status is set from its code first and then overridden by a true isFinished, giving the
        // same precedence as fetchTorrents.
        torrent.status = toTorrentStatus(json.getInt("status"));
        if (json.getBoolean("isFinished"))
            torrent.status = TorrentStatus.FINISHED;
        torrent.lastActivityDateInUtcSec = json.getInt("activityDate");
        torrent.addedDateInUtcSec = json.getInt("addedDate");
        torrent.queuePosition = json.getInt("queuePosition");
        torrent.downSpeedInBytesPerSec = json.getInt("rateDownload");
        torrent.upSpeedInBytesPerSec = json.getInt("rateUpload");
        torrent.checkPerCent = json.getDouble("recheckProgress");
        torrent.downloadPerCent = json.getDouble("percentDone");
        torrent.peerCount = json.getInt("peersConnected");
        torrent.peerCountGettingFromUs = json.getInt("peersGettingFromUs");
        torrent.peerCountSeedingToUs = json.getInt("peersSendingToUs");
        // The same eta mapping as fetchTorrents, so -2 shows as infinite and -1 as zero here too.
        torrent.etaInSecs = convertEta(json.getLong("eta"));
        torrent.errorString = json.getString("errorString");
        torrent.error = json.getInt("error");
        torrent.honorSessionLimits = json.getBoolean("honorsSessionLimits");
        torrent.isDownloadLimitActive = json.getBoolean("downloadLimited");
        torrent.isUploadLimitActive = json.getBoolean("uploadLimited");
        torrent.downloadLimitInKbPerSec = json.getInt("downloadLimit");
        torrent.uploadLimitInKbPerSec = json.getInt("uploadLimit");

        // Trackers are appended to the torrent's existing list. getTorrentDetails relies on their
        // ids to attach the counts from trackerStats.
        JSONArray trackers = json.getJSONArray("trackers");
        for (int i = 0; i < trackers.length(); i++) {
            JSONObject trackerJson = trackers.getJSONObject(i);
            Tracker tracker = new Tracker();
            tracker.announce = trackerJson.getString("announce");
            tracker.id = trackerJson.getLong("id");
            tracker.scrape = trackerJson.getString("scrape");
            tracker.tier = trackerJson.getLong("tier");
            torrent.trackers.add(tracker);
        }
        return torrent;
    }

    /**
     * Sends one torrent-set call that contains only the non-null changes, so any field left null
     * on TorrentChanges keeps its value on the server. File changes are grouped into wanted,
     * unwanted and per-priority lists of file indexes. Enum values are turned back into the
     * numeric codes that the detail parser reads.
     */
    @Override
    public void updateTorrent(String id, TorrentChanges changes, Set<TorrentFileChanges> fileChanges) throws AuthException, WrappedException, ProcessingException, ValidationException {
        HashMap<String, Object> arguments = new HashMap<String, Object>();
        // The id must be a decimal string; otherwise Integer.valueOf throws before anything is
        // sent.
        arguments.put("ids", new int[]{Integer.valueOf(id)});

        putIfNotNull(arguments, "honorsSessionLimits", changes.honorSessionLimits);
        putIfNotNull(arguments, "downloadLimited", changes.isDownloadLimitActive);
        putIfNotNull(arguments, "downloadLimit", changes.downloadLimitInKbPerSec);
        putIfNotNull(arguments, "uploadLimited", changes.isUploadLimitActive);
        putIfNotNull(arguments, "uploadLimit", changes.uploadLimitInKbPerSec);
        putIfNotNull(arguments, "queuePosition", changes.queuePosition);
        putIfNotNull(arguments, "peer-limit", changes.peerLimit);
        putIfNotNull(arguments, "seedRatioLimit", changes.seedRatioLimit);
        putIfNotNull(arguments, "seedIdleLimit", changes.seedIdleLimitInMinutes);

        // fileChanges may be null. Each entry may change wantedness, priority or both, and its id
        // must be the file index assigned in getTorrentDetails.
        if (fileChanges != null) {
            List<Integer> filesUnwanted = new ArrayList<Integer>();
            List<Integer> filesWanted = new ArrayList<Integer>();
            List<Integer> priorityLow = new ArrayList<Integer>();
            List<Integer> priorityNormal = new ArrayList<Integer>();
            List<Integer> priorityHigh = new ArrayList<Integer>();
            for (TorrentFileChanges fileChange : fileChanges) {
                if (fileChange.isWanted != null) {
                    try {
                        // A non-numeric file id is logged and that one change is dropped; the rest
                        // of the request is still sent.
                        int fileId = Integer.parseInt(fileChange.id);
                        if (fileChange.isWanted)
                            filesWanted.add(fileId);
                        else
                            filesUnwanted.add(fileId);
                    } catch (NumberFormatException e) {
                        Logger.info("Failed to convert file id to integer in setTorrent " + "torrent-set", e);
                    }
                }
                // Wantedness and priority are handled separately, so one entry can land in a
                // wanted list and a priority list at the same time.
                if (fileChange.priority != null) {
                    try {
                        int fileId = Integer.parseInt(fileChange.id);
                        switch (fileChange.priority) {
                            case LOW:
                                priorityLow.add(fileId);
                                break;
                            case NORMAL:
                                priorityNormal.add(fileId);
                                break;
                            case HIGH:
                                priorityHigh.add(fileId);
                                break;
                        }
                    } catch (NumberFormatException e) {
                        Logger.info("Failed to convert file id to integer in setTorrent " + "torrent-set", e);
                    }
                }
            }
            // Empty lists are left out, so no key is sent for a kind of change nobody asked for.
            if (!filesWanted.isEmpty())
                arguments.put("files-wanted", filesWanted);
            if (!filesUnwanted.isEmpty())
                arguments.put("files-unwanted", filesUnwanted);
            if (!priorityLow.isEmpty())
                arguments.put("priority-low", priorityLow);
            if (!priorityNormal.isEmpty())
                arguments.put("priority-normal", priorityNormal);
            if (!priorityHigh.isEmpty())
                arguments.put("priority-high", priorityHigh);
        }

        // Reverses the sign mapping in getTorrentDetails: HIGH is 1, NORMAL 0 and LOW -1.
        if (changes.brandwidthPriority != null) {
            Integer parameterValue = null;
            switch (changes.brandwidthPriority) {
                case HIGH:
                    parameterValue = 1;
                    break;
                case NORMAL:
                    parameterValue = 0;
                    break;
                case LOW:
                    parameterValue = -1;
                    break;
            }
            putIfNotNull(arguments, "bandwidthPriority", parameterValue);
        }

        // Uses the same codes that applySeedRatioMode decodes: GLOBAL is 0, CUSTOM 1 and UNLIMITED
        // 2.
        if (changes.seedRatioMode != null) {
            Integer parameterValue = null;
            switch (changes.seedRatioMode) {
                case GLOBAL:
                    parameterValue = 0;
                    break;
                case CUSTOM:
                    parameterValue = 1;
                    break;
                case UNLIMITED:
                    parameterValue = 2;
                    break;
            }
            putIfNotNull(arguments, "seedRatioMode", parameterValue);
        }

        // Mirrors the seedIdleMode decoding in getTorrentDetails, with the same three codes.
        if (changes.seedIdleMode != null) {
            Integer parameterValue = null;
            switch (changes.seedIdleMode) {
                case GLOBAL:
                    parameterValue = 0;
                    break;
                case CUSTOM:
                    parameterValue = 1;
                    break;
                case UNLIMITED:
                    parameterValue = 2;
                    break;
            }
            putIfNotNull(arguments, "seedIdleMode", parameterValue);
        }

        try {
            // The reply carries nothing used here. parseResponse is still needed to check the
            // result string and raise ValidationException on failure.
            Request request = buildRequest("torrent-set", arguments);
            parseResponse(request);
        } catch (JSONException e) {
            throw new ProcessingException(e);
        } catch (IOException e) {
            throw new WrappedException(e);
        }
    }

    /**
     * Sets a new download directory for one torrent through torrent-set-location, passing
     * isMoveData as the move flag.
     */
    @Override
    public void updateTorrentLocation(String id, String downloadDir, boolean isMoveData) throws AuthException, WrappedException, ProcessingException, ValidationException {
        HashMap<String, Object> arguments = new HashMap<String, Object>();
        arguments.put("ids", new int[]{Integer.valueOf(id)});

        putIfNotNull(arguments, "location", downloadDir);
        // isMoveData is a primitive, so it autoboxes to a non-null Boolean and move is always
        // sent. location is left out only when downloadDir is null.
        putIfNotNull(arguments, "move", isMoveData);
        Request request;
        try {
            request = buildRequest("torrent-set-location", arguments);
            parseResponse(request);
        } catch (JSONException e) {
            throw new ProcessingException(e);
        } catch (IOException e) {
            throw new WrappedException(e);
        }
    }

    /**
     * Renames a file or folder inside a torrent. The full path is path plus name with no separator
     * added, so path must already end in a slash, as getTorrentDetails produces. For example, path
     * "dir/" and name "a.txt" give "dir/a.txt", and a null path sends the name alone.
     */
    @Override
    public void renameTorrentPath(String id, String path, String name, String newName) throws AuthException, WrappedException, ProcessingException, ValidationException {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("ids", new int[]{Integer.valueOf(id)});
        putIfNotNull(arguments, "path", path == null ? name : path + name);
        putIfNotNull(arguments, "name", newName);

        try {
            Request request = buildRequest("torrent-rename-path", arguments);
            parseResponse(request);
        } catch (JSONException e) {
            throw new ProcessingException(e);
        } catch (IOException e) {
            throw new WrappedException(e);
        }
    }

    /**
     * Adds the entry only for a non-null value, so optional arguments are left out of the JSON
     * rather than sent as null.
     */
    private void putIfNotNull(Map<String, Object> result, String key, Object value) {
        if (value != null) {
            result.put(key, value);
        }
    }

    /**
     * Reads session-get and fills both the typed speed and ratio fields and the generic
     * allSettings list. Each ServerSetting gets its label and description from string-array
     * resources by its position in the list. Its value is read from the reply by key and type
     * unless it was already set from the speed limits.
     */
    @Override
    public ServerSettings fetchSettings() throws AuthException, WrappedException, ProcessingException, ValidationException {
        try {
            JSONObject response = parseResponse(buildRequest("session-get", null));
            JSONObject json = response.getJSONObject("arguments");
            ServerSettings result = new ServerSettings();

            // These keys are read strictly, so a reply lacking any of them fails with
            // ProcessingException.
            result.speedLimits.isDownloadLimitActive = json.getBoolean("speed-limit-down-enabled");
            result.speedLimits.downloadLimitInKbPerSec = json.getLong("speed-limit-down");
            result.speedLimits.isUploadLimitActive = json.getBoolean("speed-limit-up-enabled");
            result.speedLimits.uploadLimitInKbPerSec = json.getLong("speed-limit-up");
            result.speedLimits.isAlternativeLimitActive = json.getBoolean("alt-speed-enabled");
            result.speedLimits.alternativeDownloadLimitInKbPerSec = json.getLong("alt-speed-down");
            result.speedLimits.alternativeUploadLimitInKbPerSec = json.getLong("alt-speed-up");
            result.ratioLimit = json.getDouble("seedRatioLimit");
            result.isRatioLimited = json.getBoolean("seedRatioLimited");
            // defaultDownloadLocation is the path getFreeSpace asks about.
            result.defaultDownloadLocation = json.getString("download-dir");

            // The order of the entries below must match R.array.all_server_settings_names and
            // all_server_settings_descriptions entry for entry, because the loop further down
            // pairs them by index. Adding a setting here without the same insert in both arrays
            // mislabels every later setting, or makes the loop run past the end of the arrays.
            result.allSettings = new ArrayList<>();

            // Speed settings are created with setValue from the fields read above, so the loop
            // skips their JSON lookup.
            result.allSettings.add(new ServerSetting("alt-speed-enabled", ServerSetting.SettingType.BOOLEAN).
                                                   setValue(result.speedLimits.isAlternativeLimitActive));
            result.allSettings.add(new ServerSetting("alt-speed-up", ServerSetting.SettingType.INT).
                                                   setValue(result.speedLimits.alternativeUploadLimitInKbPerSec));
            result.allSettings.add(new ServerSetting("alt-speed-down", ServerSetting.SettingType.INT).
                                                   setValue(result.speedLimits.alternativeDownloadLimitInKbPerSec));
            result.allSettings.add(new ServerSetting("alt-speed-time-enabled", ServerSetting.SettingType.BOOLEAN));
            result.allSettings.add(new ServerSetting("alt-speed-time-begin", ServerSetting.SettingType.INT));
            result.allSettings.add(new ServerSetting("alt-speed-time-end", ServerSetting.SettingType.INT));
            result.allSettings.add(new ServerSetting("alt-speed-time-day", ServerSetting.SettingType.INT));

            result.allSettings.add(new ServerSetting("blocklist-url", ServerSetting.SettingType.STRING));
            result.allSettings.add(new ServerSetting("blocklist-enabled", ServerSetting.SettingType.BOOLEAN));
            result.allSettings.add(new ServerSetting("blocklist-size", ServerSetting.SettingType.INT).setEditable(false));
            result.allSettings.add(new ServerSetting("cache-size-mb", ServerSetting.SettingType.INT));
            result.allSettings.add(new ServerSetting("config-dir", ServerSetting.SettingType.STRING).setEditable(false));
            result.allSettings.add(new ServerSetting("download-dir", ServerSetting.SettingType.STRING));
            result.allSettings.add(new ServerSetting("download-queue-size", ServerSetting.SettingType.INT));
            result.allSettings.add(new ServerSetting("download-queue-enabled", ServerSetting.SettingType.BOOLEAN));
            result.allSettings.add(new ServerSetting("dht-enabled", ServerSetting.SettingType.BOOLEAN));
            result.allSettings.add(new ServerSetting("encryption", ServerSetting.SettingType.STRING));
            result.allSettings.add(new ServerSetting("idle-seeding-limit", ServerSetting.SettingType.INT));
            result.allSettings.add(new ServerSetting("idle-seeding-limit-enabled", ServerSetting.SettingType.BOOLEAN));

            result.allSettings.add(new ServerSetting("incomplete-dir", ServerSetting.SettingType.STRING));
            result.allSettings.add(new ServerSetting("incomplete-dir-enabled", ServerSetting.SettingType.BOOLEAN));
            result.allSettings.add(new ServerSetting("lpd-enabled", ServerSetting.SettingType.BOOLEAN));
            result.allSettings.add(new ServerSetting("peer-limit-global", ServerSetting.SettingType.INT));
            result.allSettings.add(new ServerSetting("peer-limit-per-torrent", ServerSetting.SettingType.INT));
            result.allSettings.add(new ServerSetting("pex-enabled", ServerSetting.SettingType.BOOLEAN));
            result.allSettings.add(new ServerSetting("peer-port", ServerSetting.SettingType.INT));
            result.allSettings.add(new ServerSetting("peer-port-random-on-start", ServerSetting.SettingType.BOOLEAN));
            result.allSettings.add(new ServerSetting("port-forwarding-enabled", ServerSetting.SettingType.BOOLEAN));
            result.allSettings.add(new ServerSetting("queue-stalled-enabled", ServerSetting.SettingType.BOOLEAN));
            result.allSettings.add(new ServerSetting("queue-stalled-minutes", ServerSetting.SettingType.INT));
            result.allSettings.add(new ServerSetting("rename-partial-files", ServerSetting.SettingType.BOOLEAN));
            result.allSettings.add(new ServerSetting("rpc-version", ServerSetting.SettingType.INT).setEditable(false));
            result.allSettings.add(new ServerSetting("rpc-version-minimum", ServerSetting.SettingType.INT).setEditable(false));
            result.allSettings.add(new ServerSetting("script-torrent-done-filename", ServerSetting.SettingType.STRING));
            result.allSettings.add(new ServerSetting("script-torrent-done-enabled", ServerSetting.SettingType.BOOLEAN));
            // seedRatioLimit is the only REAL setting, so its value is stored as a Double. INT
            // settings are stored as Long because the loop reads them with getLong.
            result.allSettings.add(new ServerSetting("seedRatioLimit", ServerSetting.SettingType.REAL));
            result.allSettings.add(new ServerSetting("seedRatioLimited", ServerSetting.SettingType.BOOLEAN));

            result.allSettings.add(new ServerSetting("seed-queue-size", ServerSetting.SettingType.INT));
            result.allSettings.add(new ServerSetting("seed-queue-enabled", ServerSetting.SettingType.BOOLEAN));
            result.allSettings.add(new ServerSetting("speed-limit-down", ServerSetting.SettingType.INT).
                                                   setValue(result.speedLimits.downloadLimitInKbPerSec));
            result.allSettings.add(new ServerSetting("speed-limit-down-enabled", ServerSetting.SettingType.BOOLEAN).
                                                   setValue(result.speedLimits.isDownloadLimitActive));
            result.allSettings.add(new ServerSetting("speed-limit-up", ServerSetting.SettingType.INT).
                                                   setValue(result.speedLimits.uploadLimitInKbPerSec));
            result.allSettings.add(new ServerSetting("speed-limit-up-enabled", ServerSetting.SettingType.BOOLEAN).
                                                   setValue(result.speedLimits.isUploadLimitActive));
            result.allSettings.add(new ServerSetting("start-added-torrents", ServerSetting.SettingType.BOOLEAN));
            result.allSettings.add(new ServerSetting("trash-original-torrent-files", ServerSetting.SettingType.BOOLEAN));
            result.allSettings.add(new ServerSetting("utp-enabled", ServerSetting.SettingType.BOOLEAN));
            result.allSettings.add(new ServerSetting("version", ServerSetting.SettingType.STRING).setEditable(false));

            // All three arrays come from app resources, so they follow the device locale while
            // keys and values stay as the server sends them.
            String[] allSettingsNames = AppObj.context.getResources().getStringArray(R.array.all_server_settings_names);
            String[] allSettingsDescriptions = AppObj.context.getResources().getStringArray(R.array.all_server_settings_descriptions);
            String[] booleanValues = AppObj.context.getResources().getStringArray(R.array.server_setting_boolean_values);

            int i = 0;
            // i moves in step with the list, so each setting's name and description come from the
            // same index.
            for (ServerSetting serverSetting : result.allSettings) {
                serverSetting.name = allSettingsNames[i];
                serverSetting.description = allSettingsDescriptions[i];

                // Settings that already have a value keep it. The rest are read from the reply by
                // key with the getter for their declared type, so a key the server does not return
                // throws JSONException and the whole fetch fails.
                if (serverSetting.value == null) {
                    switch (serverSetting.type) {
                        case STRING:
                            serverSetting.value = json.getString(serverSetting.key);
                            break;
                        case INT:
                            serverSetting.value = json.getLong(serverSetting.key);
                            break;
                        case REAL:
                            serverSetting.value = json.getDouble(serverSetting.key);
                            break;
                        case BOOLEAN:
                            serverSetting.value = json.getBoolean(serverSetting.key);
                            break;
                    }
                }

                // Only booleans get a displayValue: index 0 of the boolean strings for true and
                // index 1 for false. Other types leave displayValue unset.
                switch (serverSetting.type) {
                    case BOOLEAN:
                        serverSetting.displayValue = ((Boolean) serverSetting.value) ? booleanValues[0] : booleanValues[1];
                        break;
                }
                i++;
            }
            return result;
        } catch (JSONException e) {
            throw new ProcessingException(e);
        } catch (IOException e) {
            throw new WrappedException(e);
        }
    }

	/**
	 * Sends only the alternative speed flag, leaving every other session setting untouched.
	 */
	@Override
	public void setAltSpeedEnabled(boolean enabled) throws AuthException, WrappedException, ProcessingException, ValidationException {
		HashMap<String, Object> arguments = new HashMap<String, Object>();
	    arguments.put("alt-speed-enabled", enabled);

	    try {
			Request request = buildRequest("session-set", arguments);
			parseResponse(request);
		} catch (JSONException e) {
			throw new ProcessingException(e);
		} catch (IOException e) {
			throw new WrappedException(e);
		}
	}

    /**
     * Sends all seven speed fields in one session-set call. Every value in speedLimits is written
     * to the server, including the unchanged ones, unlike the null-skipping puts in updateTorrent.
     */
    @Override
    public void setSpeedLimits(SpeedLimits speedLimits) throws AuthException, WrappedException, ProcessingException, ValidationException {
        HashMap<String, Object> arguments = new HashMap<String, Object>();
        arguments.put("speed-limit-down-enabled", speedLimits.isDownloadLimitActive);
        arguments.put("speed-limit-down", speedLimits.downloadLimitInKbPerSec);
        arguments.put("speed-limit-up-enabled", speedLimits.isUploadLimitActive);
        arguments.put("speed-limit-up", speedLimits.uploadLimitInKbPerSec);
        arguments.put("alt-speed-enabled", speedLimits.isAlternativeLimitActive);
        arguments.put("alt-speed-down", speedLimits.alternativeDownloadLimitInKbPerSec);
        arguments.put("alt-speed-up", speedLimits.alternativeUploadLimitInKbPerSec);

        try {
            Request request = buildRequest("session-set", arguments);
            parseResponse(request);
        } catch (JSONException e) {
            throw new ProcessingException(e);
        } catch (IOException e) {
            throw new WrappedException(e);
        }
    }

    /**
     * Writes each setting's key with its current value in one session-set call. If a key appears
     * twice in the collection, HashMap keeps the value of the later one in iteration order.
     */
    @Override
    public void updateSettings(Collection<ServerSetting> settings) throws AuthException, WrappedException, ProcessingException, ValidationException {
        HashMap<String, Object> arguments = new HashMap<>();
        for (ServerSetting setting : settings) {
            arguments.put(setting.key, setting.value);
        }
        try {
            parseResponse(buildRequest("session-set", arguments));
        } catch (JSONException e) {
            throw new ProcessingException(e);
        } catch (IOException e) {
            throw new WrappedException(e);
        }
    }

    /**
     * Removes the given torrents in one torrent-remove call, with deleteLocalData passed as
     * delete-local-data. Torrents with a non-numeric id are logged and left out, so the ids list
     * can end up empty and the request is still sent.
     */
    @Override
	public void removeTorrents(Collection<Torrent> torrents, boolean deleteLocalData) throws AuthException, WrappedException, ProcessingException, ValidationException {
		Map<String, Object> arguments = new HashMap<String, Object>();
        List<Integer> ids = new ArrayList<Integer>();
        for (Torrent torrent : torrents) {
            try {
                ids.add(Integer.parseInt(torrent.id));
            } catch (NumberFormatException e) {
                Logger.info("Failed to convert torrent id to integer in requestTorrentAction " + "torrent-remove", e);
            }
        }
        arguments.put("ids", ids);
        arguments.put("delete-local-data", deleteLocalData);
        try {
			parseResponse(buildRequest("torrent-remove", arguments));
		} catch (JSONException e) {
			throw new ProcessingException(e);
		} catch (IOException e) {
			throw new WrappedException(e);
		}
	}

	/**
	 * Asks the server for the free space at the default download directory from the settings and
	 * returns size-bytes from the reply.
	 */
	@Override
	public long getFreeSpace() throws AuthException, WrappedException, ProcessingException, ValidationException {
        ServerSettings currentSettings = getCachedSettings();
        if (currentSettings == null)
            currentSettings = getSettings(); // fallback when not yet loaded

        Map<String, Object> arguments = new HashMap<>();
        arguments.put("path", currentSettings.defaultDownloadLocation);
        try {
			JSONObject response = parseResponse(buildRequest("free-space", arguments));
			// The size is read as a long, so large disks fit without overflow.
			return response.getJSONObject("arguments").getLong("size-bytes");
		} catch (JSONException e) {
			throw new ProcessingException(e);
		} catch (IOException e) {
			throw new WrappedException(e);
		}
	}

    /**
     * Fills the cumulative and current totals from the two sub-objects of session-stats, which
     * share the same keys. A missing key in either one fails the call with ProcessingException.
     */
    @Override
    public SessionStatistics getSessionStatistics() throws AuthException, WrappedException, ProcessingException, ValidationException {
        SessionStatistics result = new SessionStatistics();

        try {
            JSONObject response = parseResponse(buildRequest("session-stats", null));
            JSONObject json_arguments = response.getJSONObject("arguments");

            JSONObject cumulativeStats = json_arguments.getJSONObject("cumulative-stats");
            result.cumulativeStats = new SessionStatistics.Stats();
            result.cumulativeStats.downloadedBytes = cumulativeStats.getLong("downloadedBytes");
            result.cumulativeStats.uploadedBytes = cumulativeStats.getLong("uploadedBytes");
            result.cumulativeStats.secondsActive = cumulativeStats.getLong("secondsActive");
            result.cumulativeStats.filesAdded = cumulativeStats.getLong("filesAdded");
            result.cumulativeStats.sessionCount = cumulativeStats.getInt("sessionCount");

            JSONObject currentStats = json_arguments.getJSONObject("current-stats");
            result.currentStats = new SessionStatistics.Stats();
            result.currentStats.downloadedBytes = currentStats.getLong("downloadedBytes");
            result.currentStats.uploadedBytes = currentStats.getLong("uploadedBytes");
            result.currentStats.secondsActive = currentStats.getLong("secondsActive");
            result.currentStats.filesAdded = currentStats.getLong("filesAdded");
            result.currentStats.sessionCount = currentStats.getInt("sessionCount");

            return result;
        } catch (JSONException e) {
            throw new ProcessingException(e);
        } catch (IOException e) {
            throw new WrappedException(e);
        }
    }

    /**
     * Maps each action to its RPC method name and sends it for the given torrents. An action not
     * listed in the switch sends nothing and returns normally.
     */
    @Override
	public void performAction(TorrentAction action, Collection<Torrent> torrents) throws AuthException, WrappedException, ProcessingException, ValidationException {
		switch (action) {
			case PAUSE:
				sendTorrentAction("torrent-stop", torrents);
				break;
			case START:
                sendTorrentAction("torrent-start", torrents);
				break;
			case START_NOW:
                sendTorrentAction("torrent-start-now", torrents);
				break;
			case VERIFY:
                sendTorrentAction("torrent-verify", torrents);
				break;
			case REANNOUNCE:
                sendTorrentAction("torrent-reannounce", torrents);
				break;
		}
	}

	/**
	 * Sends methodName with the torrents' numeric ids. A null collection sends no ids key at all,
	 * while an empty one sends an empty ids list. Non-numeric ids are logged and skipped.
	 */
	private void sendTorrentAction(String methodName, Collection<Torrent> torrents) throws AuthException, WrappedException, ProcessingException, ValidationException {
		Map<String, Object> arguments = new HashMap<String, Object>();
        if (torrents != null) {
            List<Integer> ids = new ArrayList<Integer>();
            for (Torrent torrent : torrents) {
                try {
                    ids.add(Integer.parseInt(torrent.id));
                } catch (NumberFormatException e) {
                    Logger.info("Failed to convert torrent id to integer in requestTorrentAction " + methodName, e);
                }
            }
            arguments.put("ids", ids);
        }
        try {
			parseResponse(buildRequest(methodName, arguments));
		} catch (JSONException e) {
			throw new ProcessingException(e);
		} catch (IOException e) {
			throw new WrappedException(e);
		}
	}

    /**
     * Maps status codes 0 to 6 to TorrentStatus in that order. FINISHED never comes from here; it
     * is set only from isFinished. Any other code throws ProcessingException, which fails the
     * whole list or detail request.
     */
    private TorrentStatus toTorrentStatus(int value) throws ProcessingException {
        TorrentStatus result;
        switch (value) {
            case 0:
                result = TorrentStatus.PAUSED;
                break;
            case 1:
                result = TorrentStatus.QUEUED_TO_CHECK;
                break;
            case 2:
                result = TorrentStatus.CHECKING;
                break;
            case 3:
                result = TorrentStatus.QUEUED_TO_DOWNLOAD;
                break;
            case 4:
                result = TorrentStatus.DOWNLOADING;
                break;
            case 5:
                result = TorrentStatus.QUEUED_TO_SEED;
                break;
            case 6:
                result = TorrentStatus.SEEDING;
                break;
            default:
                throw new ProcessingException("Torrent status value was unexpected");
        }
        return result;
    }

    /**
     * Builds the HTTP Basic credential by joining username and password with a colon, encoding the
     * result as UTF-8 and then as base64. For example, user "a" and password "b" give "a:b" and
     * the header value "Basic YTpi".
     */
    private String basicAuthHeader(String username, String password) {
        try {
            return "Basic " + okio.ByteString.of((username + ":" + password).getBytes("utf8")).base64();
        } catch (UnsupportedEncodingException e) {
            // Every Java runtime must support UTF-8, so this branch is never reached.
            throw new AssertionError();
        }
    }

    /**
     * Serializes a map of the form {"method": ..., "arguments": ...} with Jackson, leaving
     * arguments out when null. The result is wrapped in a POST to the account's server URL with
     * Basic auth. The session id header is added only once one has been learned; executeRequest
     * sets it itself on a retry.
     */
    private Request buildRequest(String requestMethod, Map<String, Object> arguments) throws MalformedURLException {
        Map<String, Object> requestMap = new HashMap<String, Object>();
        requestMap.put("method", requestMethod);
        if (arguments != null) {
            requestMap.put("arguments", arguments);
        }
        ObjectMapper mapper = new ObjectMapper();
        String body = null;
        try {
            body = mapper.writeValueAsString(requestMap);
        } catch (JsonProcessingException e) {
            if (AppConfig.debuggable)
                e.printStackTrace();
        }
        Logger.debug("request: " + body);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body);
        Request.Builder requestBuilder = new Request.Builder()
            .url(AccountManager.getInstance().getServerUrl(account))
            .post(requestBody)
            .header("Authorization", basicAuthHeader(account.userName, account.password));

        // On the first request of an instance no id is known yet, so the server's 409 reply
        // supplies one.
        if (sessionId != null) {
            requestBuilder.header("X-Transmission-Session-Id", sessionId);
        }
        return requestBuilder.build();
    }

    /**
     * Sends the request on a new OkHttp client with 20-second connect, read and write timeouts and
     * returns the raw body stream, which the caller reads. A 409 reply carries a fresh session id,
     * which is stored and used to send the same request once more. A 401 reply becomes
     * AuthException. Other status codes are passed through, and the caller judges the body.
     */
    private InputStream executeRequest(Request request) throws AuthException, ProcessingException, IOException {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS);
        final TrustManager[] trustAllCerts;
        if (account.allowNotTrustedCertificate) {
            // the account explicitly allows untrusted server certificates
            trustAllCerts = new TrustManager[] { new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] chain, String authType) {}
                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType) {}
                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    }
            };
            clientBuilder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        } else {
            trustAllCerts = null;
        }
        if (trustAllCerts != null) {
            try {
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, trustAllCerts, null);
                clientBuilder.sslSocketFactory(sc.getSocketFactory(), (X509TrustManager) trustAllCerts[0]);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }
        }

        OkHttpClient client = clientBuilder.build();
        Response response = client.newCall(request).execute();
        // The id is saved in the field before the retry, so buildRequest also attaches it to every
        // later call of this instance, not only to the retry.
        if (response.code() == HttpURLConnection.HTTP_CONFLICT) {
            String id = response.header("X-Transmission-Session-Id", null);
            if (id == null)
                throw new ProcessingException("X-Transmission-Session-Id was not found in 409 response");
            else
                sessionId = id;
            // The retry is sent once, and its body is returned without running the 409 and 401
            // checks again.
            Request retry = request.newBuilder().header("X-Transmission-Session-Id", sessionId).build();
            response = client.newCall(retry).execute();
        } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new AuthException();
        }
        return response.body().byteStream();
    }

    /**
     * Reads the whole body as UTF-8, logs it at debug level and parses it into a JSONObject. The
     * result field must equal success; any other value is thrown as ValidationException with that
     * text. A body that is not JSON, or has no result field, throws JSONException, which callers
     * turn into ProcessingException.
     */
    private JSONObject parseResponse(Request request) throws AuthException, ProcessingException, ValidationException, IOException, JSONException {
        InputStream responseStream = executeRequest(request);
        String result = StreamUtils.readString(responseStream, "utf8");
        Logger.debug("response: " + result);
        JSONObject json = new JSONObject(result);
        String result_value = json.getString("result");
        if (!result_value.equals("success")) {
            throw new ValidationException(result_value);
        }
        return json;
    }

    /**
     * Reads the whole torrent stream into memory and sends it base64-encoded as metainfo through
     * addTorrent. Failures become app errors: a read failure becomes DecodeException,
     * SecurityException becomes ConnectionException and running out of memory becomes
     * ServerException.
     */
    @Override
    public void uploadTorrentStream(InputStream torrentStream, boolean isActive, Location location) throws AuthException, WrappedException, ProcessingException, ValidationException, ConnectionException, UnsupportedException, DecodeException, ServerException {
        try {
            byte[] byteArray = StreamUtils.readBytes(torrentStream);
            // The base64 bytes are ASCII, so decoding them as UTF-8 yields the same characters for
            // the JSON string.
            addTorrent(new String(Base64.encode(byteArray, Base64.DEFAULT), "utf8"), null, isActive, location);
        } catch (UnsupportedEncodingException e) {
            Logger.info("Error while reading and encoding torrent file", e);
        } catch (IOException e) {
            throw new DecodeException(e);
        } catch (SecurityException e) {
            throw new ConnectionException(e);
        } catch (OutOfMemoryError e) {
            throw new ServerException(e);
        }
    }

    /**
     * Adds a torrent from a link, which addTorrent sends as filename with no metainfo.
     */
    @Override
    public void uploadTorrentLink(String link, boolean isActive, Location location) throws AuthException, WrappedException, ProcessingException, ValidationException, UnsupportedException, ServerException {
        addTorrent(null, link, isActive, location);
    }

    /**
     * Adds a torrent either from base64 metainfo or from a link; metainfo wins when both are
     * given. The torrent starts paused when isActive is false and is placed at location's path
     * when a location is given. A reply reporting torrent-duplicate is turned into
     * UnsupportedException.
     */
    private void addTorrent(String metainfo, String link, boolean isActive, Location location) throws AuthException, WrappedException, ProcessingException, ValidationException, UnsupportedException, ServerException {
        try {
            Map<String, Object> arguments = new HashMap<>();
            if (metainfo != null) {
                arguments.put("metainfo", metainfo);
            } else {
                try {
                    // Links are URL-decoded before sending, so %3A becomes a colon. A malformed
                    // escape makes decode throw IllegalArgumentException, in which case the
                    // assignment never happens and the link is sent exactly as given.
                    link = URLDecoder.decode(link, "utf8");
                } catch (IllegalArgumentException e) {
                    Logger.debug("Failed to urldecode magnet link", e);
                }
                arguments.put("filename", link);
            }

            // paused is the negation of isActive, so an active upload starts at once.
            arguments.put("paused", !isActive);

            if (location != null)
                arguments.put("download-dir", location.path);

            JSONObject json = parseResponse(buildRequest("torrent-add", arguments));

            // The duplicate check runs only after parseResponse has accepted a success result, so
            // a duplicate shows up as a successful reply that carries torrent-duplicate in its
            // arguments.
            if (json.has("arguments") && json.getJSONObject("arguments").has("torrent-duplicate"))
                throw new UnsupportedException();
        } catch (JSONException e) {
            throw new ProcessingException(e);
        } catch (IOException e) {
            throw new WrappedException(e);
        } catch (OutOfMemoryError e) {
            throw new ServerException(e);
        }
    }
}
