/*
 * Builds the booking-options screen and reads it back. When opened, it renders the option
 * catalogue at once if OptionsManager already holds it, and otherwise fetches it through an
 * OptionsOperation first. Rendering inflates one row per Option into layoutOptions and records
 * each input widget in viewsHandlerList. getOptionsPicked and getOptionsCountPicked later walk
 * that list to turn widget state back into Specific objects. validatePressed runs that read-back,
 * applies the subscriber-comment and payment rules, and only then writes the picks onto the
 * BookingRequest. A fetch result arrives in handleRequestFinished, which renders using the
 * isMaintenant field stored at open time.
 */
package com.selrolin.android.view.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrolin.android.R;
import com.selrolin.android.controller.backend.OptionsOperation;
import com.selrolin.android.controller.managers.BookingManager;
import com.selrolin.android.controller.managers.OptionsManager;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.BookingRequest;
import com.selrolin.android.model.Consts;
import com.selrolin.android.model.Option;
import com.selrolin.android.model.OptionsEnum;
import com.selrolin.android.model.POI;
import com.selrolin.android.model.Specific;
import com.selrolin.android.view.UiEngine;
import com.selrolin.android.view.fragments.home.HomeSubFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.cysalix.android.common.controller.backend.CTHttpError;
import net.cysalix.android.common.controller.backend.RequestHandler;
import net.cysalix.android.common.controller.backend.RequestObserver;
import net.cysalix.android.common.helper.ErrorDialog;
import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

public class OptionsFragment extends TrackedFragment implements RequestObserver, HomeSubFragment{

	private HomeFragment.HomeObserver homeObserver;
	private View view;
	/**
	 * Passed to OptionsOperation and matched in handleRequestFinished, so callbacks with any other
	 * id are ignored.
	 */
	private static final int REQUEST_ID_OPTIONS = 1;
	private LinearLayout layoutOptions;
	/**
	 * The list last rendered; its order is the order of the rows in layoutOptions and of the
	 * entries in viewsHandlerList.
	 */
	private List<Option> options;
	/**
	 * One entry per rendered input, rebuilt by each attachOptionsToContainerLayout call; while it
	 * is null, getOptionsPicked returns null and getOptionsCountPicked returns 0.
	 */
	private ArrayList<ViewHandler> viewsHandlerList;
	//whether the ride is requested for now, used when the options are reloaded
	private boolean isMaintenant;
	
	//messages
	private static final int CHAUFFEUR_MSG_MAX_LENGTH = 140;

	
	public OptionsFragment(){
	}
	
	
	@Override
	public HomeFragment.HomeObserver getHomeObserver() {
		return homeObserver;
	}

	@Override
	public void setHomeObserver(HomeFragment.HomeObserver homeObserver) {
		this.homeObserver = homeObserver;
	}

	/**
	 * Pairs a rendered widget with its option kind so the read-back code knows how to cast the
	 * view: a Spinner for drop-downs, an EditText for text, and the whole inflated row for
	 * checkboxes.
	 */
	private class ViewHandler{
		public View view;
		public OptionsEnum optionsEnum;
		public Option option;
		
		public ViewHandler(View view, OptionsEnum optionsEnum, Option option) {
			super();
			this.view = view;
			this.optionsEnum = optionsEnum;
			this.option = option;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        //prevent re-initializing the view
        if (view!=null) {
            if ((view.getParent())!=null && view.getParent()!=container)
                ((ViewGroup)view.getParent()).removeView(view);
            
            return view;
        }

		view = new MainOptionsLayout(getActivity()); 
		// layoutOptions lives inside R.layout.options, so it can only be found after
		// MainOptionsLayout has inflated that layout into itself.
		layoutOptions = view.findViewById(R.id.layoutOptions);
						
	    return view;
	}
	
