/*
 * Holds a notification title, an overall status flag and a list of per-carrier Boolean flags, set
 * and read through plain accessors with no JSON annotations.
 */
package co.quadano.sdk.pojo;

import java.util.ArrayList;

public class NotificationItems {
    String title;
    /**
     * Stays null until setCarrierItemsStatus is called. The setter stores the given list itself,
     * so later changes to that list show here.
     */
    ArrayList<Boolean> carrierItemsStatus;
    boolean status;

    public ArrayList<Boolean> getCarrierItemsStatus() {
        return carrierItemsStatus;
    }

    public String getTitle() {
        return title;
    }

    public boolean isStatus() {
        return status;
    }

    public void setCarrierItemsStatus(ArrayList<Boolean> carrierItemsStatus) {
        this.carrierItemsStatus = carrierItemsStatus;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
