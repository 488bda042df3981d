// Stand-in for the Play billing service's interface (In-app Billing v3) under the name the app's code
// uses. It declares the four calls the app makes; a_3 is the service side, which hands itself out as its
// binder's local interface. There is no proxy: the service here is an in-process stand-in.
package a.a.a.a;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface a_2 extends IInterface {
	/** isBillingSupported(apiVersion, packageName, type) */
	int a(int apiVersion, String packageName, String type) throws RemoteException;

	/** getSkuDetails(apiVersion, packageName, type, skusBundle) */
	Bundle a(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	/** getPurchases(apiVersion, packageName, type, continuationToken) */
	Bundle a(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	/** getBuyIntent(apiVersion, packageName, sku, type, developerPayload) */
	Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	abstract class a_3 extends Binder implements a_2 {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public a_3() {
			attachInterface(this, DESCRIPTOR);
		}

		public static a_2 a(IBinder binder) {
			if (binder == null) {
				return null;
			}
			// This stub returns only a local interface, so a binder from another process gives
			// null here, whereas an AIDL-generated asInterface wraps such a binder in a proxy.
			return (a_2) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
