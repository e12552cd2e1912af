/*
 * Holds two lookup tables for the app, built in code on each call rather than loaded from
 * resources. translateError turns a backend error key into a user-facing message, mostly in
 * French, and falls back to a caller-supplied default when the key is unknown. getCountries
 * returns a fresh ordered list of country entries, each pairing a French display name with a
 * two-letter code. The methods share no state: every call rebuilds its map or list from literals,
 * so callers cannot change what a later call sees, and there is no required call order.
 */
package com.selrolin.android.utils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Class in charge of some multiple translations/helpers
 */
public class AkosCB {

    /**
     * @param errorCode The error code that will be translated
     * @return Translated error message or the default error code as indicated
     */
    public static String translateError(final String errorCode) {
        // Delegates with "Erreur MP" as the fallback. Many mapped keys also translate to exactly
        // "Erreur MP", so through this overload a caller cannot tell a known key with that message
        // from an unknown key. For example, "error.mango.card.invalid_pin" and "no.such.key" both
        // return "Erreur MP".
        return translateError(errorCode, "Erreur MP");
    }

    /**
     * @param errorCode The error code that will be translated
     * @param defaultErrorCode The fallback if there is no translation available
     * @return Translated error message or the default error code as indicated
     */
    public static String translateError(final String errorCode, final String defaultErrorCode) {
        // The map is a local created and filled on every call, so each lookup pays for building
        // the whole table. No instance or static state is kept, which is why concurrent calls
        // cannot interfere. Keys are matched with HashMap equality, so a key must match exactly,
        // including case, dots and underscores, as written in the put calls below.
        Map<String,String> translations = new HashMap<>();

        //region Generic

        translations.put("error.server.not.reachable", "Server not reachable");
        // Keys in this region have no service prefix after "error." and can share suffixes with
        // longer keys below, such as "error.idexists" and "error.customer.idexists". They are
        // separate entries because the whole key string is the map key.
        translations.put("error.url.not.found", "Not found");
        // The {{fieldName}} placeholder is returned as literal text. Nothing in this method
        // substitutes it, so any replacement has to be done by the caller on the returned string.
        translations.put("error.NotNull", "Field {{fieldName}} cannot be empty!");
        translations.put("error.Size", "Field {{fieldName}} does not meet min/max size requirements!");
        translations.put("error.userexists", "Login name already used!");
        translations.put("error.emailexists", "E-mail is already in use!");
        // Carries its own {{entityName}} placeholder, which is also left untouched here.
        translations.put("error.idexists", "A new {{entityName}} cannot already have an ID");
        // The key repeats the "error." segment. Lookups only succeed for that exact spelling, so
        // the caller's code must repeat it as well.
        translations.put("error.error.ws.generic", "Erreur inattendue");

        //endregion



        //region Common Service
        
        translations.put("error.customer.not_found", "Client pas trouvé");
        // Mirrors the generic "error.idexists" entry but for a customer-scoped key, with its own
        // fixed message and no placeholder.
        translations.put("error.customer.idexists", "Client existe déjà");
        // One of the longest messages in the table. It is returned as one string with no line
        // breaks, so any wrapping depends on the view that shows it.
        translations.put("error.customer.required", "Vous voulez effectuer une action client specifique, et vous n'avez pas choisi un client dans votre profil.");
        translations.put("error.cabuser.not_found", "Utilisateur pas trouvé");
        translations.put("error.document.not_found", "Document pas trouvé");
        translations.put("error.driver.already_exists", "Chauffeur exist déjà.");
        translations.put("error.driver.not_found", "Chauffeur pas trouvé");
        translations.put("error.card.inactive", "Carte inactive");
        translations.put("error.card.invalid_state", "Carte est dans un status invalide.");
        translations.put("error.card.not_found", "Carte pas trouvé");
        translations.put("error.mail.could_not_be_sent", "Pas possible d'envoyer l'email.");
        translations.put("error.mail.not_found", "Fichier émail pas trouvé");
        translations.put("error.transaction.already_finished", "Transaction déjà fini");
        translations.put("error.transaction.already_in_progress", "Tranaction déjà en cours");
        translations.put("error.user.blocked", "Utilisateur inactive");
        // The message does not name what was not found. Two different keys can therefore surface
        // the same short text to the user.
        translations.put("error.user.not_found", "Pas trouvé");

        //endregion



        //region Transaction Service

        translations.put("error.mango.error.generic", "Erreur MP");

        // These user-session keys all map to "Erreur MP", the same text as the default of the
        // one-argument overload. Changing one of these values makes that key distinguishable from
        // an unknown key; changing the overload's default does not change these entries.
        translations.put("error.mango.transaction.user_not_redirected", "Erreur MP");
        translations.put("error.mango.transaction.user_cancelled", "Erreur MP");
        translations.put("error.mango.transaction.user_still_filling_in", "Erreur MP");
        translations.put("error.mango.transaction.user_paymentsession_expired", "Erreur MP");
        translations.put("error.mango.transaction.user_not_completed", "Erreur MP");

        // Several differently named limit conditions (this one, 79, 81, 86 and 88) share the one
        // spending-limit message. Editing the wording means editing each put, because the values
        // are separate literals.
        translations.put("error.mango.transaction.do_not_honnor", "Plafond de dépenses atteint");
        translations.put("error.mango.transaction.bank_amount_limit_reached", "Plafond de dépenses atteint");
        translations.put("error.mango.transaction.terminal",  "Erreur MP");
        translations.put("error.mango.transaction.card_limit", "Plafond de dépenses atteint");
        translations.put("error.mango.transaction.card_expired", "Carte expirée");
        translations.put("error.mango.transaction.card_inactive", "La carte ou le compte bancaire associé sont indiqués comme étant inactifs. Pour plus d’informations, contactez votre banque. ");
        translations.put("error.mango.transaction.card_disabled", "La carte ou le compte bancaire associé sont indiqués comme étant inactifs. Pour plus d’informations, contactez votre banque. ");
        translations.put("error.mango.transaction.maximum_attempts_reached", "Erreur MP");
        translations.put("error.mango.transaction.maximum_amount_reached", "Plafond de dépenses atteint");
        translations.put("error.mango.transaction.maximum_users_reached", "Veuillez ré-essayer plus tard, svp.");
        translations.put("error.mango.transaction.debit_limit_reached", "Plafond de dépenses atteint");
        translations.put("error.mango.transaction.amount_limit_contribution_reached", "Erreur MP");
        translations.put("error.mango.transaction.bank_general", "La carte ou le compte bancaire associé sont indiqués comme étant inactifs. Pour plus d’informations, contactez votre banque.");
        translations.put("error.mango.transaction.already_refunded", "Erreur MP");
        translations.put("error.mango.transaction.refund_exceeds_amount", "Erreur MP");
        translations.put("error.mango.transaction.refund_exceeds_fee_amount", "Erreur MP");
        translations.put("error.mango.transaction.balance_insufficient", "Erreur MP");
        translations.put("error.mango.transaction.duplicate_operation", "Erreur MP");
        translations.put("error.mango.transaction.withdrawal_error", "Erreur MP");
        translations.put("error.mango.transaction.bankwire_refused", "Erreur MP");
        translations.put("error.mango.transaction.author_not_walletowner", "Erreur MP");
        translations.put("error.mango.transaction.insufficient_wallet_balance", "Erreur MP");
        translations.put("error.mango.transaction.exceptional", "Erreur MP");

        translations.put("error.mango.transaction.refused_by_fraud", "Erreur MP");
        // The two KYC-limit keys differ only in the subject at the end of the message, the driver
        // here and the user on the next line. The euro sign is part of the literal, with no amount
        // filled in.
        translations.put("error.mango.transaction.blocked_by_bank_kyc", "Limite annuelle de € atteinte par le chauffeur");
        translations.put("error.mango.transaction.blocked_by_debituser_kyc", "Limite annuelle de € atteinte par l’utilisateur");

        translations.put("error.mango.operation.unsufficient_wallet_balance", "Erreur MP");
        translations.put("error.mango.operation.invalid_author", "Erreur MP");
        translations.put("error.mango.operation.transaction_amount_exceeded", "Erreur MP");
        translations.put("error.mango.operation.transaction_amount_too_low", "Erreur MP");
        translations.put("error.mango.operation.transaction_amount_invalid", "Erreur MP");
        translations.put("error.mango.operation.creditedfunds_too_low", "Erreur MP");
        // This is the only "operation" key with a retry message. Every other key in this family
        // maps to "Erreur MP".
        translations.put("error.mango.operation.generic", "Veuillez ré-essayer plus tard, svp.");

        //endregion



        //region Card Service

        translations.put("error.mango.card.invalid_number", "Données saisies invalides.");
        // Card-input problems (holder, number, expiry, CVV and dates) all map to "Données saisies
        // invalides.". Token, URL and PIN problems map to "Erreur MP" instead.
        translations.put("error.mango.card.invalid_card_holder", "Données saisies invalides.");
        translations.put("error.mango.card.invalid_pin", "Erreur MP");
        translations.put("error.mango.card.invalid_pin_format", "Erreur MP");
        translations.put("error.mango.card.token_processing_error", "Erreur MP");
        translations.put("error.mango.card.token_error", "Veuillez ré-essayer plus tard, svp.");
        translations.put("error.mango.card.cardnumber_invalid", "Données saisies invalides.");
        translations.put("error.mango.card.expirydate_missing", "Données saisies invalides.");
        translations.put("error.mango.card.cvv", "Données saisies invalides.");
        translations.put("error.mango.card.callbackurl_invalid_format", "Erreur MP");
        translations.put("error.mango.card.registrationdate_invalid", "Erreur MP");
        translations.put("error.mango.card.date_invalid", "Données saisies invalides.");
        // Both "cvv" at 128 and "ccv_invalid" here exist as separate keys. Each one resolves on
        // its own string, and both give the same message.
        translations.put("error.mango.card.ccv_invalid", "Données saisies invalides.");
        translations.put("error.mango.card.returnurl_invalid", "Erreur MP");
        translations.put("error.mango.card.internal_error", "Veuillez ré-essayer plus tard, svp.");

        translations.put("error.mango.card.invalid_http_method", "Erreur MP");
        translations.put("error.mango.card.credentials_incorrect", "Erreur MP");
        translations.put("error.mango.card.account_locked", "Erreur MP");
        translations.put("error.mango.card.card_inactive", "La carte ou le compte bancaire associé sont indiqués comme étant inactifs. Pour plus d’informations, contactez votre banque");
        translations.put("error.mango.card.card_expired", "Carte expirée");

        translations.put("error.mango.card.clientcertificate_disabled", "Erreur MP");
        translations.put("error.mango.card.no_permissions", "Erreur MP");
        translations.put("error.mango.card.delay_exceeded", "Veuillez ré-essayer plus tard, svp.");

        //endregion



        //region 3DS Service

        translations.put("error.mango.3ds.not_available", "Erreur MP");
        translations.put("error.mango.3ds.session_expired", "Echec de votre authentification 3D Secure.");
        // The trailing space before the closing quote is part of the returned value, as in several
        // other long messages in this table.
        translations.put("error.mango.3ds.not_compatible", "Votre carte n’ayant pas l’option 3D Secure activée, nous ne pouvons l’enregistrer pour des raisons de sécurité. Pour plus d’informations, contactez votre banque. ");
        translations.put("error.mango.3ds.not_enrolled", "Votre carte n’ayant pas l’option 3D Secure activée, nous ne pouvons l’enregistrer pour des raisons de sécurité. Pour plus d’informations, contactez votre banque. ");
        translations.put("error.mango.3ds.authentication_failed", "Echec de votre authentification 3D Secure.");

        //endregion



        //region Technical Service

        translations.put("error.mango.technical.psp_configuration_error", "Erreur MP");
        // Technical errors are split between the generic error text and two retry wordings. The
        // one-word "réessayer" here and at 167 differs from the hyphenated form at 168.
        translations.put("error.mango.technical.psp_error", "Veuillez réessayer plus tard");
        translations.put("error.mango.technical.bank_error", "Erreur MP");
        translations.put("error.mango.technical.technical_error", "Veuillez réessayer plus tard");
        // The key is spelled "timout", and a lookup only matches that exact spelling.
        translations.put("error.mango.technical.timout", "Veuillez ré-essayer plus tard, svp.");

        //endregion



        //region Fraud Service

        translations.put("error.mango.fraud.policy_error", "Problème de sécurité sur carte ou compte bancaire.");
        translations.put("error.mango.fraud.counterfeit_card", "Problème de sécurité sur carte ou compte bancaire.");
        translations.put("error.mango.fraud.lost_card", "Problème de sécurité sur carte ou compte bancaire.");
        translations.put("error.mango.fraud.stolen_card", "Problème de sécurité sur carte ou compte bancaire.");
        translations.put("error.mango.fraud.card_bin_notauthorized", "Problème de sécurité sur carte ou compte bancaire.");
        translations.put("error.mango.fraud.security_violation", "Problème de sécurité sur carte ou compte bancaire.");
        translations.put("error.mango.fraud.fraud_supected_by_bank", "Problème de sécurité sur carte ou compte bancaire.");
        // The only fraud entry with a distinct sentence. Code that groups fraud errors by
        // comparing returned text would not match it with the others.
        translations.put("error.mango.fraud.opposition_on_bank", "Problème de sécurité sur la carte ou le compte bancaire associé.");
        translations.put("error.mango.fraud.transaction_blocked", "Problème de sécurité sur carte ou compte bancaire.");
        translations.put("error.mango.fraud.wallet_blocked", "Problème de sécurité sur carte ou compte bancaire.");
        translations.put("error.mango.fraud.user_blocked", "Problème de sécurité sur carte ou compte bancaire.");

        //endregion



        //region KYC Service

        translations.put("error.mango.document.failed.document_unreadable", "Le document d’identité envoyé est illisible. ");
        translations.put("error.mango.document.failed.document_not_accepted", "Le document d’identité envoyé n’est pas accepté.");
        translations.put("error.mango.document.failed.document_has_expired", "Le document d’identité envoyé est expiré.");
        // This value starts with a space, unlike "document_missing" on the next line, so the two
        // return different strings even though the visible text is the same.
        translations.put("error.mango.document.failed.document_incomplete", " Le document d’identité envoyé est vide.");
        translations.put("error.mango.document.failed.document_missing", "Le document d’identité envoyé est vide.");
        translations.put("error.mango.document.failed.document_do_not_match_user_data", "Le document d’identité envoyé est incohérent avec les informations personnelles que vous avez saisies. ");
        translations.put("error.mango.document.failed.document_do_not_match_account_data", "Le document d’identité envoyé est incohérent avec les informations personnelles que vous avez saisies ");
        translations.put("error.mango.document.failed.document_specific_case", "Le document d’identité envoyé n’est pas accepté.");
        translations.put("error.mango.document.failed.document_falsified", "Le document d’identité envoyé n’est pas accepté.");
        translations.put("error.mango.document.failed.underage_person", "Le document d’identité envoyé n’est pas accepté.");
        translations.put("error.mango.document.failed.trigger_peps", "Le document d’identité envoyé n’est pas accepté.");
        translations.put("error.mango.document.failed.trigger_sanctions_lists", "Le document d’identité envoyé n’est pas accepté.");
        translations.put("error.mango.document.failed.trigger_interpol", "Le document d’identité envoyé n’est pas accepté.");
        translations.put("error.mango.document.failed.other", "Le document d’identité envoyé n’est pas accepté.");

        translations.put("error.mango.kyc.document_unreadable", "Le document d’identité envoyé est illisible. ");
        translations.put("error.mango.kyc.document_not_accepted", "Le document d’identité envoyé n’est pas accepté.");
        translations.put("error.mango.kyc.document_has_expired", "Le document d’identité envoyé est expiré.");
        translations.put("error.mango.kyc.document_incomplete", " Le document d’identité envoyé est vide.");
        translations.put("error.mango.kyc.document_missing", "Le document d’identité envoyé est vide.");
        translations.put("error.mango.kyc.document_do_not_match_user_data", "Le document d’identité envoyé est incohérent avec les informations personnelles que vous avez saisies. ");
        translations.put("error.mango.kyc.document_do_not_match_account_data", "Le document d’identité envoyé est incohérent avec les informations personnelles que vous avez saisies ");
        translations.put("error.mango.kyc.document_specific_case", "Le document d’identité envoyé n’est pas accepté.");
        translations.put("error.mango.kyc.document_falsified", "Le document d’identité envoyé n’est pas accepté.");
        translations.put("error.mango.kyc.underage_person", "Le document d’identité envoyé n’est pas accepté.");
        translations.put("error.mango.kyc.trigger_peps", "Le document d’identité envoyé n’est pas accepté.");
        translations.put("error.mango.kyc.trigger_sanctions_lists", "Le document d’identité envoyé n’est pas accepté.");
        translations.put("error.mango.kyc.trigger_interpol", "Le document d’identité envoyé n’est pas accepté.");
        // Last KYC entry. Like "other" at 207, it maps to the not-accepted message shared by most
        // document-rejection keys.
        translations.put("error.mango.kyc.other", "Le document d’identité envoyé n’est pas accepté.");

        //endregion



        //region Card Cab Service

        translations.put("error.card.in_use", "Cette carte ne peut actuellement pas être supprimée car elle est utilisée pour payer la course en cours. Si vous ne souhaitez pas utiliser cette carte, veuillez annuler la course.");



        //endregion



        String translation = translations.get(errorCode);
        // HashMap.get returns null both for a missing key and for a null errorCode, since HashMap
        // allows a null key and none is stored. Every stored value is a non-null literal, so null
        // here always means "no translation" and the default is returned. The default itself can
        // be null if the caller passes null.
        if(translation == null)
            return defaultErrorCode;

        // Returns the mapped literal as is, with any leading or trailing spaces and unfilled
        // placeholders.
        return translation;
    }

