/*
 * Holds one booking with its pickup address, car and driver details, and derives display values
 * from them. The constructor copies the given values and flattens an optional LatLng into two
 * doubles. onBoardTime, onSiteTime and the departure coordinates are only filled through setters
 * afterwards. getBookingStatus combines the raw status code, isMaintenant and those two timestamps
 * into a BookingStatus, whose toString reads display text through the application context.
 * getWaitingTimeInMinutes takes an arrival time, either parsed or estimated from the confirmation
 * time plus waitingForDriver, and compares it with the current clock.
 */
package com.selrolin.android.model;

import com.selrolin.android.R;
import com.selrolin.android.controller.backend.CommonParser;
import com.selrolin.android.controller.managers.AddressesManager;
import com.selrolin.android.view.AlphaTaxiApplication;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.cysalix.android.common.helper.Utilities;

/**
 * Serializable: the fields are primitives, Strings, Dates, boxed Doubles and an ArrayList of Long,
 * so any new field needs a serializable type too.
 */
public class BookingResult implements Serializable {

    private Date onBoardTime;
    private Date onSiteTime;
    private long id;
    private Date callDateTime;
    private Date bookingDateTime;
    private long userId;
    private long bookingAxygestId;
    private String number;
    private String streetType;
    private String street;
    private String city;
    private int zipCode;
    private String status;
    private String driverCode;
    private String brandCar;
    private String colorCar;
    private String modelCar;
    private String usrMessage;
    private ArrayList<Long> specificIdsList;
    private String driverArrivalTime;
    private String poiPrecision;
    private String poiDesignation;
    private double driverLocationLat;
    private double driverLocationLng;
    private String destination;
    private String transportedPersonFirstName;
    private String transportedPersonLastName;
    private String dossier;
    private String cardNumber;
    private Date bookingConfirmedDatetime;
    /**
     * Minutes added to bookingConfirmedDatetime when the arrival time is estimated; 0 or below
     * counts as undetermined. The -1 initialiser never survives, since the only constructor
     * assigns this field.
     */
    private int waitingForDriver = -1;
    /**
     * Boxed so they can stay null: the constructor never sets the departure coordinates, only
     * setDepLatitude and setDepLongitude do.
     */
    private Double depLatitude;
    private Double depLongitude;

    public BookingResult(long id, Date callDateTime, Date bookingDateTime, Date bookingConfirmedDatetime, long userId, long bookingAxygestId, String number, int waitingForDriver, String streetType,
                         String street, String city, int zipCode, String status, String driverCode, String brandCar, String colorCar, String modelCar,
                         String userMessage, ArrayList<Long> specificIdsList, String driverArrivalTimeStr, String precision, String poiDesignation,
                         LatLng driverLocation, String destination, String transportedPersonFirstName, String transportedPersonLastName, String dossier, String cardNumber) {

        this.id = id;
        this.callDateTime = callDateTime;
        this.bookingDateTime = bookingDateTime;
        this.bookingConfirmedDatetime = bookingConfirmedDatetime;
        this.userId = userId;
        this.bookingAxygestId = bookingAxygestId;
        this.number = number;
		this.waitingForDriver = waitingForDriver;
        this.streetType = streetType;
        this.street = street;
        this.city = city;
        this.zipCode = zipCode;
        this.status = status;
        this.driverCode = driverCode;
        this.brandCar = brandCar;
        this.colorCar = colorCar;
        this.modelCar = modelCar;
        this.usrMessage = userMessage;
        this.specificIdsList = specificIdsList;
        this.driverArrivalTime = driverArrivalTimeStr;
        this.poiPrecision = precision;
        this.poiDesignation = poiDesignation;
        // With a null driverLocation both doubles keep their default 0.0, so getDriverLocation
        // later returns LatLng(0, 0) rather than null.
        if(null != driverLocation) {
            this.driverLocationLat = driverLocation.latitude;
            this.driverLocationLng = driverLocation.longitude;
        }
        this.destination = destination;
        this.transportedPersonFirstName = transportedPersonFirstName;
        this.transportedPersonLastName = transportedPersonLastName;
        this.dossier = dossier;
        this.cardNumber = cardNumber;
    }

