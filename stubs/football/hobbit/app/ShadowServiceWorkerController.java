// Stand-in for the device's WebView provider, which Robolectric lacks: its
// ServiceWorkerController.getInstance() throws UnsupportedOperationException, and Capacitor 7 asks
// for it while the bridge starts. This Robolectric shadow gives a controller that takes the client
// Capacitor hands it; nothing here asks it to serve a worker's request. Registered for every run
// in src/test/resources/robolectric.properties.
package football.hobbit.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
        }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }
}
