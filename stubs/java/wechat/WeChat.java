/*
 * STAND-IN: the WeChat app, a host program on the device that is not rebuilt here. Under Robolectric
 * it installs the package com.tencent.mm, signed with the certificate that the WeChat open SDK checks
 * (stubs/resources/wechat/signature.hex, as the SDK that the build uses holds it), and answers at the
 * authority that the SDK sends its requests to, recording each request. It opens nothing.
 */
package wechat;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WeChat extends ContentProvider {

    public static final String PACKAGE = "com.tencent.mm";
    public static final String AUTHORITY = "com.tencent.mm.sdk.comm.provider";

    /** Each request received since install: its kind (the last path segment), then its arguments. */
    public static final List<List<String>> requests = new ArrayList<>();

    /** Installs WeChat on the Robolectric device and starts its request provider. */
    public static void install() throws IOException {
        requests.clear();
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[] {new Signature(certificate())};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        Robolectric.setupContentProvider(WeChat.class, AUTHORITY);
    }

    private static String certificate() throws IOException {
        try (InputStream in = WeChat.class.getResourceAsStream("/wechat/signature.hex")) {
            return new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim();
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> request = new ArrayList<>();
        request.add(uri.getLastPathSegment());
        if (selectionArgs != null) {
            request.addAll(Arrays.asList(selectionArgs));
        }
        requests.add(request);
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