    public Date getDate() {
        // When isMaintenant holds, bookingDateTime is null, so the call time is returned;
        // otherwise the booking time wins even if callDateTime is also set.
        return isMaintenant() ? callDateTime : bookingDateTime;
    }

    public boolean isMaintenant() {
        // True exactly when no bookingDateTime was given; getDate and the "11" branch of
        // getBookingStatus both depend on this test.
        return bookingDateTime == null;
    }

    public Date getBookingConfirmedDatetime() {
        return bookingConfirmedDatetime;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getBookingDateTime() {
        return bookingDateTime;
    }

    public void setBookingDateTime(Date bookingDateTime) {
        this.bookingDateTime = bookingDateTime;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getBookingAxygestId() {
        return bookingAxygestId;
    }


    public void setBookingAxygestId(long bookingAxygestId) {
        this.bookingAxygestId = bookingAxygestId;
    }

    public String getNumber() {
        return number;
    }

    /**
     * False when Utilities.isNullString reports the number as missing, and also for the literal
     * "0", so a number of 0 is treated like no number.
     */
    public boolean hasNumber() { return !Utilities.isNullString(number) && !number.equals("0");   }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getStreetType() {
        return streetType;
    }

    public String getTypeStreetToScreen() {
        // Maps the raw street type to its display form through the AddressesManager singleton;
        // this object keeps no copy of the result.
        return AddressesManager.getInstance().getStreetTypeToScreen(getStreetType());
    }

    public void setStreetType(String streetType) {
        this.streetType = streetType;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public int getZipCode() {
        return zipCode;
    }

    public void setZipCode(int zipCode) {
        this.zipCode = zipCode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getCallDateTime() {
        return callDateTime;
    }

    public void setCallDateTime(Date callDateTime) {
        this.callDateTime = callDateTime;
    }

    public void setDriverCode(String driverCode) {
        this.driverCode = driverCode;
    }

    public String getDriverCode() {
        return this.driverCode;
    }

    public String getBrandCar() {
        return brandCar;
    }

    public void setBrandCar(String brandCar) {
        this.brandCar = brandCar;
    }

    public String getColorCar() {
        return colorCar;
    }

    public void setColorCar(String colorCar) {
        this.colorCar = colorCar;
    }

    public String getModelCar() {
        return modelCar;
    }

    public void setModelCar(String modelCar) {
        this.modelCar = modelCar;
    }

    public String getUserMessage() {
        return usrMessage;
    }

    public void setUserMessage(String userMessage) {
        this.usrMessage = userMessage;
    }

    public ArrayList<Long> getSpecificIdsList() {
        return specificIdsList;
    }

    public void setSpecificIdsList(ArrayList<Long> specificIdsList) {
        this.specificIdsList = specificIdsList;
    }

    public String getDriverArrivalTime() {
        return driverArrivalTime;
    }

    /**
     * getPrecision and getPoiPrecision return the same field, as do getUserMessage and
     * getUsrMessage.
     */
    public String getPrecision() {
        return poiPrecision;
    }

    public void setPrecision(String precision) {
        this.poiPrecision = precision;
    }

    public String getPoiDesignation() {
        return poiDesignation;
    }

    public void setPoiDesignation(String poiDesignation) {
        this.poiDesignation = poiDesignation;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    /**
     * Returns the minutes from now until the driver's arrival, negative once that time has passed,
     * or -1 when no arrival time can be worked out. An arrival roughly one minute in the past also
     * rounds to -1, so callers cannot tell those two cases apart.
     */
    public int getWaitingTimeInMinutes() {
        Calendar driverArrivalLocalTime = null;
        // The parsed string is used only when it is present and waitingForDriver is above 0; in
        // every other case the estimate path runs.
        if(Utilities.isNullString(driverArrivalTime) || isWaitingTimeUndetermined()) {
            // no usable arrival time: estimate it from the confirmation time and the waiting delay
            if(null != bookingConfirmedDatetime) {
                driverArrivalLocalTime = Calendar.getInstance();
                driverArrivalLocalTime.setTime(bookingConfirmedDatetime);
                // Example: confirmed at 10:00 with waitingForDriver 12 gives an estimated arrival
                // of 10:12; with no confirmation time the calendar stays null and the method
                // returns -1.
                driverArrivalLocalTime.add(Calendar.MINUTE, waitingForDriver);
            }
        } else {
            try {
                driverArrivalLocalTime = Calendar.getInstance();
                // The string must match CommonParser.BOOKING_SDF; any exception, a parse failure
                // included, is printed and leads to -1.
                driverArrivalLocalTime.setTime(CommonParser.BOOKING_SDF.parse(driverArrivalTime));
            } catch (Exception e) {
                e.printStackTrace();
                driverArrivalLocalTime = null;
            }
        }

        if(null != driverArrivalLocalTime) {
            final Calendar currentTime = Calendar.getInstance();
            final double diff = driverArrivalLocalTime.getTime().getTime()
                    - currentTime.getTime().getTime();
            // diffDays keeps its fraction, so the day and hour remainders come out near zero and
            // the sum is the whole difference in minutes, rounded. Example: an arrival 90 minutes
            // ahead gives diff 5,400,000 ms and diffDays 0.0625, and Math.round(0 + 0 + 90)
            // returns 90.
            final float diffDays = (float) (diff / (24 * 60 * 60 * 1000));
            final double timeRemaining = diff - diffDays * (24 * 60 * 60 * 1000f);
            final float diffHours = (float) (timeRemaining / (60 * 60 * 1000));
            final double timeHours = timeRemaining - diffHours * (60 * 60 * 1000f);
            final float diffMinutes = (float) timeHours / (60 * 1000f);
            return Math.round(diffMinutes + diffHours * 60 + diffDays * 24 * 60);
        } else {
            return -1;
        }
    }

    /**
     * Undetermined means 0 or below, which includes the -1 initial value; this also sends
     * getWaitingTimeInMinutes to its estimate path.
     */
    public boolean isWaitingTimeUndetermined() { return waitingForDriver <= 0;    }

    public LatLng getDriverLocation() {
        return new LatLng(driverLocationLat, driverLocationLng);
    }

    public Double getDepLatitude() {
        return depLatitude;
    }

    public void setDepLatitude(Double depLatitude) {
        this.depLatitude = depLatitude;
    }

    public Double getDepLongitude() {
        return depLongitude;
    }

    public void setDepLongitude(Double depLongitude) {
        this.depLongitude = depLongitude;
    }

    public String getPoiPrecision() {
        return poiPrecision;
    }

    public String getUsrMessage() {
        return usrMessage;
    }

    public int getWaitingForDriver() {
        return waitingForDriver;
    }

    /**
     * A fresh Address is built on each call from the current number, street type, street, city and
     * zip code, so setter changes show in the next call.
     */
    public Address getAddress() {        return new Address(1, getNumber(), getStreetType(), getStreet(), getCity(), getZipCode());      }

    public Date getOnBoardTime() {
        return onBoardTime;
    }

    public void setOnBoardTime(Date onBoardTime) {
        this.onBoardTime = onBoardTime;
    }

    public Date getOnSiteTime() {
        return onSiteTime;
    }

    public void setOnSiteTime(Date onSiteTime) {
        this.onSiteTime = onSiteTime;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getTransportedPersonFirstName() {
        return transportedPersonFirstName;
    }

    public void setTransportedPersonFirstName(String transportedPersonFirstName) {
        this.transportedPersonFirstName = transportedPersonFirstName;
    }

    public String getTransportedPersonLastName() {
        return transportedPersonLastName;
    }

    public void setTransportedPersonLastName(String transportedPersonLastName) {
        this.transportedPersonLastName = transportedPersonLastName;
    }

    public String getDossier() {
        return dossier;
    }

    /**
     * String concatenation turns a missing first or last name into the text "null"; with both set
     * it gives first name, one space, last name.
     */
    public String getTransportedPersonName() { return getTransportedPersonFirstName() + " " + getTransportedPersonLastName();   }

    public BookingStatus getBookingStatus() {
        // A switch on a String throws NullPointerException when status is null; codes not listed
        // below map to UNKNOWN.
        switch (status) {
            // Unconfirmed
            case "01":
            case "X2":
                return BookingStatus.UNCONFIRMED;
            // Confirmed; will be executed later
            case "02":
            case "12":
                return BookingStatus.CONFIRMED_LATER;
            // Confirmed; will be executed now
            case "11":
                // Only bookings without a bookingDateTime move past CONFIRMED_NOW; onBoardTime is
                // checked before onSiteTime, so a booking with both set reports PERSON_ON_BOARD.
                if(this.isMaintenant()) {
                    if(onBoardTime != null) {
                        return BookingStatus.PERSON_ON_BOARD;
                    } else if(onSiteTime != null) {
                        return BookingStatus.ARRIVED;
                    } else {
                        return BookingStatus.CONFIRMED_NOW;
                    }
                } else {
                    return BookingStatus.CONFIRMED_LATER;
                }
            case "Z1":
            case "Z2":
                return BookingStatus.RIDE_ENDED;
            // Canceled
            case "A2":
            case "31":
            case "81":
            case "82":
            case "83":
            case "84":
            case "85":
            case "86":
            case "87":
            case "88":
            case "89":
                return BookingStatus.CANCELED;
            case "SU":
                return BookingStatus.SUPPRESSED;
            default:
                return BookingStatus.UNKNOWN;
        }
    }

    /**
     * Joins brand, model and colour with single spaces; a null value prints as "null", and with
     * only %s conversions of strings the FRANCE locale does not change the text.
     */
    public String getCarDescriptor() {
        return String.format(Locale.FRANCE, "%s %s %s", getBrandCar(), getModelCar(), getColorCar());
    }

    /**
     * Derived states returned by getBookingStatus; toString turns each into display text.
     */
    public enum BookingStatus {
        UNCONFIRMED,
        CONFIRMED_LATER,
        CONFIRMED_NOW,
        ARRIVED,
        PERSON_ON_BOARD,
        RIDE_ENDED,
        CANCELED,
        SUPPRESSED,
        UNKNOWN;

        @Override
        public String toString() {
            // CONFIRMED_LATER and CONFIRMED_NOW share one string resource, ARRIVED uses a fixed
            // literal rather than a resource, and UNCONFIRMED and UNKNOWN fall to the default
            // empty string. The resource lookups need AlphaTaxiApplication.getContext() to return
            // a usable context when toString runs.
            switch (this) {
                case CONFIRMED_LATER:
                case CONFIRMED_NOW:
                    return AlphaTaxiApplication.getContext().getString(R.string.bookings_status_11);
                case ARRIVED:
                    return "Arrivée";
                case PERSON_ON_BOARD:
                    return AlphaTaxiApplication.getContext().getString(R.string.onBoard);
                case RIDE_ENDED:
                    return AlphaTaxiApplication.getContext().getString(R.string.bookings_status_12);
                case SUPPRESSED:
                    return AlphaTaxiApplication.getContext().getString(R.string.bookings_status_su);
                case CANCELED:
                    return AlphaTaxiApplication.getContext().getString(R.string.bookings_status_81);
                default:
                    return "";
            }
        }
    }
}
