/*
 * Gives subclasses one send method that turns a service and a field map into a queued request and
 * routes the answer or error to a callback. The controller built in send merges the fields into
 * the default data and encodes them with encodeStringWithInfo. It then places the result under
 * "data" in the default map for the service. The request is built on the certificate's core URL
 * and added to the connection manager, and answers pass through the optional parser before
 * reaching the callback.
 */
package com.ralvavan.dp.connection.request.manager;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.CCService;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.request.CCRequest;
import com.ralvavan.dp.connection.request.builder.CCDictRequestBuilder;
import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the request managers that call one pattern/service with sealed fields and parse the decoded answer.
 * An answer holding "moreToLoad": true is delivered with the flag 0x20000.
 */
public abstract class ServiceRequestManager extends RequestManager
{
    /**
     * Turns the decoded answer into the callback's result.
     */
    public interface Parser<T>
    {
        T parse(Map<String, Object> response);
    }

    public ServiceRequestManager(@NonNull ConnectionManager connectionManager)
    {
        super(connectionManager);
    }

    protected <T> void send(@NonNull final CCService service, @NonNull final Map<String, Object> fields, int flags,
                            @Nullable Object tag, @Nullable final Parser<T> parser, @NonNull final Callback<T> callback)
    {
        CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller()
        {
            @Override
            public Map<String, Object> buildData()
            {
                Map<String, Object> dataToEncrypt = getDefaultDataToEncrypt();
                // Caller fields are put after the defaults, so a field with the same key as a
                // default replaces it.
                dataToEncrypt.putAll(fields);
                String encryptedData = encodeStringWithInfo(dataToEncrypt);

                Map<String, Object> dataDict = getDefaultDataMap(service);
                dataDict.put("data", encryptedData);
                return dataDict;
            }

            @Override
            public void onResponse(int flags, Map<String, Object> response)
            {
                // A missing or false "moreToLoad" leaves the flags as they were received.
                if (CollectionsUtils.optBooleanFromMap(response, "moreToLoad", false))
                {
                    flags |= 0x20000;
                }
                // Without a parser the callback gets a null result together with NO_ERROR.
                callback.callback(parser != null ? parser.parse(response) : null, flags, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int flags, ConnectionError error)
            {
                // handleError runs before the callback, and the callback always gets a null result
                // along with the error.
                handleError(error);
                callback.callback(null, flags, error);
            }
        };

        // The key is built only from the service name and the fields, so flags and tag never
        // change it. The same string also names the request for debugging.
        String cacheKey = join(service.name(), fields);
        CCRequest request = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(_connectionManager.getCertificate().getCoreUrl())
                .setController(controller)
                .setDebugName(cacheKey)
                .setCacheKey(cacheKey)
                .setSessionRequired(true)
                .setFlags(flags)
                .setTag(tag)
                .build();
        _connectionManager.add(request);
    }

    /**
     * The maps listed under the key of an answer, empty when there are none.
     */
    protected static List<HashMap<String, Object>> list(Map<String, Object> response, String key)
    {
        return CollectionsUtils.optHashMapListFromMap(response, key, new ArrayList<HashMap<String, Object>>());
    }
}
