package com.ralvavan.dp.reader.sdk;

/**
 * A context (the reader activity) that offers the reader's services.
 */
public interface AVEReaderContext {

    /**
     * Service id of the {@link DocumentService}.
     */
    int SERVICE_DOCUMENT = 8;

    /**
     * @param serviceId a service id, such as {@link #SERVICE_DOCUMENT}
     * @return the service, or null
     */
    Object getReaderService(int serviceId);
}
