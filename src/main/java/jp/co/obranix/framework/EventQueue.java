/*
 * Three independent mailboxes (UI, GL, web) let any thread post events and let the consuming
 * thread take all pending ones in one step. Every method locks the class, so post and receive
 * never interleave. Receive swaps in a fresh list rather than copying, so the caller owns the
 * returned queue and needs no lock to read it.
 */
package jp.co.obranix.framework;

import java.util.LinkedList;
import java.util.Queue;

// スレッド間のイベントキュー
public final class EventQueue {

	private static Queue<UIEvent> uiQ_ = new LinkedList<UIEvent>();
	private static Queue<GLEvent> glQ_ = new LinkedList<GLEvent>();
	private static Queue<WEBEvent> webQ_ = new LinkedList<WEBEvent>();

	public static synchronized void postUIEvent(UIEvent e) {
		uiQ_.add(e);
	}

	/**
	 * Hands over everything posted so far, in posting order; later posts go to a fresh queue.
	 */
	public static synchronized Queue<UIEvent> receiveUIEvent() {
		final Queue<UIEvent> q = uiQ_;
		uiQ_ = new LinkedList<UIEvent>();
		return q;
	}

	public static synchronized void postGLEvent(GLEvent e) {
		glQ_.add(e);
	}

	public static synchronized Queue<GLEvent> receiveGLEvent() {
		final Queue<GLEvent> q = glQ_;
		glQ_ = new LinkedList<GLEvent>();
		return q;
	}

	public static synchronized void postWEBEvent(WEBEvent e) {
		webQ_.add(e);
	}

	public static synchronized Queue<WEBEvent> receiveWEBEvent() {
		final Queue<WEBEvent> q = webQ_;
		webQ_ = new LinkedList<WEBEvent>();
		return q;
	}

	/**
	 * Clears the current lists in place; a queue already handed out by a receive call is not
	 * affected.
	 */
	public static synchronized void clear() {
		uiQ_.clear();
		glQ_.clear();
		webQ_.clear();
	}
}
