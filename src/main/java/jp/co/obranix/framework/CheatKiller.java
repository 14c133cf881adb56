/*
 * Checks whether any package from a fixed list of cheat tools is installed, reports the yes/no
 * answer to the game, and on a hit posts a TypeKillDialog UI event.
 */
package jp.co.obranix.framework;

import android.content.pm.PackageManager;

// チート端末の検出 (再開のたびに別スレッドで実行)
final class CheatKiller implements Runnable {

	/**
	 * Packages of known memory-editing cheat tools.
	 */
	private static final String[] cheatPackages_ = {
		"com.cih.gamecih2",
		"cn.maocai.gamekiller",
		"catch_.me_.if_.you_.can_",
		"org.sbtools.gamehack",
	};

	@Override
	public void run() {
		// Any throwable from the lookup or the report is swallowed, so a failed check sends
		// nothing further.
		try {
			final PackageManager pm = GameActivity.getActivity().getPackageManager();
			boolean found = false;
			for (String name : cheatPackages_) {
				try {
					// getPackageInfo throws NameNotFoundException for an absent package, so
					// reaching the next line means the package is installed; the first hit ends
					// the search.
					pm.getPackageInfo(name, 0);
					found = true;
					break;
				} catch (PackageManager.NameNotFoundException e) {
				}
			}
			GameActivity.sendCheatDeviceReport(found);
			if (found) {
				EventQueue.postUIEvent(new UIEvent(UIEvent.TypeKillDialog));
			}
		} catch (Throwable e) {
		}
	}
}
