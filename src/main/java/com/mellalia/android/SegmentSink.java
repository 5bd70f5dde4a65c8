/*
 * Records PCM audio into one continuous WAV file. The first write opens it lazily, either as a
 * seekable document created in the chosen SAF tree or, if that fails, as a private spool file in
 * the app's files directory. Each write method holds the sink's lock, lengthens the frame count
 * and checkpoints the header once enough frames have built up or a request flag is set.
 * closeAndPublish finalizes the header and, in spool mode, copies the spool into the tree as a
 * single document. Listener callbacks report the open, each checkpoint and the final state.
 */
package com.mellalia.android;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Continuously writes recording audio to one seekable SAF WAV document, falling back to a
 * private spool file that is published once on close.
 */
final class SegmentSink {
	private static final String PLAYBACK_CACHE_NAME = "mellalia_latest_playback.wav";
	/**
	 * Spool files are only deleted by cleanupOrphanTemps once they are at least seven days old, so
	 * a spool kept after a failed publish survives that long.
	 */
	private static final long STALE_SPOOL_RETENTION_MS = 7L*24L*60L*60L*1_000L;

	/**
	 * Callbacks run on the thread that writes or closes; notifyListener catches and logs anything
	 * they throw, and only closeAndPublish passes readyToPlay as true.
	 */
	interface Listener {
		/** Called when the file is opened, checkpointed or finalized. */
		void onFileState(Uri uri, String displayName, long frames, boolean readyToPlay);
	}

	private final Context context;
	private final ContentResolver resolver;
	private final Uri treeUri;
	private final int sampleRate;
	private final int channels;
	private final long checkpointFrames;
	private final Listener listener;
	private final String displayName;
	/**
	 * Atomic so another thread can raise it without taking the sink's lock; the next write clears
	 * it with getAndSet and checkpoints.
	 */
	private final AtomicBoolean checkpointRequested = new AtomicBoolean(false);

	private PcmWavChannelFile wav;
	/**
	 * Set when a direct document is opened; in spool mode it stays null until publishSpoolOnce
	 * succeeds.
	 */
	private Uri documentUri;
	private long currentFrames;
	private long lastCheckpointFrames;
	private File spoolFile;
	private boolean directDocument;
	private boolean closed;
	private String storageMode = "not_open";

