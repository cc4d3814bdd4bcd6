package com.dorridor.gysdk;

/**
 * Root address for all network calls. A change here makes GYSdk.start rebuild the Retrofit client.
 */
public class Constants {
    protected static final String BASE_URL = "https://open.api.sdkhost.example";
}
