package com.dorridor.gysdk;

/**
 * Root address for all network calls. A change here makes GYSdk.start rebuild the Retrofit client.
 * The system property "gysdk.baseUrl", read once when this class loads, points it elsewhere (the
 * task server's replacement in stubs/).
 */
public class Constants {
    protected static final String BASE_URL = System.getProperty("gysdk.baseUrl", "https://open.api.sdkhost.example");
}
