package com.solvania.sdk.activities;

import androidx.core.content.FileProvider;

/**
 * A subclass is declared so the manifest can register a provider under this SDK's own class name.
 */
public class SPFileProvider extends FileProvider {
    // this class acts only as a 'ContentProvider'
}
