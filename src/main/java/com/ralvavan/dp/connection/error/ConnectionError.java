package com.ralvavan.dp.connection.error;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

/**
 * Informations about an error
 */
public class ConnectionError
{

    /** Enum of the differents types of errors. */
    public enum ConnectionErrorType
    {
        NoError(0), NoConnectionError(1), SessionExistError(2), NoSessionError(3), UserSessionExistError(4), BadParameterError(5), BadMarketPlaceError(-6), BadApplicationError(6), ServerError(7), MissingAppCertificateError(8), DBError(101), ActionFailedError(102), MissingFieldsError(
                103), TimeOutError(104), MalformedDataError(105), CorruptFileError(106), BadParameter(107), NoServerConnectionError(201), BadLoginError(202), InvalidLoginError(203), InvalidPasswordError(204), LoginAlreadeyUsedError(
                205), UserCreationFailedError(206), SendMailFailedError(208), UserLimitReachedError(209), UserNotFoundError(212), BundleIdAlreadyUsedError(
                301), AppNameAlreadyUsedError(302), NoAppFoundError(303), NoTitleFoundError(304), IssueNotFoundError(305), AddIssueNoProductFoundError(306), ProductAlreadySetError(
                307), TypeOfIssueAlreadyExistsError(308), IssueNotAcquiredError(309), IssueNotPartOfApplicationError(310), NoSourceFoundError(311), MarlformedBundleError(
                312), ManifestMismatchError(401), ReceiptAlreadyUsedError(403), LocationUnavailable(500), VoucherAlreadyUsedError(601), BadVoucherCodeError(602), ConnectionCouldNotBeEstablishedError(
                999), UnknownError(1000), UnknownProductError(2000), UserCancelNoError(2001), NoTitlesError(2002), NoIssuesError(
                2003), DemoEnable(2004), MissingInitializationError(2005), DecodedResponseError(2006), IssueAlreadyBoughtError(2007), SubscriptionAlreadyBoughtError(
                2008), NoTransactionsToRestore(2009), InAppProductSkuError(2010), ConsumableAlreadyBoughtError(2011), NoCategoriesError(2012), PushServiceError(
                2020), PushServiceMissing(2021), PushServiceUpdateRequired(2022), PushServiceDisabled(2023), PushServiceInvalid(2024), ServerError503(2025);

        /*
         * Connection error Value
         */
        private int _connectionError;

        /**
         * Constructor of ConnectionErrorType
         * 
         * @param connectionError the value associate to the error.
         */
        private ConnectionErrorType(int connectionError)
        {
            _connectionError = connectionError;
        }

        /**
         * Return the connection error.
         * 
         * @return the error value.
         */
        public int getConnectionError()
        {
            return _connectionError;
        }

        /**
         * Return the connection error type of a ConnectionErrorType
         * 
         * @param connectionError a value included in a ConnectionErrorType
         * @return the corresponding ConnectionErrorType if found; UnknownError otherwise
         */
        public static ConnectionErrorType getConnectionErrorType(int connectionError)
        {

            for (ConnectionErrorType type : values())
            {
                if (type.getConnectionError() == connectionError)
                {
                    return type;
                }
            }
            return UnknownError;
        }
    }

    public static final ConnectionError NO_ERROR = new ConnectionError(ConnectionErrorType.NoError, "");

    /**
     * An identify to an error
     */
    private ConnectionErrorType _type;

    /**
     * A message description of the error. It can be set in the server or on the local client.
     */
    private String _message;

    /**
     * Some text to add to the original message
     */
    private String _aditionalMessage;

    private int _httpResponseCode = -1;

    public ConnectionError()
    {
    }

    public ConnectionError(ConnectionErrorType type, String message)
    {
        this(type, message, -1);
    }

    public ConnectionError(ConnectionErrorType type, String message, int httpReponseCode)
    {
        _type = type;
        _message = message;
        _httpResponseCode = httpReponseCode;
    }

    /**
     * Get the error ID
     * 
     * @return the error ID
     */
    public final ConnectionErrorType getType()
    {
        return _type;
    }

    /**
     * Set the error ID and its matching message
     * 
     * @param type {@link ConnectionErrorType} the error ID
     */
    protected final void setType(final Context context, ConnectionErrorType type)
    {
        _type = type;
        _message = ConnectionErrorFactory.getStringByErrorType(context, type);
    }

    /**
     * Get the error text message
     * 
     * @return error text message
     */
    public final String getMessage()
    {
        return _message;
    }

    /**
     * Set the error additional text message
     * 
     * @param message error additional text message
     */
    public final void setAditionalMessage(String message)
    {
        _aditionalMessage = message;
    }

    /**
     * Get the additional error message
     * 
     * @return error additional text message
     */
    public String getAditionalMessage()
    {
        return _aditionalMessage;
    }

    public int getHttpResponseCode()
    {
        return _httpResponseCode;
    }

    public void setHttpResponseCode(int httpResponseCode)
    {
        _httpResponseCode = httpResponseCode;
    }

    public static boolean isSuccess(@NonNull final ConnectionError error) {
        return error.getType() == ConnectionErrorType.NoError;
    }

    /**
     * Override of the new String class to display the info of this ConnectionError
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(128);

        sb.append("ConnectionError");
        sb.append("{");

        sb.append(getType());

        if (!TextUtils.isEmpty(_message))
        {
            sb.append(", ");
            sb.append(_message);
        }

        if (!TextUtils.isEmpty(_aditionalMessage))
        {
            sb.append(", ");
            sb.append(_aditionalMessage);
        }

        sb.append('}');

        return sb.toString();
    }
}
