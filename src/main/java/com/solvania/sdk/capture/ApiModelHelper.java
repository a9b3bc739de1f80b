/*
 * Groups static one-line wrappers, each of which either constructs a platform or library object or
 * forwards one call to the view it is given. The methods keep no state and do not depend on one
 * another, so they can be called in any order. The two empty methods do nothing when called.
 */
package com.solvania.sdk.capture;

import android.graphics.RenderNode;
import android.media.ExifInterface;
import android.view.ViewStructure;
import android.view.autofill.AutofillId;

import com.google.android.material.navigation.NavigationBarItemView;
import com.google.android.material.search.SearchBar;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystemException;
import java.nio.file.InvalidPathException;

public final class ApiModelHelper {

    public static void noOp() {
    }

    public static void noOpVirtual() {
    }

    public static RenderNode createRenderNode(String name) {
        return new RenderNode(name);
    }

    /**
     * The stream must already be open; the constructor reads the EXIF data from it and throws
     * IOException when that read fails, and this wrapper passes that exception on unchanged.
     */
    public static ExifInterface createExifInterface(InputStream inputStream) throws IOException {
        return new ExifInterface(inputStream);
    }

    public static void setDefaultFocusHighlight(NavigationBarItemView navigationBarItemView, boolean defaultFocusHighlightEnabled) {
        navigationBarItemView.setDefaultFocusHighlightEnabled(defaultFocusHighlightEnabled);
    }

    public static AutofillId autofillIdOf(TextInputLayout textInputLayout) {
        return textInputLayout.getAutofillId();
    }

    public static void setHandwritingCallback(SearchBar searchBar, Runnable runnable) {
        searchBar.setHandwritingDelegatorCallback(runnable);
    }

    public static FileSystemException createFileSystemException(String file) {
        return new FileSystemException(file);
    }

    public static InvalidPathException createInvalidPathException(String input, String reason) {
        return new InvalidPathException(input, reason);
    }

    /**
     * Both autofill wrappers hand the caller's ViewStructure and flags straight to the layout,
     * which fills in the structure it is given.
     */
    public static void provideAutofillStructure(TextInputLayout textInputLayout, ViewStructure structure, int flags) {
        textInputLayout.onProvideAutofillStructure(structure, flags);
    }

    public static void provideAutofillVirtualStructure(TextInputLayout textInputLayout, ViewStructure structure, int flags) {
        textInputLayout.onProvideAutofillVirtualStructure(structure, flags);
    }
}