	SegmentSink(
		Context context,
		Uri treeUri,
		int sampleRateHz,
		int channelCount,
		int checkpointSeconds,
		Listener listener
	) {
		if(channelCount!=1 && channelCount!=2)
			throw new IllegalArgumentException("channels must be 1 or 2");
		if(checkpointSeconds < 1)
			throw new IllegalArgumentException("checkpointSeconds must be positive");
		this.context = context.getApplicationContext();
		resolver = context.getContentResolver();
		this.treeUri = treeUri;
		sampleRate = sampleRateHz;
		channels = channelCount;
		// Frames between automatic checkpoints, for example 48000 Hz times 10 seconds gives 480000
		// frames.
		checkpointFrames = CheckedMath.multiply((long)sampleRateHz, (long)checkpointSeconds);
		this.listener = listener;
		// Milliseconds in the stamp keep names apart for sinks started within the same second;
		// Locale.US keeps the digits ASCII.
		String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US)
			.format(new Date());
		// For example mellaLia_<stamp>_48000Hz_stereo_continuous.wav, used both for the direct
		// document and for the published spool.
		displayName = String.format(Locale.US, "mellaLia_%s_%dHz_%s_continuous.wav",
			time, sampleRateHz, (channelCount == 1) ? "mono" : "stereo");
	}

	SegmentSink(
		Context context,
		Uri treeUri,
		int sampleRateHz,
		int checkpointSeconds,
		Listener listener
	) {
		// Defaults to two channels, so only writeDualMono and writeStereo are accepted.
		this(context, treeUri, sampleRateHz, 2, checkpointSeconds, listener);
	}

	/** Private playback cache file. */
	static File playbackCacheFile(Context context) {
		return new File(context.getFilesDir(), PLAYBACK_CACHE_NAME);
	}

	/** Remove stale temporary WAV/M4A files from the cache and private files directories. */
	static int cleanupOrphanTemps(Context context) {
		int deleted = 0;
		long now = System.currentTimeMillis();
		File cacheDirectory = context.getCacheDir();
		File[] cacheChildren = (cacheDirectory == null) ? null : cacheDirectory.listFiles();
		if(cacheChildren != null) {
			for(File child : cacheChildren) {
				String name = child.getName();
				boolean legacyCacheSpool = (name.startsWith("mellalia_") && name.endsWith(".wav"));
				boolean staleExport = (name.startsWith("mellalia_saveas_") && name.endsWith(".m4a"));
				// Clamped at zero so a modification time in the future counts as brand new rather
				// than as a negative age.
				long age = Math.max(0L, now - child.lastModified());
				// Cache leftovers and save-as exports must be at least ten minutes old, so files
				// still in use by a current run are spared.
				if((legacyCacheSpool || staleExport) &&
						child.isFile() && age >= 10L*60L*1_000L && child.delete()) ++deleted;
			}
		}
		File[] filesChildren = context.getFilesDir().listFiles();
		if(filesChildren != null) {
			for(File child : filesChildren) {
				String name = child.getName();
				long age = Math.max(0L, now - child.lastModified());
				if(name.startsWith("mellalia_spool_") && name.endsWith(".wav") &&
						child.isFile() && age >= STALE_SPOOL_RETENTION_MS && child.delete()) ++deleted;
			}
		}
		File partialPlayback = new File(context.getFilesDir(), PLAYBACK_CACHE_NAME + ".tmp");
		// A missing file reports lastModified 0, giving a huge age, but isFile then fails and
		// nothing is deleted.
		long partialAge = Math.max(0L, now - partialPlayback.lastModified());
		if(partialPlayback.isFile() && partialAge >= 10L*60L*1_000L && partialPlayback.delete())
			++deleted;
		if(deleted > 0) AppDiagnostics.log("TEMP CLEANUP", "Removed orphan files=" + deleted);
		return deleted;
	}

	void requestRotate() {
		// Sets the same flag as requestCheckpoint, so the next write checkpoints the open file
		// rather than starting another one.
		checkpointRequested.set(true);
	}

	void requestCheckpoint() {
		checkpointRequested.set(true);
	}

	long getCurrentFrames() {
		// Read without the lock, so a caller on another thread may see a slightly stale count.
		return currentFrames;
	}

	Uri getDocumentUri() {
		return documentUri;
	}

	String getDisplayName() {
		return displayName;
	}

	String getStorageMode() {
		return storageMode;
	}

	synchronized void writeMono(short[] buffer, int frames) throws IOException {
		// Order matters: the closed check runs first, so a write after close never reopens a
		// document through ensureOpen.
		requireOpenState();
		if(channels != 1) throw new IOException("Continuous sink is not configured for mono");
		ensureOpen();
		wav.writeMono(buffer, 0, frames);
		advanceAndCheckpoint(frames);
	}

	synchronized void writeDualMono(short[] left, short[] right, int frames) throws IOException {
		requireOpenState();
		if(channels != 2) throw new IOException("Continuous sink is not configured for stereo");
		ensureOpen();
		// Both arrays must hold at least frames samples; they are interleaved into one stereo
		// stream.
		wav.writeDualMono(left, right, 0, frames);
		advanceAndCheckpoint(frames);
	}

	synchronized void writeStereo(short[] buffer, int frames) throws IOException {
		requireOpenState();
		if(channels != 2) throw new IOException("Continuous sink is not configured for stereo");
		ensureOpen();
		wav.writeInterleavedStereo(buffer, 0, frames);
		advanceAndCheckpoint(frames);
	}

	synchronized void checkpointNow() throws IOException {
		requireOpenState();
		// Does nothing before the first write or on an empty file, so no header is written for a
		// document that has no audio.
		if(wav == null || currentFrames <= 0L) return;
		checkpointInternal(false);
	}

	/**
	 * Only the state change and file work hold the lock; the listener and log run after it is
	 * released, so a callback may call back into the sink without deadlocking.
	 */
	void closeAndPublish() throws IOException {
		long frames;
		Uri publishedUri;
		synchronized(this) {
			if(closed) return;
			closed = true;
			// An empty recording leaves no output: the created document or spool is deleted
			// instead of being published.
			if(wav == null || currentFrames <= 0L) {
				abortOpenResources(true);
				return;
			}
			frames = currentFrames;
			try {
				wav.close();
			} catch(IOException error) {
				// In direct mode the partly written document is left in the tree; in spool mode
				// the spool is removed before the error propagates.
				if(!directDocument) deleteQuietly(spoolFile);
				throw new IOException("Failed to finalize continuous WAV header", error);
			} finally {
				wav = null;
			}
			if(directDocument) publishedUri = documentUri;
			else {
				// If publishing throws, spoolFile is neither deleted nor cleared and the sink
				// stays closed, so the spool remains until the seven-day cleanup.
				publishedUri = publishSpoolOnce();
				documentUri = publishedUri;
				deleteQuietly(spoolFile);
				spoolFile = null;
			}
		}
		notifyListener(publishedUri, frames, true);
		AppDiagnostics.log("CONTINUOUS WAV FINAL", displayName +
			" frames=" + frames + " uri=" + publishedUri + " storage_mode=" + storageMode);
	}

	void abort() {
		synchronized(this) {
			if(closed) return;
			closed = true;
			// Deletes the direct document or spool file, so nothing from an aborted recording is
			// left behind.
			abortOpenResources(true);
		}
	}

	private void requireOpenState() throws IOException {
		if(closed) throw new IOException("Continuous sink is already closed");
	}

	private void ensureOpen() throws IOException {
		// A later call returns at once, so the direct or spool choice is made once per sink and
		// never retried.
		if(wav != null) return;
		IOException directFailure = null;
		Uri createdDocument = null;
		try {
			Uri treeDocument = DocumentsContract.buildDocumentUriUsingTree(treeUri,
				DocumentsContract.getTreeDocumentId(treeUri));
			createdDocument = DocumentsContract.createDocument(resolver, treeDocument,
				"audio/wav", displayName);
			if(createdDocument == null)
				throw new IOException("Document provider refused to create " + displayName);
			ParcelFileDescriptor descriptor = resolver.openFileDescriptor(createdDocument, "rw");
			if(descriptor == null)
				throw new IOException("Document provider returned no writable descriptor");
			ParcelFileDescriptor.AutoCloseOutputStream parcelStream =
				new ParcelFileDescriptor.AutoCloseOutputStream(descriptor);
			try {
				wav = new PcmWavChannelFile(parcelStream.getChannel(), parcelStream,
					sampleRate, channels);
				// The first header write checks that the provider's descriptor accepts the channel
				// writes; a failure closes the stream and leads to the spool fallback.
				wav.checkpoint();
			} catch(Throwable error) {
				try {
					parcelStream.close();
				} catch(Throwable closeError) {
					error.addSuppressed(closeError);
				}
				if(error instanceof IOException) throw (IOException)error;
				throw new IOException("Selected document is not seekable", error);
			}
			documentUri = createdDocument;
			directDocument = true;
			storageMode = "direct_seekable_saf_document";
			// Cleared so the finally block keeps the document; on any earlier failure it is still
			// set and the half-created document is deleted.
			createdDocument = null;
			notifyListener(documentUri, 0L, false);
			AppDiagnostics.log("CONTINUOUS WAV OPEN", displayName +
				" uri=" + documentUri + " storage_mode=" + storageMode);
			return;
		} catch(IOException | RuntimeException directError) {
			directFailure = (directError instanceof IOException) ? (IOException)directError :
				new IOException("Direct SAF continuous WAV open failed", directError);
		} finally {
			if(createdDocument != null) {
				try {
					DocumentsContract.deleteDocument(resolver, createdDocument);
				} catch(Throwable cleanupError) {
					if(directFailure != null) directFailure.addSuppressed(cleanupError);
				}
			}
		}
		try {
			spoolFile = new File(context.getFilesDir(), "mellalia_spool_" +
				System.currentTimeMillis() + "_" + channels + "ch.wav");
			RandomAccessFile raf = new RandomAccessFile(spoolFile, "rw");
			try {
				wav = new PcmWavChannelFile(raf.getChannel(), raf, sampleRate, channels);
				wav.checkpoint();
			} catch(Throwable error) {
				try {
					raf.close();
				} catch(Throwable closeError) {
					error.addSuppressed(closeError);
				}
				deleteQuietly(spoolFile);
				spoolFile = null;
				if(error instanceof IOException) throw (IOException)error;
				throw new IOException("Private continuous WAV spool could not be opened", error);
			}
			directDocument = false;
			storageMode = "private_spool_single_publish_on_stop";
			// A null uri tells the listener that a spool file is being written and there is no
			// playable document yet.
			notifyListener(null, 0L, false);
			AppDiagnostics.logCompactError("continuous-direct-saf",
				"CONTINUOUS WAV DIRECT FALLBACK", directFailure);
			AppDiagnostics.log("CONTINUOUS WAV OPEN", displayName +
				" spool=" + spoolFile + " storage_mode=" + storageMode);
		} catch(IOException fallbackError) {
			// directFailure is always set here, because the direct path either returned or went
			// through its catch.
			fallbackError.addSuppressed(directFailure);
			throw fallbackError;
		}
	}

	private void advanceAndCheckpoint(int frames) throws IOException {
		try {
			// CheckedMath.add signals overflow with ArithmeticException, which is rethrown as an
			// IOException so callers handle a single failure type.
			currentFrames = CheckedMath.add(currentFrames, frames);
		} catch(ArithmeticException error) {
			throw new IOException("Continuous WAV frame counter overflow", error);
		}
		// The flag is only consumed when the frame threshold is not already met, so a request made
		// just before an automatic checkpoint is kept for the following write.
		if(currentFrames - lastCheckpointFrames >= checkpointFrames ||
				checkpointRequested.getAndSet(false))
			checkpointInternal(false);
	}

	private void checkpointInternal(boolean finalCheckpoint) throws IOException {
		if(wav == null) return;
		wav.checkpoint();
		lastCheckpointFrames = currentFrames;
		// In spool mode documentUri is null, so checkpoints update the header without notifying
		// the listener.
		if(documentUri != null)
			notifyListener(documentUri, currentFrames, finalCheckpoint);
		long hourFrames = CheckedMath.multiply(sampleRate, 3_600L);
		// Log the first checkpoint and each one that crosses an hour boundary.
		boolean interval = hourFrames > 0L &&
			currentFrames / hourFrames != (currentFrames - checkpointFrames) / hourFrames;
		// currentFrames <= checkpointFrames picks the first automatic checkpoint, which is always
		// logged.
		if(currentFrames <= checkpointFrames || interval || finalCheckpoint)
			AppDiagnostics.log("CONTINUOUS WAV CHECKPOINT", displayName +
				" frames=" + currentFrames + " seconds=" +
				String.format(Locale.US, "%.3f", (double)currentFrames/(double)sampleRate) +
				" storage_mode=" + storageMode);
	}

	private Uri publishSpoolOnce() throws IOException {
		if(spoolFile == null || !spoolFile.isFile())
			throw new IOException("Continuous WAV spool is missing");
		Uri treeDocument;
		try {
			treeDocument = DocumentsContract.buildDocumentUriUsingTree(treeUri,
				DocumentsContract.getTreeDocumentId(treeUri));
		} catch(RuntimeException error) {
			throw new IOException("Selected output tree URI is invalid or permission expired: " +
				treeUri, error);
		}
		// The document is created only after the spool is confirmed to exist, so a missing spool
		// never leaves an empty entry in the tree.
		Uri output = DocumentsContract.createDocument(resolver, treeDocument,
			"audio/wav", displayName);
		if(output == null)
			throw new IOException("Document provider refused to create " + displayName);
		boolean committed = false;
		try (FileInputStream input = new FileInputStream(spoolFile);
				OutputStream stream = resolver.openOutputStream(output, "w")) {
			if(stream == null) throw new IOException("Cannot open output stream for " + output);
			// The finalized spool is copied in 256 KiB chunks; reads that return zero bytes are
			// skipped instead of ending the loop.
			byte[] buffer = new byte[256 * 1024];
			int count;
			while((count = input.read(buffer)) >= 0)
				if(count > 0) stream.write(buffer, 0, count);
			stream.flush();
			committed = true;
		} catch(Throwable error) {
			// committed is set after flush, so an error while closing the streams keeps the copied
			// document but still throws.
			if(!committed) {
				try {
					DocumentsContract.deleteDocument(resolver, output);
				} catch(Throwable cleanupError) {
					error.addSuppressed(cleanupError);
				}
			}
			if(error instanceof IOException) throw (IOException)error;
			throw new IOException("Failed to publish continuous WAV spool", error);
		}
		return output;
	}

	private void notifyListener(Uri uri, long frames, boolean finalized) {
		if(listener == null) return;
		try {
			listener.onFileState(uri, displayName, frames, finalized);
		} catch(Throwable error) {
			AppDiagnostics.logError("CONTINUOUS WAV CALLBACK", error);
		}
	}

	private void abortOpenResources(boolean deletePartials) {
		if(wav != null) {
			// abortClose is used instead of close, so no final header is written for audio that is
			// being thrown away.
			wav.abortClose();
			wav = null;
		}
		if(deletePartials && documentUri != null) {
			try {
				DocumentsContract.deleteDocument(resolver, documentUri);
			} catch(Throwable error) {
				AppDiagnostics.logError("CONTINUOUS WAV DELETE", error);
			}
		}
		if(deletePartials)
			deleteQuietly(spoolFile);
		// Cleared even when deletePartials is false, so the sink keeps no reference to a file it
		// did not delete.
		documentUri = null;
		spoolFile = null;
		currentFrames = 0L;
		lastCheckpointFrames = 0L;
	}

	private static void deleteQuietly(File file) {
		if(file != null && file.exists() && !file.delete())
			AppDiagnostics.log("TEMP", "Could not delete " + file);
	}
}
