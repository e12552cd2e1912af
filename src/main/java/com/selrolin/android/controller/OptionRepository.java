/*
 * Holds the option list in one lazily created shared instance. setOptionsList stores the list by
 * reference and turns null into an empty list. getAllOptions hands out a new list of new Option
 * objects. findSpecificById searches each option in order and returns a new Specific built after
 * its owning option has been attached.
 */
package com.selrolin.android.controller;

import androidx.annotation.Nullable;

import com.selrolin.android.model.Option;
import com.selrolin.android.model.Specific;

import java.util.ArrayList;
import java.util.List;

	public class OptionRepository {

		private static OptionRepository instance;
		private List<Option> optionsList = new ArrayList<>();

		public static OptionRepository getInstance() {
			if (instance == null) {
				instance = new OptionRepository();
			}
			return instance;
		}

		public void setOptionsList(List<Option> optionsList) {
			// Turning null into an empty list means the loops below and isFilled never get a null
			// list from this setter.
			this.optionsList = optionsList != null ? optionsList : new ArrayList<Option>();
		}

		public List<Option> getAllOptions() {
			final List<Option> copyList = new ArrayList<Option>(optionsList.size());
			for (final Option option : optionsList) {
				// Each element goes through Option's copy constructor, so the returned list does
				// not hold the stored Option instances.
				copyList.add(new Option(option));
			}
			return copyList;
		}

		@Nullable
		public Specific findSpecificById(Long id) {
			if (id == null) return null;
			else {
				for (Option option : optionsList) {
					Specific specific = option.getSpecificById(id);
					if (specific != null) {
						// The owner is set on the stored Specific before the copy is built. The
						// first option whose getSpecificById matches wins, so a duplicate id in a
						// later option is never reached.
						specific.setOption(option);
						return new Specific(specific);
					}
				}
				return null;
			}
		}

		public boolean isFilled() {
			return optionsList != null && optionsList.size() > 0;
		}
	}
