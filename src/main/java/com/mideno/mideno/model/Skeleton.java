/*
 * A downloadable item with a name, plus the database table and column names it is stored under,
 * and a helper that advances the newest known update date.
 */
package com.mideno.mideno.model;

import com.mideno.mideno.model.base.DownloadableItem;

public class Skeleton extends DownloadableItem {

    public static final String TABLE_NAME = "Skeleton";
    public static final String COLUMN_FILE_URL = "file_url";
    public static final String COLUMN_FILE_NAME = "file_name";
    public static final String COLUMN_DOWNLOADED = "downloaded";

    private String name;

    public String getName(){
        return name;
    }

    public void setName(String name){
        this.name = name;
    }

    /**
     * Returns the response's updatedDate only when it is strictly greater: current 100 with 150
     * gives 150, while a null response or an equal date keeps 100.
     */
    public static long getLastUpdatedDate(Skeleton response, long currentUpdateDate) {
        return (response != null && response.getUpdatedDate() > currentUpdateDate) ? response.getUpdatedDate() : currentUpdateDate;
    }
}
