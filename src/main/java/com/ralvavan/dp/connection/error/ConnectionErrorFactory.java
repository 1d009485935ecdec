/*
 * Turns error codes, ConnectionErrorType values and Volley request failures into ConnectionError
 * objects whose message is filled in from the app's string resources. A single lazily created
 * instance keeps the application context, which every getError overload uses through
 * ConnectionError.setType; that call in turn asks getStringByErrorType for the text. Integer codes
 * are first mapped to a type, and the overloads without a status code pass -1 to mean no HTTP
 * status.
 */
package com.ralvavan.dp.connection.error;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.framework.R;

/**
 * Class for ConnectionError building
 */
public class ConnectionErrorFactory {

	/**
	 * Created on the first getInstance call; later calls return it and ignore their context
	 * argument.
	 */
	private static ConnectionErrorFactory _instance;

	private Context _context;

	private ConnectionErrorFactory(Context c) {
		// Only the application context is kept, so the singleton does not hold on to the caller's
		// activity or service.
		_context = c.getApplicationContext();
	}

	public static ConnectionErrorFactory getInstance(Context c) {
		if (_instance == null) {
			_instance = new ConnectionErrorFactory(c);
		}
		return _instance;
	}

	public ConnectionError getError(int typeID) {
		return getError(typeID, -1);
	}

	protected ConnectionError getError(int typeID, int statusCode) {
		// Codes with no matching type become UnknownError. For example, 2025 gives ServerError503,
		// while 503 itself matches no code and gives UnknownError.
		return getError(ConnectionErrorType.getConnectionErrorType(typeID), statusCode);
	}

	public ConnectionError getError(ConnectionErrorType type) {
		return getError(type, -1);
	}

	public ConnectionError getError(ConnectionErrorType type, int statusCode) {
		// Built empty and then typed through setType so that the message always matches the type;
		// the status code is set separately.
		ConnectionError error = new ConnectionError();
		error.setType(_context, type);
		error.setHttpResponseCode(statusCode);
		return error;
	}

	protected static String getStringByErrorType(final Context context, ConnectionErrorType type) {
		String retour;

		// Several types share one message. Any type without a case, such as CorruptFileError or
		// VoucherAlreadyUsedError, falls to the default unknown-error text.
		switch (type) {
		case NoError:
			// NoError has no message, so its ConnectionError prints only the type in toString().
			retour = "";
			break;
		case NoConnectionError:
			retour = context.getString(R.string.dp_connection_error_no_connection);
			break;
		case ConnectionCouldNotBeEstablishedError:
			retour = context.getString(R.string.dp_connection_error_no_server_connection);
			break;
		case SessionExistError:
			retour = context.getString(R.string.dp_connection_error_session_already_exists);
			break;
		case NoSessionError:
			retour = context.getString(R.string.dp_connection_error_no_session);
			break;
		case UserSessionExistError:
			retour = context.getString(R.string.dp_connection_error_user_creation);
			break;
		case BadParameterError:
			retour = context.getString(R.string.dp_connection_error_bad_parameter);
			break;
		case BadApplicationError:
			retour = context.getString(R.string.dp_connection_error_bad_application);
			break;
		case BadMarketPlaceError:
			retour = context.getString(R.string.dp_connection_error_bad_marketplace);
			break;
		case ServerError:
			retour = context.getString(R.string.dp_connection_error_server);
			break;
		case MissingAppCertificateError:
			retour = context.getString(R.string.dp_connection_error_missing_certificate);
			break;
		case DBError:
			retour = context.getString(R.string.dp_connection_error_database);
			break;
		case ActionFailedError:
			retour = context.getString(R.string.dp_connection_error_action_failed);
			break;
		case MissingFieldsError:
			retour = context.getString(R.string.dp_connection_error_missing_fields);
			break;
		case TimeOutError:
			retour = context.getString(R.string.dp_connection_error_timeout);
			break;
		case MalformedDataError:
			retour = context.getString(R.string.dp_connection_error_malformed_data);
			break;
		case NoServerConnectionError:
			retour = context.getString(R.string.dp_connection_error_no_server_connection);
			break;
		case BadLoginError:
		case InvalidLoginError:
		case InvalidPasswordError:
			// Joins two resource strings with a space, giving one message for all three login
			// failures.
			retour = context.getString(R.string.dp_connection_error_account_not_valid) + " " + context.getString(R.string.dp_connection_error_check_login);
			break;
		case LoginAlreadeyUsedError:
			retour = context.getString(R.string.dp_connection_error_login_already_created);
			break;
		case UserCreationFailedError:
			retour = context.getString(R.string.dp_connection_error_user_creation);
			break;
		case UserLimitReachedError:
			retour = context.getString(R.string.dp_connection_error_limit_reached);
			break;
		case IssueNotAcquiredError:
			retour = context.getString(R.string.dp_connection_error_issue_not_acquired);
			break;
		case ManifestMismatchError:
			retour = context.getString(R.string.dp_connection_error_manifest_mismatch);
			break;

		case IssueNotFoundError:
		case AddIssueNoProductFoundError:
			retour = context.getString(R.string.dp_connection_error_issue_not_found);
			break;
		case ReceiptAlreadyUsedError:
			// This text and the two fixed strings below are not taken from resources, so they are
			// the same in every locale.
			retour = "This transaction receipt was already used on the server. Adding the asset for this user failed.";
			break;
		case NoTitlesError:
		case NoIssuesError:
		case NoCategoriesError:
			retour = context.getString(R.string.dp_connection_no_content_available);
			break;
		case DemoEnable:
			retour = context.getString(R.string.dp_connection_error_this_mobile_app_is_running_in_demo_mode);
			break;
		case DecodedResponseError:
			retour = "Error occurred while decoding response.";
			break;
		case NoTransactionsToRestore:
			retour = "No transactions to restore.";
			break;
		case InAppProductSkuError:
			retour = context.getString(R.string.dp_connection_error_inapp_invalid_sku);
			break;
		case ConsumableAlreadyBoughtError:
			// A consumable that was already bought shows the generic unknown-error text.
			retour = context.getString(R.string.dp_connection_error_unknown);
			break;
		case LocationUnavailable:
			retour = context.getString(R.string.dp_connection_error_location_unavailable);
			break;
		case PushServiceError:
			retour = context.getString(R.string.dp_connection_error_push_service);
			break;
		case PushServiceMissing:
			retour = context.getString(R.string.dp_connection_error_push_service_missing);
			break;
		case PushServiceUpdateRequired:
			retour = context.getString(R.string.dp_connection_error_push_service_update_required);
			break;
		case PushServiceDisabled:
			retour = context.getString(R.string.dp_connection_error_push_service_disabled);
			break;
		case PushServiceInvalid:
			retour = context.getString(R.string.dp_connection_error_push_service);
			break;
		case BadVoucherCodeError:
			retour = context.getString(R.string.dp_connection_error_voucher_not_valid);
			break;
		case UnknownError:
			retour = context.getString(R.string.dp_connection_error_unknown);
			break;
		case ServerError503:
			retour = context.getString(R.string.dp_connection_error_503);
			break;
		case UnknownProductError:
			retour = context.getString(R.string.dp_connection_this_product_does_not_exist);
			break;

		default:
			retour = context.getString(R.string.dp_connection_error_unknown);
			break;
		}

		return retour;

	}

