package com.norbevia.indications.internal.config;

import static org.junit.Assert.assertFalse;

import com.norbevia.indications.TestInstall;

import org.junit.Test;

/** Job 7: an interrupt during the acceptor's delay ends the watcher, so stop() can join it. */
public class LogFileWatcherTest
{
  @Test
  public void interruptDuringTheDelayEndsTheWatcher() throws Exception
  {
    TestInstall install = TestInstall.create();
    LogFileWatcher watcher = new LogFileWatcher(install.file("configuration").getPath(), new IPFConfigNotifyAcceptor(600000));
    watcher.setDaemon(true);
    watcher.start();
    // the acceptor sleeps (TIMED_WAITING) once it has a log4j2.xml event; take() waits without a timeout
    for (int i = 0; i < 100 && watcher.getState() != Thread.State.TIMED_WAITING; i++)
    {
      install.write("configuration/log4j2.xml", "<Configuration/>" + i);
      Thread.sleep(100);
    }
    watcher.interrupt();
    watcher.join(5000);
    assertFalse(watcher.isAlive());
  }
}
