/*
 * Extracts zip archives for device configurations and content packages. Configuration archives are
 * read fully into memory as name and byte-array pairs by unzipFile, then written one at a time
 * through AssetProvider under a destination prefix; content packages are streamed straight to
 * files under the app's external files folder. The stream overload returns the destination or
 * null, while the temp-file overloads report to the single registered UnzipListener, so
 * setListener must come first. Both paths reject entries that escape the destination and close the
 * zip stream on every exit.
 */
package nl.peldevel.servicetoolapp.util.unzip;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import nl.peldevel.servicetoolapp.util.assets.AssetProvider;
import nl.peldevel.servicetoolapp.util.log.Logger;

public class UnzipperImpl implements Unzipper {

	private static final String TAG = "UnzipperImpl";

	private final Logger m_logger;
	private final AssetProvider m_assetProvider;
	/**
	 * Null until setListener, or after removeListener; the callback overloads dereference it
	 * without a check.
	 */
	private UnzipListener m_listener;
	private final Context m_context;

	public UnzipperImpl(AssetProvider assetProvider, Context context,
			Logger logger) {
		m_assetProvider = assetProvider;
		m_logger = logger;
		m_context = context;
	}

	@Override
	public String unzipDeviceConfiguration(final String deviceId,
			final InputStream inputStream, final String destination) {

		List<Pair<String, byte[]>> files = unzipFile(inputStream);
		if (files == null) {
			return null;
		}

		// Each entry becomes destination_name, e.g. destination cfg and entry a.xml give
		// cfg_a.xml; the first failed write returns null and leaves earlier files in place.
		for (Pair<String, byte[]> file : files) {
			if (!m_assetProvider.writeLocalAssetToFile(
					String.format("%s_%s", destination, file.first),
					file.second)) {
				return null;
			}
		}

		return destination;
	}

	@Override
	public void unzipDeviceConfiguration(final String deviceId,
			final String tmpFileName, final String destination) {
		// A missing temp file yields null here, which unzipFile logs and turns into the failure
		// callback.
		InputStream inputStream = m_assetProvider
				.inputStreamFromLocalFile(tmpFileName);
		List<Pair<String, byte[]>> files = unzipFile(inputStream);
		if (files == null) {
			m_listener.unzipDeviceConfigurationFailed(deviceId, tmpFileName);
			return;
		}

		for (Pair<String, byte[]> file : files) {
			if (!m_assetProvider.writeLocalAssetToFile(
					String.format("%s_%s", destination, file.first),
					file.second)) {
				m_listener.unzipDeviceConfigurationFailed(deviceId, tmpFileName);
				return;
			}
		}
		m_listener.unzipDeviceConfigurationSucceeded(deviceId, tmpFileName,
				destination);
	}

	@Override
	public void unzipContentPackage(String deviceId, String df, String du,
			String tmpFileName, String destination) {

		ContextWrapper contextWrapper = new ContextWrapper(m_context);
		File externalFolder = contextWrapper.getExternalFilesDir("");

		// With external folder E, destination content, deviceId d1, df f and du u this gives
		// E/content/content/d1_f_u/, the destination name appearing twice, and the trailing slash
		// is relied on when entry paths are appended.
		String fullDestinationPath = String.format("%s/%s/%s_%s_%s/",
				new File(externalFolder, destination).toString(), destination,
				deviceId, df, du);

		InputStream inputStream = m_assetProvider
				.inputStreamFromExternalFile(tmpFileName);

		List<String> extractedFiles = unzipContentPackage(inputStream,
				fullDestinationPath);

		// Only null counts as failure; an archive with no entries still succeeds with just the
		// .nomedia file created.
		if (extractedFiles == null) {
			m_listener.unzipContentPackageFailed(deviceId, df, du, tmpFileName);
			return;
		}

		m_listener.unzipContentPackageSucceeded(deviceId, df, du, tmpFileName,
				fullDestinationPath);
	}

