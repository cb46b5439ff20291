/*
 * Declares an empty class with no fields and no methods.
 */
package com.solvenix.tmplugin.file;

public class DownloadFileManager {

}