    /**
     * Returns 248 entries, each built from a French country name and a two-letter code. Display
     * order is the insertion order below, which the method never re-sorts.
     */
    public static List<NamedObject<String>> getCountries(){
        // A new LinkedList is built on every call, so a caller may add, remove or reorder entries
        // without affecting other callers or later calls.
        final List<NamedObject<String>> result = new LinkedList<>();
        // France is inserted first, ahead of the alphabetical run that starts with the next entry.
        // A list shown in insertion order therefore opens on France, and it appears nowhere else
        // in the list.
        result.add(new NamedObject<>("France", "FR"));
        result.add(new NamedObject<>("Afghanistan", "AF"));
        result.add(new NamedObject<>("Afrique du Sud", "ZA"));
        // Ahvenanmaa is placed by its name among the A entries, not by its code "AX". In general,
        // positions follow the names as written here, not the codes.
        result.add(new NamedObject<>("Ahvenanmaa", "AX"));
        result.add(new NamedObject<>("Albanie", "AL"));
        result.add(new NamedObject<>("Algérie", "DZ"));
        result.add(new NamedObject<>("Allemagne", "DE"));
        result.add(new NamedObject<>("Andorre", "AD"));
        result.add(new NamedObject<>("Angola", "AO"));
        result.add(new NamedObject<>("Anguilla", "AI"));
        result.add(new NamedObject<>("Antarctique", "AQ"));
        result.add(new NamedObject<>("Antigua-et-Barbuda", "AG"));
        result.add(new NamedObject<>("Arabie Saoudite", "SA"));
        result.add(new NamedObject<>("Argentine", "AR"));
        result.add(new NamedObject<>("Arménie", "AM"));
        result.add(new NamedObject<>("Aruba", "AW"));
        result.add(new NamedObject<>("Australie", "AU"));
        result.add(new NamedObject<>("Autriche", "AT"));
        result.add(new NamedObject<>("Azerbaïdjan", "AZ"));
        result.add(new NamedObject<>("Bahamas", "BS"));
        result.add(new NamedObject<>("Bahreïn", "BH"));
        result.add(new NamedObject<>("Bangladesh", "BD"));
        result.add(new NamedObject<>("Barbade", "BB"));
        result.add(new NamedObject<>("Belgique", "BE"));
        result.add(new NamedObject<>("Belize", "BZ"));
        result.add(new NamedObject<>("Bermudes", "BM"));
        result.add(new NamedObject<>("Bhoutan", "BT"));
        // Names with accents inside the word do not follow one collation rule: Birmanie comes
        // before Biélorussie here, and Brésil comes after Brunei. The insertion order below is the
        // only order the list has.
        result.add(new NamedObject<>("Birmanie", "MM"));
        result.add(new NamedObject<>("Biélorussie", "BY"));
        result.add(new NamedObject<>("Bolivie", "BO"));
        result.add(new NamedObject<>("Bosnie-Herzégovine", "BA"));
        result.add(new NamedObject<>("Botswana", "BW"));
        result.add(new NamedObject<>("Brunei", "BN"));
        result.add(new NamedObject<>("Brésil", "BR"));
        result.add(new NamedObject<>("Bulgarie", "BG"));
        result.add(new NamedObject<>("Burkina Faso", "BF"));
        result.add(new NamedObject<>("Burundi", "BI"));
        result.add(new NamedObject<>("Bénin", "BJ"));
        result.add(new NamedObject<>("Cambodge", "KH"));
        result.add(new NamedObject<>("Cameroun", "CM"));
        result.add(new NamedObject<>("Canada", "CA"));
        result.add(new NamedObject<>("Chili", "CL"));
        result.add(new NamedObject<>("Chine", "CN"));
        result.add(new NamedObject<>("Chypre", "CY"));
        result.add(new NamedObject<>("Cité du Vatican", "VA"));
        result.add(new NamedObject<>("Colombie", "CO"));
        result.add(new NamedObject<>("Comores", "KM"));
        result.add(new NamedObject<>("Congo", "CG"));
        result.add(new NamedObject<>("Congo (Rép. dém.)", "CD"));
        result.add(new NamedObject<>("Corée du Nord", "KP"));
        result.add(new NamedObject<>("Corée du Sud", "KR"));
        result.add(new NamedObject<>("Costa Rica", "CR"));
        result.add(new NamedObject<>("Croatie", "HR"));
        result.add(new NamedObject<>("Cuba", "CU"));
        result.add(new NamedObject<>("Curaçao", "CW"));
        result.add(new NamedObject<>("Côte d'Ivoire", "CI"));
        result.add(new NamedObject<>("Danemark", "DK"));
        result.add(new NamedObject<>("Djibouti", "DJ"));
        result.add(new NamedObject<>("Dominique", "DM"));
        // Names starting with É are placed among the E names, between Dominique and Espagne, so
        // this list does not follow a plain code-point sort of the first letter.
        result.add(new NamedObject<>("Égypte", "EG"));
        result.add(new NamedObject<>("Émirats arabes unis", "AE"));
        result.add(new NamedObject<>("Équateur", "EC"));
        result.add(new NamedObject<>("Érythrée", "ER"));
        result.add(new NamedObject<>("Espagne", "ES"));
        result.add(new NamedObject<>("Estonie", "EE"));
        result.add(new NamedObject<>("États-Unis", "US"));
        result.add(new NamedObject<>("Éthiopie", "ET"));
        result.add(new NamedObject<>("Fidji", "FJ"));
        result.add(new NamedObject<>("Finlande", "FI"));
        result.add(new NamedObject<>("Gabon", "GA"));
        result.add(new NamedObject<>("Gambie", "GM"));
        result.add(new NamedObject<>("Ghana", "GH"));
        result.add(new NamedObject<>("Gibraltar", "GI"));
        result.add(new NamedObject<>("Grenade", "GD"));
        result.add(new NamedObject<>("Groenland", "GL"));
        result.add(new NamedObject<>("Grèce", "GR"));
        result.add(new NamedObject<>("Guadeloupe", "GP"));
        result.add(new NamedObject<>("Guam", "GU"));
        result.add(new NamedObject<>("Guatemala", "GT"));
        result.add(new NamedObject<>("Guernesey", "GG"));
        result.add(new NamedObject<>("Guinée", "GN"));
        result.add(new NamedObject<>("Guinée équatoriale", "GQ"));
        result.add(new NamedObject<>("Guinée-Bissau", "GW"));
        result.add(new NamedObject<>("Guyana", "GY"));
        result.add(new NamedObject<>("Guyane", "GF"));
        result.add(new NamedObject<>("Géorgie", "GE"));
        result.add(new NamedObject<>("Géorgie du Sud-et-les Îles Sandwich du Sud", "GS"));
        result.add(new NamedObject<>("Haïti", "HT"));
        result.add(new NamedObject<>("Honduras", "HN"));
        result.add(new NamedObject<>("Hong Kong", "HK"));
        result.add(new NamedObject<>("Hongrie", "HU"));
        result.add(new NamedObject<>("Île Bouvet", "BV"));
        result.add(new NamedObject<>("Île Christmas", "CX"));
        result.add(new NamedObject<>("Île Maurice", "MU"));
        result.add(new NamedObject<>("Île Norfolk", "NF"));
        result.add(new NamedObject<>("Île de Man", "IM"));
        result.add(new NamedObject<>("Îles Caïmans", "KY"));
        result.add(new NamedObject<>("Îles Cocos", "CC"));
        result.add(new NamedObject<>("Îles Cook", "CK"));
        result.add(new NamedObject<>("Îles Féroé", "FO"));
        result.add(new NamedObject<>("Îles Heard-et-MacDonald", "HM"));
        result.add(new NamedObject<>("Îles Malouines", "FK"));
        result.add(new NamedObject<>("Îles Mariannes du Nord", "MP"));
        result.add(new NamedObject<>("Îles Marshall", "MH"));
        result.add(new NamedObject<>("Îles Pitcairn", "PN"));
        result.add(new NamedObject<>("Îles Salomon", "SB"));
        result.add(new NamedObject<>("Îles Turques-et-Caïques", "TC"));
        result.add(new NamedObject<>("Îles Vierges britanniques", "VG"));
        result.add(new NamedObject<>("Îles Vierges des États-Unis", "VI"));
        result.add(new NamedObject<>("Îles du Cap-Vert", "CV"));
        result.add(new NamedObject<>("Îles mineures éloignées des États-Unis", "UM"));
        result.add(new NamedObject<>("Inde", "IN"));
        result.add(new NamedObject<>("Indonésie", "ID"));
        result.add(new NamedObject<>("Irak", "IQ"));
        result.add(new NamedObject<>("Iran", "IR"));
        result.add(new NamedObject<>("Irlande", "IE"));
        result.add(new NamedObject<>("Islande", "IS"));
        result.add(new NamedObject<>("Israël", "IL"));
        result.add(new NamedObject<>("Italie", "IT"));
        result.add(new NamedObject<>("Jamaïque", "JM"));
        result.add(new NamedObject<>("Japon", "JP"));
        result.add(new NamedObject<>("Jersey", "JE"));
        result.add(new NamedObject<>("Jordanie", "JO"));
        result.add(new NamedObject<>("Kazakhstan", "KZ"));
        result.add(new NamedObject<>("Kenya", "KE"));
        result.add(new NamedObject<>("Kirghizistan", "KG"));
        result.add(new NamedObject<>("Kiribati", "KI"));
        // Kosovo uses the code "XK" as written. Callers that check codes against a fixed list see
        // exactly this value.
        result.add(new NamedObject<>("Kosovo", "XK"));
        result.add(new NamedObject<>("Koweït", "KW"));
        result.add(new NamedObject<>("Laos", "LA"));
        result.add(new NamedObject<>("Lesotho", "LS"));
        result.add(new NamedObject<>("Lettonie", "LV"));
        result.add(new NamedObject<>("Liban", "LB"));
        result.add(new NamedObject<>("Liberia", "LR"));
        result.add(new NamedObject<>("Libye", "LY"));
        result.add(new NamedObject<>("Liechtenstein", "LI"));
        result.add(new NamedObject<>("Lituanie", "LT"));
        result.add(new NamedObject<>("Luxembourg", "LU"));
        result.add(new NamedObject<>("Macao", "MO"));
        result.add(new NamedObject<>("Macédoine", "MK"));
        result.add(new NamedObject<>("Madagascar", "MG"));
        result.add(new NamedObject<>("Malaisie", "MY"));
        result.add(new NamedObject<>("Malawi", "MW"));
        result.add(new NamedObject<>("Maldives", "MV"));
        result.add(new NamedObject<>("Mali", "ML"));
        result.add(new NamedObject<>("Malte", "MT"));
        result.add(new NamedObject<>("Maroc", "MA"));
        result.add(new NamedObject<>("Martinique", "MQ"));
        result.add(new NamedObject<>("Mauritanie", "MR"));
        result.add(new NamedObject<>("Mayotte", "YT"));
        result.add(new NamedObject<>("Mexique", "MX"));
        result.add(new NamedObject<>("Micronésie", "FM"));
        result.add(new NamedObject<>("Moldavie", "MD"));
        result.add(new NamedObject<>("Monaco", "MC"));
        result.add(new NamedObject<>("Mongolie", "MN"));
        result.add(new NamedObject<>("Montserrat", "MS"));
        result.add(new NamedObject<>("Monténégro", "ME"));
        result.add(new NamedObject<>("Mozambique", "MZ"));
        result.add(new NamedObject<>("Namibie", "NA"));
        result.add(new NamedObject<>("Nauru", "NR"));
        result.add(new NamedObject<>("Nicaragua", "NI"));
        result.add(new NamedObject<>("Niger", "NE"));
        result.add(new NamedObject<>("Nigéria", "NG"));
        result.add(new NamedObject<>("Niue", "NU"));
        result.add(new NamedObject<>("Norvège", "NO"));
        result.add(new NamedObject<>("Nouvelle-Calédonie", "NC"));
        result.add(new NamedObject<>("Nouvelle-Zélande", "NZ"));
        result.add(new NamedObject<>("Népal", "NP"));
        result.add(new NamedObject<>("Oman", "OM"));
        result.add(new NamedObject<>("Ouganda", "UG"));
        result.add(new NamedObject<>("Ouzbékistan", "UZ"));
        result.add(new NamedObject<>("Pakistan", "PK"));
        result.add(new NamedObject<>("Palaos (Palau)", "PW"));
        result.add(new NamedObject<>("Palestine", "PS"));
        result.add(new NamedObject<>("Panama", "PA"));
        result.add(new NamedObject<>("Papouasie-Nouvelle-Guinée", "PG"));
        result.add(new NamedObject<>("Paraguay", "PY"));
        result.add(new NamedObject<>("Pays-Bas", "NL"));
        result.add(new NamedObject<>("Philippines", "PH"));
        result.add(new NamedObject<>("Pologne", "PL"));
        result.add(new NamedObject<>("Polynésie française", "PF"));
        result.add(new NamedObject<>("Porto Rico", "PR"));
        result.add(new NamedObject<>("Portugal", "PT"));
        result.add(new NamedObject<>("Pérou", "PE"));
        result.add(new NamedObject<>("Qatar", "QA"));
        result.add(new NamedObject<>("Roumanie", "RO"));
        result.add(new NamedObject<>("Royaume-Uni", "GB"));
        result.add(new NamedObject<>("Russie", "RU"));
        result.add(new NamedObject<>("Rwanda", "RW"));
        result.add(new NamedObject<>("République centrafricaine", "CF"));
        result.add(new NamedObject<>("République dominicaine", "DO"));
        result.add(new NamedObject<>("République tchèque", "CZ"));
        result.add(new NamedObject<>("Réunion", "RE"));
        result.add(new NamedObject<>("Sahara Occidental", "EH"));
        result.add(new NamedObject<>("Saint-Barthélemy", "BL"));
        result.add(new NamedObject<>("Saint-Christophe-et-Niévès", "KN"));
        result.add(new NamedObject<>("Saint-Marin", "SM"));
        // This entry and the next share the display name "Saint-Martin" but carry different codes,
        // "MF" and "SX". Only the code tells them apart, and a search by name finds "MF" first
        // because it comes earlier in the list.
        result.add(new NamedObject<>("Saint-Martin", "MF"));
        result.add(new NamedObject<>("Saint-Martin", "SX"));
        result.add(new NamedObject<>("Saint-Pierre-et-Miquelon", "PM"));
        result.add(new NamedObject<>("Saint-Vincent-et-les-Grenadines", "VC"));
        result.add(new NamedObject<>("Sainte-Lucie", "LC"));
        result.add(new NamedObject<>("Salvador", "SV"));
        result.add(new NamedObject<>("Samoa", "WS"));
        result.add(new NamedObject<>("Samoa américaines", "AS"));
        result.add(new NamedObject<>("Serbie", "RS"));
        result.add(new NamedObject<>("Seychelles", "SC"));
        result.add(new NamedObject<>("Sierra Leone", "SL"));
        result.add(new NamedObject<>("Singapour", "SG"));
        result.add(new NamedObject<>("Slovaquie", "SK"));
        result.add(new NamedObject<>("Slovénie", "SI"));
        result.add(new NamedObject<>("Somalie", "SO"));
        result.add(new NamedObject<>("Soudan", "SD"));
        result.add(new NamedObject<>("Soudan du Sud", "SS"));
        result.add(new NamedObject<>("Sri Lanka", "LK"));
        result.add(new NamedObject<>("Suisse", "CH"));
        result.add(new NamedObject<>("Surinam", "SR"));
        result.add(new NamedObject<>("Suède", "SE"));
        result.add(new NamedObject<>("Svalbard et Jan Mayen", "SJ"));
        // Entries keep the names as written here. A caller matching user input against these
        // labels must use the same spelling, including accents.
        result.add(new NamedObject<>("Swaziland", "SZ"));
        result.add(new NamedObject<>("Syrie", "SY"));
        result.add(new NamedObject<>("São Tomé et Príncipe", "ST"));
        result.add(new NamedObject<>("Sénégal", "SN"));
        result.add(new NamedObject<>("Tadjikistan", "TJ"));
        result.add(new NamedObject<>("Tanzanie", "TZ"));
        result.add(new NamedObject<>("Taïwan", "TW"));
        result.add(new NamedObject<>("Tchad", "TD"));
        result.add(new NamedObject<>("Terres australes et antarctiques françaises", "TF"));
        result.add(new NamedObject<>("Territoire britannique de l'océan Indien", "IO"));
        result.add(new NamedObject<>("Thaïlande", "TH"));
        result.add(new NamedObject<>("Timor oriental", "TL"));
        result.add(new NamedObject<>("Togo", "TG"));
        result.add(new NamedObject<>("Tokelau", "TK"));
        result.add(new NamedObject<>("Tonga", "TO"));
        result.add(new NamedObject<>("Trinité-et-Tobago", "TT"));
        result.add(new NamedObject<>("Tunisie", "TN"));
        result.add(new NamedObject<>("Turkménistan", "TM"));
        result.add(new NamedObject<>("Turquie", "TR"));
        result.add(new NamedObject<>("Tuvalu", "TV"));
        result.add(new NamedObject<>("Ukraine", "UA"));
        result.add(new NamedObject<>("Uruguay", "UY"));
        result.add(new NamedObject<>("Vanuatu", "VU"));
        result.add(new NamedObject<>("Venezuela", "VE"));
        result.add(new NamedObject<>("Viêt Nam", "VN"));
        result.add(new NamedObject<>("Wallis-et-Futuna", "WF"));
        result.add(new NamedObject<>("Yémen", "YE"));
        result.add(new NamedObject<>("Zambie", "ZM"));
        // Zimbabwe is the last entry, so the list ends on the last name of the alphabetical run,
        // with France already placed first.
        result.add(new NamedObject<>("Zimbabwe", "ZW"));
        // Returns the list itself, not a read-only view. Callers own the result and may change it
        // freely.
        return result;
    }
}