	/**
	 * Returns null for a missing stream or any IOException, including an entry with a .. segment;
	 * otherwise every entry in archive order, directory entries giving empty byte arrays.
	 */
	private List<Pair<String, byte[]>> unzipFile(final InputStream inputStream) {
		if (inputStream == null) {
			m_logger.errorLog(TAG, "Temp file not found on unzip");
			return null;
		}

		List<Pair<String, byte[]>> files = new ArrayList<Pair<String, byte[]>>();
		ZipInputStream zipInputStream = new ZipInputStream(
				new BufferedInputStream(inputStream));

		try {
			ZipEntry zipEntry = null;
			int read = 0;
			byte[] bytes = new byte[1024];

			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				if (hasParentSegment(zipEntry.getName())) {
					throw new IOException("Zip entry outside of destination");
				}
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				// Copies the current entry 1 KB at a time; read returns -1 at the end of the
				// entry, not of the archive, so the entry is recorded and the outer loop moves on.
				do {
					read = zipInputStream.read(bytes);
					if (read != -1) {
						outputStream.write(bytes, 0, read);
					} else {
						String name = zipEntry.getName();
						byte[] fileBytes = outputStream.toByteArray();
						files.add(new Pair<String, byte[]>(name, fileBytes));
						break;
					}

				} while (true);
			}

		} catch (IOException e) {
			m_logger.errorLog(TAG, "IOException on unzip", e);
			return null;
		} finally {
			try {
				zipInputStream.close();
			} catch (IOException e) {
				m_logger.errorLog(TAG, "IOException on unzip", e);
				// A close failure discards the entries already read, since this return replaces
				// the one below.
				return null;
			}
		}

		return files;
	}

	/**
	 * Splits on both slash and backslash, so x/../y and x\..\y are caught, while a segment like
	 * ..x is allowed.
	 */
	private static boolean hasParentSegment(String name) {
		for (String part : name.split("[/\\\\]")) {
			if (part.equals("..")) {
				return true;
			}
		}
		return false;
	}

	private List<String> unzipContentPackage(InputStream inputStream,
			String destination) {
		if (inputStream == null) {
			m_logger.errorLog(TAG, "Temp file not found on unzip");
			return null;
		}

		List<String> files = new ArrayList<String>();
		FileOutputStream tmpOutputStream = null;
		ZipInputStream zipInputStream = new ZipInputStream(
				new BufferedInputStream(inputStream));

		try {
			ZipEntry zipEntry = null;
			int read = 0;
			byte[] bytes = new byte[1024];
			String fileName = "";
			String fullFileName = "";
			File tmpFile = null;
			// The trailing separator makes the prefix test exact: with root /d/, a path /d2/f does
			// not pass startsWith.
			String destinationRoot = new File(destination).getCanonicalPath()
					+ File.separator;

			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				// The leading dot turns entry a/b.txt with destination /x/ into /x/./a/b.txt;
				// getCanonicalPath below resolves that and any .. before the check.
				fileName = String.format(".%s", zipEntry.getName());
				fullFileName = destination + fileName;
				tmpFile = new File(fullFileName);
				/** Reject entries that would end up outside the destination **/
				if (!tmpFile.getCanonicalPath().startsWith(destinationRoot)) {
					throw new IOException("Zip entry outside of destination");
				}
				if (zipEntry.isDirectory()) {
					tmpFile.mkdirs();
					continue;
				}
				/** Create folders in zipFile **/
				File parent = tmpFile.getParentFile();
				// An existing file is deleted first; its parent then exists, so mkdirs is only
				// needed otherwise.
				if (tmpFile.exists()) {
					tmpFile.delete();
				} else if (!parent.exists()) {
					parent.mkdirs();
				}

				tmpOutputStream = new FileOutputStream(tmpFile);
				do {
					read = zipInputStream.read(bytes);
					if (read != -1) {
						tmpOutputStream.write(bytes, 0, read);
					} else {
						/** Write extracted files to destination **/
						tmpOutputStream.close();
						// Records the dot-prefixed relative name such as ./a/b.txt, not the full
						// path.
						files.add(fileName);
						break;
					}

				} while (true);
			}

			/** Write .nomedia file **/
			File nomedia = new File(destination + ".nomedia");
			// Runs only after every entry is written; on Android a .nomedia file keeps the media
			// scanner out of the folder, and createNewFile leaves an existing one in place.
			nomedia.createNewFile();

		} catch (IOException e) {
			m_logger.errorLog(TAG, "IOException on unzip", e);
			return null;
		} finally {
			// Closes the stream of an entry cut short by an exception; closing an already-closed
			// FileOutputStream again has no effect.
			if (tmpOutputStream != null) {
				try {
					tmpOutputStream.close();
				} catch (IOException e) {
					m_logger.errorLog(TAG, "IOException on unzip", e);
				}
			}
			try {
				zipInputStream.close();
			} catch (IOException e) {
				m_logger.errorLog(TAG, "IOException on unzip", e);
				return null;
			}
		}

		return files;
	}

	public void setListener(UnzipListener listener) {
		m_listener = listener;
	}

	public void removeListener(UnzipListener listener) {
		// Clears only when the same instance is passed, so an older caller cannot remove a newer
		// listener.
		if (listener == m_listener) {
			m_listener = null;
		}
	}
}
