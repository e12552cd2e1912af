package com.selrolin.android.model;

import com.selrolin.android.controller.managers.BookingManager;
import com.selrolin.android.controller.managers.OptionsManager;
import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.cysalix.android.common.helper.Utilities;

public class BookingRequest {

    /** Les spécifiques de la demande. */
    private List<Specific> requestSpecifics;
    /** La date de commande. */
    private Date requestDate;
    /** L'adresse de départ. */
    private Address address;
    private Specific hiddenSpe3Specific;
    private Address addressDestination;

    private Place destination;

    /**
     * Constructeur par défaut du schéma.
     */
    public BookingRequest() {
        requestSpecifics = new ArrayList<>();
    }

    /**
     * Retourne la liste des spécifiques sélectionnées.
     *
     * @return La liste des spécifiques sélectionnées.
     */
    public List<Specific> getRequestSpecifics() {
        return requestSpecifics;
    }

    public void addSpecific(Specific specific) {
        requestSpecifics.add(specific);
    }

    /**
     * Affecte la liste des spécifiques sélectionnées.
     *
     * @param requestSpecifics La liste des spécifiques sélectionnées.
     */
    public void setRequestSpecifics(List<Specific> requestSpecifics) {
        this.requestSpecifics = requestSpecifics;
    }

    /**
     * Returns the first non-empty text entered in any specific, or null when none has one.
     */
    public String getRequestDriverMsg() {

        String msg = null;

        if (requestSpecifics != null && requestSpecifics.size() > 0) {
            for (Specific specific : requestSpecifics) {
                if (!Utilities.isNullString(specific.getEditTextValue())) {
                    msg = specific.getEditTextValue();
                    break;
                }
            }
        }

        return msg;
    }

    /**
     * Retourne la date de la commande.
     *
     * @return La date de la commande.
     */
    public Date getRequestDate() {
        return requestDate;
    }

    /**
     * Affecte la date de la commande.
     *
     * @param requestDate La date de la commande.
     */
    public void setRequestDate(Date requestDate) {
        this.requestDate = requestDate;
    }

    /**
     * A null date means an immediate booking, sent as now plus the minimum delay.
     */
    public Date getRequestDateToServer() {
        return requestDate != null ? requestDate : getMinTimeToServer();
    }

    /**
     * Retourne la date minimum pour la commande.
     *
     * @return La date minimum pour la commande.
     */
    public Date getMinTimeToServer() {
        Calendar calendar = Calendar.getInstance();
        // One minute beyond the minimum delay, e.g. a delay of 10 gives now + 11 minutes.
        calendar.add(Calendar.MINUTE, BookingManager.getInstance().getMinDelay() + 1);
        return calendar.getTime();
    }

    public Address getAddress() {
        return address;
    }

    /**
     * L'adresse de départ.
     *
     * @param address L'adresse de départ
     */
    public void setAddress(Address address) {
        this.address = address;
    }

    /**
     * Retourne vrai si la date de commande est en maintenant.
     * @return vraie ou faux.
     */
    public boolean isMaintenant() {
        return requestDate == null;
    }

    public void setHiddenSpe3Specific(Specific hiddenSpe3Specific) {
        this.hiddenSpe3Specific = hiddenSpe3Specific;
    }

    public boolean hasCommentInOptions() {
        return OptionsManager.hasCommentInOptions(requestSpecifics);
    }

    public String getCommentFromOptions() {
        return OptionsManager.getCommentFromOptions(requestSpecifics);
    }

    public Place getDestination() {
        return destination;
    }

    public Address getAddressDestination() {
        return addressDestination;
    }

    public void setAddressDestination(Address addressDestination) {
        this.addressDestination = addressDestination;
    }

    public void setDestination(Place destination) {
        this.destination = destination;
    }

    public boolean isValidDestination(Place place) {
        // Any other DESTINATION mode accepts both null and non-null values.
        switch (Consts.DESTINATION) {
            case REQUIRED:
                return place != null;
            case DISABLED:
                return place == null;
        }
        return true;
    }

    public boolean isValidDestination(Address destination) {
        switch (Consts.DESTINATION) {
            case REQUIRED:
                return destination != null;
            case DISABLED:
                return destination == null;
        }
        return true;
    }

    /**
     * A null date means immediate booking, which restores the hidden Spe3 specific; a scheduled
     * date removes it.
     */
    public void setPickedDate(Date pickedDate) {
        if (pickedDate == null) {
            showSpe3Selected();
        } else {
            hideSpe3Selected();
        }
    }

    /**
     * Breaking right after remove() is required; continuing the for-each after removing would
     * throw ConcurrentModificationException. Only the first Spe3 found is hidden.
     */
    private void hideSpe3Selected() {
        if (requestSpecifics != null) {
            for (Specific specific : requestSpecifics) {
                if (!Utilities.isNullString(specific.getCategoryKey())) {
                    if (Consts.KEY_NOMBRE_DE_PASSAGER.equalsIgnoreCase(specific.getCategoryKey())) {
                        // on stock le spe3 (caché)
                        hiddenSpe3Specific = specific;
                        // on le retire de la liste des specifs
                        requestSpecifics.remove(specific);
                        // on quitte la boucle
                        break;
                    }
                }
            }
        }
    }

    private void showSpe3Selected() {
        // Re-adds the hidden Spe3 only while fewer than OPTIONS_SELECTION_MAX specifics are selected.
        if (hiddenSpe3Specific != null && requestSpecifics.size() < Consts.OPTIONS_SELECTION_MAX) {
            requestSpecifics.add(hiddenSpe3Specific);
            hiddenSpe3Specific = null;
        }
    }

    /**
     * The payment choice is the specific whose category key is exactly "spe1", case-sensitive
     * unlike the Spe3 check. Null entries are skipped; returns null when none matches.
     */
    public Specific getPaymentSpecific() {
        for (Specific specific : getRequestSpecifics()) {
            if (specific != null) {
                if ("spe1".equals(specific.getCategoryKey())) {
                    return specific;
                }
            }
        }

        return null;
    }

}
