/*
 * Declares a package-private callback that receives one string per call.
 */
package com.solvenix.tmplugin.file;

interface Handler {
	void handle(String data);
}