	/**
	 * Root view that inflates R.layout.options into itself and fills its parent with weight 1.
	 */
	public class MainOptionsLayout extends LinearLayout
	{
		public MainOptionsLayout(Context context) {
	        super(context);
	        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        //inflate it
	        layoutInflater.inflate(R.layout.options, this);
	        LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	        mainLayoutParams.weight = 1;
	        this.setLayoutParams(mainLayoutParams);
	    } 
	}
	
	
	/**
	 * After each edit, text longer than maxLength is cut back and the cursor is moved to the end.
	 * For example, pasting 150 characters with a limit of 140 keeps the first 140 and shows a
	 * notice. The setText call fires afterTextChanged again, but the length no longer exceeds the
	 * limit, so it does not loop.
	 */
	private void limitMessageLength(final EditText editText, final int maxLength){
		editText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			public void afterTextChanged(Editable s) {
				if (s.length() > maxLength) {
					editText.setText(s.toString().substring(0, maxLength));
					editText.setSelection(editText.getText().length());
					ErrorDialog.showMessageDialog(getString(R.string.infos),getString(R.string.options_msg_max_length),getActivity());
				}
			}
		});
	}
	
	/**
	 * On each spinner choice, recounts the picked drop-downs across all rows; above
	 * Consts.OPTIONS_SELECTION_MAX it resets this spinner to position 0, which is the title entry
	 * when the option adds one, so this row then no longer counts.
	 */
	private void onDropDownSelect(final Spinner spinner){
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View itemView,int position, long id) {
				
				if(getOptionsCountPicked() > Consts.OPTIONS_SELECTION_MAX){
					ErrorDialog.showMessageDialog(null, getString(R.string.options_number_exceeded), getActivity());
					spinner.setSelection(0);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}
	
	/**
	 * isCurrentMoment is kept in the field for the render that follows a fetch, while an immediate
	 * render uses the booking request's own flag.
	 */
	public void onOptionsViewOpened(List<Specific> optionsSelected, boolean isCurrentMoment){
		doTrack();
		
		boolean isMaintenant = BookingManager.getInstance().getBookingRequest().isMaintenant();
		this.isMaintenant = isCurrentMoment;
		
		if (!OptionsManager.getInstance().areOptionsFilled())
			getOptionsUpdated();
		else
			fillUI(optionsSelected, isMaintenant);
	}
	
	/**
	 * The manager filters the options by request date and the now flag; a null list renders
	 * nothing and leaves the earlier rows in place.
	 */
	private void fillUI(List<Specific> optionsPicked , boolean isMaintenant ){
		Date requestDate = BookingManager.getInstance().getBookingRequest().getRequestDateToServer();
		
		options = OptionsManager.getInstance().getOptionList(requestDate, isMaintenant);
		
		if(options != null)
			attachOptionsToContainerLayout(optionsPicked);
	}
	
	private void getOptionsUpdated(){
		// The observer must be registered before execute so that the result reaches
		// handleRequestFinished.
		OptionsOperation operation = new OptionsOperation(REQUEST_ID_OPTIONS,true,getActivity());
		operation.addRequestObserver(this);
		operation.execute();
	}
	
	/**
	 * Drop-down rows that add a title entry are shifted by one, so spinner position 3 maps to
	 * getDropDownValues index 2, and the title position maps to no pick. A text row counts only
	 * when it is non-empty. Each kept Specific gets its Option attached, which
	 * attachOptionsToContainerLayout later uses to match it by id. The result is empty, not null,
	 * when the screen is rendered but nothing is picked.
	 */
	public ArrayList<Specific> getOptionsPicked(){
	
		if(viewsHandlerList!=null){
			ArrayList<Specific> optionsPicked = new ArrayList<Specific>();
			for(ViewHandler viewHandler: viewsHandlerList){
				
				Specific specific = null;
				switch (viewHandler.optionsEnum) {
				case OPTION_DROPDOWN:
					Spinner spinnerOptions = (Spinner) viewHandler.view;
					
					if(viewHandler.option.isAddingTitleToTopOfDropDown() && isFirstSpinnerItemTitle(viewHandler.option, spinnerOptions))
						specific = null;
					else if(viewHandler.option.isAddingTitleToTopOfDropDown())
						specific = viewHandler.option.getDropDownValues().get(spinnerOptions.getSelectedItemPosition() -1);
					else specific = viewHandler.option.getDropDownValues().get(spinnerOptions.getSelectedItemPosition());
					break;
				case OPTION_EDITTECT:
					EditText editTextOptions = (EditText) viewHandler.view;
					if(editTextOptions.length() > 0)
						specific = new Specific(editTextOptions.getText().toString());
					else specific = null;
					break;
				default: specific = null;
					break;
				}
				
				if(specific != null){
					specific.setOption(viewHandler.option);
					optionsPicked.add(specific);
				}
			}
			return optionsPicked;
		}
		else
			return null;
	}	
	
	/**
	 * Only drop-down rows holding a real value are counted; text and checkbox rows never add to
	 * the total checked against the maximum.
	 */
	public int getOptionsCountPicked(){
		int optionsPickedCount = 0;
		
		if(viewsHandlerList!=null)
			for(ViewHandler viewHandler: viewsHandlerList){
				switch (viewHandler.optionsEnum) {
				case OPTION_DROPDOWN:
					Spinner spinnerOptions = (Spinner) viewHandler.view;
					
					if(viewHandler.option.isAddingTitleToTopOfDropDown() && isFirstSpinnerItemTitle(viewHandler.option, spinnerOptions))
						break;
					optionsPickedCount ++;
					break;
				default: 
					break;
				}
	}
			return optionsPickedCount;
	}
	
	/**
	 * True only when the option adds a title entry and the selection is on it (position 0) or
	 * absent (-1).
	 */
	private boolean isFirstSpinnerItemTitle(Option option, Spinner spinnerOptions){
		if(!option.isAddingTitleToTopOfDropDown())
			return false;
		
		if(spinnerOptions.getSelectedItemPosition() <= 0)
			return true;
		else return false;
	}
	
	
	/**
	 * Clears and rebuilds every row. For each option it restores the user's earlier pick: the
	 * first Specific whose Option has the same id. Drop-down rows keep the default topMargin of
	 * -1, while the other kinds take a margin from dimension resources.
	 */
	private void attachOptionsToContainerLayout(List<Specific> specificsAvailable){
		
		viewsHandlerList  = new ArrayList<ViewHandler>();
		layoutOptions.removeAllViews();
		
		for(int i=0; i< options.size(); i++){
			Option option = options.get(i);
			//need to know which specific is selected by the user in order to set it.
			Specific specific = null;
			if(specificsAvailable != null && specificsAvailable.size()!=0)
				for(Specific inlineSpecific: specificsAvailable){
					if( inlineSpecific.getOption() != null && inlineSpecific.getOption().getId() == option.getId()){
						specific = inlineSpecific;
						break;
					}
				}
			
			
			//a layout params will help to distinct the views separated by a space
			int topMargin = -1;
			View optionView = null;
			switch (option.getOptionsEnum()) {
			case OPTION_DROPDOWN:
				
				optionView = LayoutInflater.from(getActivity()).inflate(R.layout.option_drop_down, null);
				Spinner spinnerOptions = optionView.findViewById(R.id.spinnerOptions);
				onDropDownSelect(spinnerOptions);
				spinnerOptions.setAdapter(new DropDownAdapter(option));
				
				//set selection for options already picked by user
				if(specific != null)
					spinnerOptions.setSelection(option.getSelectedSpecificIndex(specific));

				viewsHandlerList.add(new ViewHandler(spinnerOptions, OptionsEnum.OPTION_DROPDOWN, option));
				break;
				
			case OPTION_EDITTECT:
				
				optionView = LayoutInflater.from(getActivity()).inflate(R.layout.option_edittext, null);
				EditText editTextOptions = optionView.findViewById(R.id.editTextOptions);
				TextView textViewEdittextTitle = optionView.findViewById(R.id.textViewEdittextTitle);
				textViewEdittextTitle.setText(option.getTitle());
				topMargin = (int)getResources().getDimension(R.dimen.options_edittext_margin_top);
				
				//set text for options already picked by user
				if(specific != null)
					editTextOptions.setText(specific.getEditTextValue());
				
				// Text entries are capped at 140 characters.
				limitMessageLength(editTextOptions, CHAUFFEUR_MSG_MAX_LENGTH);
				UiEngine.applyCustomFont((TextView)optionView.findViewById(R.id.textViewEdittextTitle), UiEngine.Fonts.HELVETICANEUELTSTD_MDCN);
				UiEngine.applyCustomFont(editTextOptions, UiEngine.Fonts.HELVETICANEUELTSTD_MDCN);
				
				viewsHandlerList.add(new ViewHandler(editTextOptions, OptionsEnum.OPTION_EDITTECT, option));
				break;
				
			case OPTION_CHECKBOX:
				
				optionView = LayoutInflater.from(getActivity()).inflate(R.layout.option_checkbox, null);
				TextView textViewCheckBoxTitle = optionView.findViewById(R.id.textViewCheckBoxTitle);
				textViewCheckBoxTitle.setText(option.getTitle());
				RadioButton radioButtonOptionsYes = optionView.findViewById(R.id.radioButtonOptionsYes);
				radioButtonOptionsYes.setText(option.getCheckBoxYesValue());
				RadioButton radioButtonOptionsNo = optionView.findViewById(R.id.radioButtonOptionsNo);
				radioButtonOptionsNo.setText(option.getCheckBoxNoValue());
				
				// The whole row is stored rather than one RadioButton, since the yes and no
				// buttons both live inside it.
				viewsHandlerList.add(new ViewHandler(optionView, OptionsEnum.OPTION_CHECKBOX, option));
				topMargin = (int)getResources().getDimension(R.dimen.options_drop_down_margin_top);
				break;

			default:
				break;
			}
			
			if(optionView != null){
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, topMargin, 0, 0);
				layoutOptions.addView(optionView, layoutParams);
			}			
		}	
	}
	
	@Override
	public boolean validatePressed(BookingRequest theRequest) {
		
		// The last pick whose category key equals paiementCode is taken as the payment choice.
		ArrayList<Specific> optionsPicked = getOptionsPicked();
		
		Specific paiement = null;
		String paiementCode = "spe1";
		
		if(optionsPicked!=null)
			for(Specific inlineSpecific: optionsPicked){
				if(paiementCode.equals(inlineSpecific.getCategoryKey()))
					paiement = inlineSpecific;
			}
		
		// A subscriber booking at a POI with a set request date must also carry a comment among
		// the picks. A false return from either check leaves the request unchanged and shows a
		// dialog.
		if (UserManager.getInstance().isUserSubscriber() && theRequest.getAddress() instanceof POI && theRequest.getRequestDate() != null){
			 if (!OptionsManager.hasCommentInOptions(optionsPicked)){
				ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.options_empty_msg_subscriber), getActivity());
				return false;
			 }
		}
		
		if(paiement == null){
			ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.PaymentIsRequired), getActivity());
			return false;
		}
		
		theRequest.setRequestSpecifics(optionsPicked);
		
		return true;
	}
	
	@Override
	public void onFragmentOpened(BookingRequest theRequest) {
		// A null request date means the ride is for now; the specifics already on the request are
		// passed so earlier picks are shown again.
		onOptionsViewOpened(theRequest.getRequestSpecifics(), theRequest.getRequestDate() == null);
	}
	
	
	/**
	 * Feeds a Spinner from getDropDownAdapterValues; getItem and getItemId return placeholders,
	 * and getView inflates a new row on every call without reusing convertView.
	 */
	private class DropDownAdapter extends BaseAdapter{
		
		Option option;
		ArrayList<String> adapterValues = null;
		
		public DropDownAdapter(Option option){
		this.option = option;
		this.adapterValues = option.getDropDownAdapterValues();
		}
		
		@Override public int getCount() {
			if(adapterValues != null)
				return adapterValues.size();
			else return 0;
		}

		@Override public Object getItem(int position) {
			return null;
		}

		@Override public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.spinner_item, null);
			TextView textViewSpinnerItem = itemView.findViewById(R.id.textViewSpinnerItem);
			textViewSpinnerItem.setText(adapterValues.get(position));
			
			//the title added on top of the drop down is shown in bold
			if(option.isAddingTitleToTopOfDropDown() && position == 0){
				textViewSpinnerItem.setTypeface(UiEngine.Fonts.HELVETICANEUELTPRO_CN, Typeface.BOLD);
				if(!option.isTitleSelectable()){
					itemView.setEnabled(false);
					itemView.setClickable(true);
				}
			}
			else textViewSpinnerItem.setTypeface(UiEngine.Fonts.HELVETICANEUELTPRO_CN, Typeface.NORMAL);
			
			return itemView;
		}
		
	}
 
    
	@Override
	public void updateStatus(Integer idRequest, String msg) {
		Logger.instance().v("Options-Update Status", idRequest + " " + msg, false);
	}
	
	@Override
	public void handleRequestFinished(Integer idRequest, Throwable error, Object result) {
		Logger.instance().v("Options-Request Finished", idRequest + " " +  error + result, false);
		
		if (REQUEST_ID_OPTIONS == idRequest.intValue()){
			if (error != null && error instanceof CTHttpError) {
				CTHttpError httpError = (CTHttpError) error;					
				int statusCode = httpError.getStatusCode();
				String errorMsg = httpError.getErrorMsg();
				// check timeout error
				if (RequestHandler.isRequestTimedOut(statusCode))
					ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.timeout), getActivity());
				// check connection error
				else if (statusCode == -1)
					ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.conn_error), getActivity());
				else if (!Utilities.isNullString(errorMsg))
					ErrorDialog.showMessageDialog(null, errorMsg, getActivity());	
			
			} else if (error != null) {
				ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.conn_error), getActivity());
			} else if (result != null){
				fillUI(null , isMaintenant);
			}	
		}
	}
	
	@Override
	public void requestCanceled(Integer requestId, Throwable error) {
		Logger.instance().v("Options-Request Canceled", requestId + " " + error, false);
	}
}
