/*
 * Public-field holder for a price estimate reply. It stores amounts as BigDecimal and has no logic
 * or defaults.
 */
package com.selrolin.android.model;

import java.math.BigDecimal;

public class EstimatePriceResponse {
    public String status;
    public String errorMessage;
    public BigDecimal prixTotal;
    public BigDecimal highPriceRange;
    public BigDecimal lowPriceRange;
    public int idForfait;
    public String nomForfait;
    public BigDecimal montantApproche;
    public String typeApproche;
    public String durationGoogle;
}
