/*
 * Wraps a bound in-app billing service, API version 3, for one Activity or Context. Binding starts
 * in the constructor; the service stub exists only after onServiceConnected, which sets the
 * connected flag and runs an optional callback. isProductBought reads the owned product ids from
 * getPurchases. buyProduct requests a buy intent with a random UUID as payload and launches it
 * with request code 1001. activityResult compares the returned payload with that UUID before
 * telling the listener.
 */
package com.cyrovik.enigma2recordplugin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MyInAppHelper {

	private static final String TAG = "MyInAppHelper";
	/**
	 * Null until the connection callback arrives and again after a disconnect; every method that
	 * calls it needs a connected service.
	 */
	IInAppBillingService mService;

	/**
	 * Only one of activity and context is set, depending on the constructor used; buying and
	 * getPrice need the activity.
	 */
	private Activity activity;
	private Context context;
	private boughtListener productBoughtListener;
	/**
	 * Payload of the latest buy request; activityResult compares the returned payload against it.
	 */
	private String random;
	private boolean isServiceConnected = false;
	private Runnable serviceConnectedListener;

	public MyInAppHelper(final Activity a) {
		super();
		this.activity = a;
		bindService();
	}

	public MyInAppHelper(final Context c) {
		super();
		this.context = c;
		bindService();
	}

	private List<String> getPurchasedProducts() {
		try {
			// The package name comes from whichever of activity or context was supplied.
			Bundle ownedItems = mService.getPurchases(3, activity != null ? activity.getPackageName() : context.getPackageName(), "inapp", null);

			int response = ownedItems.getInt("RESPONSE_CODE");
			// Code 0 means success; any other code, or a RemoteException, yields null, which
			// isProductBought treats as not bought.
			if (response == 0) {
				ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				return ownedSkus;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			Log_.dataThrowable(e, context);
		}
		return null;
	}

	public void destroy() {
		stopService();
	}

	/**
	 * Linear search for an exact, case-sensitive match among the owned ids.
	 */
	public boolean isProductBought(String productId) {
		List<String> purchased = getPurchasedProducts();
		if (purchased != null) {
			for (int i = 0; i < purchased.size(); i++) {
				if (purchased.get(i).equals(productId)) {
					return true;
				}
			}
		}
		return false;
	}

	private void getPrice(String productId) {
		try {
			ArrayList<String> skuList = new ArrayList<String>();
			skuList.add(productId);
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
			Bundle skuDetails = mService.getSkuDetails(3, activity.getPackageName(), "inapp", querySkus);
			int response = skuDetails.getInt("RESPONSE_CODE");
			if (response == 0) {
				ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

				for (String thisResponse : responseList) {
					JSONObject object = new JSONObject(thisResponse);
					String sku = object.getString("productId");
					String price = object.getString("price");
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			Log_.dataThrowable(e, context);
		} catch (JSONException e) {
			e.printStackTrace();
			Log_.dataThrowable(e, context);
		}
	}

	public void activityResult(int requestCode, int resultCode, Intent data) {
		// Only code 1001, the one buyProduct uses, is handled; a missing data intent reports not
		// bought.
		if (requestCode == 1001) {
			int responseCode = 0;
			if (data != null) {
				responseCode = data.getIntExtra("RESPONSE_CODE", 0);
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

				if (resultCode == Activity.RESULT_OK) {
					try {
						JSONObject jo = new JSONObject(purchaseData);
						String sku = jo.getString("productId");
						// A payload that differs from the one generated for this purchase throws
						// into the catch below, so the listener gets false.
						if (!jo.getString("developerPayload").equals(random)) {
							throw new Exception("HACKER!");
						}
						Log_.data(TAG, "Produkt gekauft: " + sku, context);
						productBoughtListener.bought(true);
					} catch (Throwable e) {
						productBoughtListener.bought(false);
						Log_.dataThrowable(e, context);
						e.printStackTrace();
					}
				} else {
					productBoughtListener.bought(false);
				}
			} else {
				productBoughtListener.bought(false);
			}
		}
	}

	public void buyProduct(String productId, boughtListener l) {
		// Buying needs an Activity, since the purchase screen is started for a result.
		if (activity == null) {
			throw new NullPointerException("MyInAppHelper Activity must be not null when buying");
		}
		try {
			productBoughtListener = l;

			// A fresh UUID for each purchase, so the result of an earlier request won't match the
			// current payload.
			random = UUID.randomUUID().toString();

			Bundle buyIntentBundle = mService.getBuyIntent(3, activity.getPackageName(), productId, "inapp", random);
			int buyResponse = buyIntentBundle.getInt("RESPONSE_CODE");
			// Non-zero response codes are only logged to logcat.
			if (buyResponse == 0) {
				PendingIntent response = buyIntentBundle.getParcelable("BUY_INTENT");
				// The outcome comes back as an Activity result with request code 1001 and is
				// handled by activityResult.
				activity.startIntentSenderForResult(response.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
			} else {
				Log.w(TAG, "Buy failed error code: " + buyResponse);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			Log_.dataThrowable(e, context);
			l.bought(false);
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
			Log_.dataThrowable(e, context);
			l.bought(false);
		}
	}

	private void bindService() {
		// Setting the package makes the intent explicit, which bindService requires on current
		// Android.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		if (activity != null) {
			activity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		} else if (context != null) {
			context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		} else {
			// Reached only if the constructor was given null.
			throw new NullPointerException("MyInAppHelper activity or context must be not null");
		}
	}

	private void stopService() {
		// Unbinds only once a stub has been received.
		if (mService != null) {
			if (activity != null) {
				activity.unbindService(mServiceConn);
			} else {
				context.unbindService(mServiceConn);
			}
		}
	}

	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
			isServiceConnected = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is converted before the flag is set and the callback runs, so the
			// callback can use mService at once.
			mService = IInAppBillingService.Stub.asInterface(service);
			isServiceConnected = true;
			serviceConnected();
		}
	};

	/**
	 * Callers check isConnected first to cover a connection that happened before this callback was
	 * set.
	 */
	public void setOnServiceConnectedListener(Runnable r) {
		this.serviceConnectedListener = r;
	}

	public boolean isConnected() {
		return this.isServiceConnected;
	}

	private void serviceConnected() {
		if (serviceConnectedListener != null) {
			serviceConnectedListener.run();
		}
	}
}
