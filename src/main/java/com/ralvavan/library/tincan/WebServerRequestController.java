/*
 * Builds xAPI (Tin Can) statements and queues them as cache files, then sends them to a remote
 * record store and keeps any unsent ones in shared preferences across restarts. Each queued entry
 * is one string "endpoint,user,password,path". Work comes in either as a map of learning data,
 * which createDataParserAsyncTask turns into a statement JSON temp file, or as ready files, which
 * onRequestReceived copies into the external cache dir. excecuteRequest saves new entries and,
 * while connectivity is up, hands the whole static queue to an AsyncTask that reads and posts each
 * file and puts back the ones that fail. Connectivity changes start a retry on a new thread.
 */
package com.ralvavan.library.tincan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.connection.ConnectivityListener;
import com.ralvavan.utils.web.server.NanoHTTPD;
import com.ralvavan.utils.web.server.QuizzWebServerControllerListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;

import rusticisoftware.tincan.Activity;
import rusticisoftware.tincan.ActivityDefinition;
import rusticisoftware.tincan.Agent;
import rusticisoftware.tincan.ContextActivities;
import rusticisoftware.tincan.Extensions;
import rusticisoftware.tincan.InteractionComponent;
import rusticisoftware.tincan.InteractionType;
import rusticisoftware.tincan.LanguageMap;
import rusticisoftware.tincan.RemoteLRS;
import rusticisoftware.tincan.Score;
import rusticisoftware.tincan.Statement;
import rusticisoftware.tincan.TCAPIVersion;
import rusticisoftware.tincan.Verb;
import rusticisoftware.tincan.json.StringOfJSON;

public class WebServerRequestController implements ConnectivityListener.OnConnectivityChangedListener, QuizzWebServerControllerListener {

    /**
     * Preference key of the string set that holds the queued entries between runs.
     */
    private static final String PREFERENCES_KEY_WEBSERVER_PULL = "PREFERENCES_KEY_WEBSERVER_PULL";

    private static final boolean ENABLE_LOG = false;

    /**
     * The last credentials applied to the client; readTempFiles falls back to them for entries
     * that do not carry all four fields.
     */
    private String _endpoint;
    private String _userName;
    private String _password;

    /**
     * One client serves every send; sendTincanRequest sets its endpoint and credentials from each
     * entry just before saveStatement.
     */
    private RemoteLRS _tincanDAO = new RemoteLRS(TCAPIVersion.V100);
    /**
     * Static, so every instance in the process shares one queue, loaded from preferences only by
     * the first instance.
     */
    private static List<String> _requestFiles;

    /**
     * Written by the connectivity thread and read by the sending task, which stops draining as
     * soon as it turns false.
     */
    private boolean _isConnectivityAvailable;

    private SharedPreferences _sharedPref;

    private File _externalCacheDir;

    /**
     * Directory where createDataParserAsyncTask writes statement files before they are copied into
     * the external cache dir.
     */
    static String tmpdir = System.getProperty("java.io.tmpdir");

    /**
     * Preferences must be loaded first, because the connectivity callback may flush the queue,
     * which reads _requestFiles and _sharedPref. Until that callback's thread runs,
     * _isConnectivityAvailable is false.
     */
    public WebServerRequestController(Context context) {
        initializePreferences(context);
        onConnectivityChanged(Internet.checkInternetConnection(context));
        ConnectivityListener.addOnConnectivityChangedListener(this);
    }

    public void initializePreferences(Context context) {
        _externalCacheDir = context.getExternalCacheDir();
        _sharedPref = context.getSharedPreferences(WebServerRequestController.class.getSimpleName(), Context.MODE_PRIVATE);

        // Later instances keep the in-memory list rather than reloading it, so entries added in
        // this process are not lost.
        if (_requestFiles == null) {
            _requestFiles = new ArrayList<>(_sharedPref.getStringSet(PREFERENCES_KEY_WEBSERVER_PULL, new LinkedHashSet<String>()));
        }
    }

    public void updatePreferences() {
        SharedPreferences.Editor editor = _sharedPref.edit();
        // Storing the list as a set collapses duplicate entries; commit writes synchronously and
        // its result is ignored.
        editor.putStringSet(PREFERENCES_KEY_WEBSERVER_PULL, new LinkedHashSet<String>(_requestFiles));
        editor.commit();
    }

