package com.selrolin.android.controller.backend;

import android.app.Activity;

import com.selrolin.android.R;
import com.selrolin.android.controller.OptionRepository;
import com.selrolin.android.controller.managers.OptionsManager;
import com.selrolin.android.model.Consts;
import com.selrolin.android.model.Option;
import com.selrolin.android.model.OptionsEnum;
import com.selrolin.android.model.Specific;
import com.selrolin.android.view.AlphaTaxiApplication;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import net.cysalix.android.common.controller.backend.BaseOperation;
import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;
import net.cysalix.android.common.helper.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Operation used for interacting with the api to retrieve some specific
 * informations regarding the operations that can be performed on the server.
 * The <code>Application</code> will be able to dynamically build forms from that
 * API regarding which <code>OptionsEnum</code> it can display to the user.
 */
public class OptionsOperation extends BaseOperation {

    public OptionsOperation(int opId, boolean showLoadingDialog, Activity cbContext) {
        super(opId, showLoadingDialog, cbContext);
    }

    @Override
    public Object doMain() throws Exception {
        CTHttpResponse response = doOptionsRequest();
        // The body must be a JSON object; a string that does not parse throws JSONException out of
        // this operation.
        JSONObject jsonObject = new JSONObject((String) response.response);
        ArrayList<Option> options = getParsedOptions(jsonObject);
        Long defaultSpecificId = getDefaultId(jsonObject);

        // options is never null here, since getParsedOptions throws when "list" is missing, but it
        // can be empty.
        if(options != null){
            // Add an option for the "Chauffeur" edittext, as it is something we handle
            // with ourselves instead of geeting the values from the API.
            options.add(new Option(1 + (options.isEmpty() ? 0 : options.get(options.size()-1).getId()),
                    OptionsEnum.OPTION_EDITTECT,
                    AlphaTaxiApplication.getContext().getString(R.string.options_chauffeur_msg),
                    null, null));
            // Runs after the extra option is added; that option has a null category key, so the
            // loop passes over it.
            addCBOption(options);
        }

        OptionsManager optionsManager = OptionsManager.getInstance();
        // The repository and the cash specific are set in this order on every run, replacing any
        // earlier values.
        OptionRepository.getInstance().setOptionsList(options);
        optionsManager.setCashSpecific(defaultSpecificId);
        return options;
    }

    /**
     * Adds a custom specific for registered credit card on the options list.
     * If the list passed by param don't contains the credit card option the method
     * just return.
     */
    private void addCBOption(ArrayList<Option> options) {
        for(Option op: options){
            // The match ignores case, so "SPE1" also gets the extra entry; a null or empty
            // category key is skipped first.
            if(!Utilities.isNullString(op.getCategoryKey()) && op.getCategoryKey().compareToIgnoreCase("spe1") == 0){
                // One entry is appended each time this runs, so a second run on the same Option
                // objects adds a duplicate.
                op.getDropDownValues().add(new Specific(OptionsManager.AKOS_CB_ID, OptionsManager.CB_ENREGISTRÉE, "spe1"));
            }
        }
    }

    /**
     * Extracts the id of the default payment option for the application to use
     * when sending a reservation request or publish a course
     *
     * @param jsObject : the JSONObject in which fetching the id
     *
     * @return the id of the default option, as it is provided by the api
     * @throws JSONException
     */
    private Long getDefaultId(JSONObject jsObject) throws JSONException {
        // getLong throws JSONException when the key is missing or not numeric, which fails the
        // whole operation.
        return jsObject.getLong("defaultPaymentOption");
    }

    /**
     * Extracts the id of the deferred payment option coming back from the server
     *
     * @param jsObject : the JSONObject in which fetching the id
     *
     * @return the id of the deferred option, as it is provided by the api
     * @throws JSONException
     */
    private Long getDeferredOption(JSONObject jsObject) throws JSONException {
        return jsObject.getLong("deferredOption");
    }

    /**
     * Build and send the request which will retrieve the last options provided by the API.
     *
     * @return the HTTP response of the request process
     * @throws UnsupportedEncodingException
     */
    public CTHttpResponse doOptionsRequest() throws UnsupportedEncodingException {

        // The language parameter follows the device locale, for example "fr" or "en", so labels
        // come back in that language.
        String url = Consts.URL_SERVER + Consts.SERVICES_OPTIONS + "?language=" + Locale.getDefault().getLanguage();
        String httpMethod = "GET";

        return doRequest(url, httpMethod,
                null, null, null, null,
                ServerConnection.ResponseType.RESP_TYPE_STRING);
    }

    /**
     * Handle the parsing of the JSONObject which contains all the informations provided by
     * the API regarding the options for publishing a course.
     *
     * @throws JSONException in case one or more informations miss inside fetched response.
     */
    private ArrayList<Option> getParsedOptions(JSONObject jsObject) throws JSONException {
        // Runs before any field is read, so an error response throws here instead of failing later
        // on a missing key.
        ensureRequestSucceeded(jsObject);
        ArrayList<Option> options = null;

        // getJSONObject throws rather than returning null, so the null check below is never false.
        JSONObject jOptions = jsObject.getJSONObject("list");

        if(jOptions != null){
            options = new ArrayList<>();
            Iterator<String> it = jOptions.keys();
            // i counts every key, skipped ones included, so ids can have gaps; an option's id is
            // its key's position in iteration order.
            int i = 0;
            while(it.hasNext()){
                String currKey = it.next();
                JSONObject jsItem = jOptions.optJSONObject(currKey);

                if(jsItem != null){
                    // Options without values cannot be displayed, skip them.
                    JSONArray valuesArray = jsItem.optJSONArray("values");
                    if(valuesArray == null || valuesArray.length() == 0){
                        continue;
                    }

                    ArrayList<Specific> dsValues = getSpecific(valuesArray, currKey);
                    String label = jsItem.optString("label");

                    // Dropdown option for this category, with its title selectable on top.
                    Option newOption = new Option(i, OptionsEnum.OPTION_DROPDOWN, label, dsValues, currKey);
                    newOption.setAddingTitleToTopOfDropDown(true);
                    newOption.setTitleSelectable(true);

                    options.add(newOption);
                }
                // The increment is skipped by continue, so only non-null items with values advance
                // the counter.
                i++;
            }
        }

        return options;
    }

    private ArrayList<Specific> getSpecific(JSONArray valuesArray, String currKey) {
        ArrayList<Specific> specifics = null;

        if(valuesArray != null){
            specifics = new ArrayList<>();
            for(int i=0; i<valuesArray.length(); i++){
                // optJSONObject returns null for a non-object element, and the next line then
                // throws NullPointerException.
                JSONObject jsSpec = valuesArray.optJSONObject(i);
                // A missing or non-numeric id becomes 0 and a missing label becomes an empty
                // string.
                long id = jsSpec.optLong("id");
                String label = jsSpec.optString("label");

                Specific specific = new Specific(id, label, currKey);
                specifics.add(specific);
            }
        }

        return specifics;
    }
}
