/*
 * Subclasses androidx FileProvider without adding members, so it inherits all of FileProvider's
 * behavior unchanged.
 */
package com.dralarix.urlreader;

import androidx.core.content.FileProvider;

@SuppressWarnings("unused")
public class GenericFileProvider extends FileProvider {
}
