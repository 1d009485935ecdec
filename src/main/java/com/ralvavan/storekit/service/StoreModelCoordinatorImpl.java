/*
 * Loads store models and their store elements from a remote connection helper and from a local
 * database, with in-memory caches in front of both. A caller registers a listener under a task id
 * built from a prefix, the model key and an optional locale. The first call for an id starts the
 * work, and later calls for the same id only join its listener list. When the work ends, every
 * listener in the list is called once, then the list and the running flag are dropped. Network
 * results are turned into entities, cached, announced to listeners, then written to the database.
 * Database reads check the caches first and rebuild element fields from their stored JSON string
 * columns.
 */
package com.ralvavan.storekit.service;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.storemodel.StoreModelInfoListener;
import com.ralvavan.dp.connection.model.storemodel.StoreElementInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreModelInfo;
import com.ralvavan.storekit.dao.StoreKitDaoFactory;
import com.ralvavan.storekit.dao.interfaces.StoreElementDaoInterface;
import com.ralvavan.storekit.dao.interfaces.StoreElementSubscriptionDaoInterface;
import com.ralvavan.storekit.entity.StoreElement;
import com.ralvavan.storekit.entity.StoreElementBanner;
import com.ralvavan.storekit.entity.StoreElementContainer;
import com.ralvavan.storekit.entity.StoreModel;
import com.ralvavan.storekit.entity.comparator.StoreElementComparator;
import com.ralvavan.storekit.entity.enums.StoreElementRender;
import com.ralvavan.storekit.listener.StoreModelCoordinatorListener;
import com.ralvavan.storekit.service.interfaces.StoreModelCoordinatorInterface;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.JSONUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.cache.CacheRequestTimer;
import com.ralvavan.utils.cache.CacheService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each public request and get method has a matching stop method that detaches one listener without
 * cancelling the work. Cached StoreModel instances are shared between callers, so changes made to
 * a returned model show up for later callers that hit the cache.
 */
public class StoreModelCoordinatorImpl implements StoreModelCoordinatorInterface {

    /**
     * Log tag used by the database lookup and the settings update.
     */
    private static final String TAG = "SMCoodinatorImpl";

    /**
     * paramètres d'entrées
     */
    private StoreKitDaoFactory _storeKitDaoFactory;
    /**
     * Obtained from the application context, so it is a singleton that does not hold on to the
     * caller's context.
     */
    private ConnectionHelper _connectionHelper;
    /**
     * Builds concrete StoreElement subclasses from the StoreElementInfo objects received from the
     * network.
     */
    private StoreElementFactory _storeElementFactory;

    /**
     * Caches :
     */
    private static final String STORE_MODEL_CACHE_KEY = "STORE_MODEL_CACHE_KEY";
    /**
     * These two prefixes start every task id, so a single-model request and a localized-list
     * request for the same key never share listeners, running flags or cached id lists.
     */
    private static final String LOCALIZED_CACHE_KEY = "LOCALIZED_CACHE_KEY";
    //-- Caches des objets en cours d'utilisation dans ce service
    private CacheService<String, List<String>> _idCache;
    /**
     * Caching works in two levels: _idCache maps a task id to the ids of the models it produced,
     * and _smCache maps a model id to the one StoreModel instance handed out. A lookup goes from
     * task id to ids to models, so a model cached by any request can serve any task that lists its
     * id.
     */
    private Map<String, StoreModel> _smCache;

    /**
     * variables de flow de données
     */
    private List<String> _storeModelDBIsRunning;
    /**
     * Task ids whose work is in flight, with one list for each of the four flows (single or
     * localized, database or network). An id is added just before the work starts and removed when
     * its listeners are notified, and the next call for the same id starts new work only after
     * that removal.
     */
    private List<String> _storeModelLocalisationDBIsRunning;
    private List<String> _storeModelRequestIsRunning;
    private List<String> _storeModelLocalisationRequestIsRunning;

    /**
     * Filled only after a network request succeeds. The hasAlreadyBeenRequested methods read these
     * through isUpToDate.
     */
    private CacheRequestTimer<String> _storeModelRequestedList;
    private CacheRequestTimer<String> _storeModelLocalisationRequestedList;

    /**
     * Pending listeners for each task id, one map per flow, matching the running lists above.
     * CopyOnWriteArrayList lets a stop method remove a listener while a notify loop is iterating
     * the same list.
     */
    private HashMap<String, CopyOnWriteArrayList<StoreModelCoordinatorListener>> _storeModelDBServiceListener;
    private HashMap<String, CopyOnWriteArrayList<StoreModelCoordinatorListener>> _storeModelLocalisationDBServiceListener;
    private HashMap<String, CopyOnWriteArrayList<StoreModelCoordinatorListener>> _storeModelRequestServiceListener;
    private HashMap<String, CopyOnWriteArrayList<StoreModelCoordinatorListener>> _storeModelLocalisationRequestServiceListener;

    /**
     * Patterns des URLs de vidéos YouTube
     */
    protected static final Pattern YOUTUBE_PATTERN = Pattern.compile("[a-zA-Z]*:\\/\\/(www\\.)?youtu\\.be\\/([0-9a-zA-Z-_]*)");
    /**
     * Group 2 of each pattern captures the video id. The scheme part accepts any run of letters,
     * and the id part accepts only letters, digits, '-' and '_'.
     */
    protected static final Pattern YOUTUCOM_PATTERN = Pattern.compile("[a-zA-Z]*:\\/\\/(www\\.)?youtube\\.com\\/watch\\?v=([0-9a-zA-Z-_]*)");

    /**
     * Constructeur de base, initialisation des objets présent permanent dans ce service
     *
     * @param context
     */
    public StoreModelCoordinatorImpl(Context context) {
        // Creates every map and list once here, and they live as long as this instance, so the
        // caches and listener registries are shared by all callers of the same coordinator.
        super();

        // param en entrée
        _storeKitDaoFactory = new StoreKitDaoFactory(context);
        _connectionHelper = ConnectionHelper.getInstance(context.getApplicationContext());
        _storeElementFactory = new StoreElementFactory();

        // Built with a capacity argument of 100; _smCache below is a plain HashMap with no bound
        // of its own.
        _idCache = new CacheService<>(100);
        _smCache = new HashMap<>();

        // variables de flow de données
        _storeModelDBIsRunning = new ArrayList<>();
        _storeModelLocalisationDBIsRunning = new ArrayList<>();
        _storeModelRequestIsRunning = new ArrayList<>();
        _storeModelLocalisationRequestIsRunning = new ArrayList<>();

        _storeModelRequestedList = new CacheRequestTimer<String>();
        _storeModelLocalisationRequestedList = new CacheRequestTimer<String>();

        _storeModelDBServiceListener = new HashMap<>();
        _storeModelLocalisationDBServiceListener = new HashMap<>();
        _storeModelRequestServiceListener = new HashMap<>();
        _storeModelLocalisationRequestServiceListener = new HashMap<>();
    }

