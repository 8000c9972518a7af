/*
 * Runs a thread that watches one directory for entries being created, deleted or modified. Each
 * event is handed, on this thread, to the consumer given at construction. The thread ends when
 * interrupted while waiting, when the watch key becomes invalid, or on an I/O error.
 */
package com.norbevia.indications.internal.config;

import com.norbevia.indications.LogIPFLog;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.function.Consumer;

/***
 * Watch file changes, including file creation, deletion, modification
 */
public class LogFileWatcher extends Thread {
	private String filePathToWatch;

	Consumer<WatchEvent<Path>> fileChangeListener;

	/**
	 * pathName must name a directory; registering a regular file throws NotDirectoryException, an
	 * IOException, so the thread logs it and ends at once.
	 */
	public LogFileWatcher(String pathName, Consumer<WatchEvent<Path>> changeListener) {
		this.filePathToWatch = pathName;
		this.fileChangeListener = changeListener;
	}

	@Override
	public void run() {
		LogIPFLog.debug("LogFileWatcher::run() - file watcher thread started.");
		try (WatchService watcher = FileSystems.getDefault().newWatchService()) {
			Path dir = Paths.get(filePathToWatch);
			dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE,
					StandardWatchEventKinds.ENTRY_MODIFY);
			do {
				WatchKey watchKey;
				try {
					// Blocks until events are queued. An interrupt here ends run, and
					// try-with-resources then closes the watch service.
					watchKey = watcher.take();
				} catch (InterruptedException ex) {
					LogIPFLog.debug("LogFileWatcher::run() - InterruptedException happend, exit. - " + ex.toString());
					return;
				}
				
				// Events are passed on synchronously, so a listener that blocks delays the next
				// take.
				for (WatchEvent<?> event : watchKey.pollEvents()) {
					WatchEvent.Kind<?> kind = event.kind();
					// The registered kinds carry a Path context. An OVERFLOW event can still
					// arrive with a null context and is passed on too.
					@SuppressWarnings("unchecked")
					WatchEvent<Path> ev = (WatchEvent<Path>) event;
					LogIPFLog.debug("LogFileWatcher::run() - "
							+ "The file '" + ev.context() + "' is triggered by event: " + kind.name());
					fileChangeListener.accept(ev);
				}

				// reset() should be called, otherwise the key won't be able to receive events anymore.
				boolean valid = watchKey.reset();
				// The key becomes invalid when the directory is deleted or the watch service is
				// closed, which stops the loop.
				if (!valid) {
					break;
				}
			} while (true);

			LogIPFLog.debug("LogFileWatcher::run() - the file watcher thread is stopped.");
		} catch (IOException e) {
			LogIPFLog.debug("LogFileWatcher::run() - IOException happend, exit file watcher thread. - " + e.toString());
		}
	}
}