	public ConnectionError getError(VolleyError error) {
		ConnectionError connectionError = new ConnectionError();
		// An error that already carries a ConnectionError is returned as is, and the empty one
		// built above is dropped.
		if (error instanceof VolleyConnectionError) {
			connectionError = ((VolleyConnectionError)error).getConnectionError();
		}
		else {
			// An authentication failure is reported as no server connection.
			if (error instanceof AuthFailureError) {
				connectionError.setType(_context, ConnectionErrorType.NoServerConnectionError);
			}
			else {
				// In Volley, NoConnectionError is a subclass of NetworkError, so it must be tested
				// before NetworkError or it would be reported as
				// ConnectionCouldNotBeEstablishedError.
				if (error instanceof NoConnectionError) {
					connectionError.setType(_context, ConnectionErrorType.NoConnectionError);
				}
				else {
					if (error instanceof NetworkError) {
						connectionError.setType(_context, ConnectionErrorType.ConnectionCouldNotBeEstablishedError);
					}
					else {
						if (error instanceof ParseError) {
							connectionError.setType(_context, ConnectionErrorType.DecodedResponseError);
						}
						else {
							if (error instanceof TimeoutError) {
								connectionError.setType(_context, ConnectionErrorType.TimeOutError);
							}
							else {
                                if (error instanceof ServerError) {
                                    // Only a response with status 503 gives ServerError503; a
                                    // missing networkResponse or any other status gives
                                    // ServerError.
                                    boolean unavailable = error.networkResponse != null && error.networkResponse.statusCode == 503;
                                    connectionError.setType(_context, unavailable ? ConnectionErrorType.ServerError503 : ConnectionErrorType.ServerError);
                                }
                                else {
                                    // A null error also ends here, since instanceof is false for
                                    // null, and yields UnknownError.
                                    connectionError.setType(_context, ConnectionErrorType.UnknownError);
                                }
                            }
						}
					}
				}
			}
		}

		// Apart from the VolleyConnectionError case, the HTTP response code is left at its default
		// of -1, even when Volley has a response.
		return connectionError;
	}

}
