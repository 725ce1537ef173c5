package co.quadano.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One purchase option of "inapppurchaseoptions".
 */
public class BuyCredit {
    /**
     * The server's id, used in "inapppurchaseoption/buy/{id}".
     */
    @Expose
    @SerializedName("_id")
    private String id;
    @Expose
    @SerializedName("name")
    private String name;
    /**
     * Shown after "$" as it arrives.
     */
    @Expose
    @SerializedName("amount")
    private String amount;
    @Expose
    @SerializedName("description")
    private String description;
    /**
     * The Play product id (SKU).
     */
    @Expose
    @SerializedName("productId")
    private String productId;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }

    public String getProductId() {
        return productId;
    }
}
