/*
 * Tracks which account message conditions are pending and tells registered observers when the
 * overall "has messages" state flips. Each setter updates its flag and then recomputes the
 * summary, so observers hear only about transitions, never about every flag change. The observer
 * list is guarded by its own lock, while the flags themselves are plain fields.
 */
package com.selrolin.android.controller.managers;

import java.util.LinkedList;
import java.util.List;

public class MessagesManager {
	
	private static MessagesManager _instance;
	private final List<MessagesObserver> messagesObservers = new LinkedList<MessagesObserver>();
	private boolean hasMessages;
	private boolean expiringFlag;
	private boolean voluntarySubmissionNeededFlag;
	private boolean mandatorySubmissionNeededFlag;
    private boolean expiredCardsFlag;
	private boolean documentsRefusedFlag;

	
	/**
	 * Created lazily on first call, so every caller shares the same flags and observer list.
	 */
	public static MessagesManager getInstance() {
		if (_instance == null) {
			_instance = new MessagesManager();
		}
		return _instance;
	}

	public boolean hasMessages() {
		return hasMessages;
	}
	
	public boolean isExpiringFlag() {
		return expiringFlag;
	}

	public boolean isVoluntarySubmissionNeededFlag() {
		return voluntarySubmissionNeededFlag;
	}

	public boolean isMandatorySubmissionNeededFlag() {
		return mandatorySubmissionNeededFlag;
	}

	public boolean isDocumentsRefusedFlag() {
		return documentsRefusedFlag;
	}
	
	public boolean isExpiredCardsFlag() {
		return expiredCardsFlag;
	}
	
	/**
	 * Resets the four flags that feed hasMessages and then recomputes it, so observers get a
	 * single false notification if anything was set.
	 */
	public void clearMessages() {
		expiringFlag = false;
		voluntarySubmissionNeededFlag = false;
		mandatorySubmissionNeededFlag = false;
		documentsRefusedFlag = false;
		checkHasMessages();
	}
	
	public void setDocumentsRefusedFlag(boolean documentsRefusedFlag) {
		this.documentsRefusedFlag = documentsRefusedFlag;
		checkHasMessages();
	}
	
	public void setExpiringCardFlag(boolean expiringFlag) {
		this.expiringFlag = expiringFlag;
		checkHasMessages();
	}

	public void setVoluntarySubmissionNeeded(boolean voluntarySubmissionNeededFlag) {
		this.voluntarySubmissionNeededFlag = voluntarySubmissionNeededFlag;
		checkHasMessages();
	}

	public void setMandatorySubmissionNeeded(boolean mandatorySubmissionNeededFlag) {
		this.mandatorySubmissionNeededFlag = mandatorySubmissionNeededFlag;
		checkHasMessages();
	}
	
	public void setExpiredCardsFlag(boolean expiredCardsFlag) {
		this.expiredCardsFlag = expiredCardsFlag;
		checkHasMessages();
	}
	
	/**
	 * Fires only when the summary actually changes: setting expiring to true from an empty state
	 * fires true, and setting voluntary to true afterwards fires nothing because the summary is
	 * already true.
	 */
	private void checkHasMessages() {
		boolean messageFlag = hasMessages;
		// The summary is the OR of the expiring, voluntary, mandatory and refused flags.
		hasMessages = expiringFlag || voluntarySubmissionNeededFlag || mandatorySubmissionNeededFlag || documentsRefusedFlag;
		if (messageFlag != hasMessages) {
			fireMessageFlagChanged(hasMessages);
		}
	}
	
	public void addMessagesObserver(MessagesObserver observer) {
		synchronized (messagesObservers) {
			messagesObservers.add(observer);
		}
	}

	public void removeMessagesObserver(MessagesObserver observer) {
		synchronized (messagesObservers) {
			messagesObservers.remove(observer);
		}
	}

	/**
	 * Observers are called on a copy taken under the lock, so a callback can add or remove
	 * observers without breaking the loop, and the lock is not held while observer code runs.
	 */
	private void fireMessageFlagChanged(boolean messageFlag) {
		final List<MessagesObserver> observers;
		synchronized (messagesObservers) {
			observers = new LinkedList<MessagesObserver>(messagesObservers);
		}
		for (MessagesObserver o : observers) {
			o.messagesFlagChanged(messageFlag);
		}
	}

}
