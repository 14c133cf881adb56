/* Stand-in for the game engine's record: stubs/native/game.c (libgame) reports each native call here. */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Engine {
	/** The calls in order, e.g. "onStartNDK 1280x720"; the UI timer (onUITimerNDK) comes every tick. */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	public static void call(String s) {
		calls.add(s);
	}
}
