/*
 * Empty subclass of the AndroidX FileProvider, inheriting all its file-sharing behaviour.
 */
package nl.peldevel.servicetoolapp.util;

import androidx.core.content.FileProvider;

public class ContentFileProvider extends FileProvider {
}
