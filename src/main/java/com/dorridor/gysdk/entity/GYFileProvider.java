/*
 * Empty subclass of FileProvider that adds no behaviour of its own.
 */
package com.dorridor.gysdk.entity;

import androidx.core.content.FileProvider;

public class GYFileProvider extends FileProvider {
}
