package com.selrolin.android.controller.managers;

import com.selrolin.android.model.AkosCBConfig;
import com.selrolin.android.model.Card;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds the user's registered payment cards in memory, split by state as AkosCBStatusOperation
 * sorts them: active (ACTIVE, RENEWAL_NEEDED), blocked, failed and expired. A null active list
 * means the cards are not loaded. The setters run on background threads.
 */
public class CardsManager {

	/**
	 * Told when the active cards are replaced; may be called from a background thread.
	 */
	public interface OnCardsUpdated {
		void onCardsUpdated();
	}

	private static final long DAY_IN_MILLIS = 24L * 60 * 60 * 1000;

	private static CardsManager _instance;
	private final List<OnCardsUpdated> listeners = new LinkedList<OnCardsUpdated>();
	private volatile List<Card> cards;
	private volatile List<Card> blockedCards;
	private volatile List<Card> failedCards;
	private volatile List<Card> expiredCards;

	public static synchronized CardsManager getInstance() {
		if (_instance == null) {
			_instance = new CardsManager();
		}
		return _instance;
	}

	public void addListener(OnCardsUpdated listener) {
		synchronized (listeners) {
			// Removing first means a listener added twice is still called only once.
			listeners.remove(listener);
			listeners.add(listener);
		}
	}