    /**
     * sauvegarde les informations les storeModelInfo recus du connectionComponent. appel le callback des listener concernée
     *
     * @param storeModelKey
     * @param storeModelcoordinatorListener
     */
    @Override
    public void requestStoreModelWithKey(final String storeModelKey, final StoreModelCoordinatorListener storeModelcoordinatorListener) {
        // A null locale gives the same task id as calling the locale variant with null, so both
        // variants share listeners and the already-requested state.
        requestStoreModelWithKeyAndLocale(storeModelKey, null, storeModelcoordinatorListener);
    }

    /**
     * Fetches one model over the network and notifies every listener waiting on the same key and
     * locale. The listener is added before the running check, so a caller arriving while a request
     * is in flight still receives that request's result instead of starting a second one.
     */
    @Override
    public void requestStoreModelWithKeyAndLocale(final String storeModelKey, final @Nullable Locale storeModelLocale,
                                                  final StoreModelCoordinatorListener storeModelcoordinatorListener) {
        // The locale is part of the id, so requests for "fr" and "en" of the same key run on their
        // own and are tracked separately.
        final String taskId = getTaskId(STORE_MODEL_CACHE_KEY, storeModelKey, storeModelLocale);
        CopyOnWriteArrayList<StoreModelCoordinatorListener> storeModelServiceListenerList = _storeModelRequestServiceListener.get(taskId);
        if (storeModelServiceListenerList == null) {
            storeModelServiceListenerList = new CopyOnWriteArrayList<>();
            _storeModelRequestServiceListener.put(taskId, storeModelServiceListenerList);
        }

        // The same listener object passed twice for one id is kept once, so it is called only once
        // per result.
        if (!storeModelServiceListenerList.contains(storeModelcoordinatorListener)) {
            storeModelServiceListenerList.add(storeModelcoordinatorListener);
        }

        // Read before the Runnable is built, because the network call must be skipped when another
        // call for this id has already started it.
        final boolean isRunning = _storeModelRequestIsRunning.contains(taskId);

        Runnable task = new Runnable() {

            @Override
            public void run() {
                // The locale is passed through as received, which may be null.
                _connectionHelper.getStoreModelWithKeyAndLocale(storeModelKey, storeModelLocale, new StoreModelInfoListener() {
                    @Override
                    public void onStoreModelInfoRetrieved(final StoreModelInfo storeModelInfo, HashMap<String, Object> dataInfo, final ConnectionError error) {
                        if (ConnectionError.isSuccess(error)) {//success
                            BaseAsyncTask<Void, Void, Void> saveStoreModelAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    // The conversion and all cache and database writes happen
                                    // inside the submitted task, not inside the network callback
                                    // itself.
                                    final StoreModel storeModel = transformStoreModelInfoToStoreModel(storeModelInfo);

                                    //sauvegarde de l'id dans le cache en methode transitoire
                                    _idCache.put(taskId, Collections.singletonList(storeModel.getId()));
                                    _smCache.put(storeModel.getId(), storeModel);

                                    //ajout de l'id à la liste de request deja joué
                                    _storeModelRequestedList.add(taskId);
                                    //Notification des listeners
                                    SafeHandler.getInstance().createUIHandler().post(new Runnable() {

                                        @Override
                                        public void run() {
                                            //transmission de la storeModelInfo au service
                                            notifyStoreModel(taskId, storeModel, error);
                                        }
                                    });

                                    //sauvegarde sur la db du store model complet.
                                    saveStoreModelInDatabase(storeModel);

                                    // sauvegarde des settings de la storeModel (display Name, default, local, etc...)
                                    updateStoreModelSettings(storeModel);
                                    return null;
                                }
                            };

                            // After this, requestStoreModelWithKeyAndLocale has returned with the
                            // running flag still set, and notifyStoreModel clears it once the
                            // posted notification runs.
                            saveStoreModelAsyncTask.submit();
                        } else {//en cas d'erreur notification des listeners
                            // On failure nothing is cached or saved, the model is null, and the
                            // listeners get the connection error.
                            notifyStoreModel(taskId, null, error);
                        }
                    }

                    @Override
                    public void onStoreModelInfoListRetrieved(List<StoreModelInfo> storeModelInfoList, HashMap<String, Object> dataInfo, ConnectionError error) {
                        //inutilisé
                    }
                });
            }
        };

        // Only the first caller for an id runs the task. executeDPConnectionTask runs the Runnable
        // directly on the calling thread, so the network call is started before this method
        // returns.
        if (!isRunning) {
            _storeModelRequestIsRunning.add(taskId);
            // Without an initialized ConnectionHelper the Runnable never runs, so listeners are
            // failed at once, which also clears the running flag set just above.
            if (!executeDPConnectionTask(task)) {
                notifyStoreModel(taskId, null, new ConnectionError(ConnectionError.ConnectionErrorType.MissingInitializationError, ""));
            }
        }
    }

    /**
     * sauvegarde les informations les storeModelInfo recus du connectionComponent. appel le callback des listeners concernée
     *
     * @param storeModelKey
     * @param storeModelcoordinatorListener
     */
    @Override
    public void requestLocalizedStoreModelList(final String storeModelKey, final StoreModelCoordinatorListener storeModelcoordinatorListener) {
        // Same registration and deduplication scheme as the single-model request, but keyed by key
        // only, because this request returns every locale of the key.
        final String taskId = getTaskId(LOCALIZED_CACHE_KEY, storeModelKey);
        CopyOnWriteArrayList<StoreModelCoordinatorListener> storeModelServiceListenerList = _storeModelLocalisationRequestServiceListener.get(taskId);

        if (storeModelServiceListenerList == null) {
            storeModelServiceListenerList = new CopyOnWriteArrayList<>();
            _storeModelLocalisationRequestServiceListener.put(taskId, storeModelServiceListenerList);
        }

        if (!storeModelServiceListenerList.contains(storeModelcoordinatorListener)) {
            storeModelServiceListenerList.add(storeModelcoordinatorListener);
        }

        // When true, this call only adds its listener and relies on the request already running to
        // notify it.
        final boolean isRunning = _storeModelLocalisationRequestIsRunning.contains(taskId);

        Runnable task = new Runnable() {

            @Override
            public void run() {
                _connectionHelper.getLocalizedStoreModelWithKey(storeModelKey, new StoreModelInfoListener() {
                    @Override
                    public void onStoreModelInfoRetrieved(StoreModelInfo storeModelInfo, HashMap<String, Object> dataInfo, ConnectionError error) {
                        //inutilisé
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    public void onStoreModelInfoListRetrieved(final List<StoreModelInfo> storeModelInfoList, HashMap<String, Object> dataInfo, final ConnectionError error) {
                        if (ConnectionError.isSuccess(error)) {//success
                            BaseAsyncTask<Void, Void, Void> saveStoreModelAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                List<StoreModel> _storeModelList;

                                @Override
                                protected Void doInBackground(Void... params) {
                                    // For each received model: convert it, keep it for the
                                    // listeners, record its id and locale, and insert it into the
                                    // database only if it is missing. Elements are not saved here,
                                    // only the model settings.
                                    _storeModelList = new ArrayList<>();
                                    List<String> localList = new ArrayList<>();
                                    List<String> ids = new ArrayList<>();
                                    for (StoreModelInfo storeModelInfo : storeModelInfoList) {
                                        final StoreModel currentStoreModel = transformStoreModelInfoToStoreModel(storeModelInfo);
                                        _storeModelList.add(currentStoreModel);
                                        ids.add(currentStoreModel.getId());

                                        //sauvegarde du storeModel s'il n'existe pas encore en db
                                        saveStoreModelSettings(taskId, currentStoreModel);

                                        //ajout du code langue de la storeModel à la liste
                                        localList.add(currentStoreModel.getLocal());
                                    }

                                    //sauvegarde en methode transitoire des id dans le cache
                                    _idCache.put(taskId, ids);

                                    //construction du difference builder
                                    _storeKitDaoFactory.getStoreModelDao().getDifferenceBuilder().set(storeModelKey, localList);

                                    // localList holds every locale the server returned for this
                                    // key. The difference builder is set with that list before
                                    // queryResult and delete, so the set call must come first.
                                    List<StoreModel> storeModelToRemove = _storeKitDaoFactory.getStoreModelDao().getDifferenceBuilder().queryResult();

                                    //Deletion de toutes les storeElement liée aux storeModel à suprimer
                                    for (StoreModel sm : storeModelToRemove) {
                                        // Elements of each model returned for removal are deleted
                                        // before the builder deletes the models themselves, so no
                                        // element rows are left pointing at a removed model id.
                                        deleteStoreElements(sm.getId());
                                    }

                                    // suppression des storeModel par le differenceBuilder
                                    _storeKitDaoFactory.getStoreModelDao().getDifferenceBuilder().delete();

                                    //ajout de l'id à la liste de request deja joué
                                    _storeModelLocalisationRequestedList.add(taskId);

                                    //Notification des listeners
                                    SafeHandler.getInstance().createUIHandler().post(new Runnable() {

                                        // Listeners get the freshly converted list, not the cached
                                        // instances. A model already in _smCache keeps its old
                                        // instance there, because saveStoreModelSettings does not
                                        // overwrite it.
                                        @Override
                                        public void run() {
                                            //transmission de la storeModelInfo au service
                                            notifyStoreModelList(taskId, _storeModelList, error);
                                        }
                                    });

                                    return null;
                                }
                            };

                            // As with the single request, the running flag stays set until
                            // notifyStoreModelList runs from the posted runnable or from the error
                            // branch.
                            saveStoreModelAsyncTask.submit();
                        } else {//en cas d'erreur notification des listener
                            //transmission de la storeModelInfo list au service
                            notifyStoreModelList(taskId, null, error);
                        }
                    }
                });
            }
        };

        if (!isRunning) {
            _storeModelLocalisationRequestIsRunning.add(taskId);
            if (!executeDPConnectionTask(task)) {
                // Fails every waiting listener right away with a MissingInitializationError and an
                // empty message.
                notifyStoreModelList(taskId, null, new ConnectionError(ConnectionError.ConnectionErrorType.MissingInitializationError, ""));
            }
        }
    }

    /**
     * notification des listener concernée
     *
     * @param taskId
     * @param storeModel
     * @param error
     */
    private void notifyStoreModel(String taskId, StoreModel storeModel, ConnectionError error) {
        // The whole listener list is taken and then removed, so each registered listener is called
        // at most once per task; a later request for the same id starts with an empty list.
        List<StoreModelCoordinatorListener> storeModelServiceListenerList = _storeModelRequestServiceListener.get(taskId);

        if (storeModelServiceListenerList != null) {
            for (StoreModelCoordinatorListener storeModelcoordinatorListener : storeModelServiceListenerList) {
                if (storeModelcoordinatorListener != null) {
                    storeModelcoordinatorListener.onStoreModelRetrieved(storeModel, error);
                }
            }

            // A listener that called the stop method before this point was already removed from
            // the list and is skipped.
            _storeModelRequestServiceListener.remove(taskId);
        }

        // Cleared even when no listener list exists, for example when every listener was stopped,
        // so a later call can start a new request.
        _storeModelRequestIsRunning.remove(taskId);
    }

    /**
     * notification des listener concernée
     *
     * @param taskId
     * @param storeModelList
     * @param error
     */
    private void notifyStoreModelList(String taskId, List<StoreModel> storeModelList, ConnectionError error) {
        // Same contract as notifyStoreModel for the localized-list network flow. storeModelList is
        // null on error.
        List<StoreModelCoordinatorListener> storeModelServiceListenerList = _storeModelLocalisationRequestServiceListener.get(taskId);
        if (storeModelServiceListenerList != null) {
            for (StoreModelCoordinatorListener storeModelcoordinatorListener : storeModelServiceListenerList) {
                if (storeModelcoordinatorListener != null)
                    storeModelcoordinatorListener.onStoreModelListRetrieved(storeModelList, error);
            }

            _storeModelLocalisationRequestServiceListener.remove(taskId);
        }

        // Releases the id so the next requestLocalizedStoreModelList call for this key goes to the
        // network again.
        _storeModelLocalisationRequestIsRunning.remove(taskId);
    }

    /**
     * Récupère les informations du storeModel avec la clé demandé.
     *
     * @param storeModelKey
     * @param storeModelcoordinatorListener
     */
    @Override
    public void getStoreModelWithKey(final @NonNull String storeModelKey, final StoreModelCoordinatorListener storeModelcoordinatorListener) {
        // The single-model read loads store elements by default; the localized-list read below
        // defaults to not loading them.
        getStoreModelWithKey(storeModelKey, true, storeModelcoordinatorListener);
    }

    /**
     * Récupère les informations du storeModel avec la clé demandé.
     *
     * @param storeModelKey
     * @param loadStoreElements
     * @param storeModelcoordinatorListener
     */
    @Override
    public void getStoreModelWithKey(final @NonNull String storeModelKey, final boolean loadStoreElements, final StoreModelCoordinatorListener storeModelcoordinatorListener) {
        // Delegates with a null locale, which getStoreModelWithKeyFromDatabase later replaces with
        // Locale.getDefault().
        getStoreModelWithKeyAndLocale(storeModelKey, null, loadStoreElements, storeModelcoordinatorListener);
    }

    @Override
    public void getStoreModelWithKeyAndLocale(final @NonNull String storeModelKey, final @Nullable Locale storeModelLocale,
                                              final boolean loadStoreElements, final StoreModelCoordinatorListener storeModelcoordinatorListener) {
        // loadStoreElements is not part of the task id, so a caller joining a running lookup gets
        // whatever the first caller's flag produced, with or without elements.
        final String taskId = getTaskId(STORE_MODEL_CACHE_KEY, storeModelKey, storeModelLocale);
        CopyOnWriteArrayList<StoreModelCoordinatorListener> storeModelServiceListenerList = _storeModelDBServiceListener.get(taskId);
        if (storeModelServiceListenerList == null) {
            storeModelServiceListenerList = new CopyOnWriteArrayList<>();
            _storeModelDBServiceListener.put(taskId, storeModelServiceListenerList);
        }

        if (!storeModelServiceListenerList.contains(storeModelcoordinatorListener)) {
            storeModelServiceListenerList.add(storeModelcoordinatorListener);
        }

        // The cache and database work runs in doInBackground on an AsyncTask worker thread;
        // listeners are called from onPostExecute on the main thread.
        final boolean isRunning = _storeModelDBIsRunning.contains(taskId);
        AsyncTask<Void, Void, StoreModel> newAt = new AsyncTask<Void, Void, StoreModel>() {

            @Override
            protected StoreModel doInBackground(Void... params) {

                // A missing id list yields an empty model list, and so does an id list whose
                // models are no longer in _smCache. Only the first model is used for the
                // single-model read.
                List<String> smIdList = _idCache.get(taskId);

                List<StoreModel> smList = getStoreModelListFromCache(smIdList);

                StoreModel storeModel = null;
                if (smList != null && !smList.isEmpty()) {
                    storeModel = smList.get(0);
                }

                // On a cache miss the database is queried. A cached model with no elements is
                // hydrated in place, but only when loadStoreElements is true; otherwise it is
                // returned without elements.
                if (storeModel == null) {
                    storeModel = getStoreModelWithKeyFromDatabase(storeModelKey, storeModelLocale, loadStoreElements);
                } else if (storeModel.getStoreElements() == null || storeModel.getStoreElements().isEmpty()) {
                    setFieldsToStoreModel(storeModel, loadStoreElements);
                }

                // au cas ou le storeModel n'existe pas en db
                if (storeModel != null) {
                    // Only a model that was found is cached, so a key with no stored model keeps
                    // no id entry and the next call queries the database again.
                    _idCache.put(taskId, Collections.singletonList(storeModel.getId()));
                    _smCache.put(storeModel.getId(), storeModel);
                }
                return storeModel;
            }

            @Override
            protected void onPostExecute(StoreModel result) {
                // The error passed is always null on this path, so "not found" reaches listeners
                // as a null result with no error.
                List<StoreModelCoordinatorListener> storeModelServiceListenerList = _storeModelDBServiceListener.get(taskId);

                if (storeModelServiceListenerList != null) {
                    for (StoreModelCoordinatorListener storeModelcoordinatorListener : storeModelServiceListenerList) {
                        if (storeModelcoordinatorListener != null) {
                            // récuperation des information stocké en DB et depuis le connection component
                            storeModelcoordinatorListener.onStoreModelRetrieved(result, null);
                        }
                    }

                    _storeModelDBServiceListener.remove(taskId);
                }
                // Releases the id after notifying, so the next get call for the same key and
                // locale runs a new lookup.
                _storeModelDBIsRunning.remove(taskId);
            }
        };

        // AsyncTask.execute must be called on the main thread, so this method is meant to be
        // called from there.
        if (!isRunning) {
            _storeModelDBIsRunning.add(taskId);
            newAt.execute();
        }
    }

    @Override
    public void getLocalizedStoreModelList(final @NonNull String storeModelKey, final StoreModelCoordinatorListener storeModelcoordinatorListener) {
        // Delegates with loadStoreElements set to false, so only model rows are returned.
        getLocalizedStoreModelList(storeModelKey, false, storeModelcoordinatorListener);
    }

    @Override
    public void getLocalizedStoreModelList(final @NonNull String storeModelKey, final boolean loadStoreElements,
                                           final StoreModelCoordinatorListener storeModelcoordinatorListener) {
        final String taskId = getTaskId(LOCALIZED_CACHE_KEY, storeModelKey);
        CopyOnWriteArrayList<StoreModelCoordinatorListener> storeModelServiceListenerList = _storeModelLocalisationDBServiceListener.get(taskId);

        if (storeModelServiceListenerList == null) {
            storeModelServiceListenerList = new CopyOnWriteArrayList<>();
            _storeModelLocalisationDBServiceListener.put(taskId, storeModelServiceListenerList);
        }

        if (!storeModelServiceListenerList.contains(storeModelcoordinatorListener)) {
            storeModelServiceListenerList.add(storeModelcoordinatorListener);
        }

        // Like the single-model read, the flag is not in the task id, so a caller joining a
        // running lookup shares the first caller's loadStoreElements choice.
        final boolean isRunning = _storeModelLocalisationDBIsRunning.contains(taskId);

        AsyncTask<Void, Void, List<StoreModel>> newAt = new AsyncTask<Void, Void, List<StoreModel>>() {

            @Override
            protected List<StoreModel> doInBackground(Void... params) {
                List<String> smIdList = _idCache.get(taskId);

                List<StoreModel> smList = getStoreModelListFromCache(smIdList);

                // Falls back to the database only when no cached model was found. A partly evicted
                // cache still returns the models that remain, without a database query.
                if (smList == null || smList.isEmpty()) {
                    smList = getStoreModelWithKeyFromDatabase(storeModelKey, loadStoreElements);
                }
                List<String> smIdList1 = new ArrayList<>();
                // Every non-null model is placed in _smCache and its id rebuilt into a fresh list.
                // This way a database result also feeds the cache for later single-model reads
                // that list the same ids.
                for (StoreModel storeModel : smList) {
                    if (storeModel != null) {
                        _smCache.put(storeModel.getId(), storeModel);
                        smIdList1.add(storeModel.getId());
                    }
                }
                // The stored id list keeps the order of smList, so a later cache hit returns the
                // models in the same order.
                _idCache.put(taskId, smIdList1);
                return smList;
            }

            @Override
            protected void onPostExecute(List<StoreModel> result) {
                // Listeners get the list with a null error, in the same order as the cached ids.
                List<StoreModelCoordinatorListener> storeModelServiceListenerList = _storeModelLocalisationDBServiceListener.get(taskId);

                if (storeModelServiceListenerList != null) {
                    for (StoreModelCoordinatorListener storeModelcoordinatorListener : storeModelServiceListenerList) {
                        if (storeModelcoordinatorListener != null) {
                            // récuperation des information stocké en DB et depuis le connection component
                            storeModelcoordinatorListener.onStoreModelListRetrieved(result, null);
                        }
                    }

                    _storeModelLocalisationDBServiceListener.remove(taskId);
                }
                _storeModelLocalisationDBIsRunning.remove(taskId);
            }


        };

        if (!isRunning) {
            _storeModelLocalisationDBIsRunning.add(taskId);
            newAt.execute();
        }
    }

    /**
     * Récupère le storeModel specifique au Local demandé
     *
     * @param storeModelKey
     * @param storeModelLocale
     * @param loadStoreElements
     * @return
     */
    private StoreModel getStoreModelWithKeyFromDatabase(@NonNull String storeModelKey, Locale storeModelLocale, boolean loadStoreElements) {
        // Matching compares only the language part of the locale. For example, fr_CA is matched by
        // a model whose local is "fr".
        if (storeModelLocale == null) {
            storeModelLocale = Locale.getDefault();
        }

        // Récupération des StoreModels en db liée à cette clé
        List<StoreModel> sms = _storeKitDaoFactory.getStoreModelDao().queryEqual("key", storeModelKey);

        StoreModel defaultStoreModel = null;

        if (sms != null && !sms.isEmpty()) {
            for (StoreModel model : sms) {
                // The first language match returns at once. The default model is kept as the
                // fallback; if several are flagged default, the last one seen wins. A default seen
                // before the match is hydrated anyway. For example, with locale fr and models [en
                // default, de, fr], en is hydrated, then fr is hydrated and returned.
                if (storeModelLocale.getLanguage().equalsIgnoreCase(model.getLocal())) {
                    // si l'objet search convient
                    setFieldsToStoreModel(model, loadStoreElements);
                    return model;
                } else if (model.isDefault()) {
                    // si l'objet est le default, il est enregistré
                    setFieldsToStoreModel(model, loadStoreElements);
                    defaultStoreModel = model;
                }
            }
            // With no language match and no default flag, the first stored model is used. For
            // example, with locale fr and models [de, es], de is returned.
            if (defaultStoreModel == null && sms.size() > 0) {
                defaultStoreModel = sms.get(0);
                setFieldsToStoreModel(defaultStoreModel, loadStoreElements);
            } else if (defaultStoreModel == null && sms.size() > 1) {
                Log.e(TAG, "Can't select a suitable StoreModel for locale " + storeModelLocale);
            }
        }

        // Returns null when the key has no stored model at all.
        return defaultStoreModel;
    }

    /**
     * Returns every stored locale of the key, hydrated if requested; the result is whatever
     * queryEqual returned, null included.
     */
    private List<StoreModel> getStoreModelWithKeyFromDatabase(@NonNull String storeModelKey, boolean loadStoreElements) {
        // Récupération des StoreModels en db liée à cette clé
        List<StoreModel> sms = _storeKitDaoFactory.getStoreModelDao().queryEqual("key", storeModelKey);

        // Each model is hydrated in place, so the returned list holds the same instances the DAO
        // returned.
        if (sms != null && !sms.isEmpty()) {
            for (StoreModel storeModel : sms) {
                setFieldsToStoreModel(storeModel, loadStoreElements);
            }
        }

        return sms;
    }

    /**
     * Gere l'intégralité de la récuperation des StoreElement depuis la DB
     *
     * @param storeModel
     */
    private List<StoreElement> getStoreElementsForStoreModelFromDatabase(@NonNull StoreModel storeModel) {

        // Retour de la méthode
        List<StoreElement> storeElements = new ArrayList<>();

        // Liste des Store Element contenue
        List<StoreElementContainer> storeElementContainerList = new ArrayList<>();

        // Récuperation de chaque StoreElement en DB
        for (StoreElementDaoInterface storeElementDaoInterface : _storeKitDaoFactory.getStoreElementDaoList()) {
            // Each DAO in getStoreElementDaoList returns elements of its own type for the model.
            // The list order matters: containers are collected from the subscription DAO, and only
            // elements read by DAOs after it are placed inside those containers.
            List<StoreElement> elements = storeElementDaoInterface.queryStoreElements(storeModel.getId());

            // Elements from the subscription DAO are treated as containers. Their child id list is
            // parsed from the stored JSON string, and they are held back until every DAO has been
            // read.
            if (storeElementDaoInterface instanceof StoreElementSubscriptionDaoInterface) {
                // Initialisation des StoreElementSubscription
                for (StoreElement element : elements) {
                    StoreElementContainer seContainer = (StoreElementContainer) element;
                    // The JSON string is parsed directly here, because
                    // extractContainerFieldFromStoreElement only fills a list that is non-null and
                    // empty.
                    seContainer.setElementIds(JSONUtils.createListFromJsonArray(seContainer.getElementIDsString()));
                    storeElementContainerList.add(seContainer);
                }
            } else {
                // Hydratation des StoreElementContainer déjà récupérés
                if (!storeElementContainerList.isEmpty()) {
                    // An element whose id appears in a container's id list is attached to that
                    // container and removed from the top-level list. An element listed by two
                    // containers therefore goes only to the first one, because the second no
                    // longer finds it in elements.
                    for (StoreElementContainer seContainer : storeElementContainerList) {
                        List<StoreElement> children = new ArrayList<>();
                        for (StoreElement element : elements) {
                            // Children get the model and their parsed fields here, because after
                            // removal they are not in the top-level list hydrated at the end of
                            // this method.
                            if (seContainer.getElementIds().contains(element.getId())) {
                                children.add(element);
                            }
                        }
                        // On complete le StoreElement avec le StoreModel
                        setFieldsToStoreElements(children, storeModel);

                        //Ajout des enfant à leurs conteneur
                        seContainer.getElements().addAll(children);

                        //suppression des enfants qui sont ajouter au conteneurs
                        elements.removeAll(children);
                    }
                }
                // On ajoute tous les éléments non conteneur
                storeElements.addAll(elements);
            }
        }
        //Ajout des StoreElementContainer à la fin de la liste des storeElements
        storeElements.addAll(storeElementContainerList);

        // Trie de la liste
        Collections.sort(storeElements, new StoreElementComparator());
        // On complete le StoreElement avec le StoreModel
        setFieldsToStoreElements(storeElements, storeModel);

        // The result holds the non-container elements, then the containers, sorted by
        // StoreElementComparator. Every top-level element has its model reference and JSON-backed
        // fields filled in.
        return storeElements;

    }

    /**
     * Hydrate un StoreModel avec ses StoreElement si l'indicateur est à true
     *
     * @param storeModel
     * @param loadStoreElements
     */
    private void setFieldsToStoreModel(@NonNull StoreModel storeModel, boolean loadStoreElements) {
        // With the flag false the model's current element list is left untouched, not cleared.
        if (loadStoreElements) {
            storeModel.setStoreElements(getStoreElementsForStoreModelFromDatabase(storeModel));
        }
    }

    /**
     * Complète la liste de storeElement depuis des attributs lié au storeModel également
     *
     * @param storeElements
     */
    private void setFieldsToStoreElements(List<StoreElement> storeElements, StoreModel storeModel) {
        // Each element gets the model reference and its JSON-backed fields, in the order set by
        // setFieldsToStoreElement.
        for (StoreElement se : storeElements) {
            setFieldsToStoreElement(se, storeModel);
        }
    }

    /**
     * Each extract step fills its field only when that field is not set yet, so calling this again
     * on an element that was already hydrated does not parse the JSON again.
     */
    private void setFieldsToStoreElement(StoreElement se, StoreModel storeModel) {
        se.setStoreModel(storeModel);
        extractImageFieldFromStoreElement(se);
        extractBannerFieldFromStoreElement(se);
        extractExtraFieldFromStoreElement(se);
        extractReferencesFieldFromStoreElement(se);
        extractContainerFieldFromStoreElement(se);
    }

    /**
     * Hydrate tout les champs non présent de la table Reference (Types complexes)
     *
     * @param se
     */
    private void extractReferencesFieldFromStoreElement(StoreElement se) {
        // An empty or literal "null" string gives an empty list rather than null, so callers can
        // iterate references without a null check.
        if (se.getReferences() == null) {
            // Hydrate si la ligne n'existe pas
            if (!isEmptyField(se.getReferencesString())) {
                se.setReferences(JSONUtils.createListFromJsonArray(se.getReferencesString()));
            } else {
                se.setReferences(new ArrayList<>());
            }
        }
    }

    /**
     * Hydrate les champs extra
     *
     * @param se
     */
    private void extractExtraFieldFromStoreElement(StoreElement se) {
        // Same rule as references: a missing or "null" JSON string becomes an empty HashMap.
        if (se.getExtraFields() == null) {
            // Hydrate si la ligne n'existe pas
            if (!isEmptyField(se.getExtraFieldsString())) {
                se.setExtraFields(JSONUtils.dictionaryWithJSONString(se.getExtraFieldsString()));
            } else {
                se.setExtraFields(new HashMap<String, Object>());
            }
        }
    }

    /**
     * Hydrate tout les champs non présent de la table Image
     *
     * @param se
     */
    private void extractImageFieldFromStoreElement(StoreElement se) {
        // Parsed only when the id list is still null, and defaults to an empty list.
        if (se.getImageIdList() == null) {
            // Hydrate si la ligne n'existe pas
            if (!isEmptyField(se.getImageIdsString())) {
                se.setImageIdList(JSONUtils.createListFromJsonArray(se.getImageIdsString()));
            } else {
                se.setImageIdList(new ArrayList<String>());
            }
        }
    }

    /**
     * Hydrate la table technique des bannieres
     *
     * @param se
     */
    private void extractBannerFieldFromStoreElement(StoreElement se) {
        // The cast relies on every element whose render is Banner being a StoreElementBanner;
        // other renders are skipped.
        if (StoreElementRender.Banner.equals(se.getRender())) {
            // The parallax id list is filled from its JSON string under the same null-only rule as
            // the other lists.
            StoreElementBanner sec = (StoreElementBanner) se;

            if (sec.getParallaxElementIdList() == null) {
                // Hydrate si la ligne n'existe pas
                if (!isEmptyField(sec.getParallaxElementIdsString())) {
                    sec.setParallaxElementIdList(JSONUtils.createListFromJsonArray(sec.getParallaxElementIdsString()));
                } else {
                    sec.setParallaxElementIdList(new ArrayList<String>());
                }
            }
        }
    }

    /**
     * Hydrate l'attribut pour connaitre les enfants du container si il y en a
     *
     * @param se
     */
    private void extractContainerFieldFromStoreElement(StoreElement se) {
        if (se instanceof StoreElementContainer) {
            StoreElementContainer seContainer = (StoreElementContainer) se;

            // Unlike the other extract steps, this fills the list only when it already exists and
            // is empty; a null id list is left null.
            if (seContainer.getElementIds() != null) {
                if (seContainer.getElementIds().isEmpty()) {
                    // Hydrate si la ligne n'existe pas
                    if (!isEmptyField(seContainer.getElementIDsString())) {
                        seContainer.setElementIds(JSONUtils.createListFromJsonArray(seContainer.getElementIDsString()));
                    } else {
                        seContainer.setElementIds(new ArrayList<String>());
                    }
                }
            }
        }
    }

    /**
     * Is string field not set.
     *
     * @param string Field to assert.
     * @return true if the field is not set
     */
    public boolean isEmptyField(String string) {
        // Treats null, "" and the text "null" in any letter case as unset. For example, "NULL"
        // gives true and "[]" gives false.
        return TextUtils.isEmpty(string) || string.equalsIgnoreCase("null");
    }

    /**
     * Mets à jour tout les storeModel ayant la clé renseignée
     *
     * @param sm
     */
    private void updateStoreModelSettings(StoreModel sm) {
        // Models without a key are skipped, because both the database update and the cache update
        // match on the key.
        if (sm != null && !TextUtils.isEmpty(sm.getKey())) {
            boolean isDefault = sm.isDefault();
            int result = _storeKitDaoFactory.getStoreModelDao().updateStoreModelSettings(
                    sm.getKey(),
                    sm.getLocal(),
                    sm.isDefault(),
                    sm.getDisplayName(),
                    sm.hasLocalisationsSwitch()
            );

            Log.d(TAG, "Modified: " + result + " StoreModels");

            // Applies the same change to cached instances of the key's other locales, so objects
            // already handed out agree with the updated rows without a reload.
            Collection<StoreModel> smList = _smCache.values();
            for (StoreModel otherSm : smList) {
                // Sauf pour la storeModel en cours
                if (sm.getKey().equals(otherSm.getKey()) && !sm.getLocal().equals(otherSm.getLocal())) {
                    // On met à jour la bonne ligne
                    otherSm.setDisplayName(sm.getDisplayName());
                    // Display name and the localisation switch flag are copied from the received
                    // model to every other cached locale of the key.
                    otherSm.setHasLocalisationsSwitch(sm.hasLocalisationsSwitch());
                    // On s'assure de ne pas avoir plusieurs storeModel par défaut si nous modifions le défaut
                    if (isDefault) {
                        // Clears the default flag on the other locales when this model is the
                        // default. For example, if fr arrives as default and a cached en of the
                        // same key was default, en becomes non-default.
                        otherSm.setDefault(false);
                    }
                }
            }
        }
    }

    /**
     * Sauvegarde sans hydrater les StoreElements liés
     *
     * @param taskId
     * @param storeModel
     */
    private void saveStoreModelSettings(String taskId, StoreModel storeModel) {

        // Création du storeModel en db s'il n'existe pas encore
        _storeKitDaoFactory.getStoreModelDao().createIfNotExists(storeModel);

        // Ajout au cache si le storeModel n'y est pas encore
        if (storeModel != null && !TextUtils.isEmpty(storeModel.getId())) {
            // An instance already cached under this id is kept, so elements previously loaded into
            // it are not replaced by the element-less model built from the list response.
            if (!_smCache.containsKey(storeModel.getId())) {
                //sauvegarde de l'id dans le cache en methode transitoire
                _smCache.put(storeModel.getId(), storeModel);
            }
        }

    }

    /**
     * Sauvegarde le storeModel donnée depuis le connectionHelper, qui devrait contenir tout ses StoreElements.
     * Divise le Store Model en fonction de son type pour appeler la bonne méthode de création
     *
     * @param storeModel
     */
    private void saveStoreModelInDatabase(final StoreModel storeModel) {
        // Suppression des StoreElements existants
        deleteStoreElements(storeModel.getId());

        // Création du storeModel
        _storeKitDaoFactory.getStoreModelDao().createOrUpdate(storeModel);

        // Création des StoreElements
        if (storeModel.getStoreElements() != null) {
            // Old elements were deleted first, so elements the server no longer sends do not
            // remain. The divisor splits the new elements by type, and each type is written
            // through its own DAO.
            SpecificStoreElementsDivisor specificStoreElementDivisor = new SpecificStoreElementsDivisor(storeModel.getStoreElements()).divideStoreElements();
            _storeKitDaoFactory.getStoreElementBannerDao().createOrUpdate(specificStoreElementDivisor.getStoreElementBanners());
            _storeKitDaoFactory.getStoreElementListDao().createOrUpdate(specificStoreElementDivisor.getStoreElementLists());
            _storeKitDaoFactory.getStoreElementFeaturedItemDao().createOrUpdate(specificStoreElementDivisor.getStoreElementPager());
            _storeKitDaoFactory.getStoreElementNativeViewDao().createOrUpdate(specificStoreElementDivisor.getStoreElementNativeViews());
            _storeKitDaoFactory.getStoreElementVideoDao().createOrUpdate(specificStoreElementDivisor.getStoreElementVideos());
            _storeKitDaoFactory.getStoreElementHtmlWebDao().createOrUpdate(specificStoreElementDivisor.getStoreElementMediaBanner());
            _storeKitDaoFactory.getStoreElementGridDao().createOrUpdate(specificStoreElementDivisor.getStoreElementGrids());
            _storeKitDaoFactory.getStoreElementCardDao().createOrUpdate(specificStoreElementDivisor.getStoreElementCards());
            _storeKitDaoFactory.getStoreElementSubscriptionDao().createOrUpdate(specificStoreElementDivisor.getStoreElementSubscriptions());
        }
    }

    /**
     * Renvoi la liste des storeModel contenu dans le StoreModelCache, avec comme clé d'entrée la liste d'ID de la requête
     *
     * @param storeModelIdList
     * @return
     */
    private List<StoreModel> getStoreModelListFromCache(@Nullable List<String> storeModelIdList) {
        // Ids with no cached model are skipped, so the result can be shorter than the id list; a
        // null list gives an empty result, never null.
        List<StoreModel> result = new ArrayList<>();

        if (storeModelIdList != null) {
            for (String id : storeModelIdList) {
                StoreModel sm = _smCache.get(id);
                if (sm != null) {
                    result.add(sm);
                }
            }
        }
        return result;
    }

    /**
     * Suppression des store element liés au store model
     */
    private void deleteStoreElements(String storeModelId) {
        // Effacement des StoreElements
        if (!TextUtils.isEmpty(storeModelId)) {
            // Deletes from every element DAO, so elements of all types linked to the model id are
            // removed; an empty or null id skips the deletion entirely.
            for (StoreElementDaoInterface storeElementDaoInterface : _storeKitDaoFactory.getStoreElementDaoList()) {
                storeElementDaoInterface.deleteStoreElements(storeModelId);
            }
        }
    }

    /**
     * Transformer un StoreModelInfo en StoreModel
     *
     * @param storeModelInfo
     * @return
     */
    private StoreModel transformStoreModelInfoToStoreModel(StoreModelInfo storeModelInfo) {
        // Copies the model fields from the received info.
        StoreModel storeModel = new StoreModel();
        storeModel.setId(storeModelInfo.getId());
        storeModel.setDisplayName(storeModelInfo.getDisplayName());
        storeModel.setDefault(storeModelInfo.getDefault());
        storeModel.setLocal(storeModelInfo.getLocale());
        storeModel.setHasLocalisationsSwitch(storeModelInfo.hasLocalisationsSwitch());
        storeModel.setKey(storeModelInfo.getKey());
        // The model is built first and passed to the element factory, so each created element can
        // be linked to the model it belongs to.
        storeModel.setStoreElements(transformStoreElementInfoListToStoreElementList(storeModel, storeModelInfo.getStoreElementInfoList()));

        return storeModel;
    }

    /**
     * Transformer une liste de StoreElementInfo en liste de Store Element
     *
     * @param storeModel
     * @param storeElementInfoList
     * @return
     */
    private List<StoreElement> transformStoreElementInfoListToStoreElementList(StoreModel storeModel, List<StoreElementInfo> storeElementInfoList) {
        // A null list gives an empty list. Null infos are dropped, and so are infos that have
        // neither a non-empty reference nor a non-empty references list; an info with reference ""
        // and references [] is dropped.
        List<StoreElement> storeElementList = new ArrayList<>();

        if (storeElementInfoList != null) {
            for (StoreElementInfo storeElementInfo : storeElementInfoList) {
                // Si le storeElement est valide
                if (storeElementInfo != null && (!TextUtils.isEmpty(storeElementInfo.getReference()) || !(storeElementInfo.getReferences() == null || storeElementInfo.getReferences().isEmpty()))) {
                    // Created elements are added in the same order as the received infos.
                    StoreElement storeElement = _storeElementFactory.createStoreElementFromInfo(storeModel, storeElementInfo);
                    storeElementList.add(storeElement);
                }
            }
        }

        return storeElementList;
    }

    // **********************
    //
    // Video (YouTube)
    //
    // **********************
    protected static String getYoutubeEmbededURL(String videoID) {
        return "https://www.youtube.com/embed/" + videoID;
    }

    protected static String fixYoutuBE(String url) {
        Matcher m = YOUTUBE_PATTERN.matcher(url);
        if (m.matches()) {
            return getYoutubeEmbededURL(m.group(2));
        }
        return url;
    }

    protected static String fixYoutuCOM(String url) {
        Matcher m = YOUTUCOM_PATTERN.matcher(url);
        if (m.matches()) {
            return getYoutubeEmbededURL(m.group(2));
        }
        return url;
    }

    protected static String fixVideoURL(String url) {
        // At most one rewrite applies, because an embed URL produced by the first step does not
        // fit the watch?v= pattern of the second. Other URLs pass through both steps unchanged.
        url = fixYoutuBE(url);
        url = fixYoutuCOM(url);
        return url;
    }

    private String getTaskId(Object... objItems) {
        // Joins the prefix, key and optional locale with a space separator into the key shared by
        // the listener maps, running lists, request timers and _idCache.
        return StringUtils.join(objItems, " ");
    }

    private boolean executeDPConnectionTask(Runnable task) {
        // The task runs directly on the calling thread, not on a background thread.
        if (_connectionHelper.isInitialized()) {
            task.run();
            return true;
        } else {
            // The exception is created only to print a stack trace; it is not thrown, and false
            // tells the caller to fail its listeners.
            new RuntimeException("ConnectionHelper not initialized :'( It should be initialized by the application").printStackTrace();
            return false;
        }
    }

    @Override
    public boolean hasStoreModelWithKeyAlreadyBeenRequested(@NonNull String storeModelKey) {
        // Uses a null locale, matching requests made through requestStoreModelWithKey.
        return hasStoreModelWithKeyAlreadyBeenRequested(storeModelKey, null);
    }

    @Override
    public boolean hasStoreModelWithKeyAlreadyBeenRequested(@NonNull String storeModelKey, @Nullable Locale storeModelLocale) {
        String taskId = getTaskId(STORE_MODEL_CACHE_KEY, storeModelKey, storeModelLocale);
        // Reads only the network-request timer, which is filled only after a successful request;
        // database reads do not affect it.
        return _storeModelRequestedList.isUpToDate(taskId);
    }

    @Override
    public boolean hasLocalizedStoreModelListAlreadyBeenRequested(@NonNull String storeModelKey) {
        String taskId = getTaskId(LOCALIZED_CACHE_KEY, storeModelKey);
        // True only when a localized-list network request for this key succeeded and its timer
        // entry is still up to date.
        return _storeModelLocalisationRequestedList.isUpToDate(taskId);
    }

    @Override
    public void stopGetStoreModelWithKey(@NonNull String storeModelKey, StoreModelCoordinatorListener storeModelcoordinatorListener) {
        stopGetStoreModelWithKey(storeModelKey, null, storeModelcoordinatorListener);
    }

    @Override
    public void stopGetStoreModelWithKey(@NonNull String storeModelKey, @Nullable Locale storeModelLocale,
                                         StoreModelCoordinatorListener storeModelcoordinatorListener) {
        String taskId = getTaskId(STORE_MODEL_CACHE_KEY, storeModelKey, storeModelLocale);
        // Affects only the pending database-read listeners. The lookup keeps running and still
        // fills the caches; only this listener is no longer called.
        List<StoreModelCoordinatorListener> storeModelServiceListenerList = _storeModelDBServiceListener.get(taskId);

        if (storeModelServiceListenerList != null) {
            storeModelServiceListenerList.remove(storeModelcoordinatorListener);
        }
    }

    @Override
    public void stopRequestStoreModelWithKey(@NonNull String storeModelKey, StoreModelCoordinatorListener storeModelcoordinatorListener) {
        stopRequestStoreModelWithKey(storeModelKey, null, storeModelcoordinatorListener);
    }

    @Override
    public void stopRequestStoreModelWithKey(@NonNull String storeModelKey, @Nullable Locale storeModelLocale,
                                             StoreModelCoordinatorListener storeModelcoordinatorListener) {
        String taskId = getTaskId(STORE_MODEL_CACHE_KEY, storeModelKey, storeModelLocale);
        // Removes the listener from the pending network request; the request still completes,
        // caches its result and writes to the database.
        List<StoreModelCoordinatorListener> storeModelServiceListenerList = _storeModelRequestServiceListener.get(taskId);

        if (storeModelServiceListenerList != null) {
            storeModelServiceListenerList.remove(storeModelcoordinatorListener);
        }
    }

    @Override
    public void stopGetLocalizedStoreModelList(@NonNull String storeModelKey, StoreModelCoordinatorListener storeModelcoordinatorListener) {
        String taskId = getTaskId(LOCALIZED_CACHE_KEY, storeModelKey);
        // Detaches one listener from a pending localized database read for this key; nothing
        // happens if no read is pending.
        List<StoreModelCoordinatorListener> storeModelServiceListenerList = _storeModelLocalisationDBServiceListener.get(taskId);

        if (storeModelServiceListenerList != null) {
            storeModelServiceListenerList.remove(storeModelcoordinatorListener);
        }
    }

    @Override
    public void stopRequestLocalizedStoreModelList(@NonNull String storeModelKey, StoreModelCoordinatorListener storeModelcoordinatorListener) {
        String taskId = getTaskId(LOCALIZED_CACHE_KEY, storeModelKey);
        // Detaches one listener from a pending localized network request. The request still runs
        // its database cleanup and notifies any remaining listeners.
        List<StoreModelCoordinatorListener> storeModelServiceListenerList = _storeModelLocalisationRequestServiceListener.get(taskId);

        if (storeModelServiceListenerList != null) {
            storeModelServiceListenerList.remove(storeModelcoordinatorListener);
        }
    }

}
