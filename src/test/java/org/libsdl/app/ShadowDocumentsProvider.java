/*
 * Part of the Robolectric host: its ContentResolver hands a query to a provider in the pre-Android-O
 * form, which DocumentsProvider refuses, where Android hands on the Bundle form. This shadow passes
 * the call on in the Bundle form, as Android does. robolectric.properties installs it.
 */
package org.libsdl.app;

import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider {
  @RealObject private DocumentsProvider provider;

  @Implementation
  protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                         String sortOrder) {
    return provider.query(uri, projection, null, null);
  }
}
