/*
 * Mutable holder for one copy: a stream pair, smbj files, the last read count and a 100000-byte
 * buffer.
 */
package com.dralarix.urlreader;

import com.hierynomus.smbj.share.File;

import java.io.InputStream;
import java.io.OutputStream;

class IOStreams {
	InputStream inputStream = null;
	OutputStream outputStream = null;
	File oldFile = null;
	File newFile = null;
	int read=0;
	byte[] buffer = new byte[100000];
}