    /**
     * Turns one queue entry into {endpoint, user, password, JSON body}, reading the body from the
     * file named in the last field.
     */
    public String[] readTempFiles(String filePath) {
        String sCurrentLine = "";
        String[] list = filePath.split(",");
        // The request entry carries the LRS credentials, so it is only logged when logging is enabled
        if (ENABLE_LOG)
            Log.v("WebServer", "Reading file : " + filePath);
        // Example: "u,bob,pa,ss,/c/f" splits into 5 parts and becomes {"u", "bob", "pa,ss",
        // "/c/f"}.
        if (list.length > 4) {
            // the password may hold commas: it is all that lies between the user name and the file
            list = new String[]{list[0], list[1], TextUtils.join(",", Arrays.copyOfRange(list, 2, list.length - 1)), list[list.length - 1]};
        } else if (list.length != 4) {
            // Entries with two or three parts use the current credentials; the path is taken only
            // when the entry has no comma at all, otherwise list[3] stays null.
            list = new String[4];
            list[0] = _endpoint;
            list[1] = _userName;
            list[2] = _password;
            if (filePath.split(",").length == 1) {
                list[3] = filePath;
            }
        }

        BufferedReader br = null;

        try {
            String sCurrentLineTemp = "";

            br = new BufferedReader(new FileReader(list[3]));

            // Lines are joined without separators, so the pretty-printed JSON written by the
            // parser task reads back as one line and still parses.
            while ((sCurrentLineTemp = br.readLine()) != null) {
                System.out.println(sCurrentLineTemp);
                sCurrentLine += sCurrentLineTemp;
            }

            // On an IOException this line is skipped and list[3] keeps the path, so
            // sendTincanRequest then fails to parse it and returns false.
            list[3] = sCurrentLine;

            System.out.println("Send WebServerRequest  String: " + sCurrentLine);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null)
                    br.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Parses the body into a Statement, points the client at the entry's endpoint and credentials,
     * and returns saveStatement's result. Any exception yields false, which keeps the entry in the
     * queue.
     */
    public boolean sendTincanRequest(String[] params) {
        try {
            Statement st = new Statement(new StringOfJSON(params[3]));
            // Stamps the client's version on the statement so it matches the version the client
            // sends.
            st.setVersion(_tincanDAO.getVersion());
            setEndpoint(params[0]);
            setUserName(params[1]);
            setPassword(params[2]);

            return _tincanDAO.saveStatement(st);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The field is set before the client call, so it holds the new string even when the client
     * throws MalformedURLException.
     */
    public void setEndpoint(String string) {
        try {
            this._endpoint = string;
            _tincanDAO.setEndpoint(string);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the client's auth directly; it is not kept in a field, so readTempFiles' fallback does
     * not see it.
     */
    public void setAuth(String string) {
        _tincanDAO.setAuth(string);
    }

    public void setUserName(String string) {
        _userName = string;
        _tincanDAO.setUsername(string);
    }

    public void setPassword(String string) {
        _password = string;
        _tincanDAO.setPassword(string);
    }

    @Override
    public void onConnectivityChanged(final boolean isAvailable) {
        // Each change starts a thread that records the flag and, when online, flushes the queue
        // with no new entries.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                _isConnectivityAvailable = isAvailable;

                if (_isConnectivityAvailable) {
                    excecuteRequest(null);
                }
            }
        });

        thread.start();

    }

    /**
     * Nothing is done here; saved requests reach the queue through the other onRequestReceived
     * overloads.
     */
    @Override
    public void onRequestSaved(List<String> jsonFiles) {
    }

    /**
     * Always returns false; this controller handles no raw HTTP sessions.
     */
    @Override
    public boolean onRequestReceived(NanoHTTPD.IHTTPSession session) {
        return false;
    }

    /**
     * The task takes queue entries, sends them in order and returns the ones still unsent.
     */
    public AsyncTask<String, Integer, List<String>> createRequestAsyncTask() {

        return new AsyncTask<String, Integer, List<String>>() {

            @Override
            protected List<String> doInBackground(String... voids) {

                // Starts with every entry and removes each one sent, so entries skipped after a
                // break stay too: for [a, b, c] with a sent and connectivity lost before b, it
                // returns [b, c].
                List<String> resultList = new ArrayList<>(Arrays.asList(voids));
                for (String currentFile : voids) {
                    if (isCancelled() || !_isConnectivityAvailable) {
                        break;
                    }

                    String[] jsonParams = readTempFiles(currentFile);
                    if (sendTincanRequest(jsonParams)) {
                        resultList.remove(currentFile);
                        new File(currentFile).delete();
                    }
                }
                return resultList;
            }

            @Override
            protected void onPostExecute(List<String> files) {
                super.onPostExecute(files);
                // Keep the requests that could not be sent for a later attempt
                if (files != null && !files.isEmpty()) {
                    saveRequestsInPersistance(files);
                }
            }
        };
    }

    /**
     * Appends the entries, sorts the whole queue and writes it to preferences. A null list adds
     * nothing but still sorts and writes, which excecuteRequest uses to persist an empty queue.
     */
    private void saveRequestsInPersistance(List<String> files) {
        if (files != null) {
            _requestFiles.addAll(files);
        }
        // Entries start with the endpoint, so sorting groups them by endpoint and credentials,
        // then by path; cache names carry a timestamp, so entries with the same credentials end up
        // in creation order.
        Collections.sort(_requestFiles);
        updatePreferences();

    }

    /**
     * Copies each given file into the external cache dir, builds one queue entry per copy and
     * passes the list to excecuteRequest through SafeHandler's postAndWaitInUI. A file whose copy
     * fails is left out.
     */
    @Override
    public void onRequestReceived(String endpoint, String userName, String password,Map<String, String> files) {
        Iterator<String> e = files.keySet().iterator();

        final List<String> cacheFiles = new ArrayList<>();
        while (e.hasNext()) {
            String value = e.next();
            try {
                // The name encodes the date, time and milliseconds, so files sort by creation
                // time.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSS").format(new Date());
                File result = new File(_externalCacheDir, "TinCanHTTP-" + timeStamp);
                FileUtils.copyFile(new File(files.get(value)), result);
                Log.v("TINCAN ", " TINCAN onRequestReceived save FILE :  " + result.getAbsolutePath());
                // The path goes last, which lets readTempFiles rebuild a password that contains
                // commas.
                cacheFiles.add(endpoint + "," + userName + "," + password + "," + result.getAbsolutePath());
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        SafeHandler.getInstance().postAndWaitInUI(new Runnable() {

            @Override
            public void run() {
                excecuteRequest(cacheFiles);
            }
        });
    }

    /**
     * Online, the new entries are saved, the full queue is copied, then cleared and saved empty;
     * until the task's onPostExecute puts failures back, the entries exist only in that task.
     * Offline, the new entries are only appended and saved.
     */
    public void excecuteRequest(List<String> jsonFiles) {
        if (_isConnectivityAvailable) {
            saveRequestsInPersistance(jsonFiles);
            List<String> toExecute = new ArrayList<>(_requestFiles);
            this._requestFiles.clear();
            saveRequestsInPersistance(null);

            AsyncTask<String, Integer, List<String>> task = createRequestAsyncTask();
            task.execute(toExecute.toArray(new String[toExecute.size()]));
        } else {
            saveRequestsInPersistance(jsonFiles);
        }
    }

    @Override
    public void onRequestReceived(Map<String, Object> tincanMap) {
        // Building the statement runs on an AsyncTask so it stays off the calling thread.
        createDataParserAsyncTask(tincanMap).execute();
    }

    /**
     * Maps the data keys to a Statement, writes its JSON to a temp file and, once done, feeds that
     * file to the file-based onRequestReceived with the credentials from the same map. A null or
     * empty map produces no file and nothing is queued.
     */
    public AsyncTask<String, Integer, File> createDataParserAsyncTask(final Map<String, Object> tincanMap) {

        return new AsyncTask<String, Integer, File>() {

            @Override
             protected File doInBackground(String... voids) {
                File result = null;
                if (tincanMap != null && !tincanMap.isEmpty()) {
                    // Defaults go in first, so any key in tincanMap overrides them.
                    Map<String, Object> dataMap = getDefautTincanValues();
                    dataMap.putAll(tincanMap);
                    try {
                        Agent actor = new Agent();
                        actor.setName(CollectionsUtils.optStringFromMap(dataMap, "EDUCATION_DATAMAP_ACTOR_NAME", ""));

                        // xAPI identifies an agent mailbox as a mailto IRI, so the prefix is added
                        // to the plain address.
                        if (dataMap.containsKey("EDUCATION_DATAMAP_ACTOR_MBOX")) {
                            actor.setMbox("mailto:" + CollectionsUtils.optStringFromMap(dataMap, "EDUCATION_DATAMAP_ACTOR_MBOX", ""));
                        }

                        LanguageMap verbLanguageMap = new LanguageMap();
                        String languageTag = TincanLocaleUtils.makeDefaultLanguageTag();
                        String requestType = CollectionsUtils.optStringFromMap(dataMap, "EDUCATION_DATAMAP_VERB_DISPLAY", "");

                        // Answered questions are displayed with the "completed" verb
                        String realRequestType;
                        if(requestType.equals("answered")){
                            realRequestType = "completed";
                        } else {
                            realRequestType = requestType;
                        }

                        // The display text is set only when a verb id is given; otherwise the verb
                        // has an empty display and an id of "".
                        if (dataMap.containsKey("EDUCATION_DATAMAP_VERB_ID")) {
                            verbLanguageMap.put(languageTag, realRequestType);
                        }
                        Verb verb = new Verb();
                        verb.setDisplay(verbLanguageMap);
                        verb.setId(CollectionsUtils.optStringFromMap(dataMap, "EDUCATION_DATAMAP_VERB_ID", ""));


                        String activityId = CollectionsUtils.optStringFromMap(dataMap, "EDUCATION_DATAMAP_OBJECT_ID", "");
                        String activityName = CollectionsUtils.optStringFromMap(dataMap, "EDUCATION_DATAMAP_OBJECT_DEFINITION_NAME", "");
                        String activityDescription = CollectionsUtils.optStringFromMap(dataMap, "EDUCATION_DATAMAP_OBJECT_DEFINITION_DESCRIPTION", "");
                        String definitionType = CollectionsUtils.optStringFromMap(dataMap, "EDUCATION_DATAMAP_OBJECT_DEFINITION_TYPE", "");
                        Map<String, Object> extensionsObjectMap = CollectionsUtils.optHashMapFromMap(dataMap, "EDUCATION_DATAMAP_OBJECT_DEFINITION_EXTENSIONS", null);

                        Activity object = new Activity(activityId);
                        ActivityDefinition definitionObject = new ActivityDefinition();
                        LanguageMap activityDefinitionName = new LanguageMap();
                        activityDefinitionName.put(languageTag, activityName);
                        LanguageMap activityDefinitionDescription = new LanguageMap();
                        activityDefinitionDescription.put(languageTag, activityDescription);
                        definitionObject.setName(activityDefinitionName);
                        definitionObject.setDescription(activityDefinitionDescription);

                        // createExtensionsFromMap returns null for a missing or empty map, leaving
                        // the definition without extensions.
                        Extensions extensionsObject = createExtensionsFromMap(extensionsObjectMap);
                        if (extensionsObject != null) {
                            definitionObject.setExtensions(extensionsObject);
                        }

                        if (!TextUtils.isEmpty(definitionType)) {
                            definitionObject.setType(definitionType);
                        }

                        object.setDefinition(definitionObject);
                        // The interaction value must be a Map; any other type throws
                        // ClassCastException, which the Throwable catch absorbs, so no file is
                        // written.
                        if (dataMap.containsKey("EDUCATION_DATAMAP_OBJECT_INTERACTION")) {
                            Map<String, Object> interactionPattern = (Map<String, Object>) dataMap.get("EDUCATION_DATAMAP_OBJECT_INTERACTION");
                            ActivityDefinition activityDefinition = definitionObject;
                            // With no explicit type, the xAPI cmi.interaction activity type is
                            // used.
                            activityDefinition.setType(TextUtils.isEmpty(definitionType) ? "http://adlnet.gov/expapi/activities/cmi.interaction" : definitionType);
                            InteractionType interactionType = InteractionType.OTHER;

                            // A missing or unknown source value leaves the interaction type as
                            // OTHER.
                            if (interactionPattern.containsKey("EDUCATION_INTERACTION_TYPE_SOURCE")) {
                                switch ((String) interactionPattern.get("EDUCATION_INTERACTION_TYPE_SOURCE")) {
                                    case "EDUCATION_INTERACTION_MULTICHOICES":
                                        interactionType = InteractionType.CHOICE;
                                        break;
                                    case "EDUCATION_INTERACTION_FILLIN":
                                        interactionType = InteractionType.FILL_IN;
                                        break;
                                    case "EDUCATION_INTERACTION_MATCHING":
                                        interactionType = InteractionType.MATCHING;
                                        break;
                                }
                            }
                            LanguageMap elementQuizName = new LanguageMap();
                            LanguageMap elementQuizQuestion = new LanguageMap();
                            elementQuizName.put(languageTag,activityName);
                            elementQuizQuestion.put(languageTag,activityDescription);
                            activityDefinition.setName(elementQuizName);
                            activityDefinition.setDescription(elementQuizQuestion);
                            activityDefinition.setInteractionType(interactionType);
                            object.setDefinition(activityDefinition);
                        }

                        rusticisoftware.tincan.Result tincanResult = new rusticisoftware.tincan.Result();
                        // Only these two verbs fill the result; any other verb sends an empty
                        // Result object.
                        if(requestType.equalsIgnoreCase("completed") || requestType.equalsIgnoreCase("answered")){

                            Score score = new Score();
                            score.setRaw((double) CollectionsUtils.optFloatFromMap(dataMap, "EDUCATION_DATAMAP_RESULT_SCORE", 0f));
                            score.setMax((double) CollectionsUtils.optFloatFromMap(dataMap, "EDUCATION_DATAMAP_RESULT_SCORE_MAX", 0f));

                            if(!TextUtils.isEmpty(requestType) && requestType.equals("answered")) {
                                tincanResult.setResponse(CollectionsUtils.optStringFromMap(dataMap, "EDUCATION_DATAMAP_RESULT_REPONSE", ""));
                            }
                            // Checks tincanMap rather than dataMap, so only the caller's keys
                            // count; when either flag is present both are written, and a missing
                            // one becomes false.
                            if (tincanMap.containsKey("EDUCATION_DATAMAP_RESULT_SUCESS") || tincanMap.containsKey("EDUCATION_DATAMAP_RESULT_COMPLETION")) {
                                tincanResult.setCompletion(CollectionsUtils.optBooleanFromMap(dataMap, "EDUCATION_DATAMAP_RESULT_COMPLETION", false));
                                tincanResult.setSuccess(CollectionsUtils.optBooleanFromMap(dataMap, "EDUCATION_DATAMAP_RESULT_SUCESS", false));
                            }
                            // The score is attached only when the caller gives one; a missing
                            // maximum becomes 0.
                            if (tincanMap.containsKey("EDUCATION_DATAMAP_RESULT_SCORE")) {
                                tincanResult.setScore(score);
                               }
                            // Example: activityId "act", remaining "2", maximum "3" gives
                            // {"act/remainingTries":2, "act/maximumTries":3}; with "infinite" both
                            // values stay quoted strings. Any other non-numeric value throws
                            // NumberFormatException, which drops the whole statement.
                            if (tincanMap.containsKey("EDUCATION_DATAMAP_OBJECT_REMAINING_TRIES")) {
                                String extensionsJSON = "";
                                String remainingTries = CollectionsUtils.optStringFromMap(dataMap, "EDUCATION_DATAMAP_OBJECT_REMAINING_TRIES", "");
                                String maximumTries = CollectionsUtils.optStringFromMap(dataMap, "EDUCATION_DATAMAP_OBJECT_MAXIMUM_TRIES", "");
                                if(!TextUtils.isEmpty(remainingTries)) {
                                    if(remainingTries.equals("infinite")) {
                                        extensionsJSON = "{\""+activityId+"/remainingTries\":\"" + remainingTries + "\", \""+activityId+"/maximumTries\":\"" + maximumTries + "\"}";
                                    } else {
                                        int remainingTriesInt = Integer.parseInt(remainingTries);
                                        int maximumTriesInt = Integer.parseInt(maximumTries);
                                        extensionsJSON = "{\""+activityId+"/remainingTries\":" + remainingTriesInt + ", \""+activityId+"/maximumTries\":" + maximumTriesInt + "}";
                                    }
                                }

                                if(!TextUtils.isEmpty(extensionsJSON)) {
                                    Extensions remainingTriesExtension = new Extensions(new StringOfJSON(extensionsJSON));
                                    tincanResult.setExtensions(remainingTriesExtension);
                                }
                            }
                        }
                        Map<String,Object> extensionsContextMap = CollectionsUtils.optHashMapFromMap(dataMap, "EDUCATION_DATAMAP_CONTEXT_DEFINITION_EXTENSIONS", null);

                        rusticisoftware.tincan.Context context = new rusticisoftware.tincan.Context();

                        Extensions extensionsContext = createExtensionsFromMap(extensionsContextMap);
                        if(extensionsContext != null){
                            context.setExtensions(extensionsContext);
                        }

                        ContextActivities contextActivities = new ContextActivities();

                        // For answered questions the parent activity comes from the parent id key,
                        // and a category with a plain id and type may be set.
                        if(!TextUtils.isEmpty(requestType) && requestType.equals("answered")) {
                            List<Activity> parentActivityList = new ArrayList<>();
                            Activity parentActivity = new Activity();
                            parentActivity.setId(CollectionsUtils.optStringFromMap(dataMap, "EDUCATION_DATAMAP_PARENT_ID", ""));
                            parentActivityList.add(parentActivity);
                            List<Activity> groupingActivityList = new ArrayList<>();
                            Activity groupingActivity = new Activity();
                            groupingActivity.setId(CollectionsUtils.optStringFromMap(dataMap, "EDUCATION_DATAMAP_GROUPING_ID", ""));
                            groupingActivityList.add(groupingActivity);
                            contextActivities.setParent(parentActivityList);

                            if(dataMap.containsKey("EDUCATION_DATAMAP_CONTEXT_CONTEXTACTIVITIES_CATEGORY")) {
                                List<Activity> categoryActivityList = new ArrayList<>();
                                String categoryActivityId = CollectionsUtils.optStringFromMap(dataMap, "EDUCATION_DATAMAP_CONTEXT_CONTEXTACTIVITIES_CATEGORY_ID", "");
                                String categoryActivityDescription = CollectionsUtils.optStringFromMap(dataMap, "EDUCATION_DATAMAP_CONTEXT_CONTEXTACTIVITIES_CATEGORY_DEFINITION_TYPE", "");
                                Activity categoryActivity = new Activity(categoryActivityId, null, categoryActivityDescription);
                                categoryActivityList.add(categoryActivity);
                                contextActivities.setCategory(categoryActivityList);
                            }
                        }

                        // This runs after the answered block and replaces any category set there
                        // with one whose type sits inside an ActivityDefinition.
                        if (dataMap.containsKey("EDUCATION_DATAMAP_CONTEXT_CONTEXTACTIVITIES_CATEGORY")) {
                            if(contextActivities == null){
                                contextActivities = new ContextActivities();
                            }
                            List<Activity> categoryActivityList = new ArrayList<>();
                            String categoryActivityId = CollectionsUtils.optStringFromMap(dataMap, "EDUCATION_DATAMAP_CONTEXT_CONTEXTACTIVITIES_CATEGORY_ID", "");
                            String categoryActivityDefinitionType = CollectionsUtils.optStringFromMap(dataMap, "EDUCATION_DATAMAP_CONTEXT_CONTEXTACTIVITIES_CATEGORY_DEFINITION_TYPE", "");
                            Activity categoryActivity = new Activity(categoryActivityId);

                            ActivityDefinition activityDefinition = new ActivityDefinition();
                            activityDefinition.setType(categoryActivityDefinitionType);
                            categoryActivity.setDefinition(activityDefinition);

                            categoryActivityList.add(categoryActivity);
                            contextActivities.setCategory(categoryActivityList);
                        }

                        if (contextActivities != null){
                            context.setContextActivities(contextActivities);
                        }

                        context.setPlatform("Android");

                        Statement currentStatement = new Statement(actor, verb, object, tincanResult, context);

                        // Both timestamp and stored are set to the current time of building.
                        currentStatement.setTimestamp(DateTime.now());
                        currentStatement.setStored(DateTime.now());

                        // The file is created in the JVM temp directory; onRequestReceived later
                        // copies it into the external cache dir under its own name.
                        result = File.createTempFile("NanoHTTPD-", "", new File(tmpdir));

                        Log.v("TINCAN ", " TINCAN createDataParserAsyncTask " + result.getAbsolutePath());
                        BufferedWriter writer = new BufferedWriter(new FileWriter(result));
                        // The true flag asks for pretty output; readTempFiles joins the lines back
                        // without separators.
                        writer.write(currentStatement.toJSON(_tincanDAO.getVersion(), true));
                        writer.close();

                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(File files) {
                super.onPostExecute(files);
                if (files != null) {
                    // Missing credential keys become empty strings, which still give a four-part
                    // entry because leading empty fields survive split.
                    String endpoint = CollectionsUtils.optStringFromMap(tincanMap, "EDUCATION_DATAMAP_ENDPOINT", "");
                    String userName = CollectionsUtils.optStringFromMap(tincanMap, "EDUCATION_DATAMAP_USERNAME", "");
                    String password = CollectionsUtils.optStringFromMap(tincanMap, "EDUCATION_DATAMAP_PASSWORD", "");
                    Map<String, String> fileMap = new HashMap<>();
                    fileMap.put("dataFile", files.getAbsolutePath());
                    onRequestReceived(endpoint, userName, password, fileMap);
                }
            }
        };
    }

    /**
     * Returns a fresh map each call, holding only the default grouping id, so callers can add to
     * it safely.
     */
    public Map<String, Object> getDefautTincanValues() {
        Map<String, Object> tincanMap = new HashMap<>();
        tincanMap.put("EDUCATION_DATAMAP_GROUPING_ID", "http://cloud.example/app/com.example.kiosk.hd");
        return tincanMap;
    }

    /**
     * Builds a JSON object by string concatenation, quoting every value's toString; for {k=1} it
     * gives {"k":"1"}. An empty map gives "{}", which fails the length check and returns null; a
     * parse failure also returns null.
     */
    private Extensions createExtensionsFromMap(Map<String, Object> extensions) {
        Extensions extensionsDefinition = null;
        if (extensions != null) {
            String extensionsObjectJSON = "{";
            for (HashMap.Entry<String, Object> extension : extensions.entrySet()) {
                if (extensionsObjectJSON.length() > 1) {
                    extensionsObjectJSON += ", ";
                }
                extensionsObjectJSON += "\"" + extension.getKey() + "\":\"" + extension.getValue() + "\"";
            }
            extensionsObjectJSON += "}";

            if (extensionsObjectJSON.length() > 2) {
                try {
                    extensionsDefinition = new Extensions(new StringOfJSON(extensionsObjectJSON));
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        }
        return extensionsDefinition;
    }

    /**
     * Reads the map under the given key as component id to description, in insertion order, and
     * stores the list in the slot named by the key. A missing map or an unknown key leaves the
     * definition unchanged.
     */
    private void buildInteractionComponents(String interactionComponentsType, Map<String, Object> interactionPattern, ActivityDefinition activityDefinition) {
        ArrayList<InteractionComponent> interactionComponents = new ArrayList<>();
        LinkedHashMap<String, String> eltQuizComponents = (LinkedHashMap<String, String>) interactionPattern.get(interactionComponentsType);
        if (eltQuizComponents != null) {
            for (Map.Entry<String, String> compo : eltQuizComponents.entrySet()) {
                InteractionComponent component = new InteractionComponent();
                component.setId(compo.getKey());
                LanguageMap language = new LanguageMap();
                // Every component description uses the same default language tag as the rest of
                // the statement.
                String languageTag = TincanLocaleUtils.makeDefaultLanguageTag();
                language.put(languageTag, compo.getValue());
                component.setDescription(language);
                interactionComponents.add(component);
            }
            switch (interactionComponentsType) {
                case "target":
                    activityDefinition.setTarget(interactionComponents);
                    break;
                case "source":
                    activityDefinition.setSource(interactionComponents);
                    break;
                case "choices":
                    activityDefinition.setChoices(interactionComponents);
                    break;
                case "steps":
                    activityDefinition.setSteps(interactionComponents);
                    break;
                case "scale":
                    activityDefinition.setScale(interactionComponents);
                    break;
            }
        }
    }
}
