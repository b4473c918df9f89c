/*
 * Sends all console output to an appended log file, puts an icon with a popup menu in the system
 * tray, then hands control to Main.main with the same arguments. The version string read from Main
 * by reflection labels the icon and the exit item. Only when that string starts with
 * "NicoCache_nl" does the menu get a cache item and the icon's own action open the cache page;
 * otherwise the icon opens the site's home page. The tray and icon are static fields so the exit
 * handler can remove the icon.
 */
package jalsanex.launcher;

import jalsanex.Main;

import java.awt.Desktop;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Date;

import javax.swing.ImageIcon;

public class LauncherMain {

	private static SystemTray tray;
	private static TrayIcon trayIcon;

	public static void main(String[] args) throws Exception {
		// Append mode keeps earlier runs' output.
		FileOutputStream out = new FileOutputStream("log.txt",true);
		PrintStream ps= new PrintStream(out);
		System.setOut(ps);
		System.setErr(ps);

		// Without tray support the process quits with status 0 before Main ever starts.
		if( !SystemTray.isSupported() ){
			System.out.println("システムトレイをサポートしていません。");
			System.out.println("Javaが最新版(Version6.0以降)かを確認してください。");
			System.exit(0);
		}
		System.out.println("");
		System.out.println("---NicoCacheGUI Start:"+(new Date())+"---");

		// VER_STRING をリフレクションで取得する。
		String strVerString = "NicoCache?";
		// If the field is absent or not static, the exception leaves main, so the default above is
		// not kept.
		Field fldVer = Main.class.getDeclaredField("VER_STRING");
		fldVer.setAccessible(true);
		strVerString = (String)fldVer.get(null);

		tray = SystemTray.getSystemTray();
		//アイコンイメージはこのクラスと同じパッケージにあるものとする。
		URL url = LauncherMain.class.getResource("Icon.gif");
		ImageIcon imgicon = new ImageIcon(url);
		Image img = imgicon.getImage();

		PopupMenu popup = new PopupMenu();

		MenuItem menuhome = new MenuItem("ニコニコ動画を開く");
		menuhome.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				try{
					Desktop.getDesktop().browse((new URL("http://www.nicovideo.jp/")).toURI());
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}});
		popup.add(menuhome);
		if ( strVerString.startsWith("NicoCache_nl") ) {
			MenuItem menucache = new MenuItem("キャッシュを表示");
			menucache.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					try{
						Desktop.getDesktop().browse((new URL("http://www.nicovideo.jp/cache/")).toURI());
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}});
			popup.add(menucache);
		}
		popup.addSeparator();
		MenuItem menuexit = new MenuItem(strVerString + " の終了");
		menuexit.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// The icon is removed before System.exit so it does not linger in the tray.
				tray.remove(trayIcon);
				System.out.println("---NicoCacheGUI End:"+(new Date())+"---");
				System.exit(0);
			}});
		popup.add(menuexit);
		trayIcon = new TrayIcon(img, strVerString, popup);
		trayIcon.setImageAutoSize(true);

		// Same prefix test as the menu, so a single click matches the menu's offered pages.
		if ( strVerString.startsWith("NicoCache_nl") ) {
			trayIcon.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					try{
						Desktop.getDesktop().browse((new URL("http://www.nicovideo.jp/cache/")).toURI());
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}});
		}
		else {
			trayIcon.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					try{
						Desktop.getDesktop().browse((new URL("http://www.nicovideo.jp/")).toURI());
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}});
		}

		tray.add(trayIcon);

		// Called last, so the tray icon is already showing while Main runs.
		Main.main(args);
	}

}
