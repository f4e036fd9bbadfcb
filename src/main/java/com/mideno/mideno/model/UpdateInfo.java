/*
 * Read-only update prompt filled by Gson from the update_display_message, update_display_title and
 * min_required_version keys. Without setters, its values come only from deserialization, and the
 * minimum version is kept as an unparsed string.
 */
package com.mideno.mideno.model;

import com.google.gson.annotations.SerializedName;
import com.mideno.mideno.model.base.BaseModel;

public class UpdateInfo extends BaseModel {

    @SerializedName("update_display_message")
    private String displayMessage;

    @SerializedName("update_display_title")
    private String displayTitle;

    @SerializedName("min_required_version")
    private String minRequiredVersion;

    public UpdateInfo(){}

    public String getDisplayMessage(){
        return displayMessage;
    }

    public String getDisplayTitle(){
        return displayTitle;
    }

    public String getMinRequiredVersion(){
        return minRequiredVersion;
    }
}
