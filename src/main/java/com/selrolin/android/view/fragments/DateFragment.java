/*
 * Lets the user choose between booking "now" and booking at a later date and time, and writes that
 * choice into a booking request. When the host opens it through onFragmentOpened, it asks the
 * server for the allowed delays through DateDelayOperation if BookingManager has not requested
 * them yet, and reopens itself from handleRequestFinished once content arrives. Otherwise it
 * computes the minimum and maximum bounds and fills both tabs. The later choice lives in the
 * hourLater/minuteLater/yearLater/monthLater/dayLater fields and the dateLater calendar, which the
 * date and time pickers update after checking them against the current time plus the minimum
 * delay. validatePressed turns the selected tab into a Date (null for now) and may show a dialog
 * and return false instead of accepting.
 */
package com.selrolin.android.view.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;

import com.selrolin.android.R;
import com.selrolin.android.controller.backend.DateDelayOperation;
import com.selrolin.android.controller.managers.BookingManager;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.Address;
import com.selrolin.android.model.BookingRequest;
import com.selrolin.android.model.Consts;
import com.selrolin.android.model.POI;
import com.selrolin.android.view.UiEngine;
import com.selrolin.android.view.fragments.home.HomeSubFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.cysalix.android.common.controller.backend.CTHttpError;
import net.cysalix.android.common.controller.backend.RequestHandler;
import net.cysalix.android.common.controller.backend.RequestObserver;
import net.cysalix.android.common.helper.ErrorDialog;
import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

/**
 * Implements RequestObserver so the delay request reports back through updateStatus,
 * handleRequestFinished and requestCanceled.
 */
