/*
 * Builds the booking option lists and picks default payment specifics from the user's current
 * rights. getOptionList loads every option from OptionRepository, strips the specifics the user
 * may not use at the booking date, and re-inserts a CB entry into the payment option when CB
 * booking is allowed. UserManager answers the rights questions and OptionRepository resolves IDs
 * to Specific objects; both can be swapped through setters.
 */
package com.selrolin.android.controller.managers;

import androidx.annotation.Nullable;

import com.selrolin.android.controller.OptionRepository;
import com.selrolin.android.model.Option;
import com.selrolin.android.model.Specific;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import net.cysalix.android.common.helper.Utilities;

public class OptionsManager {
	
	private static OptionsManager _instance;
	
	public static final long DEFERRED_ID = 91L;
	public static final long DEFERRED_SPE = 91L;
	public static final long AKOS_CB_ID = 94L;
	public static final long AKOS_CB_SPE = 94L;
	public static final long HIGH_END_ID = 85L;
	public static final String CB_ENREGISTRÉE = "CB enregistrée";
	private UserManager userManager;
	private OptionRepository optionRepository;
	private Specific cashSpecific;
	
	/**
	 * Synchronized so that only one instance is built, and its dependencies are wired in the same
	 * step.
	 */
	public synchronized static OptionsManager getInstance() {
		if(_instance == null){
			_instance = new OptionsManager();
			_instance.userManager = UserManager.getInstance();
			_instance.optionRepository = OptionRepository.getInstance();
		}
		return _instance;
	}
	
	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}
	
	public void setOptionRepository(OptionRepository optionRepository) {
		this.optionRepository = optionRepository;
	}
	
	public Specific getCashSpecific() {
		return cashSpecific;
	}

	/**
	 * Resolves the ID through the repository, so it must be called after options are loaded to get
	 * a useful result.
	 */
	public void setCashSpecific(Long cashSpecificId) {
		this.cashSpecific = optionRepository.findSpecificById(cashSpecificId);
	}

	/**
	 * True as soon as any non-null specific has non-empty edit text; a null or empty list gives
	 * false.
	 */
	public static boolean hasCommentInOptions(List<Specific> specificsList) {
		boolean hasComment = false;
		if (specificsList != null) {
			for (Specific s : specificsList) {
				if (s != null && !Utilities.isNullString(s.getEditTextValue())){
					hasComment = true;
					break;
				}
			}
		}
		return hasComment;
	}
	
	/**
	 * Uses the same scan as hasCommentInOptions and returns the first non-empty edit text, or null
	 * if there is none.
	 */
	public static String getCommentFromOptions(List<Specific> specificsList) {
		String comment = null;
		if (specificsList != null) {
			for (Specific s : specificsList) {
				if (s != null && !Utilities.isNullString(s.getEditTextValue())){
					comment = s.getEditTextValue();
					break;
				}
			}
		}
		return comment;
	}
	
	/**
	 * Keeps the order of the IDs and adds whatever the repository returns for each one, so the
	 * result has one entry per ID.
	 */
	public List<Specific> getSpecificsList(ArrayList<Long> favoriteSpecificsIdList) {
		ArrayList<Specific> fullSpecificsList = new ArrayList<Specific>();

		if (favoriteSpecificsIdList != null) {
			for (Long specificId : favoriteSpecificsIdList) {
				Specific sp = optionRepository.findSpecificById(specificId);
				fullSpecificsList.add(sp);
			}	
		}
		return fullSpecificsList;
	}

	public boolean areOptionsFilled() {
		return optionRepository.isFilled();
	}

	/**
	 * A null date means "now". CB is preferred over deferred payment, and null is returned when
	 * the user can use neither.
	 */
	public Specific getDefaultOptionForBookingAt(Date bookingDate) {
		if (bookingDate == null) {
			bookingDate = new Date();
		}
		if (userManager.canDoCBBookingAt(bookingDate)) {
			return optionRepository.findSpecificById(AKOS_CB_SPE);
		} else if (userManager.canDoDeferredBookingAt(bookingDate)) {
			return optionRepository.findSpecificById(DEFERRED_SPE);
		} else {
			return null;
		}
	}

	public List<Option> getOptionList(Date bookingDate, boolean isIRP) {
		List<Option> options = optionRepository.getAllOptions();
		handleCashOption(bookingDate, options);
		return options;
	}
	
	/**
	 * Removal comes first, then the CB entry is added back to the "Spe1" option (case-insensitive)
	 * only when CB booking is allowed at that date.
	 */
	private void handleCashOption(Date bookingDate, List<Option> options) {
		List<Long> specificsNotToBeDisplayed = specificsToBeRemoved(bookingDate);
		for (Option option : options) {
			option.removeSpecifics(specificsNotToBeDisplayed);
		}
		
		Option paymentOption = findOptionByName(options, "Spe1");
		if (paymentOption != null) {
			if (userManager.canDoCBBookingAt(bookingDate)) {
				addCbSpecific(paymentOption);
			}
		}
	}

	private void addCbSpecific(Option paymentOption) {
		// Removing before adding leaves exactly one CB entry even if the repository already
		// supplied one.
		paymentOption.removeSpecificById(AKOS_CB_ID);
		paymentOption.getDropDownValues().add(new Specific(AKOS_CB_ID, CB_ENREGISTRÉE, "spe1"));
	}


	/**
	 * For a non-subscriber who may pay by CB but not deferred, the result is [DEFERRED_SPE,
	 * HIGH_END_ID].
	 */
	private List<Long> specificsToBeRemoved(Date bookingDate) {
		List<Long> specificsNotToBeDisplayed = new ArrayList<Long>();
		if (!userManager.canDoCBBookingAt(bookingDate)) {
			specificsNotToBeDisplayed.add(AKOS_CB_SPE);
		}
		if (!userManager.canDoDeferredBookingAt(bookingDate)) {
			specificsNotToBeDisplayed.add(DEFERRED_SPE);
		}
		if (!userManager.isUserSubscriber()) {
			specificsNotToBeDisplayed.add(HIGH_END_ID);
		}
		return specificsNotToBeDisplayed;
	}
	
	@Nullable
	private Option findOptionByName(Collection<Option> options, String optionName) {
		Option irpOption = null;
		for (Option o : options) {
			if (optionName.equalsIgnoreCase(o.getCategoryKey())) {
				irpOption = o;
				break;
			}
		}
		return irpOption;
	}

}
