/*
 * Computes a digest of the running app's own package file and returns it as web-safe Base64, or
 * the fixed string "lite" when the lite flag is set. The file at the activity's code path is
 * streamed in 8192-byte chunks through a MessageDigest, whose algorithm name is Base64-decoded at
 * run time.
 */
package com.brinerix.Voxel.util;

import android.app.Activity;

import com.android.vending.licensing.util.Base64;
import com.brinerix.Voxel.Defines;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class AppChecksum {
	/**
	 * 
	 * @returns "lite" for lite version, a checksum of the APK file for full version
	 */
	public static String checkTheCheckSum( Activity act ) {
		if ( Defines.LiteVersion  ) {
			return "lite";
		}
		
		String yourFilePath = act.getPackageCodePath();

		// digest algorithm name is stored encoded
		String algo = null;
		try {
		   algo = new String(Base64.decode("U0hB"));
		}catch (java.lang.Exception e) { }
		MessageDigest md = null;
		try {
		   md = MessageDigest.getInstance(algo);
		} catch (Exception e) {
		   e.printStackTrace();
		}

		byte[] sha1 = null;
		FileInputStream fis;
		byte[] buffer = new byte[8192];
		int read;
		try {
		   fis = new FileInputStream(new File(yourFilePath));
		   // The loop ends when read returns 0 or -1, so every byte up to end of file is fed to
		   // the digest before digest() is called.
		   while ((read = fis.read(buffer)) > 0)
		      md.update(buffer, 0, read);

		   sha1 = md.digest();
		} catch (Exception e) {
		   e.printStackTrace();
		}

		return Base64.encodeWebSafe( sha1, true );
	};

}