public class DateFragment extends TrackedFragment implements RequestObserver,
		HomeSubFragment {

	private Button buttonTabsNow, buttonTabsLater;
	private ViewFlipper viewFlipperDatePicker;
	private HomeFragment.HomeObserver homeObserver;
	private TextView textViewNowTime, textViewDateModify, textViewLaterDate,
            textViewLaterTime;
	/**
	 * Inflated once and reused, so later onCreateView calls return the same tree and keep the
	 * user's choice.
	 */
	private View view;
    /**
     * Built in onCreateView; getDateFormated depends on it, so neither tab can be filled before
     * the view exists.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Mirrors which tab is selected; handleTabsAppearance flips only when the requested tab
     * differs from it, so it must stay in step with the flipper.
     */
    private boolean isMaintenant = true;
    /**
     * monthLater uses Calendar's 0-based months (0 to 11) and hourLater the 24-hour clock.
     */
    private int hourLater = 0, minuteLater = 0, yearLater = 0, monthLater = 0,
            dayLater = 0;
	private static final int REQUEST_ID_DATE_DELAYS = 1;
	private AlertDialog subscriberPOIDateDialog;
	private Address addressPicked;
	private TextView textViewTimeModify;
	/**
	 * Null until initMaxMinTime runs; updateDate dereferences minTime and maxTime, which is why
	 * the date click handler calls initMaxMinTime first.
	 */
	private Calendar minTime;
	private TimePickerDialog.OnTimeSetListener timerCallback;
	/**
	 * A value of -1 is treated as "no bound" by handleNewTimeSet and BoundedTimePickerDialog.
	 */
	int maxHour, maxMinute, minHour, minMinute;

	/**
	 * The date last passed to onDateViewOpened, kept so handleRequestFinished can reopen the view
	 * with the same arguments.
	 */
	private Date date;
	private Calendar maxTime;
	/**
	 * Calendar holding the later choice; the time picker tests a clone of it, and updateDate edits
	 * it in place or replaces it.
	 */
	private Calendar dateLater;

    public static void showNotAllowedDateMsg(Activity activity){
		// Any dialog already on screen is dismissed first, so only this message stays visible.
		ErrorDialog.dismiss();
		ErrorDialog.showMessageDialog(null, activity.getString(R.string.error_date_not_allowed),
				activity);
	}

	@Override
	public HomeFragment.HomeObserver getHomeObserver() {

		return this.homeObserver;
	}

	@Override
	public void setHomeObserver(HomeFragment.HomeObserver homeObserver) {

		this.homeObserver = homeObserver;
	}

	public DateFragment() {

		// Routes time selections to handleNewTimeSet, which accepts only times at or after the min
		// bound.
		timerCallback = (view, hourOfDay, minute) -> DateFragment.this
				.handleNewTimeSet(hourOfDay, minute);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	public void openTabs(Bundle b) {

		// Only switches to the later tab; a missing bundle or a false flag leaves the current tab
		// as it is.
		if (b != null && b.getBoolean("later")) {
			handleTabsAppearance(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

		if (view != null) {

			ViewParent parent = view.getParent();
			// A View can have only one parent, and adding it to a new container while still
			// attached throws IllegalStateException.
			if (parent != null
					&& parent != container)
				((ViewGroup) parent).removeView(view);
		} else {
			view = LayoutInflater.from(getActivity()).inflate(R.layout.date_picking,
					container, false);
			// Must run before any code below that touches the bound widget fields.
			bindViews();
            dateFormat = new SimpleDateFormat("EEEE dd.MM.yyyy",
					getCurrentLocale());
			buttonTabsNow.setText(getString(R.string.date_now).toUpperCase(Locale.getDefault()));
			buttonTabsLater.setText(getString(R.string.date_later).toUpperCase(Locale.getDefault()));
            Calendar laterDate = Calendar.getInstance();

			// The later tab starts at now plus the minimum delay in minutes, for example 14:10
			// with a 30-minute delay gives 14:40.
			laterDate.add(Calendar.MINUTE, BookingManager.getInstance().getMinDelay());

			initLaterDateValues(laterDate);

			// Set now/later's contents
            fillNowTabContent();
			fillLaterTabContent();

			handleButtonsEvents();
			applyFonts();

		}
		return view;
	}

	/**
	 * Binds the views to their related fields
	 */
	private void bindViews() {

		buttonTabsNow = view.findViewById(R.id.buttonTabsNow);
		buttonTabsLater = view.findViewById(R.id.buttonTabsLater);
		textViewDateModify = view.findViewById(R.id.textViewDateModify);
		textViewTimeModify = view.findViewById(R.id.textViewTimeModify);
		textViewLaterTime = view.findViewById(R.id.textViewLaterTime);
		textViewLaterDate = view.findViewById(R.id.textViewLaterDate);
		textViewNowTime = view.findViewById(R.id.textViewNowTime);
		viewFlipperDatePicker = view.findViewById(R.id.viewFlipperDatePicker);
	}

	private void getDateLimitsFromServer() {

        // The outcome arrives asynchronously in handleRequestFinished under
        // REQUEST_ID_DATE_DELAYS.
        DateDelayOperation operation = new DateDelayOperation(
				REQUEST_ID_DATE_DELAYS, true, getActivity());
		operation.addRequestObserver(this);
		operation.execute();
	}

	/**
	 * Sets the corresponding variables values from a calendar object
	 * 
	 * @param laterDate
	 *            The calendar when parsing the date values
	 */
	private void initLaterDateValues(Calendar laterDate) {

		hourLater = laterDate.get(Calendar.HOUR_OF_DAY);
		minuteLater = laterDate.get(Calendar.MINUTE);
		yearLater = laterDate.get(Calendar.YEAR);
		monthLater = laterDate.get(Calendar.MONTH);
		dayLater = laterDate.get(Calendar.DAY_OF_MONTH);
		// Stores the same calendar rather than a copy, so later changes to dateLater also change
		// the caller's calendar.
		this.dateLater = laterDate;
	}

	/**
	 * Sets the contents of the "now" Tab (date and time)
	 */
	private void fillNowTabContent() {
        Calendar nowDate = Calendar.getInstance();
		// The date shown for "now" is shifted by the minimum delay, so at 23:50 with a 20-minute
		// delay the tab shows tomorrow's date.
		nowDate.add(Calendar.MINUTE, BookingManager.getInstance().getMinDelay());
		int year = nowDate.get(Calendar.YEAR);
        int month = nowDate.get(Calendar.MONTH);
        int day = nowDate.get(Calendar.DAY_OF_MONTH);
		// Text is the "today" label, a line break, the capitalized date, then the "soon" label.
		textViewNowTime.setText(getString(R.string.home_today) + "\n"
				+ Utilities.getFirstLetterCapitalized(getDateFormated(day, month, year))
				+ " " + getString(R.string.date_soon));
	}

	/**
	 * Sets the contents of the "later" Tab (date and time)
	 */
	private void fillLaterTabContent() {

		// Time text is built from the int fields, not from dateLater, so both must be updated
		// together.
		textViewLaterTime.setText(getString(R.string.date_to) + " "
				+ UserManager.getTimeFormatted(getString(R.string.hour), hourLater, minuteLater));
		textViewLaterDate.setText(Utilities.getFirstLetterCapitalized(getDateFormated(dayLater, monthLater,
				yearLater)));
	}

	/**
	 * Mandatory method that is called when the view is opened
	 * 
	 * @param date
	 *            The parameter should be either NULL or the date that
	 *            has been posted to the "Later" Tab
	 */
	public void onDateViewOpened(Date date, Address addressPicked) {

		Logger.instance().v("onDateViewOpened",
				date + " " + BookingManager.getInstance().isDateDelayRequested(), false);

		doTrack();

        boolean userSubscriber = UserManager.getInstance().isUserSubscriber();
        // A non-subscriber with a POI address may only book now, so the incoming date is dropped
        // and the later tab is disabled.
        if (!userSubscriber
				&& addressPicked instanceof POI) {

			date = null;
			buttonTabsLater.setEnabled(false);
		} else {

			buttonTabsLater.setEnabled(true);
		}
		this.date = date;
		this.addressPicked = addressPicked;
		// Before the delays are fetched, this call only starts the request; the view is refilled
		// when it succeeds.
		if (!BookingManager.getInstance().isDateDelayRequested()) {

			getDateLimitsFromServer();
		} else {

			// Bounds are recomputed from the current clock on every open.
			initMaxMinTime();
            Calendar laterDate = Calendar.getInstance();
			// Restores the request's date if present, otherwise starts at minTime, the earliest
			// time this fragment offers.
			laterDate.setTime(date != null ? date : minTime.getTime());
			initLaterDateValues(laterDate);

			fillNowTabContent();
			fillLaterTabContent();
			// With no date the now tab is selected, otherwise the later tab; selecting the already
			// active tab does nothing.
			handleTabsAppearance((date != null ? false : true));

		}

		applyFonts();
	}

	/**
	 * Defines the limits of the date picker and the date picker fragments
	 */
	private void initMaxMinTime() {

		minTime = Calendar.getInstance();
		// The extra 5 minutes are a margin above the minimum delay, for example 10:00 with a
		// 30-minute delay gives 10:35.
		minTime.add(Calendar.MINUTE, BookingManager.getInstance().getMinDelay() + 5);

		maxTime = Calendar.getInstance();
		// The first argument is a Calendar field constant, so the max delay is counted in that
		// unit, for example 7 with Calendar.DAY_OF_MONTH means seven days ahead.
		maxTime.add(BookingManager.getInstance().getMaxDelayTimeType(), BookingManager
				.getInstance().getMaxDelay());
	}

	/**
	 * Handles the date picker clicks events
	 */
	private void handleButtonsEvents() {

		buttonTabsNow.setOnClickListener(v -> {
            // The now tab is reachable only while the minimum delay is within
            // Consts.MAINTENANT_MAX_DELAY; otherwise the click is ignored.
            if (BookingManager.getInstance().getMinDelay() <= Consts.MAINTENANT_MAX_DELAY)
				handleTabsAppearance(true);
        });

		buttonTabsLater
				.setOnClickListener(v -> handleTabsAppearance(false));
		textViewDateModify.setOnClickListener(v -> {

            // Recomputed on each click so the picker's bounds follow the current clock.
            initMaxMinTime();
            DatePickerFragment datePickerFragment = new DatePickerFragment();

            // The picker opens on the current later date, limited by minTime and maxTime in epoch
            // milliseconds.
            datePickerFragment.init(yearLater, monthLater, dayLater,
					minTime.getTimeInMillis(), maxTime.getTimeInMillis());
			/**
			 * setting callback on creating new date
			 */
			datePickerFragment
					.setCallBack((datePicker, year, month, day) -> updateDate(year, month, day));
			datePickerFragment.show(getFragmentManager(), "datePicker");

        });
		textViewTimeModify.setOnClickListener(v -> {
            com.selrolin.android.view.fragments.TimePickerFragment newFragment =
					new com.selrolin.android.view.fragments.TimePickerFragment();

            newFragment.setDefaultTime(hourLater, minuteLater);
            newFragment.setOnTimeSetListener((view, hourOfDay, minute) -> {
                Calendar data = Calendar.getInstance();
				// Earliest acceptable moment: now plus the minimum delay.
				data.add(Calendar.MINUTE, BookingManager.getInstance().getMinDelay());
				// A clone is tested, so a rejected time leaves dateLater untouched.
				Calendar dataCopy = (Calendar) DateFragment.this.dateLater.clone();
				dataCopy.set(Calendar.MINUTE, minute);
				dataCopy.set(Calendar.HOUR_OF_DAY, hourOfDay);
				// For example, at 14:00 with a 30-minute delay on today's date, 14:20 is rejected
				// and 14:45 accepted.
				if (dataCopy.getTimeInMillis() < data.getTimeInMillis()) {
					Toast.makeText(getContext(),
							"Sélectionner une date de prise en charge " +
									"à venir",
							Toast.LENGTH_SHORT).show();

				} else {
					// On acceptance the int fields and dateLater are updated together so the text
					// and the picked date agree.
					hourLater = hourOfDay;
					minuteLater = minute;
					dateLater.set(Calendar.HOUR_OF_DAY, hourOfDay);
					dateLater.set(Calendar.MINUTE, minute);
					fillLaterTabContent();
				}
            });
            newFragment.show(getFragmentManager(), "timePicker");
        });
	}

	/**
	 * Sets the date to the one that has been chosen by the user
	 * 
	 * @param year
	 *            The year
	 * @param monthOfYear
	 *            The month (from 0 to 11)
	 * @param dayOfMonth
	 *            The day
	 */

	private void updateDate(int year, int monthOfYear, int dayOfMonth) {

		// Truncates both bounds to whole minutes.
		minTime.set(Calendar.SECOND, 0);

		maxTime.set(Calendar.SECOND, 0);

		minTime.set(Calendar.MILLISECOND, 0);
		maxTime.set(Calendar.MILLISECOND, 0);

		// The new date is applied first and validated afterwards, keeping the previously chosen
		// hour and minute.
		yearLater = year;
		monthLater = monthOfYear;
		dayLater = dayOfMonth;
		dateLater.set(Calendar.MONTH, monthOfYear);
		dateLater.set(Calendar.YEAR, year);
		dateLater.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        Calendar currentTimeChecker = Calendar.getInstance();
		currentTimeChecker.add(Calendar.MINUTE, BookingManager.getInstance().getMinDelay());
		// Because the old time of day is kept, choosing today can fail: at 14:00, a stored time of
		// 09:00 falls before the earliest allowed moment.
		if (dateLater.getTimeInMillis() < currentTimeChecker.getTimeInMillis()) {
			Toast.makeText(getContext(),
					"Sélectionner une date de prise en charge à venir", Toast.LENGTH_SHORT).show();
			// The fallback is now plus the minimum delay plus 5 minutes, the same offset minTime
			// uses, and it replaces the time as well as the date.
			currentTimeChecker.add(Calendar.MINUTE, 5);
			yearLater = currentTimeChecker.get(Calendar.YEAR);
			monthLater = currentTimeChecker.get(Calendar.MONTH);
			dayLater = currentTimeChecker.get(Calendar.DAY_OF_MONTH);

			hourLater = currentTimeChecker.get(Calendar.HOUR_OF_DAY);
			minuteLater = currentTimeChecker.get(Calendar.MINUTE);
			// dateLater now refers to this calendar instead of the one it held before.
			dateLater = currentTimeChecker;
		}
		fillLaterTabContent();
	}

	/**
	 * 
	 * @return True if the date picked is the maximum limit date
	 */
	private boolean isMaxDatePicked() {

		// Compares only the calendar day of maxTime, ignoring its time, and needs initMaxMinTime
		// to have run.
		return maxTime.get(Calendar.DAY_OF_MONTH) == dayLater
				&& maxTime.get(Calendar.MONTH) == monthLater
				&& maxTime.get(Calendar.YEAR) == yearLater;
	}

	/**
	 * 
	 * @return The current calendar with its updated date and time
	 */
	private Calendar getLaterTimePicked() {

        // Starts from the current instant, so seconds and milliseconds are those of the moment of
        // the call.
        Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hourLater);
		cal.set(Calendar.MINUTE, minuteLater);
		cal.set(Calendar.DAY_OF_MONTH, dayLater);
		cal.set(Calendar.MONTH, monthLater);
		cal.set(Calendar.YEAR, yearLater);
		return cal;
	}

	/**
	 * Gets a nice date string from numbers value
	 * 
	 * @param day
	 *            The date's day
	 * @param month
	 *            The date's month
	 * @param year
	 *            The date's year
	 * @return The formated date and time
	 */
	private String getDateFormated(int day, int month, int year) {
        Calendar cal = Calendar.getInstance();
		// Sets only year, month (0-based) and day; the time of day stays the current one, and only
		// the date part is formatted.
		cal.set(year, month, day);

		return dateFormat.format(cal.getTime());
	}

	/**
	 * 
	 * @return null if booking is "Now", else the desired date
	 */
	public Date getDatePicked() {

		if (isMaintenant) {
			return null;
		} else {

            // Fields are set one by one on a current calendar, so seconds and milliseconds come
            // from the moment of the call and differ between calls.
            Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, hourLater);
			cal.set(Calendar.MINUTE, minuteLater);
			cal.set(Calendar.YEAR, yearLater);
			cal.set(Calendar.MONTH, monthLater);
			cal.set(Calendar.DAY_OF_MONTH, dayLater);
			return cal.getTime();
		}
	}

	/**
	 * Changes the view of the tabs when the user clicks on one of them
	 * 
	 * @param isMaintenant
	 *            True if the user clicked on the "Now" Tab
	 */
	private void handleTabsAppearance(boolean isMaintenant) {

		// Acts only on a real change, so clicking the already selected tab does not move the
		// flipper again.
		if ((isMaintenant && !this.isMaintenant) || (!isMaintenant && this.isMaintenant)) {
			this.isMaintenant = isMaintenant;
			if (isMaintenant)
				handleNowTabAppearance();
			else
				handleLaterTabAppearance();

		}
	}

	private void handleLaterTabAppearance() {

		buttonTabsLater
				.setBackgroundResource(R.drawable.date_active_tab_bg);
		buttonTabsLater.setTextColor(getResources()
				.getColor(R.color.black));
		buttonTabsNow
				.setBackgroundResource(R.drawable.date_inactive_tab_bg);
		buttonTabsNow.setTextColor(getResources().getColor(
				R.color.home_tabs_inactive_gray));
		viewFlipperDatePicker.setInAnimation(getActivity(),
                R.anim.push_left_in);
		viewFlipperDatePicker.setOutAnimation(getActivity(),
                R.anim.push_left_out);

		// The later tab uses showNext with left-push animations, and the now tab uses showPrevious
		// with right-push animations.
		viewFlipperDatePicker.showNext();
	}

	private void handleNowTabAppearance() {

		buttonTabsNow
				.setBackgroundResource(R.drawable.date_active_tab_bg);
		buttonTabsNow
				.setTextColor(getResources().getColor(R.color.black));
		buttonTabsLater
				.setBackgroundResource(R.drawable.date_inactive_tab_bg);
		buttonTabsLater.setTextColor(getResources().getColor(
				R.color.home_tabs_inactive_gray));

		viewFlipperDatePicker.setInAnimation(getActivity(),
                R.anim.push_right_in);
		viewFlipperDatePicker.setOutAnimation(getActivity(),
                R.anim.push_right_out);

		viewFlipperDatePicker.showPrevious();
	}

	/**
	 * Mandatory method implementation that is called when the user validates the date
	 */
	@Override
	public boolean validatePressed(com.selrolin.android.model.BookingRequest
			request) {

        // Null when the now tab is selected; the same value is stored both as the request date and
        // as the picked date.
        Date newDate = getDatePicked();
		Date oldDate = request.getRequestDate();
		Logger.instance().v("Home-Date", newDate + "  -  " + oldDate, false);
		request.setRequestDate(newDate);
		request.setPickedDate(newDate);

		// Called after the request's date has been updated; a true result leads to the payment
		// dialog.
		boolean specificityHasChanged = BookingManager.getInstance().recalculateDefaultSpecificity
				();
        boolean userSubscriber = UserManager.getInstance()
                .isUserSubscriber();
        // A subscriber booking a later date at a POI must add a comment; this check runs before
        // the payment check, so only this dialog shows when both apply.
        if (userSubscriber
				&& request.getAddress() instanceof POI && newDate != null
                && !request.hasCommentInOptions()) {

			showDialogForSubscriberLaterDateAndPoi();
			return false;

		}
		if (specificityHasChanged) {

			showPaymentChangedDialog();
			return false;
		} else {

			return true;
		}
	}

	private void showPaymentChangedDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle(getString(R.string.attention));
		alert.setMessage(R.string.paymentUnavailableAtDate);
		alert.setPositiveButton(getString(R.string.ok), (dialog, which)
				-> closeDelayed());

		alert.show();
	}

	private void closeDelayed() {

        // Closes the date row, then opens the options row 900 ms later; homeObserver must be set
        // before any dialog button is pressed.
        homeObserver.onRowViewClosed();
		new Handler().postDelayed(() -> homeObserver.onOptionsRowPressed(),
                900);
	}

	/*
	 * Gets date and address indicating the current view must be opened with
	 * such settings.
	 */
	@Override
	public void onFragmentOpened(
			com.selrolin.android.model.BookingRequest request) {

		// Reopens with the request's current date and address.
		onDateViewOpened(request.getRequestDate(), request.getAddress());
	}

	private void showDialogForSubscriberLaterDateAndPoi() {

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle(getString(R.string.attention));
		alert.setMessage(getString(R.string.date_subscriber_comment));
		alert.setPositiveButton(getString(R.string.ok), (dialog, which)
				-> closeDelayed());

		alert.setNegativeButton(getString(R.string.cancel), (dialog, which)
				-> homeObserver.onRowViewClosed());
		// Dismisses a previous instance before the field is replaced, so at most one such dialog
		// is showing.
		if (subscriberPOIDateDialog != null && subscriberPOIDateDialog.isShowing())
				subscriberPOIDateDialog.dismiss();
		subscriberPOIDateDialog = alert.create();
		subscriberPOIDateDialog.show();
	}

	private void applyFonts() {

        UiEngine.applyCustomFont(buttonTabsNow,
                UiEngine.Fonts.HELVETICANEUELTPRO_CN);
		UiEngine.applyCustomFont(buttonTabsLater,
                UiEngine.Fonts.HELVETICANEUELTPRO_CN);
		UiEngine.applyCustomFont(textViewNowTime,
                UiEngine.Fonts.HELVETICANEUELTSTD_CN);
		UiEngine.applyCustomFont(textViewLaterDate,
                UiEngine.Fonts.HELVETICANEUELTSTD_CN);
		UiEngine.applyCustomFont(textViewDateModify,
                UiEngine.Fonts.HELVETICANEUELTSTD_CN);
		UiEngine.applyCustomFont(textViewLaterTime,
                UiEngine.Fonts.HELVETICANEUELTSTD_CN);
		UiEngine.applyCustomFont(textViewTimeModify,
                UiEngine.Fonts.HELVETICANEUELTSTD_CN);
	}

	/**
	 * 
	 * @param hourOfDay
	 * @param minute
	 * 
	 * Handles the new time set by the user
	 */
	private void handleNewTimeSet(int hourOfDay, int minute) {
		// Minutes since midnight, for example 13:45 gives 825.
		int currentTime = (hourOfDay * 60) + minute;

		// A time before the min bound is ignored without any message.
		if (minHour == -1
				|| currentTime >= (minHour * 60) + minMinute) {
			// Then it's fine
			this.hourLater = hourOfDay;
			this.minuteLater = minute;
			fillLaterTabContent();
		}
	}

	@Override
	public void updateStatus(Integer requestId, String status) {
		// Status updates are only logged.
		Logger.instance().v("Dates-Update Status", requestId + " " + status, false);

	}

	/**
	 * 
	 * Manages the return of the calls to the WS allowing to determine the available 
	 * dates and time range (maximum date, minimum date, next consecutive available 
	 * date etc.)
	 * @param requestId The ID of the request that's finished
	 * @param error The error the happened while trying to process the request
	 * @param content The resulting parsed object from the raw data get from the WS's reply
	 */
	@Override
	public void handleRequestFinished(Integer requestId, Throwable error,
			Object content) {
		Logger.instance().v("Dates-Request Finished", requestId + " " + error + content, false);
		if (REQUEST_ID_DATE_DELAYS == requestId) {
			// Only CTHttpError failures show a dialog; otherwise non-null content reopens the view
			// with the stored date and address.
			if (error != null && error instanceof CTHttpError) {
				CTHttpError ctError = (CTHttpError) error;
				int statusCode = ctError.getStatusCode();
				// TODO manage errors msg
				String errorMsg = ctError.getErrorMsg();
				// A timeout, then status -1 as a connection error, then a non-empty server
				// message; any other failure shows nothing.
				if (RequestHandler.isRequestTimedOut(statusCode)) {
                    ErrorDialog.showMessageDialog(
                            getString(R.string.attention),
                            getString(R.string.timeout), getActivity());
				} else if (statusCode == -1) {
                    ErrorDialog.showMessageDialog(
                            getString(R.string.attention),
                            getString(R.string.conn_error), getActivity());
				} else if (!Utilities.isNullString(errorMsg)) {

					ErrorDialog.showMessageDialog(null, errorMsg,
							getActivity());

				}
			} else if (content != null) {
				onDateViewOpened(date, addressPicked);
			}
		}
	}

	@Override
	public void requestCanceled(Integer requestId, Throwable error) {

		Logger.instance().v("Dates-Request Canceled", requestId + " " + error, false);
	}

	/**
	 * Time picker dialog that snaps the wheels back to the min or max bound fields while the user
	 * scrolls.
	 */
	class BoundedTimePickerDialog extends TimePickerDialog {

		public BoundedTimePickerDialog(DateFragment fragment, int hour, int minute,
				OnTimeSetListener listener) {
			super(fragment.getActivity(), listener, hour, minute,
					DateFormat
							.is24HourFormat(fragment.getActivity()));

		}

		@Override
		public void onTimeChanged(TimePicker timePicker, int hourOfDay,
				int minute) {
			super.onTimeChanged(timePicker, hourOfDay, minute);
			// When a minimum is set, only it is enforced; the maximum is checked only when minHour
			// is -1.
			if (minHour != -1) {
				Logger.instance().v(
						"Update-Time",
						hourOfDay + " " + minute + " "
								+ ((hourOfDay * 60) + minute) + " "
								+ ((minHour * 60) + minMinute), false);
				// For example, with a minimum of 08:30 (510), turning to 08:15 (495) snaps back to
				// 08:30.
				if (((hourOfDay * 60) + minute) < ((minHour * 60) + minMinute)) {

					updateTime(minHour, minMinute);
				}
			} else if (maxHour != -1
					&& (hourOfDay * 60) + minute > ((maxHour * 60)
							+ maxMinute)) {

				updateTime(maxHour, maxMinute);

			}
		}
	}

	/**
	 * 
	 * On recent Android SDK's, the way of getting the current locale has
	 * changed
	 * 
	 * @return The device's Locale
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private Locale getCurrentLocale() {

		Locale currentLocale;
		// From API 24 the configuration holds a locale list, and the first entry is the primary
		// locale.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {

			currentLocale = getResources().getConfiguration().getLocales()
					.get(0);
		} else { // use older version

			currentLocale = getResources().getConfiguration().locale;
		}

		return currentLocale;
	}

}
