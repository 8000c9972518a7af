package com.norbevia.indications.internal.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.norbevia.indications.TestInstall;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** One change notifies once; an interrupt during the acceptor's delay ends the watcher, so stop() can join it. */
public class LogFileWatcherTest
{
  @Test
  public void interruptDuringTheDelayEndsTheWatcher() throws Exception
  {
    TestInstall install = TestInstall.create();
    String dir = install.file("configuration").getPath();
    LogFileWatcher watcher = new LogFileWatcher(dir, new IPFConfigNotifyAcceptor(dir, 600000));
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

  @Test
  public void theEventsOfOneChangeNotifyOnce() throws Exception
  {
    TestInstall install = TestInstall.create();
    String dir = install.file("configuration").getPath();
    LogIPFControlInternal.m_configObservable = new LogConfigurationObservable();
    AtomicInteger notified = new AtomicInteger();
    LogIPFControlInternal.addConfigObserver((o, arg) -> notified.incrementAndGet());
    LogFileWatcher watcher = new LogFileWatcher(dir, new IPFConfigNotifyAcceptor(dir, 500));
    watcher.setDaemon(true);
    watcher.start();
    // take() waits without a timeout once the folder is registered
    for (int i = 0; i < 100 && watcher.getState() != Thread.State.WAITING; i++)
      Thread.sleep(50);
    // created, then modified
    install.write("configuration/log4j2.xml", "<Configuration/>");
    Thread.sleep(2500);
    watcher.interrupt();
    assertEquals(1, notified.get());
  }
}