	public void removeListener(OnCardsUpdated listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	private void fireCardsUpdated() {
		final List<OnCardsUpdated> copy;
		synchronized (listeners) {
			// Listeners are called outside the lock, on a copy, so one may add or remove listeners
			// while being called.
			copy = new LinkedList<OnCardsUpdated>(listeners);
		}
		for (OnCardsUpdated listener : copy) {
			listener.onCardsUpdated();
		}
	}

	/**
	 * The active cards, preferred first, as the same list and Card instances that were set; null
	 * when not loaded.
	 */
	public List<Card> getCards() {
		return cards;
	}

	/**
	 * Null marks the cards as not loaded (logout, forced reload): the other lists are cleared too.
	 */
	public void setCards(List<Card> cards) {
		this.cards = cards;
		if (cards == null) {
			blockedCards = null;
			failedCards = null;
			expiredCards = null;
		}
		// Only setCards notifies. To have listeners see the new blocked, failed and expired cards,
		// set those lists before calling it.
		fireCardsUpdated();
	}

	/**
	 * Never null.
	 */
	public List<Card> getBlockedCards() {
		return nonNull(blockedCards);
	}

	public void setBlockedCards(List<Card> blockedCards) {
		this.blockedCards = blockedCards;
	}

	/**
	 * Never null.
	 */
	public List<Card> getFailedCards() {
		return nonNull(failedCards);
	}

	public void setFailedCards(List<Card> failedCards) {
		this.failedCards = failedCards;
	}

	/**
	 * Never null.
	 */
	public List<Card> getExpiredCards() {
		return nonNull(expiredCards);
	}

	public void setExpiredCards(List<Card> expiredCards) {
		this.expiredCards = expiredCards;
	}

	private static List<Card> nonNull(List<Card> list) {
		// Each call returns a new empty list, so anything added to it is lost.
		return list != null ? list : new ArrayList<Card>();
	}

	/**
	 * The first active card marked as preferred, or null.
	 */
	public Card getPreferredCard() {
		// The volatile field is read once, so a concurrent setCards cannot change the list in the
		// middle of the loop.
		List<Card> active = cards;
		if (active != null) {
			for (Card card : active) {
				if (card != null && card.isPreferred()) {
					return card;
				}
			}
		}
		return null;
	}

	/**
	 * The card with this id in any of the lists, or null.
	 */
	public Card getCard(String cardId) {
		if (cardId == null) {
			return null;
		}
		List<List<Card>> lists = new ArrayList<List<Card>>();
		lists.add(cards);
		lists.add(blockedCards);
		lists.add(failedCards);
		lists.add(expiredCards);
		for (List<Card> list : lists) {
			if (list != null) {
				for (Card card : list) {
					if (card != null && cardId.equals(card.getId())) {
						return card;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Active cards that need renewing: state RENEWAL_NEEDED, or past their expiring date (see
	 * toExpiringDateTime) but not yet expired. Never null.
	 */
	public List<Card> getExpiringCards() {
		List<Card> expiring = new ArrayList<Card>();
		List<Card> active = cards;
		if (active != null) {
			Date now = new Date();
			for (Card card : active) {
				if (card == null) {
					continue;
				}
				Date expiringDate = toExpiringDateTime(card.getExpirationDate());
				if (Card.STATE_RENEWAL_NEEDED.equals(card.getState())
						|| (expiringDate != null && !expiringDate.after(now) && card.getExpirationDate().after(now))) {
					expiring.add(card);
				}
			}
		}
		return expiring;
	}

	/**
	 * Expired cards whose expiration date is after the given date (the last ride) and after the
	 * creation of the newest active card, i.e. no card was registered since. Never null.
	 */
	public List<Card> getExpiredCardsAfterDateAndSinceLastCreationDate(Date date) {
		Date lastCreationDate = null;
		List<Card> active = cards;
		if (active != null) {
			for (Card card : active) {
				// Newest creation date among the active cards. When none has one, the creation
				// check below is off.
				if (card != null && card.getCreationDate() != null
						&& (lastCreationDate == null || card.getCreationDate().after(lastCreationDate))) {
					lastCreationDate = card.getCreationDate();
				}
			}
		}

		List<Card> result = new ArrayList<Card>();
		for (Card card : getExpiredCards()) {
			Date expirationDate = card != null ? card.getExpirationDate() : null;
			if (expirationDate != null
					&& (date == null || expirationDate.after(date))
					&& (lastCreationDate == null || expirationDate.after(lastCreationDate))) {
				result.add(card);
			}
		}
		return result;
	}

	/**
	 * Whole days left until the card's expiration date, rounded up; 0 once expired.
	 */
	public static int getDaysBeforeExpiring(Card card) {
		if (card == null || card.getExpirationDate() == null) {
			return 0;
		}
		long left = card.getExpirationDate().getTime() - System.currentTimeMillis();
		if (left <= 0) {
			return 0;
		}
		// Rounds up: 1.5 days left gives 2, and 1 ms left gives 1.
		return (int) ((left + DAY_IN_MILLIS - 1) / DAY_IN_MILLIS);
	}

	/**
	 * True when the card has no expiration date or is no longer valid at that date.
	 */
	public static boolean checkExpired(Card card, Date date) {
		// The date must not be null once the card has an expiration date. An expiration equal to
		// the date counts as expired.
		return card == null || card.getExpirationDate() == null || !card.getExpirationDate().after(date);
	}

	/**
	 * Reads the "MM/YY" text of a card; the card is valid until the end of that month.
	 *
	 * @return the last millisecond of that month, or null when the text isn't a valid MM/YY.
	 */
	public static Date toExpirationDateTime(String mmSlashYy) {
		// Accepts a month of one or two digits, e.g. "3/27". The non-lenient parse below rejects
		// months 00 and 13.
		if (mmSlashYy == null || !mmSlashYy.trim().matches("\\d{1,2}/\\d{2}")) {
			return null;
		}
		// SimpleDateFormat places a two-digit year within 80 years before and 20 after now, in the
		// default time zone.
		SimpleDateFormat format = new SimpleDateFormat("MM/yy");
		format.setLenient(false);
		Date firstDay;
		try {
			firstDay = format.parse(mmSlashYy.trim());
		} catch (ParseException e) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(firstDay);
		// "03/27" gives 1 Mar 2027 00:00, then 1 Apr, then 31 Mar 23:59:59.999.
		calendar.add(Calendar.MONTH, 1);
		calendar.add(Calendar.MILLISECOND, -1);
		return calendar.getTime();
	}

	/**
	 * The date from which the card counts as expiring: its expiration date less the card-payment
	 * configuration's expiryDaysBeforeEndOfMonth (0 without a configuration). Null for null.
	 */
	public static Date toExpiringDateTime(Date expirationDate) {
		if (expirationDate == null) {
			return null;
		}
		AkosCBConfig config = AkosCBManager.getInstance().getConfig();
		int days = config != null ? config.getExpiryDaysBeforeEndOfMonth() : 0;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(expirationDate);
		// Crosses months as needed: 31 Mar less 40 days gives 19 Feb.
		calendar.add(Calendar.DAY_OF_MONTH, -days);
		return calendar.getTime();
	}
}
