/*
 * Forwards analytics calls from the dispatcher to the Localytics SDK. The constructor starts
 * Localytics with the app key from resources, hands it the Firebase push token once one arrives,
 * and listens on the local broadcast bus for push intents, passing on only those classed as
 * Localytics pushes. sendView and sendEvent both go through the single transformer built in the
 * constructor. Its transform methods call the Localytics tag methods themselves and return null or
 * a plain string rather than a payload. The controller and its inner transformer share the
 * first-view flag.
 */
package com.ralvavan.localytics;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.analyticsmanagerlibrary.AnalyticsDispatcherInterface;
import com.ralvavan.analyticsmanagerlibrary.DefaultAnalyticsEvent;
import com.ralvavan.utils.firebase.FirebaseUtils;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.localytics.android.Customer;
import com.localytics.android.Localytics;

import java.util.Map;

public class LocalyticsAnalyticsController
  implements AnalyticsDispatcherInterface.AnalyticsControllerInterface<LocalyticsAnalyticsController.LocalyticsEventsTransformer>
{
  private static final String TAG = "LocalyticsController";
  public Context _context;
  /**
   * Set by the transformer's first transformViewEvent call; once true, the extra marker screen is
   * not tagged again for this controller instance.
   */
  private boolean _isFirstEventSent = false;

  private LocalyticsAnalyticsController.LocalyticsEventsTransformer _transformer;

  public LocalyticsAnalyticsController(Context context) {
    Log.d("LocalyticsController", "Localytics : registering to push messaging ... ");

    // The application context is stored because the cast to Application just below depends on it.
    this._context = context.getApplicationContext();
    this._transformer = new LocalyticsEventsTransformer();

    // autoIntegrate needs the Application object; the key comes from a string resource that is not
    // in this module's R class shown here.
    Localytics.autoIntegrate((Application)this._context, this._context.getResources().getString(R.string.localytics_analytics_default_app_key));
    Localytics.setLoggingEnabled(false);
    // The token arrives through an asynchronous callback; an empty or null token is ignored, so
    // Localytics gets no registration id in that case.
    FirebaseUtils.getToken(context, new FirebaseUtils.FirebaseListener()
    {
      public void onTokenReceived(String inNewToken, @Nullable FirebaseApp inFirbaseApp)
      {
        if (!TextUtils.isEmpty(inNewToken)) {
          Log.d("LocalyticsController", "Localytics : sending Firebase token");
          Localytics.setPushRegistrationId(inNewToken);
        }
      }
    });
    // Only intents broadcast locally with the action "PUSH_INTENT_RECEIVED" reach this receiver;
    // the RemoteMessage is read from the "PUSH_INTENT_DATA" extra.
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
    {
      public void onReceive(Context context, Intent intent)
      {
        RemoteMessage remoteMessage = (RemoteMessage)intent.getParcelableExtra("PUSH_INTENT_DATA");

        Map pushData = remoteMessage.getData();

        FirebaseUtils.PushType mPushType = FirebaseUtils.PushType.fromPushData(pushData);
        // Pushes of any other type are left to other listeners; Localytics pushes are copied into
        // a Bundle before they are handed over.
        if (mPushType.equals(FirebaseUtils.PushType.LOCALYTICS)) {
          Log.d("LocalyticsController", "Localytics PUSH received !");
          Localytics.handlePushNotificationReceived(LocalyticsAnalyticsController.this.convertMap(pushData));
        }
      }
    }
    , new IntentFilter("PUSH_INTENT_RECEIVED"));
  }

  /**
   * Turns a null map into an empty Bundle; otherwise each entry is copied as a string pair, with
   * capacity sized to the map.
   */
  private Bundle convertMap(Map<String, String> inDataMap)
  {
    Bundle bundle = new Bundle(inDataMap != null ? inDataMap.size() : 0);

    if (inDataMap != null) {
      for (Map.Entry entry : inDataMap.entrySet()) {
        bundle.putString((String)entry.getKey(), (String)entry.getValue());
      }
    }
    return bundle;
  }

  public void trackLogin(DefaultAnalyticsEvent inEvent)
  {
    // The customer id is the event's USER_ID property, and the login is tagged with the fixed
    // network name "Native".
    Customer customer = new Customer.Builder().setCustomerId(buildEventTransformer().transformLogin(inEvent)).build();
    String networkCode = "Native";
    Localytics.tagCustomerLoggedIn(customer, networkCode, null);
  }

  public void trackLogOut(DefaultAnalyticsEvent inEvent)
  {
    Localytics.tagCustomerLoggedOut(null);
  }

  /**
   * Non-static so that transformViewEvent can read and set the controller's _isFirstEventSent
   * flag.
   */
  public class LocalyticsEventsTransformer
    implements AnalyticsDispatcherInterface.AnalyticsEventTransformerInterface
  {
    public LocalyticsEventsTransformer()
    {
    }
    public String transformLogin(DefaultAnalyticsEvent inEvent) {

        return inEvent.getProperty(DefaultAnalyticsEvent.AnalyticsPropertyKeys.USER_ID);
    }

    public String transformLogout(DefaultAnalyticsEvent inEvent)
    {
        return "";
    }

    /**
     * On the first call this tags a screen literally named "_isFirstEventSent" before the real
     * view name; returns null because the tagging is already done.
     */
    public Object transformViewEvent(DefaultAnalyticsEvent inEvent)
    {
        if(!_isFirstEventSent){
            Localytics.tagScreen("_isFirstEventSent");
            _isFirstEventSent=true;
        }
        Localytics.tagScreen(inEvent.getProperty(DefaultAnalyticsEvent.AnalyticsPropertyKeys.VIEW_NAME));
        return null;
    }

    public Map<String,String> transformEvent(DefaultAnalyticsEvent inEvent)
    {
        // Properties are looked up by the enum constant's name, so event producers must store the
        // action under that string key.
        String action = DefaultAnalyticsEvent.AnalyticsPropertyKeys.ACTION.name();


        // The price goes to Localytics in hundredths: VALUE "4.99" gives 4.99*100 = 499.0, rounded
        // to 499. An empty VALUE counts as "0", and a non-numeric one makes parseDouble throw
        // NumberFormatException.
        if ("ks_purchase".equals(inEvent.getProperty(action))){
            String sValue="0";
            if(!TextUtils.isEmpty(inEvent.getProperty(LocalyticsSpecificTag.VALUE)))
                sValue=inEvent.getProperty(LocalyticsSpecificTag.VALUE);

            Localytics.tagPurchased(inEvent.getProperty(LocalyticsSpecificTag.TITLE)
                    , inEvent.getProperty(LocalyticsSpecificTag.ISSUE)
                    , inEvent.getProperty(LocalyticsSpecificTag.NAME)
                    , Math.round(Double.parseDouble(sValue)*100)
                    , LocalyticsSpecificTag.getLocalyticsAttributes(inEvent));
        }else if ("ks_purchase_success".equals(inEvent.getProperty(action))){
            String sValue="0";
            if(!TextUtils.isEmpty(inEvent.getProperty(LocalyticsSpecificTag.VALUE)))
                sValue=inEvent.getProperty(LocalyticsSpecificTag.VALUE);

            // Checkout uses the same hundredths conversion, with the item count fixed at 1.
            Localytics.tagCompletedCheckout(Math.round(Double.parseDouble(sValue)*100),1L, LocalyticsSpecificTag.getLocalyticsAttributes(inEvent));
        }else if ("vsh_search_request".equals(inEvent.getProperty(action))){


            // The "%played" property is parsed as a long result count; empty gives null, and
            // non-numeric text throws NumberFormatException.
            String sPlayed = inEvent.getProperty("%played");
            Localytics.tagSearched(inEvent.getProperty(LocalyticsSpecificTag.LABEL),"",TextUtils.isEmpty(sPlayed) ? null : Long.valueOf(sPlayed), LocalyticsSpecificTag.getLocalyticsAttributes(inEvent));
        }else if ("ks_share".equals(inEvent.getProperty(action))){

            String titleName = inEvent.getProperty(LocalyticsSpecificTag.TITLE);
            String issueName=inEvent.getProperty(LocalyticsSpecificTag.ISSUE);
            // Missing names fall back to "Application". The content type is "Issue" if an issue is
            // set, else "Title" if a title is set, else "Application"; for example title "X" with
            // no issue gives ("X", "Application", "Title").
            Localytics.tagShared(!TextUtils.isEmpty(titleName)?titleName:"Application", !TextUtils.isEmpty(issueName)?issueName:"Application", !TextUtils.isEmpty(issueName)?"Issue":!TextUtils.isEmpty(titleName)?"Title":"Application", inEvent.getProperty(LocalyticsSpecificTag.NAME), LocalyticsSpecificTag.getLocalyticsAttributes(inEvent));
        }else{
            // ks_read also falls through to the generic tagEvent below; content viewed is tagged
            // only when both title and issue are non-empty.
            if ("ks_read".equals(inEvent.getProperty(action))){

                String titleName = inEvent.getProperty(LocalyticsSpecificTag.TITLE);
                String issueName=inEvent.getProperty(LocalyticsSpecificTag.ISSUE);
                if(!TextUtils.isEmpty(titleName)&&!TextUtils.isEmpty(issueName))
                    Localytics.tagContentViewed(inEvent.getProperty(LocalyticsSpecificTag.TITLE)
                            , inEvent.getProperty(LocalyticsSpecificTag.ISSUE)
                            , inEvent.getProperty(LocalyticsSpecificTag.VALUE)
                            , null);
            }
            // Every action not matched by the earlier branches, ks_read included, is sent as a
            // custom event.
            Localytics.tagEvent(LocalyticsSpecificTag.getLocalyticsTag(inEvent), LocalyticsSpecificTag.getLocalyticsAttributes(inEvent));

        }


        return null;
    }
  }

  public void sendView(DefaultAnalyticsEvent inEvent)
  {
    buildEventTransformer().transformViewEvent(inEvent);
  }

  public void sendEvent(DefaultAnalyticsEvent inEvent)
  {
    buildEventTransformer().transformEvent(inEvent);
  }

  /**
   * Returns the same instance created in the constructor, so the first-view state is kept across
   * calls.
   */
  public LocalyticsEventsTransformer buildEventTransformer()
  {
    return this._transformer;
  }
}
