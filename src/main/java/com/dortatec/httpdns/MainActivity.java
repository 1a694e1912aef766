/*
 * Starts the Capacitor activity with the HttpDns plugin, swaps in the error-handling client,
 * installs the bridge script, and stops the client's diagnostics on destroy.
 */
package com.dortatec.httpdns;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private ErrorHandlingWebViewClient webViewClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which builds the bridge.
        registerPlugin(HttpDnsPlugin.class);
        super.onCreate(savedInstanceState);
        webViewClient = new ErrorHandlingWebViewClient(bridge);
        bridge.setWebViewClient(webViewClient);
        RemoteCapacitorBridge.installDocumentStartScript(bridge);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        webViewClient.startupDiagnostics.stop();
    }
}
