package com.norbevia.indications.internal.config;

import com.norbevia.indications.LogIPFLog;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.WatchEvent;
import java.util.function.Consumer;

/**
 * In fact, the file system will send 2~3 separated notifications for each file change.
 * Need to check the file name.
 * 
 * @see com.norbevia.indications.internal.config.LogFileWatcher#run()
 */
public class IPFConfigNotifyAcceptor implements Consumer<WatchEvent<Path>> {

	final String LOG4J2_XML = "log4j2.xml";
	/**
	 * The value is in milliseconds for Thread.sleep: 60 * 1000 = 60000 ms.
	 */
	final long DEFAULT_DELAY = 60 * 1000; // 1 min
	private long delayMillis;
	/**
	 * The watched folder, and the modification time of log4j2.xml when the observers were last
	 * notified.
	 */
	private Path dir;
	private long notifiedModified = -1;

	IPFConfigNotifyAcceptor(String dir) {
		this.dir = Paths.get(dir);
		this.delayMillis = DEFAULT_DELAY;
	}

	IPFConfigNotifyAcceptor(String dir, long delay) {
		this.dir = Paths.get(dir);
		this.delayMillis = delay;
	}

	/**
	 * Notify all registered observers to update configuration.
	 * @param ev file change notification event.
	 */
	@Override
	public void accept(WatchEvent<Path> ev) {
		// sometimes context could be null
		Path filepath = ev.context();
		if ( filepath == null)
			return;
		// Path.endsWith compares whole name elements, so "mylog4j2.xml" does not match.
		if (filepath.endsWith(LOG4J2_XML)) {
			// The event could be triggered multiple times during one file change,
			// so wait some time and then call notifyConfigObservers.
			// The other events of a change that was notified arrive after the delay, and find the
			// file as it was then: they are skipped.
			File file = dir.resolve(filepath).toFile();
			if (file.lastModified() == notifiedModified)
				return;
			
			try {
				// Runs on the watcher thread, so later events wait during the delay.
				Thread.sleep(this.delayMillis);
			} catch (InterruptedException e) {
				LogIPFLog.debug("IPFConfigNotifyAcceptor::accept() - "
						+ "Interrupted while waiting for calling notifyConfigObservers(). ");
				// If interrupted, observers are not notified for this event; the interrupt is kept
				// so that the watcher thread ends.
				Thread.currentThread().interrupt();
				return;
			}
			notifiedModified = file.lastModified();
			LogIPFControlInternal.notifyConfigObservers();
			LogIPFLog.debug("IPFConfigNotifyAcceptor::accept() - "
					+ "log4j2.xml is updated, called notifyConfigObservers(). ");
		}
	}
}
