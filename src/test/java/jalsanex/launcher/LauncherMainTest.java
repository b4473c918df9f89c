/*
 * Launches LauncherMain through MainTest.start and checks that a tray icon appears with a version
 * tooltip, a four-item popup menu and a start line in log.txt.
 */
package jalsanex.launcher;

import static org.junit.Assert.*;

import jalsanex.MainTest;

import java.awt.*;
import java.nio.file.*;

import org.junit.Test;

public class LauncherMainTest {

	@Test
	public void putsIconWithMenuInTray() throws Exception {
		// Removing the old log makes the last assertion depend on this run's output.
		Files.deleteIfExists(Paths.get("log.txt"));
		MainTest.start(LauncherMain.class);
		// Polls up to 100 times at 100 ms, about 10 seconds, for the icon to appear.
		for( int i = 0; i < 100 && SystemTray.getSystemTray().getTrayIcons().length == 0; i++ ){
			Thread.sleep(100);
		}
		TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[0];
		String ver = icon.getToolTip();
		assertTrue(ver.startsWith("NicoCache_nl"));
		PopupMenu popup = icon.getPopupMenu();
		assertEquals(4, popup.getItemCount());
		assertEquals("ニコニコ動画を開く", popup.getItem(0).getLabel());
		assertEquals("キャッシュを表示", popup.getItem(1).getLabel());
		assertEquals("-", popup.getItem(2).getLabel());
		// The exit label is built from the tooltip text.
		assertEquals(ver + " の終了", popup.getItem(3).getLabel());
		assertTrue(new String(Files.readAllBytes(Paths.get("log.txt")), "UTF-8").contains("---NicoCacheGUI Start:"));
	}

}
